/*
 * Holds one map area: a TileMap loaded by the numeric stage id, a display name for ids below 90,
 * and the array of non-player sprites. spawnSprite and spawnRandomSprite fill slots of sprites,
 * which must already be sized; removal methods build a shorter array, so later sprites move to
 * lower indices. Each frame updateAll lets every sprite except GameCanvas.selectedActor think, and
 * draw sorts the sprites and the player by posY before painting. findNearbySprite returns the
 * first sprite just ahead of a given one.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Stage {
  public int stageId;          //区域
  public TileMap level;        //地图
  public String stageName;     //地图名称
  public Sprite[] sprites;     //地图精灵对象
  public int elapsed;


  public Stage(int stageId) {
    this.stageId = stageId;
    level = new TileMap("" + this.stageId);
    if(this.stageId < 90){
    	stageName =  GameCanvas.mapNames[this.stageId];
    }else{
    	stageName = null;
    }
  }

  /**
   * Reloads the map from its resource, undoing changes made while playing, and clears elapsed;
   * sprites are kept.
   */
  public void reset() {
    level = new TileMap("" + this.stageId);
    elapsed = 0;
  }
  
  public void spawnSprite(int id, String name, int type, int agent, int footHeight,
                          int friendly) {

    sprites[id] = new Sprite(footHeight);
    // Below 100 the image is cut from the sheet by spriteRects[type]; 100 or more reuses the image
    // and size of the sprite in slot type - 100, so type 103 copies sprites[3], which must be
    // filled first.
    if (type < 100) {
      sprites[id].setImageAndType(GameCanvas.loadSpriteRegion("/sps.png",
          GameCanvas.spriteRects[type]), agent);
    }
    else {
      type -= 100;
      sprites[id].type = agent;
      sprites[id].image = sprites[type].image;
      sprites[id].width = sprites[type].width;
      sprites[id].height = sprites[type].height;
    }
    sprites[id].name = name;
    if (friendly == 1) {
      sprites[id].solid = true;
    }
  }

  public void spawnRandomSprite(int id, int type,
                                int minLp, int maxLp, int kind) {

    sprites[id] = new Sprite(12);
    if (type < 100) {
      sprites[id].setImageAndType(GameCanvas.loadSpriteRegion("/sps.png",
          GameCanvas.spriteRects[type]), 1);
    }
    else {
      type -= 100;
      sprites[id].type = 1;
      sprites[id].image = sprites[type].image;
      sprites[id].width = sprites[type].width;
      sprites[id].height = sprites[type].height;
    }
    // The remainder lies strictly between minus and plus the range, so its absolute value plus
    // minLp gives a level from minLp to maxLp - 1; minLp 3 and maxLp 7 give 3 to 6.
    int level = Math.abs(new Random().nextInt() % (maxLp - minLp)) + minLp;
    sprites[id].level = level;
    // A level 5 spawn gets hp 50, exp 15, and atk and atkBonus 20.
    sprites[id].hp = sprites[id].level * 10;
    sprites[id].exp = 10 + sprites[id].level;
    sprites[id].atk = sprites[id].level * 4;
    sprites[id].atkBonus = sprites[id].level * 4;
    // kind 1 adds 6 speed per level and kind 2 adds 6 defence per level; other kinds add neither.
    if (kind == 1) {
      sprites[id].spd += sprites[id].level * 6;
      sprites[id].spdBonus += sprites[id].level * 6;
    }
    else if (kind == 2) {
      sprites[id].def += sprites[id].level * 6;
      sprites[id].defBonus += sprites[id].level * 6;
    }
  }
  
  
  public void removeSprite(Sprite sprite) {

    // Matches by identity, so only that exact object is removed.
    int idx = -1;
    for (int i = 0; i < sprites.length; i++) {
      if (sprite == sprites[i]) {
        idx = i;
        break;
      }
    }
    if (idx != -1) {
      removeSpriteAt(idx);
    }
  }

  public int indexOf(Sprite sprite) {

    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] == sprite) {
        return i;
      }
    }
    return -1;
  }

  public void removeSpriteAt(int index) {

    // The slot is nulled, then the other sprites are copied in order into an array one shorter.
    sprites[index] = null;
    Sprite[] newSprites = new Sprite[sprites.length - 1];
    int count = 0;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        newSprites[count] = sprites[i];
        count++;
      }
    }
    sprites = newSprites;
    System.gc();
  }

  /**
   * Drops every sprite with hp at or below 0 in one pass, keeping the order of the rest.
   */
  public void removeDead() {
    int len=sprites.length;
    int count = 0;
    for (int i = 0; i < sprites.length; i++) {
      
      if (sprites[i].hp <= 0) {
        sprites[i] = null;
        len--;
      } 
    }
    Sprite[] ns=new Sprite[len];
    for (int i = 0; i < sprites.length; i++) {
      if(sprites[i]!=null)
      {
    	  ns[count++]= sprites[i];
          }
    }

    sprites =ns;
    ns=null;
    

  }

  public void configureSprite(int id, int script, int tileX,
                              int tileY, int facing, int speed, byte mode) {

    Sprite sprite = sprites[id];
    // The byte casts keep only the low 8 bits of each value.
    sprite.turnDirection = (byte)script;
    // The same tileX and tileY values go to setTilePosition and are then stored as aiSteps and
    // state.
    sprite.setTilePosition(level, tileX, tileY);
    sprite.aiSteps = (byte)tileX;
    sprite.state = (byte)tileY;
    sprite.setDirection((byte)facing);
    sprite.speed = speed;
    sprite.aiMode = mode;
  }
  
  
  //sprites为null时只画triggerSprite
  public void draw(Graphics g, Player2 triggerSprite) {
	if(sprites==null){
		triggerSprite.draw(g, level);
		return;
	}
    // The player goes after all sprites, then a bubble sort by rising posY makes sprites lower on
    // screen draw later and overlap those above them.
    int length = sprites.length + 1;
    if (triggerSprite == null) {
      length--;
    }
    Sprite[] ts = new Sprite[length];
    int count = 0;
    if (triggerSprite != null) {
      for (count = 0; count < length - 1; count++) {
        ts[count] = sprites[count];
      }
      ts[count] = triggerSprite;
    }
    else {
      for (count = 0; count < length; count++) {
        ts[count] = sprites[count];
      }
    }
    //排序
    for (int i = 0; i < length - 1; i++) {
      for (int j = 0; j < length - 1 - i; j++) {
        if (ts[j].posY > ts[j + 1].posY) {
          Sprite t = ts[j + 1];
          ts[j + 1] = ts[j];
          ts[j] = t;
        }
      }
    }
    //画
    for (int i = 0; i < length; i++) {
      ts[i].draw(g, level);
    }
    ts = null;
  }
  
  public void updateAll() {
    if (sprites == null) {
        return;
      }
    // Every sprite thinks once per call, in array order, except the one GameCanvas.selectedActor
    // refers to.
    for (int i = 0; i < sprites.length; i++) {
      if(sprites[i]!=GameCanvas.selectedActor){
    	  sprites[i].think(this);
      }
     
    }
  }

  /**
   * Looks along the facing: 0 at smaller posY and 1 at larger, within half the other sprite's
   * width sideways and its footHeight plus 16 pixels ahead; 2 at smaller posX and 3 at larger,
   * within half its footHeight and its width plus 22 pixels. The gap must be above 0, so a sprite
   * never finds itself; the first match in array order wins, else null.
   */
  public Sprite findNearbySprite(Sprite sprite) {
   //查找sprite朝向前方相邻的精灵
	if(sprites==null){
		return null;
	}

    Sprite target = null;
    for (int i = 0; i < sprites.length; i++) {
     switch (sprite.direction) {
        case 0:
          if ( (Math.abs(sprites[i].posX - sprite.posX)) <=
              (sprites[i].width << 7) &&
             ((sprite.posY - sprites[i].posY)) <=
              (sprites[i].footHeight + 16) << 8 &&
               (sprite.posY - sprites[i].posY) > 0) {
              return  sprites[i];
          }
          break;
        case 1:

          if ( (Math.abs(sprites[i].posX - sprite.posX)) <=
              (sprites[i].width << 7) &&
             (sprites[i].posY - sprite.posY) <=
              (sprites[i].footHeight + 16) << 8 &&
               (sprites[i].posY - sprite.posY) > 0) {
            return  sprites[i];
          }
          break;
        case 2:

          if ( (Math.abs(sprites[i].posY - sprite.posY)) <=
              (sprites[i].footHeight) << 7 &&
             (sprite.posX - sprites[i].posX) <=
              (sprites[i].width + 22) << 8 &&
               (sprite.posX - sprites[i].posX) > 0) {
            return  sprites[i];
          }
          break;
        case 3:

          if ( (Math.abs(sprites[i].posY - sprite.posY)) <=
              (sprites[i].footHeight) << 7 &&
             (sprites[i].posX - sprite.posX) <=
              (sprites[i].width + 22) << 8 &&
              (sprites[i].posX - sprite.posX) > 0) {
            return  sprites[i];
          }
          break;
        default:
          break;
     }
  }
  return target;
  }
}
