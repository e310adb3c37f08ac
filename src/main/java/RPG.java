/*
 * Serves as the MIDlet entry point: it shows the game canvas, starts the game thread, and on exit
 * saves the music and sound switches to the record store. Its static helpers translate raw key
 * codes into a common set of codes and Canvas game actions, and back again. Input code can then
 * compare keys without relying on each device's own numbering.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RPG extends MIDlet {

    public Display display = Display.getDisplay(this);
    public GameCanvas canvas = new GameCanvas(this);

    /**
     * The canvas field is initialised before this body runs. That lets the constructor show the
     * canvas and start the static GameCanvas.gameThread immediately, instead of in startApp.
     */
    public RPG() {
        display.setCurrent(canvas);
        GameCanvas.gameThread.start();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        RecordStore rs = null;
        try {
            // Byte 0 holds the music flag and byte 1 the sound flag, each 1 for on and 0 for off.
            byte[] data = new byte[2];
            if (SoundPlayer.musicOn) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
            if (SoundPlayer.soundOn) {
                data[1] = 1;
            } else {
                data[1] = 0;
            }
            rs = RecordStore.openRecordStore("setting", true);
            // An empty store gets its first record, which takes record id 1; later saves overwrite
            // that id.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // A failed add or set leaves the store open.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Maps the negative codes -1 to -7 onto the positive codes used below. Any other code,
     * including digit characters, comes back unchanged. Example: -1 gives 1, which
     * minisoyoGameAction turns into UP.
     */
    public static int minisoyoKeyConvert(int keyCode) {
        if (keyCode == -6) {
            keyCode = 21;
        } else if (keyCode == -7) {
            keyCode = 22;
        } else if (keyCode == -5) {
            keyCode = 20;
        } else if (keyCode == -1) {
            keyCode = 1;
        } else if (keyCode == -2) {
            keyCode = 6;
        } else if (keyCode == -3) {
            keyCode = 2;
        } else if (keyCode == -4) {
            keyCode = 5;
        }
        return keyCode;
    }

    /**
     * Expects codes that have already passed through minisoyoKeyConvert. It also accepts the digit
     * keys '2', '4', '5', '6' and '8' for the same directions and fire. Codes 21, 22 and any
     * unlisted code give 0.
     */
    public static int minisoyoGameAction(int keyCode) {
        int gameAction = 0;
        if (keyCode == 22) {
            gameAction = 0;
        } else if (keyCode == 21) {
            gameAction = 0;
        } else if (keyCode == 20 || keyCode == '5') {
            gameAction = Canvas.FIRE;
        } else if (keyCode == 1 || keyCode == '2') {
            gameAction = Canvas.UP;
        } else if (keyCode == 6 || keyCode == '8') {
            gameAction = Canvas.DOWN;
        } else if (keyCode == 2 || keyCode == '4') {
            gameAction = Canvas.LEFT;
        } else if (keyCode == 5 || keyCode == '6') {
            gameAction = Canvas.RIGHT;
        } else if (keyCode == '#') {
            gameAction = Canvas.GAME_D;
        } else if (keyCode == '*') {
            gameAction = Canvas.GAME_C;
        } else if (keyCode == '9') {
            gameAction = Canvas.GAME_B;
        } else if (keyCode == '7') {
            gameAction = Canvas.GAME_A;
        }
        return gameAction;
    }

    /**
     * Reverse lookup: directions and FIRE give the converted codes rather than digit characters,
     * so '2' maps to UP and back to 1. GAME_A to GAME_D give '7', '9', '*' and '#', and unknown
     * actions give 0.
     */
    public static int minisoyoKeyCode(int gameAction) {
        int keyCode = 0;
        if (gameAction == Canvas.UP) {
            keyCode = 1;
        } else if (gameAction == Canvas.DOWN) {
            keyCode = 6;
        } else if (gameAction == Canvas.LEFT) {
            keyCode = 2;
        } else if (gameAction == Canvas.RIGHT) {
            keyCode = 5;
        } else if (gameAction == Canvas.FIRE) {
            keyCode = 20;
        } else if (gameAction == Canvas.GAME_B) {
            keyCode = '9';
        } else if (gameAction == Canvas.GAME_C) {
            keyCode = '*';
        } else if (gameAction == Canvas.GAME_D) {
            keyCode = '#';
        } else if (gameAction == Canvas.GAME_A) {
            keyCode = '7';
        }
        return keyCode;
    }
}
