/**
 * Holds the item catalogue as parallel static arrays indexed by item id, so one index reads a
 * whole item across every array. allocate must run first, because each define method writes into
 * the arrays it creates, and calling it again discards all earlier entries. Equipment keeps its
 * stats in atk, def and spd, armor keeps them in the bonus arrays, and recovery items use only the
 * restore arrays. diffStats compares two entries so a caller can show what swapping one item for
 * another changes.
 */
public final class ItemTable {

    public static byte[] types;
    public static String[] names;
    public static short[] atk;
    public static short[] atkBonus;
    public static short[] def;
    public static short[] defBonus;
    public static short[] spd;
    public static short[] spdBonus;
    public static short[] weight;
    public static short[] value;
    public static short[] hpRestore;
    public static short[] energyRestore;
    
    private ItemTable() {	
    }

    public static void allocate(int numItems) {
        types = new byte[numItems];
        names = new String[numItems];
        atk = new short[numItems];
        atkBonus = new short[numItems];
        def = new short[numItems];
        defBonus = new short[numItems];
        spd = new short[numItems];
        spdBonus = new short[numItems];
        weight = new short[numItems];
        value = new short[numItems];
        hpRestore = new short[numItems];
        energyRestore = new short[numItems];
    }

    /**
     * Writes the three stat parameters into the base arrays atk, def and spd and zeroes the bonus
     * and restore slots, so each index is fully overwritten whatever it held before.
     */
    public static void defineEquipment(int index, byte type, String name,
            short atkBonus, short defBonus, short spdBonus, short weight, short value) {
        ItemTable.types[index] = type;
        ItemTable.names[index] = name;
        ItemTable.atk[index] = atkBonus;
        ItemTable.atkBonus[index] = 0;
        ItemTable.def[index] = defBonus;
        ItemTable.defBonus[index] = 0;
        ItemTable.spd[index] = spdBonus;
        ItemTable.spdBonus[index] = 0;
        ItemTable.weight[index] = weight;
        ItemTable.value[index] = value;
        ItemTable.hpRestore[index] = 0;
        ItemTable.energyRestore[index] = 0;
    }

    /**
     * Mirror of defineEquipment: the same parameters land in the bonus arrays, while the base
     * stats and restore amounts are zeroed.
     */
    public static void defineArmor(int index, byte type, String name,
            short atkBonus, short defBonus, short spdBonus, short weight, short value) {
        types[index] = type;
        names[index] = name;
        atk[index] = 0;
        ItemTable.atkBonus[index] = atkBonus;
        def[index] = 0;
        ItemTable.defBonus[index] = defBonus;
        spd[index] = 0;
        ItemTable.spdBonus[index] = spdBonus;
        ItemTable.weight[index] = weight;
        ItemTable.value[index] = value;
        ItemTable.hpRestore[index] = 0;
        ItemTable.energyRestore[index] = 0;
    }

    /**
     * Fixes the type to 8 and stores only value and the two restore amounts, which
     * Sprite.applyItem adds to hp and energy.
     */
    public static void defineRecovery(int index, String name, short hp, short energy, short value) {
        types[index] = 8;
        names[index] = name;
        atk[index] = 0;
        atkBonus[index] = 0;
        def[index] = 0;
        defBonus[index] = 0;
        spd[index] = 0;
        spdBonus[index] = 0;
        weight[index] = 0;
        ItemTable.value[index] = value;
        hpRestore[index] = hp;
        energyRestore[index] = energy;
    }

    /**
     * Returns six differences in the order atk, atkBonus, def, defBonus, spd, spdBonus. A
     * previousIndex of -1 means nothing was held, so the current item's stats come back unchanged.
     * Example: atk 5 before and 8 after gives diff[0] = 3.
     */
    public static int[] diffStats(int previousIndex, int currentIndex) {
        int[] diff = new int[6];
        if (previousIndex != -1) {
            diff[0] = atk[currentIndex] - atk[previousIndex];
            diff[1] = atkBonus[currentIndex] - atkBonus[previousIndex];
            diff[2] = def[currentIndex] - def[previousIndex];
            diff[3] = defBonus[currentIndex] - defBonus[previousIndex];
            diff[4] = spd[currentIndex] - spd[previousIndex];
            diff[5] = spdBonus[currentIndex] - spdBonus[previousIndex];
        } else {
            diff[0] = atk[currentIndex];
            diff[1] = atkBonus[currentIndex];
            diff[2] = def[currentIndex];
            diff[3] = defBonus[currentIndex];
            diff[4] = spd[currentIndex];
            diff[5] = spdBonus[currentIndex];
        }
        return diff;
    }
}
