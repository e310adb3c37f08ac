/*
 * Checks the field by keys and reflection: the opening, walking and the camera, the elder's
 * branching talk, the exits between map 0 and map 5, the field menu, the quit prompt, saving and
 * loading. The helpers toElder, downTo, exitRight, gifts and party are walks and talks that these
 * tests, BattleTest and ShopTest chain together, each assuming the hero stands where the opening
 * or the previous helper left him. State 1 is walking on the field; state 6 is a script, with
 * phase 3 a speech bubble, 5 a message and 7 a menu.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Jobs of the field: new game, walking, talking, exits, the field menu, quitting, save and load. */
public class FieldTest {

    @Test
    public void newGamePlaysTheOpeningThenThePlayerWalksOnMapZero() {
        Game g = Game.title();
        g.key('5');
        boolean spoke = false;
        boolean told = false;
        // 5 is pressed only on bubbles and messages while other script frames just pass, and both
        // flags must be set before the walk begins.
        while (g.i("state") != 1) {
            if (g.i("state") == 6 && g.i("phase") == 3) {
                spoke = true;
                g.key('5');
            } else if (g.i("state") == 6 && g.i("phase") == 5) {
                told = true;
                g.key('5');
            } else {
                g.frame();
            }
        }
        assertTrue(spoke && told);
        assertEquals(0, g.stage());
        assertEquals("小角村", g.field(g.get("GameCanvas", "currentMap"), "stageName"));
        assertTrue(((Integer) g.field(g.get("GameCanvas", "currentMap"), "elapsed")) >= 36);
        assertEquals(5, g.sprites().length);
        // 6*22 << 8 is pixel 132 in the 8-bit fixed point of posX.
        assertEquals(6 * 22 << 8, g.heroInt("posX"));
    }

    @Test
    public void walkingStopsAtWallsWithTheCameraWhileOthersWander() {
        Game g = Game.newGame();
        Object level = g.field(g.get("GameCanvas", "currentMap"), "level");
        // The camera starts 44 pixels in; walking left to pixel 22 scrolls it to 0 and leaves the
        // hero facing direction 2.
        assertEquals(44 << 8, g.field(level, "scrollX"));
        Object child = g.sprites()[1];
        Object villager = g.sprites()[2];
        int childX = (Integer) g.field(child, "posX"), childY = (Integer) g.field(child, "posY");
        int villagerX = (Integer) g.field(villager, "posX");
        g.hold(Game.LEFT, 40);
        assertEquals(22 << 8, g.heroInt("posX"));
        assertEquals(2, g.heroInt("direction"));
        assertEquals(0, g.field(level, "scrollX"));
        g.hold('8', 10);
        assertTrue(g.heroInt("posY") > 192 << 8);
        // Waits up to 300 frames while the villager's x is unchanged or the child has moved on
        // neither axis; joining x and y into one string below lets a move on either axis count.
        for (int n = 0; n < 300 && ((Integer) g.field(villager, "posX") == villagerX
                || (Integer) g.field(child, "posX") == childX && (Integer) g.field(child, "posY") == childY); n++) {
            g.frame();
        }
        assertNotEquals(villagerX, g.field(villager, "posX"));
        assertNotEquals(childX + "," + childY, g.field(child, "posX") + "," + g.field(child, "posY"));
    }

    /**
     * Walks up from the opening's end until the elder stops the hero, facing him. A wandering
     * villager can stand in the way for a while, so it walks on until the hero is past row 6.
     */
    static void toElder(Game g) {
        // At most five 60-frame walks: the first always runs, later ones only while the hero is
        // below pixel 96 and the field still has control.
        for (int n = 0; n < 5 && g.i("state") == 1 && (n == 0 || g.heroInt("posY") > 96 << 8); n++) {
            g.hold(Game.UP, 60);
        }
    }

