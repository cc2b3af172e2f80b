/*
 * Plays a frame sequence from Game's animation tables, and draws or measures it. start picks the
 * duration list for frame+seqOffset and rewinds to the first step. advance moves a position along
 * the summed durations and steps stepIndex past each boundary it crosses; reverse runs the same
 * walk backwards. paintLayers resolves the current frame into parts and images, applies the
 * variant's skin swaps, and passes each image to drawPart. drawPart draws it on pass 0 or grows
 * the shared static bounds on pass 2.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
  int typeId;
  int variant;
  int frame;
  int seqOffset;
  int flags;
  private int cacheKey;
  int cachedFrame;
  int drawX;
  int drawY;
  int drawWidth;
  int drawHeight;
  private int[] frameSteps;
  boolean looping;
  private int direction;
  private int position;
  private int prevPosition;
  private int targetPosition;
  private int stepCount;
  private int stepIndex;
  private int totalLength;
  private static int offsetX;
  private static int offsetY;
  private static Graphics drawTarget;
  /**
   * Shared by all instances: min x, min y, max x and max y, then the width and height that
   * computeBounds derives from them.
   */
  public static int[] bounds=new int[6];
  public Animation()
  {
    this(0,0);
  }
  private Animation(int type,int var){setAnimType(type,var);}
  public final boolean isActive()
  {
    // frameSteps stays null until start has run, so an animation that was never started reports
    // inactive even when its data is loaded.
    if((Game.animationsReady())&&(Game.isAnimationLoaded(typeId,variant))&&(frameSteps!=null))
      return true;
    return false;
  }
  public final void setAnimType(int type,int var)
  {
    typeId=type;
    variant=var;
    cachedFrame=-1;
  }
  public final void start(int frameIdx,boolean looping,int flags)
  {
    frame=frameIdx;
    // The durations list gives both the step count and totalLength; for example, steps {3,5,2}
    // give three steps and a totalLength of 10.
    this.frameSteps=Game.animDurations[typeId][(frame+seqOffset)];
    stepCount=this.frameSteps.length;
    totalLength=0;
    for(int i=0;i<stepCount;i++)
      totalLength+=this.frameSteps[i];
    this.looping=looping;
    resetSteps(1);
    // resetSteps(1) has just set prevPosition to 0, so playback begins at the start and moves
    // forward.
    position=prevPosition;
    direction=1;
    this.flags=flags;
  }
  public final void restart(int seq)
  {
    seqOffset=seq;
    start(frame,looping,flags);
  }
  public final void setFlags(int flags)
  {
    this.flags=flags;
  }
  /**
   * With steps {3,5,2} from position 0, advance(4) crosses 3 into step 1 (target 8) and returns
   * false. A further advance(7) reaches 11, enters step 2 (target 10) and then passes the end. If
   * looping, it wraps to 1 in step 0; otherwise it clamps to 10 and returns true.
   */
  public final boolean advance(int distance)
  {
    if(isFinished())
      return false;
    if(distance==0)
      return false;
    // Each pass of the loop crosses one step boundary, so one large distance can move through
    // several steps in a single call.
    for (position+=(direction*distance);((direction>0)&&(position>=targetPosition))||((direction<0)&&(position<=targetPosition));)
    {
      if(stepIndex==(direction>0?stepCount-1:0))
      {
        if(looping)
        {
          position-=(direction*totalLength);
          resetSteps(direction);
          continue;
        }
        position=(direction>0?totalLength:0);
        return true;
      }
      stepIndex+=direction;
      prevPosition=targetPosition;
      targetPosition+=(direction*this.frameSteps[stepIndex]);
    }
    return false;
  }
  public final void paint(Graphics g,int x,int y)
  {
    offsetX=x;
    offsetY=y;
    drawTarget=g;
    paintLayers(0);
    drawTarget=null;
  }
  /**
   * Uses the offsets left by the most recent paint call; pass 2 only measures and never draws.
   */
  public final void computeBounds()
  {
    bounds[0]=Integer.MAX_VALUE;
    bounds[1]=Integer.MAX_VALUE;
    bounds[2]=Integer.MIN_VALUE;
    bounds[3]=Integer.MIN_VALUE;
    paintLayers(2);
    // Max and min are inclusive edges, so extremes of 10 and 19 give a width of 10.
    bounds[4]=(bounds[2]-bounds[0]+1);
    bounds[5]=(bounds[3]-bounds[1]+1);
  }
  public final void setCacheKey(int key)
  {
    cacheKey=key;
    cachedFrame=-1;
  }
  public final void reverse()
  {
    // Swapping the two boundaries lets advance walk the current step backwards from where it is.
    int temp=prevPosition;
    prevPosition=targetPosition;
    targetPosition=temp;
    direction=(-direction);
  }
  public final boolean isFinished()
  {
    // Only a non-looping animation can finish: it must be on the last step for its direction,
    // exactly at that step's boundary.
    if((!looping)&&(stepIndex==(direction>0?stepCount-1:0))&&(position==targetPosition))
      return true;
    return false;
  }
  public final int currentFrameIndex()
  {
    return Game.animFrames[typeId][(frame+seqOffset)][stepIndex];
  }
  private void paintLayers(int pass)
  {
    short frameId=Game.animFrames[typeId][(frame+seqOffset)][stepIndex];
    short[] partIds=Game.framePartIds[typeId][frameId];
    int[] partPositions=Game.framePartPositions[typeId][frameId];
    byte[] skinModes=null;
    short[] skinImages=null;
    short[] skinOffsetX=null;
    short[] skinOffsetY=null;
    byte skinId;
    if((skinId=Game.skinIndex[typeId][variant])!=-1)
    {
      skinImages=Game.skinImageIds[skinId];
      skinModes=Game.skinModes[skinId];
      skinOffsetX=Game.skinOffsetsX[skinId];
      skinOffsetY=Game.skinOffsetsY[skinId];
    }
    byte[] structParts=Game.partImageCounts[typeId];
    short[][] structPartIds=Game.partImageIds[typeId];
    int[][] structPositions=Game.partImagePositions[typeId];
    // Parts and their images are drawn from the highest index down, so index 0 is drawn last and
    // ends up on top.
    for(int i=Game.framePartCounts[typeId][frameId]-1;i>=0;i--)
    {
      short partId=partIds[i];
      int packed=partPositions[i];
      // The high 16 bits hold a signed x and the low 16 bits a signed y; for example, 0x0003FFFE
      // gives x=3 and y=-2.
      int baseX=packed>>16;
      short baseY=(short)packed;
      short[] imageIds=structPartIds[partId];
      int[] positions=structPositions[partId];
      if(skinId==-1)
      {
        for(int j=structParts[partId]-1;j>=0;j--)
        {
          short imageId=imageIds[j];
          int off=positions[j];
          drawPart(pass,frameId,imageId,baseX+(off>>16),baseY+(short)off);
        }
      }
      else
      {
        byte partCount=structParts[partId];
        // skin replacement indices follow the base image ids, one block per variant
        int stripOffset=partCount*variant;
        for(int j=partCount-1;j>=0;j--)
        {
          short imageId=imageIds[j];
          int off=positions[j];
          int offX=baseX+(off>>16);
          int offY=baseY+(short)off;
          short swap;
          if((swap=imageIds[stripOffset+j])==-1)
            drawPart(pass,frameId,imageId,offX,offY);
          else
          {
            byte mode=skinModes[swap];
            short swapImage=skinImages[swap];
            short swapX=skinOffsetX[swap];
            short swapY=skinOffsetY[swap];
            // Mode 0 replaces the base image, mode 1 draws the skin over the base, and any other
            // mode draws the base over the skin.
            if(mode==0)
              drawPart(pass,frameId,swapImage,offX+swapX,offY+swapY);
            else if(mode==1)
            {
              drawPart(pass,frameId,imageId,offX,offY);
              drawPart(pass,frameId,swapImage,offX+swapX,offY+swapY);
            }
            else
            {
              drawPart(pass,frameId,swapImage,offX+swapX,offY+swapY);
              drawPart(pass,frameId,imageId,offX,offY);
            }
          }
        }
      }
    }
  }
  private void drawPart(int pass,int frameId,int imageId,int x,int y)
  {
    boolean isSprite;
    int w;
    int h;
    if(isSprite=Game.isSpriteImage(imageId))
    {
      SpriteSheet sheet=Game.getSprite(imageId,false);
      // Bit 0x4 of the image transform exchanges the axes, so the sheet's width and height swap
      // roles.
      if((Game.getImageTransform(imageId)&0x4)==0)
      {
        w=sheet.getWidth();
        h=sheet.getHeight();
      }
      else
      {
        w=sheet.getHeight();
        h=sheet.getWidth();
      }
    }
    else
    {
      // ids from FIRST_RECT on are plain filled rectangles
      int i=imageId-Game.FIRST_RECT;
      w=Game.rectWidths[i];
      h=Game.rectHeights[i];
    }
    // Flag 0x2 mirrors horizontally about the anchor: a part at x=5 with w=10 moves to x=-15. Flag
    // 0x1 does the same vertically, and 0x4 swaps the axes.
    if((flags&0x2)!=0)
      x=-(x+w);
    if((flags&0x1)!=0)
      y=-(y+h);
    if((flags&0x4)!=0)
    {
      int temp=x;
      x=y;
      y=temp;
      int tempSize=w;
      w=h;
      h=tempSize;
    }
    // Records, in coordinates before the paint offset, the rectangle of the first image in a new
    // frame whose cache key matches this animation's key.
    if((cacheKey>0)&&(cachedFrame!=frameId)&&(Game.isCacheableImage(imageId))&&(cacheKey==Game.imageCacheKeys[(imageId-Game.FIRST_RECT)]))
    {
      cachedFrame=frameId;
      drawX=x;
      drawY=y;
      drawWidth=w;
      drawHeight=h;
    }
    int screenX=x+offsetX;
    int screenY=y+offsetY;
    if(pass==0)
    {
      // Skips parts lying wholly off screen; a fill colour of -1 means the rectangle is not drawn
      // at all.
      if(screenX+w>=0&&screenX<Game.screenWidth&&screenY+h>=0&&screenY<Game.screenHeight)
      {
        if(isSprite)
        {
          Game.getSprite(imageId,false).draw(drawTarget,screenX,screenY,Graphics.TOP|Graphics.LEFT,Game.combineTransform(flags,Game.getImageTransform(imageId)));
          return;
        }
        int color;
        if((color=Game.rectColors[(imageId-Game.FIRST_RECT)])!=-1)
        {
          drawTarget.setColor(color);
          drawTarget.fillRect(screenX,screenY,w,h);
        }
        return;
      }
    }
    else if(pass!=1)
    {
      // Only pass 2 reaches this point, because pass 1 does nothing beyond the cache recording
      // above.
      bounds[0]=(screenX<bounds[0]?screenX:bounds[0]);
      bounds[2]=(screenX+w<bounds[2]?bounds[2]:screenX+w);
      bounds[1]=(screenY<bounds[1]?screenY:bounds[1]);
      bounds[3]=(screenY+h<bounds[3]?bounds[3]:screenY+h);
    }
  }
  private void resetSteps(int dir)
  {
    // A forward reset starts at step 0 spanning 0 to the first duration; a backward reset starts
    // at the last step, spanning totalLength down.
    if(dir==1)
    {
      stepIndex=0;
      prevPosition=0;
      targetPosition=frameSteps[0];
    }
    else
    {
      stepIndex=(stepCount-1);
      prevPosition=totalLength;
      targetPosition=(totalLength-frameSteps[(stepCount-1)]);
    }
  }
}
