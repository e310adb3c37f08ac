/*
 * Adds the player character on top of Sprite and keeps game-wide inventory in static arrays: a bag
 * of up to 100 item ids, up to 8 distinct consumables with amounts, coins and a phase byte.
 * saveInventory/loadInventory and saveState/loadState write and read fields in one fixed order, so
 * each pair must change together; I/O errors are swallowed. Equip methods add ItemTable stat
 * values and removeItemStats subtracts them, with equipBagItem swapping a displaced item back into
 * the bag. resolveTileCollision reacts to tile codes under the player by snapping position,
 * setting jumping or starting a script, and draw lifts the sprite while jumping.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Player2 extends Sprite {
  public int nextLevelExp;                   //升满级经验
  /**
   * Item ids fill slots 0 to bagCount - 1 in order; removals shift later entries left.
   */
  public static int[] bagItems = new int[100];
  public static int bagCount;
  /**
   * Parallel to consumableAmounts: entry i holds one distinct id and its count, for at most 8
   * entries.
   */
  public static int[] consumableIds=new int[8];
  public static int consumableCount;
  public static int[] consumableAmounts = new int[8];
  public static int coins;
  public int[] skillIds = new int[26];    //技能
  public int skillCount;                  //技能总数

  /**
   * Saved with the inventory; when it is 1, standing on tile 6 turns on jumping.
   */
  public static byte phase;
  /**
   * Static, so shared by every Player2, and cleared by any collision pass that finds neither a
   * ladder nor a script tile.
   */
  public static boolean jumping; //是否正在跳跃

  static {
    // Marks every slot empty with -1 before any load or add.
    for (int i = 0; i < 100; i++) {
      bagItems[i] = -1;
    }
    for (int i = 0; i < 8; i++) {
      consumableIds[i] = -1;
    }
  }

  /**
   * Writes only the used slots, so 2 bag items and 1 consumable give bagCount, 2 ids,
   * consumableCount, an id and amount, then coins and phase: seven ints and a byte.
   */
  public static void saveInventory(DataOutputStream ds) {
    try {
      ds.writeInt(bagCount);
      for (int i = 0; i < bagCount; i++) {
        ds.writeInt(bagItems[i]);
      }
      ds.writeInt(consumableCount);
      for (int i = 0; i < consumableCount; i++) {
        ds.writeInt(consumableIds[i]);
        ds.writeInt(consumableAmounts[i]);
      }
      ds.writeInt(coins);
      ds.writeByte(phase);
    }
    catch (Exception ex) {
    }
  }

  public static void loadInventory(DataInputStream ds) {
    try {
      // Each count is read first and sets how many entries follow; slots past the count keep old
      // values.
      bagCount = ds.readInt();
      for (int i = 0; i < bagCount; i++) {
        bagItems[i] = ds.readInt();
      }
      consumableCount = ds.readInt();
      for (int i = 0; i < consumableCount; i++) {
        consumableIds[i] = ds.readInt();
        consumableAmounts[i] = ds.readInt();
      }
      coins = ds.readInt();
      phase = ds.readByte();
    }
    catch (Exception ex) {
    }
  }

  public Player2(int imageIndex) {
    super(imageIndex);
    // nextLevelExp is still 0 here, so this levels the player up once whenever exp is not
    // negative.
    checkLevelUp();
  }

  public void saveState(DataOutputStream ds) {
    // The order must match loadState exactly, since the stream carries no field tags.
    try {
      //posX,posY 全部乘过 >>8
      ds.writeInt(posX);
      ds.writeInt(posY);
      ds.writeByte(direction);
      ds.writeInt(level);
      ds.writeInt(exp);
      ds.writeInt(nextLevelExp);
      ds.writeInt(hp);
      ds.writeInt(maxHp);
      ds.writeInt(energy);
      ds.writeInt(maxEnergy);
      ds.writeInt(atk);
      ds.writeInt(atkBonus);
      ds.writeInt(def);
      ds.writeInt(defBonus);
      ds.writeInt(spd);
      ds.writeInt(spdBonus);
      ds.writeInt(type5Armor);
      ds.writeInt(type6Armor);
      ds.writeInt(weapon);
      ds.writeInt(offHand);
      ds.writeInt(skillCount);
      for (int i = 0; i < skillCount; i++) {
        ds.writeInt(skillIds[i]);
      }
    }
    catch (Exception ex) {
    }
  }

  public void loadState(DataInputStream ds) {
    try {
      posX = ds.readInt();
      posY = ds.readInt();
      setDirection(ds.readByte());
      level = ds.readInt();
      exp = ds.readInt();
      nextLevelExp = ds.readInt();
      hp = ds.readInt();
      maxHp = ds.readInt();
      energy = ds.readInt();
      maxEnergy = ds.readInt();
      atk = ds.readInt();
      atkBonus = ds.readInt();
      def = ds.readInt();
      defBonus = ds.readInt();
      spd = ds.readInt();
      spdBonus = ds.readInt();
      type5Armor = ds.readInt();
      type6Armor = ds.readInt();
      weapon = ds.readInt();
      offHand = ds.readInt();
      skillCount = ds.readInt();
      for (int i = 0; i < skillCount; i++) {
        skillIds[i] = ds.readInt();
      }
    }
    catch (Exception ex) {
    }
  }

  public void resolveTileCollision(TileMap level) {
    super.resolveTileCollision(level);
    // The first overlapping tile coded 6 to 10, or above 10, decides the action; later tiles are
    // not checked.
    byte[] tiles = getOverlappingTiles(level);
    byte ladder = -1;
    int script = -1;
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] > 5 && tiles[i] <= 10) {
        ladder = tiles[i];
        break;
      }
      if (tiles[i] > 10) {
        script = tiles[i] - 10;
        break;
      }
    }

    if (ladder != -1) {
      // Tile 6 without a jump snaps the player back to the edge of the 16-pixel row or 22-pixel
      // column it entered, working in whole pixels and shifting back by 8. Facing 0 at pixel y 37
      // gives ((37 + 1) / 16 + 1) * 16 = 48.
      if (ladder == 6 && ! (jumping)) {
        switch (direction) {
          case 0:
            posY = ( ( (posY >> 8) + 1) / 16 + 1) * 16 << 8; //加1后换位回退
            break;
          case 1:
            posY = ( ( (posY >> 8) + footHeight - 1) / 16 * 16 -
                    footHeight) << 8; //减1后换位前进
            break;
          case 2:
            posX = ( ( (posX >> 8) + 1) / 22 + 1) * 22 << 8; //加1后换位回退
            break;
          case 3:
            posX = ( ( (posX >> 8) + width - 1) / 22 * 22 - width) << 8; //减1后换位前进
            break;
          default:
            break;
        }
        // jumping is set after the snap, so while it stays on, later passes over tile 6 skip the
        // snap.
        if (phase == 1) {
          jumping = true;
        }
      }
    }
    else if (script != -1) {
      // Codes 11 to 60 give scripts 1 to 50, which store the number in GameCanvas.spareIndex for
      // the shared script; higher codes load a script by name, so tile 72 loads "t62".
      if (script >= 1 && script <= 50) {
        GameCanvas.spareIndex = script;
        ScriptRunner.loadScript("ckway");
      }
      else {
        ScriptRunner.loadScript("t" + script);
      }
      GameCanvas.state = 2;
    }
    else {
      jumping = false;
    }

  }

  public void draw(Graphics g, TileMap level) {
    if (jumping) {
      g.setColor(0);
      // While jumping, a black ellipse is drawn at the feet, posY is raised by 24 * 64, which is 6
      // pixels, and a fixed frame is picked per direction.
      g.fillArc( (posX >> 8) - (level.scrollX >> 8),
                (posY >> 8) - (level.scrollY >> 8) + 5, 15, 10, 0, 360);
      posY -= 24 * 64;
      if (direction == 0) {
        frame = 2;
      }
      else if (direction == 1) {
        frame = 0;
      }
      else if (direction == 2) {
        frame = 7;
      }
      else {
        frame = 4;
      }
    }
    super.draw(g, level);
    if (jumping) {
      // Restores posY after drawing, because the raised value is only for display and collision
      // uses the real position.
      posY += 24 * 64;
    }
  }

  public static String[] getBagNames() {
    String[] names = new String[bagCount];
    for (int i = 0; i < bagCount; i++) {
      names[i] = ItemTable.names[bagItems[i]];
    }
    return names;
  }

  public static String[] getConsumableNames() {
    String[] names = new String[consumableCount];
    for (int i = 0; i < consumableCount; i++) {
      names[i] = ItemTable.names[consumableIds[i]];
    }
    return names;
  }

  public static String[] getConsumableLabels() {
    String[] labels = new String[consumableCount];
    for (int i = 0; i < consumableCount; i++) {
      // Each label is the item name, two spaces, then the amount.
      labels[i] = ItemTable.names[consumableIds[i]] + "  " +
          (consumableAmounts[i]);
    }
    return labels;
  }

  public String[] getSkillNames() {
    String[] names = new String[skillCount];
    for (int i = 0; i < skillCount; i++) {
      names[i] = SkillEffects.names[skillIds[i]];
    }
    return names;
  }

