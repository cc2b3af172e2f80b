/*
 * Measures and draws text with either a platform Font or a bitmap glyph sheet plus a metrics
 * resource, chosen by the constructor's 64-bit spec. The bitmap path builds one sorted code table
 * that merges drawable glyphs with spacing-only characters. lookupGlyph turns a char into a signed
 * reference, which charWidth and drawTextClipped then use. On the bitmap path, code 1 adds nothing
 * and code 2 adds one pixel. wrapText splits a string into lines by charWidth and returns them as
 * parallel char arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{
  /**
   * A non-null font selects the platform path in every measuring and drawing method.
   */
  private Font font;
  private int color;
  private int baseline;
  private boolean outlined;
  private int padding;
  private int lineHeight;
  private int extraSpacing;
  private SpriteSheet glyphSheet;
  private int glyphCount;
  private int[] charCodes;
  private int[] charRefs;
  private short[] glyphX;
  private short[] glyphY;
  private byte[] glyphW;
  private byte[] glyphH;
  private byte[] glyphLeft;
  private byte[] glyphTop;
  private byte[] glyphAdvance;
  private byte[] extraOffset;
  private byte[] extraAdvance;
  public FontRenderer(long spec)
  {
    int fontId=(int)(spec>>>32);
    // a high word of -1 selects a system font described by the low bits
    if(fontId==-1)
    {
      // The masks pick out the face, style and size fields that Font.getFont expects.
      this.font=Font.getFont((int)(spec&96L),(int)(spec&7L),(int)(spec&24L));
      // The shift binds before the mask, so bits 16 upward are masked and then moved down to form
      // the colour.
      this.color=(int)((spec&16777215L<<16)>>16);
      // Padding sits in bits 12 to 15, extra spacing in bits 8 to 11 and the outline flag in bit
      // 7; spacing is folded into lineHeight only.
      this.padding=(int)((spec&61440L)>>12);
      int extraSpacing=(int)((spec&3840L)>>8);
      this.outlined=(spec&128L)!=0L;
      this.lineHeight=font.getHeight()+extraSpacing+padding;
      this.baseline=font.getBaselinePosition()+padding;
      return;
    }
    // Otherwise the high word is the glyph image id and the low word is the metrics resource id.
    loadGlyphs(fontId,(int)spec);
  }
  private void loadGlyphs(int fontId,int dataId)
  {
    try
    {
      this.glyphSheet=new SpriteSheet(Game.loadImage(fontId));
      DataInputStream in=new DataInputStream(Game.openResource(dataId));
      // The header has four ignored bytes, then baseline, line height, signed extra spacing, one
      // ignored byte and two character counts.
      in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      this.baseline=in.readUnsignedByte();
      this.lineHeight=in.readUnsignedByte();
      this.extraSpacing=in.readByte();
      in.readByte();
      int charCount1=in.readUnsignedShort();
      int charCount2=in.readUnsignedShort();
      this.glyphCount=(charCount1+charCount2);
      this.charCodes=new int[glyphCount];
      this.charRefs=new int[glyphCount];
      this.glyphX=new short[charCount1];
      this.glyphY=new short[charCount1];
      this.glyphW=new byte[charCount1];
      this.glyphH=new byte[charCount1];
      this.glyphLeft=new byte[charCount1];
      this.glyphTop=new byte[charCount1];
      this.glyphAdvance=new byte[charCount1];
      this.extraOffset=new byte[charCount2];
      this.extraAdvance=new byte[charCount2];
      // The merge below and the binary search in lookupGlyph depend on each code string being in
      // ascending order.
      char[] codes1=in.readUTF().toCharArray();
      for(int i=0;i<charCount1;i++)
      {
        this.glyphX[i]=in.readShort();
        this.glyphY[i]=in.readShort();
        this.glyphW[i]=in.readByte();
        this.glyphH[i]=in.readByte();
        this.glyphLeft[i]=in.readByte();
        this.glyphTop[i]=in.readByte();
        this.glyphAdvance[i]=in.readByte();
        // Each glyph record is eight bytes; its last byte is not used.
        in.readByte();
      }
      char[] codes2=in.readUTF().toCharArray();
      for(int i=0;i<charCount2;i++)
      {
        this.extraOffset[i]=in.readByte();
        this.extraAdvance[i]=in.readByte();
      }
      in.close();
      int k=0;
      int j=0;
      int merge=0;
      // merge both sorted code lists; positive refs point to glyphs, negative to spacing-only chars
      while(k<glyphCount)
      {
        // Codes1 "AC" and codes2 " B" merge to " ABC" with refs -1, 1, -2, 2: positive refs are
        // glyph index+1 and negative refs are -(spacing index)-1.
        if(merge==charCount2||(j<charCount1)&&(codes1[j]<codes2[merge]))
        {
          charRefs[k]=(j+1);
          charCodes[(k++)]=codes1[(j++)];
        }
        else
        {
          charRefs[k]=(-merge-1);
          charCodes[(k++)]=codes2[(merge++)];
        }
      }
    }
    catch(Exception e){}
  }
  private int lookupGlyph(char ch)
  {
    // Characters that are not found return 0, which measures and draws as nothing.
    int index=Game.binarySearch(charCodes,ch,-1,glyphCount-1);
    if(index>=0)
      return charRefs[index];
    return 0;
  }
  public final int getLineHeight()
  {
    return lineHeight;
  }
  public final int stringWidth(String s)
  {
    int length=s.length();
    if(font!=null)
      return font.substringWidth(s,0,length);
    int width=0;
    for(int i=0;i<length;i++)
      width+=charWidth(s.charAt(i));
    return width;
  }
  public final int charWidth(char ch)
  {
    if(font!=null)
      return font.charWidth(ch);
    if(ch==1)
      return 0;
    if(ch==2)
      return 1;
    int width=0;
    int glyph;
    if((glyph=lookupGlyph(ch))>0)
      width=(glyphAdvance[(glyph-1)]+extraSpacing);
    else if(glyph<0)
      width=extraAdvance[(-1-glyph)];
    return width;
  }
  private int rangeWidth(char[] chars,int start,int count)
  {
    int total=0;
    int end=start+count;
    for(;start<end;start++)
      total+=charWidth(chars[start]);
    return total;
  }
  public final int charsWidth(char[] chars)
  {
    return rangeWidth(chars,0,chars.length);
  }
  public final void drawString(Graphics g,String s,int x,int y,int anchor)
  {
    drawTextClipped(g,s.toCharArray(),0,s.length(),x,y,g.getClipX(),g.getClipY(),g.getClipWidth(),
      g.getClipHeight(),anchor);
  }
  public final void drawCharsAt(Graphics g,char[] chars,int x,int y,int anchor)
  {
    drawTextClipped(g,chars,0,chars.length,x,y,g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight(),anchor);
  }
  public final void drawTextClipped(Graphics g,char[] chars,int start,int count,int x,int y,int clipX,int clipY,
    int clipW,int clipH,int anchor)
  {
    // The clip is saved first and restored after the try block, so it comes back even when drawing
    // throws.
    Game.saveClip(g);
    try
    {
      int textY=y+padding;
      if(font!=null)
      {
        int textWidth=rangeWidth(chars,start,count);
        // A 40-pixel-wide string centered at x=100 starts at x=80.
        if((anchor&Graphics.HCENTER)>0)
          x-=(textWidth>>1);
        else if((anchor&Graphics.RIGHT)>0)
          x-=textWidth;
        if((anchor&Graphics.BOTTOM)>0)
          textY-=lineHeight;
        // On this path BASELINE is tested apart from BOTTOM, so both adjustments can apply
        // together.
        if((anchor&Graphics.BASELINE)>0)
          textY-=baseline;
        else if((anchor&Graphics.VCENTER)>0)
          textY-=(lineHeight>>1);
        g.setFont(font);
        // Outlined text first draws a black copy one pixel right and down, then draws the text in
        // the previous colour; a colour of 16777214 leaves the current colour unchanged.
        if(outlined)
        {
          int old=g.getColor();
          g.setColor(0);
          g.drawChars(chars,start,count,x+1,textY+1,Graphics.TOP|Graphics.LEFT);
          g.setColor(old);
        }
        else if(color!=16777214)
          g.setColor(color);
        // After the manual adjustment, text is always drawn with TOP|LEFT.
        g.drawChars(chars,start,count,x,textY,Graphics.TOP|Graphics.LEFT);
      }
      else
      {
        int textWidth=rangeWidth(chars,start,count);
        if((anchor&Graphics.HCENTER)!=0)
          x-=(textWidth>>1);
        else if((anchor&Graphics.RIGHT)!=0)
          x-=textWidth;
        if((anchor&Graphics.BOTTOM)!=0)
          textY-=lineHeight;
        else if((anchor&Graphics.BASELINE)!=0)
          textY-=baseline;
        else if((anchor&Graphics.VCENTER)>0)
          textY-=(lineHeight>>1);
        int end=start+count;
        for(;start<end;start++)
        {
          // Code 1 is skipped entirely and code 2 moves the pen one pixel without drawing.
          if(chars[start]!=1)
          {
            if(chars[start]==2)
            {
              x++;
              continue;
            }
            int glyph;
            if((glyph=lookupGlyph(chars[start]))>0)
            {
              glyph--;
              int gw=glyphW[glyph];
              int gh=glyphH[glyph];
              int gl=glyphLeft[glyph];
              int gt=glyphTop[glyph];
              int ga=glyphAdvance[glyph];
              int gx=x+gl;
              int gy=textY+gt;
              int clipLeft=Math.max(gx,clipX);
              int clipTop=Math.max(gy,clipY);
              // A negative clip size means no limit on that side. A glyph at gx=10 and w=8, with
              // clipX=0 and clipW=14, keeps a clip 4 pixels wide.
              int clipRight=clipW<0?gx+gw:Math.min(gx+gw,clipX+clipW);
              int clipBottom=clipH<0?gy+gh:Math.min(gy+gh,clipY+clipH);
              if((clipRight-=clipLeft)>0&&(clipBottom-=clipTop)>0)
              {
                g.setClip(clipLeft,clipTop,clipRight,clipBottom);
                // The whole sheet is offset so this glyph's region lands at (gx, gy); the clip
                // shows only that glyph.
                glyphSheet.drawFrame(g,x+gl-glyphX[glyph],textY+gt-glyphY[glyph]);
              }
              // The pen advances even when the glyph was wholly clipped, so later glyphs stay in
              // place.
              x+=(ga+extraSpacing);
            }
            else if(glyph<0)
              x+=extraAdvance[(-1-glyph)];
          }
        }
      }
    }
    catch(Exception e){}
    Game.restoreClip(g);
  }
  /**
   * Returns the chars, then the start, length and pixel width of each line, all stored as chars,
   * so each value must fit in 0 to 65535.
   */
  public final char[][] wrapText(String s,int maxWidth)
  {
    int pos=0;
    int lineWidth=0;
    int lineStart=0;
    int lastBreak=0;
    int length=s.length();
    StringBuffer lineStarts=new StringBuffer(200);
    StringBuffer lineLengths=new StringBuffer(200);
    StringBuffer lineWidths=new StringBuffer(200);
    char[] chars=s.toCharArray();
    while(pos<length)
    {
      char ch;
      switch(ch=chars[pos])
      {
        // Codes 3, 11 and 12 at the start of a line are passed over with no width; elsewhere they
        // fall through and mark a break like a space.
        case'\003':
        case'\013':
        case'\f':
          if(lineWidth==0)
          {
            pos++;
            continue;
          }
        case' ':
          lastBreak=pos;
          break;
        // A newline closes the line without its own character and starts the next line just after
        // it.
        case'\n':
          lineStarts.append((char)lineStart);
          lineLengths.append((char)(pos-lineStart));
          lineWidths.append((char)lineWidth);
          lineWidth=0;
          pos++;
          lastBreak=pos;
          lineStart=pos;
          continue;
      }
      int prevWidth=lineWidth;
      // At 4 pixels a char and maxWidth 20, "ab cd ef" reaches 20 at 'd'. The line "ab" is closed,
      // the space is skipped, and the width restarts at 8 for "cd".
      if((lineWidth+=charWidth(ch))>=maxWidth)
      {
        lineStarts.append((char)lineStart);
        lineWidths.append((char)prevWidth);
        // When no break point exists since the line start, the word is cut just before the current
        // character.
        if(lineStart==lastBreak)
        {
          lineLengths.append((char)(pos-lineStart));
          lastBreak=pos;
          lineWidth=charWidth(ch);
        }
        else
        {
          lineLengths.append((char)(lastBreak-lineStart));
          if(chars[lastBreak]==' ')
            lastBreak++;
          lineWidth=rangeWidth(chars,lastBreak,pos+1-lastBreak);
        }
        lineStart=lastBreak;
      }
      pos++;
    }
    // Text left after the last break becomes the final line, with its width measured again.
    if(length-lineStart>0)
    {
      lineStarts.append((char)lineStart);
      lineLengths.append((char)(length-lineStart));
      lineWidths.append((char)rangeWidth(chars,lineStart,length-lineStart));
    }
    return new char[][]{
      chars,
      lineStarts.toString().toCharArray(),
      lineLengths.toString().toCharArray(),
      lineWidths.toString().toCharArray()};
  }
}
