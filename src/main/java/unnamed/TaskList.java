package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TaskList
{
  public static byte[] flags;
  private static String[] names;
  private static String[] descriptions;
  
  public static void load()
  {
    DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/task.bin"));
    try
    {
      byte count = in.readByte();
      flags = new byte[count];
      names = new String[count];
      descriptions = new String[count];
      for (int i = 0; i < count; i++)
      {
        names[i] = GameUtils.readUtf16String(in);
        descriptions[i] = GameUtils.readUtf16String(in);
      }
      in.close();
    }
    catch (Exception e) {}
  }
  
  public static final int indexOfName(String name)
  {
    for (int i = 0; i < names.length; i++) {
      if (name.equals(names[i])) {
        return i;
      }
    }
    return -1;
  }
  
  public static void save()
  {
    GameUtils.accessRecordStore(false, flags, "task");
  }
  
  public static void restore()
  {
    byte[] saved;
    if ((saved = GameUtils.accessRecordStore(true, null, "task")) != null) {
      for (int i = 0; (i < saved.length) && (i < flags.length); i++) {
        flags[i] = saved[i];
      }
    }
  }
  
  public static void enableTask(String name)
  {
    int index;
    if ((index = indexOfName(name)) != -1) {
      flags[index] = 1;
    }
  }
  
  public static void disableTask(String name)
  {
    int index;
    if ((index = indexOfName(name)) != -1) {
      flags[index] = 0;
    }
  }
  
  /**
   * Returns the wrapped descriptions of all active tasks. A "$G<name>$" placeholder
   * is replaced by that monster's kill count, "$W<name>$" by the player's item count.
   */
  public static String[] getActiveTexts()
  {
    Vector lines = new Vector();
    for (int i = 0; i < flags.length; i++) {
      if (flags[i] == 1)
      {
        String text = descriptions[i];
        int start;
        if ((start = text.indexOf('$')) != -1)
        {
          int end = text.indexOf('$', start + 1);
          String placeholder = text.substring(start, end + 1);
          char kind;
          String name = placeholder.substring(2, placeholder.length() - 1);
          byte count = 0;
          if ((kind = placeholder.charAt(1)) == 'G')
          {
            int index;
            if ((index = Monster.indexOfName(name)) != -1) {
              count = Monster.killCounts[index];
            }
          }
          else
          {
            int index;
            if (kind == 'W' && (index = Item.indexOf(name)) != -1) {
              count = GameCanvas.player.itemCounts[index];
            }
          }
          StringBuffer buffer = new StringBuffer();
          buffer.append(text.substring(0, start));
          buffer.append(count);
          buffer.append(text.substring(end + 1));
          text = buffer.toString();
        }
        String[] wrapped = GameUtils.wrapText(GameCanvas.font, text, GameCanvas.instance.textWidth);
        for (int line = 0; line < wrapped.length; line++) {
          lines.addElement(wrapped[line]);
        }
      }
    }
    if (lines.size() == 0) {
      return new String[] { "没有任务" };
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
