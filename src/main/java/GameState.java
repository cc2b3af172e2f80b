/**
 * Static counters and flags shared across play, with no instance state.
 */
public final class GameState implements Constants
{
  public static boolean enabled;
  public static int lives;
  public static int stage;
  public static int timer;
  public static int frameCount;
  public static int coins;
}
