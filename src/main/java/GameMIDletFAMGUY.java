/*
 * Entry point: the constructor registers itself with Game and creates the canvas, startApp shows
 * it and resumes play, and pauseApp pauses. run carries out one background job chosen by
 * Game.currentTask. It counts itself in Game.runningTasks and clears its slot in Game.taskThreads
 * when done, even after an exception.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDletFAMGUY extends MIDlet implements Runnable
{
  private static InputCanvas gameCanvas;
  private static Displayable currentDisplay;
  public GameMIDletFAMGUY()
  {
    Game.midlet=this;
    currentDisplay=(gameCanvas=Game.createCanvas());
  }
  public void destroyApp(boolean unconditional){}
  public void pauseApp()
  {
    Game.pause(true);
  }
  public void startApp()
  {
    if(currentDisplay!=null)
    {
      if(Game.display.getCurrent()!=currentDisplay)
        Game.display.setCurrent(currentDisplay);
    }
    if(currentDisplay==gameCanvas)
      Game.resume();
  }
  public void run()
  {
    Game.runningTasks++;
    try
    {
      switch(Game.currentTask)
      {
        case 0:
          Game.initialize();
          Game.loadSettings();
          if(Game.settings[2])
          {
            // With settings[2] set, each of the first seven items that has a positive count gets
            // flag 1.
            for(int i=0;i<7;i++)
              if(Game.itemCounts[i]>0)
                Game.itemFlags[i]=1;
          }
          break;
        case 2:
          // Task 2 issues a platform request, waits 100 ms, then exits; task 3 exits at once.
          platformRequest(null);
          Game.sleep(100L);
          notifyDestroyed();
          break;
        case 3:
          notifyDestroyed();
          break;
        case 4:
          if(GameState.stage>=0)
          {
            Game.unloadLevel();
            Game.clearLevel();
            Game.release(Game.levelAssets);
            Game.release(Game.stageAssets);
            Game.prepareLevel();
            Game.loadStage(GameState.stage);
            // Only game mode 0 resets the state and starts the level, but the loading loop runs to
            // completion in every mode.
            if(Game.gameMode==0)
            {
              Game.state=Game.initialState;
              Game.startLevel();
            }
            while(!Game.isLoadComplete())
              Game.loadNext();
          }
          break;
        case 5:
          if(Game.levelLoaded)
            Game.unloadLevel();
          break;
        default:
          break;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    Game.runningTasks--;
    Game.taskThreads[Game.currentTask]=null;
  }
  public final String getAppPropertyOrDefault(String name,String defaultValue)
  {
    String value=getAppProperty(name);
    if(value==null)
      return defaultValue;
    return value.trim();
  }
}
