/**
 * Writes the host JVM's font cache (.java/fonts) into the phone's home, before the phone starts:
 * make_resources.py runs it as {@code java -Djava.awt.headless=true -Duser.home=<phone's home>
 * FontCache.java}. A JVM that finds no such cache writes one at its first font lookup, through a
 * temporary file (a SecureRandom: the security providers) and a dated properties file (the time
 * zone tables), and keeps what those load for its life: some 800 KB of the phone's 6 MB heap, so
 * that back from the world the main menu's images no longer load.
 */
class FontCache
{
  public static void main(String[] args)
  {
    new java.awt.Font(null, 0, 1).getFamily();
  }
}
