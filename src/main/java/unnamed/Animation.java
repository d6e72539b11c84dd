package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single animation consisting of multiple frames played in sequence.
 */
public final class Animation {

  /**
   * Counts down once per finished cycle. A negative count moves away from zero, so the animation
   * keeps looping.
   */
  public int loopsRemaining;

  /** The frames that make up this animation, in order. */
  public AnimationFrame[] frames;

  /** The zero-based index of the frame currently displayed. */
  public int frameIndex;

  /** True while the animation is playing. */
  public boolean playing;

  /** Timestamp (ms) at which the current frame started displaying. */
  public long lastFrameTime;

  public Animation() {
    playing = false;
    loopsRemaining = 0;
  }

  /**
   * Starts the animation when it is stopped and {@code loops} is non-zero.
   * While playing, advances the frames, counts down each complete cycle, and
   * stops once the desired number of loops is reached.
   */
  public final synchronized void play(int loops) {
    // Called every frame; a frame advances only after its own duration has elapsed.
    if (playing) {
      long elapsed = System.currentTimeMillis() - lastFrameTime;
      if (elapsed < frames[frameIndex].duration) {
        return; // wait until the current frame's duration elapses
      }
      // Restarts timing from now rather than from the scheduled time, so a late frame does not
      // shorten the next one.
      lastFrameTime = System.currentTimeMillis();
      frameIndex++;
      if (frameIndex < frames.length) {
        return; // still inside the current playthrough
      }
      // A complete playthrough has finished.
      loopsRemaining--;
      if (loopsRemaining != 0) {
        frameIndex = 0; // restart for the next loop
        return;
      }
      // Stops on the last frame rather than the first, so draw keeps showing the final pose.
      frameIndex--;
      playing = false;
    } else if (loops != 0) {
      loopsRemaining = loops;
      playing = true;
      frameIndex = 0;
      lastFrameTime = System.currentTimeMillis();
    }
  }

  /** Draws the current frame at the given screen location. */
  public final void draw(Graphics g, int x, int y) {
    frames[frameIndex].drawParts(g, x, y);
  }

  /**
   * Returns the packed hitbox (16 bits each for x, y, width, height) of the
   * frame that follows the currently displayed one.
   */
  public final long getNextHitBox() {
    // Wraps to frame 0 after the last frame, even when the animation has stopped there.
    int nextIndex = (frameIndex + 1) <= (frames.length - 1) ? frameIndex + 1 : 0;
    return frames[nextIndex].hitBox;
  }

  /** Returns {@code true} if the animation is not currently playing. */
  public final boolean isStopped() {
    return !playing;
  }
}
