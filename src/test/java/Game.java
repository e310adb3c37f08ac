import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator (headless, in this JVM) and drives it with keys.
 * The game's classes live in MicroEmulator's MIDlet class loader, so their statics are read by
 * reflection.
 */
public class Game {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public final MIDlet midlet;
    public final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    private static Game current;

    /** Starts with no record stores: a first start on the phone. */
    public static Game start() {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts again with the record stores that earlier starts left under user.home. */
    @SuppressWarnings("deprecation")
    public static Game restart() {
        for (int tries = 1; ; tries++) {
            // The game thread of an earlier start never ends by itself and would slow this one down.
            if (current != null) {
                ((Thread) current.get("GameCanvas", "gameThread")).stop();
            }
            Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "RPG"});
            current = new Game(MIDletBridge.getCurrentMIDlet());
            // Now and then MicroEmulator runs the game thread before it has set the MIDlet up and
            // never calls sizeChanged, so the screen stays 0 wide. Such a start is made again.
            long end = System.currentTimeMillis() + 3000;
            while (current.i("screenWidth") == 0 && System.currentTimeMillis() < end) {
                sleep(20);
            }
            if (current.i("screenWidth") != 0 || tries == 3) {
                return current;
            }
        }
    }

    /** Starts the game and waits for the title menu (state 4). */
    public static Game title() {
        Game game = start();
        game.waitFor("state", 4);
        return game;
    }

    public Object get(String cls, String field) {
        try {
            Field f = loader.loadClass(cls).getField(field);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object field(Object obj, String field) {
        try {
            return obj.getClass().getField(field).get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int i(String field) {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    public Object canvas() {
        return get("GameCanvas", "instance");
    }

    private void send(String method, int code) {
        try {
            canvas().getClass().getMethod(method, int.class).invoke(canvas(), code);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key and waits until the game loop has taken it at the start of a frame. */
    private void press(int code) {
        send("keyPressed", code);
        long end = System.currentTimeMillis() + 10000;
        while (i("pendingKeys") != 0 && System.currentTimeMillis() < end) {
            sleep(2);
        }
    }

    /**
     * Presses and releases a key, then waits until the frame that read it has ended, and the next
     * one too: a script that the key starts runs in the next frame.
     */
    public void key(int code) {
        press(code);
        send("keyReleased", code);
        frames(2);
    }

    /** Waits for one whole frame: key 1 sets a bit that no state reads. */
    public void frame() {
        press('1');
        send("keyReleased", '1');
    }

    public void frames(int n) {
        for (int k = 0; k < n; k++) frame();
    }

    public void keys(int... codes) {
        for (int code : codes) key(code);
    }

    /** Holds a key down for the given number of frames, or until a script takes over. */
    public void hold(int code, int frames) {
        send("keyPressed", code);
        for (int n = 0; n < frames && i("state") == 1; n++) {
            frame();
        }
        send("keyReleased", code);
        frame();
    }

    /**
     * Lets a script run, pressing 5 on each speech bubble and message, until it hands control
     * back (state 1), opens a menu (phase 7) or leaves for another state.
     */
    public void advance() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int state = i("state");
            int phase = i("phase");
            if (state == 6 && (phase == 3 || phase == 5) || state == 8) {
                key('5');
            } else if (state == 2 || state == 6 && phase != 7) {
                frame();
            } else {
                return;
            }
        }
        throw new AssertionError("the script does not end");
    }

    /** New game from the title: plays the opening until the player walks on map 0. */
    public static Game newGame() {
        Game game = title();
        game.key('5');
        game.advance();
        game.waitFor("state", 1);
        return game;
    }

    public Object hero() {
        return get("GameCanvas", "activeHero");
    }

    public int heroInt(String field) {
        return ((Number) field(hero(), field)).intValue();
    }

    public Object[] sprites() {
        return (Object[]) field(get("GameCanvas", "currentMap"), "sprites");
    }

    public int stage() {
        return ((Number) field(get("GameCanvas", "currentMap"), "stageId")).intValue();
    }

    public int player(String field) {
        return ((Number) get("Player2", field)).intValue();
    }

    public void waitFor(String field, int value) {
        long end = System.currentTimeMillis() + 10000;
        while (i(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stays " + i(field) + ", expected " + value);
            }
            sleep(20);
        }
    }

    /** The lines of the message box as one string. */
    public String message() {
        return message("messageBox");
    }

    /** The lines of a Bubble of GameCanvas as one string. */
    public String message(String bubble) {
        String[] lines = (String[]) field(get("GameCanvas", bubble), "lines");
        if (lines == null) {
            // setText clears the lines while it wraps a new text in the running frame: wait for it
            frame();
            lines = (String[]) field(get("GameCanvas", bubble), "lines");
        }
        return lines == null ? null : String.join("", lines);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
