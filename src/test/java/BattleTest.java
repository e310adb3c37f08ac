/*
 * Drives whole battles by keys and checks them through the game's static fields: the wolf
 * encounter on map 5, the party's menu choices, the played-out turns, a win's payout, a defeat and
 * the ambush's ingots. Each test builds a party or new game with FieldTest, walks into a battle,
 * then presses keys directly or loops with fight and play, which send keys or frames until a fight
 * phase or the state changes. State 7 is what every test reads as a running battle, with
 * fightPhase 1 the choice step and 8 its end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs of the battles: encounters, the party's choices, the turns, win, defeat, the ingot. */
public class BattleTest {

    /** From map 0's exit, into map 5 and right into the snow wolf: the battle on stage 90. */
    static void toWolf(Game g) {
        FieldTest.exitRight(g);
        g.hold(Game.RIGHT, 60);
        g.advance();
        // Up to 60 frames walking right on map 5 meet the wolf, and advance plays the encounter
        // script until the battle has control.
        assertEquals(7, g.i("state"));
    }

    static Object member(Game g, int i) {
        return ((Object[]) g.get("GameCanvas", "partyMembers"))[i];
    }

    static int sum(Game g, Object[] sprites, String field) {
        int total = 0;
        for (Object s : sprites) total += (Integer) g.field(s, field);
        return total;
    }

    /** Waits while the actions play (fight phases 6 and 7). */
    static void play(Game g) {
        // The 2000-frame cap ends the wait even if phases 6 and 7 never end; any state other than
        // 7 ends it at once.
        for (int n = 0; n < 2000 && g.i("state") == 7 && (g.i("fightPhase") == 6 || g.i("fightPhase") == 7); n++) {
            g.frame();
        }
    }

    /** Every standing member attacks the first monster, round after round, until the end. */
    static void fight(Game g) {
        // The loop stops when the state leaves 7 or the phase reaches 8; keys are sent only in
        // phase 1, and every other phase is left to play.
        while (g.i("state") == 7 && g.i("fightPhase") != 8) {
            if (g.i("fightPhase") == 1) {
                g.keys('5', '5', '5');
            }
            play(g);
        }
        g.frames(2);
    }

    @Test
    public void touchingTheWolfLinesUpPartyAndMonsters() {
        Game g = FieldTest.party();
        toWolf(g);
        assertEquals(90, g.stage());
        assertEquals(1, g.i("fightPhase"));
        Object[] party = (Object[]) g.get("GameCanvas", "partyMembers");
        assertEquals(3, party.length);
        // Positions are fixed point with 8 fraction bits: member i stands at x pixel (1+2i)*22, so
        // 22, 66 and 110, on row 144; the monsters use the same columns on row 64.
        for (int i = 0; i < 3; i++) {
            assertEquals(144 << 8, g.field(party[i], "posY"));
            assertEquals((1 + 2 * i) * 22 << 8, g.field(party[i], "posX"));
        }
        Object[] monsters = g.sprites();
        assertEquals(3, monsters.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(64 << 8, g.field(monsters[i], "posY"));
            assertEquals((1 + 2 * i) * 22 << 8, g.field(monsters[i], "posX"));
            int level = (Integer) g.field(monsters[i], "level");
            assertTrue(level >= 2 && level <= 3);
        }
        // The first two monsters share one image object, not just equal images.
        assertSame(g.field(monsters[0], "image"), g.field(monsters[1], "image"));
    }

