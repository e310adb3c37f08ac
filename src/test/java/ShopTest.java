/*
 * Walks the hero to the merchant or the stranger on map 0 and checks their deals by the coin, bag
 * and consumable counts of Player2. toMerchant must come before merchant: the first leaves the
 * hero facing the merchant, the second talks and picks an entry of his menu, where 0 buys, 2 sells
 * and 3 is the paid offer.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs of the merchant and the stranger: buying, selling, the paid service, the code entry. */
public class ShopTest {

    /** From a spot on pixel row 192 or above, walks to the merchant and faces him. */
    static void toMerchant(Game g) {
        FieldTest.downTo(g, 192);
        g.hold(Game.LEFT, 22);
        g.hold(Game.UP, 30);
    }

    /** Talks to the merchant and picks menu entry n. */
    static void merchant(Game g, int n) {
        g.key('5');
        g.advance();
        assertEquals(7, g.i("phase"));
        // Each 8 moves the menu cursor one entry down from the top.
        for (int k = 0; k < n; k++) g.key('8');
        g.key('5');
    }

    /** New game, the elder's 500 coins, then the merchant. */
    static Game customer() {
        Game g = Game.newGame();
        FieldTest.gifts(g);
        toMerchant(g);
        return g;
    }

    @Test
    public void buyingTakesTheCoinsAndStoresTheItem() throws Exception {
        Game g = customer();
        merchant(g, 0);
        assertEquals(8, g.i("phase"));
        g.key('5');
        assertEquals("购买木刀", g.message());
        // 木刀 costs 20: 500 coins become 480 and the bag grows from 4 to 5, while the herb below
        // raises consumableAmounts[0] to 4 and leaves bagCount alone.
        assertEquals(480, g.player("coins"));
        assertEquals(5, g.player("bagCount"));
        g.key('5');
        for (int k = 0; k < 13; k++) g.key('8');
        g.key('5');
        assertEquals("购买草药", g.message());
        assertEquals(4, ((int[]) g.get("Player2", "consumableAmounts"))[0]);
        assertEquals(5, g.player("bagCount"));
        // Seven presses of 2 go back up to 巨剑; afterwards coins are 170, too few for a second one.
        g.keys('5', '2', '2', '2', '2', '2', '2', '2', '5');
        assertEquals("购买巨剑", g.message());
        assertEquals(170, g.player("coins"));
        g.keys('5', '5');
        assertEquals("钱不够", g.message());
        assertEquals(170, g.player("coins"));
        assertEquals(6, g.player("bagCount"));
        // bagCount is forced to 100 so the bag counts as full: the purchase is refused and no
        // coins are taken.
        g.loader.loadClass("Player2").getField("bagCount").setInt(null, 100);
        g.keys('5', '2', '2', '2', '2', '2', '2', '5');
        assertEquals("装备已满", g.message());
        assertEquals(170, g.player("coins"));
        g.key('5');
        // eight kinds of consumables held: a new kind has no room either
        g.loader.loadClass("Player2").getField("consumableCount").setInt(null, 8);
        for (int k = 0; k < 15; k++) g.key('8');
        g.key('5');
        assertEquals(8, g.i("state"));
        assertEquals("装备已满", g.message());
        assertEquals(170, g.player("coins"));
        g.key('5');
        g.key(Game.LEFT_SOFT);
        g.advance();
        assertEquals(1, g.i("state"));
    }

    @Test
    public void sellingGivesHalfTheValue() {
        Game g = customer();
        merchant(g, 2);
        assertEquals(9, g.i("phase"));
        g.key('5');
        // Selling 木刀 pays half its price of 20; bagCount falls to 3 and the sell list holds 3
        // options.
        assertEquals("卖出木刀,得到10个银币", g.message());
        assertEquals(510, g.player("coins"));
        assertEquals(3, g.player("bagCount"));
        assertEquals(3, ((String[]) g.field(g.get("GameCanvas", "popupMenu"), "options")).length);
        g.keys('5', Game.LEFT_SOFT);
        g.advance();
        assertEquals(1, g.i("state"));
    }

    @Test
    public void theSpecialOfferNeedsTheCoins() {
        Game g = Game.newGame();
        toMerchant(g);
        // Without the gifts the offer gives nothing; after them it takes 100 of the 500 coins and
        // adds item 16 as the fifth bag entry.
        merchant(g, 3);
        g.advance();
        assertEquals(0, g.player("coins"));
        assertEquals(0, g.player("bagCount"));

        // Down to row 192 and right 22 frames reverses toMerchant's walk, so gifts can walk to the
        // elder from there.
        FieldTest.downTo(g, 192);
        g.hold(Game.RIGHT, 22);
        FieldTest.gifts(g);
        toMerchant(g);
        merchant(g, 3);
        g.advance();
        assertEquals(400, g.player("coins"));
        assertEquals(5, g.player("bagCount"));
        assertEquals(16, ((int[]) g.get("Player2", "bagItems"))[4]);
    }

    @Test
    public void theSerialNumberStaysAndAWrongCodeGivesNothing() {
        Game g = Game.newGame();
        g.hold(Game.RIGHT, 30);
        g.key('5');
        g.frame();
        int seed = g.i("codeSeed");
        assertTrue(seed >= 100000 && seed <= 999999);
        assertEquals("序列号为:" + seed, g.message("transitionPanel"));
        g.key('5');
        assertEquals(10, g.i("phase"));
        int[] digits = (int[]) g.get("GameCanvas", "codeDigits");
        // digits is the live array, so each read sees the last key: 8 counts digit 0 up to 1, and
        // two 2s count down through 0 and wrap to 9.
        g.key('8');
        assertEquals(1, digits[0]);
        g.keys('2', '2');
        assertEquals(9, digits[0]);
        g.key('4');
        // The digit cursor wraps too: 4 from digit 0 goes to 5, two 6s come round to 1, where 2
        // turns 0 into 9.
        assertEquals(5, g.i("cursorDigit"));
        g.keys('6', '6', '2');
        assertEquals(1, g.i("cursorDigit"));
        assertEquals(9, digits[1]);
        g.key('5');
        assertEquals("验证码错误", g.message());
        assertEquals(0, g.player("coins"));
        assertEquals(0, g.player("bagCount"));
        g.advance();
        assertEquals(1, g.i("state"));

        // A second talk shows the same seed; after saving, a restart and a load show it again, so
        // the seed is kept in the save.
        g.key('5');
        g.frame();
        assertEquals("序列号为:" + seed, g.message("transitionPanel"));
        g.keys('5', '5');
        g.advance();
        g.keys(Game.RIGHT_SOFT, '8', '8', '8', '5', '5');

        Game next = Game.restart();
        next.waitFor("state", 4);
        next.keys('6', '5');
        next.key('5');
        next.frame();
        assertEquals("序列号为:" + seed, next.message("transitionPanel"));
    }
}
