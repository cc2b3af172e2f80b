/*
 * Drives the game through the canvas as a player would, with key events and pointer presses on the
 * menu and play buttons. It checks the menu selection, a saved setting, the player's movement and
 * the touch key bits. Each test gets a freshly started MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class InputTest implements Behavior
{
  @Before
  public void start() throws Exception
  {
    Host.start();
    // The canvas drops the first press, and any that follows another within 100 ms.
    Game.activeInstance.pointerPressed(-1,-1);
    Game.activeInstance.pointerReleased(-1,-1);
  }
  /**
   * Waits past the 100 ms window, then presses one pixel inside the button's origin; with release
   * false the button stays held.
   */
  private static void tap(ActionState as,boolean release) throws Exception
  {
    Thread.sleep(120);
    Game.activeInstance.pointerPressed(as.originX+1,as.originY+1);
    if(release)
      Game.activeInstance.pointerReleased(as.originX+1,as.originY+1);
  }
  @Test
  public void theMenuAnswersKeysAndTapsAndTheSettingStays() throws Exception
  {
    Host.start("file");
    boolean items=Game.settings[2];
    Host.key(Canvas.DOWN,true);
    assertEquals(1,Game.menuIndex);
    // Tapping menu item 1 toggles settings[2].
    tap(Game.menuButtons[1],true);
    assertEquals(!items,Game.settings[2]);
    // Restoring the in-memory value means the restart can only show the toggled value if it was
    // read back from the file store.
    Game.settings[2]=items;
    Host.start("file");
    assertEquals("saved over a restart",!items,Game.settings[2]);
    tap(Game.menuButtons[0],true);
    Host.loaded();
    assertEquals(PLAY,Game.state);
  }
  @Test
  public void playAnswersKeysAndButtons() throws Exception
  {
    Host.key(Canvas.FIRE,true);
    Host.loaded();
    Sprite p=Host.player();
    int x=p.attributes[A_X];
    Host.key(Canvas.RIGHT,true);
    Host.frames(5);
    Host.key(Canvas.RIGHT,false);
    Host.frames(1);
    assertTrue(p.attributes[A_X]>x);
    x=p.attributes[A_X];
    Host.frames(3);
    assertEquals("stops on release",x,p.attributes[A_X]);
    // Held with no release, the left button moves the player for as long as it stays down.
    tap(Game.playButtons[0],false);
    Host.frames(5);
    Game.activeInstance.pointerReleased(Game.playButtons[0].originX+1,Game.playButtons[0].originY+1);
    Host.frames(1);
    assertTrue(p.attributes[A_X]<x);
    x=p.attributes[A_X];
    Host.frames(3);
    assertEquals(x,p.attributes[A_X]);
    int y=p.attributes[A_Y];
    tap(Game.playButtons[2],true);
    Host.frames(3);
    assertTrue("jumps",p.attributes[A_Y]<y);
  }
  @Test
  public void aTapOutsideEveryButtonOrAReleaseWithoutAPressDoesNothing() throws Exception
  {
    Host.key(Canvas.FIRE,true);
    Host.loaded();
    Thread.sleep(120);
    // The middle of the screen lies on no button, so this press sets no touch bit.
    Game.activeInstance.pointerPressed(Game.screenWidth/2,Game.screenHeight/2);
    assertEquals(0,Game.touchKeys);
    ActionState right=Game.playButtons[1];
    Game.activeInstance.pointerReleased(right.originX+1,right.originY+1);
    assertEquals(0,Game.touchKeys);
    // A drag onto a button presses it: touchKeys keeps one bit per Canvas action, here 1<<RIGHT.
    Game.activeInstance.pointerDragged(right.originX+1,right.originY+1);
    assertEquals(1<<Canvas.RIGHT,Game.touchKeys);
    Game.activeInstance.pointerReleased(0,0);
    assertEquals("a release off the button lets it go",0,Game.touchKeys);
  }
}