    @Test
    public void thePartyChoosesAttackRestItemsSkillsAndEquipment() {
        Game g = FieldTest.party();
        toWolf(g);
        // Two presses of 6 move the target cursor from 0 to 2 and 4 moves it back; another 4 and 5
        // pick index 0 and open phase 2.
        g.keys('6', '6');
        assertEquals(2, g.i("cursorIndex"));
        g.key('4');
        assertEquals(1, g.i("cursorIndex"));
        g.keys('4', '5');
        assertEquals(2, g.i("fightPhase"));
        // From its starting value, 8 gives actionChoice 4 and a second 8 wraps it to 1; then 4
        // gives 3 and 6 gives 4, and the left soft key returns to phase 1.
        g.key('8');
        assertEquals(4, g.i("actionChoice"));
        g.key('8');
        assertEquals(1, g.i("actionChoice"));
        g.key('4');
        assertEquals(3, g.i("actionChoice"));
        g.key('6');
        assertEquals(4, g.i("actionChoice"));
        g.key(Game.LEFT_SOFT);
        assertEquals(1, g.i("fightPhase"));

        // the hero: 劈砍 needs a 刀; he takes 木刀 in battle, then strikes one wolf
        g.keys('5', '4', '5');
        assertEquals(4, g.i("fightPhase"));
        g.key('5');
        assertEquals("大青山没有装备刀", g.message());
        g.keys('5', Game.LEFT_SOFT, '6', '5');
        assertEquals(10, g.i("fightPhase"));
        g.key('5');
        assertEquals("装备木刀", g.message());
        g.keys('5', '4', '5', '5');
        assertEquals(5, g.i("fightPhase"));
        g.key('6');
        assertEquals(1, g.i("mapCursor"));
        g.key('5');
        assertEquals(1, g.i("cursorIndex"));

        // the girl: no equipment, too little energy for 圣光, then 雷暴 on every wolf
        g.keys('5', '6', '5');
        assertEquals("绿儿不能使用任何装备", g.message());
        g.keys('5', '4', '5', '2', '5');
        assertEquals("魔法不足", g.message());
        g.keys('5', '2', '2', '2', '2', '2', '2', '5');
        assertEquals(2, g.i("cursorIndex"));

        // the mage: a 草药 for the girl
        int herbs = ((int[]) g.get("Player2", "consumableAmounts"))[0];
        g.keys('5', '6', '6', '5');
        assertEquals(3, g.i("fightPhase"));
        g.key('5');
        assertEquals(9, g.i("fightPhase"));
        g.keys('6', '6', '5');
        assertEquals(herbs - 1, ((int[]) g.get("Player2", "consumableAmounts"))[0]);
        assertEquals(6, g.i("fightPhase"));
        // battleOrder keeps the choices in party order: the hero's strike, the girl's skill with a
        // null target since it hits every wolf, and the mage's item aimed at party member 1, the
        // girl.
        Object[] order = (Object[]) g.get("GameCanvas", "battleOrder");
        assertEquals(2009, g.field(order[0], "action"));
        assertEquals(2002, g.field(order[1], "action"));
        assertNull(g.field(order[1], "target"));
        assertEquals(1013, g.field(order[2], "action"));
        assertSame(member(g, 1), g.field(order[2], "target"));
    }

    @Test
    public void actionsLandThenTheMonstersStrikeBack() {
        Game g = FieldTest.party();
        toWolf(g);
        Object[] monsters = g.sprites();
        int monstersHp = sum(g, monsters, "hp");
        Object[] party = {g.get("GameCanvas", "mainHero"), g.get("GameCanvas", "girlHero"), g.get("GameCanvas", "mageHero")};
        int partyHp = sum(g, party, "hp");
        // Nine presses of 5 take all three members through their default choices and start phase
        // 6.
        g.keys('5', '5', '5', '5', '5', '5', '5', '5', '5');
        assertEquals(6, g.i("fightPhase"));
        while (g.i("fightPhase") == 6) {
            g.frame();
        }
        assertTrue(sum(g, monsters, "hp") < monstersHp);
        assertEquals(0, g.i("cursorIndex"));
        // The party's hp is checked only when phase 7, the monsters' turn, follows phase 6.
        if (g.i("fightPhase") == 7) {
            play(g);
            assertTrue(sum(g, party, "hp") < partyHp);
        }
    }

