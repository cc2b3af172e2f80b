/*
 * Full-screen canvas that passes painting, keys, commands, size changes and pointer events on to
 * Game, and runs Game.gameLoop when used as a thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class InputCanvas extends Canvas implements Runnable,CommandListener
{
  private static long pressTime=0L;
  private static long lastPressTime=0L;
  private static long pressDelta=0L;
  public InputCanvas()
  {
    setFullScreenMode(true);
  }
  public final void hideNotify()
  {
    // While Game.ignoreVisibility is set, the canvas being hidden or shown does not pause or
    // resume play.
    if(!Game.ignoreVisibility)
      Game.pause(true);
  }
  public final void showNotify()
  {
    if(!Game.ignoreVisibility)
      Game.resume();
  }
  public final void keyPressed(int keyCode)
  {
    Game.setKeyState(keyCode,true);
    Game.onKeyPressed();
  }
  public final void keyReleased(int keyCode)
  {
    Game.setKeyState(keyCode,false);
  }
  public static void openUrlAndExit(MIDlet midlet,String url)
  {
    try
    {
      midlet.platformRequest(url);
      midlet.notifyDestroyed();
      Game.activeInstance=null;
    }
    catch(Exception e)
    {
      midlet.notifyDestroyed();
      Game.activeInstance=null;
    }
  }
  public final void run()
  {
    Game.gameLoop();
  }
  public final void paint(Graphics g)
  {
    Game.paint(g);
  }
  public final void commandAction(Command c,Displayable d)
  {
    Game.handleCommand(c);
  }
  public final void sizeChanged(int w,int h)
  {
    // Only the new height is passed on; the width is dropped.
    Game.onSizeChanged(h);
  }
  public final void pointerDragged(int x,int y)
  {
    Game.onPointerDragged(x,y);
  }
  public final void pointerPressed(int x,int y)
  {
    pressTime=System.currentTimeMillis();
    // The first press seeds lastPressTime with its own time, so its delta is 0 and it is dropped
    // as well.
    if(lastPressTime==0L)
      lastPressTime=pressTime;
    pressDelta=pressTime-lastPressTime;
    lastPressTime=pressTime;
    // presses following the previous one within 100 ms are ignored
    if(pressDelta<100L)
      return;
    Game.onPointerPressed(x,y);
  }
  public final void pointerReleased(int x,int y)
  {
    Game.onPointerReleased(x,y);
  }
}
