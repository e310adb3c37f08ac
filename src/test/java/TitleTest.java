/*
 * Checks the title screen by keys: the splash (state 3) gives way to the title menu (state 4),
 * whose six entries wrap, and each entry's screen returns to it. The menu cursor is kept across
 * those screens, so tests reach later entries by counting on from where the last one left it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs of the title screen: its menu, help and about, load without a save, settings, exit. */
public class TitleTest {

    @Test
    public void splashThenTitleMenuWrapsBothWays() {
        Game g = Game.start();
        assertEquals(3, g.i("state"));
        g.waitFor("state", 4);
        assertEquals(0, g.i("menuCursor"));
        // 4 from entry 0 wraps to 5, and 6 wraps back to 0.
        g.key('4');
        assertEquals(5, g.i("menuCursor"));
        g.key('6');
        assertEquals(0, g.i("menuCursor"));
        g.keys('6', '6');
        assertEquals(2, g.i("menuCursor"));
    }

    @Test
    public void helpAndAboutReturnWithFiveOrRightSoftKey() throws Exception {
        Game g = Game.title();
        g.keys('6', '6', '5');
        assertEquals(8, g.i("state"));
        assertTrue(g.message().startsWith("方向键或2468键控制行走"));
        g.key('5');
        assertEquals(4, g.i("state"));
        // The cursor is still on 2, so two more 6s reach entry 4.
        g.keys('6', '6', '5');
        assertEquals(8, g.i("state"));
        Object box = g.get("GameCanvas", "messageBox");
        String[] lines = (String[]) g.field(box, "lines");
        assertEquals("阿明修改", lines[0]);
        assertEquals(10, lines.length);
        // a text of more than ten lines keeps them all: at a pixel or more a character, a line
        // holds at most maxWidth of them, whatever the installed font
        int maxWidth = ((Number) g.field(box, "maxWidth")).intValue();
        // 10 * maxWidth + 1 characters cannot fit in ten lines of at most maxWidth each, so the
        // box must keep an eleventh line.
        String text = new String(new char[10 * maxWidth + 1]).replace('\0', '雪');
        box.getClass().getMethod("setText", String.class).invoke(box, text);
        assertEquals(text, g.message());
        assertTrue(((String[]) g.field(box, "lines")).length > 10);
        g.key(Game.RIGHT_SOFT);
        assertEquals(4, g.i("state"));
    }

    @Test
    public void loadWithoutSaveSaysSo() {
        Game g = Game.title();
        g.keys('6', '5');
        assertEquals(8, g.i("state"));
        assertEquals("没有存档", g.message());
        g.key('5');
        assertEquals(4, g.i("state"));
    }

    @Test
    public void settingsToggleMusicAndSound() {
        Game g = Game.title();
        // Three presses of 4 go from entry 0 round to entry 3, settings; 5 toggles the entry under
        // settingCursor.
        g.keys('4', '4', '4', '5');
        assertEquals(10, g.i("state"));
        assertEquals(0, g.i("settingCursor"));
        g.key('5');
        assertEquals(false, g.get("SoundPlayer", "musicOn"));
        g.key('8');
        assertEquals(1, g.i("settingCursor"));
        g.key('5');
        Game.sleep(500);
        assertEquals(false, g.get("SoundPlayer", "soundOn"));
        g.key('2');
        g.key('5');
        assertEquals(true, g.get("SoundPlayer", "musicOn"));
        assertEquals(false, g.get("SoundPlayer", "soundOn"));
        g.key(Game.LEFT_SOFT);
        assertEquals(4, g.i("state"));
    }

    @Test
    public void exitSavesTheFlagsForTheNextStart() throws Exception {
        Game g = Game.title();
        g.keys('4', '4', '4', '5', '5', Game.LEFT_SOFT);
        assertEquals(false, g.get("SoundPlayer", "musicOn"));
        // From entry 3 two 6s reach entry 5, exit; the loop waits up to 5 seconds for
        // MicroEmulator to drop this MIDlet.
        g.keys('6', '6', '5');
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == g.midlet && System.currentTimeMillis() < end) {
            Game.sleep(20);
        }
        assertNotSame(g.midlet, MIDletBridge.getCurrentMIDlet());
        Game next = Game.restart();
        next.waitFor("state", 4);
        // A restart reads the saved flags back: music off, sound on.
        assertEquals(false, next.get("SoundPlayer", "musicOn"));
        assertEquals(true, next.get("SoundPlayer", "soundOn"));
    }
}