    @Test
    public void aWinPaysOutAndTheWolfIsGone() throws Exception {
        Game g = FieldTest.party();
        Object mage = g.get("GameCanvas", "mageHero");
        // The mage's exp is set one below nextLevelExp, so any experience from the win lifts him a
        // level, to 11 as checked at the end.
        mage.getClass().getField("exp").setInt(mage, (Integer) g.field(mage, "nextLevelExp") - 1);
        int coins = g.player("coins");
        FieldTest.exitRight(g);
        g.hold(Game.RIGHT, 60);
        // The position before the encounter is kept to show that the win returns the hero to the
        // same spot on map 5, with no sprites left there.
        int x = g.heroInt("posX"), y = g.heroInt("posY");
        g.advance();
        fight(g);
        assertEquals(8, g.i("state"));
        assertEquals("战斗胜利", g.message().substring(0, 4));
        assertTrue(g.message().contains("艾米获得"));
        g.key('5');
        assertEquals("艾米升至第11级", g.message());
        g.key('5');
        int gained = g.player("coins") - coins;
        assertEquals("得到" + gained + "个银币", g.message());
        g.key('5');
        assertTrue(g.message().matches("得到[12]个(草药|大还丹)"));
        g.advance();
        assertEquals(1, g.i("state"));
        assertEquals(5, g.stage());
        assertEquals(x, g.heroInt("posX"));
        assertEquals(y, g.heroInt("posY"));
        assertEquals(0, g.sprites().length);
        assertEquals(11, g.field(mage, "level"));
    }

    @Test
    public void aDefeatEndsAtTheTitle() {
        // Without the elder's gifts the hero fights alone, and the battle ends in defeat and then
        // at the title, state 4.
        Game g = Game.newGame();
        FieldTest.exitRight(g);
        g.hold(Game.RIGHT, 60);
        g.advance();
        assertEquals(1, ((Object[]) g.get("GameCanvas", "partyMembers")).length);
        fight(g);
        assertEquals("战斗失败", g.message());
        g.key('5');
        g.frames(3);
        assertEquals(4, g.i("state"));
    }

    @Test
    public void theAmbushDropsIngotsThatTheElderCashes() {
        Game g = FieldTest.party();
        FieldTest.exitRight(g);
        // Going up 16 frames before walking right meets the ambush on stage 91, with two monsters
        // instead of the wolf.
        g.hold(Game.UP, 16);
        g.hold(Game.RIGHT, 30);
        g.advance();
        assertEquals(7, g.i("state"));
        assertEquals(91, g.stage());
        assertEquals(2, g.sprites().length);
        fight(g);
        // Messages are closed with 5 until the one naming 银锭; its third character, after 得到, is
        // the ingot count.
        while (!g.message().contains("银锭")) {
            g.key('5');
        }
        int ingots = Integer.parseInt(g.message().substring(2, 3));
        g.advance();
        assertEquals(5, g.stage());
        int[] ids = (int[]) g.get("Player2", "consumableIds");
        // The newest consumable kind, at index consumableCount - 1, must be id 40 after the drop.
        assertEquals(40, ids[g.player("consumableCount") - 1]);

        int coins = g.player("coins");
        // Back through map 5's left exit to map 0, then left and up to the elder, whose talk
        // cashes the ingots.
        g.hold(Game.LEFT, 6);
        FieldTest.downTo(g, 248);
        g.hold(Game.LEFT, 30);
        g.advance();
        g.hold(Game.LEFT, 33);
        FieldTest.toElder(g);
        g.key('5');
        g.advance();
        // Each ingot pays 50 coins, so two add 100; afterwards the last consumable kind is no
        // longer id 40.
        assertEquals(coins + 50 * ingots, g.player("coins"));
        assertNotEquals(40, ((int[]) g.get("Player2", "consumableIds"))[g.player("consumableCount") - 1]);
    }
}
