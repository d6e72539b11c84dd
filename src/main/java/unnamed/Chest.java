/*
 * Plays and draws the chest's current sequence each frame, offset by the map scroll. While its
 * state is 0 and a player below Hero.STATE_SLASH1 overlaps it, it sets GameCanvas's confirmOpen
 * flag and shows a prompt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor that represents a treasure chest. Triggers an interaction prompt
 * when the player touches it.
 */
public final class Chest extends Actor {

  public AnimationSet sprite;
  public boolean promptShown;

  public Chest(int x, int y) {
    this.x = x;
    this.y = y;
    sprite = new AnimationSet("/other/box.bin");
    promptShown = false;
    state = 0;
  }

  public final void paint(Graphics g) {
    int sx = x - GameCanvas.map.scrollX;
    int sy = y - GameCanvas.map.scrollY;
    sprite.drawSequence(state, g, sx, sy);
  }

  public final void update() {
    sprite.playSequence(state, -1);
    if (state > 0) {
      return;
    }
    animation = sprite.getSequence(state);
    if (GameCanvas.player.state >= Hero.STATE_SLASH1 || !collidesWith(GameCanvas.player)) {
      promptShown = false;
      return;
    }
    // promptShown clears once contact ends, so the prompt appears once per touch and again after
    // the player leaves and returns.
    if (!promptShown) {
      promptShown = true;
      GameCanvas.instance.confirmOpen = true;
      GameCanvas.instance.showText("需要400银币购买一把钥匙并打开宝箱", true);
    }
  }
}