public static boolean addConsumable(int id, int count) {
    // An id already present only has its amount raised, so a full list still accepts more of a
    // stacked item.
    for (int i = 0; i < consumableCount; i++) {
        if (consumableIds[i] == id) {
            consumableAmounts[i] += count;
            return true;
        }
    }
    // The list is full at 8 distinct ids; this returns false without changing it.
    if (consumableCount == 8) {
        return false;
    }

    // If not found, add as new
    consumableIds[consumableCount] = id;
    consumableAmounts[consumableCount] = count;
    consumableCount++;
    return true;
}

  public static boolean addToBag(int itemIndex) {
    // The bag is full at 100 and refuses the item without changing anything.
    if (bagCount == 100) {
      return false;
    }
    bagItems[bagCount] = itemIndex;
    bagCount++;
    return true;
  }

  public void addSkill(int skillId) {
    skillIds[skillCount] = skillId;
    skillCount++;
  }

  public void checkLevelUp() {
    // Only one level is gained per call, even if exp passes several thresholds.
    if (exp >= nextLevelExp) {
      level++;
      hp = maxHp = level * 10;
      energy = maxEnergy = level * 8;
      atk += 2 ;
      atkBonus += 2 ;
      spd += 2 ;
      spdBonus += 2 ;
      def += 2 ;
      defBonus += 2;
      nextLevelExp += 19 + GameCanvas.integerSqrt(level * 1000);
    }
  }

  /**
   * Subtracts exactly what equipItem or equipBagItem added for that item.
   */
  private void removeItemStats(int itemId) {
    atk -= ItemTable.atk[itemId];
    atkBonus -= ItemTable.atkBonus[itemId];
    def -= ItemTable.def[itemId];
    defBonus -= ItemTable.defBonus[itemId];
    spd -= ItemTable.spd[itemId];
    spdBonus -= ItemTable.spdBonus[itemId];
  }

  /**
   * Adds the item's stats and records it by type: 5 and 6 in the armour slots, 7 in offHand, any
   * other type in weapon; the previous item's stats are not subtracted.
   */
  public void equipItem(int itemId) {
    atk += ItemTable.atk[itemId];
    atkBonus += ItemTable.atkBonus[itemId];
    def += ItemTable.def[itemId];
    defBonus += ItemTable.defBonus[itemId];
    spd += ItemTable.spd[itemId];
    spdBonus += ItemTable.spdBonus[itemId];
    byte type = ItemTable.types[itemId];
    if (type == 5) {
      type5Armor = itemId;
    }
    else if (type == 6) {
      type6Armor = itemId;
    }
    else if (type == 7) {
      offHand = itemId;
    }
    else {
      weapon = itemId;
    }
  }

  public void equipBagItem(int bagIndex) {
    int itemId = bagItems[bagIndex];
    // result 0 means the bag slot now holds a displaced item, 1 means the slot is freed and
    // removed, 2 means the slot was reused and a second displaced item is appended.
    int result = 0; //背包回复位置
    int torebag = -1;
    atk += ItemTable.atk[itemId];
    atkBonus += ItemTable.atkBonus[itemId];
    def += ItemTable.def[itemId];
    defBonus += ItemTable.defBonus[itemId];
    spd += ItemTable.spd[itemId];
    spdBonus += ItemTable.spdBonus[itemId];
    byte type = ItemTable.types[itemId];

    // Types 1 and 2 replace only the weapon and leave offHand as it is.
    if (type == 1 || type == 2) {
      if (weapon != -1) {
        removeItemStats(weapon);
        bagItems[bagIndex] = weapon;
      }
      else {
        result = 1;
      }
      weapon = itemId;
    }
    else if (type == 3 ||
             type == 4) {
      if (weapon != -1) {
        removeItemStats(weapon);
        bagItems[bagIndex] = weapon;
        result = 0;
      }
      else {
        result = 1;
      }
      if (offHand != -1) {
        removeItemStats(offHand);
        if (result == 1) {
          bagItems[bagIndex] = offHand;
          result = 0;
        }
        else {
          result = 2;
          torebag = offHand;
        }
      }
      weapon = itemId;
      offHand = -1;
    }
    else if (type == 5) {
      if (type5Armor != -1) {
        removeItemStats(type5Armor);
        bagItems[bagIndex] = type5Armor;
      }
      else {
        result = 1;
      }
      type5Armor = itemId;
    }
    else if (type == 6) {
      if (type6Armor != -1) {
        removeItemStats(type6Armor);
        bagItems[bagIndex] = type6Armor;
      }
      else {
        result = 1;
      }
      type6Armor = itemId;
    }
    else if (type == 7) {
      if (offHand != -1) {
        removeItemStats(offHand);
        bagItems[bagIndex] = offHand;
      }
      else {
        // Equipping a type 7 item while a type 3 or 4 item sits in the weapon slot takes that item
        // off too.
        result = 1;
        if (weapon != -1) {

          if (ItemTable.types[weapon] == 3 ||
              ItemTable.types[weapon] == 4) {
            removeItemStats(weapon);
            if (result == 1) {
              bagItems[bagIndex] = weapon;
              result = 0;
            }
            else {
              result = 2;
              torebag = weapon;
            }
            weapon = -1;
          }
        }
      }
      offHand = itemId;
    }
    if (result == 1) {
      removeFromBag(bagIndex);
    }
    else if (result == 2) {
      addToBag(torebag);
    }
  }

  /**
   * Shifts later items left over the removed one; the old last slot keeps its value beyond
   * bagCount.
   */
  private static void removeFromBag(int bagIndex) {
    bagCount--;
    for (int i = bagIndex; i < bagCount; i++) {
      bagItems[i] = bagItems[i + 1];
    }
  }

  public static void removeOneConsumable(int index) {
    consumableAmounts[index]--;
    // At zero the entry is closed up in both arrays, so later indices drop by one.
    if (consumableAmounts[index] == 0) {
      consumableCount--;
      for (int i = index; i < consumableCount; i++) {
        consumableIds[i] = consumableIds[i + 1];
        consumableAmounts[i] = consumableAmounts[i + 1];
      }
    }
  }

  public static void sellBagItem(int bagIndex, int percent) {

    // Integer division truncates, so a value of 75 sold at 50 percent gives 37 coins.
    int gain = ItemTable.value[bagItems[bagIndex]] * percent / 100;
    coins += gain;
    removeFromBag(bagIndex);
  }

  public void useConsumable(int index) {
    // Hp and energy are each capped at their maximum before one unit is used up.
    hp += ItemTable.hpRestore[consumableIds[index]];
    if (hp > maxHp) {
      hp = maxHp;
    }
    energy += ItemTable.energyRestore[consumableIds[index]];
    if (energy > maxEnergy) {
      energy = maxEnergy;
    }
    removeOneConsumable(index);
  }

  public static boolean buyItem(int itemIndex) {
    boolean flag = false;
    // Types below 8 go to the bag and type 8 goes to the consumable list; anything else is
    // refused. Coins are deducted only when the item was stored.
    if (ItemTable.types[itemIndex] < 8) {
      flag = addToBag(itemIndex);
    }
    else if (ItemTable.types[itemIndex] == 8) {
      flag = addConsumable(itemIndex, 1);
    }
    if (flag) {
      coins -= ItemTable.value[itemIndex];
    }
    return flag;
  }

  public static void collectIncome() {

    // Stops at the first match, since addConsumable keeps each id in one entry.
    int idx = -1;
    for (int i = 0; i < consumableCount; i++) {
      if (consumableIds[i] == 40) {
        idx = i;
        break;
      }
    }
    if (idx != -1) {
      // The count is read first because removeOneConsumable lowers the amount on each pass. idx
      // stays valid because the entry is removed only on the last pass. Three units add three
      // times the item's value.
      int count = consumableAmounts[idx];
      for (int i = 0; i < count; i++) {
        coins += ItemTable.value[40];
        removeOneConsumable(idx);
      }
    }
  }
}
