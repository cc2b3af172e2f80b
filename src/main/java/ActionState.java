/**
 * Holds a state code, a value and origin and extent pairs; the private constructor forces creation
 * through create. The state starts at -1, so dispatch does nothing until setState is called. In
 * state 0 the stored value runs as an action only when p is 0; states 1 to 4 go to
 * Game.handleAction.
 */
public final class ActionState
{
  public int state=-1;
  public int value;
  public int originX;
  public int originY;
  public int extentX;
  public int extentY;
  private ActionState(){}
  public static ActionState create(int ox,int oy,int ex,int ey)
  {
    ActionState as=new ActionState();
    as.originX=ox;
    as.originY=oy;
    as.extentX=ex;
    as.extentY=ey;
    return as;
  }
  public static void setState(ActionState as,int s,int v)
  {
    as.state=s;
    as.value=v;
  }
  public static void dispatch(ActionState as,int p)
  {
    switch(as.state)
    {
      case 0:
        if(p==0)
        {
          Game.runAction(as.value);
          return;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        Game.handleAction(as,p,as.value);
        break;
      default:
        break;
    }
  }
  public static void setOrigin(ActionState a,int ox,int oy)
  {
    a.originX=ox;
    a.originY=oy;
  }
}