    @Test
    public void talkingToTheElderBranchesOnTheMenuAndTheFlag() {
        Game g = Game.newGame();
        toElder(g);
        Object elder = g.sprites()[0];
        // One frame after 5 the elder's bubble shows 村长 as its tip and his effect is 1; it returns
        // to 0 when the talk ends.
        g.key('5');
        g.frame();
        assertEquals(3, g.i("phase"));
        assertEquals("村长", g.field(g.get("GameCanvas", "transitionPanel"), "tip"));
        assertEquals(1, g.field(elder, "effect"));
        g.key('5');
        assertEquals(7, g.i("phase"));
        // The menu's second entry ends the first talk without gifts, so coins stay 0; a second
        // talk taking the first entry gives them.
        g.keys('8', '5');
        g.advance();
        assertEquals(1, g.i("state"));
        assertEquals(0, g.player("coins"));
        assertEquals(0, g.field(elder, "effect"));

        g.key('5');
        g.advance();
        assertEquals(7, g.i("phase"));
        g.key('5');
        g.advance();
        assertEquals(1, g.i("state"));
        assertEquals(500, g.player("coins"));
        assertEquals(4, g.player("bagCount"));
        assertEquals(2, g.player("consumableCount"));
        assertEquals(1, g.i("partySize"));
        assertEquals(1, g.heroInt("skillCount"));

        // A third talk raises partySize to 2 and the player phase to 1, with no more coins.
        g.key('5');
        g.advance();
        assertEquals(2, g.i("partySize"));
        assertEquals(1, g.player("phase"));
        assertEquals(500, g.player("coins"));
    }

    /** Walks down to pixel row y (vertical steps are 744 units, about 2.9 pixels). */
    static void downTo(Game g, int y) {
        // Worked number: from pixel 240 to 248 is 2048/744 + 1 = 3 frames; the +1 makes up for the
        // truncating division.
        g.hold(Game.DOWN, ((y << 8) - g.heroInt("posY")) / 744 + 1);
    }

    /** Walks right into the exit on rows 15 and 16 and lets ckway load the next map. */
    static void exitRight(Game g) {
        downTo(g, 248);
        g.hold(Game.RIGHT, 60);
        g.advance();
    }

    @Test
    public void exitsJoinTheMapsAndTheLedgeWaitsForTheHop() {
        Game g = Game.newGame();
        gifts(g);
        assertEquals(1, g.i("partySize"));
        exitRight(g);
        assertEquals(5, g.stage());
        assertEquals("雪原", g.field(g.get("GameCanvas", "currentMap"), "stageName"));
        assertEquals(1, g.i("state"));
        // Map 5 is entered at pixel (22, 240); walking up stops at 144 while player phase is 0,
        // and once the elder's talk sets it to 1 the same walk goes above 128.
        assertEquals(22 << 8, g.heroInt("posX"));
        assertEquals(240 << 8, g.heroInt("posY"));
        assertNotNull(g.get("GameCanvas", "snowEffect"));
        g.hold(Game.UP, 60);
        assertEquals(144 << 8, g.heroInt("posY"));

        downTo(g, 248);
        g.hold(Game.LEFT, 10);
        g.advance();
        assertEquals(0, g.stage());
        assertNull(g.get("GameCanvas", "snowEffect"));
        // The left exit of map 5 returns to map 0 at x pixel 264 and drops the snow effect; 33
        // frames left then put toElder's walk on the elder's path.
        assertEquals(264 << 8, g.heroInt("posX"));
        g.hold(Game.LEFT, 33);
        toElder(g);
        g.key('5');
        g.advance();
        assertEquals(1, g.player("phase"));
        exitRight(g);
        assertEquals(5, g.stage());
        g.hold(Game.UP, 60);
        assertTrue(g.heroInt("posY") < 128 << 8);
    }

    /** Walks to the elder and answers 帮忙 on the first visit: coins, items, the girl, a skill. */
    static void gifts(Game g) {
        toElder(g);
        // Three presses of 5 take the first menu entry, 帮忙, and advance plays the rest of the
        // talk.
        g.keys('5', '5', '5');
        g.advance();
    }

    /** New game, then the elder's gifts and the mage: a party of three with a bag of four. */
    static Game party() {
        Game g = Game.newGame();
        gifts(g);
        // One more talk with the elder brings in the mage.
        g.key('5');
        g.advance();
        return g;
    }

