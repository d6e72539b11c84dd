/*
 * Player character logic: the constructor loads a per-level base stat table, initDefaults or reset
 * then allocates and fills the stat arrays, and update runs once per frame to read keys and step a
 * state machine of idle, path walking, four chained slashes and a spell flourish. Spells check
 * stats[4] against a MagicData cost, may spawn MagicEffect objects into GameCanvas.effects, and
 * return to idle when their effect animation finishes. Stats come from computeStats plus equipped
 * item modifiers through recalculate and useItem. Progress goes to the "hero", "things" and
 * "magic" record stores and comes back in the same layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The state field inherited from Actor holds one of the STATE_ constants below; update switches on
 * it every frame and paint picks the sprite sequence from it. The stats array is indexed in the
 * same order as statNames, for example stats[2] life, stats[3] its maximum, stats[15] attack.
 */
public class Hero extends Actor {

    // -----------------------------------------------------------------------
    // State constants
    // -----------------------------------------------------------------------

    public static final int STATE_IDLE      = 0;
    /**
     * The four slash states form a combo: each one moves to the next only if attack was pressed
     * again while it played, and STATE_SLASH4 always ends in STATE_IDLE.
     */
    public static final int STATE_WALK      = 1;
    public static final int STATE_SLASH1    = 2;
    public static final int STATE_SLASH2    = 3;
    public static final int STATE_SLASH3    = 4;
    public static final int STATE_SLASH4    = 5;
    public static final int STATE_FLOURISH  = 6;

    // -----------------------------------------------------------------------
    // Core fields
    // -----------------------------------------------------------------------

    public AnimationSet roleSprite;
    /**
     * Animation of the current spell, assigned by each cast method before the state becomes
     * STATE_FLOURISH and set to null when that animation ends; paint reads it only in that state.
     */
    public AnimationSet effect;

    /** Raw per-level base stat table loaded from basevalue.bin. */
    private short[] baseValues;

    /**
     * Seven equipment slots holding indexes into Item.items, with -1 for an empty slot; useItem
     * rejects -1, so recalculate and applyEquipmentBonuses can walk every slot without checking
     * first.
     */
    public byte[] equipment  = new byte[]{-1, -1, -1, -1, -1, -1, -1};

    /**
     * Indexed like MagicData.names; for each spell family the cast methods pick the first level
     * whose entry is 1, and upgradeSkill moves that 1 up one entry.
     */
    public byte[] skillLevels;   // per-skill: 1 means learned
    public byte[] itemCounts;    // item inventory counts

    /**
     * Current values, sized to statNames.length by initDefaults; reset and recalculate expect this
     * array to exist already and never allocate it.
     */
    public int[] stats;
    /**
     * Values computed for the current level without item modifiers; useItem reads it as the base
     * for percentage modifiers on stats other than life and mana.
     */
    public int[] maxStats;

    /** Stat indices that item modifiers apply to. */
    private final byte[] statIndexes = new byte[]{2, 3, 4, 5, 6, 7, 8, 9, 13};

    /** Stat names, looked up via indexOfStatName. */
    public static final String[] statNames = {
        "等级", "经验",
        "生命", "生命上限",
        "魔法", "魔法上限",
        "力量", "体力", "体力上限",
        "敏捷", "防御", "内力防御",
        "智力", "幸运",
        "负重", "攻击", "内力攻击",
        "金钱", "事件"
    };

    /**
     * True while the hero may start a new action; attacks and spells set it false, and STATE_IDLE
     * sets it back to true on every frame it runs.
     */
    public boolean idle       = true;
    /**
     * Set when attack is pressed during another action; each slash state checks it when its
     * sequence ends to decide whether to chain into the next slash.
     */
    public boolean queued     = false;
    /**
     * Sprite sequence of the current slash, computed as direction * 4 + 4..7, so paint can draw
     * the same sequence that update is playing.
     */
    private int slashSequence;

    /**
     * Counts down by one per update call while buffActive is true; when it reaches zero the buff
     * ends.
     */
    public int  buffTimer;
    public int  buffAmount;
    public boolean buffActive = false;

    /**
     * MagicData index of the spell last cast, or -1 after reset; STATE_FLOURISH reads it when the
     * effect ends to decide whether the earthquake hit applies.
     */
    public int  spellIndex    = -1;

    // -----------------------------------------------------------------------
    // Skill / level-up logic
    // -----------------------------------------------------------------------

    /**
     * Moves a learned skill up to its next level. The last level of each
     * skill (indices 4, 7, 9, 14, 20) and indices above 21 are left alone.
     */
    public final void upgradeSkill(int skillIndex) {
        // The listed indexes are treated as last levels, so upgrading one would spill into the
        // next spell's first entry; the rule depends on each spell's levels sitting next to each
        // other in MagicData order.
        if (skillIndex == 4 || skillIndex == 7 || skillIndex == 9
                || skillIndex == 14 || skillIndex == 20
                || skillIndex > 21) {
            return;
        }
        // The current level is cleared before the next one is set, so a lookup that takes the
        // first entry equal to 1 finds the new level; menu 4 is then opened through GameCanvas.
        skillLevels[skillIndex] = 0;
        skillLevels[skillIndex + 1] = 1;
        GameCanvas.instance.openUpgradeMenu(4);
    }

    // -----------------------------------------------------------------------
    // Magic casting
    // -----------------------------------------------------------------------

