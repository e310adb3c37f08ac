/*
 * Interprets a script loaded as raw bytes from a resource. It runs commands named by a single
 * letter, and these change shared state in GameCanvas, Player2, ItemTable and SkillEffects. The
 * script bytes, read position, last condition and switch value are static. This lets run return
 * whenever a command needs the player (it sets GameCanvas.state to 6 and a phase), and a later run
 * call carries on from the saved position. Arguments are found by skipping ahead to the next token
 * of the right kind: names, quoted strings, comparison operators or unsigned integers. Branches
 * skip ahead to '}', ';' or ']' without tracking nesting.
 */
import java.util.Random;

public final class ScriptRunner
{
    /**
     * Raw bytes of the current script. releaseScript sets it to null.
     */
    private static byte[] script;
    /**
     * Read cursor shared by every reader method. It persists between run calls, which is what lets
     * a suspended script resume.
     */
    private static int position;
    /**
     * Result of the last "d" comparison, also read by "e". A variable and operator pair that
     * matches no branch leaves the previous value in place.
     */
    private static boolean condition;
    /**
     * Switch value set by "f" and compared by each "g" case.
     */
    private static int choice;
    public static int register;
    
    /**
     * Only static members, so no instances.
     */
    private ScriptRunner() {
    }
    
    /**
     * Resets position first, so the next run call starts the new script from its first byte.
     */
    public static void loadScript(final String s) {
        ScriptRunner.position = 0;
        ScriptRunner.script = GameCanvas.getResource(s);
    }
    
    /**
     * Leaves position on the found byte and returns its index. Since the byte is not a letter,
     * run's scan state steps over it. If the byte is absent, position ends one past the length,
     * which ends the run loop, and -1 is returned.
     */
    private static int seekChar(final char c) {
        while (ScriptRunner.position < ScriptRunner.script.length) {
            if (ScriptRunner.script[ScriptRunner.position] == c) {
                return ScriptRunner.position;
            }
            ++ScriptRunner.position;
        }
        ++ScriptRunner.position;
        return -1;
    }
    
    /**
     * Skips every byte that is not an ASCII letter or '$' (36), then collects the run of letters
     * and '$'. For input " $F 3" it returns "$F" and leaves position on the space.
     */
    private static String readName() {
        while (ScriptRunner.script[ScriptRunner.position] < 36 || (ScriptRunner.script[ScriptRunner.position] > 36 && ScriptRunner.script[ScriptRunner.position] < 65) || (ScriptRunner.script[ScriptRunner.position] > 90 && ScriptRunner.script[ScriptRunner.position] < 97) || ScriptRunner.script[ScriptRunner.position] > 122) {
            ++ScriptRunner.position;
        }
        final StringBuffer sb = new StringBuffer(8);
        while (ScriptRunner.position < ScriptRunner.script.length && ((ScriptRunner.script[ScriptRunner.position] <= 122 && ScriptRunner.script[ScriptRunner.position] >= 97) || (ScriptRunner.script[ScriptRunner.position] <= 90 && ScriptRunner.script[ScriptRunner.position] >= 65) || ScriptRunner.script[ScriptRunner.position] == 36)) {
            sb.append((char)ScriptRunner.script[ScriptRunner.position]);
            ++ScriptRunner.position;
        }
        return sb.toString();
    }
    
    /**
     * Returns the bytes between the next two double quotes (34), decoded as UTF-8, and leaves
     * position after the closing quote. There is no escape, so a string cannot contain a quote. If
     * decoding throws, the result is null.
     */
    private static String readString() {
        while (ScriptRunner.script[ScriptRunner.position] != 34) {
            ++ScriptRunner.position;
        }
        final int start = ++ScriptRunner.position;
        int length = 0;
        while (ScriptRunner.script[ScriptRunner.position] != 34) {
            ++ScriptRunner.position;
            ++length;
        }
        ++ScriptRunner.position;
        String s = null;
        try {
            s = new String(ScriptRunner.script, start, length, "UTF-8");
        }
        catch (Exception ex) {}
        return s;
    }
    
    /**
     * Bytes 60 to 62 are '<', '=' and '>'. Reading the whole run lets "<>" come through as one
     * operator.
     */
    private static String readOperator() {
        while (ScriptRunner.script[ScriptRunner.position] > 62 || ScriptRunner.script[ScriptRunner.position] < 60) {
            ++ScriptRunner.position;
        }
        final StringBuffer sb = new StringBuffer(8);
        while (ScriptRunner.position < ScriptRunner.script.length && ScriptRunner.script[ScriptRunner.position] <= 62 && ScriptRunner.script[ScriptRunner.position] >= 60) {
            sb.append((char)ScriptRunner.script[ScriptRunner.position]);
            ++ScriptRunner.position;
        }
        return sb.toString();
    }
    
