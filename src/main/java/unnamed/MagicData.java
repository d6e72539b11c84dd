/*
 * Loads the spell table from one binary resource into parallel static arrays indexed by spell id,
 * then answers lookups on it. load must run before the other methods, because each of them reads
 * those arrays. describe builds the help text, getImage loads icons lazily, and applyEffect
 * deducts a spell's two costs from the player's stats.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MagicData {
    /**
     * Each parallel array below has one slot per spell id, and load allocates them all together.
     */
    public static String[] names;

    public static byte[] imageIndex;
    public static byte[] effectIds;

    public static byte[] learnLevels;
    public static byte[] cooldowns;

    /**
     * Holds a stat name and an amount. The name 无 marks that there is none; describe shows the
     * other names, and applyEffect matches them against the hero's stat names.
     */
    public static String[] attrNames;
    public static short[] attrValues;

    public static String[] attr2Names;
    public static short[] attr2Values;

    public static short[] durations;
    public static byte[] targets;

    /**
     * Icon cache that getImage fills lazily; a slot stays null until its icon is first requested.
     */
    public static Image[] images;

    public static void load() {
        try {
            final DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/magic/magic.bin"));
            // The count is read as a signed byte, so the file can list at most 127 spells.
            final int count = in.readByte();
            images = new Image[count];
            names = new String[count];
            imageIndex = new byte[count];
            effectIds = new byte[count];
            learnLevels = new byte[count];
            cooldowns = new byte[count];
            attrNames = new String[count];
            attrValues = new short[count];
            attr2Names = new String[count];
            attr2Values = new short[count];
            durations = new short[count];
            targets = new byte[count];
            // Each record is read field by field in this exact order, which matches the file
            // layout; reordering the reads would shift every later field.
            for (int i = 0; i < count; ++i) {
                names[i] = GameUtils.readUtf16String(in);
                imageIndex[i] = in.readByte();
                effectIds[i] = in.readByte();
                learnLevels[i] = in.readByte();
                cooldowns[i] = in.readByte();
                attrNames[i] = GameUtils.readUtf16String(in);
                attrValues[i] = in.readShort();
                attr2Names[i] = GameUtils.readUtf16String(in);
                attr2Values[i] = in.readShort();
                durations[i] = in.readShort();
                targets[i] = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that returns the first id whose name equals the argument, or -1 when none
     * does.
     */
    public static final int indexOf(final String name) {
        for (int i = 0; i < names.length; ++i) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the text in three parts: a lead phrase chosen by id group, then each stat that is not
     * 无 as its name, a space, the amount and 点, and finally a next-level hint for ids that have
     * one. For example, id 0 with stat name N and value 12 gives the key-3 lead, then N 12点, then
     * the five-fireball hint.
     */
    public static String describe(final int id) {
        final StringBuffer sb = new StringBuffer();
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                sb.append("按3键快速使用，需");
                break;
            }
            case 5:
            case 6:
            case 7: {
                sb.append("按9键快速使用，需");
                break;
            }
            case 8: {
                sb.append("20秒内免疫毒素。");
                break;
            }
            case 9: {
                sb.append("50秒内免疫毒素。");
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                sb.append("按1键快速使用，需");
                break;
            }
            case 15: {
                sb.append("召唤15束闪电。");
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                sb.append("按7键快速使用，需");
                break;
            }
            case 21:
            case 22: {
                sb.append("按*键快速使用，需");
                break;
            }
        }
        // Ids matched by no case in the switch still reach this point and get only their stat
        // text.
        if (!attrNames[id].equals("无")) {
            sb.append(attrNames[id]);
            sb.append(' ');
            sb.append(attrValues[id]);
            sb.append("点");
        }
        if (!attr2Names[id].equals("无")) {
            sb.append(attr2Names[id]);
            sb.append(' ');
            sb.append(attr2Values[id]);
            sb.append("点");
        }
        // Ids 4, 7, 9, 14, 15, 20 and 22 have no case here, so their text ends without a
        // next-level hint.
        switch (id) {
            case 0: {
                sb.append(" 下一级:施放5个火球。");
                break;
            }
            case 1: {
                sb.append(" 下一级:施放7个火球。");
                break;
            }
            case 2: {
                sb.append(" 下一级:施放9个火球。");
                break;
            }
            case 3: {
                sb.append(" 下一级:施放11个火球。");
                break;
            }
            case 5: {
                sb.append(" 下一级:防护屏障。");
                break;
            }
            case 6: {
                sb.append(" 下一级:强大的防护屏障。");
                break;
            }
            case 8: {
                sb.append(" 下一级:50秒内免疫毒素。");
                break;
            }
            case 10: {
                sb.append(" 下一级:召唤10束闪电。");
                break;
            }
            case 11: {
                sb.append(" 下一级:召唤21束闪电。");
                break;
            }
            case 12: {
                sb.append(" 下一级:召唤36束闪电。");
                break;
            }
            case 13: {
                sb.append(" 下一级:召唤55束闪电。");
                break;
            }
            case 16: {
                sb.append(" 下一级:中型地震波。");
                break;
            }
            case 17: {
                sb.append(" 下一级:大型地震波。");
                break;
            }
            case 18: {
                sb.append(" 下一级:超大地震波。");
                break;
            }
            case 19: {
                sb.append(" 下一级:巨型地震波。");
                break;
            }
            case 21: {
                sb.append(" 下一级:生命全满。");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Loads the icon named by this spell's image index on the first request and returns the cached
     * copy after that; spells that share an index each trigger their own load.
     */
    public static Image getImage(final int id) {
        if (images[id] == null) {
            images[id] = GameUtils.loadImage("/magic/" + imageIndex[id]);
        }
        return images[id];
    }

    // deducts the spell's costs from the player's stats, never below zero
    public static void applyEffect(final int id) {
        // When the canvas state is 23, the call returns at once and no stat is charged.
        if (GameCanvas.instance.state == 23) {
            return;
        }
        // A name the hero does not recognise gives -1, so that cost is skipped.
        final int statIndex = Hero.indexOfStatName(attrNames[id]);
        if (statIndex != -1) {
            GameCanvas.player.stats[statIndex] -= attrValues[id];
            if (GameCanvas.player.stats[statIndex] < 0) {
                GameCanvas.player.stats[statIndex] = 0;
            }
        }
        // The second cost is handled separately, so if both names match the same stat, that stat
        // is charged twice.
        final int statIndex2 = Hero.indexOfStatName(attr2Names[id]);
        if (statIndex2 != -1) {
            GameCanvas.player.stats[statIndex2] -= attr2Values[id];
            if (GameCanvas.player.stats[statIndex2] < 0) {
                GameCanvas.player.stats[statIndex2] = 0;
            }
        }
    }
}
