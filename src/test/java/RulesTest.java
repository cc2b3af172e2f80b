/*
 * Tests game rules by stepping Game.update by hand on small maps built from strings: enemy gravity
 * and walls, platform limits, world and view edges, clamping, hits and the stage timer. The loop
 * is paused and all loading is finished once, and stage() then rebuilds the map and restarts the
 * level for each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest implements Behavior
{
  // Sprite.update's flag base for the view's sides.
  private static final int M_VIEW=84;
  @BeforeClass
  public static void start() throws Exception
  {
    Host.start();
    // The loop stands still: each test steps Game.update itself.
    Game.paused=true;
    while(!Game.isLoadComplete())
      Game.loadNext();
  }
  /**
   * Each string is one row of tiles, one byte per character. The world size in pixels follows from
   * the map, and startLevel sets up the level from it, so letters such as P, e and = place the
   * player, an enemy and a platform.
   */
  private static void stage(String[] rows)
  {
    byte[][] map=new byte[rows.length][];
    for(int i=0;i<rows.length;i++)
      map[i]=rows[i].getBytes();
    Game.collisionMap=map;
    Game.worldW=map[0].length*TILE;
    Game.worldH=map.length*TILE;
    Game.keys=0;
    GameState.lives=3;
    Game.startLevel();
    Game.state=PLAY;
  }
  /**
   * Returns the largest x seen over the frames, so a test can tell where a sprite turned back.
   */
  private static int mostX(Sprite s,int frames)
  {
    int most=0;
    for(int i=0;i<frames;i++)
    {
      Game.update();
      most=Math.max(most,s.attributes[A_X]);
    }
    return most;
  }
  @Test
  public void anEnemyFallsLandsStopsAtAWallAndTurns()
  {
    stage(new String[]{"#........#","#.e......#","##########"});
    Sprite e=Host.spriteOf(C_ENEMY);
    int most=mostX(e,120);
    assertEquals("lands on the floor",32-12,e.attributes[A_Y]);
    assertTrue(Game.flag(e,M_WALL_DOWN));
    assertEquals("stops at the wall",144-8,most);
    assertEquals("turns",1,e.attributes[A_DIRECTION]&1);
    assertTrue(e.attributes[A_X]<most);
  }
  @Test
  public void aPlatformRunsToItsLimitAndTurns()
  {
    stage(new String[]{"..........","..=.......",".........."});
    Sprite s=Host.spriteOf(C_PLATFORM);
    // The platform starts at 40 and moves one pixel a frame. It reaches 104 after 64 frames,
    // turns, and after the other 16 frames is back at 88.
    assertEquals(40+64,mostX(s,80));
    assertEquals(1,s.attributes[A_DIRECTION]&1);
    assertEquals(40+64-(80-64),s.attributes[A_X]);
  }
  @Test
  public void theWorldsEdgeStopsThePlayerAndTheViewFollowsIt()
  {
    stage(new String[]{"..............................","..P...........................","##############################"});
    Sprite p=Host.player();
    Game.keys=1<<Canvas.LEFT;
    for(int i=0;i<30;i++)
      Game.update();
    // The player's box starts 6 left of its x, so x=6 puts the box's edge on the world's left edge
    // at 0.
    assertEquals(6,p.attributes[A_X]);
    assertTrue(Game.flag(p,M_WORLD));
    Game.keys=1<<Canvas.RIGHT;
    for(int i=0;i<150;i++)
      Game.update();
    // Mid-world, the view centres on the player.
    assertEquals(p.attributes[A_X]-Game.viewW/2,Game.viewX);
    for(int i=0;i<150;i++)
      Game.update();
    assertEquals("the view stops at the world's edge",Game.worldW-Game.viewW,Game.viewX);
    // Partial world mode (0x1000000): entering the world starts the world clamp (0x2000000).
    p.flags=(p.flags|0x1000000)&~0x2000000;
    for(int i=0;i<60;i++)
      Game.update();
    assertTrue(Game.flag(p,M_WORLD+1));
    assertEquals("one column stays inside",Game.worldW-1,p.attributes[A_X]+p.attributes[A_TILE_LEFT]);
  }
  @Test
  public void clampsKeepTheBoxWhollyOrPartlyInside()
  {
    stage(new String[]{"P.."});
    Sprite p=Host.player();
    // Wholly inside: the 10x10 box at (-5,45) in a 100x50 view moves to (0,40), since 50-10=40.
    assertTrue(Game.clampToView(p,-5,45,10,10,0,0,100,50,M_VIEW,false));
    assertArrayEquals(new int[]{0,40},new int[]{Game.resultX,Game.resultY});
    // Partly inside is enough here, because the same box already overlaps the view, so it is left
    // as it is.
    assertFalse(Game.clampToView(p,-5,45,10,10,0,0,100,50,M_VIEW,true));
    // Partly inside: x 120 clamps to 99, keeping one column, and y -20 clamps to -9, keeping one
    // row (-9+10=1).
    assertTrue(Game.clampToView(p,120,-20,10,10,0,0,100,50,M_VIEW,true));
    assertArrayEquals(new int[]{99,-9},new int[]{Game.resultX,Game.resultY});
    // The first and third calls touched left, bottom, right and top between them, so after
    // swapMasks all four side flags read as set.
    p.swapMasks();
    assertTrue(Game.flag(p,M_VIEW)&&Game.flag(p,M_VIEW+1)&&Game.flag(p,M_VIEW+2)&&Game.flag(p,M_VIEW+3));
  }
  @Test
  public void hitsCollectHarmOnceAndTheTimerEndsTheProtection()
  {
    stage(new String[]{"Po3e..=...","##########"});
    Game.update();
    Sprite p=Host.player();
    int coins=GameState.coins,items=Game.itemCounts[3];
    // The 64-wide box from the player covers the coin o, the item 3 and the enemy e: one coin, one
    // item and one lost life.
    assertTrue(Game.checkHit(p,0,-1,0,0,64,16));
    assertEquals(coins+1,GameState.coins);
    assertEquals(items+1,Game.itemCounts[3]);
    assertEquals(0,Host.spriteOf(C_COIN).flags&LIVE);
    assertEquals(2,GameState.lives);
    assertFalse("protected while its timer runs",Game.checkHit(p,0,-1,0,0,64,16));
    assertEquals(2,GameState.lives);
    // Timer 1 runs out on the next update, which sets M_TIMER and sets the animation index to -1.
    p.timer=1;
    p.attributes[A_ANIM_INDEX]=0;
    Game.update();
    assertTrue(Game.flag(p,M_TIMER));
    assertEquals(-1,p.attributes[A_ANIM_INDEX]);
    Sprite e=Host.spriteOf(C_ENEMY);
    assertFalse("out of reach",Game.hitOther(e,3,10,56,8,50,8));
    assertTrue(Game.hitOther(e,3,10,56,8,18,8));
    assertArrayEquals(new int[]{56,8},new int[]{Game.resultX,Game.resultY});
    assertEquals(1,GameState.lives);
  }
  @Test
  public void theStageTimeRunningOutCostsALife()
  {
    stage(new String[]{"P..","###"});
    GameState.timer=1;
    // One frame short of a full second, with one second left: the next update ends the time, costs
    // a life and refills the timer.
    GameState.frameCount=1000/FRAME_MS-1;
    Game.update();
    assertEquals(STAGE_TIME,GameState.timer);
    assertEquals(2,GameState.lives);
  }
}
