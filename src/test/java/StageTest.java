/*
 * Plays the first two stages end to end on the running game loop: walking, collecting, jumping,
 * getting hurt by an enemy, riding a platform and reaching the exit. The second stage's exit then
 * returns to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest implements Behavior
{
  @BeforeClass
  public static void start() throws Exception
  {
    Host.start();
  }
  @Test
  public void playsStageZeroThenStageOne() throws Exception
  {
    Host.key(Canvas.FIRE,true);
    Host.key(Canvas.FIRE,false);
    Host.loaded();
    Sprite p=Host.player();
    int x=p.attributes[A_X],y=p.attributes[A_Y];
    Host.key(Canvas.RIGHT,true);
    Host.frames(50);
    Host.key(Canvas.RIGHT,false);
    assertTrue("walks",p.attributes[A_X]>x+40);
    assertEquals("collects",2,GameState.coins);
    Host.key(Canvas.UP,true);
    Host.key(Canvas.UP,false);
    Host.frames(4);
    assertTrue("jumps",p.attributes[A_Y]<y-10);
    Host.frames(20);
    assertEquals("lands",y,p.attributes[A_Y]);
    // In the enemy's path: it walks into the player.
    Sprite enemy=Host.spriteOf(C_ENEMY);
    // Places the player 24 pixels ahead of the enemy on the side it faces, at floor height.
    Host.moveTo(p,enemy.attributes[A_X]+((enemy.attributes[A_DIRECTION]&1)!=0?-24:24),y);
    Host.frames(20);
    assertEquals("hurt",2,GameState.lives);
    Sprite platform=Host.spriteOf(C_PLATFORM);
    Host.moveTo(p,platform.attributes[A_X],platform.attributes[A_Y]-20);
    Host.frames(8);
    int riding=p.attributes[A_X];
    Host.frames(10);
    // Standing on the platform puts the player 16 above its y.
    assertEquals("rides",platform.attributes[A_Y]-16,p.attributes[A_Y]);
    assertTrue("carried",p.attributes[A_X]!=riding);
    Sprite exit=Host.spriteOf(C_EXIT);
    Host.moveTo(p,exit.attributes[A_X],exit.attributes[A_Y]);
    Host.frames(50);
    assertEquals(1,GameState.stage);
    Host.loaded();
    // Checks a tile of the newly loaded map.
    assertEquals('2',Game.collisionMap[7][6]);
    exit=Host.spriteOf(C_EXIT);
    Host.moveTo(Host.player(),exit.attributes[A_X],exit.attributes[A_Y]);
    Host.frames(50);
    assertEquals("the last stage cleared",MENU,Game.state);
    assertFalse(Game.levelLoaded);
  }
}
