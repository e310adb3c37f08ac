/*
 * Holds per-skill stat tables, filled through allocate and set, and drives a skill's battle
 * animation frame by frame. The caller invokes play once per frame with the same arguments. The
 * static frame counter sets the animation up on frame 0, advances on every call, and goes back to
 * 0 with finished set once it reaches duration. Ids below 100 index the tables and pick a
 * travelling sprite frame, particle bursts or a full-screen overlay; 100 is a melee lunge, 102 a
 * single burst with a sound, and 101 ends after one call. Bursts come from createEffect and
 * createOverlay, image regions from frameTable, and since every field is static only one animation
 * can be in progress at a time.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillEffects {
    /**
     * Parallel per-skill tables, all indexed by skill id and sized together by allocate; of these,
     * play reads only allyPowers and enemyPowers, to choose the impact mode.
     */
    public static int[] weaponTypes;
    public static String[] names;     // skill name
    public static int[] powers;
    public static int[] enemyPowers;
    public static int[] allyPowers;
    public static int[] costs;
    public static boolean[] multiTarget; // whether it hits multiple targets
    /**
     * Sheet that drawFrame clips from and that createEffect crops particle images from; play does
     * nothing while it is null.
     */
    public static Image sprites;

    // Animation state
    public static int frame;
    /**
     * Caster position captured on frame 0 and written back at frame duration - 3, which undoes
     * both the lift and the melee lunge.
     */
    private static int savedY, savedX;
    /**
     * Counter value, checked after each increment, at which the animation ends; frame 0 sets it to
     * 20, 25, 30, 15 or 1 depending on the skill.
     */
    private static int duration = 15;
    /**
     * play only ever sets this to true, when the counter reaches duration.
     */
    public static boolean finished;
    /**
     * Impact bursts on the targets; at frame duration - 7 they are replaced by death bursts, or by
     * an empty array if a multi-target skill killed nobody.
     */
    public static ParticleSystem[] hitEffects;
    public static ParticleSystem overlay; // Screen overlay effect
    /**
     * Extra bursts from skills 1, 2 and 7 or from the overlay update; slots can stay null until
     * the overlay fills them, so rendering skips null entries.
     */
    public static  ParticleSystem[] effects;

    /**
     * Also passed to createEffect as the impact burst type, so 0, 1 and 2 pick the particle images
     * at frameTable 11, 10 and 9.
     */
    public static int mode; // 0=neutral, 1=enemy target, 2=ally target
    public static int style; // 1 draws a frame travelling from caster to target
    public static int frameIndex; // index into frameTable
    public static boolean repeat; // draw trailing copies of the travelling frame
    /**
     * Number of frames the travelling frame and the overlay last; it is also the divisor in
     * computeStep and is at least 2 as set on frame 0.
     */
    public static int totalFrames;
    /**
     * Values 1 to 6 choose a case of createOverlay and of the per-frame overlay update in play.
     */
    public static int special; // overlay type, 0=none
    /**
     * Reset only on frame 0, so for skill 9 it stays on for the whole animation, not just the
     * overlay frames.
     */
    public static boolean shake; // shake the screen

    // Source rectangles [x, y, width, height] of the effect frames
    private static final int[][] frameTable = {
        {0, 0, 5, 8},
        {18, 14, 7, 7},
        {15, 0, 5, 9},
        {20, 0, 11, 6},
        {20, 6, 11, 6},
        {0, 8, 5, 13},
        {5, 11, 10, 10},
        {5, 0, 10, 10},
        {15, 18, 3, 3},
        {25, 18, 3, 3},
        {15, 13, 3, 3},
        {25, 15, 3, 3},
        {15, 16, 2, 2},
        {25, 12, 3, 3},
        {15, 9, 4, 4},
        {28, 13, 5, 8}
    };

    private SkillEffects() {
    }

    /**
     * Replaces all seven tables with fresh arrays of count entries, so earlier set calls are lost;
     * multiTarget entries start false.
     */
    public static void allocate(int count) {
        weaponTypes = new int[count];
        names = new String[count];
        powers = new int[count];
        enemyPowers = new int[count];
        allyPowers = new int[count];
        costs = new int[count];
        multiTarget = new boolean[count];
    }

    /**
     * index must be below the count given to allocate. healPower goes to allyPowers and damage to
     * enemyPowers; only aoe equal to 1 changes multiTarget, and any other value leaves that slot
     * as it was.
     */
    public static void set(int index, int weaponType, String name, int power, int healPower, int damage, int cost, int aoe) {
        weaponTypes[index] = weaponType;
        names[index] = name;
        powers[index] = power;
        allyPowers[index] = healPower;
        enemyPowers[index] = damage;
        costs[index] = cost;
        if (aoe == 1) {
            multiTarget[index] = true;
        }
    }

    /**
     * Does frame-0 setup, draws for the current frame, then increments and runs the
     * frame-triggered steps. A null defender makes every sprite in battleInfo.sprites a target;
     * skills 100, 102 and 1 read defender directly, so they need one.
     */
    public static void play(int skillId, Graphics g, Stage battleInfo, Sprite attacker, Sprite defender) {
        // Returns before the counter advances, so the animation stays on frame 0 until sprites is
        // loaded.
        if (sprites == null) return; // No assets loaded
        // Clears what a previous skill may have left; mode and repeat are reassigned only for ids
        // below 100, and frameIndex only for travelling skills.
        if (SkillEffects.frame == 0) { // First frame: initialize animation parameters
            special = 0;
            shake = false;
            style = 0;
            totalFrames = 2;
            
            savedX = attacker.posX;
            savedY = attacker.posY;
            // Positions carry 8 fraction bits, so 1000 lifts the caster by about 3.9 pixels; ids
            // 100 to 102 either move the caster themselves or leave it in place.
            if (skillId != 100 && skillId != 101 && skillId != 102) {
                attacker.posY -= 1000; // Lift off ground
            }

            // Ids below 100 are table entries and must be below the count given to allocate.
            if (skillId < 100) {
                GameCanvas.sfxPlayer.play("/magic.wav", "audio/x-wav", 1);
                
                // For example, allyPowers 30 with enemyPowers 0 gives mode 2; if both are positive
                // or both are zero, the mode is 0.
                if (allyPowers[skillId] > 0 && enemyPowers[skillId] == 0) {
                    mode = 2; // ally target
                } else if (enemyPowers[skillId] > 0 && allyPowers[skillId] == 0) {
                    mode = 1; // enemy target
                } else {
                    mode = 0; // neutral
                }
                
                // Defaults for every table skill; the cases below only override them.
                totalFrames = 8; // Default duration for magic
                duration = 20;
                repeat = false;
                
                // Map skill IDs to specific visual effects
                Random rnd = new Random();
                // Cases with style 1 draw frameTable[frameIndex] travelling from caster to target,
                // while the others use particle bursts or an overlay. An id with no case keeps the
                // defaults and shows only the impact bursts and knockback.
                switch (skillId) {
                    case 0:
                        style = 1;
                        frameIndex = 2;
                        break;
                    case 1:
                        totalFrames = 5;
                        effects = new ParticleSystem[4];
                        // Bursts sit at the target's feet (screenY plus height). Java's % keeps
                        // the sign of nextInt, so the x offset ranges -14..14 and the y offset
                        // -9..9.
                        int targetX = defender.screenX(battleInfo.level);
                        int targetY = defender.screenY(battleInfo.level) + defender.height;
                        for (int i = 0; i < 4; i++) {
                            effects[i] = createEffect(battleInfo.level, targetX + rnd.nextInt() % 15, targetY + (rnd.nextInt() % 10), 6);
                        }
                        break;
                    case 2:
                        totalFrames = 5;
                        effects = new ParticleSystem[15];
                        for (int i = 0; i < effects.length; i++) {
                            // Fifteen bursts spread across the screen width, each at a y of
                            // 31..49.
                            effects[i] = createEffect(battleInfo.level, Math.abs(rnd.nextInt() % GameCanvas.screenWidth), 40 + (rnd.nextInt() % 10), 6);
                        }
                        break;
                    case 3:
                        style = 1;
                        frameIndex = 6;
                        repeat = true;
                        break;
                    case 4:
                        style = 1;
                        frameIndex = 6;
                        repeat = true;
                        // Adds the falling overlay from createOverlay case 1 on top of the
                        // travelling frame and ends five frames later than the default.
                        special = 1;
                        duration = 25;
                        break;
                    case 5:
                        style = 1;
                        frameIndex = 1;
                        break;
                    case 6:
                        style = 1;
                        frameIndex = 1;
                        repeat = true;
                        break;
                    case 7:
                        totalFrames = 10;
                        effects = new ParticleSystem[20];
                        for (int i = 0; i < effects.length; i++) {
                            effects[i] = createEffect(battleInfo.level, Math.abs(rnd.nextInt() % GameCanvas.screenWidth), 40 + (rnd.nextInt() % 10), 5);
                        }
                        break;
                    case 8:
                        style = 1;
                        frameIndex = 7;
                        repeat = true;
                        break;
                    case 9:
                        // Skills 9, 13, 17, 21 and 25 draw no travelling frame; they run a
                        // 20-frame overlay and end at frame 30.
                        totalFrames = 20; duration = 30;
                        special = 2;
                        shake = true; // Screen shake
                        break;
                    case 10:
                        style = 1;
                        frameIndex = 3;
                        break;
                    case 11:
                        style = 1;
                        frameIndex = 3;
                        repeat = true;
                        break;
                    case 12:
                        style = 1;
                        frameIndex = 0;
                        repeat = true;
                        break;
                    case 13:
                        totalFrames = 20; duration = 30;
                        special = 3;
                        break;
                    case 14:
                        style = 1;
                        frameIndex = 4;
                        break;
                    case 15:
                        style = 1;
                        frameIndex = 4;
                        break;
                    case 16:
                        style = 1;
                        frameIndex = 4;
                        repeat = true;
                        break;
                    case 17:
                        totalFrames = 20; duration = 30;
                        special = 4;
                        break;
                    case 18:
                        style = 1;
                        frameIndex = 15;
                        break;
                    case 19:
                        style = 1;
                        frameIndex = 15;
                        repeat = true;
                        break;
                    case 20:
                        style = 1;
                        frameIndex = 15;
                        repeat = true;
                        break;
                    case 21:
                        totalFrames = 20; duration = 30;
                        special = 5;
                        break;
                    case 22:
                        style = 1;
                        frameIndex = 5;
                        break;
                    case 23:
                        style = 1;
                        frameIndex = 5;
                        repeat = true;
                        break;
                    case 24:
                        style = 1;
                        frameIndex = 5;
                        repeat = true;
                        break;
                    case 25:
                        totalFrames = 20; duration = 30;
                        special = 6;
                        break;
                }

                // The update for specials 2, 3 and 5 writes effects[i] for i below 30, so those
                // need 30 slots; the other specials keep whatever effects their case set up.
                if (special > 0) {
                    overlay = createOverlay(special);
                    if (special == 2 || special == 5 || special == 3) {
                        effects = new ParticleSystem[30]; // Slots for effects spawned by the overlay
                    }
                }

            } else if (skillId == 101) {
                // One call only: the counter reaches 1 right after the increment and the animation
                // finishes.
                duration = 1;
            } else {
                duration = 15;
            }
        }
        if (skillId < 100) {
            // Draws only while frame is below totalFrames, so the frame never lands exactly on the
            // target. With the caster at x 100, the target at x 20 and totalFrames 8, the step is
            // 10 and x runs 100, 90 .. 30.
            if (SkillEffects.frame < totalFrames && style == 1) {
                if (defender == null) {
                    // Without a defender, one copy of the frame flies to each sprite in
                    // battleInfo.sprites.
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        // Draw beam/effect between caster and each target
                        int[] step = computeStep(battleInfo.level, attacker, battleInfo.sprites[i]);
                        
                        // Subtracting a step again gives where the frame will be on the next
                        // frame, one step nearer the target. Each extra copy is drawn only while
                        // the last drawn y is still greater than groundY (5 pixels under the
                        // target's screenY), so a frame rising toward a higher target stops adding
                        // copies once it passes that line.
                        if (repeat) {
                            // Render at multiple points along the path for "continuous" look
                            int groundY = battleInfo.sprites[i].screenY(battleInfo.level) + 5;
                            
                            // Point 1: Current
                            int startX = attacker.screenX(battleInfo.level) - step[0] * SkillEffects.frame; 
                            int startY = attacker.screenY(battleInfo.level) - step[1] * SkillEffects.frame;
                            drawFrame(g, startX, startY, frameTable[frameIndex], frameIndex);
                            
                            // Point 2: 1 frame behind (if not crossed ground)
                            if (startY > groundY) {
                                startX -= step[0];
                                startY -= step[1];
                                drawFrame(g, startX, startY, frameTable[frameIndex], frameIndex);
                            }
                            
                            // Point 3: 2 frames behind (if not crossed ground)
                            if (startY > groundY) {
                                drawFrame(g, startX - step[0], startY - step[1], frameTable[frameIndex], frameIndex);
                            }
                        } else {
                            // Standard single-frame step
                            int currentX = attacker.screenX(battleInfo.level) - step[0] * SkillEffects.frame;
                            int currentY = attacker.screenY(battleInfo.level) - step[1] * SkillEffects.frame;
                            drawFrame(g, currentX, currentY, frameTable[frameIndex], frameIndex);
                        }
                    }
                } else {
                    int[] step = computeStep(battleInfo.level, attacker, defender);
                    if (repeat) {
                        // Same trailing rule as the multi-target branch, measured against the
                        // single defender.
                        int groundY = defender.screenY(battleInfo.level) + 5;
                        
                        // Point 1: Current
                        int startX = attacker.screenX(battleInfo.level) - step[0] * SkillEffects.frame;
                        int startY = attacker.screenY(battleInfo.level) - step[1] * SkillEffects.frame;
                        drawFrame(g, startX, startY, frameTable[frameIndex], frameIndex);
                        
                        // Point 2: 1 frame behind
                        if (startY > groundY) {
                            startX -= step[0];
                            startY -= step[1];
                            drawFrame(g, startX, startY, frameTable[frameIndex], frameIndex);
                        }
                        
                        // Point 3: 2 frames behind
                        if (startY > groundY) {
                            drawFrame(g, startX - step[0], startY - step[1], frameTable[frameIndex], frameIndex);
                        }
                    } else {
                        // Standard single-frame step
                        int currentX = attacker.screenX(battleInfo.level) - step[0] * SkillEffects.frame;
                        int currentY = attacker.screenY(battleInfo.level) - step[1] * SkillEffects.frame;
                        drawFrame(g, currentX, currentY, frameTable[frameIndex], frameIndex);
                    }
                }
            }
            // Checked before the increment, so the impact bursts appear on the same call as the
            // last travelling frame; with totalFrames 8 that is frame 7.
            if (SkillEffects.frame == totalFrames - 1) {
                if (defender == null) {
                    hitEffects = new ParticleSystem[battleInfo.sprites.length];
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        hitEffects[i] = spawnAt(battleInfo.level, battleInfo.sprites[i], mode);
                    }
                } else {
                    hitEffects = new ParticleSystem[1];
                    hitEffects[0] = spawnAt(battleInfo.level, defender, mode);
                }
            }
            // Jolts the targets up by 400 (about 1.6 pixels) on frame 8 and back on frame 10, a
            // net change of zero whatever totalFrames is.
            if (SkillEffects.frame == 8) {
                if (defender == null) {
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        battleInfo.sprites[i].posY -= 400;
                    }
                } else {
                    defender.posY -= 400;
                }
            } else if (SkillEffects.frame == 10) {
                if (defender == null) {
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        battleInfo.sprites[i].posY += 400;
                    }
                } else {
                    defender.posY += 400;
                }
            }
        } else if (skillId == 100) {
            if (SkillEffects.frame == 1) {
                // Move the attacker next to the defender
                attacker.posX = defender.posX - ((attacker.width - defender.width) << 7);
                // Phase 6 puts the caster 5000 (about 19.5 pixels) below the defender; any other
                // phase puts it the same distance above.
                if (GameCanvas.fightPhase == 6) {
                    attacker.posY = defender.posY + 5000; 
                } else {
                    attacker.posY = defender.posY - 5000;
                }
                GameCanvas.sfxPlayer.play("/attack.wav", "audio/x-wav", 1);
            }
            if (SkillEffects.frame == 3) {
                // Type -1 matches no colour in drawFrame, so this frame is drawn without sparks.
                drawFrame(g, defender.screenX(battleInfo.level) - 6, defender.screenY(battleInfo.level) + 8, frameTable[0], -1);
            }
            // Same knockback as for magic, on frames 4 and 6 instead.
            if (SkillEffects.frame == 4) {
                defender.posY -= 400;
            } else if (SkillEffects.frame == 6) {
                defender.posY += 400;
            }
        } else if (skillId == 102) {
            if (SkillEffects.frame == 0) {
                // Burst type 3 uses the particle image at frameTable 8 and starts 3 pixels higher
                // than types 0 to 2.
                hitEffects = new ParticleSystem[1];
                hitEffects[0] = spawnAt(battleInfo.level, defender, 3);
                GameCanvas.sfxPlayer.play("/eat.wav", "audio/x-wav", 1);
            }
        }
        // Every check below sees the incremented counter, so a test for frame N fires on the call
        // that started at N - 1.
        SkillEffects.frame++;
        // Elements are not null-checked; each one comes from spawnAt with type 0 to 4, all of
        // which createEffect builds.
        if (hitEffects != null) {
            for (int i = 0; i < hitEffects.length; i++) {
                hitEffects[i].render(g);
            }
        }
        
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].render(g);
                }
            }
        }
        
        // The overlay renders and updates while the counter is at most totalFrames, e.g. frames 1
        // to 20 for the 20-frame skills.
        if (special > 0 && SkillEffects.frame <= totalFrames) {
            overlay.render(g);
            Random rnd = new Random();
            // Update overlay particle movements or projectile falls
            if (special == 1) {
                // accelX is rerolled each frame to -2..2; particles past the bottom restart near
                // the top with velY 1..6, and any that leave on the left restart at a random x
                // with velX -4..4.
                for (int i = 0; i < 60; i++) {
                    overlay.accelX[i] = (rnd.nextInt() % 3);
                    if (overlay.posY[i] > GameCanvas.screenHeight) {
                        overlay.posY[i] = Math.abs(rnd.nextInt() % 10);
                        overlay.velY[i] = Math.abs(rnd.nextInt() % 6) + 1;
                    }
                    if (overlay.posX[i] < 0) {
                        overlay.posX[i] = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                        overlay.velX[i] = (rnd.nextInt() % 5);
                    }
                }
            } else if (special == 2) {
                for (int i = 0; i < 30; i++) {
                    // Once a falling particle passes 30 plus a random 0..14, it is stopped and
                    // slot i gets a fresh burst at its position. The threshold is rerolled on
                    // every frame, and a new burst replaces the slot on each frame the particle
                    // stays past it.
                    if (overlay.posY[i] > 30 + Math.abs(rnd.nextInt() % 15)) {
                        overlay.velY[i] = 0;
                        overlay.accelX[i] = 0; overlay.accelY[i] = 0;
                        effects[i] = createEffect(battleInfo.level, overlay.posX[i], overlay.posY[i], 5);
                    }
                }
            } else if (special == 3 || special == 6) {
                for (int i = 0; i < 30; i++) {
                    // Particles that leave the top reappear at screenHeight plus an offset of
                    // -9..9.
                    if (overlay.posY[i] < 0) {
                        overlay.posY[i] = GameCanvas.screenHeight - rnd.nextInt() % 10;
                    }
                    // Uses the incremented counter: with totalFrames 20, the ring bursts are
                    // created once, on frame 15.
                    if (special == 3 && frame == totalFrames - 5) {
                        effects[i] = createEffect(battleInfo.level, overlay.posX[i], overlay.posY[i], 7);
                    }
                }
            } else if (special == 5) {
                for (int i = 0; i < 30; i++) {
                    // Fires once, at frame 5, putting a burst on every particle of the overlay
                    // spreading from the screen centre.
                    if (SkillEffects.frame == 5) {
                        effects[i] = createEffect(battleInfo.level, overlay.posX[i], overlay.posY[i], 5);
                    }
                }
            }
        }
        
        if (shake) { // screen shake
            if ((SkillEffects.frame % 2) == 1) {
                // scrollY carries the same 8 fraction bits, so each step is one pixel; odd frames
                // move one way and even frames back, so the 30 frames of skill 9 end with a net
                // shift of zero.
                battleInfo.level.scrollY -= 256; // Screen rumble
            } else {
                battleInfo.level.scrollY += 256;
            }
        }
        // Numbers show after the travel frames until duration. The y offset duration - frame - 20
        // rises one pixel per frame: with duration 20, the text is 9 pixels above screenY on frame
        // 9 and 19 above on frame 19.
        if (SkillEffects.frame < duration && SkillEffects.frame > totalFrames) {
            g.setColor(0xff0000);
            if (skillId < 100) {
                // Damage numbers rising above the targets
                if (defender == null) {
                    // One label per target, each showing that sprite's own damageTaken with a
                    // minus sign.
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        // The anchor centres the text over the sprite.
                        g.drawString(new StringBuffer("-").append(battleInfo.sprites[i].damageTaken).toString(), 
                            battleInfo.sprites[i].screenX(battleInfo.level), 
                            battleInfo.sprites[i].screenY(battleInfo.level) + duration - SkillEffects.frame - 20, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawString(new StringBuffer("-").append(defender.damageTaken).toString(), 
                        defender.screenX(battleInfo.level), 
                        defender.screenY(battleInfo.level) + duration - SkillEffects.frame - 20, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (skillId == 100) {
                 // Melee uses the same rising label on its single defender; 101 and 102 show none.
                 g.drawString(new StringBuffer("-").append(defender.damageTaken).toString(), 
                    defender.screenX(battleInfo.level), 
                    defender.screenY(battleInfo.level) + duration - SkillEffects.frame - 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Seven frames before the end, death bursts of type 4 replace the impact bursts. The first
        // pass counts the defeated sprites so the array is sized exactly; a single surviving
        // defender keeps its impact bursts.
        if (SkillEffects.frame == duration - 7) {
            if (skillId < 100) {
                if (defender == null) {
                    int deadCount = 0;
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        if (battleInfo.sprites[i].hp <= 0) {
                            deadCount++;
                        }
                    }
                    hitEffects = new ParticleSystem[deadCount];
                    int j = 0;
                    for (int i = 0; i < battleInfo.sprites.length; i++) {
                        if (battleInfo.sprites[i].hp <= 0) {
                            hitEffects[j] = spawnAt(battleInfo.level, battleInfo.sprites[i], 4); // Death effect
                            j++;
                        }
                    }
                } else if (defender.hp <= 0) {
                    hitEffects = new ParticleSystem[1];
                    hitEffects[0] = spawnAt(battleInfo.level, defender, 4); // Death effect
                }
            } else if (skillId == 100) {
                 // Only a defeated melee target gets a burst; otherwise hitEffects stays as it
                 // was.
                 if (defender.hp <= 0) {
                    hitEffects = new ParticleSystem[1];
                    hitEffects[0] = spawnAt(battleInfo.level, defender, 4); // Death effect
                 }
            }
        }
        // Puts the caster back three frames before the end, after its lift or lunge.
        if (SkillEffects.frame == duration - 3) {
            attacker.posX = savedX;
            attacker.posY = savedY;
        }
        // The counter returns to 0, so the next call to play does setup again; the particle
        // references are dropped, while mode, special and shake keep their values until that
        // setup.
        if (SkillEffects.frame == duration) {
            finished = true;
            SkillEffects.frame = 0;
            hitEffects = null;
            overlay = null;
            effects = null;
        }
    }
    
    /**
     * Centres a burst on a sprite, taking x from screenX and y from the raw position and scroll.
     */
    private static ParticleSystem spawnAt(TileMap level, Sprite sprite, int type) {
        // World y carries 8 fraction bits. For example, posY 5120 with scrollY 0 gives screen y
        // 20.
        return createEffect(level, sprite.screenX(level), (sprite.posY - level.scrollY) >> 8, type);
    }
    
    /**
     * Returns a new burst around (x, y) for types 0 to 7 and null for any other type. Types 0 to 3
     * share one spread-out pattern and differ only in particle image and the 3-pixel higher start
     * of type 3; types 4 to 7 set no image and use constructor styles 2 to 5.
     */
    private static ParticleSystem createEffect(TileMap level, int x, int y, int type) {
        ParticleSystem fx = null;
        Random rnd = new Random();
        switch (type) {
            case 0:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(sprites, frameTable[11]);
                for (int i = 0; i < 30; i++) {
                    // Start points spread -14..14 around x and from y + 6 to y + 14, since rnd % 5
                    // lies in -4..4.
                    fx.setParticle(i, x + rnd.nextInt() % 15, y + 10 - rnd.nextInt() % 5, 0, -Math.abs(rnd.nextInt() % 4), 0, 0, Math.abs(rnd.nextInt() % 5) + 5, 1, null);
                }
                break;
            case 1:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(sprites, frameTable[10]);
                for (int i = 0; i < 30; i++) {
                    fx.setParticle(i, x + rnd.nextInt() % 15, y + 10 - rnd.nextInt() % 5, 0, -Math.abs(rnd.nextInt() % 4), 0, 0, Math.abs(rnd.nextInt() % 5) + 5, 1, null);
                }
                break;
            case 2:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(sprites, frameTable[9]);
                for (int i = 0; i < 30; i++) {
                    fx.setParticle(i, x + rnd.nextInt() % 15, y + 10 - rnd.nextInt() % 5, 0, -Math.abs(rnd.nextInt() % 4), 0, 0, Math.abs(rnd.nextInt() % 5) + 5, 1, null);
                }
                break;
            case 3:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(sprites, frameTable[8]);
                for (int i = 0; i < 30; i++) {
                    fx.setParticle(i, x + rnd.nextInt() % 15, y + 7 - rnd.nextInt() % 5, 0, -Math.abs(rnd.nextInt() % 4), 0, 0, Math.abs(rnd.nextInt() % 5) + 5, 1, null);
                }
                break;
            case 4:
                fx = new ParticleSystem(40, 2);
                for (int i = 0; i < 40; i++) {
                    fx.setParticle(i, x + rnd.nextInt() % 15, y + 10 - rnd.nextInt() % 5, 0, -Math.abs(rnd.nextInt() % 4), 0, 0, Math.abs(rnd.nextInt() % 5) + 5, 1, null);
                }
                break;
            case 5:
                fx = new ParticleSystem(20, 3);
                for (int i = 0; i < 20; i++) {
                    // All twenty particles start exactly at (x, y) and differ only in their random
                    // motion values.
                    fx.setParticle(i, x, y, rnd.nextInt() % 5, -Math.abs(rnd.nextInt() % 5), 0, Math.abs(rnd.nextInt() % 2), 10, 3, null);
                }
                break;
            case 6:
                fx = new ParticleSystem(20, 4);
                for (int i = 0; i < 20; i++) {
                    fx.setParticle(i, x, y, 0, -Math.abs(rnd.nextInt() % 5), 0, -Math.abs(rnd.nextInt() % 2), 10, 3, null);
                }
                break;
            case 7:
                fx = new ParticleSystem(40, 5);
                fx.trailStyle = 1;
                for (int i = 0; i < 40; i++) {
                    // vx runs 0..9 over the 40 particles, four each, and vy is taken from 110 - vx
                    // * vx, so with integerSqrt as a square root each pair has about the same
                    // length; for example, i 12 gives vx 3 and vy 10. The random sign flips
                    // scatter them into all four quadrants.
                    int vx = i / 4;
                    int vy = GameCanvas.integerSqrt(110 - vx * vx);
                    if (Math.abs(rnd.nextInt() % 2) == 0) vx *= -1;
                    if (Math.abs(rnd.nextInt() % 2) == 1) vy *= -1;
                    fx.setParticle(i, x, y, vx, vy, 0, 0, 8, 1, null);
                }
                break;
        }
        return fx;
    }
    
    /**
     * Builds the full-screen particle layer for special 1 to 6 and returns null otherwise. Its
     * images are cropped from /mg.png, loaded on every call, using the frameTable rectangles. In
     * most cases vx and vy hold random start positions; in case 5 they are motion values and every
     * particle starts at the centre.
     */
    public static ParticleSystem createOverlay(int special) {
        ParticleSystem fx = null;
        Random rnd = new Random();
        Image bsource = GameCanvas.loadImage("/mg.png");
        int vx = 0;
        int vy = 0;
        switch (special) {
            case 1:
                fx = new ParticleSystem(60, 1);
                Image r1 = GameCanvas.cropSprite(bsource, frameTable[12]);
                Image r2 = GameCanvas.cropSprite(bsource, frameTable[13]);
                Image r3 = GameCanvas.cropSprite(bsource, frameTable[14]);
                Image r4 = null;
                int spd = 0;
                int sprd = 0;
                for (int i = 0; i < 60; i++) {
                    vx = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                    vy = Math.abs(rnd.nextInt() % GameCanvas.screenHeight);
                    int s = Math.abs(rnd.nextInt() % 4);
                    // Half the particles (s 0 or 1) use the first image with base 5, and a quarter
                    // each use the second with 3 and the third with 0; a random 0..1 is added to
                    // that base.
                    if (s == 0 || s == 1) {
                        r4 = r1;
                        spd = 5;
                    } else if (s == 2) {
                        r4 = r2;
                        spd = 3;
                    } else {
                        r4 = r3;
                        spd = 0;
                    }
                    fx.setParticle(i, vx, vy, rnd.nextInt() % 6, spd + Math.abs(rnd.nextInt() % 2), 0, 1, 100, 0, r4);
                }
                r1 = null; r2 = null; r3 = null; r4 = null;
                break;
            case 2:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(bsource, frameTable[1]); 
                fx.trailStyle = 1;
                for (int i = 0; i < 30; i++) {
                    vx = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                    // Particles start along the top edge, at y -9..9 and a random x; play stops
                    // each one past a random height and spawns a burst there.
                    vy = rnd.nextInt() % 10;
                    fx.setParticle(i, vx, vy, 0, 0, 0, Math.abs(rnd.nextInt() % 3) + 2, 25, 1, null);
                }
                break;
            case 3:
                fx = new ParticleSystem(40, 3);
                for (int i = 0; i < 40; i++) {
                    vx = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                    vy = Math.abs(rnd.nextInt() % GameCanvas.screenHeight);
                    // Scattered over the whole screen; in play only special 3 and 6 are wrapped at
                    // the top edge, and special 4 is rendered with no per-frame update.
                    fx.setParticle(i, vx, vy, rnd.nextInt() % 5, -10, 0, 0, 25, 0, null);
                }
                break;
            case 4:
                fx = new ParticleSystem(40, 4);
                for (int i = 0; i < 40; i++) {
                    vx = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                    vy = Math.abs(rnd.nextInt() % GameCanvas.screenHeight);
                    fx.setParticle(i, vx, vy, rnd.nextInt() % 5, -10, 0, 0, 25, 0, null);
                }
                break;
            case 5:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(bsource, frameTable[0]); 
                fx.trailStyle = 1;
                int cx = GameCanvas.screenWidth / 2;
                int cy = GameCanvas.screenHeight / 2;
                for (int i = 0; i < 30; i++) {
                    // vx runs 1..10 and vy comes from 120 - vx * vx: i 0 gives vx 1 and vy 10, and
                    // i 29 gives vx 10 and vy 4.
                    vx = (i + 3) / 3;
                    vy = GameCanvas.integerSqrt(120 - vx * vx);
                    if (Math.abs(rnd.nextInt() % 2) == 0) vx *= -1;
                    if (Math.abs(rnd.nextInt() % 2) == 1) vy *= -1;
                    fx.setParticle(i, cx, cy, vx, vy, 0, 0, 15, 1, null);
                }
                break;
            case 6:
                fx = new ParticleSystem(30, 0);
                fx.particleImage = GameCanvas.cropSprite(bsource, frameTable[5]); 
                for (int i = 0; i < 30; i++) {
                    vx = Math.abs(rnd.nextInt() % GameCanvas.screenWidth);
                    vy = Math.abs(rnd.nextInt() % GameCanvas.screenHeight);
                    fx.setParticle(i, vx, vy, 0, -10, 0, 0, 25, 1, null);
                }
                break;
        }
        bsource = null;
        return fx;
    }
    
    /**
     * Per-frame offset from target to caster in screen pixels, divided by totalFrames and
     * truncated toward zero; play subtracts frame times this offset from the caster position. It
     * relies on the totalFrames set during frame-0 setup.
     */
    private static int[] computeStep(TileMap level, Sprite attacker, Sprite defender) {
        int attX = attacker.screenX(level);
        int attY = attacker.screenY(level);
        int defX = defender.screenX(level);
        int defY = defender.screenY(level);
        return new int[] { (attX - defX) / totalFrames, (attY - defY) / totalFrames };
    }
    
    /**
     * Clips the rectangle [x, y, w, h] from sprites and draws it centred horizontally on cx, with
     * its top at cy. type picks the spark colour: frame indices 2, 4, 6 and 15 get blue, 1, 3 and
     * 7 red, and any other value no sparks.
     */
    private static void drawFrame(Graphics g, int cx, int cy, int[] frame, int type) {
        GameCanvas.drawSpriteClip(g, sprites, cx - (frame[2] / 2), cy, frame[0], frame[1], frame[2], frame[3]);
        if (type == 2 || type == 4 || type == 6 || type == 15) {
            g.setColor(0x2222ff);
        } else if (type == 1 || type == 3 || type == 7) {
            g.setColor(0xff2222);
        } else {
             return;
        }
        // Scatter ten coloured pixels around the frame
        Random rnd = new Random();
        // drawLine with equal ends plots one pixel; offsets are -4..4 across and -4..4 around the
        // frame's vertical middle.
        for (int i = 0; i < 10; i++) {
            int lx = cx + (rnd.nextInt() % 5);
            int ly = cy + (rnd.nextInt() % 5) + (frame[3] / 2);
            g.drawLine(lx, ly, lx, ly);
        }
    }
}
