package unnamed;

/**
 * A controlled or autonomous actor in the world (player, monster, NPC, ...).
 * Extends {@link GameObject} with movement, facing, state machine, and a
 * per-frame {@link Animation}.
 */
public abstract class Actor extends GameObject {

  /** The current state of the actor's state machine. */
  public int state;

  /** The facing direction (0 up, 1 down, 2 left, 3 right). */
  public int direction;

  /** Pixels added to the hitbox when determining a pass-through tile. */
  public int spriteOffset;

  /** The animation currently displayed for this actor. */
  public Animation animation;

  /** Sequence of waypoints (packed as rowColumn) this actor is following. */
  public int[] path;

  /** Sequence of step directions to execute one waypoint at a time. */
  public int[] moves;

  /** Current index into {@link #moves}. */
  public int moveIndex;

  /** Own X tile coordinate recorded when the chase began. */
  public int startX;

  /** Own Y tile coordinate recorded when the chase began. */
  public int startY;

  /** X tile of the path's goal: the player's cell when a chase began, or the hero's destination. */
  public int goalX;

  /** Y tile of the path's goal. */
  public int goalY;

  /** Index of the next waypoint to use in a path. */
  public int waypointIndex;

  /** Movement steps needed to cross one tile. */
  public int stepsPerTile;

  public Actor() {
    state = 0;
    direction = 0;
    spriteOffset = 2;
    moveIndex = 0;
    stepsPerTile = 4;
  }

  /**
   * Places the actor at a given tile cell with a specified direction.
   */
  public final void placeAt(int tileX, int tileY, int direction) {
    // Converts a tile to the pixel centre of that 16-pixel cell; tile 3 gives 3*16+8 = 56.
    x = (tileX << 4) + 8;
    y = (tileY << 4) + 8;
    this.direction = direction;
  }

  /**
   * Tests whether the tiles just ahead of the actor's hitbox, in the
   * direction it is facing, are walkable.
   *
   * @param includeBounds if false, no tiles are checked and the result is
   *                      always {@code true}
   * @return {@code true} if a passable tile occupies the area ahead
   */
  public final boolean isPassable(boolean includeBounds) {
    boolean passable = true;
    if (animation != null) {
      long box = animation.getNextHitBox();
      // The hitbox packs x offset, y offset, width and height as 16 bits each, high to low; the
      // short casts keep negative offsets negative.
      short ox = (short) (box >> 48);
      short oy = (short) (box >> 32 & 65535);
      short hw = (short) (box >> 16 & 65535);
      short hh = (short) (box & 65535);
      // Three probe points along the leading edge: both corners and the midpoint. A gap narrower
      // than the hitbox is caught even if the centre is clear.
      int[][] cells = new int[3][2];
      switch (direction) {
        case 0:
          cells[0][0] = x + ox >> 4;
          // Probes spriteOffset pixels beyond the edge, i.e. where the hitbox would be after a
          // step of that size.
          cells[0][1] = y + oy - spriteOffset >> 4;
          cells[1][0] = x + (ox + (hw >> 1)) >> 4;
          cells[1][1] = cells[0][1];
          cells[2][0] = x + (ox + hw) >> 4;
          cells[2][1] = cells[0][1];
          break;
        case 1:
          cells[0][0] = x + ox >> 4;
          cells[0][1] = y + (oy + hh) + spriteOffset >> 4;
          cells[1][0] = x + (ox + (hw >> 1)) >> 4;
          cells[1][1] = cells[0][1];
          cells[2][0] = x + (ox + hw) >> 4;
          cells[2][1] = cells[0][1];
          break;
        case 2:
          cells[0][0] = x + ox - spriteOffset >> 4;
          cells[0][1] = y + oy >> 4;
          cells[1][0] = cells[0][0];
          cells[1][1] = y + (oy + (hh >> 1)) >> 4;
          cells[2][0] = cells[0][0];
          cells[2][1] = y + (oy + hh) >> 4;
          break;
        case 3:
          cells[0][0] = x + (ox + hw) + spriteOffset >> 4;
          cells[0][1] = y + oy >> 4;
          cells[1][0] = cells[0][0];
          cells[1][1] = y + (oy + (hh >> 1)) >> 4;
          cells[2][0] = cells[0][0];
          cells[2][1] = y + (oy + hh) >> 4;
          break;
      }
      // With includeBounds false no tile is read, so the result stays true.
      if (includeBounds) {
        for (int i = 0; i < 3; i++) {
          int tile;
          // A probe outside the map throws on the array index and is treated as tile -1. Map edges
          // therefore block like any negative tile.
          try {
            tile = GameCanvas.map.tiles[cells[i][1]][cells[i][0]];
          } catch (RuntimeException ex) {
            tile = -1;
          }
          if (tile < 0) {
            passable = false;
            break;
          }
        }
      }
    }
    // Also true when there is no animation, since no hitbox is known.
    return passable;
  }

