/*
 * Checks the bitmap HUD font: that the menu, HUD and pause text draw white pixels, the glyph
 * widths, anchored drawing that keeps the clip, and line wrapping. It counts or samples white
 * pixels in shots and in small images.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest implements Behavior
{
  @BeforeClass
  public static void start() throws Exception
  {
    Host.start();
  }
  /**
   * Counts the pure-white pixels in the rectangle.
   */
  private static int whiteIn(Image image,int x,int y,int w,int h)
  {
    int count=0;
    for(int i=x;i<x+w;i++)
      for(int j=y;j<y+h;j++)
        if(Host.pixel(image,i,j)==0xFFFFFF)
          count++;
    return count;
  }
  @Test
  public void theMenuTheHudAndThePauseTextShow() throws Exception
  {
    ActionState play=Game.menuButtons[0];
    assertTrue("the menu",whiteIn(Host.shot(),0,play.originY,Game.screenWidth,play.extentY)>0);
    Host.key(Canvas.FIRE,true);
    Host.loaded();
    Image image=Host.shot();
    // The first glyph box, 6 by 8 at (2,2), holds 35 white pixels.
    assertEquals("the HUD's first glyph box",5*7,whiteIn(image,2,2,6,8));
    Game.pause(true);
    image=Host.shot();
    Game.resume();
    assertEquals("the pause box",0,Host.pixel(image,10,Game.screenHeight/2));
    assertTrue("its text",whiteIn(image,8,Game.screenHeight/2-20,Game.screenWidth-16,40)>0);
  }
  @Test
  public void glyphsAreFoundAdvanceOnlyOrUnknown()
  {
    // A found glyph has its own width, a space only advances, and an unknown character is 0 wide,
    // so "T 9" measures 6+4+6.
    assertEquals(6,Game.hudFont.charWidth('0'));
    assertEquals(4,Game.hudFont.charWidth(' '));
    assertEquals(0,Game.hudFont.charWidth('Z'));
    assertEquals(6+4+6,Game.hudFont.stringWidth("T 9"));
  }
  @Test
  public void anchorsPlaceTheTextAndTheClipIsRestored()
  {
    Image image=Image.createImage(40,20);
    Graphics g=image.getGraphics();
    g.setColor(0);
    g.fillRect(0,0,40,20);
    g.setClip(1,1,30,15);
    // "00" is 12 wide, so centred on 20 it starts at 14; BOTTOM at y=10 puts the glyphs above that
    // line.
    Game.hudFont.drawString(g,"00",20,10,Graphics.HCENTER|Graphics.BOTTOM);
    // RIGHT at 30 with a 6-wide glyph starts the glyph at 24.
    Game.hudFont.drawString(g,"0",30,10,Graphics.RIGHT|Graphics.TOP);
    assertArrayEquals(new int[]{1,1,30,15},new int[]{g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight()});
    assertEquals("centred, above the bottom",0xFFFFFF,Host.pixel(image,14,1));
    assertEquals(0,Host.pixel(image,13,1));
    assertEquals("right-aligned",0xFFFFFF,Host.pixel(image,24,10));
    assertEquals(0,Host.pixel(image,23,10));
  }
  @Test
  public void wrapsAtASpaceWithoutABreakPointAndAtANewline()
  {
    // At 20 pixels, "11 22" is 28 wide and breaks at the space. "1111" is 24 wide with no space,
    // so it breaks after three 6-wide glyphs. A trailing newline adds no empty line.
    assertLines("11 22",20,new String[]{"11","22"});
    assertLines("1111",20,new String[]{"111","1"});
    assertLines("1\n2\n",20,new String[]{"1","2"});
  }
  /**
   * wrapText returns the characters, then each line's start and its length, so the number of
   * starts is the line count.
   */
  private static void assertLines(String s,int width,String[] lines)
  {
    char[][] text=Game.hudFont.wrapText(s,width);
    assertEquals(lines.length,text[1].length);
    for(int i=0;i<lines.length;i++)
      assertEquals(lines[i],new String(text[0],text[1][i],text[2][i]));
  }
}
