/*
 * Loads per-type monster stats from /monster/monster.bin into static arrays indexed by kind,
 * spawns monsters by type index or name, and runs each monster's per-frame logic. update drives a
 * state machine: 0 wanders along short random walks, 1 steps through moves toward the player's
 * cell, 2 enqueues the monster with GameCanvas.pathFinder, 3 plays an attack sequence and 5 plays
 * the death sequence before die removes it. Any state but 5 jumps to 3 while canAttack holds, and
 * attack fires once the cooldown passes 20 frames. takeDamage applies defence and, on a kill,
 * updates killCounts and grants experience, coins or items. loadMonsterData must run before spawn,
 * because spawn and every stat lookup read the static tables.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A hostile actor. Stores static per-type stats and configuration including
 * maximum health, attack power, defence, speed and chase behaviour.
 */
public final class Monster extends Actor {

  /** Kill counts for each monster type. */
  public static byte[] killCounts;

  /** Maximum health value for each monster type. */
  public static short[] maxHealths;

  /** Behaviour type of each monster type; type 1 never chases the player. */
  public static byte[] types;

  /** Level of each monster type. */
  public static byte[] levels;

  /** Attack power of each monster type. */
  public static short[] attackPower;

  /** Defence value of each monster type. */
  public static short[] defense;

  /** Movement speed exponent of each monster type. */
  public static byte[] sizes;

  /** Distance (in pixels) at which each monster will start chasing. */
  public static byte[] chaseRanges;

  /** Strength value of each monster type used to calculate experience. */
  public static short[] strengths;

  /** Display name of each monster type. */
  public static String[] names;

  /** Asset filenames for each monster sprite. */
  public static String[] spriteNames;

  // ---- Runtime state ----

  public int health;
  /**
   * Copied from maxHealths at spawn and used as the divisor that scales the health bar.
   */
  public int maxHealth;
  /**
   * Sequence index in sprite: 0-3 walk by direction, 4-7 attack by direction, 8 death.
   */
  public int spriteIndex;
  /**
   * Loaded lazily by setState(0) from the type's spriteNames entry.
   */
  public AnimationSet sprite;
  /**
   * Coins granted per kind on a qualifying kill; the 20 entries line up with kinds 0-19 handled in
   * canAttack and attack.
   */
  public static final int[] coinRewards = {
      5, 10, 15, 20, 20, 20, 25, 50, 35, 45,
      80, 50, 55, 100, 500, 60, 60, 65, 70, 0
  };
  /**
   * Per-kind pixel distance above y at which paint draws the health bar.
   */
  public static final byte[] healthBarOffsets = {
      20, 21, 28, 43, 23, 37, 21, 34, 20, 33,
      40, 33, 33, 43, 31, 43, 28, 48, 38, 34
  };
  /**
   * Counts frames while canAttack holds; attack fires when it has reached 20, then it restarts
   * from 0.
   */
  private int attackCooldown;
  /**
   * Set to 20 by a non-lethal hit; while positive, takeDamage ignores hits and paint flickers the
   * sprite.
   */
  private int hitFlashTimer;
  /**
   * Set on entering state 2 so the monster is enqueued with pathFinder only once per request.
   */
  private boolean pendingNotify;
  /**
   * Effective damage of the last hit, drawn as a floating number.
   */
  private int lastDamage;
  /**
   * Counts 20 frames down; the number is drawn at y - 50 + timer, so it rises from 30 to 49 pixels
   * above the monster.
   */
  private int damageTextTimer;

  // ---- Construction ----

  private Monster() {
  }