    @Test
    public void fieldMenuShowsStatusEquipsUsesSavesAndQuits() throws Exception {
        Game g = party();
        Object main = g.get("GameCanvas", "mainHero");
        // The right soft key opens the field menu, state 5; its status view, subState 1, cycles
        // the active hero with 6 and 4 in the order main, girl, mage, wrapping both ways.
        g.key(Game.RIGHT_SOFT);
        assertEquals(5, g.i("state"));
        g.key('5');
        assertEquals(1, g.i("subState"));
        g.key('6');
        assertSame(g.get("GameCanvas", "girlHero"), g.hero());
        g.key('6');
        assertSame(g.get("GameCanvas", "mageHero"), g.hero());
        g.key('6');
        assertSame(main, g.hero());
        g.key('4');
        assertSame(g.get("GameCanvas", "mageHero"), g.hero());
        g.key(Game.RIGHT_SOFT);
        assertEquals(0, g.i("subState"));

        g.keys('8', '5');
        assertEquals(2, g.i("subState"));
        // In the equipment view 木刀 sets weapon 0, equipping it again is refused, 短剑 replaces it,
        // and 长剑 is refused below level 5, so weapon stays 3.
        g.key('5');
        assertEquals("装备木刀", g.message());
        g.key('5');
        assertEquals(0, g.heroInt("weapon"));
        g.key('5');
        assertEquals("已经装备了木刀", g.message());
        g.keys('5', '8', '5');
        assertEquals("装备短剑  卸下木刀", g.message());
        g.keys('5', '8', '5');
        assertEquals("长剑需要等级5", g.message());
        assertEquals(3, g.heroInt("weapon"));
        g.keys('5', Game.LEFT_SOFT);
        g.frames(10);
        assertEquals(0, g.i("subState"));

        // hp is forced to 1 by reflection so the herb's effect shows: the herb count drops to 2
        // and hp reaches 10.
        main.getClass().getField("hp").setInt(main, 1);
        g.keys('8', '5');
        assertEquals(3, g.i("subState"));
        g.key('5');
        assertEquals(2, ((int[]) g.get("Player2", "consumableAmounts"))[0]);
        assertEquals(10, g.heroInt("hp"));
        g.key(Game.LEFT_SOFT);
        g.frames(10);

        g.keys('8', '5');
        assertEquals("存档成功", g.message());
        g.key('5');
        assertEquals(1, g.i("state"));
        // The field menu's fifth entry opens settings, state 10, and the left soft key comes back
        // to the menu, where the sixth entry quits to the title, state 4.
        g.keys(Game.RIGHT_SOFT, '8', '8', '8', '8', '5');
        assertEquals(10, g.i("state"));
        g.key(Game.LEFT_SOFT);
        assertEquals(5, g.i("state"));
        g.keys('8', '5');
        assertEquals(5, g.i("subState"));
        g.key('5');
        assertEquals(4, g.i("state"));
    }

    @Test
    public void leftSoftKeyAsksBeforeEndingTheGame() {
        Game g = Game.newGame();
        g.key(Game.LEFT_SOFT);
        // The left soft key asks first, in state 20; the second answer returns to the field and
        // the first one ends at the title.
        assertEquals(20, g.i("state"));
        assertEquals("结束游戏吗？", g.field(g.get("GameCanvas", "confirmMenu"), "title"));
        g.keys('8', '5');
        assertEquals(1, g.i("state"));
        g.keys(Game.LEFT_SOFT, '5');
        assertEquals(4, g.i("state"));
    }

    @Test
    public void loadingASaveBringsBackTheWorldAsItWas() {
        Game g = Game.newGame();
        gifts(g);
        // a folder in place of the save's record store file: the save can't be written
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/rs.rs");
        assertTrue(store.delete() && store.mkdir());
        g.keys(Game.RIGHT_SOFT, '8', '8', '8', '5');
        assertEquals("存档失败", g.message());
        g.key('5');
        assertTrue(store.delete());
        g.keys(Game.RIGHT_SOFT, '8', '8', '8', '5', '5');
        assertEquals(1, g.i("state"));
        int x = g.heroInt("posX"), y = g.heroInt("posY");

        // restart keeps the record stores, so loading from the title's second entry must bring
        // back the position, gifts, flags, story counter and sprites.
        Game next = Game.restart();
        next.waitFor("state", 4);
        next.keys('6', '5');
        assertEquals(1, next.i("state"));
        assertEquals(0, next.stage());
        assertEquals(x, next.heroInt("posX"));
        assertEquals(y, next.heroInt("posY"));
        assertEquals(1, next.i("partySize"));
        assertEquals(500, next.player("coins"));
        assertEquals(4, next.player("bagCount"));
        assertEquals(2, next.player("consumableCount"));
        assertEquals(1, ((byte[]) next.get("GameCanvas", "flagBytes"))[0]);
        assertEquals(1, next.i("storyCounter"));
        assertEquals(5, next.sprites().length);
        assertNull(next.get("GameCanvas", "snowEffect"));
    }
}
