/*
 * An in-game projectile or effect. It picks a sprite sheet from its type, moves every update and
 * chooses an animation frame. It damages monsters or the player depending on targetKind, and
 * removes itself when blocked, after a hit, or when its animation ends. Removing a type 1 effect
 * adds a type 5 effect at the same spot to GameCanvas.effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MagicEffect extends Actor {
    public int type;
    private AnimationSet sprite;
    private int frame;
    private int level;
    public int power;
    private int targetKind;

    /**
     * Type selects the sprite file and the spriteOffset later passed to tryMove; a type outside 1
     * to 5 leaves sprite unset.
     */
    public MagicEffect(final int type, final int x, final int y, final int direction, final int power, final int targetKind, final int level) {
        super();
        this.type = type;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.power = power;
        this.targetKind = targetKind;
        this.level = level;
        switch (this.type) {
            case 1: {
                if (sprite == null) {
                    sprite = new AnimationSet("/magic/1.bin");
                }
                spriteOffset = 4;
                break;
            }
            case 2: {
                if (sprite == null) {
                    sprite = new AnimationSet("/magic/4.bin");
                }
                spriteOffset = 0;
                break;
            }
            case 3: {
                if (sprite == null) {
                    sprite = new AnimationSet("/magic/arrow.bin");
                }
                spriteOffset = 4;
                break;
            }
            case 4: {
                if (sprite == null) {
                    sprite = new AnimationSet("/magic/smoke.bin");
                }
                spriteOffset = 4;
                break;
            }
            case 5: {
                if (sprite == null) {
                    sprite = new AnimationSet("/magic/boom.bin");
                }
                spriteOffset = 0;
                break;
            }
        }
    }

    public final void paint(final Graphics g) {
        // World coordinates become screen coordinates by subtracting the map scroll.
        sprite.drawSequence(frame, g, x - GameCanvas.map.scrollX, y - GameCanvas.map.scrollY);
    }


    public final void update() {
        // A blocked move ends the effect through remove, so a type 1 effect still leaves its
        // follow-up behind.
        if (!tryMove(true, spriteOffset)) {
            remove();
            return;
        }
        switch (type) {
            case 1: {
                // Each level holds four direction sequences, so direction 2 at level 1 gives frame
                // 6.
                frame = direction + level * 4;
                break;
            }
            case 2: {
                frame = 0;
                break;
            }
            case 3: {
                frame = direction;
                break;
            }
            case 4: {
                frame = direction;
                break;
            }
            case 5: {
                frame = 0;
                break;
            }
        }
        animation = sprite.getSequence(frame);
        // Type 5 never deals damage; targetKind 0 hurts monsters and 1 hurts the player.
        if (type != 5) {
            for (int i = 0; i < GameCanvas.entities.size(); ++i) {
                if (GameCanvas.entities.elementAt(i) instanceof Monster) {
                    final Monster monster = (Monster) GameCanvas.entities.elementAt(i);
                    // At most one monster is hit per update because of the break below.
                    if (collidesWith(monster) && targetKind == 0) {
                        monster.takeDamage(power);
                        // Type 2 stays alive after a hit and can strike again on later updates;
                        // the other types vanish on their first hit.
                        if (type != 2) {
                            remove();
                            return;
                        }
                        break;
                    }
                }
            }
            if (collidesWith(GameCanvas.player) && targetKind == 1) {
                GameCanvas.player.damage(power);
                remove();
                return;
            }
        }
        // Advancing one step per update limits the effect's lifetime to the length of its
        // sequence.
        sprite.playSequence(frame, 1);
        if (sprite.isSequenceDone(frame)) {
            remove();
        }
    }

    private void remove() {
        if (type == 1) {
            // The follow-up has power 0 and level 0, so it only plays its animation.
            GameCanvas.effects.addElement(new MagicEffect(5, x, y, direction, 0, 0, 0));
        }
        GameCanvas.effects.removeElement(this);
    }
}