  /**
   * Spawns a new monster of the given type at the specified tile coordinates.
   *
   * @param typeIndex index into the monster type tables
   * @param tileX     spawn tile column
   * @param tileY     spawn tile row
   * @return the new monster, or {@code null} if the type is invalid
   */
  public static Monster spawn(int typeIndex, int tileX, int tileY) {
    // The bounds check reads names.length, so the tables must already be loaded.
    if (typeIndex <= -1 || typeIndex >= names.length) {
      return null;
    }
    Monster m = new Monster();
    m.kind = typeIndex;
    m.maxHealth = maxHealths[typeIndex];
    m.health = maxHealths[typeIndex];
    // Centres the monster in its tile: tile 3 gives pixel 3 * 16 + 8 = 56.
    m.x = (tileX << 4) + 8;
    m.y = (tileY << 4) + 8;
    // State 0 loads the sprite and clears any path left over.
    m.setState((byte) 0);
    // stepsPerTile times spriteOffset is always 16, one tile: size 2 gives 4 steps of 4 pixels.
    m.stepsPerTile = 16 >> sizes[typeIndex];
    m.spriteOffset = powerOfTwo(sizes[typeIndex]);
    return m;
  }

  /** Saves runtime kill counts to persistent storage. */
  public static void saveKills() {
    // Writes the killCounts array under the record name used by loadKills.
    GameUtils.accessRecordStore(false, killCounts, "monster");
  }

  /** Loads runtime kill counts from persistent storage. */
  public static void loadKills() {
    byte[] loaded = GameUtils.accessRecordStore(true, null, "monster");
    // A null result leaves the current counts in place, such as those zeroed by loadMonsterData.
    if (loaded != null) {
      killCounts = loaded;
    }
  }

  /**
   * Computes 2 to the given power by doubling: exponent 3 gives 8.
   */
  private static int powerOfTwo(int exponent) {
    return exponent == 0 ? 1 : powerOfTwo(exponent - 1) << 1;
  }

  public static Monster spawn(String name, int tileX, int tileY) {
    // An unknown name yields index -1, which makes spawn return null.
    return spawn(indexOfName(name), tileX, tileY);
  }

  /** Resets any tracked kill counts to zero. */
  public static void clearKills() {
    for (int i = 0; i < killCounts.length; i++) {
      killCounts[i] = 0;
    }
  }

  /** Loads the monster statistics table from the game's binary asset. */
  public static void loadMonsterData() {
    try {
      // Reads the table from the classpath; the empty string only supplies a Class to call
      // getResourceAsStream on.
      DataInputStream in = new DataInputStream("".getClass()
          .getResourceAsStream("/monster/monster.bin"));
      // The first byte is the type count and sizes every table below.
      int count = in.readByte();
      killCounts = new byte[count];
      // Fresh kill counts start at zero until loadKills replaces them.
      clearKills();
      names = new String[count];
      spriteNames = new String[count];
      types = new byte[count];
      levels = new byte[count];
      attackPower = new short[count];
      defense = new short[count];
      sizes = new byte[count];
      chaseRanges = new byte[count];
      maxHealths = new short[count];
      strengths = new short[count];
      // Each record holds two UTF-16 strings (name, sprite file), then type and level bytes,
      // health, attack and defence shorts, size and chase-range bytes, and a strength short.
      for (int i = 0; i < count; i++) {
        names[i] = GameUtils.readUtf16String(in);
        spriteNames[i] = GameUtils.readUtf16String(in);
        types[i] = in.readByte();
        levels[i] = in.readByte();
        maxHealths[i] = in.readShort();
        attackPower[i] = in.readShort();
        defense[i] = in.readShort();
        sizes[i] = in.readByte();
        chaseRanges[i] = in.readByte();
        strengths[i] = in.readShort();
      }
      // Any exception skips the rest of the loop, so the tables keep whatever records were read
      // before it.
      in.close();
    } catch (Exception ignored) {
      // Load errors are ignored.
    }
  }

  // ---- Rendering ----

