/*
 * Stand-in for a sound device, for machines that have none. It is not a sound card:
 * where Java Sound finds no audio line of the machine's own, it finds this one, which
 * takes the samples at the line's rate and drops them, so that the phone's MIDI player
 * can open its synthesizer and play silently. Where a real device exists, Java Sound
 * lists it first and uses it as before.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider
{
  static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "a sound device that drops its samples", "1.0") {};

  public Mixer.Info[] getMixerInfo()
  {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info)
  {
    if (info != INFO) {
      throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
    return new SilentMixer();
  }

  /** The device: any number of source lines, no target lines. */
  static class SilentMixer extends SilentPart implements Mixer
  {
    static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, null, AudioSystem.NOT_SPECIFIED,
        AudioSystem.NOT_SPECIFIED);

    SilentMixer() { super(new Line.Info(Mixer.class)); }

    public Mixer.Info getMixerInfo() { return INFO; }

    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE }; }

    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    public Line.Info[] getSourceLineInfo(Line.Info info)
    {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    public boolean isLineSupported(Line.Info info)
    {
      return info.getLineClass().isAssignableFrom(SourceDataLine.class);
    }

    public Line getLine(Line.Info info) throws javax.sound.sampled.LineUnavailableException
    {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException("only source lines: " + info);
      }
      return new SilentLine();
    }

    public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }

    public Line[] getSourceLines() { return new Line[0]; }

    public Line[] getTargetLines() { return new Line[0]; }

    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }

    public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
  }

  /** A line that takes its samples as fast as its rate plays them, and drops them. */
  static class SilentLine extends SilentPart implements SourceDataLine
  {
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private int bufferSize;
    private long framesWritten;
    private long startedAt;
    private boolean running;

    SilentLine() { super(SilentMixer.SOURCE); }

    public void open(AudioFormat format, int bufferSize)
    {
      this.format = format;
      this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
      open();
    }

    public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }

    /** Waits until the line would have room for the samples at its rate, then drops them. */
    public int write(byte[] data, int offset, int length)
    {
      if (!running) {
        start();
      }
      framesWritten += length / format.getFrameSize();
      long bufferedFrames = bufferSize / format.getFrameSize();
      long wait = (framesWritten - bufferedFrames) * 1000 / (long) format.getFrameRate() - elapsed();
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return length;
    }

    private long elapsed()
    {
      return running ? System.currentTimeMillis() - startedAt : 0;
    }

    private long framesPlayed()
    {
      return Math.min(framesWritten, elapsed() * (long) format.getFrameRate() / 1000);
    }

    public void start()
    {
      if (!running) {
        running = true;
        startedAt = System.currentTimeMillis() - framesWritten * 1000 / (long) format.getFrameRate();
      }
    }

    public void stop() { running = false; }

    public void drain() {}

    public void flush() { framesWritten = framesPlayed(); }

    public boolean isRunning() { return running; }

    public boolean isActive() { return running; }

    public AudioFormat getFormat() { return format; }

    public int getBufferSize() { return bufferSize; }

    public int available()
    {
      return bufferSize - (int) (framesWritten - framesPlayed()) * format.getFrameSize();
    }

    public int getFramePosition() { return (int) framesPlayed(); }

    public long getLongFramePosition() { return framesPlayed(); }

    public long getMicrosecondPosition() { return framesPlayed() * 1000000L / (long) format.getFrameRate(); }

    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
  }

  /** What the device and its lines share: open or closed, and no controls. */
  static class SilentPart implements Line
  {
    private final Line.Info info;
    private boolean open;

    SilentPart(Line.Info info) { this.info = info; }

    public Line.Info getLineInfo() { return info; }

    public void open() { open = true; }

    public void close() { open = false; }

    public boolean isOpen() { return open; }

    public Control[] getControls() { return new Control[0]; }

    public boolean isControlSupported(Control.Type control) { return false; }

    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }

    public void addLineListener(LineListener listener) {}

    public void removeLineListener(LineListener listener) {}
  }
}
