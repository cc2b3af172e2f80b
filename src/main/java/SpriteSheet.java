/*
 * Wraps a single MIDP Image: reports its size and draws it either plainly by its top-left corner
 * or as one whole-image region with an anchor and a transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image, drawn whole or with a MIDP transform.
 */
public final class SpriteSheet
{
  private Image image;
  public SpriteSheet(Image image)
  {
    this.image=image;
  }
  public final int getWidth()
  {
    return image.getWidth();
  }
  public final int getHeight()
  {
    return image.getHeight();
  }
  public final void draw(Graphics g,int x,int y,int anchor,int transform)
  {
    g.drawRegion(image,0,0,image.getWidth(),image.getHeight(),transform,x,y,anchor);
  }
  public final void drawFrame(Graphics g,int x,int y)
  {
    g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
  }
}