  public final void paint(Graphics g) {
    // Nothing is drawn before setState(0) has loaded the sprite.
    if (sprite == null) {
      return;
    }
    int screenX = x - GameCanvas.map.scrollX;
    int screenY = y - GameCanvas.map.scrollY;
    // Skips drawing when the monster is more than 40 pixels outside the screen on any side.
    if (screenX < -40 || screenX > GameCanvas.instance.screenWidth + 40
        || screenY > GameCanvas.instance.screenHeight + 40 || screenY < -40) {
      return;
    }
    // With the timer counting 20 down to 1, values whose remainder by 4 is 2 or 3 (19, 18, 15, 14,
    // ...) hide the sprite, giving a two-frame blink.
    if (hitFlashTimer > 0 && hitFlashTimer % 4 >= 2) {
      // flicker effect while recently hit
    } else {
      sprite.drawSequence(spriteIndex, g, screenX, screenY);
    }
    if (damageTextTimer > 0) {
      // Uses drawNumber style 1 for the damage value.
      GameCanvas.instance.drawNumber(1, g, lastDamage,
          x - GameCanvas.map.scrollX, y - GameCanvas.map.scrollY - 50 + damageTextTimer);
      damageTextTimer--;
    }
    // The bar is hidden while dying, when health may already be zero or below.
    if (state != 5) {
      // Resets the clip to the whole screen so the bar is not cut off by a clip left from earlier
      // drawing.
      g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // Draw a simple health bar above the monster.
      int barWidth = (health * 20) / maxHealth;
      g.setColor(0xFFFFFF);
      g.drawRect(screenX - 10, screenY - healthBarOffsets[kind], 21, 3);
      g.setColor(0xFF0000);
      g.fillRect(screenX - 10 + 1, screenY - healthBarOffsets[kind] + 1, barWidth, 2);
    }
  }

  // ---- Combat ----

  /**
   * Applies incoming damage after subtracting defence.
   *
   * @return {@code true} if the monster was killed
   */
  public final boolean takeDamage(int damage) {
    // Dying monsters and those still flashing from a hit take no damage.
    if (state == 5 || hitFlashTimer > 0) {
      return false;
    }
    // Defence is subtracted with a floor of 1: 12 damage against 10 defence deals 2, and 10
    // against 10 deals 1.
    int effective = damage > defense[kind] ? damage - defense[kind] : 1;
    health -= effective;
    lastDamage = effective;
    damageTextTimer = 20;
    if (health <= 0) {
      // Set directly so update plays the death sequence and then calls die.
      state = 5;
      killCounts[kind]++;
      // The count wraps back to 0 at 120, so it stays within byte range.
      if (killCounts[kind] >= 120) {
        killCounts[kind] = 0;
      }
      // When the canvas is in state 23, the kill is counted but no experience or loot is given.
      if (GameCanvas.instance.state == 23) {
        return true;
      }
      StringBuffer log = new StringBuffer();
      // A true result from addExperience queues a level-up message.
      if (GameCanvas.player.addExperience(computeExperience())) {
        GameCanvas.instance.addMessage("升级了!");
      }
      // Coins need a roll below 21 and a monster level at least the player's stats[0]; otherwise a
      // roll below 71 grants the item instead.
      int drop = GameUtils.randomInt(1, 100);
      if (levels[kind] > GameCanvas.player.stats[0] - 1 && drop < 21) {
        GameCanvas.player.stats[17] += coinRewards[kind];
        log.append("获得");
        log.append(coinRewards[kind]);
        log.append("银币");
      } else if (drop < 71) {
        GameCanvas.player.itemCounts[Item.indexOf("魔力碎片")]++;
        GameCanvas.instance.addMessage("获得魔力碎片");
        // The prompt is shown only on the pickup that makes the count exactly 10.
        if (GameCanvas.player.itemCounts[Item.indexOf("魔力碎片")] == 10) {
          GameCanvas.instance.confirmLevelUp = true;
          GameCanvas.instance.showText("您现在可以升级一项技能了。", true);
        }
      }
      if (log.length() > 0) {
        GameCanvas.instance.addMessage(log.toString());
      }
      return true;
    }
    // A surviving monster gets 20 frames of hit immunity and flicker.
    hitFlashTimer = 20;
    return false;
  }

