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
    Headless.main(new String[]{"--appclassloader","system","--rms","memory","GameMIDletFAMGUY"});
    for(int i=0;i<200&&!Game.animationsReady();i++)
      Thread.sleep(20);
  }
  static void frames(int n) throws Exception
  {
    int end=Game.tick+n;
    for(int i=0;i<n*20&&Game.tick<end;i++)
      Thread.sleep(10);
  }
  static void play(int stage) throws Exception
  {
    Game.runAction(0);
    if(stage>0)
    {
      GameState.stage=stage;
      Game.startTask(4);
    }
    for(int i=0;i<200&&!(Game.levelLoaded&&Game.isLoadComplete()&&Game.state==Game.PLAY);i++)
      Thread.sleep(20);
    frames(2);
  }
  static Image shot()
  {
    Image image=Image.createImage(Game.screenWidth,Game.screenHeight);
    Game.paint(image.getGraphics());
    return image;
  }
  static int pixel(Image image,int x,int y)
  {
    int[] rgb=new int[1];
    image.getRGB(rgb,0,1,x,y,1,1);
    return rgb[0]&0xFFFFFF;
  }
}
