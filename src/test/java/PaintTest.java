/*
 * Checks drawing: pixels of a screen shot in play, the way two transforms compose, how item skin
 * variants paint over a background, the box a spawned sprite gets, and how an animation steps,
 * loops, reverses and ends. The game is started and put into play once for the whole class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PaintTest implements Behavior
{
  @BeforeClass
  public static void start() throws Exception
  {
    Host.start();
    Host.key(Canvas.FIRE,true);
    Host.loaded();
  }
  @Test
  public void playShowsTheStageAndItsSpritesMovingAndAnimating() throws Exception
  {
    Sprite p=Host.player();
    Host.key(Canvas.RIGHT,true);
    Host.frames(4);
    int x,y,frame;
    Image image;
    // The positions, the frame and the shot are all taken under one lock so that they come from
    // the same state.
    synchronized(Game.class)
    {
      x=p.attributes[A_X]-Game.viewX;
      y=p.attributes[A_Y]-Game.viewY;
      frame=p.owner.currentFrameIndex();
      image=Host.shot();
    }
    assertEquals("a wall tile",0x909090,Host.pixel(image,4,40));
    assertEquals("the player's image",0x909090,Host.pixel(image,x-5,y+12));
    // The mark's row moves down with the current frame index.
    assertEquals("its mark",0xFF0000,Host.pixel(image,x+2,y+2+frame));
    Host.key(Canvas.RIGHT,false);
    Host.key(Canvas.LEFT,true);
    Host.frames(3);
    Host.key(Canvas.LEFT,false);
    synchronized(Game.class)
    {
      x=p.attributes[A_X]-Game.viewX;
      image=Host.shot();
    }
    assertEquals("mirrored when it faces left",0xFF0000,Host.pixel(image,x-3,y+4));
  }
  @Test
  public void aTransformComposesLikeItsMirrorsAndSwap()
  {
    // All 64 pairs are checked: applying the transform and then the flags must equal applying
    // their combination once.
    for(int flags=0;flags<8;flags++)
      for(int transform=0;transform<8;transform++)
      {
        int[] p=apply(flags,apply(transform,new int[]{1,2}));
        assertArrayEquals(p,apply(Game.combineTransform(flags,transform),new int[]{1,2}));
      }
  }
  /**
   * Applies a transform to a point as the test models it: bit 2 negates x, bit 1 negates y, then
   * bit 4 swaps them. For example, 4 then 2 takes (1,2) to (2,1) and then to (-2,1).
   */
  private static int[] apply(int t,int[] p)
  {
    int x=(t&2)!=0?-p[0]:p[0];
    int y=(t&1)!=0?-p[1]:p[1];
    return (t&4)!=0?new int[]{y,x}:new int[]{x,y};
  }
  @Test
  public void skinModesReplaceDrawOverOrDrawUnder()
  {
    int[][] expected={{0x909090,0x909090},{0x909090,0xFF0000},{0xFF00FF,0x909090},{0x204080,0x00FFFF}};
    int[] variants={0,1,5,6};
    Animation item=new Animation();
    // Each variant paints on a fresh 20x20 image filled with 0x204080, so anything left unpainted
    // shows that background.
    for(int i=0;i<4;i++)
    {
      Image image=Image.createImage(20,20);
      Graphics g=image.getGraphics();
      g.setColor(0x204080);
      g.fillRect(0,0,20,20);
      item.setAnimType(T_ITEM,variants[i]);
      item.start(0,true,0);
      synchronized(Game.class)
      {
        item.paint(g,10,5);
      }
      assertEquals("variant "+variants[i],expected[i][0],Host.pixel(image,i==2?4:5,i==2?4:5));
      assertEquals("variant "+variants[i],expected[i][1],Host.pixel(image,8,8));
    }
  }
  @Test
  public void aSpawnedSpriteGetsItsBoundsAsItsBox()
  {
    short[] a=Host.player().attributes;
    // Left, top, width, height: the box starts 6 pixels left of the sprite's x and is 13 by 16.
    assertArrayEquals(new short[]{-6,0,13,16},new short[]{a[A_TILE_LEFT],a[A_TILE_TOP],a[A_TILE_WIDTH],a[A_TILE_HEIGHT]});
  }
  @Test
  public void loopingOneShotAndReversedPlay()
  {
    Animation a=new Animation();
    a.setAnimType(T_PLAYER,0);
    a.start(1,true,0);
    a.advance(4);
    assertEquals("walk, step two",2,a.currentFrameIndex());
    a.advance(3);
    assertEquals("looped",1,a.currentFrameIndex());
    a.reverse();
    a.advance(1);
    assertEquals("played backwards past the start, it wraps to the end",2,a.currentFrameIndex());
    a.start(3,false,0);
    // Animation 3, played once, takes 12 steps: advance reports true only on the step that ends
    // it, and false after that.
    assertFalse(a.advance(11));
    assertTrue("the one-shot reaches its end",a.advance(1));
    assertTrue(a.isFinished());
    assertFalse(a.advance(1));
  }
}
