/*
 * Runs the game on a MIDP Canvas. The thread started by showGameCanvas loops in run, calling
 * update and then repainting about every 90 ms until running turns false. update turns the key
 * bitmask built by the key callbacks into moves of a state machine held in state, and paint draws
 * that state's screen, mostly into frameImage, which is redrawn only when needsRepaint is set.
 * Resource loading is cut into steps chosen by loadProgress, so a progress bar can show between
 * them. In play it reads LevelController's status flags, draws the map from a wrapping tile ring
 * buffer and layers overlays on top; settings, scores and unlocked levels persist in RMS record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable, CommandListener,  PlayerListener{
	/**
	 * Values of state. Their numbers are used in arithmetic: the main menu sets state to
	 * menuCursor + 4, so cursor 0 opens 4, the level menu, 3 opens 7, credits, 4 opens 8, high
	 * scores, and 5 opens 9, help, while 6 and 10 stand for the sound toggle and the quit box and
	 * are turned back into STATE_MENU at once.
	 */
	public static final byte STATE_INTRO = 0;
	public static final byte STATE_LOADRES = 1;
	public static final byte STATE_REGION = 2;
	public static final byte STATE_MENU = 3;
	public static final byte STATE_LEVEL_MENU = 4;
	public static final byte STATE_CREDITS = 7;
	public static final byte STATE_HIGHSCORES = 8;
	public static final byte STATE_HELP = 9;
	public static final byte STATE_LEVEL_INFO = 15;
	static final byte STATE_LOADGAME = 16;
	static final byte STATE_GAME = 17;
	static final byte STATE_LEVEL_END = 18;
	static final byte STATE_SCORE_INPUT = 19;
	static final byte STATE_LEVEL_PAUSE = 20;
	public static final byte STATE_GAME_END = 21;
	/**
	 * Current screen. update, paint and setMenuCommands read it, and static helpers such as
	 * onLevelEnd and showLevelIntro change it, so calling one of them can switch screens in the
	 * middle of update.
	 */
	static byte state;
	/**
	 * Frame countdown of the intro, started at 80 by the constructor: the logo shows above 40, and
	 * the text page shows from 40 down to 0.
	 */
	static int stateTimer;
	static Image logoImage;
	static Image splashImage;
	static Image scopeImage;
	static int highScores[];
	static String highScoreNames[];
	/**
	 * Cursor shared by several screens, its meaning set by state: main menu entries 0 to 6 with 1
	 * skipped, pause menu entries 0 to 4, or the letter position 0 to 2 while initials are
	 * entered.
	 */
	static int menuCursor;
	static byte levelIndex;
	static byte subLevelIndex;
	/**
	 * High score row state: -2 while browsing the tables freely, -1 when a finished level earned
	 * no shown row, or 0 to 7 for the row just inserted, which paint blinks and update then uses
	 * to move on to the next sub-level.
	 */
	static byte selectedSlot;
	/**
	 * Furthest unlocked level and its furthest unlocked sub-level, worked out by loadFlags and
	 * raised when a finished level unlocks the next one; the level and sub-level pickers never let
	 * the cursor pass them.
	 */
	static byte maxSlotReached;
	static byte maxLevelReached;
	/**
	 * Three letters edited on the score input screen; each stays within 'A' to 'Z' by wrapping,
	 * and the buffer keeps its last contents for the next entry.
	 */
	static StringBuffer initials = new StringBuffer("AAA");
	/**
	 * Outcome flags saved by onLevelEnd; retryFlag is also cleared when a level is started from
	 * its info screen.
	 */
	static boolean retryFlag;
	static boolean levelWon;
	/**
	 * Frame count used for blinking: tests on (frameCounter & 4) switch every four frames, and the
	 * counter restarts at 0 after 10000 frames.
	 */
	static int frameCounter = 0;
	static boolean paused;
	/**
	 * Set when the quit box is confirmed; drawPauseBox then shows a wait text and clears running,
	 * so run leaves its loop after that frame and destroys the MIDlet.
	 */
	static boolean showWaiting = false;
	/**
	 * Frames to go before the soft keys are refreshed. paint decrements it, and on the frame it
	 * reaches 0 paint only calls setMenuCommands and draws nothing; so 2 gives one normal paint
	 * and then a key refresh, and 1 gives the refresh on the next paint.
	 */
	static int repaintCountdown;
	/**
	 * A 128 by 18 status strip painted by drawHudItem and copied under the view at y 109 by
	 * drawOverlay while status flag 7 is on.
	 */
	static Image statusImage;
	static Graphics statusGraphics;
	/**
	 * A meter patch queued by drawHudItem item 1: hudMode 1 asks drawOverlay to darken the empty
	 * part of the meter at hudX once, using hudValue (amount in the high 16 bits, maximum in the
	 * low 16), after which hudMode goes back to -1.
	 */
	static int hudMode = -1;
	static int hudValue = -1;
	static int hudX = -1;
	public static int maxItems = 9;
	/**
	 * Bracket width and centre line worked out when a menu frame is redrawn, then reused by every
	 * later paint, which draws the pulsing brackets over the copied frame.
	 */
	private static int crosshairWidth;
	private static int crosshairY;
	/**
	 * First message line drawn in letterbox mode; while LevelController.messages still starts with
	 * the same text, paint does not redraw the bars and text.
	 */
	private static String lastMessage;
	/**
	 * Scroll position of the view in world pixels, copied from statusFlags[0] and [1] before
	 * drawing; every world position is drawn at its coordinate minus these.
	 */
	static int cameraX, cameraY;
	/**
	 * Status array fetched from LevelController.getStatus. Each index switches one part of the
	 * picture and counts as on when above zero; it is null before the first fetch, which
	 * drawSprite, drawBar and drawMarker check for.
	 */
	static int statusFlags[];
	/**
	 * Frames since the last whole second, reset by updateTimer; drawOverlay uses its two low bits
	 * to pick which units draw their sight line this frame.
	 */
	static int repaintTick = 0;
	long lastSecondTime = System.currentTimeMillis();
	
	
	static Font tinyfont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static  Font plainfont=Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static  Font bigfont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	static  Font largefont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
 
	
	
	
	/**
	 * Dash offset of the sight lines, switched between 2 and 5 on each overlay draw so the dashes
	 * appear to move toward the target.
	 */
	byte animPhase; 
	/**
	 * Lines of the level's name text split at '#', drawn in the bottom bar under the pause menu;
	 * loadImages clears it.
	 */
	static String pauseLines[] = null;
	/**
	 * Cheat sequences for updateCombo. Element 0 of each row is the index of the next step to
	 * match and starts at 1; elements 1 to 7 are key bits that must be pressed in order.
	 * Completing row 3 sets maxLevelReached to the level count, and completing any other row sets
	 * cheated.
	 */
	int keySequences[][] = { 
			{ 1, 256, 1024, 128, 1024, 1024, 128, 128 }, 
			{ 1, 2048, 2048, 1024, 4096, 128, 64, 4096 }, 
			{ 1, 64, 64, 256, 2048, 2048, 1024, 1024 }, 
			{ 1, 1, 1, 2, 2, 4, 8, 4 } };

	/**
	 * Maps a flash id to an index into strings. flashIds values index it, except that ids 16 and
	 * 17 in the banner slot show a count and a suffix string instead.
	 */
	short itemTextIds[] = { 62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 74, 75, 77,
			78, 79, 80, 82, 81, 83, 84, 85, 87, 88, 89, 100, 105, 106, 116, 117 };
	/**
	 * Five message slots: slots 0 to 3 are messages that slide in at the bottom left of the view,
	 * and slot 4 is the centred banner shown while status flag 4 is on.
	 */
	static byte flashTimers[] = new byte[5];
	static short flashIds[] = new short[5];
	static int bitMasks[] = { 0xff00, 0xff00, 0xff00, 0xFF00, 0xFCFF };
	static boolean flashActive = false; 
	/**
	 * Set by loadFlags to 0 when every sub-level flag is set and to 1 otherwise, and set to 0
	 * after the last sub-level is won; the main menu greys entry 1 and chooses the level menu with
	 * levelLocked by it.
	 */
	static byte levelCleared;
	/**
	 * Inclusive tile rectangle whose tiles are currently in the ring buffer; drawView and
	 * drawBackground compare it with the camera's tile range so they redraw only the columns and
	 * rows newly in view.
	 */
	int cacheLeft, cacheRight, cacheTop, cacheBottom;
	/**
	 * Forces drawView or drawBackground to redraw the whole tile range into the ring buffer, as
	 * after initBuffers, after a level has loaded, or when LevelController.dirty is seen.
	 */
	static boolean needRedraw;
	/**
	 * Ring buffer of tiles, used over bufferWidth by bufferHeight, where map column c sits at x =
	 * c * tileSize % bufferWidth. initBuffers also makes it the frameImage of the menu screens, so
	 * menus overwrite its tiles; needRedraw is set when a level finishes loading so play starts
	 * from a full redraw.
	 */
	static Image backBuffer;
	static Graphics backGraphics;
	/**
	 * True between hideNotify and showNotify; run then only yields and skips update and painting.
	 */
	boolean hidden = false; 
	private boolean running = true;
	long lastFrameTime = System.currentTimeMillis();
	/**
	 * Key state as bit masks from mapKeyCode: keysDown collects presses and repeats since the last
	 * poll, keysReleased collects releases, and pollKeys merges both into keysPressed, which
	 * consumeKey tests and clears.
	 */
	static int keysPressed = 0;
	static int keysDown = 0;
	static int keysReleased = 0;
	static int keysHeld = 0;
	static byte pendingKeys = 0;
	/**
	 * Sound setting, saved in record 1 of store SOUND as byte 1 or 0; playMusic does nothing while
	 * it is false.
	 */
	static boolean soundOn; 
	/**
	 * One realized MIDI player per track of /sound.bin, built from musicData; currentTrack is the
	 * index playing, or -1.
	 */
	private static Player[] musicPlayers;
	static byte[][] musicData;
	private static int currentTrack = -1;
	/**
	 * Set when track 6 is asked for while the level's tiles are dirty; the track then starts on
	 * the next full tile redraw instead.
	 */
	private static boolean pendingMusicStart = false; 
	/**
	 * Sub-levels over all levels, counted by loadConfig; the score tables hold 10 rows for each.
	 */
	static byte totalEntries;  
	/**
	 * Level tables read by loadConfig, indexed by level and then sub-level: levelFiles holds each
	 * sub-level's resource path, levelFlags its unlocked flag (1 or 0), and levelNameIds and
	 * levelNext give indexes into levelNames for a level's title and for the text of its info
	 * screen.
	 */
	static short levelKeys[];
	static short levelSubSlots[][]; 
	static String[][] levelFiles; 
	static byte[][] levelFlags; 
	static short[] levelNameIds;
	static short[] levelNext;
	static short[][] levelSubParams; 
	/**
	 * Text tables from /config, split at '~': strings holds interface texts and levelNames the
	 * level titles and longer texts, whose lines are split again at '#'.
	 */
	static String[] strings; 
	static String[] levelNames; 
	/**
	 * Object type table from /proto, one row per type: [0] flags, [1] sheet index, [2] starting
	 * animation, [3] to [6] the hit box, and the rest the default params, as readSprite reads
	 * them. It is loaded only while objects are built and then dropped by unloadProto.
	 */
	static short[][] protoTable;
	/**
	 * Images of each sprite sheet, two per box: index box * 2 holds the image, and box * 2 + 1
	 * holds the one from ImageUtil.decodeMask, drawn for flipped parts, or null, in which case
	 * drawing falls back to the first.
	 */
	static Image[][] spriteImages;
	/**
	 * Tileset of the current level; tile id t is cut from column t % tilesPerRow and row t /
	 * tilesPerRow.
	 */
	static Image tileImage; 
	public static  int mapWidth;
	public static  int mapHeight;
	public static  int tileSize;
	public static  int tileShift;
	public static  int tilesPerRow;
	/**
	 * Size in pixels of the tile ring buffer, set by initBuffers to the view plus two tiles,
	 * rounded down to whole tiles.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * Tile ids of the map, one byte per cell in row order (cell = row * mapWidth + column); -1
	 * marks an empty cell, drawn black.
	 */
	public static byte[] mapTiles; 
	/**
	 * Stream shared by the successive steps of loadStep and loadPhase. It stays open between
	 * frames and each step reads the next part of the file, so the steps must run in order.
	 */
	public static InputStream resourceStream;
	public static DataInputStream dataStream;
	/**
	 * Step selector and percentage of loading: each call of loadStep or loadPhase runs the step
	 * for the range the value falls in and moves it on, and 100 means done. loadIndex counts
	 * sheets or images within a step that spans several frames.
	 */
	public static int loadProgress = 0;
	public static int loadIndex = 0;  
	/**
	 * Level file opened by loadPhase, set from levelFiles when a level is started; a retry reuses
	 * the last value.
	 */
	static String resourcePath;
	/**
	 * Path of the tileset now in tileImage; loadPhase decodes a tileset only when a level names a
	 * different one.
	 */
	static String loadedTilePath = "";   
	/**
	 * Sheet of HUD graphics; drawHudItem, drawMeter and drawOverlay draw parts of it by clipping
	 * and offsetting.
	 */
	static Image interfaceImage; 
	/**
	 * Sub-image boxes of each sheet: x, y, width and height of box k within the sheet's source,
	 * with width and height replaced by the decoded image's size.
	 */
	static short spriteBoxes[][][];   
	private static String leftLabel;
	private static String rightLabel;
	/**
	 * Soft key commands together with the labels they were made from; setSoftKeys compares labels
	 * so it does not replace commands that already show the right text.
	 */
	private static Command leftCommand;
	private static Command rightCommand;
	private static Command cancelCommand;
	/**
	 * True while setMenuCommands changes the commands, so commandAction ignores command events
	 * meanwhile.
	 */
	private static boolean inCommand; 

	
	static int paintCount;
	/**
	 * Index of the first shown line of menuLines; paging moves it by visibleLines.
	 */
	static int menuScroll;
	/**
	 * Lines per page of menuLines, changed per screen: 16 on the intro text, 10 on help and
	 * credits, 9 otherwise.
	 */
	static int visibleLines = 9;
	/**
	 * Text of the current scrolling screen, one entry per line, split at '#'.
	 */
	static String[] menuLines;
	/**
	 * Height of the footer area drawDialog leaves when asked for one.
	 */
	static int dialogHeight = 27; 
	/**
	 * Set by initBuffers to the same image and graphics as backBuffer.
	 */
	static Image frameImage;
	static Graphics frameGraphics;
	/**
	 * Tells paint to redraw the current screen; the cached screens clear it after drawing, so
	 * later paints only copy frameImage.
	 */
	static boolean needsRepaint;
	/**
	 * Left x of each glyph within the font strip, read with & 0xff so negative entries stand for
	 * values from 128 up; Byte.MIN_VALUE, for example, gives 128. Indexed by glyph number, like
	 * charWidths.
	 */
	static final byte[] charOffsets = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38,
		42, 46, 52, 57, 61, 65, 70, 74, 78, 82, 86, 90, 96, 100, 104,
		108, 112, 116, 120, 124, Byte.MIN_VALUE, -124, -120, -116, -112,
		-108, -106, -104, -102, -100, -98, -92, -86, -84, -81, -75, -72,
		-69, -62, -58, -1, -1, -1, -53 };

	/**
	 * Width in pixels of each glyph; drawTextLine and textWidth add these to measure a line.
	 */
	public static final byte[] charWidths = { 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4,
		6, 5, 4, 4, 5, 4, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
		4, 4, 2, 2, 2, 2, 2, 5, 5, 2, 3, 5, 2, 2, 6, 3, 5, 3, 3, 3, 5 };

	/**
	 * Character code of each glyph. Glyphs 0 to 25 are 'A' to 'Z' and 26 to 34 are '1' to '9' by
	 * position; from 35 on, a character is found by scanning this table.
	 */
	public static final byte[] charCodes = { 65, 66, 67, 68, 69, 70, 71, 72, 73,
		74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
		90, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 58, 44, 46, 33, 39,
		37, 45, -95, -65, 64, 40, 41, 38, 63, 42, -36, -42, -60, 47 };

	/**
	 * Font strips: white and green are tinted once in the constructor, and any other color is
	 * tinted on demand into colorFontImage, which keeps only the last color, so alternating colors
	 * reloads /fs.bin each time.
	 */
	private static int fontCacheColor;
	private static Image colorFontImage;
	private static Image whiteFontImage;
	private static Image greenFontImage;
	/**
	 * In-game sub-mode: 0 play, 1 the kind-7 prompt, 2 the progress bar, 3 the result message
	 * chosen by selectedItem, 4 the title text from endingText.
	 */
	static int subState;
	/**
	 * Progress bar over the sprite a unit works on: barFill runs from 17 down to 0, -1 is off.
	 */
	static int barFill = -1;
	/**
	 * Top left of the progress bar drawn while subState is 2.
	 */
	static int barX, barY;
	/**
	 * Result message of subState 3: 0 kind-3 done, 1 kind-5 done, 2 pickup, 4 won, 5 lost, -1
	 * none.
	 */
	static int selectedItem = -1;
	/**
	 * Text shown when subState is 4; updatePlay splits it at '#' into LevelController.messages.
	 */
	static String endingText;
	/**
	 * Requests raised elsewhere and served once by updatePlay: slotsDirty repaints the status
	 * strip with each unit's meter, fragDirty repaints the two budget digits, and flashDirty turns
	 * status flag 7 back on.
	 */
	static boolean slotsDirty, flashDirty, fragDirty;
	/**
	 * A short message (itemTextIds index hitMessageId) is shown for messageTimer frames.
	 */
	static int messageTimer;
	/**
	 * Index into itemTextIds of the message started through messageTimer.
	 */
	static int hitMessageId;
	/**
	 * Set when one of the first three key sequences of updateCombo completes.
	 */
	static boolean cheated;
	static boolean flashing;
	/**
	 * Raw records of the level's objects, for building them again in play: per object its flags,
	 * proto row, load bits, offset and length in objectData.
	 */
	static short[][] objectHeaders;
	/**
	 * Object records of the level laid end to end; objectHeaders gives each record's offset and
	 * length in it.
	 */
	static byte[] objectData;
	
	
	/**
	 * Starts at the intro with 80 frames to run, reads the saved sound setting, loads the logo,
	 * the two font tints, /config and /proto, and allocates the buffers; any exception is printed
	 * and construction still returns.
	 */
	public GameScreen() {
		try { 
			state = STATE_INTRO;
			stateTimer = 80; 
			// With no store or record the result is null, and sound then defaults to on.
			byte[] setting = loadRecord("SOUND", 1);
			if (setting == null)
				soundOn = true;
			else
				soundOn = (setting[0] == 1);
			logoImage = ImageUtil.loadImage("/logo.bin"); 
			whiteFontImage = ImageUtil.loadTintedImage("/fs.bin", 0x00FFFFFF);
			greenFontImage = ImageUtil.loadTintedImage("/fs.bin", 0x0000FF00);
			// loadConfig also loads scores and flags, sizing them from the level tables it has
			// just read.
			loadConfig();
			loadProto();
			// tileSize is still 0 here, so initBuffers sizes the ring buffer for 8-pixel tiles.
			initBuffers();
			setCommandListener(this);
			repaintCountdown = 2;
			needsRepaint = true;
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}


	/**
	 * Opens the pause menu over the running level with the cursor on its first entry; showConfirm
	 * true opens the quit box straight away. The bottom lines come from levelNames at the player
	 * sprite's params[10], and status flag 2, the white fill of drawOverlay, is switched off.
	 */
	public void showMenu(boolean showConfirm) {

		state = STATE_LEVEL_PAUSE;
		menuCursor = 0;
		paused = showConfirm;
		pauseLines = split(levelNames[LevelController.playerSprite.params[10]], "#"); 
		System.gc();
		LevelController.setStatus(0, 2);
		repaintCountdown = 2;
		needsRepaint = true;

	}

	/**
	 * Leaves a level, or the intro, and picks the next screen. After a win, the last sub-level of
	 * the last level leads to the game-end text and any other to the results screen; after a loss,
	 * retry reloads the same level file straight away and otherwise the level's info screen opens.
	 */
	public static void onLevelEnd(boolean won, boolean retry) {
		try {
			byte prevState = state;
			levelWon = won;
			retryFlag = retry;
			// The results are taken while the level's units still exist.
			if (won)
				LevelController.computeScore();
			// The level's objects and map are dropped before the menu images are loaded, so the
			// two are not held in memory together.
			LevelController.clearLevel();
			mapTiles = null;
			loadImages(false);
			if (won) {
				menuCursor = 0;
				// Only the final sub-level of the final level ends the game; levelCleared 0 then
				// marks everything as done for the main menu.
				if (subLevelIndex == levelSubSlots[levelIndex].length - 1
					&& levelIndex == levelKeys.length - 1) {
					state = STATE_GAME_END;
					menuLines = split(strings[123], "#");
					System.gc();
					levelCleared = 0;
				} else
					state = STATE_LEVEL_END;
				repaintCountdown = 2;
				needsRepaint = true;
				return;
			}
			if (retry) {
				// resourcePath still names the level just played, so loadPhase reopens it.
				state = STATE_LOADGAME;
				menuLines = split(levelNames[levelNext[levelIndex]], "#");
				System.gc();
				menuScroll = 0;
			} else
				showLevelIntro();
			// Soft keys are set here except when leaving the intro or the pause menu.
			if (prevState != STATE_INTRO && prevState != STATE_LEVEL_PAUSE)
				setMenuCommands(state);
			needsRepaint = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the info screen of levelIndex from its first text page; the text comes from levelNames
	 * at levelNext[levelIndex].
	 */
	static void showLevelIntro() {
		state = STATE_LEVEL_INFO;
		stateTimer = 0;
		menuScroll = 0;
		menuLines = split(levelNames[levelNext[levelIndex]], "#");
		System.gc();
	}

	/**
	 * Runs one frame: polls the keys, then handles the current state. Keys are read through
	 * consumeKey with clearing, so within a frame a press fires only the first branch that tests
	 * it. Any exception is printed and the frame ends.
	 */
	public void update() {
		frameCounter++;
		if (frameCounter > 10000)
			frameCounter = 0;
		try {
			pollKeys();
			switch (state) {
	                    case STATE_INTRO:
	                    stateTimer--;
	                    // Any of -5, -7 or '5' skips ahead: the timer is cut to the lower multiple
	                    // of 40 after this frame's decrement, so 73 becomes 40 and the text page
	                    // opens now, while 27 becomes 0 and the intro ends.
	                    if (consumeKey(393728, true)) {
	                                        stateTimer = (stateTimer / 40) * 40;
	                                        needsRepaint = true;
	                                    }
	                    if (stateTimer == 40) {
	                        menuScroll = 0;
	                        visibleLines = 16;
	                        menuLines = split(strings[136], "#");
	                        System.gc();
	                        needsRepaint = true;
	                    }
	                    // End of the intro: drops the logo and text, loads music, and lets
	                    // onLevelEnd load the menu images (logoImage, now null, is reloaded from
	                    // /splash.bin); the state onLevelEnd sets is then replaced by resource
	                    // loading.
	                    if (stateTimer <= 0) {
	                        logoImage = null;
	                        stateTimer = 0;
	                        visibleLines = 9;
	                        menuLines = null;
	                        strings[136] = null;
	                        loadMusic();
	                        onLevelEnd(false, false);
	                        state = STATE_LOADRES;
	                        System.gc();
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                    
	                // One loading step runs per frame so paint can show the bar between steps.
	                case STATE_LOADRES:
	                    loadStep();
	                    if (loadProgress == 100) {
	                        loadProgress = 0;
	                        state = STATE_REGION;
	                        // Once all sheets and images are in, each sheet's frame rows are
	                        // rewritten by decodeSpriteBoxes against its image boxes; this runs
	                        // once per load, since the rewrite packs box numbers into the same
	                        // bytes it reads.
	                        for (int i = 0; i < Sprite.frameRows.length; i++) {
	                            if (Sprite.frameRows[i] != null) {
	                                decodeSpriteBoxes(Sprite.imageIndexes[i],
	                                    Sprite.frameRows[i]);
	                            }
	                        }
	                        // Track 0 plays on the title screen.
	                        playMusic(0, 1);
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                    
	                // Any key leaves the title screen for the main menu.
	                case STATE_REGION:
	                    if (consumeAnyKey()) {
	                        paused = false;
	                        menuCursor = 0;
	                        state = STATE_MENU;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                case STATE_MENU:
	                    // While the quit box is up, -6 closes it and -5, -7 or '5' confirms;
	                    // confirming sets showWaiting, whose paint ends the game loop.
	                    if (paused) {
	                        if (consumeKey(65536, true)) {
	                            paused = false;
	                            repaintCountdown = 2;
	                            needsRepaint = true;
	                            break;
	                        } else {
	                            if (consumeKey(393728, true)) {
	                                showWaiting = true;
	                                repaintCountdown = 1;
	                                needsRepaint = true;
	                                break;
	                            } else {
	                                break;
	                            }
	                        }
	                    }
	                    // Sequences are checked against every key pressed this frame before any
	                    // branch consumes it.
	                    updateCombo(keysPressed);
	                    if (consumeKey(393728, true)) {
	                        // Entry n leads to state n + 4; see the state constants for what each
	                        // value means.
	                        state = (byte) (3 + menuCursor + 1);
	                        if (state == 5) {
	                            if (levelCleared == 0) {
	                                state = STATE_LEVEL_MENU;
	                                LevelController.levelLocked = true;
	                            } else {
	                                state = STATE_MENU;
	                            }
	                        } else {
	                            LevelController.levelLocked = false;
	                        }
	                        // State 6 toggles and saves the sound setting and state 10 opens the
	                        // quit box; both stay on the main menu.
	                        if (state == 6) {
	                            soundOn = !soundOn;
	                            saveSoundSetting(soundOn);
	                            state = STATE_MENU;
	                        } else if (state == 10) {
	                            paused = true;
	                            state = STATE_MENU;
	                        } else if (state == STATE_HIGHSCORES
	                                || state == 5
	                                || state == STATE_LEVEL_MENU) {
	                            levelIndex = 0;
	                            subLevelIndex = 0;
	                            selectedSlot = -2;
	                        } else if (state == STATE_HELP) {
	                            menuScroll = 0;
	                            visibleLines = 10;
	                            menuLines = split(getVersionString(), "#");
	                            System.gc();
	                        } else if (state == STATE_CREDITS) {
	                            menuScroll = 0;
	                            visibleLines = 10;
	                            menuLines = split(strings[122], "#");
	                            System.gc();
	                        } else if (state == STATE_HELP) {
	                            stateTimer = -1;
	                        }
	                        playMusic(2, 1);
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(260, true)
	                               || consumeKey(65, true)) {
	                        playMusic(1, 1);
	                        // 260 (-3 or '4') and 65 (-1 or '2') move up, skipping entry 1; 1032
	                        // (-4 or '6') and 4098 (-2 or '8') move down. Example: from 2 up gives
	                        // 0, and from 0 up wraps to 6.
	                        menuCursor = menuCursor - 1;
	                        if (menuCursor == 1) {
	                            menuCursor = menuCursor - 1;
	                        }
	                        if (menuCursor < 0) {
	                            menuCursor = 6;
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(1032, true)
	                               || consumeKey(4098, true)) {
	                        playMusic(1, 1);
	                        menuCursor = menuCursor + 1;
	                        if (menuCursor == 1) {
	                            menuCursor = menuCursor + 1;
	                        }
	                        if (menuCursor > 6) {
	                            menuCursor = 0;
	                        }
	                        needsRepaint = true;
	                    }
	                    // Remaining bits are dropped, so a key counts once, for updateCombo too,
	                    // unless it is pressed or repeated again.
	                    keysPressed = 0;
	                    break;
	                case STATE_LEVEL_MENU:
	                    // OK opens the chosen level's info screen at sub-level 0; -6 goes back to
	                    // the main menu.
	                    if (consumeKey(393728, true)) {
	                        playMusic(2, 1);
	                        subLevelIndex = 0;
	                        showLevelIntro();
	                        menuScroll = 0;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(65536, true)) {
	                        playMusic(2, 1);
	                        menuCursor = 0;
	                        state = STATE_MENU;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(260, true)
	                               || consumeKey(65, true)) {
	                        playMusic(1, 1);
	                        // Levels cycle from 0 to maxLevelReached, capped at the last level.
	                        // Example: with maxLevelReached 2, going back from 0 gives 2, and
	                        // going on from 2 gives 0.
	                        levelIndex = (byte) (levelIndex - 1);
	                        if (levelIndex < 0) {
	                            levelIndex = maxLevelReached < levelNameIds.length
	                                         - 1 ? maxLevelReached : (byte) (levelNameIds.length - 1);
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(1032, true)
	                               || consumeKey(4098, true)) {
	                        playMusic(1, 1);
	                        if (levelIndex != maxLevelReached
	                                && levelIndex < levelNameIds.length - 1) {
	                            levelIndex = (byte) (levelIndex + 1);
	                        } else {
	                            levelIndex = 0;
	                        }
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                case STATE_CREDITS:
	                case STATE_HELP:
	                    // '2' or -1 pages up only when a whole page fits above, so menuScroll
	                    // stays a multiple of visibleLines; '8', -2 or OK pages down while lines
	                    // remain.
	                    if (consumeKey(65, true)) {
	                        playMusic(1, 1);
	                        if (menuScroll - visibleLines >= 0) {
	                            menuScroll = menuScroll - visibleLines;
	                        }
	                        needsRepaint = true;
	                    }
	                    if (consumeKey(4098, true)
	                            || consumeKey(393728, true)) {
	                        playMusic(1, 1);
	                        if (menuScroll + visibleLines < menuLines.length) {
	                            menuScroll = menuScroll + visibleLines;
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(65536, true)) {
	                        playMusic(2, 1);
	                        visibleLines = 9;
	                        state = STATE_MENU;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                case STATE_HIGHSCORES: 
	                    // Browsing: the step keys walk through every sub-level's table in order
	                    // and wrap at both ends; -6 returns to the main menu.
	                    if (selectedSlot == -2) {
	                        if (consumeKey(65536, true)) {
	                            playMusic(2, 1);
	                            state = STATE_MENU;
	                            repaintCountdown = 2;
	                            needsRepaint = true;
	                        } else if (consumeKey(260, true)) {
	                            playMusic(1, 1);
	                            if (subLevelIndex > 0) {
	                                subLevelIndex = (byte) (subLevelIndex - 1);
	                            } else if (levelIndex > 0) {
	                                levelIndex = (byte) (levelIndex - 1);
	                                subLevelIndex = (byte) (levelSubSlots[levelIndex].length
	                                		- 1);
	                            } else {
	                                levelIndex = (byte) (levelKeys.length - 1);
	                                subLevelIndex = (byte) (levelSubSlots[levelIndex].length
	                                		- 1);
	                            }
	                            needsRepaint = true;
	                        } else if (consumeKey(1032, true)
	                                   || consumeKey(393728, true)) {
	                            playMusic(1, 1);
	                            if (subLevelIndex < levelSubSlots[levelIndex].length - 1) {
	                                subLevelIndex = (byte) (subLevelIndex + 1);
	                            } else if (levelIndex < levelKeys.length - 1) {
	                                levelIndex = (byte) (levelIndex + 1);
	                                subLevelIndex = 0;
	                            } else {
	                                levelIndex = 0;
	                                subLevelIndex = 0;
	                            }
	                            needsRepaint = true;
	                        }
	                    } else if (consumeKey(393728, true)) {
	                        // After a finished level (selectedSlot not -2), OK moves on to the
	                        // next sub-level or level, marks it unlocked, raises the
	                        // furthest-reached markers and saves the flags; past the last level it
	                        // returns to the main menu.
	                        selectedSlot = -2;
	                        playMusic(2, 1);
	                        if (subLevelIndex < levelSubSlots[levelIndex].length - 1) {
	                            subLevelIndex = (byte) (subLevelIndex + 1);
	                        } else {
	                            levelIndex = (byte) (levelIndex + 1);
	                            subLevelIndex = 0;
	                        }
	                        if (levelIndex >= levelKeys.length) {
	                            state = STATE_MENU;
	                            levelIndex = 0;
	                        } else {
	                            showLevelIntro();
	                            levelFlags[levelIndex][subLevelIndex] = 1;
	                            // maxSlotReached resets to 0 when a new furthest level is reached,
	                            // and otherwise only grows within the furthest level.
	                            if (maxLevelReached < levelIndex) {
	                                maxLevelReached = levelIndex;
	                                maxSlotReached = 0;
	                            } else if (maxLevelReached == levelIndex
	                                       && maxSlotReached < subLevelIndex) {
	                                maxSlotReached = subLevelIndex;
	                            }
	                        }
	                        saveFlags();
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                    
	                case STATE_LEVEL_INFO:
	                    // OK starts loading the shown sub-level: in-game images are loaded first
	                    // and the resource path is copied from levelFiles; -6 returns to the level
	                    // menu.
	                    if (consumeKey(393728, true)) {
	                        state = STATE_LOADGAME;
	                        setMenuCommands(state);
	                        playMusic(2, 1);
	                        stateTimer = 0;
	                        retryFlag = false;
	                        loadImages(true);
	                        resourcePath = new String(levelFiles[levelIndex][subLevelIndex]);
	                        System.gc();
	                        needsRepaint = true;
	                        
	                    } else if (consumeKey(65536, true)) {
	                        playMusic(2, 1);
	                        state = STATE_LEVEL_MENU;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                        levelIndex = 0;
	                    } else if (consumeKey(260, true)) {
	                        playMusic(1, 1);
	                        // Sub-levels cycle within the level; on the furthest level they stop
	                        // at maxSlotReached. Example: with maxSlotReached 1, going back from 0
	                        // gives 1.
	                        subLevelIndex = (byte) (subLevelIndex - 1);
	                        if (subLevelIndex < 0) {
	                            if (levelIndex == maxLevelReached) {
	                                subLevelIndex = maxSlotReached;
	                            } else {
	                                subLevelIndex = (byte) (levelSubParams[levelIndex].length - 1);
	                            }
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(1032, true)) {
	                        playMusic(1, 1);
	                        if (levelIndex == maxLevelReached) {
	                            subLevelIndex = (byte) (subLevelIndex + 1);
	                            if (subLevelIndex > maxSlotReached) {
	                                subLevelIndex = 0;
	                            }
	                        } else {
	                            subLevelIndex = (byte) (subLevelIndex + 1);
	                            if (subLevelIndex > levelSubParams[levelIndex].length - 1) {
	                                subLevelIndex = 0;
	                            }
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(4098, true)) {
	                        if (menuScroll + visibleLines < menuLines.length) {
	                            playMusic(1, 1);
	                            menuScroll = menuScroll + visibleLines;
	                            needsRepaint = true;
	                        }
	                    } else if (consumeKey(65, true) && menuScroll > 0) {
	                        playMusic(1, 1);
	                        menuScroll = menuScroll - visibleLines;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                    
	                case STATE_LOADGAME:
	                    // One loading step per frame; at 100 the level's first frame runs, flash
	                    // messages are cleared, and the player position is set to the view's
	                    // centre, 64 and 54 within the 128 by 109 view.
	                    loadPhase(levelIndex, subLevelIndex, retryFlag);
	                    if (loadProgress == 100) {
	                        loadProgress = 0;
	                        System.gc();
	                        LevelController.updateFrame();
	                        needRedraw = true;
	                        flashActive = false;
	                        for (int i = 0; i < 5; i++) {
	                            flashTimers[i] = 0;
	                        }
	                        state = STATE_GAME;
	                        Unit.player.posX = (short) (LevelController.cameraX + 64);
	                        Unit.player.posY = (short) (LevelController.cameraY + 54);
	                        LevelController.setStatus(1, 7);
	                        // Four paints pass before the soft keys are refreshed for play.
	                        repaintCountdown = 4;
	                        needsRepaint = true;
	                    }
	                    break;
	                case STATE_GAME:
	                    // The world stands still while a prompt or a result message waits for a key.
	                    if (subState != 1 && subState != 3)
	                        LevelController.updateFrame();
	                    updateTimer();
	                    updatePlay();
	                    // -7 opens the pause menu.
	                    if (consumeKey(131072, true)) {
	                        showMenu(false);
	                    }
	                    break;
	                    
	                case STATE_LEVEL_END:
	                    // The score is placed in this sub-level's table. Without a shown row, or
	                    // with levelLocked, the table screen is skipped: OK is faked into keysDown
	                    // and update runs again, so the high score branch advances to the next
	                    // sub-level in this same frame.
	                    if (consumeKey(65536, true)
	                            || consumeKey(393728, true)) {
	                        playMusic(2, 1);
	                        selectedSlot = insertScore(LevelController.stats[0], levelIndex,
	                                                   subLevelIndex);
	                        menuCursor = 0;
	                        if (selectedSlot == -1 || LevelController.levelLocked) {
	                            state = STATE_HIGHSCORES;
	                            keysDown = 393728;
	                            update();
	                        } else {
	                            state = STATE_SCORE_INPUT;
	                        }
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                case STATE_SCORE_INPUT:
	                    // OK stores the initials in the row insertScore returned and saves all
	                    // tables; 260 and 1032 pick a letter, 65 and 4098 change it.
	                    if (consumeKey(393728, true)) {
	                        playMusic(2, 1);
	                        setScoreName(levelIndex, subLevelIndex,
	                                     selectedSlot, initials.toString());
	                        saveScores();
	                        state = STATE_HIGHSCORES;
	                        menuCursor = 0;
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(260, true)) {
	                        playMusic(1, 1);
	                        if (menuCursor > 0) {
	                            menuCursor = menuCursor - 1;
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(1032, true)) {
	                        playMusic(1, 1);
	                        if (menuCursor < 2) {
	                            menuCursor = menuCursor + 1;
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(65, true)) {
	                        playMusic(1, 1);
	                        // Letters wrap: 'A' minus one is '@', below 'A', so it becomes 'Z';
	                        // 'Z' plus one likewise becomes 'A'.
	                        char ch = (char) (initials.charAt(menuCursor) - 1);
	                        if (ch < 'A') {
	                            ch = 'Z';
	                        }
	                        initials.setCharAt(menuCursor, ch);
	                        needsRepaint = true;
	                    } else if (consumeKey(4098, true)) {
	                        playMusic(1, 1);
	                        char ch = (char) (initials.charAt(menuCursor) + 1);
	                        if (ch > 'Z') {
	                            ch = 'A';
	                        }
	                        initials.setCharAt(menuCursor, ch);
	                        needsRepaint = true;
	                    }
	                    break;
	                    
	                case STATE_LEVEL_PAUSE:
	                    // The quit box works as on the main menu.
	                    if (paused) {
	                        if (consumeKey(65536, true)) {
	                            playMusic(2, 1);
	                            paused = false;
	                            repaintCountdown = 2;
	                            needsRepaint = true;
	                            break;
	                        } else {
	                            if (consumeKey(393728, true)) {
	                                playMusic(2, 1);
	                                showWaiting = true;
	                                repaintCountdown = 1;
	                                needsRepaint = true;
	                                break;
	                            } else {
	                                break;
	                            }
	                        }
	                    }
	                    updateCombo(keysPressed);
	                    if (consumeKey(393728, true)) {
	                        playMusic(2, 1);
	                        // Entries: 0 resumes, 1 restarts the level, 2 quits to the main menu,
	                        // 3 toggles sound, 4 opens the quit box.
	                        switch (menuCursor) {
	                            // Ending the level with null and 0 and then asking for a retry
	                            // reloads the same level file.
	                            case 1: 
	                                LevelController.endLevel(null, 0);
	                                onLevelEnd(false, true);
	                                break;
	                            case 2:
	                                LevelController.endLevel(null, 0);
	                                onLevelEnd(false, false);
	                                menuCursor = 0;
	                                state = STATE_MENU;
	                                break;
	                            case 0: 
	                                state = STATE_GAME;
	                                LevelController.setStatus(1, 7);
	                                needsRepaint = true;
	                                break;
	                            case 3:
	                                soundOn = !soundOn;
	                                saveSoundSetting(soundOn);
	                                break;
	                            case 4:
	                                paused = true;
	                                break;
	                        }
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(65536, true)) {
	                        playMusic(2, 1);
	                        state = STATE_GAME;
	                        LevelController.setStatus(1, 7);
	                        repaintCountdown = 2;
	                        needsRepaint = true;
	                    } else if (consumeKey(260, true)
	                               || consumeKey(65, true)) {
	                        playMusic(1, 1);
	                        menuCursor = menuCursor - 1;
	                        if (menuCursor < 0) {
	                            menuCursor = 4;
	                        }
	                        needsRepaint = true;
	                    } else if (consumeKey(1032, true)
	                               || consumeKey(4098, true)) {
	                        playMusic(1, 1);
	                        menuCursor = menuCursor + 1;
	                        if (menuCursor > 4) {
	                            menuCursor = 0;
	                        }
	                        needsRepaint = true;
	                    }
	                    keysPressed = 0;
	                    break;
	                case STATE_GAME_END:
	                    // OK goes from the game-end text to the results screen, whose OK leads on
	                    // to score entry.
	                    if (consumeKey(393728, true)) {
	                        state = STATE_LEVEL_END;
	                    }
	                    break;
	            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a rectangle in the panel color and draws a darker line every second row, starting at
	 * the bottom edge y + h and going up while above y; the clip is left set to the panel.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		    g.setClip(x, y, w, h);
		    g.setColor(88, 89, 115);
		    g.fillRect(x, y, w, h);
		    g.setColor(40, 41, 67);
		    for(h= y +h;h>y; h-=2) g.drawLine(x, h, x+w, h);
	}

	/**
	 * Paints one part of the status strip and then turns on status flag 7 so drawOverlay copies
	 * the strip. Item 0 redraws the background and its two icons, item 2 draws a digit, item 3
	 * draws a unit's icon and meter in its slot, and item 1 draws a meter that is also queued for
	 * drawOverlay through hudMode.
	 */
	public static void drawHudItem(int item, int slot, int value) {
		switch(item) {
		case 0:
		    drawPanel(statusGraphics, 0, 0, 128, 18);
	            statusGraphics.setClip(4, 2, 12, 13);
	            statusGraphics.drawImage(interfaceImage, -54, 2, 20);
	            statusGraphics.setClip(24, 2, 12, 13);
	            statusGraphics.drawImage(interfaceImage, -46, 2, 20);       
	            LevelController.setStatus(1, 7);
                    return;
		case 1:
			break;
		case 2:
			// Digits are 4 pixels wide in the interface sheet: value v is shown by shifting the
			// sheet 4 * v to the left, and slot 3 takes its digits from 40 pixels further on.
			// Example: value 3 in slot 2 draws the sheet at x 5.
			if(slot==2) {
				drawPanel(statusGraphics, 17, 12, 5, 6);
	            statusGraphics.setClip(17, 12, 4, 5);
	            statusGraphics.drawImage(interfaceImage, 17 - value * 4, -3, 20);
			}else {
				drawPanel(statusGraphics, 37, 12, 5, 6);
				statusGraphics.setClip(37, 12, 4, 5);
				statusGraphics.drawImage(interfaceImage, 37 - value * 4 - 40, -3, 20);
			}
			return;
		case 3:
			// Items sit 21 pixels apart. slot 0 gives x 44, and slot 1 gives 65. The meter is 13
			// pixels to the right of x.
			int x = 128 - (84 - slot * 21);
			 statusGraphics.setClip(x, 2, 11, 14);
		     statusGraphics.drawImage(interfaceImage, x - 11, 2, 20);
		     x++;
		     statusGraphics.setClip(x, 3, 9, 12);
		     // A second icon is laid over when the amount in the high 16 bits is above zero.
		     if((value >> 16) > 0) {
		    	  statusGraphics.drawImage(interfaceImage, x- 22, 2, 20);
		     }
		     break;
		default:
			LevelController.setStatus(1, 7);
			return;
		}
		// value packs the current amount in the high 16 bits and the maximum in the low 16.
		drawMeter(statusGraphics, 128 - (71 - slot * 21), 3, value >> 16, value & 0xFFFF, false);
		if(item == 1) { 
			hudMode = 1;
			hudValue = value;
			hudX = 128 - (71 - slot * 21);
			return;
		}
		LevelController.setStatus(1, 7);
	}

	 
	public void paint(final Graphics g) {
		// See repaintCountdown: the paint on which it reaches 0 only refreshes the soft keys.
		if (repaintCountdown > 0) { 
			   --repaintCountdown;
			   if(repaintCountdown==0){
				   setMenuCommands(state);
				   return;
			   }
		} 
		int i = 0;
		// The screen is handled as 128 by 127 pixels; the full world view uses the top 109 rows
		// and the status strip the 18 below.
		g.setClip(0, 0, 128, 127);
		switch (state) {
		case STATE_INTRO:
			if (needsRepaint) {
				fillScreen(frameGraphics, 0, false);
				 // The logo shows while stateTimer is above 40, then the intro text.
				 if(stateTimer>40)
				   frameGraphics.drawImage(logoImage, 64, 63,
			                                Graphics.HCENTER | Graphics.VCENTER);
				    else
				drawMenu(frameGraphics, 64, 0, 128, 127, Graphics.TOP | Graphics.HCENTER,
						false, false);

				needsRepaint = false; 
			}
			 g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			 
			break;
		case STATE_LOADRES:
			drawLogo(g);
			g.setColor(0x00ff0000);
			g.drawRect(24, 105, 80, 10);
			// The bar fills 1 pixel per 2 percent from x 52, up to 50 pixels at 100, and the
			// percentage is right-aligned at x 45.
			g.fillRect(52, 108, (loadProgress) / 2, 5);
			drawText(g, (new
					StringBuffer()).append(loadProgress).append("%").toString(),
					45, 108, Graphics.TOP | Graphics.RIGHT, 0x00ff0000, 1);
			break;
		case STATE_REGION:  
			drawLogo(g);
			// The prompt blinks, drawn on four frames and hidden on the next four.
			if ((frameCounter & 4) == 0)
				drawText(g, strings[23], 64, 108, 0x11, -1, 1);
			break;
		case STATE_MENU: 
				if (needsRepaint) {
					drawLogo(frameGraphics);
					// The label of entry n is strings[n + 11]; the sound entry gets ': ' and
					// strings[24] or strings[25] appended according to soundOn.
					String menuText = strings[menuCursor+11];
					int targetState = menuCursor + 3 + 1;
					if (targetState == 6)
						if (soundOn)
							menuText = (new StringBuffer()).append(menuText).append(": ").append(
									strings[24]).toString();
						else
							menuText = (new StringBuffer()).append(menuText).append(": ").append(
									strings[25]).toString();
					// Entry 1 is drawn grey while levelCleared is 1.
					i = 0xffffff;
					if (targetState == 5 && levelCleared == 1)
						i = 0xcdcdcd;
					frameGraphics.setClip(0, 0, 128, 127);
					frameGraphics.setColor(i);
					frameGraphics.setFont(plainfont);
					frameGraphics.drawString(menuText, 64, 104, Graphics.TOP | Graphics.HCENTER);
					// crosshairWidth is the text width plus 20, capped at 120; drawCrosshair then
					// gets 10 more, and 4 more on half of every eight frames, so the brackets
					// pulse.
					crosshairWidth = plainfont.stringWidth(menuText) + 10 + 10;
					crosshairY = 104
							+ (plainfont.getHeight() / 2 - 1);
					if (crosshairWidth > 120)
						crosshairWidth = 120;
					if (paused)
						drawPauseBox(frameGraphics);
					 
					needsRepaint = false;
				}
				 g.setClip(0, 0, 128, 127);
				g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if(!paused)
					 drawCrosshair(g, 64 - 1, crosshairY, crosshairWidth + 10 + ((frameCounter % 8 < 4) ? 0 : 4), 0xFFFFFF);

				
			break;
		case STATE_LEVEL_MENU:
			if (needsRepaint) {
				drawLogo(frameGraphics);
				String menuText = levelNames[levelNameIds[levelIndex]];
				frameGraphics.setClip(0, 0, 128, 127);
				frameGraphics.setColor(0xffffff);
				frameGraphics.setFont(plainfont);
				frameGraphics.drawString(menuText, 64, 104,  Graphics.TOP | Graphics.HCENTER);
				crosshairWidth = plainfont.stringWidth(menuText) + 10 + 10;
				crosshairY = 104 + (plainfont.getHeight() / 2 - 1);
				if (crosshairWidth > 120)
					crosshairWidth = 120;
				needsRepaint = false;
			}
	         g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0,  Graphics.TOP | Graphics.LEFT);
			drawCrosshair(g, 64 - 1, crosshairY, crosshairWidth + 10
					+ ((frameCounter % 8 < 4) ? 0 : 4), 0xffffff);
			 
			break;
		case STATE_CREDITS:
			if (needsRepaint) {
				int off = drawDialog(frameGraphics, strings[39], false);
				drawMenu(frameGraphics, 64, off + 4, 110, 100, Graphics.TOP | Graphics.HCENTER,
						true, false);
				needsRepaint = false;
			}
			 g.setClip(0, 0, 128, 127);
				g.drawImage(frameImage, 0, 0,  Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_HIGHSCORES: {
		               // The table of a sub-level starts at its flat index times 10, the flat
		               // index counting all sub-levels of earlier levels first. Example: with
		               // levels of 3 and 2 sub-levels, level 1 sub-level 1 is flat index 4, rows
		               // 40 to 49.
		               int levelIdx  = levelIndex;
		               int subIdx = subLevelIndex ;
		                for (int j = 0; j <  levelIdx;  j++) {
		                    subIdx  += levelSubSlots[j].length;
		                }
		                int offset = (subIdx  * 10);
				if (needsRepaint) {
					drawDialog(frameGraphics, strings[15], false);
					int rowY = 46;
					// Only the top 8 of the 10 rows are listed, 9 pixels apart from y 46.
					for (int row = 0; row < 8; row++) {
						drawText(frameGraphics, (new StringBuffer()).append(row + 1).append("").toString(),
										23, rowY, 24, 0xffffff, 1);
						drawText(frameGraphics, highScoreNames[row + offset], 50, rowY, 20, 0xffffff, 1);
						drawText(frameGraphics, (new StringBuffer()).append(
								highScores[row + offset]).append("").toString(),
								114, rowY, 24, 0xffffff, 1);
						rowY += 9;
					}

					frameGraphics.setFont(plainfont);
					frameGraphics.setColor(0xffffff);
					frameGraphics.setClip(0, 0, 128, 127);
					frameGraphics.drawString(levelNames[levelNameIds[levelIndex]], 64, 20,  Graphics.TOP | Graphics.HCENTER);
					drawText(frameGraphics,  (new StringBuffer()).append(
							strings[26]).append(" ").append(subLevelIndex + 1).toString(), 64, 36, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
					if (selectedSlot == -2)
						drawCrosshair(frameGraphics, 64, 30, 110, 0xffffff);
					needsRepaint = false;
				}
				g.setClip(0, 0, 128, 127);
				g.drawImage(frameImage, 0, 0,  Graphics.TOP | Graphics.LEFT);
				// The new row blinks: it is drawn again in grey over the copied frame on half the
				// frames.
				if (selectedSlot >= 0 && (frameCounter & 4) == 0) {
					int rowY = 46 + selectedSlot * 9;
					drawText(g, (new StringBuffer()).append(selectedSlot + 1).append("").toString(),
									20, rowY, 20, 0x63666a, 1);
					drawText(g, highScoreNames[selectedSlot + offset], 50, rowY, 20,
									0x63666a, 1);
					drawText(g,
									(new StringBuffer()).append(
											highScores[selectedSlot + offset])
											.append("").toString(), 114, rowY, 24,
									0x63666a, 1);
				}
			 
			break;
		}
		case STATE_HELP:
			if (needsRepaint) {
				int contentY = drawDialog(frameGraphics, strings[16], false);
				drawMenu(frameGraphics, 64, contentY + 4, 110, 100, Graphics.TOP | Graphics.HCENTER,
						true, false);
				needsRepaint = false;
			}
	         g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0,  Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_LEVEL_INFO: 
			paintCount++;
			if (needsRepaint) {
				int contentY = drawDialog(frameGraphics, levelNames[levelNameIds[levelIndex]], true);
				drawMenu(frameGraphics, 10, contentY + 4, 110, 80, Graphics.TOP | Graphics.LEFT, true, false);
				String label = (new StringBuffer()).append(strings[26]).append(" ").append(subLevelIndex + 1).toString();
				drawText(frameGraphics, label, 64, 112, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
				crosshairWidth = textWidth(label) + 10 + 10;
				crosshairY = 112 + 2;
				if (crosshairWidth > 120)
					crosshairWidth = 120;
				needsRepaint = false;
			}
	         g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawCrosshair(g, 64 - 1, crosshairY, crosshairWidth + 10 + ((frameCounter % 8 < 4) ? 0 : 4), 0xffffff);
			break;
		case STATE_LOADGAME:            
			if (needsRepaint) {
				int contentY = drawDialog(frameGraphics, levelNames[levelNameIds[levelIndex]], true);
				drawMenu(frameGraphics, 10, contentY + 4, 110, 80, Graphics.TOP | Graphics.LEFT, false, false);
				needsRepaint = false;
			}
			 g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x67819a);
			g.drawRect(24, 110, 80, 10);
			g.fillRect(52, 113, (loadProgress / 2), 5);
			drawText(g, (new StringBuffer()).append(loadProgress).append("%").toString(), 45, 113, Graphics.TOP | Graphics.RIGHT, 0x67819a, 1);
			break;
		case STATE_GAME: 
			if (needsRepaint) {
				// Play is drawn straight to the screen on each paint, since this case never clears
				// needsRepaint; only the prompt in drawOverlay clears it, to hold the picture
				// still.
				statusFlags = LevelController.getStatus();
				// With flags 5 and 16 off the full 109-row view is drawn; otherwise the
				// letterboxed view with black bars and message lines.
				if (statusFlags[5] <= 0 && statusFlags[16] <= 0
		                               || state == STATE_LEVEL_PAUSE) {
		                                lastMessage = null;
		                                drawWorld(g);
		                                break;
		                            }
				drawView(g);
				// When a message was drawn before and the first line is unchanged, or the messages
				// are gone, the bars and text already on screen are left as they are and only the
				// view has been refreshed.
				if (lastMessage != null
						&& (LevelController.messages == null || LevelController.messages[0]
								.compareTo(lastMessage) == 0)) {
					break;
				}
				lastMessage = LevelController.messages == null ? null : LevelController.messages[0];
				drawBars(g);
				if (LevelController.messages != null) {
					// Message lines are 7 pixels apart, centred in the 23-pixel bottom bar that
					// starts at 104. Example: two lines take 14 pixels, so they start at 104 + 4 =
					// 108.
					i = (23 - LevelController.messages.length * 7 >> 1)
							+ 127 - 23;
					for (int k = 0; k < LevelController.messages.length; k++) {
						drawText(g, LevelController.messages[k], 64, i, 17, 0xffffff, 1);
						i += 7;
					}

				}
				drawText(g, strings[107], 64, 10, 17, 0xffffff, 1);
			}
			break;
		case STATE_LEVEL_END:            
			if (needsRepaint) {
				drawInfo(frameGraphics);
				needsRepaint = false;
			}            
			g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_SCORE_INPUT:
			if (needsRepaint) {
				String name = initials.toString();
				drawDialog(frameGraphics, strings[92], false);
				drawText(frameGraphics, strings[93], 64, 22, 0x11, 0xffffff, 1);
				drawText(frameGraphics, (new StringBuffer())
						.append(strings[94]).append(" ").append(selectedSlot + 1).toString(), 64, 34, 0x11, 0xffffff, 1);
				drawText(frameGraphics, (new StringBuffer()).append(strings[95]).append(": ").toString(), 64, 60, 0x11, 0xffffff, 1);
				drawText(frameGraphics, name, 64, 80, 0x11, 0xffffff, 1);
				frameGraphics.setClip(0, 0, 128, 127);
				frameGraphics.setColor(0xffffff);
				// The underline runs under the current letter: the name is centred, so its start
				// is (128 - width) / 2, plus the width of the letters before the cursor.
				int lineY = 87;
				int lineX = (128 - textWidth(name) >> 1)
						+ textWidth(name.substring(0, menuCursor));
				int charWidth = textWidth((new StringBuffer()).append("").append(
						name.charAt(menuCursor)).toString());
				frameGraphics.drawLine(lineX, lineY, lineX + charWidth, lineY);
				needsRepaint = false;
			}
	                 
	         g.setClip(0, 0, 128, 127);
			g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_LEVEL_PAUSE: 
			if (needsRepaint) {
				statusFlags = LevelController.getStatus();
				drawWorld(g);
				g.setFont(bigfont);
				    g.setClip(0, 0, 128, 109);
				// Five entries 15 pixels apart from y 27, labelled strings[18] to strings[22], the
				// current one green; entry 3 also shows the sound setting.
				for (int k = 0; k < 5; k++) {
					String label = strings[k + 18];
					if (k == 3)
						if (soundOn)
							label = (new StringBuffer()).append(label).append(": ").append(strings[24]).toString();
						else
							label = (new StringBuffer()).append(label).append(": ").append(strings[25]).toString();
					if (k == menuCursor)
						g.setColor(0x00ff00);
					else
						g.setColor(0xffffff);
					g.drawString(label, 64, 27 + k * 15, Graphics.TOP | Graphics.HCENTER);
				}
				drawBars(g);
				g.setClip(0, 0, 128, 127);
				// The level text lines are centred in the bottom bar the same way as play
				// messages.
				i = (23 - pauseLines.length * 7 >> 1) + 127 - 23;
				for (int k = 0; k < pauseLines.length; k++) {
					drawText(g, pauseLines[k], 64, i, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
					i += 7;
				}

				if (paused)
					drawPauseBox(g);
			 
				needsRepaint = false;
			}
			break;
		case STATE_GAME_END:
			// Drawn straight to the screen on each paint.
			drawMenu(g, 64, drawDialog(g, strings[97], false) + 4, 110, 100, Graphics.TOP | Graphics.HCENTER, true, true);
			break;
		}
	} 
	 
	/**
	 * Returns strings[121] with the text "0.0.1" in it replaced by the MIDlet version. The version
	 * comes from the application property, or else from the first 512 bytes of the manifest,
	 * taking what follows "MIDlet-Version:" and one space and dropping the character before the
	 * line feed. Example: "V 0.0.1" with version 1.2 gives "V 1.2".
	 */
	public String getVersionString() {
	        String version=((MIDlet)CMIDlet.instance).getAppProperty("MIDlet-Version");
	        if(version==null||version.compareTo("null")==0){
		        try{
		            byte[] buf=new byte[512];
		            String path="/META-INF/MANIFEST.MF";
		            InputStream in=path.getClass().getResourceAsStream(path); 
		            in.read(buf);
		            in.close();
		            String manifest=new String(buf);
		            int aidx=manifest.indexOf("MIDlet-Version:");
		            version=manifest.substring(aidx+16,manifest.indexOf("\n", aidx)-1);
		        }catch(Exception e) {
		        	e.printStackTrace();
		        }
	        }
 
	        int aidx=strings[121].indexOf("0.0.1");
	        String info =  strings[121].substring(0,aidx);
	        info=info+version;
	        info=info+strings[121].substring(aidx+5);
	        return info;
	} 
	
	/**
	 * Draws the level's sprites in list order, then the squad's living units, which are kept in
	 * their own chain.
	 */
	static void drawObjects(Graphics g) {
		for (Sprite s = LevelController.activeSprites; s != null; s = s.neighbors[1])
			s.draw(g);
		for (Unit u = Unit.head; u != null && u.isAlive(); u = u.next)
			u.draw(g);
	}

	/**
	 * Draws the full 128 by 109 view: tiles, objects, and Unit.marker and Unit.player when control
	 * is enabled and the game is not paused, with the overlay after them. While status flag 3 is
	 * on during play only the overlay is drawn, and its red fill covers the view.
	 */
	public void drawWorld(Graphics g) {
		if (statusFlags[3] <= 0 || state ==STATE_LEVEL_PAUSE) {
			cameraX = statusFlags[0];
			cameraY = statusFlags[1];
			drawBackground(g);
			drawObjects(g);
			if (Unit.controlEnabled && state!=STATE_LEVEL_PAUSE) {
				if (Unit.marker != null)
					drawSprite(g, Unit.marker);
				drawSprite(g, Unit.player);
			}
		}
		drawOverlay(g);
		LevelController.flushView();
	}
    /**
     * Draws the letterboxed view, screen rows 25 to 101, from the tile ring buffer, then objects
     * and the banner. It keeps the ring buffer in step just as drawBackground does, but clips
     * every part of the wrapped copy to the band between the bars.
     */
    public void drawView(Graphics g) {            
        cameraX = statusFlags[0];
        cameraY = statusFlags[1];                        
        // Tile range covering the view, one tile more than fits on each axis for partial tiles.
        // Example: tileSize 8 and cameraX 100 give columns 12 to 29.
        int firstCol = cameraX / tileSize;
        int lastCol = firstCol + (128 / tileSize) + 1;
        int firstRow = cameraY / tileSize;
        int lastRow = firstRow + (109 / tileSize) + 1;
        // A change to the map forces a full redraw.
        if (LevelController.dirty) {
            needRedraw = true;
            LevelController.dirty = false;
        }

        
        if (needRedraw) {                
            needRedraw = false;
            drawTiles(backGraphics, firstCol, firstRow, lastCol, lastRow);
            cacheLeft = firstCol;
            cacheTop = firstRow;
            cacheRight = lastCol;
            cacheBottom = lastRow;
            // Track 6 waited for the level's tiles to be redrawn and starts now.
            if (pendingMusicStart) {
                GameScreen.playMusic(6, 1);
                pendingMusicStart = false;
            }

        }

        
        int left, right, top, bottom;
        // When the camera has moved across columns, only the newly visible columns are drawn.
        // Example: cacheLeft 12 and cacheRight 29 with a new range of 13 to 30 redraws column 30
        // alone.
        if (cacheLeft != firstCol) {
            if (cacheLeft < firstCol) {
                left = cacheRight + 1;
                right = lastCol;
            } else {
                left = firstCol;
                right = cacheLeft - 1;
            }
            drawTiles(backGraphics, left, firstRow, right, lastRow);
            cacheLeft = firstCol;
            cacheRight = lastCol;
        }
        if (cacheTop != firstRow) {
            if (cacheTop < firstRow) {
                top = cacheBottom + 1;
                bottom = lastRow;
            } else {
                top = firstRow;
                bottom = cacheTop - 1;
            }
            drawTiles(backGraphics, firstCol, top, lastCol, bottom);
            cacheTop = firstRow;
            cacheBottom = lastRow;
        }

        // Each part of the wrapped buffer is clipped to the letterboxed view area
        left = cameraX % bufferWidth;
        // Buffer positions of the view's edges; when the right edge wraps to a smaller value than
        // the left, the view spans the buffer's seam and is copied in two parts, or four when both
        // axes wrap. Example: bufferWidth 144 and cameraX 100 give left 100 and right 84, so
        // screen x 0 to 43 comes from buffer x 100 on and the rest from buffer x 0.
        top = cameraY % bufferHeight;
        right = (cameraX + 128) % bufferWidth;
        bottom = (cameraY + 109) % bufferHeight;
        if (right > left) {
            if (bottom > top) {
                g.setClip(0, 25, 128, 77);
                g.drawImage(backBuffer, 0 - left, 0 - top,
                            Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 25, 128, 77);
                g.clipRect(0, 0, 128, 109 - bottom);
                g.drawImage(backBuffer, 0 - left, 0 - top, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 25, 128, 77);
                g.clipRect(0, 109 - bottom, 128, bottom);
                g.drawImage(backBuffer, 0 - left, 109 - bottom, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            if (bottom > top) {
                g.setClip(0, 25, 128, 77);
                g.clipRect(0, 0, 128 - right, 109);
                g.drawImage(backBuffer, 0 - left, 0 - top, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 25, 128, 77);
                g.clipRect(128 - right, 0, right, 109);
                g.drawImage(backBuffer, 128 - right, 0 - top, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 25, 128, 77);
                g.clipRect(0, 0, 128 - right, 109 - bottom);
                g.drawImage(backBuffer, 0 - left, 0 - top, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 25, 128, 77);
                g.clipRect(0, 109 - bottom, 128 - right, bottom);
                g.drawImage(backBuffer, 0 - left, 109 - bottom, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 25, 128, 77);
                g.clipRect(128 - right, 0, right, 109 - bottom);
                g.drawImage(backBuffer, 128 - right, 0 - top, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 25, 128, 77);
                g.clipRect(128 - right, 109 - bottom, right, bottom);
                g.drawImage(backBuffer, 128 - right, 109 - bottom, Graphics.LEFT | Graphics.TOP);
            }
        }
 
        // Objects are drawn over the tiles in list order.
        drawObjects(g);

        if (Unit.controlEnabled && state != STATE_LEVEL_PAUSE) {
            if (Unit.marker != null) {                        		 
                drawSprite(g, Unit.marker, 25, 77);
            }
            drawSprite(g, Unit.player, 25, 77);
        }
        // The centred banner for flash slot 4.
        if (statusFlags[4] > 0 && state != STATE_LEVEL_PAUSE) {
        	g.setClip(0,0,128,109);
            int y = 47;
            drawPanel(g, 0, y, 128, 18);
             g.setFont(bigfont);
            g.setColor(0xffffff);
            y=y+3;
            // Ids 16 and 17 show LevelController.startTileX or startTileY followed by strings[132]
            // or [134] when the number is above 1, or by the string after it otherwise.
            if(flashIds[4] == 16) {
               g.drawString((new StringBuffer()).append(
                                              LevelController.startTileX).append(strings[132+(LevelController.startTileX>1 ? 0 : 1)]).toString().toUpperCase(), 
                    64, y, Graphics.TOP | Graphics.HCENTER);
            }else if (flashIds[4] == 17) {
            	g.drawString((new StringBuffer()).append(
                        LevelController.startTileY).append(strings[134+(LevelController.startTileY>1 ? 0 : 1)]).toString().toUpperCase(), 
                        64, y, Graphics.TOP | Graphics.HCENTER);
	        }else {            
    	        g.drawString(strings[itemTextIds[flashIds[4]]].toUpperCase(), 64, y, Graphics.TOP | Graphics.HCENTER);
	    }
        }    
        LevelController.flushView();  
    }

	/**
	 * Paints the letterbox bars: black rows 0 to 24 and 102 to 126, with a line at row 23 and row
	 * 103.
	 */
	void drawBars(Graphics g) {
		g.setClip(0, 0, 128, 127);
		g.setColor(0);
		g.fillRect(0, 0, 128, 25);
		g.fillRect(0, 102, 128, 25);
		g.setColor(0x67819a);
		g.drawLine(0, 23, 128, 23);
		g.drawLine(0, 103, 128, 103);
	}

	/**
	 * Formats seconds as mm:ss with leading zeros. Example: 125 gives "02:05"; minutes above 99
	 * simply take more digits.
	 */
	String formatTime(int seconds) {
		String text = "";
		int minutes = seconds / 60;
		if (minutes <= 9)
			text = (new StringBuffer()).append(text).append("0").toString();
		text = (new StringBuffer()).append(text).append(minutes).append(":").toString();
		seconds -= minutes * 60;
		if (seconds <= 9)
			text = (new StringBuffer()).append(text).append("0").toString();
		text = (new StringBuffer()).append(text).append(seconds).toString();
		return text;
	}

	/**
	 * Draws two small triangles facing each other as brackets: the width is rounded up to even and
	 * split around x, and each bracket's lines grow from 1 pixel at the outer edge to 7 going
	 * inward. Example: x 63 and width 41 put them at 42 and 84.
	 */
	public void drawCrosshair(Graphics g, int x, int y, int width, int color) {
	      g.setClip(0, 0, 128, 127);
		g.setColor(color);
		int w = width + (width & 1);
		int left = x - (w >> 1);
		for (byte i = 0; i < 4; i++)
			g.drawLine(left + i, y - i, left + i, y + i);

		int right = left + w;
		for (byte i = 0; i < 4; i++)
			g.drawLine(right - i, y - i, right - i, y + i);

	}

	/**
	 * Fills either the 109-row view or the whole 127-row screen with one color.
	 */
	void fillScreen(Graphics g, int color, boolean viewOnly) {

		g.setColor(color);
		if (viewOnly) {
		  g.setClip(0, 0, 128,  109);
			g.fillRect(0, 0, 128,  109);
		} else {
		  g.setClip(0, 0, 128, 127);
			g.fillRect(0, 0, 128, 127);
		}
	}

	/**
	 * Draws the quit box in the middle of the screen. After confirmation it removes the soft keys,
	 * shows a wait text and clears running, so the game loop ends after this frame and the MIDlet
	 * is destroyed; otherwise it shows the question from strings[54].
	 */
	void drawPauseBox(Graphics g) {
	      g.setClip(4, 43, 120, 30);
		g.setColor(0);
		g.fillRect(4, 43, 120, 30);
		g.setColor(0x67819a);
		g.drawRect(6, 45, 116, 26);
		g.setColor(0xffffff);
		if (showWaiting) {
			setSoftKeys((short) 124, (short) 124);
			g.setFont(tinyfont);
			g.drawString("Please Wait", 64, 53, Graphics.TOP | Graphics.HCENTER);
			g.drawString("......", 64, 63, Graphics.TOP | Graphics.HCENTER);
			running = false;
		} else {
			g.setFont(plainfont);
			g.drawString(strings[54], 64, 53, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws a 4-pixel-high bar: a green fill value pixels wide inside a grey outline full pixels
	 * wide. The clip is the letterbox band while status flag 5 or 16 is on, and the full view
	 * otherwise.
	 */
	static void drawBar(Graphics g, int x, int y, int full, int value) {
		 if (statusFlags != null && (statusFlags[5] > 0  || statusFlags[16]>0)) {
	                g.setClip(0, 25, 128, 77);
	            } else {
	                
	                g.setClip(0, 0, 128,109);
	            }
		g.setColor(0xff00);
		g.fillRect(x, y, value, 4);
		g.setColor(0x888888);
		g.drawRect(x, y, full, 4);
	}

	/**
	 * Draws a 5 by 13 vertical meter from the interface sheet with fill height step * 11 / max.
	 * Example: step 100 of max 200 fills 5 pixels. With withIcon, an icon is drawn to its left and
	 * the whole frame before the fill is clipped to the bottom h rows; without it, step <= 0 draws
	 * the empty frame, step == max the full one, and other values only paint black over the top 11
	 * - h rows of what is already there.
	 */
	static void drawMeter(Graphics g, int x, int y, int step, int max, boolean withIcon) {
		    final int EMPTY_OFFSET = 36;
		    final int FULL_OFFSET = 31;
		    final int FILL_OFFSET = 41;
		    final int METER_HEIGHT = 11;
		    final int METER_WIDTH = 3;
		    final int FRAME_HEIGHT = 13;
		    final int FRAME_WIDTH = 5;
		    final int BORDER = 1;
		    int h;
		    if(withIcon) {
		    	   g.setClip(x - 11, y - 1, 11, 15);
	            g.drawImage(interfaceImage, x - 11 - 44, y - 1, Graphics.LEFT | Graphics.TOP);
	            g.setClip(x, y, FRAME_WIDTH, FRAME_HEIGHT);
	            if (step <= 0) {
	                g.drawImage(interfaceImage, x - EMPTY_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
	                return;
	            }
	            g.drawImage(interfaceImage, x - FULL_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
	            h = (step * METER_HEIGHT) / max;
	            int fx = x + BORDER;
	            g.setClip(fx, y + METER_HEIGHT + BORDER - h, METER_WIDTH, h);
	            g.drawImage(interfaceImage, fx - FILL_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
		    }else {
		    	  g.setClip(x, y, FRAME_WIDTH, FRAME_HEIGHT);
		             h = (step * METER_HEIGHT) / max;
		             if (step <= 0) {
		                 g.drawImage(interfaceImage, x - EMPTY_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
		                 return;
		             }
		             if (step == max) {
		                 g.drawImage(interfaceImage, x - FULL_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
		                 int fx = x + BORDER;
		                 g.setClip(fx, y + METER_HEIGHT + BORDER - h, METER_WIDTH, h);
		                 g.drawImage(interfaceImage, fx - FILL_OFFSET, y - BORDER, Graphics.LEFT | Graphics.TOP);
		             } else {
		                 g.setColor(0);
		                 g.fillRect(x + BORDER, y + BORDER, METER_WIDTH, METER_HEIGHT - h);
		             }
		    }
	  
	}

	/**
	 * Counts game seconds: on the first frame more than 1000 ms after the last tick, and only
	 * while LevelController.gameState is 0 or less, it adds one to stats[1] and counts waitTicks
	 * down; when waitTicks reaches 0 it hides the countdown (status 17) and ends the level with
	 * Unit.head and -1.
	 */
	void updateTimer() {
		repaintTick++;
		if ((System.currentTimeMillis() - lastSecondTime) > 1000) {
			repaintTick = 0;
			lastSecondTime = System.currentTimeMillis();
			if (LevelController.gameState <= 0) {
				LevelController.stats[1]++;
				if (LevelController.waitTicks > 0) {
					if (--LevelController.waitTicks == 0) {
						LevelController.setStatus(0, 17);
						LevelController.endLevel(Unit.head, -1);
					}
				}
			}
		}
	}

	/**
	 * Runs the sub-mode that the world and the squad set in subState, and raises or lowers the
	 * status flags that paint draws for play.
	 */
	static void updatePlay() {
		int[] flags = LevelController.getStatus();
		switch (subState) {
		case 1:
			// The kind-7 prompt: yes sends the squad to the target, no drops the prompt.
			if (flags[15] == 0)
				LevelController.setStatus(2, 15);
			// Flag 15 set to 2 selects the two-line prompt in drawOverlay. OK sends the squad with
			// command 67 and -6 only closes the prompt; either way the prompt is cleared and a
			// repaint requested, since drawOverlay held the screen still while it was shown.
			if (consumeKey(393728, true)) {
				Unit.beginCommand(67, Unit.target, Unit.player.posX, Unit.player.posY);
			} else if (!consumeKey(65536, true)) {
				break;
			}
			LevelController.setStatus(0, 15);
			subState = 0;
			needsRepaint = true;
			repaintCountdown = 2;
			break;
		case 2:
			// The bar empties one step per frame; at the end a pending result message is shown, or
			// play resumes.
			if (--barFill < 0)
				subState = selectedItem >= 0 ? 3 : 0;
			break;
		case 3:
			if (flags[4] == 0) {
				// Items 0 and 1 show how many kind-3 or kind-5 objectives are left (texts 16 and
				// 17); the others an item text.
				flashIds[4] = (short) (selectedItem < 2 ? selectedItem + 16 : selectedItem + 1);
				LevelController.setStatus(1, 4);
				// Item 5, a loss, also turns on flag 3, which fills the view red behind the
				// message.
				LevelController.setStatus(selectedItem == 5 ? 1 : 0, 3);
			}
			// The message stays until OK; then a win ends the level with its results and a loss
			// ends it with a retry.
			if (!consumeKey(393728, true))
				break;
			LevelController.setStatus(0, 4);
			LevelController.setStatus(0, 3);
			subState = 0;
			if (selectedItem == 4)
				onLevelEnd(true, false);
			else if (selectedItem == 5)
				onLevelEnd(false, true);
			selectedItem = -1;
			break;
		}
		// Entering subState 4 switches to letterbox mode (flag 5) with the text as message lines;
		// leaving it turns letterbox mode off and the status strip back on.
		if (subState == 4 && endingText != null) {
			if (flags[5] == 0) {
				LevelController.messages = split(endingText, "#");
				LevelController.setStatus(1, 5);
			}
		} else if (flags[5] > 0) {
			LevelController.setStatus(0, 5);
			LevelController.setStatus(1, 7);
		}
		// Counts down the prompt's slide-in, which drawOverlay animates while it is below 20.
		if (LevelController.transitionTimer > 0)
			LevelController.transitionTimer--;
		if (messageTimer > 0) {
			// A negative delay makes the text show at once, for messageTimer frames.
			flashItem((short) hitMessageId, (byte) 0, -messageTimer);
			messageTimer = 0;
		}
		if (slotsDirty) {
			slotsDirty = false;
			drawHudItem(0, 0, 0);
			// Each unit's meter is drawn in the slot given by its turnNumber, with health in the
			// high half and 200 as maximum. Example: health 150 fills 150 * 11 / 200 = 8 pixels.
			for (Unit u = Unit.head; u != null; u = u.next)
				drawHudItem(3, u.turnNumber, (u.health << 16) + 200);
		}
		if (fragDirty) {
			fragDirty = false;
			// Slots 2 and 3 show Unit.moveBudget and Unit.abilityBudget as digits.
			drawHudItem(2, 2, Unit.moveBudget);
			drawHudItem(2, 3, Unit.abilityBudget);
		}
		if (flashDirty) {
			flashDirty = false;
			LevelController.setStatus(1, 7);
		}
		// These flags follow the world on each frame, so they are set to 1 or 0 rather than only
		// raised; flag 14 is only raised here, and drawOverlay lowers it when its effect animation
		// ends.
		LevelController.setStatus(Unit.mode == 1 ? 1 : 0, 6);
		LevelController.setStatus(Projectiles.count > 0 ? 1 : 0, 8);
		LevelController.setStatus(Unit.grabbedTarget != null && Unit.chargeTime > 0
				&& Unit.chargeTimer >= 0 ? 1 : 0, 10);
		LevelController.setStatus(LevelController.pathCount > 0 ? 1 : 0, 12);
		if (LevelController.eventCount > 0)
			LevelController.setStatus(1, 14);
		LevelController.setStatus(Sprite.ammoCount > 0 ? 1 : 0, 18);
	}

	/**
	 * Draws a health bar of value out of 100 with its top left at (x, y). Every caller passes
	 * false for the flag.
	 */
	static void drawProgressBar(Graphics g, int y, int x, int value, boolean flag) {
		drawBar(g, x, y, 22, value * 22 / 100);
	}

	/**
	 * Redraws one map cell into the tile ring buffer, when the cell lies in the cached range.
	 */
	static void drawTile(int x, int y, byte tile) {
		GameScreen screen = CMIDlet.game;
		if (backGraphics != null && x >= screen.cacheLeft && x <= screen.cacheRight && y >= screen.cacheTop
				&& y <= screen.cacheBottom)
			screen.drawTiles(backGraphics, x, y, x, y);
	}

	/**
	 * Draws the layers above the world in a fixed order, each switched by one entry of
	 * statusFlags, so later layers cover earlier ones. An exception in any layer is printed and
	 * skips the layers after it. While the yes or no prompt is shown in full the method returns
	 * early, holding the picture until updatePlay gets an answer.
	 */
	public void drawOverlay(Graphics g) {
		int i = 0;
		try {
			// The effect sprite is drawn at each event position with one shared frame; when its
			// animation ends the events are cleared and the flag lowered.
			if (statusFlags[14] > 0) {
				for (int j = 0; j < LevelController.eventCount; j++) {
					LevelController.effectSprite.posX = LevelController.eventX[j];
					LevelController.effectSprite.posY = LevelController.eventY[j];
					drawSprite(g, LevelController.effectSprite);
				}

				if (LevelController.effectSprite.animEnded) {
					LevelController.eventCount = 0;
					LevelController.effectSprite.setAnim((byte) 0);
					LevelController.setStatus(0, 14);
				}
				LevelController.effectSprite.stepFrame();
			}
			// Projectiles and sweep attacks
             g.setClip(0, 0, 128,  109);
            // Each projectile with a radius is a circle around its centre: above 12 a green circle
            // with lines across its whole diameter, otherwise a red circle with a cross 24 pixels
            // wide.
            for (int p = 0; p < Projectiles.count; p++) {
                short radius = Projectiles.radii[p];
                if (radius > 0) {
                    short r = Projectiles.radii[p];
                    int sx = Projectiles.xs[p] - cameraX - r;
                    int sy = Projectiles.ys[p] - cameraY - r;
                    if (radius > 12) { 
                        g.setColor(0x00FF00);
                        g.drawArc(sx, sy, r + r, r + r, 0, 360);
                        g.drawLine(sx, sy + r, sx + r + r, sy + r);
                        g.drawLine(sx + r, sy, sx + r, sy + r + r);
                    } else { 
                        g.setColor(0xFF0000);
                        g.drawArc(sx, sy, r + r, r + r, 0, 360);
                        int crossLen = 12;
                        int cx = Projectiles.xs[p] - cameraX - crossLen;
                        int cy = Projectiles.ys[p] - cameraY - crossLen;
                        g.drawLine(cx, cy + crossLen, cx + crossLen + crossLen, cy + crossLen);
                        g.drawLine(cx + crossLen, cy, cx + crossLen, cy + crossLen + crossLen);
                    }
                }
            }

            // Animated line of sight
			 g.setClip(0, 0, 128,109);
			g.setColor(0xAACCCC);
			 if (animPhase == 2)
				animPhase = 5;
			else
				animPhase = 2;
			if(Unit.target!=null)
			for (Unit unit = Unit.head; unit != null; unit = unit.next) {
				// Only units in stage 16 draw a sight line, each only on frames where repaintTick
				// & 3 matches its turnNumber & 3, so the units take turns over four frames.
				if (unit.stage != 16 || ((repaintTick & 3) != (unit.turnNumber & 3)))
					continue;
				int dx = Unit.target.posX - unit.posX;
				int dy = Unit.target.posY - unit.posY;
				int adx = Math.abs(dx);
				int ady = Math.abs(dy);
				// The distance below approximates the straight-line length without a square root:
				// the sum of both sides minus 1/2 and 1/4 plus 1/16 of the shorter one. Example:
				// sides 30 and 40 give 70 - 15 - 7 + 1 = 49, against a true 50.
				int shorter = Math.min(adx, ady);
				// approximate distance
				int distance = adx + ady - (shorter >> 1) - (shorter >> 2) + (shorter >> 4);
				if (distance != 0) {
					dx *= 20;
					dy *= 20;
					// A dash 20 pixels long is drawn along the line, starting 20 * animPhase
					// pixels from the unit (40 or 100) and 24 pixels above its position.
					int x = unit.posX + (dx * animPhase  / distance) - cameraX;
					int x2 = x + dx / distance;
					int y = unit.posY + (dy * animPhase  / distance) - cameraY - 24;
					int y2 = y + dy / distance;
					g.drawLine(x, y, x2, y2);
				}
			}

			// Scope rendering
			if (statusFlags[6] > 0 && LevelController.gameState <= 0) {
				 // The scope image is centred on the player position, and the rest of the view is
				 // blacked out with four rectangles above, left of, right of and below it.
				 g.setClip(0, 0, 128,109);
				int w = scopeImage.getWidth() / 2;
				int h = scopeImage.getHeight() / 2;
				int x = Unit.player.posX - cameraX;
				int y = Unit.player.posY - cameraY;
				g.drawImage(scopeImage, x - w, y - h, Graphics.LEFT | Graphics.TOP);
				g.setColor(0);
				g.fillRect(0, 0, 128, y - h);
				g.fillRect(0, y - h, x - w, (h << 1));
				g.fillRect(x + w, y - h, (128 - (x + w)), (h << 1));
				g.fillRect(0, y + h,128, (109 - (y + h)));
			}

			// Weapon effect and its bar
			if (statusFlags[8] > 0) {
				// While effectTimer is 0 or more the head sprite's effect is drawn and a 25-pixel
				// bar fills as the timer falls from 60 to 0; at effectMax strings[102] blinks
				// instead. After either, the timer is set to effectReset.
				if (Projectiles.effectTimer >= 0) {
					Projectiles.spawnEffect(LevelController.headSprite, 0,  (byte)Projectiles.effectTimer, cameraX + 2 + 5, cameraY + 16);
					LevelController.headSprite.draw(g);
					drawBar(g, 17, 8, 25, (25 * (60 - Projectiles.effectTimer)) / 60);
				} else if (Projectiles.effectTimer == Projectiles.effectMax && (frameCounter & 4) == 0) {
					  g.setClip(0, 0, 128,109);
					g.setColor(0xff0000);
					g.drawString(strings[102], 6, 4, Graphics.TOP | Graphics.LEFT);
				}
				Projectiles.effectTimer = Projectiles.effectReset;
			}
			 // Ammo count at the top left while not paused.
			 if(statusFlags[18]>0&&state!=STATE_LEVEL_PAUSE){
		            g.setClip(0,0,128,109);
		            g.setColor(0x00ff00);
		            g.setFont(tinyfont);
		            g.drawString( 
		                             Sprite.ammoCount + " " + strings[101],
		                             2, 2, Graphics.TOP | Graphics.LEFT);
		        }			
			 int count;
			 // Each HUD item gets an icon and a meter of its params[8] out of 100, laid out right
			 // to left from x 103 in steps of 25.
			 if ((statusFlags[9] > 0) && ((count = Sprite.hudItems.size()) > 0)) {
			     i = 103;
			     for (int item = 0; item < count; item++) {
			         g.setClip(i, 4, 15, 17);
			         g.drawImage(interfaceImage, i - 95, -47, Graphics.LEFT | Graphics.TOP);
			         drawMeter(g,  i + 16, 4, ((Sprite) Sprite.hudItems.elementAt(item)).params[8], 100,  true);
			         i -= 25;
			     }
			 }
			// Target bar
			if (statusFlags[10] > 0) {
				// The charge bar over the grabbed target shows chargeTimer out of chargeTime as up
				// to 20 pixels; without a target the flag is lowered.
				if (Unit.grabbedTarget == null) {
					LevelController.setStatus(0, 10);
				} else {
					drawBar(g, Unit.grabbedTarget.posX - cameraX - 10,
							Unit.grabbedTarget.posY - cameraY - 30, 20, (20 * Unit.chargeTimer)
									/ Unit.chargeTime);
				}
			}

			// Time left of the wait countdown, as mm:ss.
			if (statusFlags[17] > 0&&state!=STATE_LEVEL_PAUSE) {
				  g.setClip(0, 0, 128,  127);
				g.drawString(formatTime(LevelController.waitTicks), 64, 4, Graphics.TOP | Graphics.HCENTER);
			}

			// The focus sprite stands at the view's centre.
			if (statusFlags[12] > 0&&state!=STATE_LEVEL_PAUSE) {
				LevelController.focusSprite.posX = (short) (LevelController.cameraX + 64);
				LevelController.focusSprite.posY = (short) (LevelController.cameraY + 54);
				drawSprite(g, LevelController.focusSprite);
			}

			if (statusFlags[3] > 0&&state!=STATE_LEVEL_PAUSE) {
				fillScreen(g, 0xff0000, true);
			}

			// Banner: its text is uppercased and split at '#' into lines, and the panel is lines
			// times the font height plus 3 pixels per gap, centred on y 54. Example: one line of a
			// 13-pixel font makes a 19-pixel panel from y 45.
			if (statusFlags[4] > 0&&state!=STATE_LEVEL_PAUSE) {
				String text;
				if (flashIds[4] == 16) {
					text = (new StringBuffer()).append(LevelController.startTileX).append(
							strings[132 + (LevelController.startTileX > 1 ? 0 : 1)])
							.toString();
				} else if (flashIds[4] == 17) {
	                text = (new StringBuffer()).append(LevelController.startTileY).append(
	                        strings[134 + (LevelController.startTileY > 1 ? 0 : 1)])
	                                .toString();				
	            }else {
					text = strings[itemTextIds[flashIds[4]]];
				}
				String lines[] = split(text.toUpperCase(), "#");
				g.setFont(plainfont);
				int height = plainfont.getHeight();
				
				if (lines.length > 0) {
					i = height * lines.length+(lines.length+1)*3;
					int ly = 54 - (i >> 1);
					drawPanel(g, 0, ly, 128, i) ;
					ly=ly+4;
			           // Text starts 4 pixels into the panel, 2 less when the small font is not 7
			           // pixels tall.
			           if(tinyfont.getHeight()!=7)  ly=ly-2;
					g.setColor(0xffffff);
					for (int k = 0; k < lines.length; k++) {
						g.drawString(lines[k], 64, ly, Graphics.TOP | Graphics.HCENTER);
						ly = ly + height + 3 ;
					}
				}
			}

			// Slots 0 to 3 stack upward from y 94, 10 pixels each; each slot counts down once per
			// frame and shows only below 20, sliding right from x 4 to x 10 over its first frames.
			// flashActive stays on while any slot is still counting.
			if (flashActive&&state!=STATE_LEVEL_PAUSE) {
				g.setClip(0, 0, 128, 109);
				      int wy = 94;
				flashActive = false;
				for (int slot = 0; slot < 5; slot++) {
					if (flashTimers[slot] > 0 && slot != 4) {
					   int sx = 2;
						flashActive = true;
						if (--flashTimers[slot] < 20) {
		                    int shift = 20 - flashTimers[slot];                            
		                    if (shift > 4)
		                        shift = 4;
		                    drawText(g, strings[itemTextIds[flashIds[slot]]], sx + (shift << 1), wy, Graphics.TOP | Graphics.LEFT, 0x00ff00, 1);
						}
						wy -= 10;
					}
				}
			}

			   // Outside letterbox mode the status strip is copied under the view while flag 7 is
			   // on; otherwise a queued meter patch darkens the empty top of one meter on screen,
			   // 11 - value * 11 / max rows. Example: 50 of 200 darkens 9 rows.
			   if (statusFlags[5] <= 0 && statusFlags[16] <= 0) { 
			       if (statusFlags[7] > 0) {
			           g.setClip(0,109, 128, 18);
			           g.drawImage(statusImage, 0,109, Graphics.LEFT | Graphics.TOP);
			       } else if (hudMode >= 0) { 
			           g.setClip(0, 109, 128, 18);
			           if (hudMode == 1) {
			               int value = hudValue >> 16;
			               int max = hudValue & 0xFFFF;
			               g.setColor(0);
			               int h = 11 - value * 11 / max;
			               g.fillRect(hudX + 1, 113, 3, h);
			           }
			           hudMode = -1;
			       }
			   }

			if (statusFlags[11] > 0) {
			}

			// Flag 2 fills the view white.
			if (statusFlags[2] > 0 && state != STATE_LEVEL_PAUSE) {
				fillScreen(g, 0xffffff, true);
			}

			// Work progress at barX, barY: (17 - barFill) * 20 / 17 pixels. Example: barFill 8
			// shows 10.
			if (subState == 2 && barFill >= 0 && state != STATE_LEVEL_PAUSE)
				drawBar(g, barX, barY, 20, (17 - barFill) * 20 / 17);

			// Prompt: flag 15 value 1 gives the one-line strings[59], value 2 the two-line
			// strings[58] over strings[60].
			if (statusFlags[15] > 0&&state!=STATE_LEVEL_PAUSE) {
				String prompt;
				int y, height;
				if (statusFlags[15] == 1) {
					prompt = strings[59];
					y = 44;
					height = 18;
				} else {
					prompt = strings[58];
					y = 34;
					height = 36;
				}
				// Once the slide-in has ended, the prompt panel is drawn and needsRepaint cleared,
				// so play painting stops and the prompt stays on screen; repaintCountdown 2 then
				// makes the second paint refresh the soft keys for the prompt.
				if (LevelController.transitionTimer <= 0) { 
					drawPanel(g, 0, y, 128, height);
					       g.setColor(0xffffff);
				           g.setFont(plainfont);
					g.drawString(prompt, 64, y + 3, Graphics.TOP | Graphics.HCENTER);
					if (y < 44) {
						g.drawString(strings[60], 64, y + 18, Graphics.TOP | Graphics.HCENTER);
					}
					needsRepaint = false;
					repaintCountdown=2; 
					return;
				}
				// During the last 20 frames of the slide-in, bands grow 7 pixels per frame from
				// both sides and the text drops from the top into place. Example: transitionTimer
				// 10 with y 44 draws it at 22.
				if (LevelController.transitionTimer < 20) {
					g.setClip(0, 0, 128,  127);
					int value = (20 - LevelController.transitionTimer) * 7;
					for (i = 0; i < height; i += 2) {
						g.setColor(55, 52, 73);
						g.drawLine(0, y + i, 0 + (value + i), y + i);
						g.setColor(31, 31, 54);
						g.drawLine(128 - value - 18 + i, y + i + 1,
								128, y + i + 1);
					}
					g.setColor(0xffffff);
				       g.setFont(plainfont);
					g.drawString(prompt, 64, y - (y * LevelController.transitionTimer) / 20,
							Graphics.TOP | Graphics.HCENTER);
					return;
				} 
			}
		} catch (Exception me) {
			me.printStackTrace();
		}
	}

	/**
	 * Advances each cheat sequence on a frame with a key pressed: a key that includes the next
	 * step's bit moves that row on, any other key sends it back to step 1, and frames without keys
	 * leave it. A row completes after seven matching presses in a row and then starts over.
	 */
	public void updateCombo(int keys) { 
		if (keys == 0)
			return;
		for (int i = 0; i < keySequences.length; i++) {
			int comboStep = keySequences[i][0];
			if ((keys & keySequences[i][comboStep]) != 0) {
				if (++comboStep == keySequences[i].length) {
					if (i == 3) {
						maxLevelReached = (byte) levelFlags.length;
						playMusic(2, 1);
					} else {
						cheated = true;
					}
					comboStep = 1;
				}
			} else {
				comboStep = 1;
			}
			keySequences[i][0] = comboStep;
		}
	}

	/**
	 * Starts a message in one of the five flash slots. The banner slot 4 is ignored while a banner
	 * is still up, and otherwise turns on status flag 4, calls raiseStatusFor with 2 and 20 and
	 * plays track 2; the other slots are ignored while the same slot is still counting.
	 */
	public static void flashItem(short textId, byte slot, int delay) {
		if (slot==4) {
			statusFlags = LevelController.getStatus();
			if (statusFlags[4] > 0 && flashTimers[slot] > 0)
				return;
			LevelController.setStatus(1, 4);
			LevelController.raiseStatusFor((byte) 2, 20);
			playMusic(2, 1);
		} else {
			if (flashActive && flashTimers[slot] > 0)
				return;
			flashActive = true;
		}
		// The timer starts at 20+delay, holding the text back that many frames. Example: delay 5
		// shows it after 5 frames.
		flashTimers[slot] = (byte) (20 + delay);
		flashIds[slot] = textId;
	}

	/**
	 * Fills count score rows and names from store SCORE: record 1 holds each score as 4 bytes, low
	 * byte first, and record 2 each name as 3 bytes. If either record is missing or too short for
	 * count rows, every row gets 1000 and "AAA" instead.
	 */
	void loadScores(int count) {
		byte scoreData[] = loadRecord("SCORE", 1); // load high scores
		byte nameData[] = loadRecord("SCORE", 2); // load high score names
		highScores = new int[count];
		highScoreNames = new String[count];
		int scorePos = 0;
		int namePos = 0;
		byte name[] = new byte[3];
		boolean useDefaults = scoreData == null || nameData == null
				|| scoreData.length < count * 4 || nameData.length < count * 3;
		for (int j = 0; j < highScores.length; j++)
			if (useDefaults) {
				highScores[j] = 1000;
				highScoreNames[j] = "AAA";
			} else {
				highScores[j] = readIntLE(scoreData, scorePos);
				scorePos += 4;
				System.arraycopy(nameData, namePos, name, 0, 3);
				highScoreNames[j] = new String(name);
				namePos += 3;
			}

	}

	void saveSoundSetting(boolean on) {
		byte[] data = new byte[1];
		if (on)
			data[0] = 1;
		else
			data[0] = 0;
		saveRecord("SOUND", 1, data, 0, 1);
	}

	/**
	 * Writes the tables in the format loadScores reads. Example: 1000 (0x3E8) is stored as E8 03
	 * 00 00. Each name is stored as its first three characters, each char cast to a byte.
	 */
	void saveScores() {
		if (highScores == null || highScoreNames == null
				|| highScores.length != highScoreNames.length)
			return;
		byte score[] = new byte[highScores.length * 4];
		byte names[] = new byte[highScoreNames.length * 3];
		for (int i = 0; i < highScores.length; i++) {
			int pos = i << 2;
			score[pos] = (byte) (highScores[i] & 0xFF);
			score[pos + 1] = (byte) ((highScores[i] & 0xFF00) >> 8);
			score[pos + 2] = (byte) ((highScores[i] & 0xFF0000) >> 16);
			score[pos + 3] = (byte) ((highScores[i] & 0xFF000000) >> 24);
			pos = i * 3;
			names[pos] = (byte) highScoreNames[i].charAt(0);
			names[pos + 1] = (byte) highScoreNames[i].charAt(1);
			names[pos + 2] = (byte) highScoreNames[i].charAt(2);
		}

		saveRecord("SCORE", 1, score, 0, score.length);
		saveRecord("SCORE", 2, names, 0, names.length);
	}

	/**
	 * Inserts a score into a sub-level's 10-row table, kept highest first, and returns the row for
	 * the name. Rows whose score is not above the new one move down one place, starting from the
	 * bottom. Example: rows 5000, 3000 and then all 1000 with score 2000 move rows 2 to 8 down and
	 * put 2000 in row 2. A score below row 9's is not inserted, and rows 8 and 9, never shown,
	 * return -1 as well.
	 */
	byte insertScore(int score, int levelIdx, int subLevelIdx) {
		for (byte i = 0; i < levelIdx; i++)
			subLevelIdx += levelSubSlots[i].length;
		int offset = subLevelIdx * 10;
		byte slot;
		// Ties move down too, so a new score ranks above equal ones.
		for (slot = 9; slot > -1 && highScores[offset + slot] <= score; slot--)
			if (slot > 0) {
				highScores[offset + slot] = highScores[(offset + slot) - 1];
				highScoreNames[offset + slot] = highScoreNames[(offset + slot)
						- 1];
			}

		if (slot == 9)
			slot = -1;
		else if (slot < 9) {
			highScores[offset + (slot + 1)] = score;
			slot++;
		}
		if (slot >= 8)
			slot = -1;
		return slot;
	}

	void setScoreName(int levelIdx, int subLevelIdx, int slot, String name) {
		for (int i = 0; i < levelIdx; i++)
			subLevelIdx += levelSubSlots[i].length;

		// Same flat index as insertScore, so slot must be the slot that insertScore returned.
		highScoreNames[subLevelIdx * 10 + slot] = name;
	}

	/**
	 * Reads one unlocked flag per sub-level, in level order, from record 1 of store FLAG; missing
	 * bytes count as 0. The first 0 marks the sub-level before it as the furthest unlocked.
	 * Example: levels of 3 sub-levels with flags 1, 1, 0 give level 0 sub-level 1, and a first 0
	 * at level 1 sub-level 0 gives level 0 sub-level 2. A first 0 at the very start unlocks level
	 * 0 sub-level 0; with no 0 at all the last sub-level is the furthest and levelCleared becomes
	 * 0.
	 */
	void loadFlags() {
		byte[] buffer = loadRecord("FLAG", 1);
		boolean noRecord = buffer == null;
		int pos = 0;
		maxSlotReached = -1;
		for (int i = 0; i < levelFlags.length; i++)
			for (int j = 0; j < levelFlags[i].length; j++) {
				if (noRecord || pos >= buffer.length)
					levelFlags[i][j] = 0;
				else
					levelFlags[i][j] = buffer[pos++];
				System.out.println("Flag:: " + pos + "--" + levelFlags[i][j]+"--"+i+"/"+j);
				if (maxSlotReached < 0 && levelFlags[i][j] == 0) {
					if (j > 0) {
						maxSlotReached = (byte) (j - 1);
						maxLevelReached = (byte) i;
					} else if (i > 0) {
						maxLevelReached = (byte) (i - 1);
						maxSlotReached = (byte) (levelFlags[maxLevelReached].length - 1);
					} else {
						maxSlotReached = 0;
						levelFlags[0][0] = 1;
						maxLevelReached = 0;
					}
				}
			}
        System.out.println("Flag:: " + maxLevelReached +"===="+maxSlotReached);
		if (maxSlotReached < 0) {
			maxLevelReached = (byte) (levelFlags.length - 1);
			maxSlotReached = (byte) (levelFlags[maxLevelReached].length - 1);
			levelCleared = 0;
		} else {
			levelCleared = 1;
		}
	}

	void saveFlags() {
		if (levelFlags == null)
			return;
		int count = 0;
		// Room for 40 sub-levels; only the count bytes actually filled are stored, one per sub-level
		// in level order, matching loadFlags.
		byte[] buffer = new byte[ 8 * 5];
		for (int i = 0; i < levelFlags.length; i++)
			for (int j = 0; j < levelFlags[i].length; j++) {
				buffer[count++] = levelFlags[i][j];
			}

		saveRecord("FLAG", 1, buffer, 0, count);
	}

	/**
	 * Writes data into record number record of the named store, creating the store if needed and
	 * first adding empty records until that id exists, since RMS numbers records from 1 upward.
	 * Failures are printed and the store closed.
	 */
	void saveRecord(String name, int record, byte[] data, int pos, int size) {
		if (name == null || record <= 0)
			return;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() < record) {
				while (rs.addRecord(null, 0, 0) < record)
					;
			}
			rs.setRecord(record, data, pos, size);
			rs.closeRecordStore();
			rs = null;
		} catch (Exception exception) { 
			System.out.println((new StringBuffer()).append("saveData failed: ").append(name).append(" :").append(exception).toString());
			// The store opened above is closed on a failure too.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the bytes of one record, or null when the store is absent or the read fails; the
	 * store list is checked first so a missing store is never opened.
	 */
	byte[] loadRecord(String name, int record) {
		if (name == null || record <= 0)
			return null;
		String list[] = RecordStore.listRecordStores();
		boolean found = false;
		if (list != null) {
			for (int i = 0; i < list.length; i++)
				if (list[i].compareTo(name) == 0) {
					found = true;
					break;
				}
		}
		if (!found)
			return null;
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			data = rs.getRecord(record);
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) { 
			System.out.println((new StringBuffer()).append("loadData failed: ").append(name).append(" :").append(e).toString());
		}
		return data;
	}


	/**
	 * Draws a sprite's current frame clipped to the 128 by 109 view, or hands over to the banded
	 * version while flag 5 or 16 is on. A frame is a list of 4-byte parts: palette entry, flip
	 * bits, x offset and y offset; a palette entry gives the source x, y, width and height within
	 * a sub-image. A sheet or frame id outside the tables draws nothing.
	 */
	public static void drawSprite(Graphics g, Sprite s) { 
		  if (statusFlags!=null&&(statusFlags[5] > 0  || statusFlags[16]>0 )) {
	            drawSprite(g, s, 25, 77);
	            return;
	        }
		int baseX = s.posX - cameraX;
		int baseY = s.posY - cameraY;
		byte[] parts;
		try {
			parts = Sprite.clipFrames[s.sheetIndex][s.frameId];
		} catch (Exception ae) { 
			return;
		}
		byte[] palette = Sprite.frameRows[s.sheetIndex];
		int imgIdx = Sprite.imageIndexes[s.sheetIndex];
		Image[] images = spriteImages[imgIdx];
		short[][] boxes = spriteBoxes[imgIdx];
		for (int k = 0; k < parts.length; k += 4) {
			int palOfs = (parts[k] & 0xff) << 2;
			int flip = parts[k + 1] & 0xff;
			int ofsX = palette[palOfs] & 0xff;
			int ofsY = palette[palOfs + 1] & 0xff;
			int width = palette[palOfs + 2] & 0xff;
			int height = palette[palOfs + 3] & 0xff;
			int box = 0;
			// In a sheet with several boxes the top three bits of width and height hold the box
			// number, packed by decodeSpriteBoxes. Example: width byte 0x45 and height byte 0x22
			// give a 5 by 2 part in box 16 + 1 = 17.
			if (boxes.length > 1) {
				width = width & 0x1f;
				height = height & 0x1f;
				box = (palette[palOfs + 2] & 0xe0) >> 2 | (palette[palOfs + 3] & 0xe0) >> 5;
			}
			short boxWidth = boxes[box][2];
			int x = baseX;
			int y = baseY;
			// A mirrored sprite (flags bit 0) negates the part's x offset and flips the part.
			if ((s.flags & 1) != 0) {
				x -= parts[k + 2];
				flip ^= 1;
			} else
				x += parts[k + 2];
			y += parts[k + 3];
			int trans = 0;
			// A flipped part is drawn from the second image of its box, moved left by its width,
			// with the source x mirrored within the box width.
			if ((flip & 1) != 0) {
				x -= width;
				trans = 1;
				ofsX = boxWidth - ofsX - width;
			}
			int w = width, h = height;
			// Parts wholly outside the view are skipped, and the rest are clipped at its right and
			// bottom edges.
			if (y + h < 0 || y >=  109 || x + w < 0 || x >= 128)
				continue;
			if (y + h >  109)
				h = 109 - y;
			if (x + w >  128)
				w =  128 - x;
			g.setClip(x, y, w, h);
			// Second image for flipped parts, falling back to the first when the box has none.
			int idx = (box << 1) + trans;
			if (images[idx] == null)
				idx--;
			g.drawImage(images[idx], x - ofsX, y - ofsY, Graphics.LEFT | Graphics.TOP);
		}

		parts = null;
	}

	/**
	 * Draws like drawSprite but clips to the band that starts at row by and is bh rows high, as
	 * used in letterbox mode with 25 and 77.
	 */
	public static void drawSprite(Graphics g, Sprite s, int by, int bh) { 
		int baseX = s.posX - cameraX;
		int baseY = s.posY - cameraY;
		byte[] parts;
		try {
			parts = Sprite.clipFrames[s.sheetIndex][s.frameId];
		} catch (Exception ae) {
			return;
		}
		byte[] palette = Sprite.frameRows[s.sheetIndex];
		int imgIdx = Sprite.imageIndexes[s.sheetIndex];
		Image[] images = spriteImages[imgIdx];
		short[][] boxes = spriteBoxes[imgIdx];
		for (int k = 0; k < parts.length; k += 4) {
			int palOfs = (parts[k] & 0xff) << 2;
			int flip = parts[k + 1] & 0xff;
			int ofsX = palette[palOfs] & 0xff;
			int ofsY = palette[palOfs + 1] & 0xff;
			int width = palette[palOfs + 2] & 0xff;
			int height = palette[palOfs + 3] & 0xff;
			int box = 0;
			if (boxes.length > 1) {
				width = width & 0x1f;
				height = height & 0x1f;
				box = (palette[palOfs + 2] & 0xe0) >> 2 | (palette[palOfs + 3] & 0xe0) >> 5;
			}
			short boxWidth = boxes[box][2];
			int x = baseX;
			int y = baseY;
			if ((s.flags & 1) != 0) {
				x -= parts[k + 2];
				flip ^= 1;
			} else
				x += parts[k + 2];
			y += parts[k + 3];
			int trans = 0;
			if ((flip & 1) != 0) {
				x -= width;
				trans = 1;
				ofsX = boxWidth - ofsX - width;
			}
			int w = width, h = height;
			if (y + h < by || y >= by +bh || x + w < 0 || x >= 128)
				continue;
			// A part cut at the band's top keeps its place: y and the source offset move together,
			// so only the clip shrinks.
			if (y < by) {
				int cut = by - y;
				ofsY += cut;
				y = by;
				h -= cut;
			}
			if (y + h >by + bh)
				h =by +bh - y;
			if (x + w >  128)
				w =  128 - x;
			g.setClip(x, y, w, h);
			int idx = (box << 1) + trans;
			if (images[idx] == null)
				idx--;
			g.drawImage(images[idx], x - ofsX, y - ofsY, Graphics.LEFT | Graphics.TOP);
		}

		parts = null;
	}

	/**
	 * Keeps the ring buffer in step with the camera as drawView does, then copies the view to the
	 * screen at full height in one to four parts, depending on whether the view crosses the
	 * buffer's seam horizontally, vertically or both.
	 */
	void drawBackground(Graphics g) {
		int firstCol = cameraX / tileSize;
		int lastCol = firstCol + (128 / tileSize) + 1;
		int firstRow = cameraY / tileSize;
		int lastRow = firstRow + (109 / tileSize) + 1;
		if (LevelController.dirty) {
			needRedraw = true;
			LevelController.dirty = false;
		}
		if (needRedraw) {
			needRedraw = false;
			drawTiles(backGraphics, firstCol, firstRow, lastCol, lastRow);
			cacheLeft = firstCol;
			cacheTop = firstRow;
			cacheRight = lastCol;
			cacheBottom = lastRow;
			if (pendingMusicStart) {
				playMusic(6, 1);
				pendingMusicStart = false;
			}
		}
		int left, right, top, bottom;
		if (cacheLeft != firstCol) {
			if (cacheLeft < firstCol) {
				left = cacheRight + 1;
				right = lastCol;
			} else {
				left = firstCol;
				right = cacheLeft - 1;
			}
			drawTiles(backGraphics, left, firstRow, right, lastRow);
			cacheLeft = firstCol;
			cacheRight = lastCol;
		}
		if (cacheTop != firstRow) {
			if (cacheTop < firstRow) {
				top = cacheBottom + 1;
				bottom = lastRow;
			} else {
				top = firstRow;
				bottom = cacheTop - 1;
			}
			drawTiles(backGraphics, firstCol, top, lastCol, bottom);
			cacheTop = firstRow;
			cacheBottom = lastRow;
		}
		left = cameraX % bufferWidth;
		top = cameraY % bufferHeight;
		right = (cameraX + 128) % bufferWidth;
		bottom = (cameraY + 109) % bufferHeight;
		if (right > left) {
			if (bottom > top) {
				drawTileRegion(g, left, top, 128, 109, 0, 0);
			} else {
				drawTileRegion(g, left, top, 128, 109 - bottom, 0, 0);
				drawTileRegion(g, left, 0, 128, bottom, 0, 109 - bottom);
			}
		} else if (bottom > top) {
			// Horizontal seam only: the left part comes from buffer x left to the buffer's end,
			// and the right part from buffer x 0, placed at 128 - right.
			drawTileRegion(g, left, top, 128 - right, 109, 0, 0);
			drawTileRegion(g, 0, top, right, 109, 128 - right, 0);
		} else {
			drawTileRegion(g, left, top, 128 - right, 109 - bottom, 0,
					0);
			drawTileRegion(g, left, 0, 128 - right, bottom, 0, 109 - bottom);
			drawTileRegion(g, 0, top, right, 109 - bottom, 128 - right, 0);
			drawTileRegion(g, 0, 0, right, bottom, 128 - right, 109 - bottom);
		}
	}

	/**
	 * Draws map tiles of columns firstX to lastX and rows firstY to lastY, inclusive, into the
	 * ring buffer, each at its position modulo the buffer size. Example: tileSize 8 and
	 * bufferWidth 144 put column 20 at x 160 % 144 = 16. Cells outside the map, empty cells and
	 * cells whose light byte has bit 0x20 set are filled black.
	 */
	void drawTiles(Graphics g, int firstX, int firstY, int lastX, int lastY) {
		int srcX = firstX * tileSize % bufferWidth;
		int srcY = firstY * tileSize % bufferHeight;
		byte[] lights = LevelController.lightMap;
		int py = srcY;
		for (int ty = firstY; ty <= lastY; ty++) {
			int px = srcX; // save X pos
			for (int tx = firstX; tx <= lastX; tx++) { 
				// map position, -1 outside the map
				int cell;
				if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
					cell = ty * mapWidth + tx;
				} else {
					cell = -1;
				}
				g.setClip(px, py, tileSize, tileSize);
				byte tile;				
				if (cell >= 0 && (tile = mapTiles[cell]) != -1) {
					   if ((lights[cell] & 0x20) == 0x20) {
						g.setColor(0);
						g.fillRect(px, py, tileSize, tileSize);
					} else {
						// Tile ids are read unsigned, 0 to 254, because -1 (255) means empty.
						int tileId = (tile & 0xff);
						int y = (tileId / tilesPerRow) * tileSize;
						int x = (tileId % tilesPerRow) * tileSize;
						g.drawImage(tileImage, px - x, py - y,
								Graphics.LEFT | Graphics.TOP);
					}
				} else {
					g.setColor(0);
					g.fillRect(px, py, tileSize, tileSize);
				}

				 
				// Wraps to the buffer's left edge after its last column.
				px += tileSize;
				if (px >= bufferWidth)
					px -= bufferWidth;
			}
			py += tileSize;
			if (py >= bufferHeight)
				py -= bufferHeight;
		}

	}

	/**
	 * Copies the w by h rectangle at (sx, sy) of the ring buffer to (dx, dy) on screen.
	 */
	void drawTileRegion(Graphics g, int sx, int sy, int w, int h, int dx,
			int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(backBuffer, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * When the canvas is hidden, play is paused and the shared buffers are released; showNotify
	 * rebuilds them, and initBuffers sets needRedraw so the tiles are drawn again.
	 */
	protected void hideNotify() {
		hidden = true;
		if (state == STATE_GAME)
			showMenu(false);
		freeBuffers();
	}

	protected void showNotify() {
		initBuffers();
		hidden = false;
		needsRepaint = true;
		if (state == STATE_GAME)
        LevelController.setStatus(1, 7);
	}
	  

	/**
	 * Makes this canvas current and starts the game thread.
	 */
	void showGameCanvas() {
		System.gc();
		Display.getDisplay(CMIDlet.instance).setCurrent(
				this);
		(new Thread(this)).start();
	}

	/**
	 * Saves scores and flags, then drops the buffers and images so they can be collected.
	 */
	void releaseResources() {
		try { 
			saveScores();
			saveFlags();
			freeBuffers();
		 	splashImage =  null;
		 	interfaceImage = null; 
		 	 statusGraphics =	null;
		 	 statusImage =	  null;
		 	 tileImage =	 null;
		 	 logoImage =	null;
		 	 scopeImage =  null; 
			for (int i = 0; i < spriteImages.length; i++) {
				if (spriteImages[i] != null) {
					for (int j = 0; j < spriteImages[i].length; j++)
						try {
							spriteImages[i][j] = null;
						} catch (Exception exception) { 
							exception.printStackTrace();
						}

					spriteImages[i] = null;
				}
			}

			spriteImages = null;
			System.gc(); 
			return;
		} catch (Exception exception1) {
		}
	}

	/**
	 * Game loop: each frame updates, repaints and waits for the paint, then sleeps the rest of 90
	 * ms counted from the end of the last frame. Example: a 30 ms frame sleeps 60 ms, and a frame
	 * over 90 ms does not sleep. Once running is cleared the MIDlet is destroyed.
	 */
	public void run() {
		try {
			while (running) {
				if (hidden) {
					Thread.yield();
					continue;
				}
				update();
				repaint();
				serviceRepaints();
				long now = System.currentTimeMillis();
				long sleepTime = 90 - (now - lastFrameTime);
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
					Thread.yield();
					now = System.currentTimeMillis();
				}
				lastFrameTime = now;
			}
			CMIDlet.instance.destroyApp(true);
		} catch (Exception exception) {
		}
	}

	/**
	 * Runs on the event thread; synchronized with pollKeys, which the game thread runs.
	 */
	protected synchronized void keyPressed(int keyCode) {
		int value = mapKeyCode(keyCode);
		// a new direction, fire or soft key releases the others of that group
		if ((value & 0x154f) != 0) {
			// 0x154f holds the bits of codes -1 to -4 and of '2', '4', '6' and '8'; a press of one
			// marks the others released and drops them from keysDown.
			int others = 0x154f & ~(value);
			keysReleased |= others;
			keysDown = keysDown & ~others;
		}
		keysDown |= value;
	}
	  

	protected synchronized void keyRepeated(int keyCode) {
		keysDown |= mapKeyCode(keyCode);
	}

	/**
	 * A release is kept until pollKeys, so a press and release between two polls still count as
	 * one press.
	 */
	protected synchronized void keyReleased(int keyCode) {
		keysReleased |= mapKeyCode(keyCode);
	}

	 
	 
	/**
	 * Runs at the start of each update and moves input gathered on the event thread into
	 * keysPressed.
	 */
	synchronized void pollKeys() {
		int tapped = keysDown & keysReleased;
		// Keys down this frame or held stay pressed, and released keys drop out. A key both
		// pressed and released since the last poll (tapped) is still reported once; keysReleased =
		// tapped then clears it on the next poll, so a quick tap is never lost.
		keysPressed |= keysDown | keysHeld;
		keysPressed &= ~keysReleased;
		keysPressed |= tapped;
		keysDown = 0;
		keysReleased = tapped;
	}
 
	/**
	 * With clear true, the tested bits are cleared, so a press triggers at most one action even
	 * when several cases test the same key. Combined masks such as 393728 = 262144|131072|512
	 * accept any of the codes -5, -7 or '5'.
	 */
	public static boolean consumeKey(int key, boolean clear) {
		boolean pressed = (keysPressed & key) != 0;
		if (pressed && clear) {
			keysPressed &= ~key;
		}
		return pressed;
	}
 
	/**
	 * Reports and clears every pressed key at once.
	 */
	public static boolean consumeAnyKey() {
		if (keysPressed != 0) {
			keysPressed = 0;
			return true;
		}
		return false;
	}

	/**
	 * Maps a key code to one bit, so several keys fit one int and masks such as 260 (-3 or '4')
	 * test alternatives; unknown codes give 0.
	 */
	int mapKeyCode(int keyCode) {
		switch (keyCode) {
		default:
			break;

		case -1:
			return 1;

		case -2:
			return 2;

		case -3:
			return 4;

		case -4:
			return 8;

		case -5:
			return 262144;

		case -6:
			return 65536;

		case -7:
			return 131072;

		case Canvas.KEY_NUM0:
			return 16;

		case Canvas.KEY_NUM1:
			return 32;

		case Canvas.KEY_NUM2:
			return 64;

		case Canvas.KEY_NUM3:
			return 128;

		case Canvas.KEY_NUM4:
			return 256;

		case Canvas.KEY_NUM5:
			return 512;

		case Canvas.KEY_NUM6:
			return 1024;

		case Canvas.KEY_NUM7:
			return 2048;

		case Canvas.KEY_NUM8:
			return 4096;

		case Canvas.KEY_NUM9:
			return 8192;

		case Canvas.KEY_STAR:
			return 16384;

		case Canvas.KEY_POUND:
			return 32768;
		}
		return 0;
	}

	static int readIntLE(byte data[], int offset) {
		// Little-endian: byte offset is the lowest byte.
		return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
	}
  
	/**
	 * Reads /sound.bin: a 4-byte track count, a 4-byte length per track, then the tracks' bytes,
	 * keeping each in musicData and making a player for it. Exceptions are printed, and the tracks
	 * read so far remain.
	 */
	static void loadMusic() {
		try {
			int count;
			String sndPath = "/sound.bin";
			DataInputStream in = new DataInputStream(sndPath.getClass().getResourceAsStream(sndPath));
			byte size[] = new byte[4];
			in.readFully(size);
			count = ImageUtil.readInt(size, 0);
			musicPlayers = new Player[count];
			size = new byte[4 * count];
			in.readFully(size, 0, 4 * count);
			musicData = new byte[count][];
			for (int i = 0; i < count; i++) {
				int len = ImageUtil.readInt(size, 4 * i);
				musicData[i] = new byte[len];
				in.readFully(musicData[i], 0, len);
				createPlayer(i);
			}

			in.close();
			in = null;
			size = null;
			System.gc();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Closes and forgets one track's player and data, or all of them when idx is negative; since
	 * createPlayer needs the data, a released track cannot play again until loadMusic runs.
	 */
	static void releaseMusic(int idx) {
		if (idx < 0) {
			if (musicPlayers != null) {
				for (int i = 0; i < musicPlayers.length; i++) {
					if (musicPlayers[i] != null)
						musicPlayers[i].close();
					musicPlayers[i] = null;
				}
			}
			if (musicData != null) {
				for (int i = 0; i < musicData.length; i++) {
					musicData[i] = null;
				}
			}
		} else {
			if (musicPlayers != null && idx < musicPlayers.length) {
				if (musicPlayers[idx] != null)
					musicPlayers[idx].close();
				musicPlayers[idx] = null;
			}
			if (musicData != null && idx < musicData.length) {
				musicData[idx] = null;
			}
		}
		System.gc();
	}

	/**
	 * Makes a realized MIDI player that plays the track once and reports to CMIDlet.game, so
	 * playerUpdate learns when it ends; on failure the slot is null and false is returned.
	 */
	static boolean createPlayer(int track) {
		try {
			if (musicData[track] == null) {
				return false;
			}
			ByteArrayInputStream inpStream = new ByteArrayInputStream(
					musicData[track]);
			musicPlayers[track] = Manager.createPlayer(inpStream, "audio/midi");
			musicPlayers[track].setLoopCount(1);
			musicPlayers[track].realize();
			musicPlayers[track].addPlayerListener(CMIDlet.game);
			System.gc();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			musicPlayers[track] = null;
			System.gc();
			return false;
		}
	}

	/**
	 * Plays a track when sound is on and the index is valid, stopping the current one first.
	 * Tracks 5 and 7 are skipped while LevelController.musicMode is 1 or -1, and track 6 is
	 * deferred while the map is dirty, until the next full tile redraw. A missing player is
	 * rebuilt from its data.
	 */
	static void playMusic(int track, int mode) {
		if (soundOn == true) {
			if (track < musicPlayers.length && track >= 0) {
				try {
					if ((track == 7 || track == 5)
							&& (LevelController.musicMode == 1 || LevelController.musicMode == -1)) {
						return;
					}
					if (LevelController.dirty && track == 6) {
						pendingMusicStart = true;
						return;
					}
					if (currentTrack >= 0) {
						musicPlayers[currentTrack].stop();
						currentTrack = -1;
					}
					if (track >= 0) {
						if (musicPlayers[track] == null) {
							if (createPlayer(track)) {
								musicPlayers[track].start();
								currentTrack = track;
							}
						} else {
							musicPlayers[track].start();
							currentTrack = track;
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) { 
			// Clearing currentTrack keeps playMusic from stopping a player that has already ended.
			// Only the current track's player clears it: an old track's stop may arrive later.
			if ((event == "endOfMedia" || event == "stopped") && currentTrack >= 0 && player == musicPlayers[currentTrack])
				currentTrack = -1;
	}

	/**
	 * Reads one number of the given type: 0 signed byte, 1 short, 2 int, 3 unsigned byte, anything
	 * else unsigned short, big-endian as DataInputStream reads them.
	 */
	public static int readNumber(DataInputStream ds, int type) throws Exception {
		if (type == 0)
			return ds.readByte();
		if (type == 1)
			return ds.readShort();
		if (type == 2)
			return ds.readInt();
		if (type == 3)
			return ds.readUnsignedByte();
		else
			return ds.readUnsignedShort();
	}

	// Reads a length of the given number type, then that many bytes
	public static byte[] readSizedBytes(DataInputStream ds, int type)
			throws Exception {
		return readBytes(ds, readNumber(ds, type));
	}

	// Reads the given number of bytes
	public static byte[] readBytes(DataInputStream ds, int len) throws Exception {
		byte buffer[] = new byte[len];
		ds.readFully(buffer);
		return buffer;
	}

	// Reads a sized block as a string, skipping its first two bytes
	public static String readString(DataInputStream ds, int type)
			throws Exception {
		// The bytes become a String in the platform's default encoding.
		byte buffer[] = readSizedBytes(ds, type);
		return new String(buffer, 2, buffer.length - 2);
	}

	/**
	 * Splits s at each delim, first counting the parts to size the array. A trailing delimiter
	 * adds no empty part ("a#b#" gives a and b), two delimiters in a row give an empty part
	 * ("a##b" gives a, an empty string and b), an empty string gives no parts, and a null argument
	 * gives null.
	 */
	static String[] split(String s, String delim) {
		if (s != null && delim != null) {
			int parts = 0;
			int len = s.length();
			int delimLen = delim.length();
			int del;
			// How many parts do we have?
			for (int pos = 0; pos < len; pos = del + delimLen) {
				del = s.indexOf(delim, pos);
				parts++;
				if (del == -1)
					break;
			}
			String result[] = new String[parts];
			int pre = 0;
			int pos = 0;
			int i = 0;
			while (pos < len) {
				del = s.indexOf(delim, pos);
				if (del == -1) {
					result[i] = s.substring(pre);
					break;
				}
				result[i] = s.substring(pre, del);
				pos = del + delimLen;
				pre = pos;
				i++;
			}

			return result;
		}
		return null;
	}

	/**
	 * Reads /config: after a skipped short come the level count and, per level, its key, title id,
	 * text id and sub-level count, then per sub-level a slot, a parameter and a file name made
	 * absolute with '/'. Scores and flags are loaded next, sized from these tables; then come the
	 * interface text block and the level text block, each after a skipped short.
	 */
	public void loadConfig() throws Exception {
		String configPath = "/config";
		InputStream in = configPath.getClass().getResourceAsStream(configPath);
		DataInputStream datain = new DataInputStream(in);
		readNumber(datain, 1);
		int levelCount = readNumber(datain, 1); // level sets
		levelKeys = new short[levelCount];
		levelNameIds = new short[levelCount];
		levelNext = new short[levelCount];
		levelSubSlots = new short[levelCount][];
		levelFlags = new byte[levelCount][];
		levelSubParams = new short[levelCount][];
		levelFiles = new String[levelCount][];
		totalEntries = 0;
		for (int i = 0; i < levelCount; i++) { // levels per set
			System.gc();
			levelKeys[i] = (short) readNumber(datain, 1);
			levelNameIds[i] = (short) readNumber(datain, 1);
			levelNext[i] = (short) readNumber(datain, 1);
			int subCount = readNumber(datain, 1);
			totalEntries += subCount;
			levelSubSlots[i] = new short[subCount];
			levelSubParams[i] = new short[subCount];
			levelFiles[i] = new String[subCount];
			levelFlags[i] = new byte[subCount];
			for (int j = 0; j < subCount; j++) {// Per Level
				levelSubSlots[i][j] = (short) readNumber(datain, 1);
				levelSubParams[i][j] = (short) readNumber(datain, 1);
				levelFiles[i][j] = "/" + readString(datain, 1);
			}

		}
		loadScores(totalEntries * 10);
		loadFlags();

		readNumber(datain, 1);
		byte[] stringBytes = readSizedBytes(datain, 1);
		int stringLen = stringBytes.length;
		readNumber(datain, 1);
		byte[] messageBytes = readSizedBytes(datain, 1);
		// Bytes are taken as single characters to avoid UTF-8 decoding
		char[] charArr = new char[stringLen + messageBytes.length];
		for (int i = 0; i < charArr.length; i++) {
			if (i < stringLen) {
				charArr[i] = (char) (stringBytes[i] & 0xff);
			} else {
				charArr[i] = (char) (messageBytes[i - stringLen] & 0xff);
			}
		}
		stringBytes = null;
		messageBytes = null;
		strings = split(new String(charArr, 0, stringLen), "~"); // Strings
		levelNames = split(new String(charArr, stringLen, charArr.length - stringLen),
				"~"); // all messages
		charArr = null;
		datain.close();
		System.gc();
	}

	/**
	 * Reads /proto: a byte row count, then per row a byte length and that many shorts.
	 */
	public static void loadProto() throws Exception {
		String protoPath = "/proto"; 
		InputStream in = protoPath.getClass().getResourceAsStream(protoPath);
		DataInputStream datain = new DataInputStream(in);
		int protoCount = readNumber(datain, 0);
		protoTable = new short[protoCount][];
		for (int i = 0; i < protoCount; i++) {
			System.gc();
			int protoLen = readNumber(datain, 0);
			protoTable[i] = new short[protoLen];
			for (int j = 0; j < protoLen; j++) {
				protoTable[i][j] = (short) readNumber(datain, 1);
			}
		}
		datain.close();

	}

	public static void unloadProto() throws Exception {
		protoTable = null;
		System.gc();
	}

	/**
	 * Loads the shared resources one step per call, chosen by loadProgress: 0 to 6 only wait a
	 * frame each; 7 to 9 read the common objects from /common; 10 and 11 read the sheet count; 12
	 * to 39 read one sheet's frame data per call; 40 allocates the image tables; 41 to 98 decode
	 * one sheet image per call; 99 closes the stream and sets 100.
	 */
	public static void loadStep() throws Exception { 
		System.gc();
		if (loadProgress < 7) { // dummy delay
			loadProgress++;
		} else if (loadProgress < 10) { // proto
			loadProto();	
			String commonPath = "/common";
			resourceStream = commonPath.getClass()
					.getResourceAsStream(commonPath);
			dataStream = new DataInputStream(resourceStream);
			System.gc();
			LevelController.spriteArray = new Sprite[4];
			int spriteCount = readNumber(dataStream, 1);
			for (int i = 0; i < spriteCount; i++) {
				System.gc();
				int len = readNumber(dataStream, 0);
				// Objects of special kinds are kept in fixed fields; kind 15 fills spriteArray at
				// its params[1] when that is below 4, and kind 21 only gives its sheet index.
				Sprite s = readSprite(-1, dataStream, len);

				              short itemType = s.kind;
                if (itemType == 14) {
                    LevelController.effectSprite = s;
                } else if (itemType == 16) {
                    Unit.player = s;
                } else if (itemType == 17) {
                    LevelController.tailSprite = s;
                } else if (itemType == 19) {
                    LevelController.focusSprite = s;
                } else if (itemType == 18) {
                    LevelController.headSprite = s;
                } else if (itemType == 20) {
                    LevelController.currentSprite = s;
                } else if (itemType == 21) {
                    LevelController.deathSheet = s.sheetIndex;
                } else if (itemType == 15) {
                    short slot = s.params[1];
                    if (slot < 4) {
                        LevelController.spriteArray[slot] = s;
                    }
                }
			}

			  
			    unloadProto();
			System.gc(); 
			loadProgress = 10;
		}  
		else if (loadProgress < 12) { // Sprite IMAGE data
			System.gc();
			int spriteCount = readNumber(dataStream, 1);
			Sprite.imageIndexes = new int[spriteCount];
			Sprite.frameRows = new byte[spriteCount][];
			Sprite.clipFrames = new byte[spriteCount][][];
			Sprite.animFrames = new byte[spriteCount][][];
			loadProgress = 12;
			loadIndex = 0;
		} else if (loadProgress < 40) {
			readNumber(dataStream, 1);
			Sprite.imageIndexes[loadIndex] = readNumber(dataStream, 1);
			int len = readNumber(dataStream, 0);
			Sprite.frameRows[loadIndex] = readBytes(dataStream, len * 4);
			len = readNumber(dataStream, 0);
			Sprite.clipFrames[loadIndex] = new byte[len][];
			for (int j = 0; j < len; j++) {
				int framelen = readNumber(dataStream, 0);
				Sprite.clipFrames[loadIndex][j] = readBytes(dataStream, framelen * 4);
			}
			len = readNumber(dataStream, 0);
			Sprite.animFrames[loadIndex] = new byte[len][];
			for (int j = 0; j < len; j++) {
				Sprite.animFrames[loadIndex][j] = readSizedBytes(dataStream, 0);
			}
			System.gc();
			loadIndex++;
			// Progress spreads over 12 to 40 by sheets read. Example: with 14 sheets the 7th sets
			// 12 + 7 * 28 / 14 = 26; the last gives exactly 40, which ends the step, and loadIndex
			// is reset for the image step.
			loadProgress = 12 + (loadIndex * 28) / Sprite.imageIndexes.length;
			if (loadIndex == Sprite.imageIndexes.length)
				loadIndex = 0;
		} else if (loadProgress < 41) {
			System.gc();			
			allocSpriteArrays(readNumber(dataStream, 1));
			loadProgress = 41;
		} else if (loadProgress < 99) {  
			   byte[] sheet =  readSizedBytes(dataStream, 2); 
			System.gc();
			loadSpriteFrames(loadIndex, sheet);
			System.gc();
			loadIndex++;
			// Likewise 41 to 99 over the images; the last one gives 99.
			loadProgress = 41 + (loadIndex * 58) / spriteImages.length;
			if (loadIndex == spriteImages.length)
				loadIndex = 0;
		} else {
			loadProgress = 100;
			dataStream.close();
			resourceStream = null;
			dataStream = null;
		}
		System.gc();
	}

	/**
	 * Loads a level from resourcePath one step per call, chosen by loadProgress: opening the file,
	 * the tileset, the map size, tiles and light, objects and the path graph, map names, then
	 * resetLevel and closing. The steps must run in this order because each reads on from where
	 * the previous one left the stream.
	 */
	public static void loadPhase(int lvl, int sub, boolean retry) throws Exception {
		int i, j;
		System.gc();
		if (loadProgress < 8) { // dummy delay
			loadProgress++;
		} else if (loadProgress < 10) { // Open file
			System.gc();
			resourceStream = resourcePath.getClass()
					.getResourceAsStream(resourcePath);
			dataStream = new DataInputStream(resourceStream);
			loadProgress = 10;
		} else if (loadProgress < 20) {
			try {
				System.gc();
				boolean flag1 = readNumber(dataStream, 0) == 1;
				String resource = "/" + readString(dataStream, 1);
				// The tileset file holds a block with a 4-byte length, decoded by loadTileImage.
				if (resource.compareTo(loadedTilePath) != 0) { 
					tileImage = null;
					System.gc();
					InputStream in = resource.getClass().getResourceAsStream(
							resource);
					DataInputStream din = new DataInputStream(in);
					byte[] buffer = readSizedBytes(din, 2);
					din.close();
					   din = null;
					   in = null;
					System.gc();
					loadTileImage(buffer);
					buffer = null;
					loadedTilePath = resource;
					System.gc();
				}
				loadProgress = 20;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} else if (loadProgress < 27) {
			System.gc();			
			loadProgress++;
		} else if (loadProgress < 35) {
			System.gc();
			mapWidth = readNumber(dataStream, 1);
			mapHeight = readNumber(dataStream, 1);
			int ts = readNumber(dataStream, 1); // tile size
			readNumber(dataStream, 1);
			tileSize = ts;
			tileShift = 0;
			i = 1;
			// tileShift is log2 of tileSize, so tileSize must be a power of two for this loop to
			// end. Example: 16 gives 4.
			while (i != tileSize) {
				tileShift++;
				i <<= 1;
			}
			 System.gc();
			System.gc();
			tilesPerRow = tileImage.getWidth() >> tileShift;
			// Scroll limits are the map size in pixels minus the view. Example: 40 columns of 16
			// pixels give 640 - 128 = 512.
			LevelController.maxScrollX = (short) ((mapWidth << tileShift) -  128);
			LevelController.maxScrollY = (short) ((mapHeight << tileShift) -  109);
			LevelController.mapWidth = mapWidth;
			LevelController.mapHeight = mapHeight;
			LevelController.tileSize = tileSize;
			LevelController.tileShift = tileShift;
			loadProgress = 35;
		} else if (loadProgress < 50) {
			System.gc(); 
			i = mapWidth * mapHeight;
			mapTiles = readBytes(dataStream, i);
			System.gc();			
			 // Light is either a table per tile id, expanded here to one byte per cell with 7 for
			 // empty cells, or one byte per cell, read as is.
			 boolean lightPerTile =(readNumber(dataStream, 0) == 1);
			if (lightPerTile) {
				LevelController.lightMap = new byte[i];
				byte temp[] = readSizedBytes(dataStream, 1);
				for (j = 0; j < mapTiles.length; j++)
					if (mapTiles[j] == -1) {
						LevelController.lightMap[j] = 7;
					} else {
						LevelController.lightMap[j] = temp[mapTiles[j] & 0xff];
					}

				temp = null;
			} else {
				LevelController.lightMap = readBytes(dataStream, i);
			}
			  loadProgress = 50;
			   System.gc();
		} else if (loadProgress < 80) {
			System.gc(); 
			loadProto(); 
			// The level's templates stay with Sprite while the level runs.
			Sprite.templates = protoTable;
			System.gc();
			// The object section is a list of records: kind -128 is a path node with its neighbor
			// count and box, any other negative kind is a link between two nodes, and a
			// non-negative kind is the byte length of an object record.
			int len = readNumber(dataStream, 1);
			LevelController.sprites = new Sprite[len];
			objectHeaders = new short[len][];
			ByteArrayOutputStream records = new ByteArrayOutputStream();
			int slotCount = readNumber(dataStream, 1);
			int tileCount = readNumber(dataStream, 1);
			readNumber(dataStream, 1);
			int indexCount = readNumber(dataStream, 1);
			LevelController.nodeBoxes = new short[slotCount][4];
			LevelController.neighborCount = new byte[slotCount];
			LevelController.neighbors = new byte[slotCount][];
			LevelController.walkable = new boolean[tileCount];
			LevelController.linkCentersX = new short[tileCount];
			LevelController.linkCentersY = new short[tileCount];
			LevelController.edgeA = new byte[tileCount];
			LevelController.edgeB = new byte[tileCount];
			LevelController.recordLinks = new byte[indexCount + 1];
			byte slotIdx = 0;
			byte tileIdx = 0;
			for (int m = 0; m < len; m++) {
				int rawKind = readNumber(dataStream, 0);
				if (rawKind < 0) { // Slot or Tile
					if (rawKind == -128) { // slot
						int neighborLen = readNumber(dataStream, 0);
						// The neighbor list is sized here and filled once all links are read.
						LevelController.neighbors[slotIdx] = new byte[neighborLen];
						LevelController.nodeBoxes[slotIdx][0] = (short) readNumber(dataStream,
								1);
						LevelController.nodeBoxes[slotIdx][1] = (short) readNumber(dataStream,
								1);
						LevelController.nodeBoxes[slotIdx][2] = (short) readNumber(dataStream,
								1);
						LevelController.nodeBoxes[slotIdx][3] = (short) readNumber(dataStream,
								1);
						slotIdx++;
					} else { // tile
						LevelController.linkCentersX[tileIdx] = (short) readNumber(dataStream, 1);
						LevelController.linkCentersY[tileIdx] = (short) readNumber(dataStream, 1);
						LevelController.edgeA[tileIdx] = (byte) readNumber(dataStream, 0);
						LevelController.edgeB[tileIdx] = (byte) readNumber(dataStream, 0);
						// -127 marks a solid link, which the path search does not cross.
						LevelController.walkable[tileIdx] = rawKind != -127;
						LevelController.recordLinks[m] = tileIdx;
						tileIdx++;
					}
					LevelController.sprites[m] = null;
				} else {
					// The raw record is kept: Sprite.build makes the object from it, at load or
					// when a type-1 event asks for it in play.
					byte[] rec = readBytes(dataStream, rawKind);
					// Bit 0x80 of the second byte means the record carries its own flags in bytes
					// 2 and 3, the same test readSprite makes; otherwise the type's default flags
					// apply.
					int skip = (rec[1] & 0x80) != 0 ? 4 : 2;
					short flags = skip == 4 ? (short) (rec[2] << 8 | rec[3] & 0xff)
							: protoTable[rec[0]][0];
					objectHeaders[m] = new short[] { flags, rec[0], rec[1],
							(short) (records.size() + skip), (short) (rawKind - skip) };
					records.write(rec, 0, rawKind);
				}
			}
			objectData = records.toByteArray();
			// Flag 0x2000 keeps an object out of the level until a type-1 event builds it.
			for (int m = 0; m < len; m++)
				if (objectHeaders[m] != null && (objectHeaders[m][0] & 0x2000) == 0)
					LevelController.sprites[m] = Sprite.build(m);

			// Each link is added to the neighbor lists of both nodes it joins.
			for (byte k = 0; k < tileCount; k++) {
				byte slotA = LevelController.edgeA[k];
				LevelController.neighbors[slotA][LevelController.neighborCount[slotA]] = k;
				LevelController.neighborCount[slotA]++;
				byte slotB = LevelController.edgeB[k];
				LevelController.neighbors[slotB][LevelController.neighborCount[slotB]] = k;
				LevelController.neighborCount[slotB]++;
			}
			// The type table is dropped here; Sprite.templates still refers to it.
			unloadProto();
			loadProgress = 80;
		} else if (loadProgress < 85) {
			i = readNumber(dataStream, 1);
			LevelController.mapNames = new String[i];
			for (j = 0; j < i; j++) {
				LevelController.mapNames[j] = readString(dataStream, 1);
			}
			loadProgress = 85;
		} else if (loadProgress < 99) {
			LevelController.resetLevel();
			loadProgress = 99;
		} else {
			dataStream.close();
			resourceStream = null;
			dataStream = null;
			loadProgress = 100;
		}
	    System.gc();
	}

	/**
	 * Builds an object from a record: type byte, bit byte, then optional flags, animation and hit
	 * box, the position, and overrides of the type's default params. Flags bit 0x1000 makes a
	 * Unit, 0x100 a Projectiles, anything else a plain Sprite. len counts the record's bytes and
	 * shrinks as fields are read, so what remains gives the number of overrides.
	 */
	public static Sprite readSprite(int objIndex, DataInputStream din, int len)
			throws Exception { 
		Sprite sprite; 
		int typeIdx = readNumber(din, 0);
		int bits = readNumber(din, 0);
		len -= 2;
		short flags;
		// The bit byte is read signed, so it is negative exactly when bit 0x80 is set, which is
		// what this mask tests.
		if ((bits & 0xFFFFFF80) != 0) {
			flags = (short) readNumber(din, 1);			
			len -= 2;
		} else {
			flags = protoTable[typeIdx][0];
		}
		
		if((flags&0x1000)!=0)   sprite= new Unit () ;
		else  if((flags&0x100)!=0)   sprite= new Projectiles () ;
		else sprite=new Sprite();
		sprite.slot = (short) objIndex;
		sprite.flags = flags;
		sprite.sheetIndex = (byte) protoTable[typeIdx][1];		
		if ((bits & 0x40) != 0) {
			sprite.animState =(byte) readNumber(din, 0);
			len--;
		} else
			sprite.animState =(byte) protoTable[typeIdx][2];
		sprite.hitBox = new short[4];
		if ((bits & 0x20) != 0) {
			sprite.hitBox[0] = (short) readNumber(din, 1);
			sprite.hitBox[1] = (short) readNumber(din, 1);
			sprite.hitBox[2] = (short) readNumber(din, 1);
			sprite.hitBox[3] = (short) readNumber(din, 1);
			len -= 8;
		} else {
			sprite.hitBox[0] = protoTable[typeIdx][3];
			sprite.hitBox[1] = protoTable[typeIdx][4];
			sprite.hitBox[2] = protoTable[typeIdx][5];
			sprite.hitBox[3] = protoTable[typeIdx][6];
		}
		sprite.posX = (short) readNumber(din, 1);
		sprite.posY = (short) readNumber(din, 1);
		len -= 4;
		int count = protoTable[typeIdx].length - 7;
		sprite.params = new short[count];
		System.arraycopy(protoTable[typeIdx], 7, sprite.params, 0, count);
		count = len >> 1;
		for (int i = 0; i < count; i++) {
			// Each override packs the param index in bits 11 to 14 and the value in bits 0 to 10,
			// and bit 15 negates it. Example: 0x9805 sets params[3] to -5.
			short v = (short) readNumber(din, 1);
			int idx = (v & 0x7800) >> 11;
			sprite.params[idx] = (short) ((v & 0x7ff) >> 0);
                    if ((v & 0xFFFF8000) != 0) { 
                        sprite.params[idx] = (short) -sprite.params[idx];
                    }
                
		} 
		// kind is taken after the overrides, so a record can change it.
		sprite.kind = sprite.params[0];
		return sprite;
	}

	/**
	 * Loads whatever images a context needs that are not loaded yet: the scope, the interface
	 * sheet and the status strip for play, logoImage and splashImage otherwise. Failures are
	 * silently ignored.
	 */
	public static void loadImages(boolean inGame) throws Exception {
		try {
			pauseLines = null;
			if (inGame) {
				if (scopeImage == null) {
					scopeImage = ImageUtil.loadImage("/sniper1x.bin");
				}
				if (interfaceImage == null) {
					interfaceImage = ImageUtil.loadImage("/interface.bin");
				}
				if (statusImage == null || statusGraphics == null) {
					statusImage = Image.createImage(128, 18);
					statusGraphics = statusImage.getGraphics();
				}
			} else {
				if (logoImage == null) {
					logoImage = ImageUtil.loadImage("/splash.bin");
				}
				if (splashImage == null) {
					splashImage = ImageUtil.loadImage("/levelinfo.bin");
				}
			}
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * Draws the results screen from LevelController.stats, with labels left-aligned at x 10
	 * (anchor 20, TOP | LEFT) and values right-aligned at x 118 (anchor 24, TOP | RIGHT). The
	 * first value of the middle block is stats[2] minus stats[3] and stats[4], and the bottom row
	 * shows stats[0], the score insertScore uses.
	 */
	public void drawInfo(Graphics g) {
		drawDialog(g, strings[29], false);
		int left = 10;
		int right = 118;
		g.setColor(0xc0c0c0);
		g.setClip(0, 0, 128, 127);
		g.drawLine(left - 1, 40, right, 40);
		g.drawLine(left - 1, 90, right, 90);
		drawText(g, strings[30], left, 21, 20, 0xa4c2f4, 1);
		drawText(g, strings[31], left, 33, 20, 0xa4c2f4, 1);
		drawText(g, strings[77], left, 71, 20, 0xa4c2f4, 1);
		drawText(g, strings[32], left, 83, 20, 0xa4c2f4, 1);
		drawText(g, strings[92], left, 112, 20, 0xfcce5c, 1);
		drawText(g, formatTime(LevelController.stats[1]), right, 21, 24, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[2], right, 33, 24, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[8], right, 71, 24, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[0], right, 112, 24, 0xc0c0c0, 1);
		drawText(g, strings[33], left, 42, 20, 0xc0c0c0, 1);
		drawText(g, strings[34], left, 50, 20, 0xc0c0c0, 1);
		drawText(g, strings[35], left, 58, 20, 0xc0c0c0, 1);
		drawText(g, "" + (LevelController.stats[2] - LevelController.stats[3] - LevelController.stats[4]), right, 42, 24,
				0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[3], right, 50, 24, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[4], right, 58, 24, 0xc0c0c0, 1);
		drawText(g, strings[36], left, 92, 20, 0xc0c0c0, 1);
		drawText(g, strings[37], left, 100, 20, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[9], right, 92, 24, 0xc0c0c0, 1);
		drawText(g, "" + LevelController.stats[10], right, 100, 24, 0xc0c0c0, 1);
	}

	/**
	 * Drops the old images before allocating, so the old and new tables are not held at once.
	 */
	public static void allocSpriteArrays(int count) {
		spriteImages = null;
		System.gc();
		spriteImages = new Image[count][];
		spriteBoxes = new short[count][][];		
	}

	/**
	 * Decodes one sheet blob: a 4-byte image count, a 4-byte length per image, a box table of four
	 * little-endian shorts per box when there is more than one image, then the images. Each image
	 * gets a mask when bit 0x80 of its first byte is clear, and its box's width and height are set
	 * to its decoded size. A count of 0 or less, or equal to 0x66696c65, leaves the sheet empty.
	 */
	public static void loadSpriteFrames(int index, byte data[]) {
		try {
			int pos = 0;
			int cnt = ImageUtil.readInt(data, pos);
			if (cnt <= 0)
				return;
			if (cnt == 0x66696c65)
				return;
			pos += 4;
			int infolen[] = new int[cnt];
			for (int j = 0; j < cnt; j++) {
				infolen[j] = ImageUtil.readInt(data, pos);
				pos += 4;
			}
			spriteBoxes[index] = new short[cnt][4];
			if (cnt > 1) {
				for (int j = 0; j < cnt; j++) {
					for (int k = 0; k < 4; k++) {
						spriteBoxes[index][j][k] = (short) ImageUtil.readShortLE(
								data, pos);
						pos += 2;
					}
				}
			}
			spriteImages[index] = new Image[cnt * 2];
			for (int img = 0; img < cnt; img++) {
				spriteImages[index][img * 2 + 0] = ImageUtil
						.decodeImage(data, pos);
				if ((data[pos] & 0x80) == 0) {
					spriteImages[index][img * 2 + 1] = ImageUtil.decodeMask(
							data, pos);
				} else {
					spriteImages[index][img * 2 + 1] = null;
				}
				spriteBoxes[index][img][2] = (short) spriteImages[index][img * 2 + 0]
						.getWidth();
				spriteBoxes[index][img][3] = (short) spriteImages[index][img * 2 + 0]
						.getHeight();
				pos += infolen[img];
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
 

	/**
	 * Decodes the tileset, skipping the block's first 8 bytes.
	 */
	public static void loadTileImage(byte[] data) {
		System.gc();
		tileImage = ImageUtil.decodeImage(data, 8);
	}

	/**
	 * Sets the soft key labels from two strings indexes, where 124 means no label. With both 124
	 * only a blank CANCEL command is kept; with the left 124 only the right label shows; otherwise
	 * both show and the blank command is removed. Commands are replaced only when their label text
	 * changes, and commandAction maps left to -6 and right and blank to -7.
	 */
	private static void setSoftKeys(short strL, short strR) {
		try {
			if (strings[strL] == null || strings[strR] == null
					|| CMIDlet.game == null)
				return;
			Displayable d = CMIDlet.game;
			if (strL == 124 && strR == 124) {
				if (leftCommand != null) {
					d.removeCommand(leftCommand);
				}
				if (rightCommand != null) {
					d.removeCommand(rightCommand);
				}
				leftLabel=rightLabel=null;				 
				leftCommand=rightCommand=null;
				if (cancelCommand == null) {
					cancelCommand = new Command("", Command.CANCEL, 3);
					d.addCommand(cancelCommand);
				}
			} else if (strL == 124) {
				if (leftCommand != null)
					d.removeCommand(leftCommand);
				leftLabel=null;
				leftCommand=null;
				Command oldRight = rightCommand;
				if (rightLabel == null
						|| (rightLabel != null && strings[strR]
								.compareTo(rightLabel) != 0)) {
					rightLabel = strings[strR];
					rightCommand = new Command(strings[strR], Command.OK, 1);
					if (oldRight != null)
						d.removeCommand(oldRight);
					d.addCommand(rightCommand);
				}
				if (cancelCommand == null) {
					cancelCommand = new Command("", Command.CANCEL, 3);
					d.addCommand(cancelCommand);
				}
			} else {
				if (cancelCommand != null) {
					d.removeCommand(cancelCommand);
					cancelCommand = null;
				}
				if (rightLabel == null
						|| (rightLabel != null && strings[strR]
								.compareTo(rightLabel) != 0)) {
					rightLabel = strings[strR];
					Command oldRight = rightCommand;
					rightCommand = new Command(strings[strR], Command.OK, 1);
					leftLabel = strings[strL];
					Command oldLeft = leftCommand;
					leftCommand = new Command(strings[strL], Command.SCREEN, 1);
					if (oldLeft != null)d.removeCommand(oldLeft);
					if (oldRight != null)d.removeCommand(oldRight);
					d.addCommand(rightCommand);
					d.addCommand(leftCommand);
				} else if (leftLabel == null
						|| (leftLabel != null && strings[strL]
								.compareTo(leftLabel) != 0)) {
					leftLabel = strings[strL];
					Command oldLeft = leftCommand;
					leftCommand = new Command(strings[strL], Command.SCREEN, 1);
					if (oldLeft != null)d.removeCommand(oldLeft);
					d.addCommand(leftCommand);
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Turns soft key commands into a press and release of -6 or -7, so they take the same path as
	 * hardware keys; pollKeys keeps such an instant tap as a press for one poll.
	 */
	public void commandAction(Command c, Displayable d) {
		if (inCommand)
			return;
		if (c == leftCommand) {
			keyPressed(-6);
			keyReleased(-6);
		} else if (c == rightCommand) {
			keyPressed(-7);
			keyReleased(-7);
		} else if (c == cancelCommand) {
			keyPressed(-7);
			keyReleased(-7);
		} else if ((c.getCommandType()) == Command.EXIT) {
			CMIDlet.instance.destroyApp(true);
		}
	}

	/**
	 * Picks the soft keys for a state; inCommand blocks command events while commands are being
	 * swapped. The level menu also frees track 0 and then falls through to the info screen's keys.
	 */
	public static void setMenuCommands(int s) {
		inCommand = true;
		switch (s) {
		default: 
			setSoftKeys((short) 124, (short) 124);
			break;
		case STATE_MENU:
		case STATE_LEVEL_PAUSE:
			if(showWaiting)setSoftKeys((short) 124, (short)124);
			if (paused)
				setSoftKeys((short) 130, (short) 129);
			else
				setSoftKeys((short) 124, (short) 126);
			break;
		case STATE_LEVEL_MENU:
		    releaseMusic(0);
		case STATE_LEVEL_INFO:
			 setSoftKeys((short) 127, (short) 126);
			break; 
		case STATE_CREDITS:
		case STATE_HELP: 
			 setSoftKeys((short) 127, (short) 126);
			break;
		case STATE_HIGHSCORES: 
			if (selectedSlot < 0)
				setSoftKeys((short) 127, (short) 126);
			else
				setSoftKeys((short) 124, (short) 126);
			break;
		case STATE_SCORE_INPUT:
			 setSoftKeys((short) 124, (short) 126);
			break;
		case STATE_GAME: 
			statusFlags=LevelController.getStatus();
			// During the two-line prompt the keys are the pair 130 and 129, as on the quit box.
			if(statusFlags[15]>0){
				if(statusFlags[15]==1){
					 setSoftKeys((short) 124, (short) 126);
				}else {
					setSoftKeys((short) 130, (short) 129);
				}
			}else setSoftKeys((short) 124, (short) 126);
			break;
		case STATE_LEVEL_END: 
		case STATE_GAME_END:
			 setSoftKeys((short) 124, (short) 126);
			break;
		}
		inCommand = false;
	}

	/**
	 * Draws a 5-pixel-wide triangle at (cx, cy): type 0 points up, 1 right, 2 down, 3 left.
	 */
	public void drawArrow(Graphics g, int cx, int cy, int arrowType, int color) {
	    g.setClip(0, 0, 128, 127);
	    g.setColor(color);
	    switch(arrowType) {
	        case 0:
	            g.drawLine(cx, cy - 2, cx, cy - 2);
	            g.drawLine(cx - 1, cy - 1, cx + 1, cy - 1);
	            g.drawLine(cx - 2, cy, cx + 2, cy);
	            return;

	        case 1:
	            g.drawLine(cx, cy - 2, cx, cy + 2);
	            g.drawLine(cx + 1, cy - 1, cx + 1, cy + 1);
	            g.drawLine(cx + 2, cy, cx + 2, cy);
	            return;

	        case 2:
	            g.drawLine(cx, cy + 2, cx, cy + 2);
	            g.drawLine(cx - 1, cy + 1, cx + 1, cy + 1);
	            g.drawLine(cx - 2, cy, cx + 2, cy);
	            return;

	        case 3:
	            g.drawLine(cx, cy - 2, cx, cy + 2);
	            g.drawLine(cx - 1, cy - 1, cx - 1, cy + 1);
	            g.drawLine(cx - 2, cy, cx - 2, cy);
	            return;
	    }
	}

	/**
	 * Draws up to visibleLines of menuLines from menuScroll, 7 pixels apart from y + 7. A line
	 * that is just "^" adds a 3-pixel gap instead of text, and a leading '^' adds the gap before
	 * the rest; gap lines still count toward visibleLines. upArrow enables the scroll arrows, up
	 * when scrolled and downArrow is false, down when more lines follow; a centred anchor centres
	 * the clip on x.
	 */
	void drawMenu(Graphics g, int x, int y, int w, int h, int anchor,
			boolean upArrow, boolean downArrow) {
		if (menuLines == null)
			return;
		int clipX = 0;
		int upCY = y;
		int downCY = y + h - 5;
		if (upArrow) {
			if (menuScroll != 0 && !downArrow)
				drawArrow(g, 64, upCY, 0, 0xFFFFFF);
			if (menuScroll + visibleLines < menuLines.length)
				drawArrow(g, 64, downCY, 2, 0xFFFFFF);
		}
		if ((anchor & Graphics.HCENTER) != 0)
			clipX = w / 2;

		g.setClip(x - clipX, y, w, h);
		int lineHeight = 7;
		int lineY = y + lineHeight;
		int  i = menuScroll;
		for (int j = 0; j < visibleLines && i < menuLines.length; i++, j++) {
			if (menuLines[i] != null) {
				if (menuLines[i].compareTo("^") == 0) {
					lineY = lineY + 3;
				} else {
					String text = menuLines[i];
					if (menuLines[i].length() > 1 && menuLines[i].charAt(0) == '^') {
						lineY = lineY + 3;
						text = menuLines[i].substring(1, menuLines[i].length());
					}					
					drawText( g, text, x, lineY, anchor,0xFFFFFF, 1);
					lineY = lineY + lineHeight;
				} 
			} 
		}

	}
	/**
	 * Paints a full-screen dialog with a striped body, an optional footer dialogHeight rows tall,
	 * and a title tab at least 70 pixels wide centred at the top. Returns 16, the offset below
	 * which content may start, or 0 if drawing failed.
	 */
	public   int drawDialog(Graphics g, String title, boolean withFooter)
    {	  
          try { 
              int footerHeight=5; 
              if(withFooter) footerHeight=dialogHeight;
  
              g.setClip(0, 0, 128, 127);
              g.setColor(0x0b566d);
              g.fillRect(0, 0, 128, 127);
              g.setColor(0x003e52);
              for(int y=0;y<127;y+=2){
              g.drawLine(0, y, 128, y);
              }
              
              g.setColor(31, 32, 54);
              g.fillRect(5, 8, 118, 127 - footerHeight - 8);
              g.setColor(88, 89, 115);
              g.drawRect(5, 8, 118, 127 - footerHeight - 8);
              
              for(int y=9;y<127 - footerHeight-1; y+=2){
              g.drawLine(6, y, 6 + 116, y);
              }
              
              g.setColor(0);
              g.drawRect(6, 9, 116, (127 - footerHeight - 10));
              if(withFooter){
                  g.setColor(31, 32, 54);
                  g.fillRect(5, 127 - footerHeight + 5, 118, footerHeight - 10);
                  g.setColor(88, 89, 115);
                  g.drawRect(5, 127 - footerHeight + 5, 118, footerHeight - 10);
                  for(int y=127 - footerHeight+6;y<=122; y+=2){
                  g.drawLine(6, y, 6 + 116, y);
                  }
                  
                  g.setColor(0);
                  g.drawRect(6, 127 - footerHeight + 6, 116, (footerHeight - 12));
              }
              
              int titleWidth = textWidth(title);
              titleWidth += 6;
              int titleHeight = 9;
              if(titleWidth<70) titleWidth=70; 
              if(titleHeight<12)titleHeight=12;
              
              int half=titleWidth/2;
              g.setColor(31, 32, 54);
              g.fillRect(64-half, 3, titleWidth, titleHeight+1);
              g.setColor(88, 89, 115);
              for(int y=4;y<=4+titleHeight;y+=2){
              g.drawLine(64-half, y, 64+half, y);
              }
              
              g.drawRect(64-half-1, 2, titleWidth+2, titleHeight+2);
              g.setColor(0);
              g.drawRect(64-half, 3, titleWidth, titleHeight);
              g.setColor(0xffffff);
              int titleY = 3 + (titleHeight-7)/2;
              titleY +=2;
   
              drawText(g, title, 65, titleY, 17, 0xffffff, 1);              
              return titleHeight + 4;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }
	/**
	 * For a sheet with several boxes, rewrites each 4-byte palette entry in place: the box holding
	 * the entry's centre is found (box 0 if none), x and y become relative to it, the size is
	 * clipped to it, and the box number is packed into the top three bits of the width and height
	 * bytes. Example: box 17 puts 0x40 in the width byte's top bits and 0x20 in the height's,
	 * which drawSprite reads back as 16 + 1. Width and height must then fit 5 bits, 0 to 31, and
	 * box numbers 6.
	 */
	public static void decodeSpriteBoxes(int imgIdx, byte[] data) { 
		try {
			short[][] box = null;
			if (spriteBoxes[imgIdx] != null
					&& spriteBoxes[imgIdx].length > 1) { // has boxes
				box = spriteBoxes[imgIdx];
			}
			if (box != null) {
				int dataLen = data.length >> 2;
				for (int i = 0; i < dataLen; i++) {
					int pos = i << 2;
					int bx = data[pos] & 0xff;
					int by = data[pos + 1] & 0xff;
					int bw = data[pos + 2];
					int bh = data[pos + 3];
					int cx = bx + (bw >> 1);
					int cy = by + (bh >> 1);
					int k = 0;
					for (; k < box.length; k++) { // find box containing the centre
						if (cx >= box[k][0] && cy >= box[k][1]
								&& cx <= (box[k][0] + box[k][2])
								&& cy <= (box[k][1] + box[k][3])) {
							break;
						}
					}
					if (k >= box.length)
						k = 0;
					bx = bx - box[k][0];
					by = by - box[k][1];
					if (bx < 0) {
						bw += bx;
						bx = 0;
					}
					if (by < 0) {
						bh += by;
						by = 0;
					}
					if (bw + bx > box[k][2])
						bw = box[k][2] - bx;
					if (bh + by >  box[k][3])
						bh =  box[k][3] - by;
					// box index is packed into the upper bits of width and height
					data[pos] = (byte) bx;
					data[pos + 1] = (byte) by;
					data[pos + 2] = (byte) ((bw & 0x1f) | ((k & 0x38) << 2));
					data[pos + 3] = (byte) ((bh & 0x1f) | ((k & 0x07) << 5));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Draws text in the small font on a blue box whose bottom edge is at y, centred on x.
	 */
	public static void drawLabel(Graphics g, int x, int y, String s) {
		 
		int width = tinyfont.stringWidth(s);
		int height = tinyfont.getHeight();
		y -= height;
		g.setFont(tinyfont);
		g.setColor(0x6666dd);
		g.fillRect(x - width / 2, y, width, height);
		g.setColor(0xffffff);
		if (height == 7)
			y++;
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * With color 0, draws the level text at index o as a label at world position (x, y); otherwise
	 * draws a red circle o pixels across whose box starts at (x, y) as given. The clip follows
	 * letterbox mode, as in drawBar.
	 */
	public static void drawMarker(Graphics g, int x, int y, int o, int color) {
	     if (statusFlags != null && (statusFlags[5] > 0 || statusFlags[16] >0)) {

	            g.setClip(0, 25, 128, 77);

	     } else {

	                g.setClip(0, 0, 128, 109);

	            }

		if (color == 0) {
			drawLabel(g, x - cameraX, y - cameraY, levelNames[o]);
		} else {
			g.setColor(0xff0000);
			g.drawArc(x, y, o, o, 0, 360);
		}
	}

	static void drawLogo(Graphics g) {
	    g.setClip(0, 0, 128, 127);	    
		g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Sizes the ring buffer to the view plus two tiles, rounded down to whole tiles, which needs
	 * tileSize to be a power of two. Example: 8-pixel tiles give 144 by 120. The image itself is
	 * at least 128 by 127 so it can also serve as frameImage for the menus.
	 */
	public static void initBuffers() {
		if(tileSize==0)tileSize=8;
		bufferWidth = ((128 + (tileSize << 1)) & ~(tileSize - 1));
		bufferHeight = ((109 + (tileSize << 1)) & ~(tileSize - 1));
		int w = bufferWidth;
		int h = bufferHeight;
		if(w<128) w=128;
		if(h<127) h=127;
		freeBuffers();
		backBuffer = Image.createImage(w, h);
		backGraphics = backBuffer.getGraphics();
		frameImage=backBuffer;
        frameGraphics=backGraphics;
		needsRepaint=true;
		needRedraw=true;
	}

	/**
	 * Drops the ring buffer and the frame image, which are the same image.
	 */
	public static void freeBuffers() {
		backBuffer = null;
		backGraphics = null;
		frameImage = null;
		frameGraphics = null;
		System.gc();
	}

	/**
	 * Draws one line with the bitmap font: each character is uppercased and matched to a glyph 7
	 * pixels tall, cut from the font strip at charOffsets; spaces and unknown characters become
	 * 2-pixel gaps. Anchor 17 centres the line on x, 24 ends it at x, and other values start it at
	 * x. A line that would reach outside 0 to 128 is not drawn at all. Example: "AB" is 8 pixels,
	 * so centred on 64 it starts at 60.
	 */
	static void drawTextLine(Graphics g, final String str, int x, int y, int anchor,
			final int color) {
		Image txtImg;
		if ((color & 0xffffff) == 0x00ffffff) {
			txtImg = whiteFontImage;
		} else if ((color & 0xffffff) == 0x0000ff00) {
			txtImg = greenFontImage;
		} else {
			if ((color & 0xffffff) != (fontCacheColor & 0xffffff)
					|| colorFontImage == null) {
				colorFontImage = null;
				System.gc();
				colorFontImage = ImageUtil.loadTintedImage("/fs.bin", color);
				fontCacheColor = color;
			}
			txtImg = colorFontImage;
		}
		  
		String upper = str.toUpperCase();
		int len = upper.length();
		byte[] glyphs = new byte[len];
		int width = 0;
		for (int i = 0; i < len; i++) {
			char ch = upper.charAt(i);
			if (ch == ' ') {
				width = width + 2;
				glyphs[i] = -1;
			} else {
				// Lowercase ü, ö and ä are moved to their uppercase forms, 32 code points lower,
				// before the glyph search.
				int glyph = 0;
				if (ch == '\u00FC' || ch == '\u00F6' || ch == '\u00E4')
					ch = (char) (ch - 32);
				if (ch >= 'A' && ch <= 'Z') {
					glyph = ch - 'A';
				} else if (ch >= '1' && ch <= '9') {
					glyph = (26 + ch - '1');
				} else {
					for (glyph = 35; glyph < charCodes.length; glyph++) {
						if (((char) (charCodes[glyph] & 0xff)) == ch) {
							break;
						}
					}
				}
				if (glyph >= charCodes.length) {
					width = width + 2;
					glyphs[i] = -1;
				} else {
					width = width + (charWidths[glyph] & 0xff);
					glyphs[i] = (byte) glyph;
				}
			}
		}

		if (anchor == 17) {
			x -= width >> 1;
		} else if (anchor == 24) {
			x -= width;
		}
		if (x < 0)
			return;
		if (x + width > 128)
			return;

		for (int i = 0; i < len; i++) {
			 byte charIndex = glyphs[i];
			int umlaut = 0;
			 
			if (charIndex == -1) {
			      x +=2;
				continue;
			} else if (charIndex== 51) {
				charIndex = 20;
				umlaut = 1;
			} else if (charIndex == 52) {
				charIndex =14;
				umlaut = 1;
			} else if (charIndex == 53) {
				charIndex = 0;
				umlaut = 1;
			}
			g.setClip(x, y, charWidths[charIndex], 7);
			g.drawImage(txtImg, x - (charOffsets[charIndex]&0xff), y, Graphics.TOP | Graphics.LEFT);
			if (umlaut != 0) {
				// umlaut dots above the letter
				g.setClip(x, y - 2, charWidths[charIndex], 1);
				g.drawImage(txtImg, x-  152, y - 2 - 4, Graphics.TOP | Graphics.LEFT);
			}
			x +=  charWidths[charIndex];
		}
		glyphs = null;
		upper = null;

	}

	/**
	 * Measures a line the same way drawTextLine does, so centring, brackets and the underline on
	 * the score screen line up with the drawn text.
	 */
	static int textWidth(String str) {
		String upper = str.toUpperCase();
		int len = upper.length();
		int width = 0;
		for (int i = 0; i < len; i++) {
			    byte glyph;
			char ch = upper.charAt(i);
			if (ch == ' ') {
			    width = width + 2;
				continue;
			} else if (ch >= 'A' && ch <= 'Z') {
			    glyph = (byte) (ch - 'A');
			} else if (ch >= '1' && ch <= '9') {
			    glyph = (byte) (26 + ch - '1');
			} else {
			 for (glyph =35; glyph < charCodes.length; glyph++) {   
						if (((char) (charCodes[glyph] & 0xff)) == ch) {
							break;
						}
					} 
			}
		    if (glyph >= charCodes.length) {
                width = width + 2;
                continue;
            }
			width += charWidths[glyph] & 0xff;
		}
		   return width ;
	}

	static void drawText(Graphics g, String str, int x, int y, int anchor, 
			int color, int style) { 
		if (str == null)
			return; 
		    drawTextLine(g, str, x, y, anchor, color) ;
	}

}
