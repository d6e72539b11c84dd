/*
 * Holds the NPC definition table as parallel static arrays indexed by NPC number, loaded from
 * /npc/npc.bin, plus a per-NPC state byte array persisted under "npc". loadTable has to run before
 * find, spawnNamed or imageOf, since all of them walk names. A spawned instance draws its sprite
 * relative to the map scroll and, in update, loads its dialogue script once each time the player
 * touches it while facing direction 0.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Actor {
    public static String[] names;
    public static String[] sprites;
    public static String[] images;
    public static String[] dialogues;
    public static byte[] states;
    public int tileUnder;
    public AnimationSet sprite;
    public boolean talked = false;

    private Npc() {}

    /**
     * Replaces states with a zeroed array sized to the name table, discarding any loaded values.
     */
    private static void allocateStates() {
        states = new byte[names.length];
    }

    public static void saveStates() {
        GameUtils.accessRecordStore(false, states, "npc");
    }

    public static void loadStates() {
        byte[] loaded;
        // Copies only the overlap of the stored bytes and the current array, so a record of
        // another length neither overflows nor resizes it; with no record the states are reset to
        // zeros.
        if ((loaded = GameUtils.accessRecordStore(true, states, "npc")) != null) {
            for (int i = 0; i < loaded.length && i < states.length; i++) {
                states[i] = loaded[i];
            }
        } else {
            allocateStates();
        }
    }

    public static void loadTable() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/npc/npc.bin"));
            // A single count byte comes first; each entry is then four UTF-16 strings in the order
            // name, sprite, image, dialogue.
            byte count = dis.readByte();
            states = new byte[count];
            names = new String[count];
            sprites = new String[count];
            images = new String[count];
            dialogues = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = GameUtils.readUtf16String(dis);
                sprites[i] = GameUtils.readUtf16String(dis);
                images[i] = GameUtils.readUtf16String(dis);
                dialogues[i] = GameUtils.readUtf16String(dis);
            }
            dis.close();
        } catch(Exception e) {
            try { dis.close(); } catch (Exception closing) { }
        }
    }

    // Tile coordinates are converted to the pixel centre of a 16x16 cell
    private static Npc create(int npcIdx, int x, int y, int direction) {
        Npc npc;
        if (npcIdx > -1 && npcIdx < names.length) {
            npc = new Npc();
            npc.kind = npcIdx;
            npc.direction = direction;
            // The animation sequence index starts out equal to the direction.
            npc.state = direction;
            // For example, cell 3 gives 3 << 4 = 48, plus 8 = pixel 56.
            npc.x = (x << 4) + 8;
            npc.y = (y << 4) + 8;
            npc.sprite = new AnimationSet("/npc/" + sprites[npcIdx]);
        } else {
            npc = null;
        }
        return npc;
    }

    /**
     * Returns null when the name is not in the table, since find yields -1 and create rejects it.
     */
    public static Npc spawnNamed(String name, int x, int y, int direction) {
        int idx = Npc.find(name);
        return create(idx, x, y, direction);
    }

    public static final int find(String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) return i;
        }
        return -1;
    }

    public static final Image imageOf(String name) {
        int idx = find(name);
        if (idx == -1) return GameUtils.loadImage("/npc/hero.png");
        return GameUtils.loadImage("/npc/" + images[idx]);
    }

    public final void paint(Graphics g) {
        int sx = this.x - GameCanvas.map.scrollX;
        int sy = this.y - GameCanvas.map.scrollY;
        this.sprite.drawSequence(this.state, g, sx, sy);
    }

    // Starts the NPC's dialogue script once per contact with the player
    public final void update() {
        this.sprite.playSequence(this.state, 1);
        this.animation = this.sprite.getSequence(0);

        // talked latches the first frame of contact; any frame that lacks contact, the facing or a
        // low enough player state clears it, so the script loads again on the next approach.
        if (GameCanvas.player.direction == 0 && this.collidesWith(GameCanvas.player) && GameCanvas.player.state < Hero.STATE_SLASH1) {
            if (!this.talked) {
                GameCanvas.instance.script.loadScript("/npc/" + dialogues[this.kind]);
                this.talked = true;
            }
        } else {
            this.talked = false;
        }
    }

    public final void remove() {
        GameCanvas.entities.removeElement(this);
        // removeElement shifts later entities down one place, so loopIndex is stepped back to
        // match; the sprite's cached image is dropped as well.
        GameCanvas.loopIndex--;
        AnimationSet.imageCache.remove(this.sprite.path);
    }
}
