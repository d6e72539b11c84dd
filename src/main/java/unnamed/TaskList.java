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
    DataInputStream localDataInputStream = new DataInputStream("".getClass().getResourceAsStream("/task.bin"));
    try
    {
      byte i = localDataInputStream.readByte();
      flags = new byte[i];
      names = new String[i];
      descriptions = new String[i];
      for (int j = 0; j < i; j++)
      {
        names[j] = GameUtils.readUtf16String(localDataInputStream);
        descriptions[j] = GameUtils.readUtf16String(localDataInputStream);
      }
      localDataInputStream.close();
    }
    catch (Exception localException) {}
  }
  
  public static final int indexOfName(String paramString)
  {
    for (int i = 0; i < names.length; i++) {
      if (paramString.equals(names[i])) {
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
    byte[] arrayOfByte;
    if ((arrayOfByte = GameUtils.accessRecordStore(true, null, "task")) != null) {
      for (int i = 0; (i < arrayOfByte.length) && (i < flags.length); i++) {
        flags[i] = arrayOfByte[i];
      }
    }
  }
  
  public static void enableTask(String paramString)
  {
    int i;
    if ((i = indexOfName(paramString)) != -1) {
      flags[i] = 1;
    }
  }
  
  public static void disableTask(String paramString)
  {
    int i;
    if ((i = indexOfName(paramString)) != -1) {
      flags[i] = 0;
    }
  }
  
  /**
   * Returns the wrapped descriptions of all active tasks. A "$G<name>$" placeholder
   * is replaced by that monster's kill count, "$W<name>$" by the player's item count.
   */
  public static String[] getActiveTexts()
  {
    Vector localVector = new Vector();
    for (int i = 0; i < flags.length; i++) {
      if (flags[i] == 1)
      {
        String str = descriptions[i];
        int j;
        if ((j = str.indexOf('$')) != -1)
        {
          int k = str.indexOf('$', j + 1);
          String str1 = str.substring(j, k + 1);
          char c;
          String str2 = str1.substring(2, str1.length() - 1);
          byte m = 0;
          if ((c = str1.charAt(1)) == 'G')
          {
            int n;
            if ((n = Monster.indexOfName(str2)) != -1) {
              m = Monster.killCounts[n];
            }
          }
          else
          {
            int n;
            if (c == 'W' && (n = Item.indexOf(str2)) != -1) {
              m = GameCanvas.player.itemCounts[n];
            }
          }
          StringBuffer localStringBuffer = new StringBuffer();
          localStringBuffer.append(str.substring(0, j));
          localStringBuffer.append(m);
          localStringBuffer.append(str.substring(k + 1));
          str = localStringBuffer.toString();
        }
        String[] arrayOfString = GameUtils.wrapText(GameCanvas.font, str, GameCanvas.instance.textWidth);
        for (int n = 0; n < arrayOfString.length; n++) {
          localVector.addElement(arrayOfString[n]);
        }
      }
    }
    if (localVector.size() == 0) {
      return new String[] { "没有任务" };
    }
    String[] arrayOfString1 = new String[localVector.size()];
    localVector.copyInto(arrayOfString1);
    return arrayOfString1;
  }
}
