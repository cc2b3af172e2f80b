/**
 * The named numbers that the engine and the game share: sprite attribute slots, mask flag bits,
 * categories, screens, resource ids and the entries of Game.valueTable.
 */
public interface Behavior
{
  // Sprite attribute slots. Positions are the integer part of 16.16 values.
  int A_CATEGORY=0,A_TILE_LEFT=6,A_TILE_TOP=7,A_TILE_WIDTH=8,A_TILE_HEIGHT=9,A_X=11,A_Y=12;
  /**
   * Bit 0 of A_DIRECTION set means facing left. A_DX holds a speed, and the direction bit picks
   * its side.
   */
  int A_DIRECTION=17,A_DX=18,A_DY=19,A_DY_LO=22,A_LIMIT_X=27,A_IMPACT=35,A_ANIM_INDEX=37;
  // A platform runs between A_HOME_X and A_HOME_X+A_RANGE.
  int A_HOME_X=38,A_RANGE=39;
  // Mask bits that Sprite.update and Game raise. The clamp sides follow their base: left, right,
  // top, bottom.
  int M_TIMER=2,M_WALL_LEFT=80,M_WALL_RIGHT=81,M_WALL_DOWN=83,M_WORLD=90,M_LIMIT=118;
  // Sprite.flags bit of a sprite that is still in play.
  int LIVE=1;
  // Categories (Game.typeIndex) and sprite types.
  int C_COIN=1,C_ITEM=2,C_ENEMY=3,C_PLATFORM=4,C_EXIT=5,C_PLAYER=7;
  int T_PLAYER=0,T_ITEM=2;
  // Screens (Game.state).
  int MENU=0,PLAY=1,PAUSED=2;
  // Resource ids: images below IMAGE_COUNT, a stage's tile image at TILES+stage, its grid at
  // STAGE_DATA+stage. Ids from FIRST_RECT on are filled rectangles, not resources.
  int FONT_IMAGE=0,FONT_DATA=1,TILES=2,SPRITE_IMAGES=4,IMAGE_COUNT=8,STAGE_DATA=10,STAGES=2;
  /**
   * A rectangle's id minus FIRST_RECT indexes Game.rectWidths, rectHeights, rectColors and
   * imageCacheKeys. TILE is a map cell's side in pixels, so x>>4 is x's column.
   */
  int FIRST_RECT=2337,TILE=16;
  // Game.valueTable entries.
  int V_WALK=1,V_JUMP=2,V_PLATFORM=4;
  // Seconds a stage allows, frames a hit protects the player, milliseconds a frame.
  int STAGE_TIME=99,HURT_TIME=40,FRAME_MS=50;
}
