package unnamed;

/** Plays the tutorial through with the keys it asks for. */
final class Tutorial
{
  private static final int[] SPELL_KEYS = { '1', '3', '7', Phone.STAR, '9', Phone.FIRE };

  private Tutorial() {}

  static void playThrough(final GameCanvas game)
  {
    confirmText(game);
    for (int step = 0; step < SPELL_KEYS.length; step++) {
      final int hint = step + 1;
      Phone.waitFor("tutorial hint " + hint, 10000, new Phone.Condition() {
        public boolean holds() { return game.tutorialStep == hint && !game.textVisible; }
      });
      Phone.press(SPELL_KEYS[step]);
      confirmText(game);
    }
    confirmText(game);
    final int voice = Npc.find("天上的声音");
    Phone.waitFor("the fight", 10000, new Phone.Condition() {
      public boolean holds() { return Npc.states[voice] == 2 && !game.textVisible; }
    });
    while (kills() < 50) {
      Phone.press('7');
      Phone.sleep(300);
    }
    confirmText(game);
  }

  static int kills()
  {
    int total = 0;
    for (int i = 0; i < Monster.killCounts.length; i++) {
      total += Monster.killCounts[i];
    }
    return total;
  }

  /** Waits for a text box and pages through it to its end. */
  static void confirmText(final GameCanvas game)
  {
    Phone.waitFor("a text", 20000, new Phone.Condition() {
      public boolean holds() { return game.textVisible && game.textLines != null; }
    });
    String[] lines = game.textLines;
    while (game.textVisible && game.textLines == lines) {
      Phone.press(Phone.FIRE);
    }
  }
}
