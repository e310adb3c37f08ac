/*
 * Runs a MIDP role-playing game on one full-screen canvas. A loop thread reads the keys latched
 * since the last frame, advances whichever mode the static state field selects (title, field
 * walking, script playback, menus, shop, code entry, turn-based battle, message wait, settings,
 * quit prompt), then repaints synchronously and sleeps to hold about 50 ms per frame. paint reads
 * the same static fields to decide what to draw, and battle actions are resolved from inside paint
 * through drawBattle, so run and paint have to stay in step. Nearly all game data lives in public
 * static fields shared by run, paint and the static helpers, and progress is kept as one record in
 * the "rs" record store, written by saveGame and read back by loadGame in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The single instance is stored in instance so static helpers such as repaintNow can reach the
 * canvas; run is the body of the thread the constructor creates.
 */
public class GameCanvas extends Canvas implements Runnable{
	public static int screenWidth, screenHeight;
	//
	public final static int[] heroSpriteRect = new int[] {0, 0, 96, 28};
	public final static int[] mageSpriteRect = new int[] {48, 28, 15, 28};
	public final static int[] girlSpriteRect = new int[] {116, 58, 19, 25};
	public final static int[] fourthSpriteRect = new int[] {45, 84, 48, 12};
	
	/**
	 * In this class only entry 12 is read, as the girl's battle image below level 10 in
	 * enterBattle.
	 */
	public final static int[][] spriteRects= { 
		new int[] {0, 28, 30, 26},
		new int[] {0, 28, 30, 26},
		new int[] {32, 28, 15, 26},
		new int[] {32, 54, 16, 26},
		new int[] {65, 56, 15, 27},
		new int[] {80, 56, 16, 28},
		new int[] {0, 54, 30, 23},
		new int[] {48, 56, 17, 27},
		new int[] {116, 40, 13, 18},
		new int[] {0, 77, 24, 25},
		new int[] {24, 80, 21, 26},
		new int[] {96, 39, 20, 25},
		new int[] {96, 64, 12, 17},
		new int[] {96, 0, 40, 40},
		};
	  
	/**
	 * menuCursor indexes this array and the title-screen switch in run uses the same order, so
	 * inserting an entry shifts every action below it; drawTitle shows only the selected entry.
	 */
	public final static String[] mainMenuItems = {
		"新的游戏",
		"读取存档",
		"游戏帮助",
		"游戏设置",
		"关于游戏",
		"离开游戏"
	};
	public static String[] mapNames = {
		"小角村",
		"大青山家",
		"村长家一楼",
		"村长家二楼",
		"商店", 
		"雪原",
		"雪原山谷",
		"龙牙山脉",
		"绿龙台",
		"大陆公路",
		"海克村",
		"树屋酒吧",
		"雪月湖",
		"冰雪森林",
		"地下城一层",
		"地下城二层",
		"地下城三层",
		"神秘谷",
	}; 
	//=======static components
	public RPG midlet;
	/**
	 * Created in the constructor with this canvas as its Runnable; the constructor does not start
	 * it.
	 */
	public static Thread gameThread;
	public static GameCanvas instance;
	/** keyState */
	public static int pendingKeys, keyState;
	/**
	 * Level flags rather than one-frame bits: set in keyPressed and cleared in keyReleased, so
	 * state 1 keeps walking while a direction is held.
	 */
	public static boolean  keyUp, keyDown, keyLeft, keyRight;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = smallFont.getHeight();	
	/**
	 * 0 makes drawLetterbox shrink the bars and 1 makes them grow; drawLetterbox runs only while
	 * letterboxShown is true and clears it itself once mode 0 has shrunk the bars away.
	 */
	public static int letterboxMode;
	public static boolean letterboxShown;
	public static int reservedInt;
	/**
	 * Shared scratch values whose meaning depends on the mode: the destination position for
	 * enterNextMap, the script number after turnToFace, the frame count for phase 2 waits, the
	 * scroll target for phase 4, and the sliding panel positions in the item and equipment menus.
	 * animFrame is mostly a 0..3 bobbing counter but is the scroll step in phase 4.
	 */
	public static int targetX, targetY, animFrame;

	//系统资源
	public static byte resourceCount;
	/**
	 * Parallel to resourceNames: entry i holds the bytes of the file named resourceNames[i]; both
	 * are filled by loadResourceArchive and searched by getResource.
	 */
	public static byte[][] resourceData;
	public static String[] resourceNames; 
	public static boolean loading;
	//游戏状态
	public static int state, returnState, subState, subMode, phase, fightPhase;
	
	public static Stage currentMap;
	public static Stage nextMap;
	public static Sprite focusActor, selectedActor;
	public static int auxIndex;
	/** heros*/
	public static Player2 mainHero, girlHero, mageHero;
	/**
	 * Number of companions beside the main hero: 0 alone, 1 with the girl, 2 with the girl and the
	 * mage. enterBattle uses partySize + 1 as the battle party size, and saveGame stores it.
	 */
	public static byte partySize; 
	public static Player2 activeHero;
	public static int storyCounter;
	/**
	 * Thirteen story flags saved and loaded as raw bytes; index 9 is set by initRandomCode and
	 * cleared after a correct code is entered in phase 10.
	 */
	public static byte[] flagBytes;
	/**
	 * Six-digit seed from initRandomCode, saved with the game, from which checkCode derives the
	 * expected code.
	 */
	public static int codeSeed; //验证码种子
	//=======ui components
	public static Bubble transitionPanel, messageBox;
	
	/**
	 * Title-screen selection index into mainMenuItems, wrapping at both ends.
	 */
	public static int menuCursor = 0;
	/**
	 * fieldMenu is rebuilt each time the field menu opens and confirmMenu for each yes/no prompt,
	 * while popupMenu is created once and reused for every item, skill, equipment and shop list by
	 * calling setOptions on it.
	 */
	public static Menu fieldMenu;
	public static Menu confirmMenu;
	public static Menu popupMenu;
	
	public static Image titleImage, uiImage;

	
	/**
	 * True while the item or equipment panels slide in or stay open; setting it false starts the
	 * slide-out that ends back at subState 0.
	 */
	public static boolean popupOpen;
	/**
	 * Battle command under the cursor: 0 attack, 1 rest, 2 items, 3 skill, 4 equip; the codes
	 * match both the key handling in fightPhase 2 and the icon cross drawn by drawBattle.
	 */
	public static int actionChoice;
	/**
	 * Members still standing in the current battle; removeDeadMembers replaces it with a shorter
	 * array and lowers partyCount. battleOrder holds the members in the order they queued actions
	 * for the round.
	 */
	public static Player2[] partyMembers;
	public static Player2[] battleOrder;
	/**
	 * cursorIndex is the member choosing an action, and during fightPhase 6 the index into
	 * battleOrder being resolved; battleCount counts queued actions this round; spareIndex is the
	 * ally that receives an item.
	 */
	public static int partyCount, cursorIndex, battleCount, spareIndex;
	/**
	 * mapCursor indexes currentMap.sprites, first as the chosen target and then as the acting
	 * monster in fightPhase 7; chosenSkill is the effect id that SkillEffects.play animates.
	 */
	public static int mapCursor, chosenSkill;
	/**
	 * Set when a new action should be resolved; drawBattle clears it after calling prepareSkill
	 * and applySkill, so each queued action takes effect once even though its animation spans many
	 * frames.
	 */
	public static boolean actionPending;
	/** run time */
	public static int maxLevel, totalExp, rewardRoll, battleResult;	
	public static boolean defeatFlag;
	/**
	 * Non-null only after setSnowEffect(true); paint then renders and recycles its 60 particles
	 * every frame.
	 */
	public static ParticleSystem snowEffect;

	/**
	 * Frame counter reused by the splash timer, the phase 2 wait and the code-entry arrow bob;
	 * each user resets it when done.
	 */
	public static int frameCounter;
	/**
	 * True when record store "rs" holds a record; it decides between addRecord and setRecord in
	 * saveGame and enables the load entry on the title screen.
	 */
	public static boolean hasSave;
	
	/** code */
	public static int cursorDigit;
	/**
	 * Six digits 0..9 edited in phase 10; set to null once the code is submitted.
	 */
	public static int[] codeDigits;
	
	//音乐
	public static SoundPlayer bgmPlayer,sfxPlayer;
	/**
	 * Row in the settings screen, 0 for music and 1 for sound effects.
	 */
	public static int settingCursor;
	/**
	 * Current height in pixels of each black bar drawn by drawLetterbox, from 0 up to half the
	 * screen height.
	 */
	public static int letterboxHeight;
	public static Image buttonImage;