    /**
     * Repeated multiplication. An exponent of 0 or less gives 1.
     */
    private static int powerOf10(final int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; ++i) {
            result *= 10;
        }
        return result;
    }
    
    /**
     * Skips to the first digit and reads the whole digit run. Minus signs are skipped like any
     * other non-digit, so "-5" reads as 5. Example: "x 305" has 3 digits, giving 3*100 + 0*10 + 5
     * = 305. At the end of the script it returns 0.
     */
    private static int readInt() {
        int value = 0;
        while (ScriptRunner.position < ScriptRunner.script.length && (ScriptRunner.script[ScriptRunner.position] > 57 || ScriptRunner.script[ScriptRunner.position] < 48)) {
            ++ScriptRunner.position;
        }
        int digits = 0;
        final int start = ScriptRunner.position;
        while (ScriptRunner.position < ScriptRunner.script.length && ScriptRunner.script[ScriptRunner.position] >= 48 && ScriptRunner.script[ScriptRunner.position] <= 57) {
            ++digits;
            ++ScriptRunner.position;
        }
        for (int i = 0; i < digits; ++i) {
            value += (ScriptRunner.script[start + i] - 48) * powerOf10(digits - i - 1);
        }
        return value;
    }
    
    /**
     * Runs commands until one suspends, "D" starts a battle, or the position passes the end of the
     * script. Each command's arguments are read in order with the reader methods, so the position
     * after a command is the start of the next one.
     */
    public static void run() {
        // 0: looking for a command, 1: reading its name, 2: executing it
        int parseState = 0;
        String name = null;
        int suspend = 0;
        // Cached length. "T" refreshes it after loading another script.
        int length = ScriptRunner.script.length;
        while (ScriptRunner.position < length) {
            if (parseState == 0) {
                // A command starts only at an ASCII letter. Braces, semicolons and other bytes are
                // passed over here and matter only to seekChar.
                if ((ScriptRunner.script[ScriptRunner.position] >= 65 && ScriptRunner.script[ScriptRunner.position] <= 90) || (ScriptRunner.script[ScriptRunner.position] >= 97 && ScriptRunner.script[ScriptRunner.position] <= 122)) {
                    parseState = 1;
                }
                else {
                    ++ScriptRunner.position;
                }
            }
            else if (parseState == 1) {
                name = readName();
                parseState = 2;
            }
            else if (parseState == 2) {
                // Only the part of the variable name after its first character is checked, so "$M"
                // and "#M" act the same. The F form reads a flag index and then the byte stored
                // there.
                if (name.equals("a")) {
                    final String variable = readName();
                    if (variable.substring(1).equals("M")) {
                        GameCanvas.storyCounter = readInt();
                    }
                    else if (variable.substring(1).equals("F")) {
                        final int flagIndex = readInt();
                        GameCanvas.flagBytes[flagIndex] = (byte)readInt();
                    }
                    else if (variable.substring(1).equals("H")) {
                        GameCanvas.partySize = (byte)readInt();
                    }
                    else if (variable.substring(1).equals("t")) {
                        Player2.phase = (byte)readInt();
                    }
                }
                else if (name.equals("b")) {
                    // "b" adds coins and "c" subtracts them, but only when the variable name ends
                    // in "m" after its first character.
                    if (readName().substring(1).equals("m")) {
                        Player2.coins += readInt();
                    }
                }
                else if (name.equals("c")) {
                    if (readName().substring(1).equals("m")) {
                        Player2.coins -= readInt();
                    }
                }
                else if (name.equals("d")) {
                    // The flag index is read only when the name is exactly "$F". Any other F form
                    // compares flag 0.
                    final String variable = readName();
                    int flagIndex = 0;
                    if (variable.equals("$F")) {
                        flagIndex = readInt();
                    }
                    final String operator = readOperator();
                    final int value = readInt();
                    if (operator.equals(">")) {
                        if (variable.substring(1).equals("M")) {
                            ScriptRunner.condition = (GameCanvas.storyCounter > value);
                        }
                        else if (variable.substring(1).equals("f")) {
                            ScriptRunner.condition = (Player2.consumableCount > value);
                        }
                        else if (variable.substring(1).equals("L")) {
                            ScriptRunner.condition = (GameCanvas.mainHero.level > value);
                        }
                    }
                    else if (operator.equals("<")) {
                        if (variable.substring(1).equals("M")) {
                            ScriptRunner.condition = (GameCanvas.storyCounter < value);
                        }
                        else if (variable.substring(1).equals("m")) {
                            ScriptRunner.condition = (Player2.coins < value);
                        }
                    }
                    else if (operator.equals("=")) {
                        if (variable.substring(1).equals("M")) {
                            ScriptRunner.condition = (GameCanvas.storyCounter == value);
                        }
                        else if (variable.substring(1).equals("F")) {
                            ScriptRunner.condition = (GameCanvas.flagBytes[flagIndex] == (byte)value);
                        }
                        else if (variable.substring(1).equals("t")) {
                            ScriptRunner.condition = (Player2.phase == (byte)value);
                        }
                        else if (variable.substring(1).equals("w")) {
                            ScriptRunner.condition = (GameCanvas.spareIndex == value);
                        }
                    }
                    else if (operator.equals("<>")) {
                        if (variable.substring(1).equals("M")) {
                            ScriptRunner.condition = (GameCanvas.storyCounter != value);
                        }
                        else if (variable.substring(1).equals("F")) {
                            ScriptRunner.condition = (GameCanvas.flagBytes[flagIndex] != (byte)value);
                        }
                    }
                    // A false result skips to the first '}' after the command. Blocks do not nest,
                    // because an inner '}' ends the skip early.
                    if (!ScriptRunner.condition) {
                        seekChar('}');
                    }
                }
                else if (name.equals("e")) {
                    // Acts as the else part of the preceding "d". It skips its block when that
                    // condition held.
                    if (ScriptRunner.condition) {
                        seekChar('}');
                    }
                }
                else if (name.equals("f")) {
                    // Loads the switch value compared by later "g" cases. An unmatched name leaves
                    // the previous choice.
                    final String variable = readName();
                    if (variable.substring(1).equals("M")) {
                        ScriptRunner.choice = GameCanvas.storyCounter;
                    }
                    else if (variable.substring(1).equals("w")) {
                        ScriptRunner.choice = GameCanvas.spareIndex;
                    }
                    else if (variable.substring(1).equals("p")) {
                        ScriptRunner.choice = GameCanvas.currentMap.stageId;
                    }
                    else if (variable.substring(1).equals("u")) {
                        ScriptRunner.choice = ScriptRunner.register;
                    }
                }
                else if (name.equals("g")) {
                    // Case label. When the number differs from choice, it skips to the next ';'.
                    // When it matches, the commands after it run.
                    if (readInt() != ScriptRunner.choice) {
                        seekChar(';');
                    }
                }
                else if (name.equals("h")) {
                    // Skips forward to the next ']' unconditionally.
                    seekChar(']');
                }
                else if (name.equals("i")) {
                    // Java evaluates arguments left to right, so the script lists the stage id,
                    // two tile coordinates and then a direction.
                    GameCanvas.currentMap = new Stage(readInt());
                    GameCanvas.activeHero.setTilePosition(GameCanvas.currentMap.level, readInt(), readInt());
                    GameCanvas.activeHero.setDirection((byte)readInt());
                }
                else if (name.equals("j")) {
                    GameCanvas.activeHero.setTilePosition(GameCanvas.currentMap.level, readInt(), readInt());
                }
                else if (name.equals("k")) {
                    // Replaces the sprite array with an empty one of the given size, dropping
                    // every sprite on the current stage.
                    GameCanvas.currentMap.sprites = new Sprite[readInt()];
                }
                else if (name.equals("l")) {
                    // The script order is one integer, a quoted string, then four integers,
                    // matching the left-to-right argument evaluation.
                    GameCanvas.currentMap.spawnSprite(readInt(), readString(), readInt(), readInt(), readInt(), readInt());
                }
                else if (name.equals("m")) {
                    GameCanvas.currentMap.removeSpriteAt(readInt());
                }
                else if (name.equals("n")) {
                    GameCanvas.currentMap.spawnRandomSprite(readInt(), readInt(), readInt(), readInt(), readInt());
                }
                else if (name.equals("o")) {
                    GameCanvas.currentMap.configureSprite(readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), (byte)readInt());
                }
                else if (name.equals("p")) {
                    // "p" starts a move and keeps running. "q" starts a move, sets phase 1 and
                    // suspends.
                    moveActor();
                }
                else if (name.equals("q")) {
                    moveActor();
                    GameCanvas.phase = 1;
                    suspend = 1;
                }
                else if (name.equals("r")) {
                    // 99 stands for the active hero here and in "t", "u", "B" and moveActor. "v"
                    // also accepts 100 for the selected actor.
                    final int actorIndex = readInt();
                    if (actorIndex == 99) {
                        GameCanvas.focusActor = GameCanvas.activeHero;
                    }
                    else {
                        GameCanvas.focusActor = GameCanvas.currentMap.sprites[actorIndex];
                    }
                    // The scroll target is the clamped, centred viewport around the actor. The
                    // script's third value goes into animFrame before suspending in phase 4.
                    final int[] scroll = GameCanvas.currentMap.level.computeViewport(GameCanvas.focusActor.posX, GameCanvas.focusActor.posY);
                    GameCanvas.targetX = scroll[0];
                    GameCanvas.targetY = scroll[1];
                    GameCanvas.animFrame = readInt();
                    GameCanvas.phase = 4;
                    suspend = 1;
                }
                else if (name.equals("s")) {
                    // Converts tile coordinates to 1/256 pixel units: column 3 becomes 3 * 22 *
                    // 256 = 16896.
                    final int[] scroll = GameCanvas.currentMap.level.computeViewport(readInt() * 22 * 256, readInt() * 16 * 256);
                    GameCanvas.targetX = scroll[0];
                    GameCanvas.targetY = scroll[1];
                    GameCanvas.animFrame = readInt();
                    GameCanvas.phase = 4;
                    suspend = 1;
                }
                else if (name.equals("t")) {
                    final int actorIndex = readInt();
                    if (actorIndex == 99) {
                        GameCanvas.focusActor = GameCanvas.activeHero;
                    }
                    else {
                        GameCanvas.focusActor = GameCanvas.currentMap.sprites[actorIndex];
                    }
                    // Moves the scroll straight onto the actor, with no suspension.
                    GameCanvas.currentMap.level.followActor(GameCanvas.focusActor);
                }
                else if (name.equals("u")) {
                    final int actorIndex = readInt();
                    if (actorIndex == 99) {
                        GameCanvas.activeHero.setDirection((byte)readInt());
                    }
                    else {
                        GameCanvas.currentMap.sprites[actorIndex].setDirection((byte)readInt());
                    }
                }
                else if (name.equals("v")) {
                    final int actorIndex = readInt();
                    Sprite speaker = null;
                    if (actorIndex == 99) {
                        speaker = GameCanvas.activeHero;
                    }
                    else if (actorIndex == 100) {
                        speaker = GameCanvas.selectedActor;
                    }
                    else {
                        speaker = GameCanvas.currentMap.sprites[actorIndex];
                    }
                    final String text = readString();
                    // A string of just "#" is replaced by a fixed prefix followed by codeSeed.
                    if (text.equals("#")) {
                        GameCanvas.transitionPanel.setText(new StringBuffer().append("\u5e8f\u5217\u53f7\u4e3a:").append(GameCanvas.codeSeed).toString());
                    }
                    else {
                        GameCanvas.transitionPanel.setText(text);
                    }
                    // The speaker's name becomes the tag, placed at the speaker's screen position.
                    // This needs the speaker's index to name an existing sprite.
                    GameCanvas.transitionPanel.showTip(speaker.name, speaker.screenX(GameCanvas.currentMap.level), speaker.screenY(GameCanvas.currentMap.level));
                    GameCanvas.phase = 3;
                    suspend = 1;
                }
                else if (name.equals("w")) {
                    GameCanvas.messageBox.setText(readString());
                    GameCanvas.phase = 5;
                    suspend = 1;
                }
                else if (name.equals("x")) {
                    // Reads the title, an option count and then that many quoted options. A title
                    // of "#" builds the menu with a null title.
                    final String title = readString();
                    final String[] options = new String[readInt()];
                    for (int i = 0; i < options.length; ++i) {
                        options[i] = readString();
                    }
                    if (title.equals("#")) {
                        GameCanvas.confirmMenu = new Menu(null, options, 0);
                    }
                    else {
                        GameCanvas.confirmMenu = new Menu(title, options, 0);
                    }
                    GameCanvas.phase = 7;
                    suspend = 1;
                }
                else if (name.equals("y")) {
                    setScreenMode();
                }
                else if (name.equals("z")) {
                    setScreenMode();
                    GameCanvas.phase = 6;
                    suspend = 1;
                }
                else if (name.equals("A")) {
                    // 1 loads the effect image from the sps.png region and 0 clears it. Any other
                    // value changes nothing.
                    final int mode = readInt();
                    if (mode == 1) {
                        Sprite.effectImage = GameCanvas.loadSpriteRegion("/sps.png", GameCanvas.fourthSpriteRect);
                    }
                    else if (mode == 0) {
                        Sprite.effectImage = null;
                    }
                }
                else if (name.equals("B")) {
                    final int actorIndex = readInt();
                    Sprite actor = null;
                    if (actorIndex == 99) {
                        actor = GameCanvas.activeHero;
                    }
                    else {
                        actor = GameCanvas.currentMap.sprites[actorIndex];
                    }
                    actor.effect = readInt();
                }
                else if (name.equals("C")) {
                    // The old stage is kept as nextMap but loses its level before the new stage
                    // loads, so both tile maps are never held at once.
                    GameCanvas.nextMap = GameCanvas.currentMap;
                    GameCanvas.nextMap.level = null;
                    System.gc();
                    GameCanvas.currentMap = new Stage(readInt());
                }
                else if (name.equals("D")) {
                    // Ends run without the suspend path and sets state 7 itself. The position is
                    // already past "D", so a later run call continues after it.
                    GameCanvas.targetX = GameCanvas.activeHero.posX;
                    GameCanvas.targetY = GameCanvas.activeHero.posY;
                    GameCanvas.activeHero.turnDirection = GameCanvas.activeHero.direction;
                    GameCanvas.enterBattle();
                    GameCanvas.state = 7;
                    return;
                }
                else if (name.equals("E")) {
                    GameCanvas.enterNextMap();
                    // A set defeatFlag after the map switch abandons the script and returns to the
                    // title.
                    if (GameCanvas.defeatFlag) {
                        releaseScript();
                        GameCanvas.goToTitle();
                    }
                }
                else if (name.equals("F")) {
                    GameCanvas.openShopList(readInt());
                    GameCanvas.phase = 8;
                    suspend = 1;
                }
                else if (name.equals("G")) {
                    GameCanvas.openPlayerItems();
                    GameCanvas.phase = 9;
                    suspend = 1;
                }
                else if (name.equals("H")) {
                    Player2.addConsumable(readInt(), readInt());
                }
                else if (name.equals("I")) {
                    final int requested = readInt();
                    boolean random = false;
                    int itemId;
                    // 99 picks a random item and announces it
                    if (requested == 99) {
                        // nextInt can be negative, so the remainder lies in -40..40, and abs maps
                        // it to 0..40.
                        itemId = Math.abs(new Random().nextInt() % 41);
                        random = true;
                    }
                    else {
                        itemId = requested;
                    }
                    Player2.addToBag(itemId);
                    if (random) {
                        GameCanvas.messageBox.setText(new StringBuffer().append("\u5f97\u5230").append(ItemTable.names[itemId]).toString());
                        GameCanvas.phase = 5;
                        suspend = 1;
                    }
                }
                else if (name.equals("J")) {
                    final int heroIndex = readInt();
                    final int itemId = readInt();
                    // Hero 0 and hero 1 name two heroes. Any other index goes to mageHero.
                    if (heroIndex == 0) {
                        GameCanvas.mainHero.addSkill(itemId);
                    }
                    else if (heroIndex == 1) {
                        GameCanvas.girlHero.addSkill(itemId);
                    }
                    else {
                        GameCanvas.mageHero.addSkill(itemId);
                    }
                }
                else if (name.equals("K")) {
                    ItemTable.allocate(readInt());
                }
                else if (name.equals("L")) {
                    // Script order is id, a byte, a quoted name and five shorts. "M" uses the same
                    // layout.
                    ItemTable.defineEquipment(readInt(), (byte)readInt(), readString(), (short)readInt(), (short)readInt(), (short)readInt(), (short)readInt(), (short)readInt());
                }
                else if (name.equals("M")) {
                    ItemTable.defineArmor(readInt(), (byte)readInt(), readString(), (short)readInt(), (short)readInt(), (short)readInt(), (short)readInt(), (short)readInt());
                }
                else if (name.equals("N")) {
                    // Script order is id, a quoted name and three shorts.
                    ItemTable.defineRecovery(readInt(), readString(), (short)readInt(), (short)readInt(), (short)readInt());
                }
                else if (name.equals("O")) {
                    SkillEffects.allocate(readInt());
                }
                else if (name.equals("P")) {
                    // Script order is two integers, a quoted string and five integers.
                    SkillEffects.set(readInt(), readInt(), readString(), readInt(), readInt(), readInt(), readInt(), readInt());
                }
                else if (name.equals("Q")) {
                    if (readInt() == 0) {
                        GameCanvas.setSnowEffect(false);
                    }
                    else {
                        GameCanvas.setSnowEffect(true);
                    }
                }
                else if (name.equals("R")) {
                    Player2.collectIncome();
                }
                else if (name.equals("S")) {
                    // The raw script number goes to targetX unscaled before suspending in phase 2.
                    GameCanvas.phase = 2;
                    GameCanvas.targetX = readInt();
                    suspend = 1;
                }
                else if (name.equals("T")) {
                    // The next script's name must be read before releaseScript clears the bytes.
                    // loadScript then resets position to 0, and refreshing length lets this same
                    // loop continue in the new script.
                    final String nextScript = readString();
                    releaseScript();
                    loadScript(nextScript);
                    length = ScriptRunner.script.length;
                }
                else if (name.equals("U")) {
                    // releaseScript moves position to the end, so the loop stops after this
                    // command.
                    releaseScript();
                    GameCanvas.state = 1;
                }
                else if (name.equals("V")) {
                    releaseScript();
                    GameCanvas.goToTitle();
                }
                else if (name.equals("W")) {
                    GameCanvas.initRandomCode();
                }
                else if (name.equals("X")) {
                    // Starts a fresh six-digit entry at the first digit and waits in phase 10.
                    GameCanvas.codeDigits = new int[6];
                    GameCanvas.cursorDigit = 0;
                    GameCanvas.phase = 10;
                    suspend = 1;
                }
                else {
                    // Any name not matched above shows a message containing that name and
                    // suspends, so the script can resume after it.
                    GameCanvas.messageBox.setText(new StringBuffer().append("\u811a\u672c\u9519\u8bef\uff1a").append(name).append("\u4e0d\u53ef\u8bc6\u522b\uff01").toString());
                    GameCanvas.phase = 5;
                    suspend = 1;
                }
                // Resets the scan for the next command. Suspending leaves position just past this
                // command's arguments.
                name = null;
                parseState = 0;
                if (suspend != 0) {
                    GameCanvas.state = 6;
                    return;
                }
                continue;
            }
        }
    }
    
    /**
     * Reads the actor, a direction and a distance in tiles, then stores the target coordinate in
     * index. Directions 0 and 1 move along Y (up, then down), 2 moves along X to the left, and any
     * other value moves right. Example: direction 3 with 2 tiles gives posX + 2 * 22 * 256 = posX
     * + 11264.
     */
    private static void moveActor() {
        final int actorIndex = readInt();
        Sprite actor;
        if (actorIndex == 99) {
            actor = GameCanvas.activeHero;
        }
        else {
            actor = GameCanvas.currentMap.sprites[actorIndex];
        }
        actor.moving = true;
        actor.direction = (byte)readInt();
        if (actor.direction == 0) {
            actor.index = actor.posY - readInt() * 16 * 256;
        }
        else if (actor.direction == 1) {
            actor.index = actor.posY + readInt() * 16 * 256;
        }
        else if (actor.direction == 2) {
            actor.index = actor.posX - readInt() * 22 * 256;
        }
        else {
            actor.index = actor.posX + readInt() * 22 * 256;
        }
    }
    
    /**
     * Mode 0 sets letterboxHeight to half the screen height and mode 1 sets it to 0. Other modes
     * keep the previous height. Both arguments are always consumed.
     */
    private static void setScreenMode() {
        GameCanvas.letterboxMode = readInt();
        if (GameCanvas.letterboxMode == 0) {
            GameCanvas.letterboxHeight = GameCanvas.screenHeight / 2;
        }
        else if (GameCanvas.letterboxMode == 1) {
            GameCanvas.letterboxHeight = 0;
        }
        // The second argument is stored in reservedInt.
        GameCanvas.reservedInt = readInt();
        GameCanvas.letterboxShown = true;
    }
    
    /**
     * The length must be read before script is set to null. Moving position to the end stops the
     * current run loop. The text panels and selected actor are cleared along with the script.
     */
    private static void releaseScript() {
        ScriptRunner.position = ScriptRunner.script.length;
        ScriptRunner.script = null;
        GameCanvas.transitionPanel.lines = null;
        GameCanvas.messageBox.lines = null;
        GameCanvas.selectedActor = null;
    }
}
