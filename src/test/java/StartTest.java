/*
 * Checks the MIDlet life cycle in MicroEmulator: start-up showing the canvas, pause and resume,
 * visibility changes, guarding a task against a second start, a change of screen height and the
 * ways the MIDlet ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest implements Behavior
{
  /**
   * Waits up to two seconds for the emulator to drop this MIDlet, then checks that both the game
   * loop and the MIDlet are gone.
   */
  private static void ended(GameMIDletFAMGUY m) throws Exception
  {
    for(int i=0;i<100&&MIDletBridge.getCurrentMIDlet()==m;i++)
      Thread.sleep(20);
    assertNull("the loop ends",Game.activeInstance);
    assertNotSame("the MIDlet ends",m,MIDletBridge.getCurrentMIDlet());
  }
  @Test
  public void startsPausesResumesAndExitsByCommand() throws Exception
  {
    Host.start();
    GameMIDletFAMGUY m=Game.midlet;
    assertSame(Game.activeInstance,Game.display.getCurrent());
    Host.key(Canvas.FIRE,true);
    Host.loaded();
    int tick=Game.tick;
    Host.frames(3);
    assertTrue(Game.tick>=tick+3);
    m.pauseApp();
    assertEquals(PAUSED,Game.state);
    tick=Game.tick;
    Thread.sleep(300);
    assertEquals("nothing moves while paused",tick,Game.tick);
    m.startApp();
    Host.frames(2);
    assertEquals("the pause screen waits for a key",PAUSED,Game.state);
    Host.key(Canvas.FIRE,true);
    assertEquals(PLAY,Game.state);
    Game.activeInstance.commandAction(Game.exitCommand,Game.activeInstance);
    ended(m);
  }
  @Test
  public void visibilityPausesUnlessIgnored() throws Exception
  {
    Host.start();
    Game.activeInstance.hideNotify();
    assertTrue(Game.paused);
    Game.activeInstance.showNotify();
    assertFalse(Game.paused);
    Game.ignoreVisibility=true;
    Game.activeInstance.hideNotify();
    assertFalse(Game.paused);
    Game.ignoreVisibility=false;
  }
  @Test
  public void aRunningTaskIsNotStartedTwice() throws Exception
  {
    Host.start();
    Thread running=new Thread();
    // Any non-null thread in the slot counts as running, so startTask leaves it in place.
    Game.taskThreads[4]=running;
    Game.startTask(4);
    assertSame(running,Game.taskThreads[4]);
    Game.taskThreads[4]=null;
  }
  @Test
  public void aNewHeightMovesTheButtons() throws Exception
  {
    Host.start();
    // At height 300, the bottom play button sits at 260, which is 40 above the new bottom, and the
    // menu's four rows are centred vertically.
    Game.activeInstance.sizeChanged(Game.screenWidth,300);
    assertEquals(300,Game.viewH);
    assertEquals(260,Game.playButtons[2].originY);
    assertTrue(Game.menuButtons[0].originY>(300-4*Game.menuButtons[0].extentY)/2-1);
  }
  @Test
  public void menuExitEnds() throws Exception
  {
    Host.start();
    GameMIDletFAMGUY m=Game.midlet;
    // UP from item 0 lands on the item that exits.
    Host.key(Canvas.UP,true);
    Host.key(Canvas.FIRE,true);
    ended(m);
  }
  @Test
  public void moreGamesOpensItsUrlAndEnds() throws Exception
  {
    Host.start();
    GameMIDletFAMGUY m=Game.midlet;
    // Run from classes, not the suite jar, the property is absent and its default is used.
    assertEquals("http://localhost/",m.getAppPropertyOrDefault("More-Games-URL","http://localhost/"));
    // DOWN twice reaches item 2, which opens the URL and ends.
    Host.key(Canvas.DOWN,true);
    Host.key(Canvas.DOWN,true);
    Host.key(Canvas.FIRE,true);
    ended(m);
  }
}
