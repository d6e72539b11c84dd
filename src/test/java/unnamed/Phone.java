package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in headless MicroEmulator inside the test's JVM and
 * drives it with key presses, as a player would.
 */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int STAR = '*';

  interface Condition
  {
    boolean holds();
  }

  private static boolean started;

  private Phone() {}

  /** Starts the MIDlet (once a JVM) and waits for its title screen. */
  static GameCanvas start()
  {
    if (!started) {
      started = true;
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
          "unnamed.ActFireMIDlet" });
      waitFor("the game canvas", 20000, new Condition() {
        public boolean holds() { return GameCanvas.instance != null && GameCanvas.instance.script != null; }
      });
    }
    return GameCanvas.instance;
  }

  /** Starts the MIDlet again in the same emulator, its record stores kept. */
  static GameCanvas restart() throws Exception
  {
    final GameCanvas old = GameCanvas.instance;
    Field field = Common.class.getDeclaredField("instance");
    field.setAccessible(true);
    ((Common) field.get(null)).initMIDlet(true);
    waitFor("the new game canvas", 20000, new Condition() {
      public boolean holds() { return GameCanvas.instance != old && GameCanvas.instance.script != null; }
    });
    return GameCanvas.instance;
  }

  /**
   * From a fresh start, through the logo and the door screen, to the main menu and its
   * music player (made just after the menu shows).
   */
  static GameCanvas toMenu()
  {
    final GameCanvas game = start();
    waitFor("the door screen", 20000, new Condition() {
      public boolean holds() { return game.state == 1; }
    });
    holdUntil(FIRE, "the main menu", new Condition() {
      public boolean holds() { return game.state == 2; }
    });
    waitFor("the menu's music player", 10000, new Condition() {
      public boolean holds() { return game.music != null; }
    });
    return game;
  }

  /**
   * A new game in the world: the name form, the loading screen and the tutorial,
   * whose end is reached by meeting its condition (50 kills, the voice at 2) at once.
   */
  static GameCanvas newWorld() throws Exception
  {
    return newGame(toMenu());
  }

  /** From the main menu's first entry: a new game in the world. */
  static GameCanvas newGame(final GameCanvas game) throws Exception
  {
    press(FIRE);
    Form form = nameForm();
    ((TextField) form.get(0)).setString("勇者");
    game.commandAction((Command) field(game, "okCommand"), form);
    waitFor("the first tutorial hint", 20000, new Condition() {
      public boolean holds() {
        if (game.state == 23 && game.textVisible && game.textLines != null) {
          press(FIRE);
        }
        return game.tutorialStep == 1 && !game.textVisible;
      }
    });
    Monster.killCounts[Monster.indexOfName("骷髅兵")] = 50;
    Npc.states[Npc.find("天上的声音")] = 2;
    Tutorial.confirmText(game);
    waitForMap(1);
    return game;
  }

  /** Waits until the hero stands in the map, its loading and fade-in over. */
  static void waitForMap(final int mapId)
  {
    final GameCanvas game = GameCanvas.instance;
    waitFor("map " + mapId, 30000, new Condition() {
      public boolean holds() {
        return game.state == 3 && GameCanvas.map.mapId == mapId && game.script.regs[10] == 1
            && field(game, "transitionDone").equals(Boolean.TRUE);
      }
    });
  }

  /** Holds the key until the hero leaves the map, then waits for the next one. */
  static void enter(int key, int mapId)
  {
    final GameCanvas game = GameCanvas.instance;
    holdUntil(key, "map " + mapId, new Condition() {
      public boolean holds() { return game.state != 3; }
    });
    waitForMap(mapId);
  }

  /** Holds a direction key until the hero stands on the cell (col or row, as the key moves him). */
  static void walk(final int key, final int target)
  {
    holdUntil(key, "the hero at " + target, new Condition() {
      public boolean holds() {
        return (key == LEFT || key == RIGHT ? GameCanvas.player.getCellX() : GameCanvas.player.getCellY()) == target;
      }
    });
  }

  /** Walks along the row, then along the column, to the cell. */
  static void walkTo(int col, int row)
  {
    Inventory hero = GameCanvas.player;
    if (hero.getCellX() != col) {
      walk(hero.getCellX() < col ? RIGHT : LEFT, col);
    }
    if (hero.getCellY() != row) {
      walk(hero.getCellY() < row ? DOWN : UP, row);
    }
  }

  /**
   * Walks up into the NPC standing above the cell and waits for his first line. The NPC
   * is waited for first: the map's script places him some frames after the hero can walk.
   */
  static void talkFrom(final int col, final int row)
  {
    waitFor("the NPC above " + col + "," + row, 5000, new Condition() {
      public boolean holds() {
        for (int above = row - 1; above >= 0; above--) {
          if (GameCanvas.map.tiles[above][col] < 0) {
            return true;
          }
        }
        return false;
      }
    });
    walkTo(col, row);
    final GameCanvas game = GameCanvas.instance;
    holdUntil(UP, "a dialogue", new Condition() {
      public boolean holds() { return game.textVisible || isDialogVisible(game); }
    });
  }

  static boolean isDialogVisible(GameCanvas game)
  {
    return ((Boolean) field(game, "dialogVisible")).booleanValue();
  }

  static boolean isBannerVisible(GameCanvas game)
  {
    return ((Boolean) field(game, "bannerVisible")).booleanValue();
  }

  /** Picks an option (1 is the first) of a dialogue choice. */
  static void choose(final GameCanvas game, int option)
  {
    waitFor("a choice", 10000, new Condition() {
      public boolean holds() { return isDialogVisible(game); }
    });
    press(DOWN, option - 1);
    press(FIRE);
  }

  /**
   * Back to walking after a fight: waits for the hero's last spell or slash to
   * land, and closes texts and banners (declining a skill upgrade offered when
   * ten magic shards are gathered).
   */
  static void settle(final GameCanvas game)
  {
    for (int i = 0; i < 100; i++) {
      if (closeMessage(game)) {
        continue;
      }
      if (game.state == 16) {
        press(RIGHT_SOFT);
      } else if (game.state == 4) {
        press(LEFT_SOFT);
      } else if (game.state == 3 && GameCanvas.player.state == Hero.STATE_IDLE && GameCanvas.player.idle) {
        return;
      } else {
        sleep(100);
      }
    }
    throw new AssertionError("not back in the world, state " + game.state);
  }

  /**
   * Closes a banner or a text that stops the world, declining a skill upgrade offered
   * when ten magic shards are gathered; false when none shows.
   */
  static boolean closeMessage(GameCanvas game)
  {
    if (isBannerVisible(game)) {
      if (((Integer) field(game, "bannerType")).intValue() == 2) {
        press(RIGHT);
      }
      press(FIRE);
      return true;
    }
    if (game.textVisible) {
      press(FIRE);
      return true;
    }
    return false;
  }

  /** In town: the chief's two lines give the first task (event 1). */
  static void talkToTheChief(final GameCanvas game)
  {
    talkFrom(14, 18);
    Tutorial.confirmText(game);
    Tutorial.confirmText(game);
    waitForEvent(game, 1);
  }

  /** Waits for the story to reach the event, its text closed. */
  static void waitForEvent(final GameCanvas game, final int event)
  {
    waitFor("event " + event, 10000, new Condition() {
      public boolean holds() { return GameCanvas.player.stats[18] == event && !game.textVisible; }
    });
  }

  /** In town, with the chief's task: up to the angel statues and their text. */
  static void toTheStatues(GameCanvas game)
  {
    walk(LEFT, 4);
    walk(UP, 7);
    Tutorial.confirmText(game);
  }

  /** From the statues: the guard walks the hero to the nun, who gives her quest (event 2). */
  static void takeTheNunsQuest(GameCanvas game)
  {
    enter(UP, 2);
    talkFrom(15, 21);
    Tutorial.confirmText(game);
    Tutorial.confirmText(game);
    waitFor("the guard's walk to the nun", 5000, new Condition() {
      public boolean holds() { return GameCanvas.player.getCellX() == 12 && GameCanvas.player.getCellY() == 14; }
    });
    talkFrom(10, 13);
    Tutorial.confirmText(game);
    choose(game, 1);
    Tutorial.confirmText(game);
    waitForEvent(game, 2);
  }

  /** From the nun: six rats killed in the forest, the hero kept alive, and the bean found. */
  static void killTheRats(GameCanvas game)
  {
    Inventory hero = GameCanvas.player;
    walk(LEFT, 5);
    enter(DOWN, 1);
    walk(RIGHT, 11);
    enter(DOWN, 5);
    walkTo(16, 19);
    int rat = Monster.indexOfName("老鼠");
    long end = System.currentTimeMillis() + 120000;
    while (Monster.killCounts[rat] < 6 || hero.itemCounts[Item.indexOf("神豆")] == 0) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("six rats not killed in time");
      }
      hero.stats[2] = hero.stats[3]; // kept alive: this is about the quest
      press(hero.stats[4] >= 15 ? '7' : FIRE);
    }
    settle(game);
  }

  /** From the forest back to the nun, who takes the bean: her cut-scene and reward (event 3). */
  static void handOverTheBean(final GameCanvas game)
  {
    walk(LEFT, 11);
    enter(UP, 1);
    walk(LEFT, 4);
    enter(UP, 2);
    talkFrom(10, 13);
    press(FIRE, 2);
    waitFor("the cut-scene", 10000, new Condition() {
      public boolean holds() { return !game.animating && game.textLines != null; }
    });
    Tutorial.confirmText(game);
    waitForEvent(game, 3);
  }

  /** From the nun to the fool's house, at event 3: he agrees to go, and the purchase gate shows. */
  static void followTheFool(final GameCanvas game)
  {
    walk(LEFT, 5);
    enter(DOWN, 1);
    walkTo(15, 14);
    enter(UP, 82);
    talkFrom(7, 9);
    Tutorial.confirmText(game);
    choose(game, 1);
    Tutorial.confirmText(game);
    waitFor("the purchase gate", 10000, new Condition() {
      public boolean holds() { return game.hasText; }
    });
  }

  static void waitForState(final int state)
  {
    waitFor("state " + state, 10000, new Condition() {
      public boolean holds() { return GameCanvas.instance.state == state; }
    });
  }

  /** Quits from the main menu: the MIDlet ends. */
  static void quit(final GameCanvas game)
  {
    while (game.menuIndex != 5) {
      press(UP);
    }
    press(FIRE);
    waitFor("the MIDlet's end", 10000, new Condition() {
      public boolean holds() { return MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet; }
    });
  }

  static void waitFor(String what, long millis, Condition condition)
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + ", state " + GameCanvas.instance.state);
      }
      sleep(20);
    }
  }

  /**
   * One press and release just after a frame has read the keys (so that the
   * next one reads it, and no frame reads and clears them at the same time),
   * then a few frames for the game to act on it, the frame that read it ended.
   */
  static void press(int key)
  {
    long frame = GameCanvas.frameCount;
    while (GameCanvas.frameCount == frame) {
      sleep(2);
    }
    sleep(10);
    GameCanvas.instance.keyPressed(key);
    GameCanvas.instance.keyReleased(key);
    frame = GameCanvas.frameCount;
    sleep(150);
    while (GameCanvas.frameCount < frame + 2 && !GameCanvas.instance.quitting) {
      sleep(2);
    }
  }

  static void press(int key, int times)
  {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  /**
   * Holds a key down until the condition holds. It is pressed again only when
   * the game has cleared the keys, so that no press is left over for the next screen.
   */
  static void holdUntil(int key, String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 20000;
    try {
      while (!condition.holds()) {
        if (System.currentTimeMillis() > end) {
          Inventory hero = GameCanvas.player;
          throw new AssertionError("timed out holding a key for " + what + ": state " + GameCanvas.instance.state
              + ", hero at " + (hero == null ? "-" : hero.getCellX() + "," + hero.getCellY() + " in state " + hero.state
              + (hero.idle ? " idle" : "")) + (GameCanvas.instance.hasText ? ", a dialog" : "")
              + (GameCanvas.instance.textVisible ? ", a text: " + GameCanvas.instance.textLines[0] : ""));
        }
        if (!GameCanvas.anyKeyDown()) {
          GameCanvas.instance.keyPressed(key);
        }
        sleep(30);
      }
    } finally {
      GameCanvas.instance.keyReleased(key);
    }
  }

  static Displayable current()
  {
    return Display.getDisplay(GameCanvas.midlet).getCurrent();
  }

  /** Waits for the name form, which the display shows after the frame that asked for it. */
  static Form nameForm()
  {
    waitFor("the name form", 10000, new Condition() {
      public boolean holds() { return current() instanceof Form; }
    });
    return (Form) current();
  }

  /**
   * Whether the game's music plays: the MIDI sequencer of the phone's player behind
   * it runs (the player says it started even when it could open no sequencer).
   */
  static boolean musicPlays(GameCanvas game)
  {
    try {
      Field field = MusicPlayer.class.getDeclaredField("player");
      field.setAccessible(true);
      Object player = field.get(game.music);
      field = player.getClass().getDeclaredField("sequencer");
      field.setAccessible(true);
      Sequencer sequencer = (Sequencer) field.get(player);
      return sequencer != null && sequencer.isRunning();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A private field of the game canvas, as the game holds it. */
  static Object field(Object owner, String name)
  {
    try {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