	/**
	 * Keeps the static size fields current; every layout in paint and the menu helpers reads them
	 * each frame, so nothing else has to be recomputed when the display size changes.
	 */
	public void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/**
	 * Order matters: instance is set first, the resource archive, bubbles and popup menu exist
	 * before the "init" script runs, and state 3 makes the first frames of run play the splash
	 * sequence.
	 */
	public GameCanvas(RPG midlet) {
		setFullScreenMode(true);

		// init global object
		this.midlet = midlet;
		instance = this;
		loadResourceArchive("/dat.pak");
		transitionPanel = new Bubble(0);
		messageBox = new Bubble(1);
		messageBox.maxWidth = 110;
		
		popupMenu = new Menu(null, null, 1);
		buttonImage = loadImage("/bt.png");
		ScriptRunner.loadScript("init");
		ScriptRunner.run();
		flagBytes = new byte[13];
		state = 3;
		/** check savings */
		RecordStore rs;
		try
		{
			// Opening with create set to true makes the store on first launch; any record at all
			// counts as a save, and on a RecordStoreException hasSave keeps its default false.
			rs = RecordStore.openRecordStore("rs", true );
			hasSave = rs.getNumRecords()!= 0;
			rs.closeRecordStore();
		} catch (RecordStoreException e)
		{
		}

		bgmPlayer 	= new SoundPlayer(1);
		sfxPlayer 	= new SoundPlayer(2);
		//

		try
		{
			// Reads settings record 1, where byte 0 is music and byte 1 is sound and zero means
			// off; without a record the SoundPlayer defaults stay in effect.
			rs = RecordStore.openRecordStore("setting", true );
			if (rs.getNumRecords() != 0) {
				byte[] b = rs.getRecord(1);
				if (b[0] == 0)	SoundPlayer.musicOn = false;
				else			SoundPlayer.musicOn = true;
				if (b[1] == 0)	SoundPlayer.soundOn = false;
				else			SoundPlayer.soundOn = true;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e)
		{
		}
		gameThread = new Thread(this);
		
		System.out.println("li="+fontHeight);
		rs = null;
		setFullScreenMode(true);
	}

	/**
	 * Locals are declared once and reused across cases as scratch values, so their meaning changes
	 * from case to case.
	 */
	public void run() {
		int x, y, i, count;
		Sprite actor;
		String text;
		String[] lines;
		long time = System.currentTimeMillis(); 
		// Each pass is one frame: latch keys, advance the current state, repaint synchronously,
		// collect garbage and sleep for the rest of the 50 ms budget.
		while (true) {
			// 取按键
			synchronized (GameCanvas.class) {
				keyState = pendingKeys;
				pendingKeys = 0;
			}
			// 判断状态
			switch (state) {
				// Field walking. Direction codes are 0 up, 1 down, 2 left and 3 right, tested in
				// that priority when several keys are held; with no key held, frame 5 is set to 4
				// and frame 6 to 7.
				case 1:
					if (keyUp) {
						activeHero.moving = true;
						activeHero.direction = 0;
					} else if (keyDown) {
						activeHero.moving = true;
						activeHero.direction = 1;
					} else if (keyLeft) {
						activeHero.moving = true;
						activeHero.direction = 2;
					} else if (keyRight) {
						activeHero.moving = true;
						activeHero.direction = 3;
					} else {
						activeHero.moving = false;
						if (activeHero.frame==5)		activeHero.frame=4;
						else if (activeHero.frame==6)	activeHero.frame=7;
					}
					//判断是否调用主英雄与人物的对话
					if (isKeyHeld(32) && 
						 (currentMap.findNearbySprite(activeHero)!= null) ) {
						// Talking needs a bit 32 press and a nearby sprite. turnToFace returns the
						// number that names the script "s" plus that number, which state 2 then
						// plays.
						selectedActor = currentMap.findNearbySprite(activeHero);
						targetX = selectedActor.turnToFace(activeHero);
						ScriptRunner.loadScript("s" + targetX);
						state = 2;
					}
					// Other sprites update before the hero moves, and the camera follows
					// afterwards so the view is centred on the hero's new position in this same
					// frame.
					currentMap.updateAll();
					activeHero.move(currentMap);
					currentMap.level.followActor(activeHero);  // 画布居中
					// 主菜单按键
					if (isKeyHeld(65536)) {
						// The field menu needs the "/ui.png" icons, which are loaded on opening
						// and set to null again when the menu closes.
						uiImage = loadImage("/ui.png");
						fieldMenu = new Menu(null, new String[] {
								"状      态",
								"装      备",
								"物      品",
								"存      档",
								"设      置",
								"结      束",
						}, 0);
						state = 5;
						subState = 0;
					} else if (isKeyHeld(131072)) {
						// Bit 131072 instead opens the quit prompt handled by state 20.
						confirmMenu = new Menu("结束游戏吗？", new String[] {
								"确      定",
								"取      消",
						}, 0);
						state = 20;
					}
					break;
				// Script playback: each frame makes one ScriptRunner.run call, and map sprites
				// keep updating while a map is loaded.
				case 2:
					ScriptRunner.run(); //执行剧情脚本
					if (currentMap!= null)	currentMap.updateAll();
					break;
				// Splash sequence timed in frames: "/splg.png" from frame 0, "/lg.png" from frame
				// 8, and at frame 15 the title art is loaded, title music starts and state 4
				// begins. At 50 ms per frame the two images show for about 0.4 s and 0.35 s.
				case 3:
					if (frameCounter == 0)	titleImage = loadImage("/splg.png");
					if (frameCounter == 8)	titleImage = loadImage("/lg.png");
					else if (frameCounter == 15) {
						frameCounter = 0;

						titleImage = loadImage("/t.png");
						uiImage = loadImage("/ui.png");
						
						state = 4;
						bgmPlayer.play("/title.mid", "audio/midi", -1);
					}
					frameCounter++;
					break;
				// Title menu. Bits 16 and 64 (the 4 and 6 keys) move the cursor with wraparound,
				// so moving back from entry 0 lands on entry 5.
				case 4:
					animFrame++;
					if (animFrame > 3)	animFrame = 0;
					if (isKeyHeld(16)) {
						sfxPlayer.play("/menu.wav", "audio/x-wav", 1);
						menuCursor--;
						if (menuCursor < 0)		menuCursor = mainMenuItems.length - 1;
					}
					if (isKeyHeld(64)) {
						sfxPlayer.play("/menu.wav", "audio/x-wav", 1);
						menuCursor++;
						if (menuCursor> mainMenuItems.length- 1)	menuCursor = 0;
					}
					// Either confirm bit acts on the highlighted entry; entries that show a
					// message set returnState 4 so state 8 drops back to this menu.
					if (isKeyHeld(65536) || isKeyHeld(32) ) {
						switch (menuCursor) {
							case 0: //New Game
								uiImage = null;
								titleImage = null;
								System.gc();
								
								// initNewGame loads the opening script "st"; state 2 then plays
								// it.
								initNewGame();
								state = 2;
								bgmPlayer.play("/back.mid", "audio/midi", -1);
								break;
							case 1: //Read Game
								// Without a save a message is shown instead and state 4 resumes
								// after it.
								if (hasSave) {
									uiImage = null;
									titleImage = null;
									loadGame();
									System.gc();
									state = 1;
									bgmPlayer.play("/back.mid", "audio/midi", -1);
								}
								else{
									showMessage("没有存档");	
									returnState= 4;
								}
								break;
							case 2: //Game Help
								showMessage("方向键或2468键控制行走,5键对话;右软键呼出菜单,确认操作;左软键取消操作;方向键控制菜单");
								returnState = 4;
								break;
							case 3: //Game Setting
								state = 10; 
								returnState = 4;
								break;
							case 4: //About
								String about[] = {
									"阿明修改",
									"wap.game.example",
									"",
									"示例游戏科技",
									"工作室",
									"客服Email",
									"service@company.example",
									"客服电话",
									"000-00000000",
									"www.company.example",
								};showMessageLines(about);
								returnState = 4;
								break;
							case 5: //Exit Game
								// destroyApp and then notifyDestroyed end the MIDlet from inside
								// the game thread.
								midlet.destroyApp(true);
								midlet.notifyDestroyed();
								break;
						}
					}
					break;
				// Field menu: subState 0 is the main list, 1 status, 2 equipment, 3 consumables
				// and 5 the quit prompt.
				case 5:
					switch (subState) {
						case 0:
							fieldMenu.handleKeys();
	
							// Bit 131072 closes the menu from the main list, returns to walking
							// and releases the menu and its icon image.
							if (isKeyHeld(131072)) {
								activeHero = mainHero;
								
								state = 1;
								fieldMenu = null;
								uiImage = null;
							}
	
							if (isKeyHeld(65536) || isKeyHeld(32)) {
								switch (fieldMenu.selected)	{
									case 0:
										// entering status screen
										targetY = 0;
										subState = 1;
										break;
									
									case 1:
									case 2:
										// Equipment lists the shared bag and consumables lists the
										// consumable stacks. Both panels start off screen (menuX
										// at the right edge, targetX -35, targetY at the bottom),
										// and subStates 2 and 3 slide them in.
										if (fieldMenu.selected == 1) {
											popupMenu.setOptions(
												Player2.getBagNames(),
												Player2.bagItems,
												3
											);
										} else {
											popupMenu.setOptions(
												Player2.getConsumableNames(),
												Player2.consumableIds,
												3
											);
										}
										
										popupMenu.menuX = screenWidth;
										popupMenu.menuY = 25;
										popupMenu.width = 85;
										
										targetX = -35;
										targetY = screenHeight;
	
										animFrame = 0;
										popupOpen = true;
	
										activeHero = mainHero;
	
										if (fieldMenu.selected == 1) {										
											subState = 2;
										}else {
											subState = 3;
										}
										break;
										
									case 3: //保存
										// The message reports whether saveGame succeeded;
										// returnState 1 sends the player back to walking rather
										// than to the menu once it is acknowledged.
										showMessage(saveGame() ? "存档成功" : "存档失败");
										returnState = 1;
										break;
									
									case 4: //游戏设置
										returnState = 5;
										state = 10;
										break;
										
									case 5: //结束游戏
										confirmMenu = new Menu("结束游戏吗？", new String[] { "确      定",  "取      消",}, 0);
										subState = 5;
										break;
								}
							}
							break;
	
						// Status page. With partySize 1 the 6 key cycles main, girl, main; with
						// partySize 2 it cycles main, girl, mage, main. The 4 key runs the same
						// cycle backwards.
						case 1: // STATUS
							animFrame++;
							if (animFrame > 3) {
								animFrame = 0;
							}
							if (partySize > 0) {
								if (isKeyHeld(64)) {
									if (activeHero== mainHero) {
										activeHero = girlHero;
									}else if (activeHero== girlHero) {
										if (partySize == 1) {
											activeHero = mainHero;
										}else				activeHero = mageHero;
									}else if (activeHero==mageHero) {
										activeHero = mainHero;
									}
								}
								if (isKeyHeld(16)) {
									if (activeHero == mainHero) {
										if (partySize == 1)	activeHero = girlHero;
										else				activeHero = mageHero;
									} else if (activeHero == girlHero) {
										activeHero = mainHero;
									} else if (activeHero == mageHero) {
										activeHero = girlHero;
									}
								}
							}
							//
							if (isKeyHeld(65536)){
								activeHero = mainHero;
								subState = 0;
							}
							break;
	
						case 2: // EQUIPMENT
						case 3: // CONSUMABLES
							animFrame++;
							if (animFrame > 3) {
								animFrame = 0;
							}
	
							// Slide-in: each frame the list moves 30 px left, the item box 20 px
							// right and the hero box 45 px up, and each snaps to its rest value
							// once less than 10 px remain. Example with screenWidth 176 and width
							// 85: the list rests at (176 - 85 - 48) / 2 + 50 = 71 and moves 176,
							// 146, 116, 86, then 71 instead of 56; targetX goes -35, -15, 5, then
							// snaps to 18.
							if (popupOpen) {
								count = (screenWidth - popupMenu.width - 48) / 2 + 50;
	
								if (popupMenu.menuX > count) {
									popupMenu.menuX -= 30;
	
									if (popupMenu.menuX - count < 10) {
										popupMenu.menuX = count;
									}
								}
	
								if (targetX < 18) {
									targetX += 20;
	
									if (30 - targetX < 10) {
										targetX = 18;
									}
								}
								if (targetY > 70) {
									targetY -= 45;
	
									if (targetY - 65 < 10) {
										targetY = 70;
									}
								}
							} else {
								// Slide-out: once the list has passed the right edge its options
								// are dropped and the main list returns; until then all three
								// panels move back by the same steps.
								if (popupMenu.menuX > screenWidth) {
									popupMenu.options = null;
									popupMenu.optionIds = null;
									
									activeHero = mainHero;
									subState = 0;
								} else {
									popupMenu.menuX += 30;
									targetX -= 20;
									targetY += 45;
								}
							}
	
							// The equipment screen switches only between the main hero and the
							// mage, and only when both companions have joined; the consumables
							// screen cycles through everyone like the status page.
							if (subState == 2 && partySize > 1) {
								if (isKeyHeld(16)
										||  isKeyHeld(64)) {
									if (activeHero == mainHero) {
										activeHero = mageHero;
									} else activeHero = mainHero;
								}
							} else if (subState == 3 && partySize > 0) {
								if (isKeyHeld(64)) {
									if (activeHero == mainHero) {
										activeHero = girlHero;
									} else if (activeHero == girlHero) {
										if (partySize == 1) {
											activeHero = mainHero;
										} else {
											activeHero = mageHero;
										}
									} else if (activeHero == mageHero) {
										activeHero = mainHero;
									}
								}
	
								if (isKeyHeld(16)) {
									if (activeHero == mainHero) {
										if (partySize == 1) {
											activeHero = girlHero;
										} else {
											activeHero = mageHero;
										}
									} else if (activeHero == girlHero) {
										activeHero = mainHero;
									} else if (activeHero == mageHero) {
										activeHero = girlHero;
									}
								}
							}
	
							popupMenu.handleKeys();
	
							if (isKeyHeld(131072)) {
								popupOpen = false;
							}
	
							if (isKeyHeld(65536) || isKeyHeld(32)) {
								if (subState == 2) {
									equipItem(activeHero, 5);
									popupMenu.width = 85;
								}
								else if (subState == 3) {
									// y is the selected item's id. The three tests refuse a use
									// that would do nothing: an item that only restores hp
									// (hpRestore above 0, energyRestore 0) while hp is full, one
									// that only restores energy while energy is full, and one
									// restoring both while both are full. Example: an item with
									// hpRestore 30 and energyRestore 0 on a hero at 50/50 hp fails
									// the first test and nothing is used.
									y = popupMenu.optionIds[popupMenu.selected];
									
									//判断消耗品回复条件: 不在已满时使用只回复该项的物品
									if (Player2.consumableCount > 0
											&& (activeHero.hp != activeHero.maxHp
													|| ItemTable.hpRestore[y] <= 0
													|| ItemTable.energyRestore[y] != 0)
											&& (activeHero.energy != activeHero.maxEnergy
													|| ItemTable.energyRestore[y] <= 0
													|| ItemTable.hpRestore[y] != 0)
											&& (activeHero.hp != activeHero.maxHp
													|| activeHero.energy != activeHero.maxEnergy
													|| ItemTable.hpRestore[y] <= 0
													|| ItemTable.energyRestore[y] <= 0)) {
										// Selection, cursor row and scroll are saved before the
										// item is used and put back after the list is rebuilt, but
										// only when the stack count is unchanged and the index is
										// still in range; when a stack ran out the list keeps
										// whatever selection setOptions gives it.
										count = popupMenu.selected;
										y = popupMenu.cursorRow;
										x = popupMenu.firstVisible;
										
										i = Player2.consumableCount;
										activeHero.useConsumable(count);
										
										popupMenu.setOptions(Player2.getConsumableNames(), Player2.consumableIds, 3);
										popupMenu.width = 85;
	
										if (Player2.consumableCount == i && count < popupMenu.options.length) {
											popupMenu.selected = count;
											popupMenu.cursorRow = y;
											popupMenu.firstVisible = x;
										}
									}
								}
							}

							break;
							
						// Quit prompt from the field menu: entry 0 returns to the title, the other
						// entry back to the main list.
						case 5: //结束游戏
							confirmMenu.handleKeys();
							
							if (isKeyHeld(65536) || isKeyHeld(32)) {
								if (confirmMenu.selected == 0) {
									goToTitle();
								}
								else{
								confirmMenu = null; //放弃
								subState = 0;
								}
							}
							break;
					}
					break;
					
				// Phases that wait for something before script playback continues; every case
				// returns to state 2 when its condition is met.
				case 6:		
					switch (phase) {
						// Scripted movement. A sprite whose index is not -1 walks in its direction
						// until its position reaches index, then stops and gets index -1; the
						// active hero is handled as entry count, after the map's sprites. Example:
						// direction 3 with index 160 keeps moving while posX < 160.
						case 1: //移动
							count = 0;
							actor = null;
							
							if (currentMap.sprites != null) {
								count = currentMap.sprites.length;
							}
	
							for (i = 0; i < count + 1; i++) {
								if (i == count) {
									actor = activeHero;
								} else {
									actor = currentMap.sprites[i];
								}
								
								if (actor.index != -1) {
									if ((actor.direction == 0 && actor.posY > actor.index)
											|| (actor.direction == 1 && actor.posY < actor.index)
											|| (actor.direction == 2 && actor.posX > actor.index)
											|| (actor.direction == 3 && actor.posX < actor.index)) {
										actor.move(currentMap);
									} else {
										actor.moving = false;
										actor.index = -1;
									}
								}
							}
							
							// The camera follows focusActor, which may be a sprite other than the
							// hero.
							currentMap.level.followActor(focusActor);
							 
							for (i = 0; i < count + 1; i++) {
								if (i == count) 	actor = activeHero;
								else 				actor = currentMap.sprites[i];
								
								if (actor.index != -1) {
									break;
								}
							}
							
							// The second loop breaks at the first sprite still moving; i reaches
							// count + 1 only when every sprite and the hero are done, which ends
							// the phase.
							if (i == count + 1) {
								state = 2;
							}	
	
							break;
							
						// Waits targetX frames; for example targetX 20 holds script playback for
						// about one second.
						case 2: //等待
							if (frameCounter < targetX) {
								frameCounter++;
							} else {
								state = 2;
								frameCounter = 0;
							}
	
							break;
							
						// Speech and dialog text stay up until bit 32, 65536 or 131072 is pressed.
						case  3:
						case  5: //喊话
							if (isKeyHeld(32)|| isKeyHeld(65536)|| isKeyHeld(131072)) {
								state = 2;
							}
							currentMap.updateAll();
							break;
							
						// Scrolls the camera by animFrame pixels per axis each frame and snaps
						// once within one step, so it cannot overshoot back and forth around the
						// target. Example: scrollX 0, target 25, step 10 gives 10, then 20 which
						// snaps to 25 in the same frame.
						case  4: //Scroll Map
							if (currentMap.level.scrollX < targetX) {
								currentMap.level.scrollX += animFrame;
							} else if (currentMap.level.scrollX > targetX) {
								currentMap.level.scrollX -= animFrame;
							}
	
							if (currentMap.level.scrollY < targetY) {
								currentMap.level.scrollY += animFrame;
							} else if (currentMap.level.scrollY > targetY) {
								currentMap.level.scrollY -= animFrame;
							}
	
							if (Math.abs(currentMap.level.scrollX - targetX) <= animFrame) {
								currentMap.level.scrollX = targetX;
							}
	
							if (Math.abs(currentMap.level.scrollY - targetY) <= animFrame) {
								currentMap.level.scrollY = targetY;
							}
	
							if (currentMap.level.scrollX == targetX && currentMap.level.scrollY == targetY)	state = 2;
							
							break;
							
						case 6: // Camera Effect
							// Waits for drawLetterbox: mode 0 ends when the bars have shrunk away
							// and letterboxShown drops, mode 1 when the bars meet at half the screen
							// height.
							if ((letterboxMode == 0 && !letterboxShown)
									|| (letterboxMode == 1 && letterboxHeight == screenHeight / 2)) {
								state = 2;
							}
							break;
							
						// The chosen row is stored in ScriptRunner.register before playback
						// resumes.
						case 7: // Confirm
							confirmMenu.handleKeys();
						
							if (isKeyHeld(65536)|| isKeyHeld(32)) {
								ScriptRunner.register = confirmMenu.selected;
								confirmMenu = null;
								
								state = 2;
							}
							break;
							
						case 8://商店
							popupMenu.handleKeys();
							if (isKeyHeld(65536)|| isKeyHeld(32)) {
								// The price is checked before buying. buyItem returning false
								// means the bag or the consumable list is full and nothing was bought.
								if (Player2.coins < ItemTable.value[popupMenu.optionIds[popupMenu.selected]]) {
									showMessage("钱不够");
									returnState = 6;
								}
								else{
									// i keeps the item id for the purchase message.
									i = popupMenu.optionIds[popupMenu.selected];
									if (!Player2.buyItem(popupMenu.optionIds[popupMenu.selected])) {
										showMessage("装备已满");
										returnState = 6;
									}
									else{
										showMessage("购买"+ ItemTable.names[i]);
										returnState = 6;
									}
								} 
							}
							if (isKeyHeld(131072)) 	 	{
								uiImage = null;
								popupMenu.options = null;
								popupMenu.optionIds = null;

								state = 2;
							}
							break;
							
					// Sell list. The selected bag entry is sold with sellBagItem, the message
					// reports half the item's value as the coins received, and the list is rebuilt
					// from the bag.
					case 9:
						popupMenu.handleKeys();
						
						if (Player2.bagCount > 0&&(isKeyHeld(65536)|| isKeyHeld(32))) {
							i = popupMenu.optionIds[popupMenu.selected];

							Player2.sellBagItem(popupMenu.selected, 50);
							showMessage("卖出" + ItemTable.names[i]+",得到" + (ItemTable.value[i] / 2) + "个银币");
							returnState = 6;
							
							popupMenu.setOptions(Player2.getBagNames(), Player2.bagItems, 5);
							popupMenu.width = 85;
						}
						if(isKeyHeld(131072)) 	{
							uiImage = null;
							popupMenu.options = null;
							popupMenu.optionIds = null;
							state = 2;
						}
						break;
							
					// Code entry over six digit cells: the 2 and 8 keys change the digit under the
					// cursor, wrapping between 0 and 9, and the 4 and 6 keys move between cells,
					// wrapping between 0 and 5.
					case 10: // 输入验证码
						frameCounter++;
						if (frameCounter > 3)
						{
							frameCounter = 0;
						}

						if (isKeyHeld(4)) {
							codeDigits[cursorDigit]--;
							if (codeDigits[cursorDigit] < 0) {
								codeDigits[cursorDigit] = 9;
							}
						}

						if (isKeyHeld(256)) {
							codeDigits[cursorDigit]++;
							if (codeDigits[cursorDigit] > 9) {
								codeDigits[cursorDigit] = 0;
							}
						}
						
						if (isKeyHeld(16)) {
							cursorDigit--;
							if (cursorDigit < 0) {
								cursorDigit = 5;
							}
						}

						if (isKeyHeld(64)) {
							cursorDigit++;
							if (cursorDigit > 5) {
								cursorDigit = 0;
							}
						}

						// Digits are joined into a six-character string, so {0,1,2,3,4,5} gives
						// "012345", which checkCode parses to 12345.
						if (isKeyHeld(65536)|| isKeyHeld(32)) {
							text = "";
							
							for (i = 0; i < 6; i++) {
								text = text + codeDigits[i];
							}
							// The array is released here, so it has to be allocated again before
							// phase 10 is used next.
							codeDigits = null;
							if (checkCode(text)) {
								Player2.coins +=10000; 
								text = "得到1万银币";
								// A random bag item with id 34 to 39, since Math.abs of nextInt()
								// % 6 is 0..5.
								i = 34 + Math.abs(new Random().nextInt() % 6);
								Player2.addToBag(i);
								text = text + "和" + ItemTable.names[i];
								// Flag 9 is cleared and the game saved right away, so the cleared
								// flag is stored together with the reward.
								flagBytes[9] = 0;
								saveGame();
							} else {
								text = "验证码错误";
							}
							
							showMessage(text);
							returnState = 2;
							frameCounter = 0;
						}

						break;
					}
					break;
					
				// Battle, driven by fightPhase: 1 pick a member, 2 action menu, 3 item list, 4
				// skill list, 5 target, 6 party actions, 7 monster actions, 8 results, 9 ally for
				// an item, 10 equipment list.
				case 7:		//战斗模式
					animFrame++;
					if (animFrame > 3) {
						animFrame = 0;
					}
					switch (fightPhase) {
					case 1: // CURSOR
						// During action selection `acted` marks members who have already queued an
						// action this round. It is cleared for everyone when the round's queue is
						// full.
						if ((isKeyHeld(65536)|| isKeyHeld(32)) && !partyMembers[cursorIndex].acted) {
							fightPhase = 2;
						}
						
						// These loops step past members who already queued an action; they end
						// because fightPhase 1 is only entered while battleCount is below
						// partyCount, so at least one member is still free.
						if (isKeyHeld(16)) {
							do {
								cursorIndex--;
								if (cursorIndex < 0) {
									cursorIndex = partyCount - 1;
								}
							} while (partyMembers[cursorIndex].acted);
						}
						
						if (isKeyHeld(64)) {
							do {
								cursorIndex++;
								if (cursorIndex > partyCount - 1) {
									cursorIndex = 0;
								}
							} while (partyMembers[cursorIndex].acted);
						}
						break;
						
					// The menu is a cross: attack on top, equip in the centre, rest below, skill
					// left and items right. The 2 key runs rest, equip, attack and wraps to rest,
					// the 8 key the reverse; the 4 key runs items, equip, skill and wraps, the 6
					// key the reverse. From a side icon up goes to attack and down to rest, and
					// from attack or rest the 4 key goes to skill and the 6 key to items.
					case 2: // ACTION MENU
						if (isKeyHeld(4)) {
							if (actionChoice == 4) {
								actionChoice = 0;
							}
							else if (actionChoice == 1) {
								actionChoice = 4;
							} else {
								if (actionChoice == 0) {
									actionChoice = 1;
								} else {
									actionChoice = 0;
								}
							}
						}
						
						if (isKeyHeld(256)) {
							if (actionChoice==0) {
								actionChoice = 4;
							}else if (actionChoice== 4) {
								actionChoice = 1;
							}else if (actionChoice== 1) {
								actionChoice = 0;
							} else {
								actionChoice = 1;
							}
						}
						
						if (isKeyHeld(16)) {
							if (actionChoice== 2) {
								actionChoice = 4;
							}else if (actionChoice== 4) {
								actionChoice = 3;
							} else if (actionChoice== 3) {
								actionChoice = 2;
							} else {
								actionChoice = 3;
							}
						}
						
						if (isKeyHeld(64)) {
							if (actionChoice == 3) {
								actionChoice =4;
							} else if (actionChoice ==4) {
								actionChoice = 2;
							} else if (actionChoice ==2) {
								actionChoice = 3;
							} else {
								actionChoice = 2;
							}
						}
						
						// Attack still needs a monster in fightPhase 5; rest is queued at once and
						// then passes straight through fightPhase 5 because actionChoice 1 needs
						// no key there.
						if (isKeyHeld(65536) || isKeyHeld(32)) {
							switch (actionChoice) {
								case 0: // Attack
									fightPhase = 5;
									break;
									
								// action encodes the queued action: 0 attack, 1 rest, 1000 + itemId
								// item on an ally, 2000 + skillId skill. prepareSkill and
								// applySkill decode it.
								case 1: // Rest
									partyMembers[cursorIndex].acted = true;
									partyMembers[cursorIndex].action = actionChoice;
									partyMembers[cursorIndex].target = null;
									
									battleOrder[battleCount] = partyMembers[cursorIndex];
									battleCount++;
									
									fightPhase = 5;
									break;
									
								case 2: // Items
									popupMenu.setOptions(
										Player2.getConsumableLabels(),
										Player2.consumableIds,
										4
									);
									popupMenu.width = 86;
									popupMenu.menuX = (screenWidth - popupMenu.width - 5) / 2;
									popupMenu.menuY = (screenHeight - popupMenu.height - 54) / 2;
									
									fightPhase = 3;
									break;
									
								case 3: // Skill
									popupMenu.setOptions(
										partyMembers[cursorIndex].getSkillNames(),
										partyMembers[cursorIndex].skillIds,
										4
									);
									// The popup receives each skill's energy cost in
									// requiredLevels and the member's current energy in
									// playerLevel.
									popupMenu.requiredLevels = new int[partyMembers[cursorIndex].skillIds.length];
									
									for (i = 0; i < partyMembers[cursorIndex].skillIds.length; i++) {
										popupMenu.requiredLevels[i] = SkillEffects.costs[popupMenu.optionIds[i]];
									}
									
									popupMenu.playerLevel = partyMembers[cursorIndex].energy;
									popupMenu.width = 86;
									popupMenu.menuX = (screenWidth - popupMenu.width - 5) / 2;
									popupMenu.menuY = (screenHeight - popupMenu.height - 54) / 2;
									
									fightPhase = 4;
									break;
	
								case 4: // Equip
									if (partyMembers[cursorIndex] != girlHero) {
										popupMenu.setOptions(
											Player2.getBagNames(),
											Player2.bagItems,
											4
										);
										popupMenu.width = 86;
										popupMenu.menuX = (screenWidth - popupMenu.width - 5) / 2;
										popupMenu.menuY = (screenHeight - popupMenu.height - 54) / 2;
										 
										fightPhase = 10;
									} else {
										showMessageLines(new String[] { "绿儿不能使用", "任何装备" });
										
										returnState = 7;
										fightPhase = 2;
									}
									break;
							}
						}
	
						if (isKeyHeld(131072)) {
							fightPhase = 1;
						}
						break;
						
					case 3: // ITEM
						popupMenu.handleKeys();
						
						if ((isKeyHeld(65536) || isKeyHeld(32)) && popupMenu.options.length > 0) {
							spareIndex = cursorIndex;
							fightPhase = 9;
						}
						
						if (isKeyHeld(131072)) {
							fightPhase = 2;
						}
						break;
						
					case 4: // SKILL
						popupMenu.handleKeys();
						
						if ((isKeyHeld(65536) || isKeyHeld(32)) && popupMenu.options.length > 0) {
							chosenSkill = popupMenu.optionIds[popupMenu.selected];
							
							// Skills with weaponTypes 5 need no weapon; any other skill needs an
							// equipped weapon whose item type matches. The message names the
							// missing weapon kind for types 1 to 4.
							if (SkillEffects.weaponTypes[chosenSkill] != 5
									&& (partyMembers[cursorIndex].weapon == -1 || SkillEffects.weaponTypes[chosenSkill] != ItemTable.types[partyMembers[cursorIndex].weapon])) {
								
								text = null;
	
								if (SkillEffects.weaponTypes[chosenSkill] == 1) {
									text = "刀";
								} else if (SkillEffects.weaponTypes[chosenSkill] == 2) {
									text = "剑";
								} else if (SkillEffects.weaponTypes[chosenSkill] == 3) {
									text = "双手剑";
								} else if (SkillEffects.weaponTypes[chosenSkill] == 4) {
									text = "弩";
								}
	
								showMessage(partyMembers[cursorIndex].name + "没有装备" + text);
								
								returnState = 7;
							} else if (partyMembers[cursorIndex].energy < SkillEffects.costs[chosenSkill]) {
								showMessage("魔法不足");
								
								returnState = 7;
							} else { //启用技能
								// Multi-target skills are queued here with no target;
								// single-target ones are queued in fightPhase 5 once a monster is
								// chosen.
								if (SkillEffects.multiTarget[chosenSkill]) {
									partyMembers[cursorIndex].acted = true;
									partyMembers[cursorIndex].action = 2000
											+ popupMenu.optionIds[popupMenu.selected];
									partyMembers[cursorIndex].target = null;
	
									battleOrder[battleCount] = partyMembers[cursorIndex];
									battleCount++;
								}
	
								fightPhase = 5;
							}
						}
	
						if (isKeyHeld(131072)) {
							fightPhase = 2;
						}
						break;
	
					// The action keys, or an action that is already queued (rest, item,
					// multi-target skill), let this phase proceed; only attack and single-target
					// skills are queued here, aimed at currentMap.sprites[mapCursor].
					case 5: // ACTION TARGET
						if (isKeyHeld(65536) || isKeyHeld(32)
								|| actionChoice == 1 || actionChoice == 2
								|| (actionChoice == 3 && SkillEffects.multiTarget[chosenSkill])) {
							if (actionChoice == 0
									|| (actionChoice == 3 && !SkillEffects.multiTarget[chosenSkill])) { //判断是否为单个目标魔法
								partyMembers[cursorIndex].acted = true;
								
								if (actionChoice == 0) {
									partyMembers[cursorIndex].action = actionChoice;
								} else {
									partyMembers[cursorIndex].action = 2000 + chosenSkill;
								}
	
								partyMembers[cursorIndex].target = currentMap.sprites[mapCursor];
								
								battleOrder[battleCount] = partyMembers[cursorIndex];
								battleCount++;
							}
	
							// When every member has queued an action the round starts: acted flags
							// clear, cursorIndex restarts at 0 to walk battleOrder, and
							// actionPending lets drawBattle resolve the first action. Otherwise
							// the cursor moves on to the next member without an action.
							if (battleCount == partyCount)
							{
								battleCount = 0;	
								for (i = 0; i < partyCount; i++) {
									partyMembers[i].acted = false;
								}
	
								fightPhase = 6;
								cursorIndex = 0;
								
								actionPending = true;
							}
							else
							{
								fightPhase = 1;
	
								do
								{
									cursorIndex++;
									if (cursorIndex > partyCount - 1)	cursorIndex = 0;
								} while (partyMembers[cursorIndex].acted);
							}
						}
						
						// The monster cursor wraps over currentMap.sprites.
						if (isKeyHeld(16)) 
						{
							mapCursor--;
							if (mapCursor < 0)	mapCursor = currentMap.sprites.length - 1;
						}
	
						if (isKeyHeld(64)) 
						{
							mapCursor++;
							if (mapCursor > currentMap.sprites.length - 1)	mapCursor = 0;
						}
	
						// Back leaves target choice for the action menu after choosing attack, or
						// for the skill list otherwise.
						if (isKeyHeld(131072)) 
						{
							if (actionChoice == 0)	fightPhase = 2;
							else					fightPhase = 4;
						}
						break;
							
					// Party actions play one at a time. drawBattle resolves the current one; when
					// SkillEffects reports its animation finished, defeated monsters are removed,
					// victory ends the battle, and cursorIndex moves to the next queued member
					// with actionPending set again.
					case 6: // MY TURN
						if (SkillEffects.finished) {
							SkillEffects.finished = false;
							advanceBattleMap();				
							actionPending = true;
							
							if (battleResult == 1) {
								fightPhase = 8;
								break;
							}
							cursorIndex++;
							// 目标已被移除时改为攻击第一个怪物
							if (cursorIndex < partyCount
									&& currentMap.sprites.length > 0
										&& (battleOrder[cursorIndex].action == 0
											|| battleOrder[cursorIndex].action >= 2000)
										&& battleOrder[cursorIndex].target != null
										&& currentMap.indexOf(battleOrder[cursorIndex].target) == -1) 	{
								battleOrder[cursorIndex].target = currentMap.sprites[0];
							}
						}		
						// After the last queued member the monsters act, starting from sprite 0.
						if (cursorIndex == partyCount) {
							cursorIndex = 0;
							mapCursor = 0;
							fightPhase = 7;
						}
						break;
						
					// Each monster acts in turn by mapCursor; after each animation fallen members
					// are removed, and an empty party means defeat.
					case 7: // ENEMY TURN
						if (SkillEffects.finished)
						{
							SkillEffects.finished = false;
							removeDeadMembers();							
							actionPending = true;
							
							if (battleResult == 2) {
								fightPhase = 8;
								break;
							}
							mapCursor++;
						}
			
						// After the last monster a new round of choices starts with the first
						// member.
						if (mapCursor == currentMap.sprites.length)
						{
							cursorIndex = 0;							
							mapCursor = 0;	
							fightPhase = 1;
						}
						break;
		
					// Results run as a chain of messages: each branch shows one message and sets
					// returnState 7, so when it is acknowledged this case runs again with the next
					// rewardRoll value. Victory order: 0 experience, -1 level-ups and the coin
					// roll, the coin amount, then -2 an item drop, which clears battleResult so
					// the next pass hands control back to the script.
					case 8: // END TURN
						if (battleResult == 1) {
							if (rewardRoll == 0) {
								bgmPlayer.play("/win.mid", "audio/midi", 1);
								// Shares half the battle's experience among the members still
								// standing. Example: monsters worth 20, 30 and 40 give totalExp
								// 90; with 2 survivors each gets 90 / 2 / 2 = 22, plus their own
								// kill bonus in killExp.
								x = totalExp / partyMembers.length / 2; 
								lines = new String[1 + partyMembers.length];
								lines[0] = "战斗胜利";
	
								for (i = 0; i < partyMembers.length; i++) {
									partyMembers[i].exp = partyMembers[i].exp + x;
									partyMembers[i].exp = partyMembers[i].exp + partyMembers[i].killExp;
									
									lines[i + 1] = partyMembers[i].name;
									
									lines[i + 1] = lines[i + 1] + "获得";
									lines[i + 1] = lines[i + 1] + (x + partyMembers[i].killExp) + "点经验";
								}
	
								showMessageLines(lines);
								lines = null;
								
								returnState = 7;
								rewardRoll = -1;
							}
							else if (rewardRoll == -1) {
								// y records whether anyone levelled; only those members get a
								// line, copied into an array of exactly count entries for the
								// message box. If nobody levelled no message is shown and the next
								// frame goes straight to the coin message.
								y = 0;									
								lines = new String[partyMembers.length];
								count = 0;
								
								for (i = 0; i < partyMembers.length; i++) {
									if (partyMembers[i].exp >= partyMembers[i].nextLevelExp) {
										y = 1;
										
										// Repeats until exp falls below nextLevelExp. The loop
										// relies on checkLevelUp changing one of them, so several
										// levels can be gained in one battle.
										while (partyMembers[i].exp >= partyMembers[i].nextLevelExp) {
											partyMembers[i].checkLevelUp();
										}
										
										lines[count] = partyMembers[i].name + "升至第" + partyMembers[i].level + "级";
										count++;
									}
								}
	
								String[] levelUpLines = new String[count];
								
								for (i = 0; i < count; i++) {
									levelUpLines[i] = lines[i];
								}
								
								lines = null;
								
								if (y != 0) //判断是否升级显示窗口
								{
									showMessageLines(levelUpLines);									
									returnState = 7;	
								}
								levelUpLines = null;
	
								// Coins are 0..9 plus 8 per level of the strongest monster, so
								// maxLevel 3 gives 24 to 33. As maxLevel is at least 1 the roll is
								// at least 8 and cannot be mistaken for the 0, -1 or -2 markers.
								rewardRoll = Math.abs(new Random().nextInt() % 10)
										+ (maxLevel * 8);
								Player2.coins += rewardRoll;
							} else if (rewardRoll == -2) //掉落物品
							{
								// The drop is item 13, or item 15 when nextInt() % 2 is 1 (about
								// one time in four, since the remainder can also be -1); stage 91
								// always drops item 40. The count is 1 or 2.
								y = 13;
								
								if (new Random().nextInt() % 2 == 1) {
									y = 15;
								}
								if (currentMap.stageId == 91) 		y = 40;
	
								count = Math.abs(new Random().nextInt() % 2) + 1;
								Player2.addConsumable(y, count);
	
								showMessage("得到" + count + "个" + ItemTable.names[y]);
								
								returnState = 7;
								battleResult = 0;
							}
							else {
								showMessage("得到" + rewardRoll + "个银币");
								
								returnState = 7;
								rewardRoll = -2;
							}
						} else if (battleResult == 2)
						 {
							// Defeat sets defeatFlag and clears battleResult, so after the message
							// the last branch returns to script playback.
							showMessage("战斗失败");
							
							returnState = 7;
							defeatFlag = true;
							battleResult = 0;
						} else
						 {	
							state = 2; //继续处理脚本
						}
						break;
						
					// Chooses which member receives the item. The stack loses one at queue time
					// through removeOneConsumable, and action 1000 + item id is applied later by
					// applySkill.
					case 9: // CHOOSE_ALLY
						if (isKeyHeld(65536) || isKeyHeld(32)) {
							partyMembers[cursorIndex].action = 1000 + popupMenu.optionIds[popupMenu.selected];
							partyMembers[cursorIndex].target = partyMembers[spareIndex];
							partyMembers[cursorIndex].acted = true;
							
							battleOrder[battleCount] = partyMembers[cursorIndex];
							battleCount++;
							
							Player2.removeOneConsumable(popupMenu.selected);
							
							fightPhase = 5;
						}
	
						// spareIndex wraps over the living members.
						if (isKeyHeld(16)) 			{
							spareIndex--;
							if (spareIndex < 0)			spareIndex = partyCount - 1;
						}
						if (isKeyHeld(64)) 		{
							spareIndex++;
							if (spareIndex > partyCount - 1)						spareIndex = 0;
						}
	
						if (isKeyHeld(131072)) 		{
							fightPhase = 3;
						}

						break;

					// Equipping calls equipItem with return state 7 and goes back to the action
					// menu; it queues no action, so the member can still act this round.
					case 10: // EQUIP
						popupMenu.handleKeys();

						if ((isKeyHeld(65536)|| isKeyHeld(32))
								&& popupMenu.options.length > 0) {
							equipItem(partyMembers[cursorIndex], 7);
							fightPhase = 2;
						}

						if (isKeyHeld(131072)) {
							fightPhase = 2;
						}
						break;
					}		
					break;
			// Waits for bit 32 or 65536 after a message and then resumes returnState, which the
			// caller set right after showMessage.
			case 8:		//等待按键
				if (isKeyHeld(32) || isKeyHeld(65536)) 
				{
					state = returnState;
				}
				
				break;
			// Settings. The 2 and 8 keys swap rows; confirming flips the flag, and turning music
			// back on restarts the title tune when the screen was opened from the title
			// (returnState 4) and the field tune otherwise.
			case 10: //游戏设置
				if (isKeyHeld(4)  || isKeyHeld(256))
					settingCursor = ((settingCursor ==0)?1:0);
				if (isKeyHeld(65536)  || isKeyHeld(32))
				{
					if (settingCursor== 0) {
						SoundPlayer.musicOn= !SoundPlayer.musicOn;
						if (SoundPlayer.musicOn)	 {
							if (returnState==4)
								bgmPlayer.play("/title.mid", "audio/midi", -1);
							else 
								bgmPlayer.play("/back.mid", "audio/midi", -1);
						}
						else				 	    bgmPlayer.stop();	
					}
					else 
					{
						SoundPlayer.soundOn= !SoundPlayer.soundOn;
						if (SoundPlayer.soundOn)	{
							sfxPlayer.play("/menu.wav", "audio/x-wav", 1);	
						}
					}
				}
				if (isKeyHeld(131072))
				{
					state = returnState;
				}
				break;
			// Quit prompt from walking: entry 0 goes to the title, the other entry back to state
			// 1.
			case 20: //退出游戏
				confirmMenu.handleKeys();
				
				if (isKeyHeld(65536) || isKeyHeld(32)) {
					if (confirmMenu.selected == 0) {
						goToTitle();			//游戏主界面
					}else{
						confirmMenu = null;
						state = 1;
					}
				}
				break;
			}

			// serviceRepaints blocks until paint has run, so the battle resolution done in paint
			// always happens before the next frame's logic.
			repaint();
			serviceRepaints();
			System.gc();

			// Frame pacing: the sleep is 50 ms minus the time spent since the last wake-up, never
			// below 1 ms; 32 ms of work gives an 18 ms sleep. time is reset after sleeping, so the
			// sleep itself is not counted in the next frame.
			long delay = 50L - (System.currentTimeMillis() - time);

			if (delay < 1L)		delay = 1L;
				
			try 
			{
				Thread.sleep(delay);
			} catch (InterruptedException ex)
			{
			}
			time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Clears the screen and draws in layers: map and sprites, battle overlay, stage name banner,
	 * snow, the mode's own screen, letterbox bars, then dialogs and the message box on top.
	 */
	public void paint(Graphics graphics) {
		graphics.setFont(smallFont);
		// White background for the splash, the title and a message raised over the title; black
		// otherwise.
		if (state == 3  || state == 4 || (state == 8 && returnState == 4))
		graphics.setColor(0xffffff);
		else  graphics.setColor(0x000000);
			
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// While loading is set only the loading text is drawn.
		if (loading) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			graphics.setColor(0x00aa00);
			graphics.drawString("载入中...", 
								screenWidth - 5 - smallFont.stringWidth("载入中..."), 
								screenHeight - fontHeight - 5, 
								Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (currentMap!= null && state != 4) {
			currentMap.level.drawBase(graphics);

			// Stages with stageId 90 or above are drawn as battles: monsters without the hero,
			// then each living party member, then the battle overlay through drawBattle.
			if (currentMap.stageId >= 90) {
				currentMap.draw(graphics, null);
				for (int i = 0; i < partyMembers.length; i++) 
					partyMembers[i].draw(graphics,currentMap.level);
				}
			else				currentMap.draw(graphics, mainHero);
			
			currentMap.level.drawOverlay(graphics);

			if (currentMap.stageId >= 90)
				drawBattle(graphics);
			
			// Stage name banner: elapsed rises by 2 per paint. Below 16 the box slides down from y
			// -10 to 4, it rests at y 5 up to 20, then slides up as 25 - elapsed and disappears at
			// 36, about 18 paints in all.
			if (currentMap.elapsed < 36 && currentMap.stageName != null) {
				int x;
				int y = 5;
				x = smallFont.stringWidth(currentMap.stageName);
				int h = smallFont.getHeight();
				
				if (currentMap.elapsed < 16)			y = -10 + currentMap.elapsed;
				else if (currentMap.elapsed > 20)	y = 25 - currentMap.elapsed;
					
				graphics.setColor(0xffffff);
				graphics.fillRect(2, y - 3, x + 5, h + 5);
				graphics.setColor(0x000000);
				graphics.drawRect(2, y - 3, x + 5, h + 5);	
				graphics.drawString(currentMap.stageName, 5, y, Graphics.TOP | Graphics.LEFT);

				currentMap.elapsed += 2;
			}
		} 
		
		//For Snow
		if (snowEffect != null) {
			int i;
			// After drawing, each of the 60 flakes gets a new horizontal acceleration of -2..2;
			// flakes below the screen respawn near the top with a fall speed of 1..6, and flakes
			// off either side respawn at a random column with a horizontal speed of -5..5.
			Random rand = new Random();
			snowEffect.render(graphics);

			for (i = 0; i < 60; i++) {
				snowEffect.accelX[i] = rand.nextInt() % 3;
				
				if (snowEffect.posY[i] > screenHeight) {
					snowEffect.posY[i] = Math.abs(rand.nextInt() % 10);
					snowEffect.velY[i] = Math.abs(rand.nextInt() % 6) + 1; 
				}
				if (snowEffect.posX[i] < 0 || snowEffect.posX[i] > screenWidth) {
					snowEffect.posX[i] = Math.abs(rand.nextInt() % (screenWidth));
					snowEffect.velX[i] = rand.nextInt() % 6;
				}
			}
		}
		
		//For Title
		if (state == 3)
			graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		else if (state == 4)
			drawTitle(graphics);
		else if (state == 10)    				drawSettings(graphics);			 //游戏设置
		else if (state == 20) { 
			// The quit prompt shows only the confirm button cell.
			confirmMenu.paint(graphics);        //Exit Menu
			drawSpriteCell(graphics, buttonImage, 0, 
					screenWidth - 21, 
					screenHeight - 19, 
					19, 19);
		} else if (state == 5) {//Common Menu
			if (subState == 0)  			fieldMenu.paint(graphics); 		//绘制菜单栏
			else if (subState == 5)	 	 	confirmMenu.paint(graphics);
			else if (subState == 1)   		 	drawStatusPanel(graphics);			//状态
			else if (subState == 2)   		drawItemDetail(graphics);			//装备
			else if (subState == 3 || subMode == 3)	drawStatsPanel(graphics);	//物品
			
			// The back button cell is hidden on the status page and the quit prompt; the confirm
			// cell is drawn on every field menu screen.
			if (subState!=1&&subState!=5) {
				drawSpriteCell(graphics, buttonImage, 1, 
						2, //返回
						screenHeight - 19, 
						19, 19);
			}
			
			drawSpriteCell(graphics, buttonImage, 0, 	 //确认
					screenWidth - 21, 
					screenHeight - 19, 
					19, 19);
		}
		
		//for All
		if (letterboxShown) 
			drawLetterbox(graphics);

		if (state == 6 && phase == 3)
			transitionPanel.draw(graphics);
		
		// A message covers the screen it came from, so that screen is drawn again underneath: the
		// title art, the slid-in item panels or the shop.
		if (state == 8)		{
			if (returnState == 4)		graphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			if (returnState == 5) {
				if (subState == 2)   		 	drawItemDetail(graphics);			//装备
				else if (subState == 3)	drawStatsPanel(graphics);	//物品
			}
			if (returnState == 6) {
				if (phase == 8)	drawShopPanel(graphics, true);
				else if (phase == 9)	drawShopPanel(graphics, false);
			}
			
			messageBox.draw(graphics);
		}
		
		// Cutscene state;
		if (state == 6) 
		{
			// Overlays for script phases: speech bubble, yes/no prompt, shop buy or sell panel, or
			// code entry.
			if (phase == 5)			messageBox.draw(graphics);
			else if (phase == 7)	confirmMenu.paint(graphics); //对话确认
			else if (phase == 8)	drawShopPanel(graphics, true);
			else if (phase == 9)	drawShopPanel(graphics, false);
			else if (phase == 10)				drawCodeDialog(graphics);
		}
		
	}
	
	/** 新游戏 */
	private static void initNewGame() {
		//
		Player2.bagCount = 0;
		// Resets inventory counts, coins, story progress and all 13 flags, then builds the three
		// heroes from scratch.
		Player2.consumableCount = 0;
		Player2.coins = 0;
		//
		Player2.phase = 0;
		storyCounter = 0;
		//
		partySize = 0;
		for (int i = 0; i < 13; i++)	flagBytes[i] = 0;
		//
		mainHero = new Player2(12);
		mainHero.setImageAndType(loadSpriteRegion("/sps.png", heroSpriteRect),  8);
		mainHero.name = "大青山";
		//
		girlHero = new Player2(12);
		girlHero.name = "绿儿";
		// Companions start higher: the girl is raised five levels and the mage nine by setting exp
		// to the next threshold and calling checkLevelUp each time.
		for (int i = 0; i < 5; i++) {
			girlHero.exp = girlHero.nextLevelExp;
			girlHero.checkLevelUp();
		}
		//
		mageHero = new Player2(12);
		mageHero.name = "艾米";
		for (int i = 0; i < 9; i++) {
			mageHero.exp = mageHero.nextLevelExp;
			mageHero.checkLevelUp();
		}
		//
		mageHero.equipItem(4);
		// The mage starts with items 4 and 8 equipped.
		mageHero.equipItem(8);
		// 
		mageHero.skillCount = 0;
		// Skill lists are cleared before the fixed starting skills are added, for the mage here
		// and for the girl below, who gets skills 0 to 8.
		mageHero.addSkill(0);
		mageHero.addSkill(1);
		mageHero.addSkill(2);
		mageHero.addSkill(5);
		mageHero.addSkill(6);
		mageHero.addSkill(18);
		mageHero.addSkill(21);
		//
		girlHero.skillCount = 0;
		for (int i = 0; i < 9; i++)	girlHero.addSkill(i);
		//
		activeHero = mainHero;
		//
		ScriptRunner.loadScript("st");
	}

	//载入游戏 读取存档
	public static void loadGame() {
		// Rebuilds the three heroes, then reads record 1 in the layout saveGame writes. Any
		// exception, such as a missing record, returns quietly with hasSave false, after the
		// heroes have already been replaced.
		int x, y;
		byte[] bArray = null; 
		
		mainHero = new Player2(12);
		mainHero.setImageAndType(loadSpriteRegion("/sps.png", heroSpriteRect),  8);
		mainHero.name = "大青山";
		
		girlHero = new Player2(12);
		girlHero.name = "绿儿";
		
		mageHero = new Player2(12);
		mageHero.name = "艾米";
		hasSave = false;
		
		RecordStore rs;
		//
		try {
			rs 		= RecordStore.openRecordStore( "rs", true );
			bArray 	= rs.getRecord(1);
			rs.closeRecordStore();

			ByteArrayInputStream bYA = new ByteArrayInputStream(bArray);
			DataInputStream dIS = new DataInputStream(bYA);
			
			storyCounter = dIS.readInt();
			partySize = dIS.readByte();
			
			for (x = 0; x < 13; x++) {
				flagBytes[x] = dIS.readByte();
			}
			
			y = dIS.readByte();
			codeSeed = dIS.readInt();
			// The stage is rebuilt from its saved id before the inventory and hero states are
			// read.
			currentMap = new Stage(y);
			Player2.loadInventory(dIS);
			mainHero.loadState(dIS);
			girlHero.loadState(dIS);
			mageHero.loadState(dIS);

			dIS.close();
			//
			activeHero = mainHero;
			// The "amap" script runs at once after loading, before walking resumes in state 1.
			ScriptRunner.loadScript("amap");
			ScriptRunner.run();
			hasSave = true;
			
			// On stage 0, a hero loaded on top of a sprite has posX lowered by 5632.
			if (y== 0 && mainHero.collideWith(currentMap.sprites)!= null) mainHero.posX -= 5632;
		} catch (Exception ex) {
			return;
		}
	}
	
	/** Returns false when the save could not be stored. */
	public static boolean saveGame() {
		byte[] bArray;
		ByteArrayOutputStream bOS;
		DataOutputStream dOS;
		RecordStore rs = null;
		//
		try {
			bOS = new ByteArrayOutputStream();
			dOS = new DataOutputStream(bOS);
			// Save layout, which loadGame must read in the same order: int storyCounter, byte
			// partySize, 13 flag bytes, byte stage id, int codeSeed, inventory, then main, girl
			// and mage states.
			dOS.writeInt(storyCounter);
			dOS.writeByte(partySize);
			
			for ( int idx=0; idx < 13; idx++) 	dOS.writeByte(flagBytes[idx]);

			dOS.writeByte(currentMap.stageId);
			dOS.writeInt(codeSeed);
			Player2.saveInventory(dOS);
			
			mainHero.saveState(dOS);
			girlHero.saveState(dOS);
			mageHero.saveState(dOS);
			
			bArray = bOS.toByteArray();
			 rs = RecordStore.openRecordStore( "rs", true );
			// The first save adds the record, which becomes record 1, and later saves overwrite
			// record 1, so hasSave has to match whether the store already holds a record.
			if (!hasSave) {
				 rs.addRecord( bArray, 0, bArray.length );
				 hasSave= true;
			}
			else rs.setRecord( 1, bArray, 0, bArray.length );
			rs.closeRecordStore();
			
			// The byte array was taken before storing, so closing the data stream afterwards does
			// not change what was stored.
			dOS.close();
		} catch (Exception ex) {
			// A failed add or set leaves the store open.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Status page: name and level, then rows 15 px apart for hp, energy, exp, the three base stats
	 * with their bonus values, both armour slots, weapon, off-hand and coins. Icons are cells of
	 * the "/ui.png" strip.
	 */
	private static void drawStatusPanel(Graphics graphics) {
		int x;
		int y;	
		int type;
		//
		drawBeveledBox(graphics, 5, 5, screenWidth - 10, screenHeight - 10, 0x9999bb, 0x222255);
		
		x = 10;
		y = 10;
		//
		graphics.setColor(0x000000);
		// The caption is drawn in black, then in white one pixel up and left, giving a shadowed
		// title; the other panels use the same trick.
		graphics.drawString(activeHero.name + " " + activeHero.level + "级",
				screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xffffff);
		graphics.drawString(activeHero.name + " " + activeHero.level + "级",
				screenWidth / 2 - 1, y
				- 1, Graphics.HCENTER | Graphics.TOP);
		//
		if (partySize > 0) {
			// Arrow cells 18 and 19 show that other members can be browsed; animFrame moves them
			// in and out by up to 3 px.
			drawSpriteCell(graphics, uiImage, 19, screenWidth - 2 * x + animFrame, y, 12, 12);
			drawSpriteCell(graphics, uiImage, 18, x - animFrame, y, 12, 12);
		}
		//
		drawSpriteCell(graphics, uiImage, 16, x, y + 15, 12, 12);
		//
		drawSpriteCell(graphics, uiImage, 15, x, y + 30, 12, 12);
		//
		drawSpriteCell(graphics, uiImage, 17, x, y + 45, 12, 12);
		//
		graphics.setColor(0xffffff);
		graphics.drawString(
			"" + activeHero.hp + "/" + activeHero.maxHp, 
		    x + 15, 
		    y + 15, 
		    Graphics.LEFT | Graphics.TOP);
		
		graphics.drawString(
			"" + activeHero.energy + "/" + activeHero.maxEnergy, 
		    x + 15, 
		    y + 30, 
		    Graphics.LEFT | Graphics.TOP);
		//
		graphics.drawString(
			"" + activeHero.exp + "/" + activeHero.nextLevelExp, 
		    x + 15, 
		    y + 45, 
		    Graphics.LEFT | Graphics.TOP);
		
		drawSpriteCell(graphics, uiImage, 2, x, y + 60, 12, 12);
		graphics.drawString(
			"" + activeHero.atk,
		    x + 15, 
		    y + 60, Graphics.LEFT | Graphics.TOP);
		drawSpriteCell(graphics, uiImage, 3, x + 54, y + 60, 12, 12);
		graphics.drawString(
			"" + activeHero.atkBonus,
		    x + 69, y + 60,
		    Graphics.LEFT | Graphics.TOP);
		
		drawSpriteCell(graphics, uiImage, 4, x, y + 75, 12, 12);
		graphics.drawString(
			"" + activeHero.def,
		    x + 15, y + 75,
		    Graphics.LEFT | Graphics.TOP);
		
		drawSpriteCell(graphics, uiImage, 5, x + 54, y + 75, 12, 12);
		graphics.drawString(
			"" + activeHero.defBonus,
		    x + 69, y + 75,
		    Graphics.LEFT | Graphics.TOP);
		
		drawSpriteCell(graphics, uiImage, 6, x, y + 90, 12, 12);
		graphics.drawString(
			"" + activeHero.spd,
		    x + 15, y + 90,
		    Graphics.LEFT | Graphics.TOP);
		
		drawSpriteCell(graphics, uiImage, 7, x + 54, y + 90, 12, 12);
		graphics.drawString(
			"" + activeHero.spdBonus,
		    x + 69, y + 90,
		    Graphics.LEFT | Graphics.TOP);

		graphics.setColor(0xffffff);

		drawSpriteCell(graphics, uiImage, 12, x, y + 105, 12, 12);
		if (activeHero.type5Armor == -1) 
			graphics.drawString("－－",
		    x + 15, y + 105,
		    Graphics.LEFT | Graphics.TOP);
		else
			graphics.drawString(ItemTable.names[activeHero.type5Armor],
		    x + 15, y + 105,
		    Graphics.LEFT | Graphics.TOP);
		

		drawSpriteCell(graphics, uiImage, 13, x, y + 120, 12, 12);
		if (activeHero.type6Armor == -1)
			graphics.drawString("－－",
		    x + 15, y + 120,
		    Graphics.LEFT | Graphics.TOP);
		else
			graphics.drawString(ItemTable.names[activeHero.type6Armor],
		    x + 15, y + 120,
		    Graphics.LEFT | Graphics.TOP);

		// Weapon icons are cell 7 plus the item type, so types 1 to 4 use cells 8 to 11.
		type = -1;
		if (activeHero.weapon != -1)
			type = ItemTable.types[activeHero.weapon];

		if (type == -1) 
		{
			drawSpriteCell(graphics, uiImage, 8, x, y + 135, 12, 12);
			graphics.drawString("－－",  x + 15, y + 135, Graphics.LEFT | Graphics.TOP);
		} else {
			drawSpriteCell(graphics, uiImage, 7 + type, x, y + 135, 12, 12);
			graphics.drawString(ItemTable.names[activeHero.weapon], x + 15, y + 135, Graphics.LEFT | Graphics.TOP);
		}

		type = -1;
		if (activeHero.offHand != -1)
			type = ItemTable.types[activeHero.offHand];

		if (type == -1)
		{
			// A weapon of type 3 or 4 also fills the off-hand row when no off-hand item is worn.
			if (activeHero.weapon != -1) 
			{
				// 双手武器同时占用副手
				if (ItemTable.types[activeHero.weapon] == 3 || ItemTable.types[activeHero.weapon] == 4)
				{
					drawSpriteCell(graphics, uiImage, 7 + ItemTable.types[activeHero.weapon], x, y + 150, 12, 12);
					graphics.drawString(ItemTable.names[activeHero.weapon], x + 15, y + 150, Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					drawSpriteCell(graphics, uiImage, 14, x, y + 150, 12, 12);
					graphics.drawString("－－", x + 15, y + 150, Graphics.LEFT | Graphics.TOP);
				}
			} 
			else
			{
				drawSpriteCell(graphics, uiImage, 14, x, y + 150, 12, 12);
				graphics.drawString("－－", x + 15, y + 150, Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
			drawSpriteCell(graphics, uiImage, 7 + type, x, y + 150, 12, 12);
			graphics.drawString(ItemTable.names[activeHero.offHand], x + 15, y + 150, Graphics.LEFT | Graphics.TOP);
		}

		drawSpriteCell(graphics, uiImage, 1, x, y + 165, 12, 12);
		graphics.drawString(""+Player2.coins, x + 15, y + 165,Graphics.LEFT | Graphics.TOP); 
	}
		
	/**
	 * Equipment screen: an info box for the selected bag item at targetX, the bag list, and a
	 * comparison box at targetY + 20 showing how the hero's stats would change. targetX and
	 * targetY come from the slide animation in run.
	 */
	private static void drawItemDetail(Graphics graphics) {
		int x;
		int y;
		int w;
		int h;
		int count;
		int c1;
		int slotItem;
		int[] delta;
		int statA;
		int statB;
		int statC;
		
		x = targetX;
		y = 25;
		
		w = (screenWidth - 140) / 2;
		h = targetY + 20;
		
		count = 0;
		// count is the selected item's id, left at 0 when the bag is empty.
		if (Player2.bagCount > 0)   count = popupMenu.optionIds[popupMenu.selected];

		drawBeveledBox(graphics, x, y, 50, 57, 0x9999bb, 0x222255);
		
		if (Player2.bagCount > 0) {
			graphics.setColor(0xbbbbbb);
			
			drawSpriteCell(graphics, uiImage, 7 + ItemTable.types[count], x + 5, y + 5, 12, 12);
			
			c1 = 0;
			if (ItemTable.def[count] > 0 || ItemTable.defBonus[count] > 0)  {
				drawSpriteCell(graphics, uiImage, 4, x + 18, y + 5, 12, 12);
				c1 = 1;
			}
			
			if (ItemTable.spd[count] > 0 || ItemTable.spdBonus[count] > 0) {
				if (c1 != 0) {
					drawSpriteCell(graphics, uiImage, 6, x + 31, y + 5, 12, 12);
				} else {
					drawSpriteCell(graphics, uiImage, 6, x + 18, y + 5, 12, 12);
				}
			}

			drawSpriteCell(graphics, uiImage, 0, x + 5, y + 20, 12, 12);


			graphics.drawString("" + ItemTable.weight[count], x + 20, y + 20, Graphics.LEFT | Graphics.TOP);
			
			drawSpriteCell(graphics, uiImage, 1, x + 5, y + 35, 12, 12);
			graphics.drawString("" + ItemTable.value[count], x + 20, y + 35, Graphics.LEFT | Graphics.TOP);
		}
			
		popupMenu.paint(graphics);

		drawBeveledBox(graphics,w, h, 142, 70, 0x9999bb, 0x222255);
		
		graphics.setColor(0x000000);
		graphics.drawString(activeHero.name + " " + activeHero.level + "级", screenWidth / 2, h + 5, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xffffff);
		graphics.drawString(activeHero.name + " " + activeHero.level + "级", screenWidth / 2 - 1,h + 4,  Graphics.HCENTER | Graphics.TOP);
		
		if (partySize > 1) 
		{
			drawSpriteCell(graphics, uiImage, 19, w + 123 + animFrame, h + 5, 12, 12);
			drawSpriteCell(graphics, uiImage, 18, w + 5 - animFrame, h + 5, 12, 12);
			
		}
		
		graphics.setColor(0xffffff);
		
		if (Player2.bagCount > 0) {
			c1 = ItemTable.types[count];
			slotItem = 0;
			
			// slotItem is what the hero wears in the slot the selected item would go to, so
			// diffStats compares the worn item with the candidate.
			if (c1 == 1 || c1 == 2 || c1 == 3 || c1 == 4)
				slotItem = activeHero.weapon;
			else if (c1 == 5)
				slotItem = activeHero.type5Armor;
			else if (c1 == 6)
				slotItem = activeHero.type6Armor;
			else if (c1 == 7)
				slotItem = activeHero.offHand;
			
			delta = ItemTable.diffStats(
					slotItem, // Remove Item
					count // Select Item
					);
			
			// Subtract off when equipped second weapon
			if (activeHero.offHand != -1
					&& (c1 == 3 || c1 == 4)) {
				delta[0] -= ItemTable.atk[activeHero.offHand];
				delta[1] -= ItemTable.atkBonus[activeHero.offHand];
				
				delta[2] -= ItemTable.def[activeHero.offHand];
				delta[3] -= ItemTable.defBonus[activeHero.offHand];
				
				delta[4] -= ItemTable.spd[activeHero.offHand];
				delta[5] -= ItemTable.spdBonus[activeHero.offHand];
			}
			
			// delta indexes 0..5 line up with atk, atkBonus, def, defBonus, spd, spdBonus. Types
			// below 5 show the even ones against atk, def and spd (icons 2, 4, 6).
			// Other types show the odd ones against atkBonus, defBonus and spdBonus (icons 3, 5, 7).
			if (c1 < 5) {
				c1 = 2;
				statA = activeHero.atk;
				statB = activeHero.def;
				statC = activeHero.spd;
			} else {
				c1 = 3;
				statA = activeHero.atkBonus;
				statB = activeHero.defBonus;
				statC = activeHero.spdBonus;
			}
		
			drawSpriteCell(graphics, uiImage, c1, w + 5, h + 20, 12, 12);
			// delta[c1 - 2], delta[c1] and delta[c1 + 2] pick indexes 0, 2, 4 when c1 is 2, and 1,
			// 3, 5 when c1 is 3. Example: atk 12 with delta[0] 5 prints "12->17".
			graphics.drawString("" + statA + "->" + (delta[c1 - 2] + statA), w + 20, h + 20, Graphics.LEFT | Graphics.TOP);

			drawSpriteCell(graphics, uiImage, c1 + 2, w + 5, h + 35, 12, 12);
			graphics.drawString("" + statB + "->" + ( delta[c1] + statB), w + 20, h + 35, Graphics.LEFT | Graphics.TOP);

			drawSpriteCell(graphics, uiImage, c1 + 4, w + 5, h + 50, 12, 12);
			graphics.drawString("" + statC + "->" + ( delta[c1 + 2] + statC) , w + 20, h + 50, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Consumables screen: the amount and restore values of the selected stack, the list, and the
	 * hero's hp and energy bars.
	 */
	private static void drawStatsPanel(Graphics graphics) {
		int x;
		int y;
		int w;
		int h;
		int count;
		
		x = targetX;
		y = 25;
		
		w = (screenWidth - 140) / 2;
		h = targetY + 20;

		count = popupMenu.optionIds[popupMenu.selected];

		drawBeveledBox(graphics, x, y, 50, 57, 0x9999bb, 0x222255);
		
		if (Player2.consumableCount > 0) {
			graphics.setColor(0xbbbbbb);
			
			graphics.drawString("X " + Player2.consumableAmounts[popupMenu.selected], x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
			
			drawSpriteCell(graphics, uiImage, 16, x + 5, y + 20, 12, 12);
			graphics.drawString("+" + ItemTable.hpRestore[count], x + 15, y + 20, Graphics.LEFT | Graphics.TOP);
			
			drawSpriteCell(graphics, uiImage, 15, x + 5, y + 35, 12, 12);
			graphics.drawString("+" + ItemTable.energyRestore[count], x + 15, y + 35, Graphics.LEFT | Graphics.TOP);
		}
			
		popupMenu.paint(graphics);

		drawBeveledBox(graphics, 
				w, h, 142, 70, 0x9999bb, 0x222255);
		
		graphics.setColor(0x000000);
		
		graphics.drawString(activeHero.name, screenWidth / 2, h + 5,
				Graphics.HCENTER | Graphics.TOP);
		
		graphics.setColor(0xffffff);
		
		graphics.drawString(activeHero.name, screenWidth / 2 - 1,
				h + 4,
				Graphics.HCENTER | Graphics.TOP);
		
		if (partySize > 0) 
		{
			drawSpriteCell(graphics, uiImage, 19, w + 123 + animFrame, h + 5, 12, 12);

			drawSpriteCell(graphics, uiImage, 18, w + 5 - animFrame, h + 5, 12, 12);
		}
		
		drawSpriteCell(graphics, uiImage, 16, w + 4, h + 25, 12, 12);
		
		drawSpriteCell(graphics, uiImage, 15,w + 4, h + 45, 12, 12);
		
		graphics.setColor(0xff0000);
		// Bars are 40 px when full: 40 * hp / maxHp, so 30 of 120 hp gives 10 px. maxHp and
		// maxEnergy must be nonzero.
		graphics.fillRect(w + 20, h + 29, 40 * activeHero.hp / activeHero.maxHp, 4);
		
		graphics.setColor(0x0000ff);
		graphics.fillRect(w + 20, h + 29 + 20, 40 * activeHero.energy / activeHero.maxEnergy, 4);

		graphics.setColor(0x9999bb);
		
		graphics.drawRect(w + 20, h + 29, 40, 4);
		graphics.drawRect(w + 20, h + 29 + 20, 40, 4);

		graphics.setColor(0xffffff);
		
		graphics.drawString("" + activeHero.hp + "/" + activeHero.maxHp, w + 62, h + 25,Graphics.LEFT | Graphics.TOP);
		graphics.drawString("" + activeHero.energy + "/" + activeHero.maxEnergy, w + 62, h + 45,Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Shop panel for buying (true) or selling (false): the selected item's price and stats beside
	 * popupMenu's list, and the coins box below.
	 */
	private static void drawShopPanel(Graphics graphics, boolean buying) {
		int shopWidth;
		int shopHeight;	
		int shopX;
		int shopY;
		int goldBoxW;
		int goldBoxH;
		int goldBoxX;
		int goldBoxY;
		int selId;
		int type;

		shopWidth = 50;
		shopHeight = 95;
		// The shop box sits at (screenWidth - 135) / 2 and openShopList puts the list 50 px to its
		// right; with screenWidth 176 the box is at 20 and the list at 70.
		shopX = (screenWidth - shopWidth - 85) / 2;
		shopY = 25;

		goldBoxW = 140;
		goldBoxH = 24;
		goldBoxX = shopX;
		goldBoxY = shopY + shopHeight + 5;

		selId = 0;
		// selId stays 0 for an empty list, and the stats are drawn only when options is non-empty.
		if (popupMenu.optionIds.length > 0) {
			selId = popupMenu.optionIds[popupMenu.selected];
		}

		drawBeveledBox(graphics,
				shopX, shopY, shopWidth, shopHeight,
				0x9999bb, 0x222255);

		if (popupMenu.options.length > 0) {
			type = ItemTable.types[selId];
			
			drawSpriteCell(graphics, uiImage, 1, shopX + 5, shopY + 5, 12, 12);
			graphics.drawString("" + ItemTable.value[selId], shopX + 20, shopY + 5,
					Graphics.LEFT | Graphics.TOP);
					
			// Type 8 items show hp and energy restore, types 5 to 7 weight and the three bonus
			// stats, and types below 5 weight and the three base stats.
			if (type == 8) {
				drawSpriteCell(graphics, uiImage, 16, 
						shopX + 5, 
						shopY + 20, 
						12, 12);
				
				graphics.drawString("" + ItemTable.hpRestore[selId], shopX + 20,
						shopY + 20,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 15, shopX + 5, shopY + 35, 12, 12);
				graphics.drawString("" + ItemTable.energyRestore[selId], shopX + 20,shopY + 35,
						Graphics.LEFT | Graphics.TOP);
			} else if (type >= 5 && type <= 7) {
				drawSpriteCell(graphics, uiImage, 0, shopX + 5, shopY + 20, 12, 12);
				graphics.drawString("" + ItemTable.weight[selId], shopX + 20,
						shopY + 20,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 3, shopX + 5, shopY + 35, 12, 12);
				graphics.drawString("" + ItemTable.atkBonus[selId], shopX + 20,
						shopY + 35,
						Graphics.LEFT | Graphics.TOP);
						
				drawSpriteCell(graphics, uiImage, 5, shopX + 5, shopY + 50, 12, 12);
				
				graphics.drawString("" + ItemTable.defBonus[selId], shopX + 20,
						shopY + 50,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 7, shopX + 5, shopY + 65, 12, 12);
				
				graphics.drawString("" + ItemTable.spdBonus[selId], shopX + 20,
						shopY + 65,
						Graphics.LEFT | Graphics.TOP);

			}else if (type < 5) {
				drawSpriteCell(graphics, uiImage, 0, shopX + 5, shopY + 20, 12, 12);
				graphics.drawString("" + ItemTable.weight[selId], shopX + 20,
						shopY + 20,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 2, shopX + 5, shopY + 35, 12, 12);
				
				graphics.drawString("" + ItemTable.atk[selId], shopX + 20,
						shopY + 35,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 4, shopX + 5, shopY + 50, 12, 12);
				
				graphics.drawString("" + ItemTable.def[selId], shopX + 20,
						shopY + 50,
						Graphics.LEFT | Graphics.TOP);
				
				drawSpriteCell(graphics, uiImage, 6, shopX + 5, shopY + 65, 12, 12);
				
				graphics.drawString("" + ItemTable.spd[selId], shopX + 20,shopY + 65,Graphics.LEFT | Graphics.TOP);

			}
			graphics.setColor( 0xbbbbbb);
		}

		popupMenu.paint(graphics);
		
		drawBeveledBox(graphics,
				goldBoxX, goldBoxY, goldBoxW, goldBoxH,
				0x9999bb, 0x222255);
		graphics.setColor(0xbbbbbb);
		
		drawSpriteCell(graphics, uiImage, 1, goldBoxX + 5, goldBoxY + 5, 12, 12);
		
		graphics.drawString("" + Player2.coins, goldBoxX + 20, goldBoxY + 5, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0xffffff);

		if (buying)
			graphics.drawString("购买", 
								screenWidth - 5 - smallFont.stringWidth("购买"), 
						        screenHeight - fontHeight - 5, 
						        Graphics.LEFT | Graphics.TOP);
		else
			graphics.drawString("出售", 
								screenWidth - 5 - smallFont.stringWidth("出售"),
								screenHeight - fontHeight - 5, 
								Graphics.LEFT | Graphics.TOP);

		graphics.drawString("离开", 
							5, 
							screenHeight - fontHeight - 5,
							Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Sets up a battle on currentMap: builds the party arrays, loads companion images, places
	 * heroes on row 9 and monsters on row 4, totals experience, resets the turn counters and
	 * starts at fightPhase 1. The battle stage must already be currentMap with its monsters in
	 * sprites.
	 */
	public static void enterBattle() {
		int i, count;
			
		partyCount = partySize + 1;
		partyMembers = new Player2[partyCount];
		battleOrder = new Player2[partyCount];

		if (partySize == 0) partyMembers[0] = mainHero;
		if (partySize == 1) {
			// Below level 10 the girl uses the spriteRects[12] cell, from 10 on the girlSpriteRect
			// cell, both cut from the same sheet.
			if (girlHero.level < 10)	girlHero.setImageAndType(loadSpriteRegion("/sps.png", spriteRects[12]), 1);
			else 					girlHero.setImageAndType(loadSpriteRegion("/sps.png", girlSpriteRect), 1);
			partyMembers[0] = mainHero;
			partyMembers[1] = girlHero;
		}
		else if (partySize == 2) {
			if (girlHero.level < 10) 		girlHero.setImageAndType(loadSpriteRegion("/sps.png", spriteRects[12]), 1);
			else 						girlHero.setImageAndType(loadSpriteRegion("/sps.png", girlSpriteRect), 1);
			mageHero.setImageAndType(loadSpriteRegion("/sps.png", mageSpriteRect), 1);

			partyMembers[0] = mainHero;
			partyMembers[1] = girlHero;
			partyMembers[2] = mageHero;
		}
		
		mainHero.setDirection((byte) 0);
		mageHero.setDirection((byte) 0);
		
		cursorIndex = 0;
		
		currentMap.level.followActor(partyMembers[cursorIndex]);

		// Heroes stand two tiles apart around column 3: one at 3, two at 2 and 4, three at 1, 3
		// and 5.
		if (partyCount == 1)
		 {
			partyMembers[0].setTilePosition(currentMap.level, 3, 9);
		}
		else if (partyCount == 2)
		 {
			partyMembers[0].setTilePosition(currentMap.level, 2, 9);
			partyMembers[1].setTilePosition(currentMap.level, 4, 9);
		}
		else if (partyCount == 3) 
		{
			partyMembers[0].setTilePosition(currentMap.level, 1, 9);
			partyMembers[1].setTilePosition(currentMap.level, 3, 9);
			partyMembers[2].setTilePosition(currentMap.level, 5, 9);
		}

		maxLevel = 1;
		totalExp = 0;
		
		count = currentMap.sprites.length;
		
		// Monsters use the same spacing at column 4 - count + 2i: three monsters at 1, 3 and 5,
		// two at 2 and 4.
		for (i = 0; i < count; i++) {
			currentMap.sprites[i].setTilePosition(
					currentMap.level,
					(4 - count + 2 * i),
					4);
			
			// maxLevel is the highest monster level, at least 1. It sets the coin reward. totalExp
			// is shared out on victory.
			maxLevel = (currentMap.sprites[i].level > maxLevel
					? currentMap.sprites[i].level : maxLevel);
			
			totalExp += currentMap.sprites[i].exp;
		}
		// Battle icons and skill effect images are loaded here; enterNextMap releases both.
		uiImage = loadImage("/ui.png");
		SkillEffects.sprites = loadImage("/mg.png");
		
		rewardRoll = 0;
		battleResult = 0;
		animFrame = 0;

		actionChoice = 0;
		battleCount = 0;
		mapCursor = 0;

		cursorIndex = 0;
		for (i = 0; i < partyCount; i++) {
			partyMembers[i].acted = false;
			partyMembers[i].killExp = 0;
		}
		
		bgmPlayer.play("/fight.mid", "audio/midi", -1);
		
		fightPhase = 1;
	}

	/**
	 * Draws the overlay for the current fightPhase; phases 6 and 7 also resolve the pending
	 * action, so this method runs game logic as part of painting.
	 */
	public static void drawBattle(Graphics graphics) {
		int x;
		int y;
		int w;
		int h;
		int c1;
		int c2;
		String label;
		
		switch (fightPhase) {
			// Arrow over the member choosing, bobbing with animFrame, and that member's hp and
			// energy.
			case 1:
				c1 = partyMembers[cursorIndex].screenX(currentMap.level);
				c2 = partyMembers[cursorIndex].screenY(currentMap.level) - 10;
	
				graphics.drawImage(Bubble.arrowImage, c1, c2 + animFrame, Graphics.HCENTER | Graphics.TOP);
				
				drawActorHud(graphics, partyMembers[cursorIndex]);
				
				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);
				break;
				
			case 2:
				//Draw Selection
				x = partyMembers[cursorIndex].screenX(currentMap.level);
				// Cross layout around the member: x is 6 px left of centre, skill sits at x - 12
				// and items at x + 12 on the middle row h, equip at x on h, rest below at w and
				// attack on top at y. Example: screenY 100 gives y 90, then w 78, h 66 and the top
				// row at 54.
				y = partyMembers[cursorIndex].screenY(currentMap.level) - 10;
				
				x = x - 6;
				c1 = x - 12;
				c2 = x + 12;
				w = y - 12;
				h = w - 12;
				y = w - 24;
				label = null;
				
				// Backing box, 45 px square, behind the five icons.
				drawBeveledBox(graphics, c1 - 5, y - 5, 45, 45, 0x9999bb, 0x222255);
				if (actionChoice == 1) {// Rest
					label = "休    息";
					drawSpriteCell(graphics, uiImage, 3, x, 
							w + animFrame, 12, 12);
				} else {
					drawSpriteCell(graphics, uiImage, 3, x, w, 12, 12);
				}
				if (actionChoice == 2) { // Items
					label = "物    品";
					drawSpriteCell(graphics, uiImage, 22, c2, h + animFrame, 12, 12);
				} else {
					drawSpriteCell(graphics, uiImage, 22, c2, h, 12, 12);
				}
				
				if (actionChoice == 3) { // Skills
					label = "技    能";
					drawSpriteCell(graphics, uiImage, 15, c1, h + animFrame, 12, 12);
				} else 	{
					drawSpriteCell(graphics, uiImage, 15, c1, h, 12, 12);
				}
				
				if (actionChoice == 4) { // Equip
					label = "装    备";
					drawSpriteCell(graphics, uiImage, 13, x, h + animFrame, 12, 12);
				} else 	{
					drawSpriteCell(graphics, uiImage, 13, x, h, 12, 12);
				}
				
				if (actionChoice == 0) 	{ // Attack
					label = "攻    击";
					drawSpriteCell(graphics, uiImage, 2, x, y + animFrame, 12, 12);
				} else 	{
					drawSpriteCell(graphics, uiImage, 2, x, y, 12, 12);
				}
				
				graphics.setColor(0x000000);
				graphics.fillRect(0, screenHeight - fontHeight, screenWidth, fontHeight);
				
				graphics.setColor(0x555555);
				graphics.drawString(label, screenWidth / 2 + 1, screenHeight - fontHeight, Graphics.HCENTER | Graphics.TOP);
				
				graphics.setColor(0xffffff);
				graphics.drawString(label, screenWidth / 2, screenHeight - fontHeight, Graphics.HCENTER | Graphics.TOP);
				
				drawSpriteCell(graphics, buttonImage, 1,  
						2, 
						screenHeight - 19, 
						19, 19);

				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);
				
				break;
				
			case 3: // Item Selection
				popupMenu.paint(graphics);
				 // The info box sits 4 px below the list.
				 y = popupMenu.menuY + popupMenu.height + 4;

				 c1 = popupMenu.width + 5;
				 c2 = 45;
				
				drawBeveledBox(graphics, popupMenu.menuX, y, c1, c2, 0x9999bb, 0x222255);
				
				if (popupMenu.options.length > 0) {
					graphics.setColor(0xffffff);
					
					drawSpriteCell(graphics, uiImage, 16, popupMenu.menuX + 10, y + 10, 12, 12);
					graphics.drawString("+" + ItemTable.hpRestore[popupMenu.optionIds[popupMenu.selected]],
								popupMenu.menuX + 30, y + 10,
								Graphics.LEFT | Graphics.TOP);
					
					drawSpriteCell(graphics, uiImage, 15, popupMenu.menuX + 10, y + 25, 12, 12);
					graphics.drawString("+" + ItemTable.energyRestore[popupMenu.optionIds[popupMenu.selected]],
								popupMenu.menuX + 30, y + 25,
								Graphics.LEFT | Graphics.TOP);
				}

				drawSpriteCell(graphics, buttonImage, 1,  
						2, 
						screenHeight - 19, 
						19, 19);
				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);
				break;
				
			case 4: // Skill Selection
				popupMenu.paint(graphics);
				
				 y = popupMenu.menuY + popupMenu.height + 4;
				
				 c1 = popupMenu.width + 5;
				 c2 = 45;
				
				drawBeveledBox(graphics, popupMenu.menuX, y, c1, c2, 0x9999bb, 0x222255);
				
				if (popupMenu.options.length > 0)	{
					graphics.setColor(0xffffff);
					
					drawSpriteCell(graphics, uiImage, 2, popupMenu.menuX + 5, y + 10, 12, 12);
					// The three power values are shown with the atk, def and spd icons because
					// applySkill adds them to those stats; the cost is shown with the energy icon.
					graphics.drawString("" + SkillEffects.powers[popupMenu.optionIds[popupMenu.selected]], popupMenu.menuX + 20, y + 10,
								Graphics.LEFT | Graphics.TOP);
					
					drawSpriteCell(graphics, uiImage, 4, popupMenu.menuX + 45, y + 10, 12, 12);
					graphics.drawString("" + SkillEffects.enemyPowers[popupMenu.optionIds[popupMenu.selected]], popupMenu.menuX + 60, y + 10,
								Graphics.LEFT | Graphics.TOP);
					
					drawSpriteCell(graphics, uiImage, 6, popupMenu.menuX + 5, y + 25, 12, 12);
					graphics.drawString("" + SkillEffects.allyPowers[popupMenu.optionIds[popupMenu.selected]], popupMenu.menuX + 20, y + 25,
								Graphics.LEFT | Graphics.TOP);
					
					drawSpriteCell(graphics, uiImage, 15, popupMenu.menuX + 45, y + 25, 12, 12);
					graphics.drawString("-" + SkillEffects.costs[popupMenu.optionIds[popupMenu.selected]], popupMenu.menuX + 60, y + 25,
								Graphics.LEFT | Graphics.TOP);
				}
				
				drawSpriteCell(graphics, buttonImage, 1,  
						2, 
						screenHeight - 19, 
						19, 19);
				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);

				break;
				
			case 5: // ACTION TARGET Selection
					// Arrow over the targeted monster.
					x = currentMap.sprites[mapCursor].screenX(currentMap.level);
					y = currentMap.sprites[mapCursor].screenY(currentMap.level) - 10;
	
				graphics.drawImage(Bubble.arrowImage, x, y + animFrame, Graphics.HCENTER | Graphics.TOP);
				
				drawSpriteCell(graphics, buttonImage, 1,  
						2, 
						screenHeight - 19, 
						19, 19);
				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);
				break;
		
			case 6: // My Turn - Characters
				// The queued action is resolved here, inside paint, once per turn. run sets
				// actionPending and then waits for SkillEffects.finished before moving cursorIndex
				// on.
				if (actionPending) {
					prepareSkill(battleOrder[cursorIndex]);
					applySkill(battleOrder[cursorIndex], true);
					
					actionPending = false;
					SkillEffects.frame = 0;
				}
				
				SkillEffects.play(
						chosenSkill,
						graphics, currentMap, 
						battleOrder[cursorIndex],
						battleOrder[cursorIndex].target);
				break;
	
			// Monster turn: the action is picked, decoded and applied once, then its animation
			// plays until SkillEffects reports it finished.
			case 7: // Enemy Turn
				if (actionPending) {
					pickEnemyAction(currentMap.sprites[mapCursor]);
					prepareSkill(currentMap.sprites[mapCursor]);
					applySkill(currentMap.sprites[mapCursor], false);
					
					actionPending = false;
					SkillEffects.frame = 0;
				}
				
				SkillEffects.play(
						chosenSkill,
						graphics, currentMap,
						currentMap.sprites[mapCursor],
						currentMap.sprites[mapCursor].target);
				break;
				
			// Arrow and bars on the receiving ally, plus a box with the item's name and restore
			// values.
			case 9: // Choose Ally
				x = partyMembers[spareIndex].screenX(currentMap.level);
				y = partyMembers[spareIndex].screenY(currentMap.level) - 10;
				
				graphics.drawImage(Bubble.arrowImage, x, y + animFrame, Graphics.HCENTER | Graphics.TOP);
				drawActorHud(graphics, partyMembers[spareIndex]);
				
				x = (screenWidth - 60) / 2;
				y = (screenHeight- 45) / 4;
				
				drawBeveledBox(graphics, x, y, 60, 60, 0x9999bb, 0x222255);
				
				graphics.setColor(0xffffff);
				
				graphics.drawString(ItemTable.names[
						popupMenu.optionIds[popupMenu.selected]],
						x + 30, y + 5,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("生命+" + ItemTable.hpRestore[
						popupMenu.optionIds[popupMenu.selected]],
						x + 30, y + 22,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("魔法+" + ItemTable.energyRestore[
						popupMenu.optionIds[popupMenu.selected]],
						x + 30, y + 39,
						Graphics.HCENTER | Graphics.TOP);
				
				drawSpriteCell(graphics, buttonImage, 1,  
						2, 
						screenHeight - 19, 
						19, 19);
				drawSpriteCell(graphics, buttonImage, 0, 
						screenWidth - 21, 
						screenHeight - 19, 
						19, 19);
				
				break;
	
			case 10: // Equip Selection
				popupMenu.paint(graphics);
				break;
				
		}
	}
	
	//
	private static void prepareSkill(Sprite actor) {
		// Maps the action code to the effect SkillEffects.play animates: 0 gives 100, 1 gives 101,
		// any item code gives 102 and 2000 + n gives skill n, so 2013 gives 13.
		Random rand;
		rand = new Random();
		
		// Prepare Skill
		if (actor.action == 0) { // Normal Attack
			chosenSkill = 100;
		} else if (actor.action == 1) { // Rest
			chosenSkill = 101;
		} else if (actor.action < 2000) { // Item
			chosenSkill = 102;
		}else if (actor.action >= 2000){
			chosenSkill = actor.action - 2000;
		}
	}
	
	//
	private static void applySkill(Sprite actor, boolean partyTurn) {
		// Applies an action to its target or targets. Damage sums three stat gaps, each floored at
		// 0, and a result of 0 is replaced by 1 or 2; skills also spend their energy cost.
		int x, y, z, idx, c, dmg;
		Sprite enemy;
		x = 0;
		
		if (actor.action == 0) 		// Attack One Enemy Only
		{
			x = actor.atk - actor.target.atkBonus;
			if (x < 0) {
				x = 0;
			}
			y = actor.def - actor.target.defBonus;
			if (y < 0) {
				y = 0;
			}
			z = actor.spd - actor.target.spdBonus;
			if (z < 0) {
				z = 0;
			}
			// Each stat gap is floored at 0 before summing, and a plain attack deals 3/5 of the
			// sum. Example: atk 20 vs atkBonus 12 gives 8, def 10 vs defBonus 15 gives
			// 0, spd 6 vs spdBonus 1 gives 5; (8 + 0 + 5) * 3 / 5 = 7.
			dmg = (x + y + z) * 3 / 5;
			
			if (dmg <= 0) {
				dmg = Math.abs(new Random().nextInt() % 2) + 1;
			}
			// The target's damageTaken holds the damage just dealt, and the attacker's killExp
			// collects the exp value of each target it brings to 0 hp. At victory killExp is added
			// to experience; enterBattle resets it.
			actor.target.damageTaken = dmg;
			actor.target.hp -= dmg;
			if (actor.target.hp <= 0) {
				actor.killExp += actor.target.exp;
			}
		} else if (actor.action == 1) 		{
			// Rest restores 2 plus a fifth of max energy, capped at the maximum; maxEnergy 40
			// gives 10.
			actor.energy += 2 + actor.maxEnergy / 5;
			if (actor.energy > actor.maxEnergy) {
				actor.energy = actor.maxEnergy;
			}
		} else if (actor.action < 2000) 		{
			// dmg here holds the item id, the action minus 1000.
			dmg = actor.action - 1000;
			actor.target.applyItem(dmg);
		} else if (actor.action >= 2000) 		{
			// For skills each gap adds the skill's powers, enemyPowers and allyPowers before
			// subtracting the target's bonus, and the sum is not scaled by 3/5 as a plain attack
			// is. Example: atk 20 plus power 10 against atkBonus 12 gives 18 for that gap.
			if (SkillEffects.multiTarget[chosenSkill]) 		{ // Attack Whole Party
				actor.energy -= SkillEffects.costs[chosenSkill];
	
				c = 0;
				
				// partyTurn is true on the party's turn, so a multi-target skill hits every monster.
				// On an enemy's turn it hits every party member.
				if (partyTurn) 	{
					c = currentMap.sprites.length;
				} else 	{
					c = partyCount;
				}
	
				for (idx = 0; idx < c; idx++) 	{
					enemy = null;
					
					if (partyTurn) {
						enemy = currentMap.sprites[idx];
					} else {
						enemy = partyMembers[idx];
					}
	
					x = actor.atk + SkillEffects.powers[chosenSkill]
							- enemy.atkBonus;
					if (x < 0) {
						x = 0;
					}
					y = actor.def
							+ SkillEffects.enemyPowers[chosenSkill] - enemy.defBonus;
					if (y < 0) {
						y = 0;
					}
					z = actor.spd + SkillEffects.allyPowers[chosenSkill]
							- enemy.spdBonus;
					if (z < 0) {
						z = 0;
					}
					dmg = (x + y + z);
					
					if (dmg <= 0) {
						dmg = Math.abs(new Random().nextInt() % 2) + 1;
					}
	
					enemy.damageTaken = dmg;
					enemy.hp -= dmg;
					if (enemy.hp <= 0) {
						actor.killExp += enemy.exp;
					}
				}
			} else // Attack One Enemy Only
			{
	
				actor.energy -= SkillEffects.costs[chosenSkill];
	
				x = actor.atk + SkillEffects.powers[chosenSkill]
						- actor.target.atkBonus;
				if (x < 0) {
					x = 0;
				}
				y = actor.def
						+ SkillEffects.enemyPowers[chosenSkill]
						- actor.target.defBonus;
				if (y < 0) {
					y = 0;
				}
				z = actor.spd + SkillEffects.allyPowers[chosenSkill]
						- actor.target.spdBonus;
				if (z < 0) {
					z = 0;
				}
				dmg = x + y + z;
				if (dmg <= 0) {
					dmg = Math.abs(new Random().nextInt() % 2) + 1;
				}
	
				actor.target.damageTaken = dmg;
				actor.target.hp -= dmg;
				if (actor.target.hp <= 0) {
					actor.killExp += actor.target.exp;
				}
			}
		}
	}
	
	/**
	 * Runs after each party action: removeDead drops defeated monsters, mapCursor returns to 0
	 * because indexes may have shifted, and an empty map means victory.
	 */
	private static void advanceBattleMap() {
		currentMap.removeDead();// 移除地图上对应的怪物
		mapCursor = 0;
		if (currentMap.sprites.length == 0) {

			battleResult = 1; //胜利
		}
	}

	/**
	 * Removes members at 0 hp or less from this battle's list, setting their hp to 1; the hero
	 * objects stay in mainHero, girlHero and mageHero. An empty list means defeat.
	 */
	private static void removeDeadMembers() {
	
		int x;
		
		x = 0;
	

		for (int idx = 0; idx < partyMembers.length; idx++) {
			if (partyMembers[idx].hp <= 0) {
				partyMembers[idx].hp = 1;
				partyMembers[idx] = null;
				partyCount--;
			}
		}

		// Example: three members with the girl fallen leave partyCount 2 and survivors {main,
		// mage}.
		Player2[] survivors = new Player2[partyCount];
		
		for (int idx = 0; idx < partyMembers.length; idx++) {
			if (partyMembers[idx] != null) {
				survivors[x] = partyMembers[idx];
				x++;
			}
		}
		
		partyMembers = survivors;
		survivors = null;

		if (partyMembers.length == 0) {
			battleResult = 2; //战斗失败
		}
	}

	/**
	 * Picks a monster's action and target. The target is a random living member, since Math.abs of
	 * nextInt() % partyCount is 0..partyCount-1.
	 */
	private static void pickEnemyAction(Sprite enemy) {
		Random rand;
		rand = new Random();
		enemy.action = 0;
		
		enemy.target = partyMembers[Math.abs(rand.nextInt()
				% partyCount)];

		// Above level 60 the default is skill 2006 and each further test draws a new number, each
		// true about one time in ten because remainders range over -4..4. Levels 16..60 try 2003
		// then 2008 and levels 6..15 try 2000 then 2005, each about one time in four; otherwise
		// the monster attacks.
		if (enemy.level > 60)
		{
			enemy.action = 2006;
			
			if (rand.nextInt() % 5 == 1) 			{
				enemy.action = 2004;
			} 
			else if (rand.nextInt() % 5 == 2) 			{
				enemy.action = 2013;
			} 
			else if (rand.nextInt() % 5 == 3)		{
				enemy.action = 2021;
			}
		} 
		else if (enemy.level > 15)
		{
			if (rand.nextInt() % 2 == 1) {
				enemy.action = 2003;
			} else if (rand.nextInt() % 2 == 1) {
				enemy.action = 2008;
			}
		} 
		else if (enemy.level > 5)
		{
			if (rand.nextInt() % 2 == 1) {
				enemy.action = 2000;
			} else if (rand.nextInt() % 2 == 1) {
				enemy.action = 2005;
			}
		}

		// nextInt() % 3 == 1 holds about one time in six. Action 1031 makes applySkill apply item
		// 31 with the enemy as its own target.
		if (enemy.hp < 2 && (rand.nextInt() % 3) == 1) 		{ // use item 31 on itself
			enemy.action = 1031;
			enemy.target = enemy;
		}
	}

	/**
	 * Small hp and energy bars, 20 px wide, above the sprite, plus a text line with the exact
	 * values on a black strip along the bottom.
	 */
	private static void drawActorHud(Graphics graphics,	Sprite actor) {
		int x;
		int y;
		x = actor.screenX(currentMap.level) - 10;
		y = actor.screenY(currentMap.level) - 20;
		graphics.setColor(0xff0000);		graphics.fillRect(x, y, 20 * actor.hp / actor.maxHp, 4);
		graphics.setColor(0x0000ff);		graphics.fillRect(x, y + 6, 20 * actor.energy / actor.maxEnergy, 4);
		graphics.setColor(0x000000);
		graphics.drawRect(x, y, 20, 4);
		graphics.drawRect(x, y + 6, 20, 4);
		graphics.setColor(0x000000);
		graphics.fillRect(0, screenHeight - fontHeight, screenWidth, fontHeight);
		String strX;
		strX = "血:" + actor.hp + "/" + actor.maxHp + " 魔:" + actor.energy + "/"
				+ actor.maxEnergy;
		graphics.setColor(0x555555);
		graphics.drawString(strX,screenWidth / 2 + 1,
		        screenHeight
		        - fontHeight,
		        Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xffffff);
		graphics.drawString(strX, screenWidth / 2,
				screenHeight
				- fontHeight,
				Graphics.HCENTER | Graphics.TOP);
		
	}
	
	/**
	 * Switches to nextMap: releases images and references from the old map and battle, resets
	 * nextMap, places the main hero at targetX and targetY facing turnDirection, and restarts the
	 * field music. nextMap must be set before calling.
	 */
	public static void enterNextMap() {
		currentMap = null;
		mainHero.target = null;
		girlHero.target = null;
		mageHero.target = null;
		girlHero.image = null;
		mageHero.image = null;
		uiImage = null;
		SkillEffects.sprites = null;
		popupMenu.options = null;
		popupMenu.optionIds = null;
		System.gc();

		nextMap.reset();
		currentMap = nextMap;
		nextMap = null;
		mainHero.setImageAndType(loadSpriteRegion("/sps.png", heroSpriteRect), 8);
		mainHero.posX = targetX;
		mainHero.posY = targetY;
		mainHero.setDirection(mainHero.turnDirection);
		
		currentMap.level.followActor(mainHero);
		bgmPlayer.play("/back.mid", "audio/midi", -1);
	}
	
	/** checks the key bits latched for the current frame */
	public static boolean isKeyHeld(int keyBit) {
		if ((keyState & keyBit) != 0)		 	return true;		
		return false;
	}
	
	/**
	 * Translates a key code through RPG.minisoyoKeyConvert into one bit of pendingKeys; codes
	 * outside the table add nothing.
	 */
	public void keyPressed(int keyCode) {
		int rawKey = 0; 
		int key= RPG.minisoyoKeyConvert(keyCode);
		
		switch (key) {
			case -22:				rawKey = 65536; 	break;
			case -21:				rawKey = 131072; 	break;
			case -20:
			case Canvas.KEY_NUM5:	rawKey = 32; 		break;
			case 1:					rawKey = 4096; 		break;
			case 2:					rawKey = 16384; 	break;
			case 21:				rawKey = 131072; 	break;
			case 22:				rawKey = 65536; 	break;
			case Canvas.KEY_POUND:	rawKey = 1024; 		break;
			case Canvas.KEY_STAR:	rawKey = 2048; 		break;
			case Canvas.KEY_NUM0:	rawKey = 1; 		break;
			case Canvas.KEY_NUM1:	rawKey = 2; 		break;
			case Canvas.KEY_NUM2:	rawKey = 4; 		break;
			case Canvas.KEY_NUM3:	rawKey = 8; 		break;
			case Canvas.KEY_NUM4:	rawKey = 16; 		break;
			case Canvas.KEY_NUM6:	rawKey = 64; 		break;
			case Canvas.KEY_NUM7:	rawKey = 128; 		break;
			case Canvas.KEY_NUM8:	rawKey = 256; 		break;
			case Canvas.KEY_NUM9:	rawKey = 512; 		break;
		}
		// The direction flag is set as well: 1 or 50 up, 6 or 56 down, 2 or 52 left, 5 or 54
		// right, matching the Canvas UP, DOWN, LEFT and RIGHT game actions and the KEY_NUM2,
		// KEY_NUM8, KEY_NUM4 and KEY_NUM6 codes.
		synchronized (GameCanvas.class) {
			pendingKeys |= rawKey;
		}
		
			//
			if (key == 1 || key == 50)	keyUp = true;
			if (key == 6 || key == 56) 	keyDown = true; 
			if (key == 2 || key == 52) 	keyLeft = true;
			if (key == 5 || key == 54)	keyRight = true;
			}
	
	/**
	 * Only clears the held-direction flags; bits in pendingKeys are consumed by run.
	 */
	public void keyReleased(int keyCode) {
		int key = RPG.minisoyoKeyConvert(keyCode);
		if (key == 50 || key == 1) keyUp = false;
		if (key == 56 || key == 6) keyDown = false;
		if (key == 52 || key == 2) keyLeft = false;
		if (key == 54 || key == 5) keyRight = false;
		}

	
	/**
	 * Returns null and prints a line when the image cannot be created.
	 */
	public static Image loadImage(String path) {	//path 路径
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			System.out.println("Error: can not open file" + path);
			return null;
		}
	}
	
	/**
	 * Cuts a {x, y, width, height} region from the image at path, with no transform.
	 */
	public static Image loadSpriteRegion(String path, int[] coord) {
		return Image.createImage(loadImage(path), coord[0], coord[1], coord[2],coord[3],0);
	}
	public static Image cropSprite(Image image, int[] coord) {
		return Image.createImage(image, coord[0], coord[1], coord[2],coord[3],0);
	}

	/**
	 * Draws the region of image starting at (clipX, clipY) so that it appears at (x, y), then
	 * restores the translation and a full-screen clip.
	 */
	public static void drawSpriteClip(Graphics graphics, Image image,
			int x, int y,
			int clipX, int clipY, 
			int clipWidth, int clipHeight) {
		graphics.translate(-clipX, -clipY);
		graphics.setClip(x + clipX, y + clipY, clipWidth, clipHeight);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.translate(clipX, clipY);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/** draws cell number {@code cell} of a horizontal strip image */
	public static void drawSpriteCell(Graphics graphics, Image image,
			int cell, int x, int y, int width, int height)	{
		// Shifts the origin left by cell*width so that cell number `cell` of the strip lands at
		// (x, y). The clip exposes just that cell. Example: cell 3, width 12, x 10 draws the strip
		// from screen x -26, and clip 10..21 shows strip pixels 36..47.
		graphics.translate(-cell * width, 0);
		graphics.setClip(x + cell * width, y, width, height);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		
		graphics.translate(cell * width, 0);
		// The clip is reset to the full screen so that later drawing is not cut off.
		graphics.setClip(0, 0, screenWidth, screenHeight); 
	}
	
	/**
	 * Panel with a filled body and a three-step frame: an outer border in borderColor and two
	 * inner rectangles stepping a third and two thirds of the border-to-fill difference away from
	 * the fill. Example: border 0x9999bb with fill 0x222255 gives steps of -39, -39 and -34 per
	 * channel, so the inner frames are (192,192,221) and (231,231,255).
	 */
	public static void drawBeveledBox(Graphics graphics, int x, int y, 	int w, int h, int borderColor, int fillColor) {
		int c1 = (borderColor & 0xff0000) >> 16;
		int c2 = (borderColor & 0x00ff00) >> 8;
		int c3 = (borderColor & 0x0000ff) >> 0;

		int c4 = ((fillColor & 0xff0000) >> 16) - c1;
		int c5 = ((fillColor & 0x00ff00) >> 8) - c2;
		int c6 = ((fillColor & 0x0000ff) >> 0) - c3;
		
		c4 = c4 / 3;
		c5 = c5 / 3;
		c6 = c6 / 3;
	
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		
		graphics.setColor(borderColor);
		graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
		
		graphics.setColor((c1 - c4), (c2 - c5), (c3 - c6));
		graphics.drawRect(x, y, w, h);
		
		graphics.setColor((c1 - c4 * 2), (c2 - c5 * 2), (c3 - c6 * 2));
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
	}
	/**
	 * Callers set returnState right after, and state 8 resumes it once the message is
	 * acknowledged.
	 */
	private static void showMessage(String string) {
		messageBox.setText(string);
		state = 8;
	}

	private static void showMessageLines(String[] string) {
		messageBox.setLines(string);
		state = 8;
	}

	/**
	 * Animates the bars by 25 px per paint. Mode 0 shrinks them and clears letterboxShown once the
	 * height drops below 0; mode 1 grows them to half the screen, so with screenHeight 208 they go
	 * 25, 50, 75, 100, then 104, the value phase 6 of state 6 waits for.
	 */
	public static void drawLetterbox(Graphics graphics)
	{
		graphics.setColor(0x000000);
		
		if (letterboxMode == 0) {
			letterboxHeight = letterboxHeight - 25;
			if (letterboxHeight < 0) {
				letterboxShown = false;
			} else {
				graphics.fillRect(0, 0, screenWidth, letterboxHeight + 1);
				graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight + 1);
			}
		} else if (letterboxMode == 1) {
			letterboxHeight = letterboxHeight + 25;
			if (letterboxHeight > screenHeight / 2) {
				letterboxHeight = screenHeight / 2;
			}
			graphics.fillRect(0, 0, screenWidth, letterboxHeight + 1);
			graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight + 1);
		}
	}
	
	/**
	 * Equips the selected bag item on hero after the slot, capacity and level checks, then shows a
	 * result message and returns to nextReturnState. An empty bag does nothing.
	 */
	private static void equipItem(Player2 hero, int nextReturnState) {
		int val, var;
		String message;
		if (Player2.bagCount <= 0) return;
		
		 val = popupMenu.optionIds[popupMenu.selected];
		var = ItemTable.types[val];
		
		int equippedId, removedId;
		removedId = -1;

		// Slot rules: types below 3 use weapon; types 3 and 4 use weapon and also push out
		// offHand; 5 uses type5Armor; 6 uses type6Armor; other types use offHand and also push
		// out a two-handed weapon held in the weapon slot. removedId names the second item taken
		// off.
		if (var < 3) {
			equippedId = hero.weapon;
		}else if (var < 5) { // 双手武器
			equippedId = hero.weapon;
			if (equippedId == -1)	equippedId = hero.offHand;
			else 	removedId = hero.offHand;
		} else if (var == 5) {
			equippedId = hero.type5Armor;
		} else if (var == 6) {
			equippedId = hero.type6Armor;
		} else {
			equippedId = hero.offHand;
			if (hero.weapon != -1 && 	(ItemTable.types[hero.weapon] == 3 || ItemTable.types[hero.weapon] == 4)) {
				if (equippedId == -1)
					equippedId = hero.weapon;
				else
					removedId = hero.weapon;
			}
		}

		//判断是否为选中的
		if (equippedId != val) {
			// Taking off two items needs a free bag entry for the second one.
			if (removedId != -1 && Player2.bagCount == 100) message = "装备已满";
			// weight doubles as the required level.
			else if (ItemTable.weight[val] <= hero.level) {
				// Selection and scroll are restored only when the bag count did not change and the
				// index is still in range.
				int idx = popupMenu.selected;
				int row = popupMenu.cursorRow;
				int first = popupMenu.firstVisible;
				int before = Player2.bagCount;
				
				hero.equipBagItem(idx); //先执行装备动作

				popupMenu.setOptions(
					Player2.getBagNames(),
					Player2.bagItems,
					3
				);
				popupMenu.width = 62;

				if (Player2.bagCount == before && idx < popupMenu.options.length) {
					popupMenu.selected = idx;
					popupMenu.cursorRow = row;
					popupMenu.firstVisible = first;
				}

				message = "装备" + ItemTable.names[val];

				// The message names the item put on, then each item taken off, so a type 3 or 4
				// weapon put on over a weapon plus an off-hand item names both.
				if (equippedId!= -1) 	message += "  卸下" + ItemTable.names[equippedId];
				if (removedId!= -1) 	message += "和" + ItemTable.names[removedId];
			} else message = ItemTable.names[val] + "需要等级" + ItemTable.weight[val];
			
		} else message= "已经装备了" + ItemTable.names[val];
		showMessage(message);
		
		returnState = nextReturnState;
	}

	/**
	 * Fills popupMenu with shop stock: list 1 is item ids 0 to 16, list 2 ids 17 to 33.
	 */
	public static void openShopList(int no) 
	{
		int i;
		popupMenu.menuX = (screenWidth - 50 - 85) / 2 + 50;
		popupMenu.menuY = 25;
		
		String[] names = null;
		int[] ids = null;
		if (no == 1) {
			names = new String[17];
			ids = new int[17];
			
			for (i = 0; i < 17; i++) {
				names[i] = ItemTable.names[i];
				ids[i] = i;
			}
		} else if (no == 2) {
			names = new String[17];
			ids = new int[17];
			
			for (i = 0; i < 17; i++) {
				names[i] = ItemTable.names[i + 17];
				ids[i] = i + 17;
			}
		}
		
		popupMenu.setOptions(names, ids, 5);
		popupMenu.width = 85;
		
		uiImage = loadImage("/ui.png");
	}

	/**
	 * Same layout as the shop, listing the bag for selling.
	 */
	public static void openPlayerItems() {
		popupMenu.menuX = (screenWidth - 50 - 85) / 2 + 50;
		popupMenu.menuY = 25;
		popupMenu.setOptions(Player2.getBagNames(), Player2.bagItems, 5);
		popupMenu.width = 85;
		
		uiImage = loadImage("/ui.png");
	}
	
	/**
	 * Drops the map, menus and heroes, stops the snow, plays the title music and shows the title
	 * menu.
	 */
	public static void goToTitle() {
		currentMap = null;
		fieldMenu = null;
		confirmMenu = null;
		mainHero = null;
		mageHero = null;
		girlHero = null;
		//
		setSnowEffect(false);
		bgmPlayer.play("/title.mid", "audio/midi", -1);
		System.gc();
		state = 4;
		titleImage = loadImage("/t.png");
		
		if (uiImage == null) 	uiImage = loadImage("/ui.png");
		defeatFlag = false;
	}
	
	/**
	 * true creates the snow overlay through SkillEffects.createOverlay(1); false removes it, which
	 * also stops paint's per-frame snow update.
	 */
	public static void setSnowEffect(boolean b) {
		if (b) {
			snowEffect = SkillEffects.createOverlay(1);
		} else {
			snowEffect = null;
		}
	}
	
	/** integer square root */
	public static int integerSqrt(int x) {
		// Binary digit-by-digit square root: square walks down the powers of four from 4^10, and
		// each step keeps a bit of the answer when the remaining value allows it. Gives the floor
		// of the root for 0 up to 4^11 - 1, which covers six-digit seeds; 150000 gives 387.
		int answer = 0;
		int square = 1 << 20;

		while (square != 0) {
			int twoComponents = answer + square;
			answer >>= 1;

			if (twoComponents <= x) {
				x -= twoComponents;
				answer += square;
			}
			square >>= 2;
		}

		return answer;
	}
	
	/**
	 * Reads a packed archive: a byte count, then per entry a name-length byte, the name, a short
	 * offset and a short size. The stream is opened again, skipped to the first offset, and each
	 * entry is read after the previous one in table order, so the data blocks must be contiguous
	 * in that order. Errors are swallowed and can leave the arrays partly filled.
	 */
	public static void loadResourceArchive(String baseName) {
		InputStream inputStream;
		DataInputStream dataInputStream;
		byte[] nameBytes = null;
		int[] offsets = null;
		int[] sizes = null; 
		int idx = 0;
		// get filenames and file info
		try {
			inputStream = (baseName.getClass().getResourceAsStream(baseName));
			dataInputStream = new DataInputStream(inputStream);
			resourceCount = dataInputStream.readByte();
			resourceNames = new String[resourceCount];
			resourceData = new byte[resourceCount][];
			offsets = new int[resourceCount];
			sizes = new int[resourceCount];
			
			for (idx = 0; idx < resourceCount; idx++) {
				nameBytes = new byte[dataInputStream.readByte()];
				dataInputStream.readFully(nameBytes);
				resourceNames[idx] = new String(nameBytes);
				
				offsets[idx] = dataInputStream.readShort();
				sizes[idx] = dataInputStream.readShort();
			}
			dataInputStream.close();
		} catch (Exception ex) { 
		}
		// Load file data
		inputStream = (baseName.getClass().getResourceAsStream(baseName));
		dataInputStream = new DataInputStream(inputStream);
		
		try {
			inputStream.skip(offsets[0]);
			
			for (idx = 0; idx < resourceCount; idx++) {
				//
				resourceData[idx] = new byte[sizes[idx]];
				
				dataInputStream.readFully(resourceData[idx], 0, sizes[idx]);
			}
			inputStream.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Linear search by exact name; returns null when no entry matches.
	 */
	public static byte[] getResource(String resourceName) {
		int index = 0;
		
		while (index < resourceCount) {
			if (resourceNames[index].equals(resourceName)) {
				break;
			}
			index++;
		}
		if (index < resourceCount) {
			return resourceData[index];
		}
		return null;
	}
	
	/**
	 * The seed is the clock modulo 1000000; a value below 100000 gets 1..9 hundred-thousands
	 * added, so it always has six digits, for example 42317 plus 3 * 100000 gives 342317. Flag 9
	 * is set and the game saved at once.
	 */
	public static void initRandomCode() {
		codeSeed = (int) Math.abs(System.currentTimeMillis() % 1000000L);
		
		if (codeSeed < 100000){
			codeSeed += ((Math.abs(new Random().nextInt() % 9) + 1) * 100000);
		}
		flagBytes[9] = 1;
		saveGame();
	}
	
	/** the code is derived from the square root of the saved seed */
	public static boolean checkCode(String code) {
		boolean b;
		int c1;
		b = false;
		// parseInt drops leading zeros, so "012345" matches 12345.
		c1 = Integer.parseInt(code);

		// The integer square root of the seed is multiplied by 1103515245 twice with int
		// wraparound, and the remainder by 1000000 made non-negative gives 0..999999 to compare
		// with the entered number.
		if (Math.abs(integerSqrt(codeSeed) * 1103515245 * 1103515245 % 1000000) == c1) {
			b = true;
		}

		return b;
	}
	
	/**
	 * Code dialog: six digit cells 13 px apart, the cursor cell highlighted, and two green arrows
	 * above and below it that bob with frameCounter 0..3.
	 */
	public static void drawCodeDialog(Graphics graphics) {
		int x;
		int y;
		int w = 108;
		int h = 80;
		x = (screenWidth- w)/ 2;
		y = (screenHeight- h)/ 2;
		drawBeveledBox(graphics, x, y, w, h, 0x9999bb, 0x222255);
		graphics.drawString("输入验证码", x + w/2, y + 8,
				Graphics.HCENTER | Graphics.TOP);

		graphics.setColor(0xffffff);
		graphics.drawString("确定", 
				            screenWidth - 5 - smallFont.stringWidth("确定"),
				            screenHeight - 15, 
				            Graphics.LEFT | Graphics.TOP);
		
		graphics.fillRect(x + 12, y + 40, 84, 20);
		graphics.setColor(0x123456);
		for (int i = 0; i < 6; i++) {
			graphics.drawString(codeDigits[i] + "",	x + 19 + i * 13, y + 42,Graphics.LEFT | Graphics.TOP);
		}
				
		x += 16 + cursorDigit * 13;
		y += 41;
		graphics.setColor(0x123456);
		graphics.fillRect(x, y, 11, fontHeight);

		graphics.setColor(0xffffff);
		 graphics.drawString("" + codeDigits[cursorDigit], x + 3,y + 1, Graphics.LEFT | Graphics.TOP);
		
		graphics.setColor(0x00ff00);
		graphics.fillTriangle(x, y- 6 - frameCounter, x + 10,y - 6 - frameCounter, x + 5, y - 11 - frameCounter);
		graphics.fillTriangle(x, y + 20 + frameCounter, x + 10,y + 20 + frameCounter, x + 5, y + 25 + frameCounter);
	}

	/**
	 * Paints synchronously through the saved instance, for callers outside the game loop's own
	 * repaint.
	 */
	public static void repaintNow() {
		instance.repaint();
		
		instance.serviceRepaints();
	}
	
	/**
	 * Title screen: art at the top, the selected menu entry near the bottom with a one-pixel
	 * outline, and bobbing arrow cells on both sides.
	 */
	public static void drawTitle(Graphics graphics) {
		graphics.drawImage(titleImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		
		int textWidth;
		// The x position comes from the first entry's width, so it stays fixed as the selection
		// changes.
		textWidth = smallFont.stringWidth(mainMenuItems[0]);
		
		int x = (screenWidth - textWidth) / 2;
		int y = screenHeight - 40;
		int outlineColor = 11157504;
		
		graphics.setColor(outlineColor);
		// Drawing at offsets -1..1 horizontally, vertically and diagonally builds the outline
		// before the white text goes on top.
		for (int xcount = -1; xcount < 2; xcount++) {
			graphics.drawString(mainMenuItems[menuCursor], x + xcount, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(mainMenuItems[menuCursor], x, y + xcount, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(mainMenuItems[menuCursor], x + xcount, y + xcount, Graphics.TOP | Graphics.LEFT);
		}
		
		graphics.setColor(0xffffff);
		graphics.drawString(mainMenuItems[menuCursor], x, y, Graphics.TOP | Graphics.LEFT);

		drawSpriteCell(graphics, uiImage, 19, x + textWidth + 5 + animFrame, y, 12, 12);
		drawSpriteCell(graphics, uiImage, 18, x - 20 - animFrame, y, 12, 12);
	}
	
	/**
	 * Settings screen: caption, a highlighted row at settingCursor, the music and sound states,
	 * and the soft-key labels.
	 */
	public static void drawSettings(Graphics graphics)			//游戏设置
	{
		int y, outlineColor;
		y = screenHeight / 2 - fontHeight;
		drawBeveledBox(graphics, 
				0, 0, screenWidth, screenHeight, 0x9999bb, 0x222255);

		outlineColor  = 11157504;  
		graphics.setColor(outlineColor);

		for (int xcount = -1; xcount < 2; xcount++) 		{
			graphics.drawString("设    置", xcount + screenWidth / 2, 15, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("设    置", screenWidth / 2, 15 + xcount, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("设    置", xcount + screenWidth / 2, 15 + xcount, Graphics.HCENTER | Graphics.TOP);
		}
		graphics.setColor(0xffffff);
		graphics.drawString("设    置", screenWidth / 2, 15,Graphics.HCENTER | Graphics.TOP);
		
		
		graphics.setColor(0x222222);
		// The highlight bar moves down one font height per row, so settingCursor 1 marks the sound
		// line.
		graphics.fillRect(3, y + fontHeight * settingCursor, screenWidth - 6, fontHeight);

		graphics.setColor(0xffffff);
		
		if (SoundPlayer.musicOn)
			graphics.drawString("音乐:开", screenWidth / 2, 
				y, 
				Graphics.HCENTER | Graphics.TOP);
		else 
			graphics.drawString("音乐:关", screenWidth / 2, 
					y, 
					Graphics.HCENTER | Graphics.TOP);
					
		
		
		if (SoundPlayer.soundOn)
			graphics.drawString("音效:开", screenWidth / 2, 
					y + fontHeight, 
					Graphics.HCENTER | Graphics.TOP);
		else 
			graphics.drawString("音效:关", screenWidth / 2, 
					y + fontHeight, 
					Graphics.HCENTER | Graphics.TOP);


		graphics.drawString("更改", 
							screenWidth - 5 - smallFont.stringWidth("更改"),
							screenHeight - fontHeight - 5,
							Graphics.LEFT | Graphics.TOP);

		graphics.drawString("返回", 
						    5, 
						    screenHeight - fontHeight - 5,
						    Graphics.LEFT | Graphics.TOP);

	}
}
