/*
 * Stand-in for the phone's SMS billing SDK (game.Util), which can't be had.
 * It is not the real SDK: it sends no message and charges nothing. It knows the
 * price of each paid action (ids 100-107) and answers every purchase unpaid.
 * Only a test's own call may set answersPaid.
 */
package game;

import javax.microedition.midlet.MIDlet;

public class Util
{
  /** Price in yuan of each action, from id 100; one message costs 2 yuan. */
  private static final int[] PRICES = { 4, 2, 4, 2, 4, 2, 4, 4 };
  private static final int YUAN_PER_MESSAGE = 2;

  public static boolean answersPaid = false;

  public Util(MIDlet midlet, String config) {}

  private static int price(int id)
  {
    return (id >= 100 && id < 100 + PRICES.length) ? PRICES[id - 100] : 0;
  }

  public String getText(int id)
  {
    return String.valueOf(price(id));
  }

  public int getCount(int id)
  {
    return price(id) / YUAN_PER_MESSAGE;
  }

  /** Sends message number step of the action: unpaid, so it answers false. */
  public boolean advance(int id, int step, boolean confirm)
  {
    return answersPaid && step <= getCount(id);
  }
}