  /**
   * Tests collision against another actor using bounding-box intersection.
   */
  public final boolean collidesWith(Actor other) {
    // Sharing a tile counts as a collision even when the hitboxes do not overlap.
    if (getCellX() == other.getCellX() && getCellY() == other.getCellY()) {
      return true;
    }
    // This actor must have an animation; if the other has none, only the same-tile test above can
    // report a hit.
    long a = animation.getNextHitBox();
    int ax = (int) (a >> 48) + x;
    int ay = (int) (a >> 32 & 65535) + y;
    int aw = (int) (a >> 16 & 65535);
    int ah = (int) (a & 65535);
    if (other.animation != null) {
      long b = other.animation.getNextHitBox();
      int bx = (int) (b >> 48) + other.x;
      int by = (int) (b >> 32 & 65535) + other.y;
      int bw = (int) (b >> 16 & 65535);
      int bh = (int) (b & 65535);
      return GameUtils.rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
    }
    return false;
  }

  /**
   * Attempts to advance the actor one step in its current direction. Useful
   * during walking animations.
   */
  public final boolean tryMove(boolean includeBounds, int stepSize) {
    if (isPassable(includeBounds)) {
      switch (direction) {
        case 0:
          y -= stepSize;
          break;
        case 1:
          y += stepSize;
          break;
        case 2:
          x -= stepSize;
          break;
        case 3:
          x += stepSize;
          break;
      }
      return true;
    }
    return false;
  }

  /**
   * Moves the actor by a fixed amount without checking passability.
   */
  public final void moveStep(int direction, int amount) {
    // isPassable(false) checks no tiles, so the move is always applied.
    if (isPassable(false)) {
      switch (direction) {
        case 0:
          y -= amount;
          break;
        case 1:
          y += amount;
          break;
        case 2:
          x -= amount;
          break;
        case 3:
          x += amount;
          break;
      }
    }
  }

  /**
   * Does nothing by default; subclasses may override it.
   */
  public void activate() {
  }

  /**
   * Builds a movement sequence that walks the actor toward the next waypoint.
   * Updates {@link #moves} and {@link #waypointIndex} after each call.
   */
  public final void computePath() {
    // Waypoints pack the row in the high 16 bits and the column in the low 16; 0x00050003 is row
    // 5, column 3.
    int targetY = path[waypointIndex] >>> 16;
    int targetX = path[waypointIndex] & 65535;
    int cellX = getCellX();
    int cellY = getCellY();
    // Manhattan distance in tiles. All X steps are queued before Y steps. From (2,2) to (5,1) with
    // 4 steps per tile this gives 12 right moves, then 4 up: 16 entries.
    int remaining = Math.abs(cellX - targetX) + Math.abs(cellY - targetY);
    moves = null;
    moves = new int[remaining * stepsPerTile];
    int idx = 0;
    if (cellX != targetX) {
      for (int s = 0; s < Math.abs(cellX - targetX) * stepsPerTile; s++) {
        moves[idx++] = cellX <= targetX ? 3 : 2;
      }
    }
    if (cellY != targetY) {
      for (int s = 0; s < Math.abs(cellY - targetY) * stepsPerTile; s++) {
        moves[idx++] = cellY <= targetY ? 1 : 0;
      }
    }
    moveIndex = 0;
    // Stops advancing at the last waypoint, so later calls keep rebuilding toward the final one.
    if (waypointIndex < path.length - 1) {
      waypointIndex++;
    }
  }
}
