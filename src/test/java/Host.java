/*
 * Boots the game MIDlet inside MicroEmulator in the test JVM, then works through the static Game
 * state: it waits for start-up, for a number of ticks or for a loaded level, sends key events
 * through the canvas, and paints or samples frames off-screen. Every wait is a bounded poll, so a
 * stalled game lets a test fail on its asserts instead of hanging.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in-process, as the host does, and waits on the game loop.
 */
final class Host
{
  private Host(){}
  static void start() throws Exception
  {
    start("memory");
  }
  /**
   * Resets the menu state first, then polls every 20 ms, for about four seconds at most, until a
   * new MIDlet has replaced the old one, task 0 has ended and the animations are ready.
   */
  static void start(String rms) throws Exception
  {
    // The classes stay loaded between starts in one JVM: a new VM would start on the menu.
    GameMIDletFAMGUY old=Game.midlet;
    Game.state=Game.MENU;
    Game.menuIndex=0;
    Headless.main(new String[]{"--appclassloader","system","--rms",rms,"GameMIDletFAMGUY"});
    Thread.sleep(100);
    for(int i=0;i<200&&(Game.midlet==old||Game.taskThreads[0]!=null||!Game.animationsReady());i++)
      Thread.sleep(20);
  }
  /**
   * Waits until Game.tick has advanced n times, giving up after about n*200 ms.
   */
  static void frames(int n) throws Exception
  {
    int end=Game.tick+n;
    for(int i=0;i<n*20&&Game.tick<end;i++)
      Thread.sleep(10);
  }
  static void loaded() throws Exception
  {
    for(int i=0;i<200&&!(Game.levelLoaded&&Game.isLoadComplete()&&Game.state==Game.PLAY&&Game.taskThreads[4]==null);i++)
      Thread.sleep(20);
    frames(2);
  }
  /**
   * Sends the key code that the canvas maps to a game action, so tests can name actions such as
   * Canvas.FIRE.
   */
  static void key(int action,boolean down)
  {
    int code=Game.activeInstance.getKeyCode(action);
    if(down)
      Game.activeInstance.keyPressed(code);
    else
      Game.activeInstance.keyReleased(code);
  }
  static Sprite player()
  {
    return Game.sprites[Game.focusSprite];
  }
  static Sprite spriteOf(int category)
  {
    for(int i=0;i<Game.spriteCount;i++)
      if(Game.sprites[i].attributes[Game.A_CATEGORY]==category)
        return Game.sprites[i];
    return null;
  }
  /**
   * Writes both coordinates under the Game.class lock, which is the same lock the tests hold while
   * they read positions and paint.
   */
  static void moveTo(Sprite s,int x,int y)
  {
    synchronized(Game.class)
    {
      s.attributes[Game.A_X]=(short)x;
      s.attributes[Game.A_Y]=(short)y;
    }
  }
  static Image shot()
  {
    Image image=Image.createImage(Game.screenWidth,Game.screenHeight);
    Game.paint(image.getGraphics());
    return image;
  }
  /**
   * Drops the alpha byte so pixels compare as plain 0xRRGGBB.
   */
  static int pixel(Image image,int x,int y)
  {
    int[] rgb=new int[1];
    image.getRGB(rgb,0,1,x,y,1,1);
    return rgb[0]&0xFFFFFF;
  }
}