  private int computeExperience() {
    // diff is the player's stats[0] minus the monster's level.
    int diff = GameCanvas.player.stats[0] - levels[kind];
    // Stronger monsters give double strength and a gap over 5 gives 1: strength 30, level 8,
    // player 6 gives diff -2 and 60.
    int base = diff < 0 ? strengths[kind] * 2 : (diff > 5 ? 1 : strengths[kind]);
    // The expBonus multiplier applies on top: with expBonus 1, the 60 above becomes 120.
    return base * (GameCanvas.instance.expBonus + 1);
  }

  // ---- AI ----

  private void faceTarget() {
    int dx = x - GameCanvas.player.x;
    int dy = y - GameCanvas.player.y;
    // Faces along the larger axis; a positive dx means the player is to the left, so direction 2.
    // Ties pick the vertical axis.
    if (Math.abs(dx) > Math.abs(dy)) {
      direction = dx > 0 ? 2 : 3;
    } else {
      direction = dy > 0 ? 0 : 1;
    }
  }

  private boolean canAttack() {
    if (state == 5) {
      return false;
    }
    // Melee kinds need hitbox overlap; ranged kinds attack within a Manhattan distance below 64
    // pixels.
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 11:
      case 12:
      case 13:
      case 15:
        return collidesWith(GameCanvas.player);
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
        return Math.abs(x - GameCanvas.player.x) + Math.abs(y - GameCanvas.player.y) < 64;
      default:
        return false;
    }
  }

  private void attack() {
    if (state == 5) {
      return;
    }
    // Melee kinds damage the player directly with attackPower; the rest spawn projectiles into
    // GameCanvas.effects.
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 11:
      case 12:
      case 13:
      case 15:
        GameCanvas.player.damage(attackPower[kind]);
        break;
      case 4:
      case 8:
      case 10:
        fireArrow();
        break;
      case 5:
      case 7:
      case 16:
      case 18:
        fireBolt();
        break;
      case 9:
      case 17:
        fireHeavy();
        break;
      case 14:
      case 19:
        fireSpread();
        break;
    }
  }

  private void fireBolt() {
    // Spawns effect type 4 one tile ahead; horizontal shots start 16 pixels higher.
    switch (direction) {
      case 0:
        GameCanvas.effects.addElement(new MagicEffect(4, x, y - 16, direction, attackPower[kind], 1, 0));
        break;
      case 1:
        GameCanvas.effects.addElement(new MagicEffect(4, x, y + 16, direction, attackPower[kind], 1, 0));
        break;
      case 2:
        GameCanvas.effects.addElement(new MagicEffect(4, x - 16, y - 16, direction, attackPower[kind], 1, 0));
        break;
      case 3:
        GameCanvas.effects.addElement(new MagicEffect(4, x + 16, y - 16, direction, attackPower[kind], 1, 0));
        break;
    }
  }

  private void fireArrow() {
    // Like fireBolt but uses effect type 3, and the downward shot starts only 8 pixels below.
    switch (direction) {
      case 0:
        GameCanvas.effects.addElement(new MagicEffect(3, x, y - 16, direction, attackPower[kind], 1, 0));
        break;
      case 1:
        GameCanvas.effects.addElement(new MagicEffect(3, x, y + 8, direction, attackPower[kind], 1, 0));
        break;
      case 2:
        GameCanvas.effects.addElement(new MagicEffect(3, x - 16, y - 16, direction, attackPower[kind], 1, 0));
        break;
      case 3:
        GameCanvas.effects.addElement(new MagicEffect(3, x + 16, y - 16, direction, attackPower[kind], 1, 0));
        break;
    }
  }

  private void fireHeavy() {
    // Effect type 1 with 120% damage in integer math: attack 17 gives 204 / 10 = 20.
    switch (direction) {
      case 0:
        GameCanvas.effects.addElement(new MagicEffect(1, x, y - 16, direction, attackPower[kind] * 12 / 10, 1, 0));
        break;
      case 1:
        GameCanvas.effects.addElement(new MagicEffect(1, x, y + 8, direction, attackPower[kind] * 12 / 10, 1, 0));
        break;
      case 2:
        GameCanvas.effects.addElement(new MagicEffect(1, x - 16, y - 16, direction, attackPower[kind] * 12 / 10, 1, 0));
        break;
      case 3:
        GameCanvas.effects.addElement(new MagicEffect(1, x + 16, y - 16, direction, attackPower[kind] * 12 / 10, 1, 0));
        break;
    }
  }

  private void fireSpread() {
    // Spawns a row three tiles wide at one and two tiles ahead, six type-2 effects at 120% damage.
    switch (direction) {
      case 0:
        for (int i = 1; i < 3; i++) {
          GameCanvas.effects.addElement(new MagicEffect(2, x, y - 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y - 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y - 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
        }
        break;
      case 1:
        for (int i = 1; i < 3; i++) {
          GameCanvas.effects.addElement(new MagicEffect(2, x, y + 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x - 16, y + 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x + 16, y + 16 * i, direction, attackPower[kind] * 12 / 10, 1, 0));
        }
        break;
      case 2:
        for (int i = 1; i < 3; i++) {
          GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * i, y, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * i, y - 16, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x - 16 * i, y + 16, direction, attackPower[kind] * 12 / 10, 1, 0));
        }
        break;
      case 3:
        for (int i = 1; i < 3; i++) {
          GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * i, y, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * i, y - 16, direction, attackPower[kind] * 12 / 10, 1, 0));
          GameCanvas.effects.addElement(new MagicEffect(2, x + 16 * i, y + 16, direction, attackPower[kind] * 12 / 10, 1, 0));
        }
        break;
    }
  }

  // ---- Update / state machine ----

  public final void update() {
    if (hitFlashTimer > 0) {
      // Counting down here ends the hit immunity and flicker.
      hitFlashTimer--;
    }
    spriteIndex = direction;
    // Keeps animation on the current sequence so the Actor hitbox checks in tryMove and
    // collidesWith use it.
    animation = sprite.getSequence(spriteIndex);

    switch (state) {
      case 0:
        if (moves != null && moveIndex < moves.length) {
          direction = moves[moveIndex++];
          spriteIndex = direction;
          sprite.playSequence(spriteIndex, -1);
          // A blocked step drops the current walk in favour of a new wander roll.
          if (!tryMove(true, spriteOffset)) {
            chooseWander();
          }
        } else {
          chooseWander();
        }
        // Type 1 monsters never leave wandering; the others start chasing once the player is
        // within range.
        if (types[kind] != 1 && isNearPlayer()) {
          setState((byte) 1);
          moves = null;
        }
        break;

      case 1:
        if (!isNearPlayer()) {
          setState((byte) 0);
          return;
        }
        // Asks for a new path when none exists or the player has left the cell recorded in goalX
        // and goalY.
        if (moves == null || goalX != GameCanvas.player.getCellX()
            || goalY != GameCanvas.player.getCellY()) {
          setState((byte) 2);
        } else if (moveIndex < moves.length) {
          direction = moves[moveIndex++];
          spriteIndex = direction;
          sprite.playSequence(spriteIndex, -1);
          tryMove(true, spriteOffset);
        } else {
          // Moves to the current waypoint are used up, so computePath builds those toward the next
          // one.
          computePath();
        }
        break;

      case 2:
        // Enqueues only on the first frame after setState(2); the monster then stays in state 2
        // until another call changes its state.
        if (pendingNotify) {
          GameCanvas.pathFinder.enqueue(this);
        }
        pendingNotify = false;
        break;

      case 3:
        spriteIndex = 4 + direction;
        sprite.playSequence(spriteIndex, 1);
        // The attack sequence plays once, then the monster returns to wandering.
        if (sprite.isSequenceDone(spriteIndex)) {
          setState((byte) 0);
        }
        break;

      case 5:
        spriteIndex = 8;
        sprite.playSequence(spriteIndex, 1);
        if (sprite.isSequenceDone(spriteIndex)) {
          die();
        }
        break;
    }

    // Runs after the switch every frame, setting state 3 directly so any path is kept; the
    // cooldown is not reset when the target moves out of reach.
    if (state != 5 && canAttack()) {
      state = 3;
      faceTarget();
      if (attackCooldown < 20) {
        attackCooldown++;
      } else {
        attackCooldown = 0;
        attack();
      }
    }
  }

  private final void setState(byte newState) {
    switch (newState) {
      case 0:
        if (sprite == null) {
          // The sprite path is formed from the folder and the type's spriteNames entry.
          sprite = new AnimationSet("/monster/" + spriteNames[kind]);
        }
        path = null;
        moves = null;
        moveIndex = 0;
        break;
      case 2:
        pendingNotify = true;
        // Records the player's cell as the chase goal and the monster's own cell as the start.
        goalX = GameCanvas.player.getCellX();
        goalY = GameCanvas.player.getCellY();
        startX = getCellX();
        startY = getCellY();
        break;
    }
    state = newState;
  }

  public final void activate() {
    // Starts from path[1], so path must hold at least two packed entries before this call.
    waypointIndex = 1;
    computePath();
    setState((byte) 1);
  }

  public static final int indexOfName(String name) {
    for (int i = 0; i < names.length; i++) {
      // Returns the first matching type index, or -1 when no name matches.
      if (name.equals(names[i])) {
        return i;
      }
    }
    return -1;
  }

  private final void chooseWander() {
    // A roll below 30 starts a new walk; any other roll leaves the monster idle this frame.
    int roll = GameUtils.randomInt(1, 100);
    if (roll < 30) {
      int steps = GameUtils.randomInt(2, 4);
      int dir = GameUtils.randomInt(0, 3);
      // Here path holds one direction per tile, not packed cells as computePath expects.
      path = new int[steps];
      for (int i = 0; i < steps; i++) {
        path[i] = dir;
      }
      buildWanderPath();
    }
  }

  private final void buildWanderPath() {
    // Expands each tile into stepsPerTile moves: 3 tiles at 4 steps per tile give 12 moves.
    moves = new int[path.length * stepsPerTile];
    int idx = 0;
    for (int i = 0; i < path.length; i++) {
      for (int s = 0; s < stepsPerTile; s++) {
        moves[idx++] = path[i];
      }
    }
    moveIndex = 0;
  }

  private final boolean isNearPlayer() {
    int dx = Math.abs(x - GameCanvas.player.x);
    int dy = Math.abs(y - GameCanvas.player.y);
    // The range is a square box of chaseRanges pixels on each axis, not a circle.
    return dx <= chaseRanges[kind] && dy <= chaseRanges[kind];
  }

  /** Kills this monster, removing it from the world and awarding loot. */
  public final void die() {
    // Only the type with this name drops the extra item on death.
    if (kind == indexOfName("毒蜂")) {
      GameCanvas.player.itemCounts[Item.indexOf("毒蜂之刺")]++;
      GameCanvas.instance.addMessage("得到毒蜂之刺");
    }
    GameCanvas.entities.removeElement(this);
    // loopIndex is stepped back by one to match the removal from entities.
    GameCanvas.loopIndex--;
    GameCanvas.instance.checkQuestProgress();
  }

  public final void remove() {
    die();
    // Also drops this type's image from the shared cache, keyed by the sprite's path.
    AnimationSet.imageCache.remove(sprite.path);
  }
}