    private void castFireball() {
        // Scans from the first to the last fireball level in MagicData order and keeps the first
        // learned one; -1 means none is learned.
        int sx = -1;
        for (int i = MagicData.indexOf("火球术1级");
             i <= MagicData.indexOf("火球术5级"); i++) {
            if (skillLevels[i] == 1) { sx = i; break; }
        }
        // Returns without a message when no level is learned or another action is running; only a
        // mana shortage shows a banner.
        if (sx < 0 || !idle) return;

        // The cost for the chosen level comes from MagicData.attrValues and is compared with
        // stats[4]; nothing here subtracts it, so any deduction is left to MagicData.applyEffect.
        if (stats[4] < MagicData.attrValues[sx]) {
            GameCanvas.instance.showBanner("魔法不足", 1);
            return;
        }
        // The effect is assigned before the state changes so paint never sees STATE_FLOURISH with
        // a null effect.
        effect = new AnimationSet("/magic/nomal.bin");
        idle = false;

        // The switch on sx below uses sx itself as the level, so it assumes the fireball levels
        // are MagicData entries 0 to 4; any other index spawns no effects but still starts the
        // flourish.
        switch (direction) {

        case 0: // UP
            switch (sx) {
            case 0:
                // Level 0 spawns three effects in an arc one tile in front of the hero, each
                // dealing the plain attack value stats[15].
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,  direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y - 16, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,  direction, stats[15], 0, sx));
                break;
            case 1:
                // Each higher level widens the arc by two effects (5, 7, 9, 11) and scales damage
                // by 12/10, 13/10, 15/10 and 2 with integer division; for example attack 57 gives
                // 57 * 12 / 10 = 68.
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y,      direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y - 16, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y,      direction, stats[15] * 12 / 10, 0, sx));
                break;
            case 2:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y,      direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y - 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y - 32, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y - 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y,      direction, stats[15] * 13 / 10, 0, sx));
                break;
            case 3:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 64, y,      direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y - 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 64, y,      direction, stats[15] * 15 / 10, 0, sx));
                break;
            case 4:
                // Level 4 reaches 80 pixels, five tiles, to each side and doubles the attack
                // value.
                GameCanvas.effects.addElement(new MagicEffect(1, x - 80, y,      direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 64, y,      direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y - 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 64, y,      direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 80, y,      direction, stats[15] * 2, 0, sx));
                break;
            }
            break;

        case 1: // DOWN
            switch (sx) {
            case 0:
                // Facing down the arc bends toward positive y, with the centre effects up to y +
                // 24 and the outer ones at y - 8.
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 8, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y + 8, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 8, direction, stats[15], 0, sx));
                break;
            case 1:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y - 8, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 8, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y + 8, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 8, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y - 8, direction, stats[15] * 12 / 10, 0, sx));
                break;
            case 2:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y - 8,  direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y + 8,  direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 24, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y + 24, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 24, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y + 8,  direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y - 8,  direction, stats[15] * 13 / 10, 0, sx));
                break;
            case 3:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 64, y - 8,  direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y + 8,  direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y + 8,  direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 24, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y + 24, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 24, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y + 8,  direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y + 8,  direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 64, y - 8,  direction, stats[15] * 15 / 10, 0, sx));
                break;
            case 4:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 80, y - 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 64, y - 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 48, y + 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 32, y + 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 24, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x,      y + 24, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 24, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 32, y + 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 48, y + 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 64, y - 8,  direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 80, y - 8,  direction, stats[15] * 2, 0, sx));
                break;
            }
            break;

        case 2: // LEFT
            switch (sx) {
            case 0:
                // Facing left or right the arc becomes a vertical column 16 pixels beside the
                // hero, reaching further up than down; for example level 4 spans y - 96 to y + 64.
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,      direction, stats[15], 0, sx));
                break;
            case 1:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 48, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,      direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 16, direction, stats[15] * 12 / 10, 0, sx));
                break;
            case 2:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 64, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 48, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,      direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 32, direction, stats[15] * 13 / 10, 0, sx));
                break;
            case 3:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 80, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 64, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 48, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,      direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 48, direction, stats[15] * 15 / 10, 0, sx));
                break;
            case 4:
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 96, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 80, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 64, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 48, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y,      direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 48, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y + 64, direction, stats[15] * 2, 0, sx));
                break;
            }
            break;

        case 3: // RIGHT
            switch (sx) {
            case 0:
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15], 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,      direction, stats[15], 0, sx));
                break;
            case 1:
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 48, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,      direction, stats[15] * 12 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 16, direction, stats[15] * 12 / 10, 0, sx));
                break;
            case 2:
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 64, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 48, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,      direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 16, direction, stats[15] * 13 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 32, direction, stats[15] * 13 / 10, 0, sx));
                break;
            case 3:
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 80, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 64, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 48, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,      direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 16, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 32, direction, stats[15] * 15 / 10, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 48, direction, stats[15] * 15 / 10, 0, sx));
                break;
            case 4:
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 96, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 80, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 64, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 48, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y,      direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 16, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 32, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 48, direction, stats[15] * 2, 0, sx));
                GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y + 64, direction, stats[15] * 2, 0, sx));
                break;
            }
            break;
        }
        // Every path that gets here has passed both the skill check and the cost check, so
        // spellIndex is always a valid MagicData index once set here.
        spellIndex = sx;
        MagicData.applyEffect(spellIndex);
        // From here update plays the effect animation once and returns to STATE_IDLE when it
        // finishes; idle stays false until then, which blocks other casts and attacks.
        state = STATE_FLOURISH;
    }

    /**
     * Barrier spell: the same level search and cost check as the fireball, but no effects are
     * spawned; it starts a timed buff instead.
     */
    private void castBarrier() {
        int sx = -1;
        for (int i = MagicData.indexOf("防护屏障1级");
             i <= MagicData.indexOf("防护屏障3级"); i++) {
            if (skillLevels[i] == 1) { sx = i; break; }
        }
        if (sx < 0 || !idle) return;

        if (stats[4] < MagicData.attrValues[sx]) {
            GameCanvas.instance.showBanner("魔法不足", 1);
            return;
        }
        effect = new AnimationSet("/magic/2.bin");
        idle = false;

        // sx - 5 maps the three barrier levels to cases 0..2, assuming they are MagicData entries
        // 5 to 7; for level 2 buffTimer is 800 update calls and buffAmount is 70.
        switch (sx - 5) {
        case 0: buffTimer = 400; buffAmount = 10; break;
        case 1: buffTimer = 600; buffAmount = 80; break;
        case 2: buffTimer = 800; buffAmount = 70; break;
        }
        // Setting buffActive starts the countdown at the top of update; casting again while active
        // restarts the timer with the new values.
        buffActive = true;
        spellIndex = sx;
        MagicData.applyEffect(spellIndex);
        state = STATE_FLOURISH;
    }

    /**
     * Lightning spell: the same level search and cost check, then a rectangle of type 2 effects in
     * front of the hero.
     */
    private void castLightning() {
        int sx = -1;
        for (int i = MagicData.indexOf("闪电术1级");
             i <= MagicData.indexOf("闪电术5级"); i++) {
            if (skillLevels[i] == 1) { sx = i; break; }
        }
        if (sx < 0 || !idle) return;

        if (stats[4] < MagicData.attrValues[sx]) {
            GameCanvas.instance.showBanner("魔法不足", 1);
            return;
        }
        effect = new AnimationSet("/magic/nomal.bin");
        idle = false;

        switch (direction) {

        case 0: // UP
            // sx - 10 gives the level, assuming the lightning levels are MagicData entries 10 to
            // 14; level k fills k + 1 rows by 2k + 3 columns, so level 0 spawns 3 effects and
            // level 4 spawns 5 * 11 = 55.
            switch (sx - 10) {
            case 0:
                // m counts rows away from the hero and n counts columns to each side of the centre
                // line, so each row adds its centre tile plus a left and a right tile per n.
                for (int m = 1; m < 2; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y - m * 16, direction, stats[15], 0, sx));
                    for (int n = 1; n < 2; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - n * 16, y - m * 16, direction, stats[15], 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + n * 16, y - m * 16, direction, stats[15], 0, sx));
                    }
                }
                break;
            case 1:
                for (int m = 1; m < 3; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y - m * 16, direction, stats[15] * 12 / 10, 0, sx));
                    for (int n = 1; n < 3; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - n * 16, y - m * 16, direction, stats[15] * 12 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + n * 16, y - m * 16, direction, stats[15] * 12 / 10, 0, sx));
                    }
                }
                break;
            case 2:
                for (int m = 1; m < 4; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y - m * 16, direction, stats[15] * 13 / 10, 0, sx));
                    for (int n = 1; n < 4; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - n * 16, y - m * 16, direction, stats[15] * 13 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + n * 16, y - m * 16, direction, stats[15] * 13 / 10, 0, sx));
                    }
                }
                break;
            case 3:
                for (int m = 1; m < 5; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y - m * 16, direction, stats[15] * 15 / 10, 0, sx));
                    for (int n = 1; n < 5; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - n * 16, y - m * 16, direction, stats[15] * 15 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + n * 16, y - m * 16, direction, stats[15] * 15 / 10, 0, sx));
                    }
                }
                break;
            case 4:
                // Level 4 uses the same doubled attack as the fireball's top level, over a 5 by 11
                // block of tiles.
                for (int m = 1; m < 6; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y - m * 16, direction, stats[15] * 2, 0, sx));
                    for (int n = 1; n < 6; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - n * 16, y - m * 16, direction, stats[15] * 2, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + n * 16, y - m * 16, direction, stats[15] * 2, 0, sx));
                    }
                }
                break;
            }
            break;

        case 1: // DOWN
            switch (sx - 10) {
            case 0:
                for (int m = 1; m < 2; m++) {
                    // With both loops running once, these fixed offsets give the same three tiles
                    // that the m and n formulas give in the higher levels.
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16, direction, stats[15], 0, sx));
                    for (int n = 1; n < 2; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y + 16, direction, stats[15], 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y + 16, direction, stats[15], 0, sx));
                    }
                }
                break;
            case 1:
                for (int m = 1; m < 3; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16 * m, direction, stats[15] * 12 / 10, 0, sx));
                    for (int n = 1; n < 3; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * n, y + 16 * m, direction, stats[15] * 12 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * n, y + 16 * m, direction, stats[15] * 12 / 10, 0, sx));
                    }
                }
                break;
            case 2:
                for (int m = 1; m < 4; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16 * m, direction, stats[15] * 13 / 10, 0, sx));
                    for (int n = 1; n < 4; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * n, y + 16 * m, direction, stats[15] * 13 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * n, y + 16 * m, direction, stats[15] * 13 / 10, 0, sx));
                    }
                }
                break;
            case 3:
                for (int m = 1; m < 5; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16 * m, direction, stats[15] * 15 / 10, 0, sx));
                    for (int n = 1; n < 5; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * n, y + 16 * m, direction, stats[15] * 15 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * n, y + 16 * m, direction, stats[15] * 15 / 10, 0, sx));
                    }
                }
                break;
            case 4:
                for (int m = 1; m < 6; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16 * m, direction, stats[15] * 2, 0, sx));
                    for (int n = 1; n < 6; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * n, y + 16 * m, direction, stats[15] * 2, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * n, y + 16 * m, direction, stats[15] * 2, 0, sx));
                    }
                }
                break;
            }
            break;

        case 2: // LEFT
            switch (sx - 10) {
            case 0:
                for (int m = 1; m < 2; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y, direction, stats[15], 0, sx));
                    for (int n = 1; n < 2; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y - 16, direction, stats[15], 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y + 16, direction, stats[15], 0, sx));
                    }
                }
                break;
            case 1:
                for (int m = 1; m < 3; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y, direction, stats[15] * 12 / 10, 0, sx));
                    for (int n = 1; n < 3; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y - 16 * n, direction, stats[15] * 12 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y + 16 * n, direction, stats[15] * 12 / 10, 0, sx));
                    }
                }
                break;
            case 2:
                for (int m = 1; m < 4; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y, direction, stats[15] * 13 / 10, 0, sx));
                    for (int n = 1; n < 4; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y - 16 * n, direction, stats[15] * 13 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y + 16 * n, direction, stats[15] * 13 / 10, 0, sx));
                    }
                }
                break;
            case 3:
                for (int m = 1; m < 5; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y, direction, stats[15] * 15 / 10, 0, sx));
                    for (int n = 1; n < 5; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y - 16 * n, direction, stats[15] * 15 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y + 16 * n, direction, stats[15] * 15 / 10, 0, sx));
                    }
                }
                break;
            case 4:
                for (int m = 1; m < 6; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y, direction, stats[15] * 2, 0, sx));
                    for (int n = 1; n < 6; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y - 16 * n, direction, stats[15] * 2, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * m, y + 16 * n, direction, stats[15] * 2, 0, sx));
                    }
                }
                break;
            }
            break;

        case 3: // RIGHT
            switch (sx - 10) {
            case 0:
                for (int m = 1; m < 2; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y, direction, stats[15], 0, sx));
                    for (int n = 1; n < 2; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y - 16, direction, stats[15], 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y + 16, direction, stats[15], 0, sx));
                    }
                }
                break;
            case 1:
                for (int m = 1; m < 3; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y, direction, stats[15] * 12 / 10, 0, sx));
                    for (int n = 1; n < 3; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y - 16 * n, direction, stats[15] * 12 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y + 16 * n, direction, stats[15] * 12 / 10, 0, sx));
                    }
                }
                break;
            case 2:
                for (int m = 1; m < 4; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y, direction, stats[15] * 13 / 10, 0, sx));
                    for (int n = 1; n < 4; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y - 16 * n, direction, stats[15] * 13 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y + 16 * n, direction, stats[15] * 13 / 10, 0, sx));
                    }
                }
                break;
            case 3:
                for (int m = 1; m < 5; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y, direction, stats[15] * 15 / 10, 0, sx));
                    for (int n = 1; n < 5; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y - 16 * n, direction, stats[15] * 15 / 10, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y + 16 * n, direction, stats[15] * 15 / 10, 0, sx));
                    }
                }
                break;
            case 4:
                for (int m = 1; m < 6; m++) {
                    GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y, direction, stats[15] * 2, 0, sx));
                    for (int n = 1; n < 6; n++) {
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y - 16 * n, direction, stats[15] * 2, 0, sx));
                        GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * m, y + 16 * n, direction, stats[15] * 2, 0, sx));
                    }
                }
                break;
            }
            break;
        }
        spellIndex = sx;
        MagicData.applyEffect(spellIndex);
        state = STATE_FLOURISH;
    }

    /**
     * Earthquake spell: the cast spawns no effects, and the damage is dealt in update when the
     * flourish animation ends.
     */
    private void castEarthquake() {
        int sx = -1;
        for (int i = MagicData.indexOf("地震波1级");
             i <= MagicData.indexOf("地震波5级"); i++) {
            if (skillLevels[i] == 1) { sx = i; break; }
        }
        if (sx < 0 || !idle) return;

        if (stats[4] < MagicData.attrValues[sx]) {
            GameCanvas.instance.showBanner("魔法不足", 1);
            return;
        }
        // Only the effect animation is set up here; the damage multiplier is chosen later from
        // spellIndex in STATE_FLOURISH.
        effect = new AnimationSet("/magic/5.bin");
        idle = false;
        spellIndex = sx;
        MagicData.applyEffect(spellIndex);
        state = STATE_FLOURISH;
    }

    /**
     * Recovery spell: heals life right away at cast time, before the effect animation plays.
     */
    private void castRecovery() {
        int sx = -1;
        for (int i = MagicData.indexOf("恢复术1级");
             i <= MagicData.indexOf("恢复术2级"); i++) {
            if (skillLevels[i] == 1) { sx = i; break; }
        }
        if (sx < 0 || !idle) return;

        if (stats[4] < MagicData.attrValues[sx]) {
            GameCanvas.instance.showBanner("魔法不足", 1);
            return;
        }
        effect = new AnimationSet("/magic/6.bin");
        idle = false;

        // sx - 21 gives the level, assuming the recovery levels are MagicData entries 21 and 22.
        switch (sx - 21) {
        case 0:
            // Level 0 heals a fifth of max life, capped at the maximum; with stats[3] = 1900 that
            // is 380 points. Level 1 adds the full maximum, which always refills completely.
            stats[2] += stats[3] / 5;
            if (stats[2] > stats[3]) stats[2] = stats[3];
            break;
        case 1:
            stats[2] += stats[3];
            if (stats[2] > stats[3]) stats[2] = stats[3];
            break;
        }
        spellIndex = sx;
        MagicData.applyEffect(spellIndex);
        state = STATE_FLOURISH;
    }

    // -----------------------------------------------------------------------
    // Combat helpers
    // -----------------------------------------------------------------------

    /** Deal damage to every overlapping monster entity. */
    public final void hitTargets(int damage) {
        // The loop counter is the shared static GameCanvas.loopIndex rather than a local, so
        // takeDamage and anything it calls must leave that field alone for every entity to be
        // visited; afterwards it equals entities.size().
        for (GameCanvas.loopIndex = 0;
             GameCanvas.loopIndex < GameCanvas.entities.size();
             GameCanvas.loopIndex++) {
            GameObject entity;
            if ((entity = (GameObject) GameCanvas.entities.elementAt(GameCanvas.loopIndex))
                    instanceof Monster && collidesWith((Monster) entity)) {
                ((Monster) entity).takeDamage(damage);
            }
        }
    }

    /** Deal damage to every monster entity within 240 px. */
    public final void hitNearby(int damage) {
        // Same shared counter as hitTargets; here the test is a square window of 240 pixels on
        // both axes around the hero instead of sprite collision.
        for (GameCanvas.loopIndex = 0;
             GameCanvas.loopIndex < GameCanvas.entities.size();
             GameCanvas.loopIndex++) {
            GameObject entity;
            // Each axis is tested separately, so a monster at dx = 200, dy = 200 is hit although
            // its straight-line distance is about 283.
            if ((entity = (GameObject) GameCanvas.entities.elementAt(GameCanvas.loopIndex))
                    instanceof Monster
                    && Math.abs(entity.x - x) <= 240
                    && Math.abs(entity.y - y) <= 240) {
                ((Monster) entity).takeDamage(damage);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Stat lookup
    // -----------------------------------------------------------------------

    public static final int indexOfStatName(String name) {
        // Linear search by string equality; name must not be null, since equals is called on it.
        int index = 0;
        while (index < statNames.length && !name.equals(statNames[index])) {
            index++;
        }
        // Stopping at statNames.length tells a miss from a hit; for example the eighteenth name
        // returns 17 and an unknown name returns -1.
        return index < statNames.length ? index : -1;
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    public final void paint(Graphics g) {
        // World coordinates become screen coordinates by subtracting the map's scroll offsets, so
        // the sprite follows the camera set by followTarget.
        int screenX = x - GameCanvas.map.scrollX;
        int screenY = y - GameCanvas.map.scrollY;
        // Sequences 0 to 3 are the direction poses and 4 to 19 are the slashes, four per
        // direction; paint only draws and never advances frames, that is done in update.
        switch (state) {
        case STATE_IDLE:
        case STATE_WALK:
            roleSprite.drawSequence(direction, g, screenX, screenY);
            break;
        case STATE_SLASH1:
        case STATE_SLASH2:
        case STATE_SLASH3:
        case STATE_SLASH4:
            // For example facing direction 2 in the third slash draws sequence 2 * 4 + 6 = 14.
            roleSprite.drawSequence(slashSequence, g, screenX, screenY);
            break;
        case STATE_FLOURISH:
            roleSprite.drawSequence(direction, g, screenX, screenY);
            // The body is drawn first and the spell effect on top of it at the same screen
            // position.
            effect.drawSequence(0, g, screenX, screenY);
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Attack
    // -----------------------------------------------------------------------

    public final void attack() {
        // An attack pressed while busy is stored as one pending press, and further presses do
        // nothing more; the slash states consume it to chain.
        if (!idle) {
            queued = true;
        } else {
            idle = false;
            state = STATE_SLASH1;
        }
    }

    // -----------------------------------------------------------------------
    // Tutorial end
    // -----------------------------------------------------------------------

    private void checkTutorialEnd() {
        // All four conditions must hold on the same frame: canvas state 23, the named NPC in state
        // 2, at least 50 kills, and the hero standing idle.
        if (GameCanvas.instance.state == 23
                && Npc.states[Npc.find("天上的声音")] == 2
                && hasEnoughKills()
                && state == STATE_IDLE) {
            GameCanvas.instance.script.loadScript("/script/how");
        }
    }

    /**
     * Adds the kill counts of every monster type, so 50 kills spread over several types also
     * count.
     */
    private static boolean hasEnoughKills() {
        int total = 0;
        for (int i = 0; i < Monster.killCounts.length; i++) {
            total += Monster.killCounts[i];
        }
        // The threshold is a total, not a per-type count; for example 30 kills of one type plus 20
        // of another pass.
        return total >= 50;
    }

    // -----------------------------------------------------------------------
    // Update
    // -----------------------------------------------------------------------

    public final void update() {
        // Tick down active buff
        if (buffActive && --buffTimer <= 0) {
            buffActive = false;
        }

        // The buff countdown above runs before this check so it keeps ticking while control is
        // off; register 10 at 0 freezes the hero unless a scripted walk is running, and then the
        // camera update at the end is skipped as well.
        if (GameCanvas.instance.script.regs[10] == 0 && state != STATE_WALK) {
            return;
        }

        // --- Directional input ---
        int dir = -1;
        // Each direction accepts one of two key bits; the else-if chain gives up the priority over
        // down, left and right, so diagonals resolve to the first match.
        if (GameCanvas.isKeyHeld(2048) || GameCanvas.isKeyHeld(8)) {
            dir = 0;
        } else if (GameCanvas.isKeyHeld(4096) || GameCanvas.isKeyHeld(512)) {
            dir = 1;
        } else if (GameCanvas.isKeyHeld(8192) || GameCanvas.isKeyHeld(32)) {
            dir = 2;
        } else if (GameCanvas.isKeyHeld(16384) || GameCanvas.isKeyHeld(128)) {
            dir = 3;
        }

        // --- Attacks and spell casting (only on allowed maps) ---
        if ((GameCanvas.map.mapId > 3 && GameCanvas.map.mapId < 21)
                || GameCanvas.map.mapId == 88) {
            // While idle, the tutorial step check runs each frame before any attack or spell input
            // is read.
            if (idle) {
                GameCanvas.instance.checkTutorialStep();
            }
            // Only the first pressed action in this order runs each frame; attack outranks every
            // spell, and each spell method itself refuses to start while idle is false.
            if (GameCanvas.wasKeyPressed(32768) || GameCanvas.wasKeyPressed(64)) {
                attack();
            } else if (GameCanvas.wasKeyPressed(4)) {
                castLightning();
            } else if (GameCanvas.wasKeyPressed(16)) {
                castFireball();
            } else if (GameCanvas.wasKeyPressed(256)) {
                castEarthquake();
            } else if (GameCanvas.wasKeyPressed(1024)) {
                castBarrier();
            } else if (GameCanvas.wasKeyPressed(65536)) {
                castRecovery();
            }
        }

        // --- State machine ---
        switch (state) {

        case STATE_IDLE: {
            // idle is reset to true every frame in this state; onUpdate and the tutorial checks
            // below may clear it again before the frame ends.
            idle = true;
            animation = roleSprite.getSequence(direction);

            // Movement needs register 10 to be exactly 1; the early return above already rules out
            // 0, and other values leave the hero turned but still.
            if (dir > -1 && dir < 4 && GameCanvas.instance.script.regs[10] == 1) {
                direction = dir;
                roleSprite.playSequence(dir, -1);
                tryMove(true, spriteOffset);
            }

            // Subclass hook run after movement but before the tutorial checks, so it can clear
            // idle to keep the tutorial from advancing this frame.
            onUpdate();

            // Clearing idle before advancing keeps the tutorial from advancing again on the same
            // frame.
            if (idle && GameCanvas.instance.tutorialDone) {
                idle = false;
                GameCanvas.instance.advanceTutorial();
            }

            // Runs every idle frame; its script load fires whenever all its conditions hold at
            // once.
            checkTutorialEnd();
            break;
        }

        case STATE_WALK: {
            // A scripted walk counts as busy, so attacks and spells are refused until it ends.
            idle = false;
            animation = roleSprite.getSequence(direction);

            // Arrived at destination?
            if (getCellX() == goalX && getCellY() == goalY) {
                // Reaching the goal cell switches to STATE_IDLE and lets the script resume, but
                // the rest of this case still runs on this frame.
                setState(STATE_IDLE);
                GameCanvas.instance.script.halted = false;
            }

            // Reached end of path — repath
            if (moveIndex >= moves.length) {
                // When the stored moves run out, computePath is called and the hero waits one
                // frame before stepping again.
                computePath();
                break;
            }

            // moves holds one direction per step; moveIndex is advanced before tryMove so each
            // step is taken once.
            direction = moves[moveIndex++];
            roleSprite.playSequence(direction, -1);
            tryMove(false, spriteOffset);
            break;
        }

        case STATE_SLASH1: {
            // Slash sequences are laid out four per direction after the four direction poses;
            // facing 1 the first slash uses sequence 8.
            slashSequence = direction * 4 + 4;
            animation = roleSprite.getSequence(slashSequence);
            roleSprite.playSequence(slashSequence, 1);
            // Damage is dealt on the sprite's frame 2, using the current attack value stats[15],
            // and on no other frame.
            if (animation.frameIndex == 2) {
                hitTargets(stats[15]);
            }
            // The sequence is played with a loop count of 1, so it reports done once, and the
            // pending press decides whether the combo goes on.
            if (roleSprite.isSequenceDone(slashSequence)) {
                if (queued) {
                    queued = false;
                    state = STATE_SLASH2;
                } else {
                    state = STATE_IDLE;
                }
            }
            break;
        }

        case STATE_SLASH2: {
            slashSequence = direction * 4 + 5;
            animation = roleSprite.getSequence(slashSequence);
            roleSprite.playSequence(slashSequence, 1);
            if (animation.frameIndex == 2) {
                hitTargets(stats[15]);
            }
            if (roleSprite.isSequenceDone(slashSequence)) {
                if (queued) {
                    queued = false;
                    state = STATE_SLASH3;
                } else {
                    state = STATE_IDLE;
                }
            } else if (direction == 2 || direction == 3) {
                // Only in the second slash, and only facing left or right, the hero moves a step
                // per frame, with a different first argument before and after the hit frame.
                if (animation.frameIndex < 2) {
                    moveStep(0, 2);
                } else {
                    moveStep(1, 2);
                }
            }
            break;
        }

        case STATE_SLASH3: {
            slashSequence = direction * 4 + 6;
            animation = roleSprite.getSequence(slashSequence);
            roleSprite.playSequence(slashSequence, 1);
            if (animation.frameIndex == 2) {
                hitTargets(stats[15]);
            }
            if (roleSprite.isSequenceDone(slashSequence)) {
                if (queued) {
                    queued = false;
                    state = STATE_SLASH4;
                } else {
                    state = STATE_IDLE;
                }
            }
            break;
        }

        case STATE_SLASH4: {
            slashSequence = direction * 4 + 7;
            animation = roleSprite.getSequence(slashSequence);
            roleSprite.playSequence(slashSequence, 1);
            if (animation.frameIndex == 2) {
                hitTargets(stats[15]);
            }
            if (roleSprite.isSequenceDone(slashSequence)) {
                // The last slash clears any pending press, so a fifth press does not start a new
                // combo by itself.
                queued = false;
                state = STATE_IDLE;
            }
            break;
        }

        case STATE_FLOURISH: {
            animation = roleSprite.getSequence(direction);
            // The effect is played once; the hero shows its plain direction pose under it until it
            // ends.
            effect.playSequence(0, 1);
            if (effect.isSequenceDone(0)) {
                state = STATE_IDLE;
                effect = null;
                // Only the earthquake range gets a delayed hit; the other spells have done their
                // work at cast time or through their MagicEffects.
                if (spellIndex >= MagicData.indexOf("地震波1级")
                        && spellIndex <= MagicData.indexOf("地震波5级")) {
                    GameCanvas.instance.shakeScreen = true;
                    // spellIndex - 16 gives the level, assuming the earthquake levels are
                    // MagicData entries 16 to 20; the multiplier is level + 2, so attack 60 at
                    // level 3 hits every monster in range for 300.
                    switch (spellIndex - 16) {
                    case 0: hitNearby(stats[15] * 2); break;
                    case 1: hitNearby(stats[15] * 3); break;
                    case 2: hitNearby(stats[15] * 4); break;
                    case 3: hitNearby(stats[15] * 5); break;
                    case 4: hitNearby(stats[15] * 6); break;
                    }
                }
            }
            break;
        }
        }

        // Runs after the state machine so the camera uses the position this frame's movement
        // produced.
        GameCanvas.map.followTarget();
    }

    /**
     * Called from STATE_IDLE once per frame after movement; empty here, for subclasses to fill.
     */
    public void onUpdate() {
        // Override hook for subclasses
    }

    // -----------------------------------------------------------------------
    // Initialisation
    // -----------------------------------------------------------------------

    public Hero() {
        // The base table is read once per Hero, before any stat method may be used; computeStats
        // and clampStats only work once this read has succeeded.
        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/hero/basevalue.bin"));
            // The file starts with a short count followed by that many shorts; the stat methods
            // read entries 0 to 17, so the table needs at least 18.
            baseValues = new short[in.readShort()];
            for (int i = 0; i < baseValues.length; i++) {
                baseValues[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            // Any read failure is only printed, leaving baseValues as it was before the read.
            e.printStackTrace();
        }
    }

    public final void activate() {
        // Starts a scripted walk from the second waypoint, computes the route and enters
        // STATE_WALK, which keeps idle false until the goal is reached.
        waypointIndex = 1;
        computePath();
        setState(STATE_WALK);
    }

    /**
     * Only STATE_IDLE needs setup: it sets spriteOffset and loads the role sprite once; every
     * other state is just stored.
     */
    public final void setState(int newState) {
        switch (newState) {
        case STATE_IDLE:
            // spriteOffset is the value passed to tryMove in the idle and walk states.
            spriteOffset = 4;
            // The sprite is loaded once and kept, so setState(STATE_IDLE) must run before the
            // first paint or update that draws it; reset, initDefaults and both creators of this
            // object paths go through here.
            if (roleSprite == null) {
                roleSprite = new AnimationSet("/hero/role.bin");
            }
            break;
        }
        state = newState;
    }

    public final void reset() {
        // Rebuilds a level 1 hero in place; stats and maxStats must already be allocated by
        // initDefaults, since only their entries are written here.
        itemCounts = new byte[Item.items.length];
        equipment  = new byte[]{-1, -1, -1, -1, -1, -1, -1};
        // Level is set before recalculate, which derives all other values from it; gold and
        // experience start from the canvas settings and stats[18] from zero.
        stats[0]   = 1;
        maxStats[0] = 1;
        stats[18]  = 0;
        stats[17]  = GameCanvas.instance.startGold;
        stats[1]   = GameCanvas.instance.startExp;
        skillLevels = new byte[MagicData.names.length];
        spellIndex  = -1;
        // With every slot -1 no item modifiers apply, so recalculate yields the bare level 1
        // values with life, mana and stamina full.
        recalculate();
        // skillLevels was just cleared, so only the skills whose learn level is 1 become
        // available.
        unlockSkillsForLevel(stats[0]);
        setState(STATE_IDLE);
    }

    public final void initDefaults() {
        // Both arrays get one slot per stat name, so statNames.length decides how many ints
        // saveProgress writes.
        stats    = new int[statNames.length];
        maxStats = new int[statNames.length];

        stats[3] = 1900;
        stats[5] = 940;
        stats[2] = stats[3];
        stats[4] = stats[5];

        maxStats[3] = stats[3];
        maxStats[5] = stats[5];
        maxStats[2] = stats[2];
        maxStats[4] = stats[4];

        itemCounts  = new byte[Item.items.length];
        equipment   = new byte[]{-1, -1, -1, -1, -1, -1, -1};
        // Starts at level 45, the same cap addExperience stops at, before recalculate derives the
        // level-based stats.
        stats[0]    = 45;
        maxStats[0] = 45;
        stats[18]   = 0;
        stats[17]   = GameCanvas.instance.startGold;
        stats[1]    = GameCanvas.instance.startExp;
        skillLevels = new byte[MagicData.names.length];
        spellIndex  = -1;
        recalculate();

        // Instead of unlocking by learn level, the top level of each of the five spell families is
        // marked learned directly.
        skillLevels[MagicData.indexOf("火球术5级")]    = 1;
        skillLevels[MagicData.indexOf("防护屏障3级")]  = 1;
        skillLevels[MagicData.indexOf("闪电术5级")]    = 1;
        skillLevels[MagicData.indexOf("地震波5级")]    = 1;
        skillLevels[MagicData.indexOf("恢复术2级")]    = 1;

        setState(STATE_IDLE);
    }

    /** Unlock all skill slots that require exactly {@code level}. */
    public final void unlockSkillsForLevel(int level) {
        // Marks every skill whose learn level equals the argument exactly; entries already set are
        // never cleared here.
        for (int i = 0; i < MagicData.learnLevels.length; i++) {
            if (MagicData.learnLevels[i] == level) {
                skillLevels[i] = 1;
            }
        }
    }

    /**
     * Compute derived stats from the base-value table: max life, max mana,
     * strength, max stamina, agility and luck grow with the level; attack and
     * carry weight with strength; defence with agility.
     */
    private final void computeStats(int[] target) {
        // Each value is base + per-level * level; for example a base of 100 and a step of 40 give
        // 500 at level 10.
        target[3] = baseValues[0] + baseValues[1] * target[0];
        target[5] = baseValues[2] + baseValues[3] * target[0];
        target[6] = baseValues[4] + baseValues[5] * target[0];
        target[8] = baseValues[6] + baseValues[7] * target[0];
        target[9] = baseValues[8] + baseValues[9] * target[0];
        target[13] = baseValues[10] + baseValues[11] * target[0];

        // These three depend on strength (target[6]) and agility (target[9]), so they must be
        // computed after those two.
        target[15] = baseValues[12] + baseValues[13] * target[6];
        target[14] = baseValues[14] + baseValues[15] * target[6];
        target[10] = baseValues[16] + baseValues[17] * target[9];
    }

    public final void recalculate() {
        // Both arrays get the same level-based values; only stats is changed by the item modifiers
        // applied next.
        computeStats(stats);
        computeStats(maxStats);
        // Empty slots hold -1 and are skipped by useItem; each call also recomputes and adds the
        // equipment bonuses, which the clamp below then recomputes.
        for (int i = 0; i < equipment.length; i++) {
            useItem(equipment[i], true);
        }
        // clampStats recomputes attack, carry weight and defence from the now item-modified
        // strength and agility, dropping any bonuses added during the loop, and refills life, mana
        // and stamina.
        clampStats(true, stats);
        clampStats(true, maxStats);
        // Runs last so the flat bonuses of every equipped item are added exactly once on top of
        // the recomputed values.
        applyEquipmentBonuses();
    }

    public final void updateMaxStats() {
        // maxStats is rebuilt for the current level only; items are not applied to it, matching
        // how recalculate treats it.
        maxStats[0] = stats[0];
        computeStats(maxStats);
        clampStats(true, maxStats);
    }

    private final void clampStats(boolean fillCurrent, int[] target) {
        // The same formulas as the end of computeStats, so every clamp also refreshes attack,
        // carry weight and defence from the current strength and agility.
        target[15] = baseValues[12] + baseValues[13] * target[6];
        target[14] = baseValues[14] + baseValues[15] * target[6];
        target[10] = baseValues[16] + baseValues[17] * target[9];

        // With fillCurrent, life, mana and stamina jump to their maximums; without it they are
        // only capped below.
        if (fillCurrent) {
            target[2] = target[3];
            target[4] = target[5];
            target[7] = target[8];
        }
        // Caps current at maximum without raising it; life 2100 with max 1900 becomes 1900, while
        // 1500 stays 1500.
        if (target[2] > target[3]) target[2] = target[3];
        if (target[4] > target[5]) target[4] = target[5];
        if (target[7] > target[8]) target[7] = target[8];
    }

    // -----------------------------------------------------------------------
    // Inventory helpers
    // -----------------------------------------------------------------------

    public static int getCarryLimit() {
        // A fixed limit of 60 weight units; stats[14] is not consulted.
        return 60;
    }

    /**
     * Weight calculation.
     * Items of type 0 or 1 weigh 1 per 10 units (rounded up).
     * Everything else weighs 1 per unit.
     */
    public final int getCarriedWeight() {
        int totalWeight = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] > 0) {
                int type = Item.items[i].type;
                if (type == 0 || type == 1) {
                    // Adding 9 before the integer division rounds up: 1 to 10 units weigh 1, 25
                    // units weigh 3.
                    totalWeight += (itemCounts[i] + 9) / 10;
                } else {
                    totalWeight += itemCounts[i];
                }
            }
        }
        return totalWeight;
    }

    /**
     * Apply or remove an item's stat modifiers.
     *
     * @param itemIndex index into Item.items; -1 is a no-op returning false
     * @param apply     true = apply modifiers, false = remove them
     * @return true if applied successfully
     */
    public final boolean useItem(int itemIndex, boolean apply) {
        // Returns false before any change, which is how empty equipment slots (-1) pass through
        // recalculate.
        if (itemIndex < 0 || itemIndex >= Item.items.length) return false;

        Item item = Item.items[itemIndex];
        // item.stats[20] is the required level, checked for removal as well as for applying; below
        // it nothing changes and false is returned.
        if (stats[0] < item.stats[20]) return false; // level requirement not met

        // Entry i of statIndexes names the stat that item.stats[2i] (amount) and item.stats[2i +
        // 1] (mode) act on.
        for (int i = 0; i < statIndexes.length; i++) {
            if (i > 8) {
                // Extra stats (index > 8) always flat
                short val = item.stats[12 + i];
                if (apply) stats[statIndexes[i]] += val;
                else       stats[statIndexes[i]] -= val;
            } else {
                // For i from 0 to 8 this reads the pairs at item.stats[0..17], one per target
                // stat.
                short value = item.stats[i * 2];
                short mode  = item.stats[i * 2 + 1];
                // Mode 0 adds or removes a flat amount, mode 1 a percentage; any other mode leaves
                // that stat unchanged.
                if (mode == 0) {
                    // Flat modifier
                    if (apply) stats[statIndexes[i]] += value;
                    else       stats[statIndexes[i]] -= value;
                } else if (mode == 1) {
                    // Percentage modifier
                    if (apply) {
                        // Life and mana percentages use the current maximums stats[3] and
                        // stats[5]; for example 20 on life with max 1900 gives 1900 * 20 / 100 =
                        // 380.
                        if (statIndexes[i] == 2) {
                            stats[statIndexes[i]] += stats[3] * value / 100;
                        } else if (statIndexes[i] == 4) {
                            stats[statIndexes[i]] += stats[5] * value / 100;
                        } else {
                            // Other stats take the percentage of their item-free value in
                            // maxStats, so stacked items do not compound one another.
                            stats[statIndexes[i]] += maxStats[statIndexes[i]] * value / 100;
                        }
                    } else {
                        // Removal recomputes the amount from current values, so it cancels exactly
                        // only if the base has not changed since the item was applied.
                        if (statIndexes[i] == 2) {
                            stats[statIndexes[i]] -= stats[3] * value / 100;
                        } else if (statIndexes[i] == 4) {
                            stats[statIndexes[i]] -= stats[5] * value / 100;
                        } else {
                            stats[statIndexes[i]] -= maxStats[statIndexes[i]] * value / 100;
                        }
                    }
                }
            }
        }

        // fillCurrent is false so using an item does not refill anything, but current values are
        // still capped at their maximums.
        clampStats(false, stats);
        // clampStats just recomputed attack and defence without bonuses, so the flat equipment
        // bonuses are added back once here.
        applyEquipmentBonuses();
        return true;
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    public final void saveProgress() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // Every stat, statNames.length of them, is written as a four-byte int in index order;
        // loadProgress reads them back the same way.
        for (int i = 0; i < stats.length; i++) {
            dos.writeInt(stats[i]);
        }
        // The first argument false means write; the same helper with true and a null array reads a
        // record back by name.
        GameUtils.accessRecordStore(false, out.toByteArray(), "hero");
        saveInventory();
        GameUtils.accessRecordStore(false, skillLevels, "magic");
        Monster.saveKills();
    }

    public final void loadProgress() throws Exception {
        // reset first allocates itemCounts, skillLevels and equipment at their current sizes,
        // which loadInventory fills in place.
        reset();

        byte[] heroData = GameUtils.accessRecordStore(true, null, "hero");
        // A missing hero record is reported to the caller as an exception; reset has already run
        // by then.
        if (heroData == null) throw new Exception();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(heroData));
        // stats must have the same length as when saved, since reading fewer or more ints would
        // shift every value.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = dis.readInt();
        }

        loadInventory();

        // The magic record is optional; without it the skills stay as reset left them, that is the
        // level 1 unlocks.
        byte[] magicData = GameUtils.accessRecordStore(true, null, "magic");
        if (magicData != null) {
            // The loaded array replaces the field as a whole, so its length is whatever was saved.
            skillLevels = magicData;
        }

        Monster.loadKills();
    }

    public final void saveInventory() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            // Layout: all item counts, then the seven equipment bytes, with no length prefix;
            // loadInventory splits them using the current array sizes.
            dos.write(itemCounts);
            dos.write(equipment);
            GameUtils.accessRecordStore(false, out.toByteArray(), "things");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadInventory() throws Exception {
        byte[] data = GameUtils.accessRecordStore(true, null, "things");
        if (data == null) throw new Exception();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Reads into the existing arrays, so itemCounts must already have the saved length for the
        // equipment bytes to line up.
        dis.read(itemCounts);
        dis.read(equipment);
    }

    // -----------------------------------------------------------------------
    // Pathfinding
    // -----------------------------------------------------------------------

    public final void setDestination(int goalX, int goalY) {
        // The start is taken from the hero's current cell at call time, before the request is
        // queued.
        startX = getCellX();
        startY = getCellY();
        this.goalX = goalX;
        this.goalY = goalY;
        // The route itself is produced by the path finder; this only records the request and
        // queues the hero.
        GameCanvas.pathFinder.enqueue(this);
    }

    // -----------------------------------------------------------------------
    // Misc
    // -----------------------------------------------------------------------

    /** Temporarily add {@code quantity} of {@code itemId} and check weight. */
    public final boolean canAddItem(int itemId, int quantity) {
        // The count is raised, weighed and then always restored, so the inventory is unchanged on
        // return; counts are bytes, so a sum above 127 wraps negative and getCarriedWeight skips
        // it.
        itemCounts[itemId] += quantity;
        if (getCarriedWeight() > getCarryLimit()) {
            // Over the limit the added quantity is taken back and false is returned; at exactly 60
            // the item still fits.
            itemCounts[itemId] -= quantity;
            return false;
        }
        itemCounts[itemId] -= quantity;
        return true;
    }

    /**
     * Add experience with level-cap handling and stat recalculation.
     * Maximum level is 45.
     */
    public final boolean addExperience(int exp) {
        // At the cap no experience is stored at all and false is returned.
        if (stats[0] >= 45) return false;

        stats[1] += exp;
        // Leftover experience carries over: at level 3 with 80 points and a threshold of 100,
        // gaining 150 reaches level 4 with 130 left, and the loop continues if that covers the
        // next threshold too.
        int threshold = GameCanvas.instance.expForLevel(stats[0] + 1);
        boolean leveled = false;

        // The threshold is fetched again after each level, so one large gain can raise several
        // levels in one call.
        while (stats[1] >= threshold) {
            stats[0]++;
            stats[1] -= threshold;
            threshold = GameCanvas.instance.expForLevel(stats[0] + 1);
            leveled = true;
        }

        if (leveled) {
            // recalculate refills life, mana and stamina, so levelling up also heals; then skills
            // for the new level are unlocked.
            recalculate();
            unlockSkillsForLevel(stats[0]);
        }
        return leveled;
    }

    public final void applyEquipmentBonuses() {
        int bonusA = 0;
        int bonusB = 0;
        // Sums item.stats[21] and item.stats[22] over the filled slots, skipping -1.
        for (int i = 0; i < equipment.length; i++) {
            byte id = equipment[i];
            if (id != -1) {
                bonusA += Item.items[id].stats[21];
                bonusB += Item.items[id].stats[22];
            }
        }
        // The sums are added to the current values, so each call adds them again; callers
        // recompute attack and defence through clampStats first to keep them from stacking.
        stats[15] += bonusA;
        stats[10] += bonusB;
    }

    public final void revive() {
        // Life and mana are set to their maximums, and the hero is made ready for input without
        // touching the animation state.
        stats[2] = stats[3];
        stats[4] = stats[5];
        state = STATE_IDLE;
        idle  = true;
    }
}
