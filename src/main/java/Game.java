import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine and the game, all static: start-up, the loop and its tasks, input, the screens, the
 * data tables, the stages and the rules that Sprite.update calls.
 */
public final class Game implements Constants
{
  // Start, tasks and loop.
  public static GameMIDletFAMGUY midlet;
  public static Display display;
  public static InputCanvas activeInstance;
  public static int currentTask;
  /**
   * Indexed by task id. Once a slot is filled, startTask does not run that task again.
   */
  public static Thread[] taskThreads=new Thread[6];
  public static int runningTasks;
  public static boolean paused;
  public static boolean ignoreVisibility;
  public static int tick;
  static Command exitCommand;
  // Screens and input.
  public static int state=MENU;
  public static int initialState=PLAY;
  public static int gameMode;
  public static int menuIndex;
  public static ActionState[] menuButtons;
  public static ActionState[] playButtons;
  private static String[] menuLabels={"Play","Items: ","More games","Exit"};
  /**
   * One bit per held key, at 1<<getGameAction. touchKeys holds the one play button pressed, and
   * the player reads both.
   */
  public static int keys;
  public static int touchKeys;
  private static int lastAction;
  private static boolean jumpPressed;
  // Settings.
  public static boolean[] settings={false,false,true};
  /**
   * Indexed by item variant 0 to 6. itemFlags[i] is 1 while the HUD shows that item.
   */
  public static int[] itemCounts=new int[7];
  public static byte[] itemFlags=new byte[7];
  // Text.
  public static FontRenderer hudFont;
  public static FontRenderer textFont;
  private static Animation hudItem;
  private static int clipX;
  private static int clipY;
  private static int clipW;
  private static int clipH;
  private static boolean ready;
  // Sprite tables, one entry per sprite type (player, coin, item, enemy, platform, exit).
  public static byte[] typeIndex;
  public static int[] attributeCounts;
  /**
   * 15 bytes give mask bits 0 to 119, which covers M_LIMIT at 118.
   */
  public static int maskBytes=15;
  public static short[][] tileCodesTable;
  public static byte[][] tileFlagsTable;
  public static short[][] tileHeightsTable;
  public static byte[][] tileKindsTable;
  public static short[][] tileWidthsTable;
  public static byte[][] tileHandlesTable;
  public static short[][] maskSizeTable;
  public static byte[] spriteTableData;
  public static int[] spriteFlags;
  public static int[] valueTable;
  // Animation tables, by sprite type.
  public static int[][][] animDurations;
  public static short[][][] animFrames;
  public static byte[][] framePartCounts;
  public static short[][][] framePartIds;
  public static int[][][] framePartPositions;
  public static byte[][] partImageCounts;
  public static short[][][] partImageIds;
  public static int[][][] partImagePositions;
  public static byte[][] skinIndex;
  public static short[][] skinImageIds;
  public static byte[][] skinModes;
  public static short[][] skinOffsetsX;
  public static short[][] skinOffsetsY;
  // Images (ids below FIRST_RECT) and filled rectangles (ids from FIRST_RECT on).
  // The platform's image (7) is stored upright and drawn turned a quarter (TRANS_ROT90).
  public static byte[] imageTransforms={0,0,0,0,0,0,0,5};
  public static short[] rectWidths;
  public static short[] rectHeights;
  public static int[] rectColors;
  public static byte[] imageCacheKeys;
  public static int screenWidth;
  public static int screenHeight;
  // Stages.
  public static SpriteSheet[] levelAssets=new SpriteSheet[IMAGE_COUNT];
  public static SpriteSheet[] stageAssets=new SpriteSheet[IMAGE_COUNT];
  public static boolean levelLoaded;
  public static int loadIndex;
  public static int tileImage;
  public static Sprite[] sprites=new Sprite[64];
  public static int spriteCount;
  // Sprite rules.
  public static byte[][] collisionMap;
  public static int hitX;
  public static int hitY;
  public static int resultX;
  public static int resultY;
  public static int focusSprite=-1;
  public static int cameraOffsetX;
  public static int cameraOffsetY=8;
  public static int viewX;
  public static int viewY;
  public static int viewW;
  public static int viewH;
  public static int worldW;
  public static int worldH;
  public static int timeScale=256;
  public static int limit=4;
  private Game(){}
  public static InputCanvas createCanvas()
  {
    InputCanvas c=new InputCanvas();
    activeInstance=c;
    display=Display.getDisplay(midlet);
    c.addCommand(exitCommand=new Command("Exit",Command.EXIT,1));
    c.setCommandListener(c);
    // The size is read before initialize, which lays out the buttons from it.
    screenWidth=c.getWidth();
    screenHeight=c.getHeight();
    new Thread(c).start();
    startTask(0);
    return c;
  }
  public static void startTask(int id)
  {
    // A task already running is not started twice.
    if(taskThreads[id]!=null)
      return;
    // The thread runs the midlet, and currentTask holds the id it was started for.
    currentTask=id;
    (taskThreads[id]=new Thread(midlet)).start();
  }
  public static void exit(int task)
  {
    ignoreVisibility=true;
    // Clearing activeInstance ends gameLoop after its current frame.
    activeInstance=null;
    startTask(task);
  }
  public static void pause(boolean on)
  {
    // Play that is interrupted comes back on the pause screen, which a key or a tap leaves.
    paused=on;
    if(on&&state==PLAY)
      state=PAUSED;
  }
  public static void resume()
  {
    pause(false);
  }
  public static void gameLoop()
  {
    for(InputCanvas c;(c=activeInstance)!=null;)
    {
      // While paused, the world stands still but the screen is still drawn every frame.
      if(!paused)
        update();
      c.repaint();
      c.serviceRepaints();
      // This is a fixed sleep on top of the frame's work, so game time is counted in frames, not
      // by the clock.
      sleep(FRAME_MS);
    }
  }
  public static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch(InterruptedException e){}
  }
  public static void handleCommand(Command c)
  {
    if(c==exitCommand)
      exit(2);
  }
  public static void onSizeChanged(int h)
  {
    screenHeight=h;
    // Before start-up has made the buttons, initialize lays them out from the new height.
    if(ready)
      layout();
  }
  public static void setKeyState(int keyCode,boolean down)
  {
    int action;
    try
    {
      // getGameAction throws for a key code that is not valid, and such a key changes no state.
      action=activeInstance.getGameAction(keyCode);
    }
    catch(Exception e)
    {
      return;
    }
    if(down)
    {
      lastAction=action;
      keys|=1<<action;
    }
    else
      keys&=~(1<<action);
  }
  public static void onKeyPressed()
  {
    // Before initialize, the buttons do not exist.
    if(!ready)
      return;
    if(state==MENU)
    {
      int n=menuButtons.length;
      if(lastAction==Canvas.UP)
        menuIndex=(menuIndex+n-1)%n;
      else if(lastAction==Canvas.DOWN)
        menuIndex=(menuIndex+1)%n;
      else if(lastAction==Canvas.FIRE)
        ActionState.dispatch(menuButtons[menuIndex],0);
    }
    else if(state==PAUSED)
      state=PLAY;
    else if(lastAction==Canvas.UP||lastAction==Canvas.FIRE)
      jumpPressed=true;
  }
  public static void onPointerPressed(int x,int y)
  {
    if(state==PAUSED)
      state=PLAY;
    else
      pointer(x,y,0);
  }
  public static void onPointerDragged(int x,int y)
  {
    pointer(x,y,1);
  }
  public static void onPointerReleased(int x,int y)
  {
    // A release lets every held button go, wherever it lands.
    touchKeys=0;
    pointer(x,y,2);
  }
  private static void pointer(int x,int y,int p)
  {
    ActionState[] list=state==MENU?menuButtons:state==PLAY?playButtons:null;
    if(list==null)
      return;
    for(int i=0;i<list.length;i++)
    {
      ActionState as=list[i];
      // Bounds are half-open. The first button that holds the point takes it.
      if(x>=as.originX&&x<as.originX+as.extentX&&y>=as.originY&&y<as.originY+as.extentY)
      {
        ActionState.dispatch(as,p);
        return;
      }
    }
  }
  public static void runAction(int value)
  {
    // Values are the menu positions set by initialize: 0 play, 1 items, 2 more games, 3 exit.
    switch(value)
    {
      case 0:
        GameState.lives=3;
        GameState.stage=0;
        GameState.coins=0;
        // updatePlay starts the same task for the next stage.
        startTask(4);
        break;
      case 1:
        settings[2]=!settings[2];
        for(int i=0;i<7;i++)
          itemFlags[i]=(byte)(settings[2]&&itemCounts[i]>0?1:0);
        saveSettings();
        break;
      case 2:
        ignoreVisibility=true;
        InputCanvas.openUrlAndExit(midlet,midlet.getAppPropertyOrDefault("More-Games-URL","http://localhost/"));
        break;
      default:
        exit(3);
        break;
    }
  }
  public static void handleAction(ActionState as,int p,int value)
  {
    // A play button holds its game action like a key: a press or a drag onto it holds it (and a
    // press acts like a key press), a release lets it go.
    touchKeys=p==2?0:1<<value;
    if(p==0)
    {
      lastAction=value;
      onKeyPressed();
    }
  }
  private static void layout()
  {
    int h=screenHeight;
    viewW=screenWidth;
    viewH=h;
    int lineHeight=textFont.getLineHeight()+4;
    // The menu is centred vertically. For example, a height of 320 with lines of 16 gives a top of
    // (320-64)/2=128.
    int top=(h-menuButtons.length*lineHeight)/2;
    for(int i=0;i<menuButtons.length;i++)
      ActionState.setOrigin(menuButtons[i],0,top+i*lineHeight);
    // The play buttons are 40-pixel squares 40 above the bottom: left at 0, right at 44, jump
    // against the right edge.
    ActionState.setOrigin(playButtons[0],0,h-40);
    ActionState.setOrigin(playButtons[1],44,h-40);
    ActionState.setOrigin(playButtons[2],screenWidth-40,h-40);
  }
  public static void loadSettings()
  {
    try
    {
      RecordStore rs=RecordStore.openRecordStore("settings",false);
      // Record 1 holds three booleans, then seven ints, in the order saveSettings writes them. A
      // missing store or a short record leaves the unread values as they were.
      DataInputStream in=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      for(int i=0;i<settings.length;i++)
        settings[i]=in.readBoolean();
      for(int i=0;i<7;i++)
        itemCounts[i]=in.readInt();
      rs.closeRecordStore();
    }
    catch(Exception e){}
  }
  public static void saveSettings()
  {
    try
    {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bytes);
      for(int i=0;i<settings.length;i++)
        out.writeBoolean(settings[i]);
      for(int i=0;i<7;i++)
        out.writeInt(itemCounts[i]);
      byte[] data=bytes.toByteArray();
      RecordStore rs=RecordStore.openRecordStore("settings",true);
      // The first record added to a store gets id 1, the one loadSettings reads.
      if(rs.getNumRecords()==0)
        rs.addRecord(data,0,data.length);
      else
        rs.setRecord(1,data,0,data.length);
      rs.closeRecordStore();
    }
    catch(Exception e){}
  }
  public static void initialize()
  {
    // Types run player, coin, item, enemy, platform, exit, the order of startLevel's "Po0e=X".
    // Every per-type table below follows this order.
    typeIndex=new byte[]{C_PLAYER,C_COIN,C_ITEM,C_ENEMY,C_PLATFORM,C_EXIT};
    attributeCounts=new int[]{0,38,38,38,40,38,0,38};
    tileCodesTable=new short[6][];
    tileFlagsTable=new byte[6][];
    tileHeightsTable=new short[6][];
    tileKindsTable=new byte[6][];
    tileWidthsTable=new short[6][];
    tileHandlesTable=new byte[6][];
    maskSizeTable=new short[6][];
    // Per type: a count, then that many (slot, big-endian value) pairs. A value of 0xFFFF is an
    // escape: the next byte is a getValue key, -1 to -27 being valueTable entries.
    spriteTableData=new byte[]{
      2,24,-1,-1,-1,35,0,1<<C_COIN|1<<C_ITEM|1<<C_ENEMY|1<<C_EXIT,
      0,
      0,
      4,18,-1,-1,-4,24,-1,-1,-1,36,0,10,35,0,(byte)(1<<C_PLAYER),
      2,18,-1,-1,-5,39,0,64,
      0};
    // Motion, map, world, hit and carry bits of Sprite.flags for each type.
    spriteFlags=new int[]{0x408B0200,0,0,0x408C0200,0x04001200,0};
    // Gravity, walk, jump, enemy and platform speeds, in pixels per frame.
    valueTable=new int[]{1,2,8,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    // The player's sequences are the ones handleSpecial picks: 0 idle, 1 walk, 2 jump, and 3 hurt,
    // which alternates frames 4 and 0.
    animDurations=new int[][][]{{{1},{3,3},{1},{3,3,3,3}},{{1}},{{1}},{{4,4}},{{8,8}},{{1}}};
    animFrames=new short[][][]{{{0},{1,2},{3},{4,0,4,0}},{{0}},{{0}},{{0,1}},{{0,1}},{{0}}};
    framePartCounts=new byte[][]{{2,2,2,2,2},{1},{1},{2,2},{2,2},{1}};
    framePartIds=new short[][][]{{{1,0},{1,0},{1,0},{1,0},{1,0}},{{0}},{{0}},{{1,0},{1,0}},{{1,0},{1,0}},{{0}}};
    framePartPositions=new int[][][]{{{0x10003,0},{0x10002,0},{0x10004,0},{0x10001,0},{0xFFFE0006,0}},{{0}},
      {{0}},{{0x20002,0},{0x20003,0}},{{0xFFF40002,0},{0x40002,0}},{{0}}};
    partImageCounts=new byte[][]{{2,1},{1},{1},{2,1},{1,1},{1}};
    // The item's one part is its image, then one skin swap index per variant after the first.
    partImageIds=new short[][][]{{{4,2337},{2338}},{{2339}},{{5,0,1,2,3,4,5}},{{6,2340},{2341}},{{7},{2342}},
      {{2343}}};
    partImagePositions=new int[][][]{{{0xFFFA0000,0xFFFA0000},{0}},{{0xFFFC0000}},{{0xFFFB0000}},
      {{0xFFF90000,0xFFF90000},{0}},{{0xFFF00000},{0}},{{0xFFF90000}}};
    skinIndex=new byte[][]{{-1},{-1},{-1,0,0,0,0,0,0},{-1},{-1},{-1}};
    // Skin 0 is the six item marks. 2344-FIRST_RECT is rectangle 7, coloured 0xFF0000, and the
    // marks run through rectangle 12.
    skinImageIds=new short[][]{{2344,2345,2346,2347,2348,2349}};
    skinModes=new byte[][]{{1,1,1,1,2,0}};
    skinOffsetsX=new short[][]{{2,2,2,2,-1,2}};
    skinOffsetsY=new short[][]{{2,2,2,2,-1,2}};
    // Rectangles: the player's hit box and mark, the coin, the enemy's hit box and eye, the
    // platform's stripe, the exit and the six item marks. Colour -1 draws nothing; key 1 is a hit box.
    rectWidths=new short[]{12,4,8,14,3,8,14,6,6,6,6,12,6};
    rectHeights=new short[]{15,4,8,11,3,3,15,6,6,6,6,12,6};
    rectColors=new int[]{-1,0xFF0000,0xFFD800,-1,0xFFFFFF,0x806000,0x00C000,0xFF0000,0x00FF00,0x0000FF,0xFFFF00,
      0xFF00FF,0x00FFFF};
    // Only rectangles 0 and 3, the player's and the enemy's hit boxes, have key 1.
    imageCacheKeys=new byte[]{1,0,0,1,0,0,0,0,0,0,0,0,0};
    // The image id goes in the high 32 bits and the data id in the low 32.
    hudFont=new FontRenderer((long)FONT_IMAGE<<32|FONT_DATA);
    // White, padding 1, spacing 2, small bold proportional.
    textFont=new FontRenderer(-1L<<32|0xFFFF1249L);
    hudItem=new Animation();
    menuButtons=new ActionState[4];
    for(int i=0;i<4;i++)
      ActionState.setState(menuButtons[i]=ActionState.create(0,0,screenWidth,textFont.getLineHeight()+4),0,i);
    playButtons=new ActionState[3];
    int[] actions={Canvas.LEFT,Canvas.RIGHT,Canvas.UP};
    for(int i=0;i<3;i++)
      ActionState.setState(playButtons[i]=ActionState.create(0,0,40,40),1,actions[i]);
    layout();
    // This is set last, so input and paint do nothing until all the tables and buttons exist.
    ready=true;
  }
  public static boolean animationsReady()
  {
    return ready;
  }
  public static InputStream openResource(int id)
  {
    return Game.class.getResourceAsStream("/"+id);
  }
  public static Image loadImage(int id) throws IOException
  {
    return Image.createImage(openResource(id));
  }
  public static boolean isSpriteImage(int id)
  {
    return id<FIRST_RECT;
  }
  public static SpriteSheet getSprite(int id,boolean stage)
  {
    // false: the level's sprite images; true: the stage's own art.
    return (stage?stageAssets:levelAssets)[id];
  }
  public static int getImageTransform(int id)
  {
    return imageTransforms[id];
  }
  public static int combineTransform(int flags,int transform)
  {
    // A transform mirrors x (2) and y (1), then swaps the axes (4). Applying the image's own
    // transform first and the flags after it: the flags' mirrors trade places when the image's
    // transform swaps the axes.
    int a=flags&7;
    // For example, flags 2 on the platform's transform 5: the axis swap turns 2 into 1, and 1^5
    // gives 4.
    if((transform&4)!=0)
      a=a&4|(a&1)<<1|(a&2)>>1;
    return a^transform&7;
  }
  public static boolean isCacheableImage(int id)
  {
    return id>=FIRST_RECT&&imageCacheKeys[id-FIRST_RECT]>0;
  }
  public static boolean isAnimationLoaded(int type,int variant)
  {
    short[][] ids=partImageIds[type];
    // Only the first partImageCounts entries of a part are images, so the item's skin indices are
    // not checked. Rectangles always count as loaded.
    for(int p=0;p<ids.length;p++)
      for(int j=partImageCounts[type][p]-1;j>=0;j--)
        if(!isLoaded(ids[p][j]))
          return false;
    int skin=skinIndex[type][variant];
    if(skin!=-1)
      for(int j=skinImageIds[skin].length-1;j>=0;j--)
        if(!isLoaded(skinImageIds[skin][j]))
          return false;
    return true;
  }
  private static boolean isLoaded(int id)
  {
    return !isSpriteImage(id)||levelAssets[id]!=null;
  }
  public static void release(SpriteSheet[] cache)
  {
    for(int i=0;i<cache.length;i++)
      cache[i]=null;
  }
  public static void unloadLevel()
  {
    GameState.enabled=false;
    levelLoaded=false;
    spriteCount=0;
  }
  public static void clearLevel()
  {
    collisionMap=null;
    focusSprite=-1;
    viewX=0;
    viewY=0;
  }
  public static void prepareLevel()
  {
    loadIndex=0;
  }
  public static void loadStage(int stage) throws IOException
  {
    // One text line a tile row: '#' is solid, a letter or digit is where a sprite starts.
    InputStream in=openResource(STAGE_DATA+stage);
    Vector rows=new Vector();
    StringBuffer row=new StringBuffer();
    // A row is kept only at '\n', so text after the last newline is not in the grid. '\r' is
    // dropped, so either line ending reads the same.
    for(int c;(c=in.read())!=-1;)
      if(c=='\n')
      {
        rows.addElement(row.toString().getBytes());
        row.setLength(0);
      }
      else if(c!='\r')
        row.append((char)c);
    in.close();
    byte[][] map=new byte[rows.size()][];
    rows.copyInto(map);
    // The width comes from the first row. solidBox reads a shorter row as open past its end.
    worldW=map[0].length*TILE;
    worldH=map.length*TILE;
    tileImage=TILES+stage;
    collisionMap=map;
  }
  public static void startLevel()
  {
    byte[][] map=collisionMap;
    int n=0;
    for(int r=0;r<map.length;r++)
      for(int c=0;c<map[r].length;c++)
      {
        // P player, o coin, 0-6 item of that variant, e enemy, = platform, X exit.
        int ch=map[r][c];
        // '0' gives variant 0 but still finds T_ITEM at index 2 of the string.
        int variant=ch>'0'&&ch<='6'?ch-'0':0;
        int type=variant>0?T_ITEM:"Po0e=X".indexOf(ch);
        if(type<0)
          continue;
        if(type==T_PLAYER)
          focusSprite=n;
        // x is the tile's centre and y its top: column 3, row 2 gives (56, 32).
        sprites[n++]=spawn(type,variant,c*TILE+TILE/2,r*TILE);
      }
    spriteCount=n;
    GameState.timer=STAGE_TIME;
    GameState.frameCount=0;
    levelLoaded=true;
    GameState.enabled=true;
  }
  public static Sprite spawn(int type,int variant,int x,int y)
  {
    Sprite s=new Sprite(type);
    Animation an=s.owner=new Animation();
    an.setAnimType(type,variant);
    an.setCacheKey(1);
    an.start(0,true,0);
    short[] a=s.attributes;
    // Skip the entries of the types before this one, then read its own.
    byte[] data=spriteTableData;
    int count=s.readByte(data,0,false);
    // The data holds one entry per type in type order, so type t is reached by reading past t
    // entries.
    for(int t=0;t<type;t++)
    {
      for(int i=0;i<count;i++)
      {
        s.readByte(data,-1,false);
        s.readShort(data,-1,false);
      }
      count=s.readByte(data,-1,false);
    }
    for(int i=0;i<count;i++)
    {
      int slot=s.readByte(data,-1,false);
      a[slot]=(short)s.readShort(data,-1,false);
    }
    s.flags|=spriteFlags[type];
    a[A_X]=(short)x;
    a[A_Y]=(short)y;
    a[A_ANIM_INDEX]=-1;
    if(a[A_CATEGORY]==C_PLATFORM)
    {
      a[A_HOME_X]=(short)x;
      // For example, with A_RANGE 64 and a start at x 40, the platform first turns at 104.
      a[A_LIMIT_X]=(short)(x+a[A_RANGE]);
    }
    return s;
  }
  public static boolean isLoadComplete()
  {
    // loadIndex 0 is the tile image and 1 to 4 are images 4 to 7, so loading is complete after
    // five calls.
    return loadIndex>IMAGE_COUNT-SPRITE_IMAGES;
  }
  public static void loadNext() throws IOException
  {
    // The stage's tile image first, then the sprite images, one a call.
    if(loadIndex==0)
      stageAssets[tileImage]=new SpriteSheet(loadImage(tileImage));
    else
      levelAssets[SPRITE_IMAGES+loadIndex-1]=new SpriteSheet(loadImage(SPRITE_IMAGES+loadIndex-1));
    loadIndex++;
  }
  public static synchronized void update()
  {
    tick++;
    if(state==PLAY&&GameState.enabled)
      updatePlay();
  }
  private static void updatePlay()
  {
    // 1000/FRAME_MS is 20 frames, one second. When the 99 seconds run out, a life goes and the
    // clock starts over.
    if(++GameState.frameCount%(1000/FRAME_MS)==0&&--GameState.timer<=0)
    {
      GameState.timer=STAGE_TIME;
      loseLife();
    }
    // update and paint hold Game's lock: Animation measures and draws one animation at a time.
    int n=spriteCount;
    for(int i=0;i<n;i++)
    {
      Sprite s=sprites[i];
      Animation an=s.owner;
      if((s.flags&LIVE)==0||!an.isActive())
        continue;
      an.advance(1);
      an.setFlags((s.attributes[A_DIRECTION]&1)!=0?2:0);
      // A paint far off the screen draws nothing, but records the hit box of the current frame
      // and is the origin that computeBounds measures from.
      an.paint(null,-32768,0);
      // 0 means the box is not yet measured. It is taken once, from the current frame, and kept.
      if(s.attributes[A_TILE_WIDTH]==0)
      {
        an.computeBounds();
        // bounds[0] is measured from -32768, so adding that back gives the offset from A_X.
        s.attributes[A_TILE_LEFT]=(short)(Animation.bounds[0]+32768);
        s.attributes[A_TILE_TOP]=(short)Animation.bounds[1];
        s.attributes[A_TILE_WIDTH]=(short)Animation.bounds[4];
        s.attributes[A_TILE_HEIGHT]=(short)Animation.bounds[5];
      }
      s.update(i,1);
    }
    for(int i=0;i<n;i++)
    {
      Sprite s=sprites[i];
      if((s.flags&LIVE)==0)
        continue;
      s.swapMasks();
      s.clearFlags();
      short[] a=s.attributes;
      switch(a[A_CATEGORY])
      {
        case C_PLAYER:
          // The hit protection is over: the next hit counts even in the same animation frame.
          if(flag(s,M_TIMER))
            a[A_ANIM_INDEX]=-1;
          break;
        case C_ENEMY:
          // M_WORLD and M_WORLD+1 are clampToView's left and right edges. A stop on the left turns
          // the enemy right, and a stop on the right turns it left.
          if(flag(s,M_WALL_LEFT)||flag(s,M_WORLD))
            a[A_DIRECTION]&=~1;
          else if(flag(s,M_WALL_RIGHT)||flag(s,M_WORLD+1))
            a[A_DIRECTION]|=1;
          break;
        case C_PLATFORM:
          // At either end the platform turns, runs to the other end and plays its cycle back.
          if(flag(s,M_LIMIT))
          {
            a[A_DIRECTION]^=1;
            // Heading left (bit set), the end is home. Heading right, the end is home plus
            // A_RANGE.
            a[A_LIMIT_X]=(short)(a[A_HOME_X]+((a[A_DIRECTION]&1)!=0?0:a[A_RANGE]));
            a[A_DX]=(short)valueTable[V_PLATFORM];
            s.flags|=0x1200;
            s.owner.reverse();
          }
          break;
      }
    }
    if(!GameState.enabled)
    {
      // This is reached when the exit is touched or the last life goes. The next stage starts only
      // while both lives and stages remain.
      if(GameState.lives>0&&GameState.stage<STAGES)
        startTask(4);
      else
      {
        state=MENU;
        startTask(5);
      }
    }
  }
  public static boolean flag(Sprite s,int bit)
  {
    // bit>>3 is the byte and bit&7 the bit within it: M_LIMIT 118 is bit 6 of byte 14.
    return (s.mask[bit>>3]&1<<(bit&7))!=0;
  }
  public static void handleSpecial(Sprite s,int index)
  {
    // The player: walks while left or right is held, jumps on a press while it stands.
    short[] a=s.attributes;
    int held=keys|touchKeys;
    boolean standing=flag(s,M_WALL_DOWN);
    // Both keys set the same speed, and the direction bit gives its side.
    a[A_DX]=0;
    if((held&1<<Canvas.LEFT)!=0)
    {
      a[A_DX]=(short)valueTable[V_WALK];
      a[A_DIRECTION]|=1;
    }
    else if((held&1<<Canvas.RIGHT)!=0)
    {
      a[A_DX]=(short)valueTable[V_WALK];
      a[A_DIRECTION]&=~1;
    }
    if(jumpPressed&&standing)
    {
      a[A_DY]=(short)-valueTable[V_JUMP];
      a[A_DY_LO]=0;
      standing=false;
    }
    // jumpPressed is cleared every frame, so a press in the air is not kept for the landing.
    jumpPressed=false;
    // Idle, walk and the one-shot jump; the one-shot hurt animation plays out first.
    Animation an=s.owner;
    int seq=!standing?2:a[A_DX]!=0?1:0;
    if(an.frame==3&&!an.isFinished())
      seq=3;
    // A sequence restarts only when it changes, so a looping walk keeps its place. Idle and walk
    // loop, while jump and hurt play once.
    if(seq!=an.frame)
      an.start(seq,seq<2,an.flags);
  }
  private static boolean solidBox(byte[][] map,int x,int y,int w,int h)
  {
    // Tiles outside the grid are open: the world's edges are kept by clampToView.
    for(int r=y>>4;r<=(y+h-1)>>4;r++)
      for(int c=x>>4;c<=(x+w-1)>>4;c++)
        if(r>=0&&r<map.length&&c>=0&&c<map[r].length&&map[r][c]=='#')
          return true;
    return false;
  }
  public static boolean blockedX(byte[][] map,int x,int y,int w,int h,int newX)
  {
    int d=newX>x?1:-1;
    // The check moves one pixel at a time. When blocked, hitX is the last free position; otherwise
    // it ends at newX. When newX equals x, nothing is blocked.
    for(hitX=x;hitX!=newX;hitX+=d)
      if(solidBox(map,hitX+d,y,w,h))
        return true;
    return false;
  }
  public static boolean blockedY(byte[][] map,int x,int y,int w,int h,int newY)
  {
    int d=newY>y?1:-1;
    for(hitY=y;hitY!=newY;hitY+=d)
      if(solidBox(map,x,hitY+d,w,h))
        return true;
    return false;
  }
  private static boolean overlaps(Sprite o,int x,int y,int w,int h)
  {
    short[] a=o.attributes;
    int ox=a[A_X]+a[A_TILE_LEFT];
    int oy=a[A_Y]+a[A_TILE_TOP];
    // Boxes that only touch at an edge do not overlap.
    return x<ox+a[A_TILE_WIDTH]&&x+w>ox&&y<oy+a[A_TILE_HEIGHT]&&y+h>oy;
  }
  public static boolean resolveSolid(Sprite s,int index,int oldX,int oldY,int w,int h,int newX,int newY)
  {
    boolean moved=false;
    for(int j=0;j<spriteCount;j++)
    {
      Sprite o=sprites[j];
      if(j==index||(o.flags&LIVE)==0||o.attributes[A_CATEGORY]!=C_PLATFORM||!overlaps(o,newX,newY,w,h))
        continue;
      short[] a=o.attributes;
      int ox=a[A_X]+a[A_TILE_LEFT];
      int oy=a[A_Y]+a[A_TILE_TOP];
      // Pushed out on the side it came from; landing on top counts as standing.
      if(oldY+h<=oy)
      {
        newY=oy-h;
        s.setFlag(M_WALL_DOWN);
      }
      else if(oldY>=oy+a[A_TILE_HEIGHT])
        newY=oy+a[A_TILE_HEIGHT];
      else if(oldX+w<=ox)
        newX=ox-w;
      else
        newX=ox+a[A_TILE_WIDTH];
      moved=true;
    }
    resultX=newX;
    resultY=newY;
    return moved;
  }
  public static boolean clampToView(Sprite s,int x,int y,int w,int h,int rx,int ry,int rw,int rh,int flagBase,
    boolean partial)
  {
    // Partial: at least one pixel of the box stays inside; otherwise all of it.
    int minX=partial?rx-w+1:rx;
    int maxX=partial?rx+rw-1:rx+rw-w;
    int minY=partial?ry-h+1:ry;
    int maxY=partial?ry+rh-1:ry+rh-h;
    resultX=x<minX?minX:x>maxX?maxX:x;
    resultY=y<minY?minY:y>maxY?maxY:y;
    if(resultX!=x)
      s.setFlag(flagBase+(x<minX?0:1));
    if(resultY!=y)
      s.setFlag(flagBase+(y<minY?2:3));
    return resultX!=x||resultY!=y;
  }
  public static boolean hitOther(Sprite s,int index,int threshold,int fromX,int fromY,int toX,int toY)
  {
    // The hit-box centre moving to (toX, toY) comes within threshold of the centre of a sprite of
    // a category in its A_IMPACT bits: it stops where it was, turns, and the hit takes effect.
    for(int j=0;j<spriteCount;j++)
    {
      Sprite o=sprites[j];
      short[] a=o.attributes;
      if(j==index||(o.flags&LIVE)==0||(s.attributes[A_IMPACT]&1<<a[A_CATEGORY])==0)
        continue;
      int cx=a[A_X]+a[A_TILE_LEFT]+(a[A_TILE_WIDTH]>>1);
      int cy=a[A_Y]+a[A_TILE_TOP]+(a[A_TILE_HEIGHT]>>1);
      // This is a square test: both axes must be within threshold, not a distance.
      if(Math.abs(cx-toX)<=threshold&&Math.abs(cy-toY)<=threshold)
      {
        resultX=fromX;
        resultY=fromY;
        s.attributes[A_DIRECTION]^=1;
        touch(o);
        return true;
      }
    }
    return false;
  }
  public static boolean checkHit(Sprite s,int index,int allowed,int x,int y,int w,int h)
  {
    // Every overlapped sprite of an allowed category takes effect; only harm registers the hit.
    boolean harmed=false;
    for(int j=0;j<spriteCount;j++)
    {
      Sprite o=sprites[j];
      if(j!=index&&(o.flags&LIVE)!=0&&(allowed&1<<o.attributes[A_CATEGORY])!=0&&overlaps(o,x,y,w,h))
        harmed|=touch(o);
    }
    return harmed;
  }
  private static boolean touch(Sprite o)
  {
    // The player meets o: a pickup is collected, the exit clears the stage, an enemy (or an
    // enemy's hit on the player) costs a life.
    switch(o.attributes[A_CATEGORY])
    {
      case C_COIN:
        GameState.coins++;
        // Clearing the flags removes LIVE, so every loop skips the sprite from then on.
        o.flags=0;
        return false;
      case C_ITEM:
        int item=o.owner.variant;
        itemCounts[item]++;
        if(settings[2])
          itemFlags[item]=1;
        o.flags=0;
        saveSettings();
        return false;
      case C_EXIT:
        // The check on enabled means a second touch before the stage ends does not add another
        // stage.
        if(GameState.enabled)
          GameState.stage++;
        GameState.enabled=false;
        return false;
      case C_ENEMY:
      case C_PLAYER:
        // The hit always lands on the player, whichever of the two was touched.
        Sprite p=sprites[focusSprite];
        // The timer is HURT_TIME, 40 frames of 50 ms, or two seconds, during which further hits
        // are ignored.
        if(p.timer>0)
          return false;
        p.timer=HURT_TIME;
        p.owner.start(3,false,p.owner.flags);
        loseLife();
        return true;
    }
    return false;
  }
  private static void loseLife()
  {
    // With no lives left, updatePlay sends the game to the menu.
    if(--GameState.lives<=0)
      GameState.enabled=false;
  }
  public static void moveNotify(Sprite s,int index,int dx,int dy)
  {
    // What stands on the sprite's top edge, and falls, rides along.
    short[] a=s.attributes;
    int top=a[A_Y]+a[A_TILE_TOP];
    int left=a[A_X]+a[A_TILE_LEFT];
    for(int j=0;j<spriteCount;j++)
    {
      Sprite o=sprites[j];
      short[] b=o.attributes;
      // Only sprites with bit 0x40000000 ride: the player and the enemy. They ride only when their
      // bottom is exactly this top and they overlap a one-pixel strip above it.
      if(j==index||(o.flags&0x40000000)==0||b[A_Y]+b[A_TILE_TOP]+b[A_TILE_HEIGHT]!=top
        ||!overlaps(o,left,top-1,a[A_TILE_WIDTH],1))
        continue;
      b[A_X]+=dx;
      b[A_Y]+=dy;
    }
  }
  public static void followCamera(int x,int y,int lag)
  {
    // The view centres on (x, y) inside the world, closing 1/(lag+1) of the distance a frame.
    viewX+=(Math.max(0,Math.min(x-viewW/2,worldW-viewW))-viewX)/(lag+1);
    viewY+=(Math.max(0,Math.min(y-viewH/2,worldH-viewH))-viewY)/(lag+1);
  }
  public static synchronized void paint(Graphics g)
  {
    g.setColor(0x204080);
    g.fillRect(0,0,screenWidth,screenHeight);
    if(!ready)
      return;
    if(state==MENU)
    {
      for(int i=0;i<menuButtons.length;i++)
      {
        ActionState as=menuButtons[i];
        String label=i==1?menuLabels[1]+(settings[2]?"on":"off"):menuLabels[i];
        if(i==menuIndex)
        {
          g.setColor(0x4070C0);
          g.fillRect(as.originX,as.originY,as.extentX,as.extentY);
        }
        textFont.drawString(g,label,(screenWidth-textFont.stringWidth(label))/2,as.originY+2,Graphics.TOP|Graphics.LEFT);
      }
      return;
    }
    byte[][] map=collisionMap;
    SpriteSheet tiles=getSprite(tileImage,true);
    if(map!=null&&tiles!=null)
      for(int r=viewY>>4;r<=(viewY+viewH)>>4&&r<map.length;r++)
        for(int c=viewX>>4;c<=(viewX+viewW)>>4&&c<map[r].length;c++)
          if(map[r][c]=='#')
            tiles.drawFrame(g,c*TILE-viewX,r*TILE-viewY);
    for(int i=0;i<spriteCount;i++)
    {
      Sprite s=sprites[i];
      if((s.flags&LIVE)!=0&&s.owner.isActive())
        s.owner.paint(g,s.attributes[A_X]-viewX,s.attributes[A_Y]-viewY);
    }
    hudFont.drawString(g,"L:"+GameState.lives+" C:"+GameState.coins+" T:"+GameState.timer,2,2,Graphics.TOP|Graphics.LEFT);
    // Flagged items: each item's own look, and its count.
    for(int i=0,x=2;i<7;i++)
      if(itemFlags[i]!=0)
      {
        hudItem.setAnimType(T_ITEM,i);
        hudItem.start(0,true,0);
        if(hudItem.isActive())
          hudItem.paint(g,x+5,12);
        hudFont.drawCharsAt(g,String.valueOf(itemCounts[i]).toCharArray(),x+12,14,Graphics.TOP|Graphics.LEFT);
        x+=24;
      }
    g.setColor(0xFFFFFF);
    for(int i=0;i<playButtons.length;i++)
    {
      ActionState as=playButtons[i];
      g.drawRect(as.originX,as.originY,as.extentX-1,as.extentY-1);
    }
    if(state==PAUSED)
    {
      char[][] text=textFont.wrapText("Paused. Press a key or tap the screen to go on playing.",screenWidth-24);
      int lineHeight=textFont.getLineHeight();
      // The box is text[1]'s lines plus 4 pixels above and below.
      int h=text[1].length*lineHeight+8;
      int top=(screenHeight-h)/2;
      g.setColor(0);
      g.fillRect(8,top,screenWidth-16,h);
      for(int i=0;i<text[1].length;i++)
        textFont.drawTextClipped(g,text[0],text[1][i],text[2][i],screenWidth/2,top+4+i*lineHeight,8,top,screenWidth-16,h,
          Graphics.TOP|Graphics.HCENTER);
    }
  }
  public static int binarySearch(int[] a,int key,int low,int high)
  {
    // Searches a[low+1..high]; not found gives -(insertion point)-1.
    int lo=low+1;
    while(lo<=high)
    {
      int mid=(lo+high)>>>1;
      if(a[mid]<key)
        lo=mid+1;
      else if(a[mid]>key)
        high=mid-1;
      else
        return mid;
    }
    return -lo-1;
  }
  public static void saveClip(Graphics g)
  {
    // There is one saved clip, so a second saveClip before restoreClip overwrites it.
    clipX=g.getClipX();
    clipY=g.getClipY();
    clipW=g.getClipWidth();
    clipH=g.getClipHeight();
  }
  public static void restoreClip(Graphics g)
  {
    g.setClip(clipX,clipY,clipW,clipH);
  }
}
