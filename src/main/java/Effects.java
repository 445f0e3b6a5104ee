/*
 * Runs a handset game's screens, input, stage loading and rendering on one canvas. A thread loops
 * at a fixed frame time: each pass merges key events into a mask, runs the screen state machine in
 * update(), then has paint() draw whatever screenState selects. Stage data is read a step per
 * frame by advanceLoading so the loading screen can show a percentage. Gameplay drawing combines a
 * wrapping off-screen tile cache, palette-indexed sprite blits and HUD overlays switched by flags
 * from Level. The sound choice, high-score tables and per-stage unlock flags persist in record
 * stores, and most state is static and shared with Level, Player, Sprite and Target.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the frame loop: start() makes it current and runs run() on a new thread,
 * while the platform calls keyPressed, paint, hideNotify and showNotify on its own thread; key
 * masks pass between them through pressedKeys and releasedKeys.
 */
public final class Effects extends Canvas implements Runnable {

	/**
	 * Position in keySequences whose completion sets maxLevelIndex to the world count, which makes
	 * every world reachable on the world-select screen.
	 */
	private static final int CLEAR_LEVEL_ACHIEVEMENT_INDEX = 3; // unlocks every world

	/**
	 * Screen ids are compared against screenState in both update() and paint(). Ids 0, 3, 4 and 7
	 * double as main-menu cursor positions, because the main menu casts its cursor straight into
	 * screenState; values 2 and 8 reached that way are caught there and never stay set.
	 */
	public static final byte SCREEN_WORLD_SELECT = 0;
	public static final byte SCREEN_HELP = 3;
	public static final byte SCREEN_SCORES = 4;
	public static final byte SCREEN_CREDITS = 7;
	public static final byte SCREEN_BRIEFING = 15;
	public static final byte SCREEN_LOADING_PROGRESS = 16;
	public static final byte SCREEN_GAME = 17;
	public static final byte SCREEN_LEVEL_COMPLETE = 18;
	public static final byte SCREEN_ENTER_NAME = 19;
	public static final byte SCREEN_GAME_MENU = 20;
	public static final byte SCREEN_END = 21;
	public static final byte SCREEN_LOGO = 30;
	public static final byte SCREEN_LEGAL_1 = 31;
	public static final byte SCREEN_LEGAL_2 = 32;
	public static final byte SCREEN_LEGAL_DONE = 33;
	public static final byte SCREEN_PRESS_KEY = 34;
	public static final byte SCREEN_MAIN_MENU = 35;
	public static final byte SCREEN_SOUND_PREFPOPUP = 50;

	/** Key masks produced by keyCodeToMask(). */
	private static final int KEY_UP = 1;
	/**
	 * Each key has its own bit so several keys can be active at once and one mask can name
	 * alternatives; consumeKey matches any bit of a mask.
	 */
	private static final int KEY_DOWN = 2;
	private static final int KEY_LEFT = 4;
	private static final int KEY_RIGHT = 8;
	private static final int KEY_0 = 16;
	private static final int KEY_1 = 32;
	private static final int KEY_2 = 64;
	private static final int KEY_3 = 128;
	private static final int KEY_4 = 256;
	private static final int KEY_5 = 512;
	private static final int KEY_6 = 1024;
	private static final int KEY_7 = 2048;
	private static final int KEY_8 = 4096;
	private static final int KEY_9 = 8192;
	private static final int KEY_STAR = 16384;
	private static final int KEY_POUND = 32768;
	private static final int KEY_SOFT_LEFT = 65536;
	private static final int KEY_SOFT_RIGHT = 131072;
	private static final int KEY_FIRE = 262144;
	/**
	 * Confirm accepts fire, the right soft key or 5, so one consumeKey call covers all three and
	 * clears all three.
	 */
	private static final int KEY_SELECT = KEY_FIRE | KEY_SOFT_RIGHT | KEY_5;

	/**
	 * Next free slot in palette. Slot 0 is reserved for the transparent key colours, so counting
	 * starts at 1; it is never reset here, so colours collected for one stage stay in the table
	 * for the next.
	 */
	public static int paletteCount = 1;
	/**
	 * Shared 256-entry colour table; frameData holds indices into it as bytes that are read back
	 * with & 0xff.
	 */
	public static int[] palette = new int[256];
	/**
	 * Width and height of each decoded sprite image, indexed the same way as frameData.
	 */
	public static int[] frameWidths = null;
	public static int[] frameHeights = null;
	/**
	 * Scratch ARGB buffer for drawSprite, allocated with 5120 entries at the end of loading; one
	 * sprite part after clipping must fit, for example 64 by 80 pixels.
	 */
	public static int[] pixelBuffer = null;
	/**
	 * One byte per pixel for each decoded sprite image, row after row, each byte a palette index.
	 */
	public static byte[][] frameData = null;
	/**
	 * While true, drawText paints a black box behind each glyph before drawing it; drawNavHints
	 * sets it only around its own calls on the in-game menu.
	 */
	public static boolean dimText = false;
	/**
	 * String indices of the main-menu captions, one per cursor position; entries 4 and 7 also
	 * title the score and credits dialogs.
	 */
	public short[] menuIds = { 11, 12, 13, 14, 15, 121, 122, 16, 17 };
	/**
	 * Names listed under each credits heading; row i sits under strings[i + 1] in paint().
	 */
	public String[][] creditNames = { { "Alex Marsh", "Jordan Reyes", "Sam Ortega Lind" },
			{ "Kim Taylor", "Robin Hale", "Casey Moor" }, { "Drew Palmer", "Jesse Wynn" },
			{ "Morgan Fields" }, { "Taylor Brooks" }, { "Riley Stone" }, { "Quinn Harper" },
			{ "Avery Cole" }, { "Parker Dunn" }, { "Logan Price" }, { "Cameron Frost" } };
	/**
	 * The screen currently shown; update() and paint() both switch on it, so every change of
	 * screen goes through this field.
	 */
	public static byte screenState;
	/**
	 * Reused per screen: a frame countdown on the logo and legal screens, the first shown line on
	 * the briefing, and the page number on credits, where -1 selects the about page.
	 */
	public static int scrollOffset;
	public static Image splashImage;
	public static Image fontImage;
	public static Image fontImageLarge;
	public static int[] scores;
	public static byte[][] scoreNames;
	/**
	 * Highlighted entry on whichever menu is showing; on name entry it is the letter position 0 to
	 * 2.
	 */
	public static int cursor;
	/**
	 * World and stage being browsed or played; together they pick the stage file, the briefing
	 * text and the score table.
	 */
	public static byte levelIndex;
	public static byte stageIndex;
	/**
	 * Rank of the newly entered score to highlight, -1 when there is none, and -2 while the tables
	 * are browsed from the main menu, which also switches the scores screen to its browsing keys.
	 */
	public static byte slotCursor;
	/**
	 * Furthest reachable world and stage, computed by loadFlags and raised after each finished
	 * stage; the briefing and world-select screens stop at them.
	 */
	public static byte maxStageIndex;
	public static byte maxLevelIndex;
	/**
	 * Three uppercase ASCII codes edited on the name-entry screen, starting as 'AAA'.
	 */
	public static byte[] nameLetters = { 65, 65, 65 };
	/**
	 * Passed through advanceLoading to Level.init to tell a restarted stage from a fresh start.
	 */
	public static boolean isRetry;
	/**
	 * Frame count wrapped after 10000; bit 2 drives blinking text and bit 0 the one-pixel wobble
	 * of the side arrows.
	 */
	public static int frameCounter = 0;
	public boolean menuOpen;
	/**
	 * 176 by 22 status-bar image painted by drawHudItem through hudGraphics and copied to y 198 by
	 * renderWorld; both exist only while the game image set is loaded.
	 */
	public static Image hudBar;
	public static Graphics hudGraphics;
	/**
	 * Row for the captions drawn over the splash image.
	 */
	public static int textBaseY = 181;
	/**
	 * Lines per page of briefing text, and the step of the up and down keys there.
	 */
	public static int pageSize = 10;
	public String[] legalLines = { "\u00a9 2004 Northwind", "All Rights Reserved.", "Northwind and the Northwind",
			"logo are trademarks of", "Northwind in the US and/or", "other countries.", "Under license by",
			"Harbor Media.", "Rainbow Six is a trademark", "of Stonebridge Studios",
			"Inc. in the US and/or other", "countries. Stonebridge", "Studios Inc. is a", "Harbor Media",
			"company." };
	/**
	 * World position of the view's top-left corner, copied from hudFlags[0] and [1] at the start
	 * of each game paint; world coordinates are drawn at their value minus these.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Array returned by Level.getHudFlags each frame; a positive entry switches on one overlay in
	 * renderWorld.
	 */
	public static int[] hudFlags;
	/**
	 * Scratch glyph codes for drawText: up to 39 characters plus a -1 terminator, hence 40
	 * entries.
	 */
	public static short[] indices = new short[40];
	/**
	 * Left edge of each glyph in the large font strip; a glyph's width is the next entry minus its
	 * own, so the 45 entries give widths for glyphs 0 to 43. Glyph 0, for example, is 9 pixels
	 * wide.
	 */
	public static short[] glyphOffsetsLarge = { 0, 9, 16, 23, 30, 37, 43, 51, 58, 61, 66, 74, 81, 90, 97, 105,
			112, 120, 127, 134, 141, 148, 157, 170, 177, 184, 191, 197, 200, 206, 212, 218, 224, 230, 236, 242,
			248, 249, 250, 251, 252, 257, 258, 265, 273 };
	/**
	 * Same layout for the small font strip; glyph 0 is 5 pixels wide and glyph 25 is 6.
	 */
	public static short[] glyphOffsetsSmall = { 0, 5, 9, 14, 19, 23, 27, 32, 37, 40, 44, 49, 53, 60, 65, 70, 74,
			79, 84, 88, 93, 98, 105, 114, 119, 124, 130, 134, 136, 140, 144, 149, 153, 157, 161, 165, 169, 170,
			171, 172, 174, 178, 179, 184, 190 };
	/**
	 * Frames since the last whole second counted by updateTimer; it staggers the guide dashes and
	 * sizes the radar pulses.
	 */
	public static int tick = 0;
	/**
	 * Wall-clock time of the last whole-second tick.
	 */
	public long lastSecondTime = System.currentTimeMillis();
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Alternates between 2 and 5 each game frame, shifting where the guide dashes start so they
	 * appear to move.
	 */
	public byte pulse;
	/**
	 * Text lines of the current screen, split from a '#'-separated string; cleared when loading or
	 * switching image sets.
	 */
	public static String[] menuItems = null;

	/** Key sequences; entry 0 holds the position reached in each sequence. */
	public int[][] keySequences = { { 1, 256, 1024, 128, 1024, 1024, 128, 128 },
			{ 1, 2048, 2048, 1024, 4096, 128, 64, 4096 }, { 1, 64, 64, 256, 2048, 2048, 1024, 1024 },
			{ 1, 1, 1, 2, 2, 4, 8, 4 } };
	/**
	 * Maps a message type to the strings index of its text, for the centre panel and the scrolling
	 * messages; types 25 and 26 give the singular forms of the counted messages.
	 */
	public short[] stringIndexMap = { 62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 74, 75, 77, 78, 79, 80, 82, 81, 83,
			84, 85, 87, 88, 89, 100, 105, 106, 116, 117 };
	/**
	 * Countdown per message slot: slots 0 to 3 are the scrolling messages at the top left and slot
	 * 4 is the centre panel; messageTypes holds the type shown in the same slot.
	 */
	public static byte[] messageTimers = new byte[5];
	public static short[] messageTypes = new short[5];
	/**
	 * Text colour of scrolling slots 0 to 3.
	 */
	public static int[] messageColors = { 0xFF0000, 0xFFFFFF, 0x00FF00, 0xFFFF00 };
	/**
	 * True while any scrolling slot may still be counting; renderWorld recomputes it every frame.
	 */
	public static boolean messagesActive = false;
	/**
	 * 1 after loadFlags finds a locked stage, 0 when none is or once the last stage is finished;
	 * the main menu draws item 1 in the highlight colour while it is 1.
	 */
	public static byte hasSavedProgress;
	/**
	 * Tile columns and rows currently held in the off-screen cache; renderMap compares them with
	 * the visible range to find what scrolled in.
	 */
	public int lastTileStartX;
	public int lastTileEndX;
	public int lastTileStartY;
	public int lastTileEndY;
	/**
	 * Forces renderMap to redraw the whole visible tile range, set when a stage starts.
	 */
	public static boolean redrawAll;
	/**
	 * Tile cache of bufferWidth by bufferHeight pixels that wraps in both directions, so scrolling
	 * only redraws newly exposed rows and columns.
	 */
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	/**
	 * Set while the canvas is hidden; the loop then yields instead of updating.
	 */
	public boolean paused = false;
	/**
	 * Cleared by the quit confirmations; run() then leaves its loop and saves before exiting.
	 */
	private boolean running = true;
	public long lastFrameTime;
	/**
	 * Keys active this frame; consumeKey clears bits as screens act on them, so one press is
	 * handled once.
	 */
	public static int keyState = 0;
	/**
	 * Written by the key callbacks between frames and folded into keyState by mergeKeys.
	 */
	public static int pressedKeys = 0;
	public static int releasedKeys = 0;
	/**
	 * OR'ed into keyState on every merge.
	 */
	public static int heldKeys = 0;
	/**
	 * Whether playSound does anything; written to the SOUND store when toggled from a menu.
	 */
	public static boolean soundOn;
	/**
	 * Eleven clip slots, each filled by loadSound on first play.
	 */
	public static AudioClip[] sounds = null;
	/**
	 * Total stages over all worlds; the score tables hold 10 rows per stage.
	 */
	public static byte stageCount;
	/**
	 * Per-world tables read from /config; worldCounts.length is the number of worlds, and each
	 * world's inner arrays below have one entry per stage.
	 */
	public static short[] worldCounts;
	public static short[][] worldStageIds;
	public static String[][] stageResourcePaths;
	/**
	 * 1 for each stage the player may start, 0 otherwise, stored flattened in the FLAG store.
	 */
	public static byte[][] stageCleared;
	public static short[] worldNameIds;
	public static short[] worldDescriptionIds;
	public static short[][] stageMenuIds;
	/**
	 * Text tables split on '~' from /config; screens pick entries by fixed indices.
	 */
	public static String[] strings;
	public static String[] titles;
	/**
	 * Per prototype: [0] flags, [1] sprite sheet, [2] animation state, [3] to [6] box offsets, and
	 * the rest default attributes, used by readSprite for every field a record leaves out.
	 */
	public static short[][] protoTable;
	public static Image tileSheet;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Tile edge in pixels; it must be a power of two because tileShift is found by doubling until
	 * equal.
	 */
	public static int tileSize;
	public static int tileShift;
	public static int tilesPerRow;
	/**
	 * Size of the tile cache: the view plus two tiles, rounded down to a multiple of the tile
	 * size.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * One byte per map cell, row by row; -1 marks an empty cell that is drawn black.
	 */
	public static byte[] mapTileIndex;
	/**
	 * Stream kept open across several advanceLoading calls, first for the stage file and then for
	 * /common.
	 */
	public static InputStream resourceStream;
	public static DataInputStream dataStream;
	/**
	 * Loading percentage shown on screen and also the step selector inside advanceLoading; 100
	 * means done.
	 */
	public static int loadProgress = 0;
	/**
	 * Item counter for the loading steps that handle one sprite sheet or one image per call.
	 */
	public static int loadIndex = 0;
	/**
	 * Interface image for the in-game HUD; loadImages keeps it and menuBackground from being
	 * loaded at the same time.
	 */
	public static Image uiSheet;
	public static Image menuBackground;
	/**
	 * Particle count for snow; the position and motion arrays below are shared with rain, which
	 * uses only its first rainCount entries.
	 */
	public static int snowCount = 120;
	private int[] snowX = new int[snowCount];
	private int[] snowY = new int[snowCount];
	private int[] snowSpeed = new int[snowCount];
	private int[] snowDrift = new int[snowCount];
	private byte[] snowKind = new byte[snowCount];
	/**
	 * Current wind sign for snow and the frames left until the next gust.
	 */
	private int windDirection;
	private int gustTimer;
	/**
	 * Whether each weather effect's particles are currently laid out for it.
	 */
	private boolean snowReady = false;
	private boolean rainReady = false;
	/**
	 * When false, weather particles are drawn without moving.
	 */
	public static boolean animate = true;
	/**
	 * Rain tuning: base and spread of per-drop values and the minimum frames between gusts.
	 */
	public int rainBaseY = 10;
	public int rainSpeed = 3;
	public int gustPeriod = 20;
	public static int rainCount = 20;

	static {
		// A large bold font is requested once here and the result is dropped.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * Puts up the logo screen with a 20-frame countdown, restores the sound choice, then loads the
	 * font strips, /config (which also fills the score tables and unlock flags) and /proto, and
	 * lays out the weather particles. Any exception in that chain is swallowed, so a missing
	 * resource leaves the later fields null and shows up only when they are used.
	 */
	public Effects() {
		// The returned value is not used.
		Runtime.getRuntime().totalMemory();
		setFullScreenMode(true);

		screenState = SCREEN_LOGO;
		scrollOffset = 20;
		// Record 1 of SOUND holds one byte, 1 for on; with no stored choice sound starts on.
		byte[] soundRecord = readRecord("SOUND", 1);
		if (soundRecord == null) {
			soundOn = true;
		} else {
			soundOn = soundRecord[0] == 1;
		}

		try {
			fontImage = Image.createImage("/zts.png");
			fontImageLarge = Image.createImage("/ztl.png");

			// loadConfig calls loadScores and loadFlags after reading the stage counts they are
			// sized by.
			loadConfig();
			loadProto();

			// a null target only sets up the particles
			drawRain(null);
			// drawRain ran first, so after this call snowReady is set and rainReady cleared; rain
			// lays itself out again on its first drawn frame.
			drawSnow(null);

			// Shown on the logo screen; finishStage later replaces it with the splash image.
			splashImage = Image.createImage("/logo.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the in-game menu over the paused game with its first option selected; the bottom text
	 * lines come from titles at the index held in Level.levelInfo.attrs[10].
	 */
	public final void showStageMenu() {
		screenState = SCREEN_GAME_MENU;
		cursor = 0;
		menuOpen = false;
		menuItems = splitString(titles[Level.levelInfo.attrs[10]], "#");
		Level.setHudFlag(0, 2);
	}

	/**
	 * Leaves a stage: drops the stage's images and tables, brings back the menu images, then picks
	 * the next screen. A win tallies the score and goes to level-complete, or to the end screen
	 * after the last stage of the last world; a loss restarts loading when retry is set and
	 * otherwise returns to the current world's briefing.
	 */
	public static final void finishStage(boolean completeWasSuccessful, boolean retry) {
		isRetry = retry;
		Level.unload();

		// Releasing these before loadImages keeps stage graphics and menu graphics from being in
		// memory together.
		tileSheet = null;
		offscreenImage = null;
		offscreenGraphics = null;
		mapTileIndex = null;
		frameData = null;
		pixelBuffer = null;

		// Menu mode: loads the menu background and splash image and drops the interface sheet and
		// status bar.
		loadImages(false);

		if (completeWasSuccessful) {
			Level.tallyScore();
			cursor = 0;

			// Last stage of the last world: the end screen lists the '#'-separated strings[98],
			// and clearing hasSavedProgress drops the main-menu highlight.
			if (stageIndex == worldStageIds[levelIndex].length - 1
					&& levelIndex == worldCounts.length - 1) {
				screenState = SCREEN_END;
				menuItems = splitString(strings[98], "#");
				hasSavedProgress = 0;
			} else {
				screenState = SCREEN_LEVEL_COMPLETE;
			}
		} else {
			if (retry) {
				// The loading case reset loadProgress to 0 when the stage first finished loading,
				// so this restarts loading from its first step with isRetry set.
				screenState = SCREEN_LOADING_PROGRESS;
			} else {
				showWorldMenu();
			}
		}
	}

	/**
	 * Goes to the briefing for levelIndex from its first line; the text is that world's
	 * description split on '#'.
	 */
	public static final void showWorldMenu() {
		screenState = SCREEN_BRIEFING;
		scrollOffset = 0;
		menuItems = splitString(titles[worldDescriptionIds[levelIndex]], "#");
	}

	/**
	 * One frame of logic: fold the key events into keyState, then act on the keys for the current
	 * screen. Screens test keys in a fixed order and each consumeKey clears what it matched, so
	 * one press triggers one action. Any exception inside a frame is dropped and the next frame
	 * runs normally.
	 */
	public final void update() {
		if (++frameCounter > 10000) {
			frameCounter = 0;
		}

		// Must come before mergeKeys: marking fire and the soft keys released makes them last only
		// this frame.
		pollKeys();

		try {
			mergeKeys();

			switch (screenState) {
			case SCREEN_WORLD_SELECT:
				if (consumeKey(KEY_SELECT, true)) {
					stageIndex = 0;
					showWorldMenu();
				} else if (consumeKey(KEY_SOFT_LEFT, true)) {
					cursor = 0;
					screenState = SCREEN_MAIN_MENU;
				} else if (consumeKey(KEY_LEFT | KEY_4, true)
						|| consumeKey(KEY_UP | KEY_2, true)) {
					// Stepping back from world 0 wraps to the highest reachable world, the smaller
					// of maxLevelIndex and the last world; maxLevelIndex can pass the last world
					// after the unlock sequence.
					if (--levelIndex < 0) {
						levelIndex = maxLevelIndex < worldNameIds.length - 1 ? maxLevelIndex
								: (byte) (worldNameIds.length - 1);
					}
				} else if (consumeKey(KEY_RIGHT | KEY_6, true)
						|| consumeKey(KEY_DOWN | KEY_8, true)) {
					// Forward stops at maxLevelIndex or the last world and then wraps to 0; with
					// maxLevelIndex 1 the cycle is 0, 1, 0.
					if (levelIndex != maxLevelIndex && levelIndex < worldNameIds.length - 1) {
						levelIndex++;
					} else {
						levelIndex = 0;
					}
				}
				break;

			case SCREEN_HELP:
			case SCREEN_CREDITS:
				if (consumeKey(KEY_SOFT_LEFT, true)) {
					screenState = SCREEN_MAIN_MENU;
				}

				// Credits have pages 0 to 4; from the about page (-1) down moves to page 0.
				if (screenState == SCREEN_CREDITS && consumeKey(KEY_DOWN | KEY_8, true)
						&& scrollOffset < 4) {
					scrollOffset++;
				}
				break;

			case SCREEN_SCORES:
				// -2 means the tables were opened from the main menu: left and right step through
				// every stage's table, crossing into the previous or next world and wrapping
				// between the last stage of the last world and the first stage.
				if (slotCursor == -2) {
					if (consumeKey(KEY_SOFT_LEFT, true)) {
						screenState = SCREEN_MAIN_MENU;
						break;
					}

					if (consumeKey(KEY_LEFT | KEY_4, true)) {
						if (stageIndex > 0) {
							stageIndex--;
						} else if (levelIndex > 0) {
							levelIndex--;
							stageIndex = (byte) (worldStageIds[levelIndex].length - 1);
						} else {
							levelIndex = (byte) (worldCounts.length - 1);
							stageIndex = (byte) (worldStageIds[levelIndex].length - 1);
						}
					} else if (consumeKey(KEY_RIGHT | KEY_6, true)) {
						if (stageIndex < worldStageIds[levelIndex].length - 1) {
							stageIndex++;
						} else if (levelIndex < worldCounts.length - 1) {
							levelIndex++;
							stageIndex = 0;
						} else {
							levelIndex = 0;
							stageIndex = 0;
						}
					}
					break;
				}

				// Reached after a finished stage: confirm moves to the next stage, unlocks it,
				// raises the reachable maximum and saves the flags; after the last stage of the
				// last world it returns to the main menu.
				if (consumeKey(KEY_SELECT, true)) {
					slotCursor = -2;

					// Next stage, or the first stage of the next world; levelIndex can become
					// equal to the world count, which the check below catches.
					if (stageIndex < worldStageIds[levelIndex].length - 1) {
						stageIndex++;
					} else {
						levelIndex++;
						stageIndex = 0;
					}
					if (levelIndex >= worldCounts.length) {
						screenState = SCREEN_MAIN_MENU;
						playSound(2, 1);
						levelIndex = 0;
					} else {
						showWorldMenu();

						// Marks the stage playable, and maxLevelIndex and maxStageIndex follow so
						// the briefing lets the player pick it.
						stageCleared[levelIndex][stageIndex] = 1;
						if (maxLevelIndex < levelIndex) {
							maxLevelIndex = levelIndex;
							maxStageIndex = 0;
						} else if (maxLevelIndex == levelIndex && maxStageIndex < stageIndex) {
							maxStageIndex = stageIndex;
						}
					}
					saveFlags();
				}
				break;

			case SCREEN_BRIEFING:
				// Starts loading this stage as a fresh attempt; loadProgress is 0 here, so
				// advanceLoading begins at its first step.
				if (consumeKey(KEY_SELECT, true)) {
					screenState = SCREEN_LOADING_PROGRESS;
					scrollOffset = 0;
					isRetry = false;
					stopSound(2);
				} else if (consumeKey(KEY_SOFT_LEFT, true)) {
					screenState = SCREEN_WORLD_SELECT;
					levelIndex = 0;
				} else if (consumeKey(KEY_LEFT | KEY_4, true)) {
					// Back from stage 0 wraps to the last playable stage: maxStageIndex in the
					// frontier world, the world's last stage anywhere else.
					if (--stageIndex < 0) {
						if (levelIndex == maxLevelIndex) {
							stageIndex = maxStageIndex;
						} else {
							stageIndex = (byte) (stageMenuIds[levelIndex].length - 1);
						}
					}
				} else if (consumeKey(KEY_RIGHT | KEY_6, true)) {
					// Forward wraps to 0 past the same limit.
					if (levelIndex == maxLevelIndex) {
						if (++stageIndex > maxStageIndex) {
							stageIndex = 0;
						}
					} else if (++stageIndex > stageMenuIds[levelIndex].length - 1) {
						stageIndex = 0;
					}
				} else if (consumeKey(KEY_DOWN | KEY_8, true)) {
					// Paging moves by pageSize lines and stops when the next page would start past
					// the last line.
					if (scrollOffset + pageSize <= menuItems.length - 1) {
						scrollOffset += pageSize;
					}
				} else if (consumeKey(KEY_UP | KEY_2, true) && scrollOffset >= pageSize) {
					scrollOffset -= pageSize;
				}
				break;

			case SCREEN_LOADING_PROGRESS:
				// One loading step per frame, so the loading screen repaints between steps.
				advanceLoading(levelIndex, stageIndex, isRetry);

				// When loading ends: one Level.update to settle the first state, a full tile-cache
				// redraw, and every message slot cleared so nothing from the last stage carries
				// over.
				if (loadProgress == 100) {
					loadProgress = 0;
					Level.update();
					redrawAll = true;

					messagesActive = false;
					for (int s = 0; s < 5; s++) {
						messageTimers[s] = 0;
					}

					screenState = SCREEN_GAME;
				}
				break;

			case SCREEN_GAME:
				Level.update();
				// Counts play time in wall-clock seconds, independent of the frame rate.
				updateTimer();

				if (consumeKey(KEY_SOFT_RIGHT, true)) {
					showStageMenu();
				}
				break;

			case SCREEN_LEVEL_COMPLETE:
				if (consumeKey(KEY_SELECT, true)) {
					// Rank in this stage's table or -1; the score is already in the table here,
					// and the name follows on the next screen.
					slotCursor = insertScore(Level.stats[0], levelIndex, stageIndex);
					cursor = 0;

					// Only a ranked score with scoring enabled asks for a name; otherwise the
					// lines below skip straight on.
					if (slotCursor != -1 && !Level.scoreDisabled) {
						screenState = SCREEN_ENTER_NAME;
						break;
					}
					// no new record: go straight to the score table, already confirmed
					screenState = SCREEN_SCORES;
					// The nested update() merges this mask into keyState, so the scores case sees
					// confirm at once with slotCursor not -2, moves on to the next stage's
					// briefing and saves the flags, all in this frame.
					pressedKeys = KEY_SELECT;
					update();
				}
				break;

			case SCREEN_ENTER_NAME:
				if (consumeKey(KEY_SELECT, true)) {
					// Writes the three letters into the rank insertScore returned, then saves both
					// score records.
					setScoreName(levelIndex, stageIndex, slotCursor, nameLetters);
					saveScores();
					screenState = SCREEN_SCORES;
					cursor = 0;
				} else if (consumeKey(KEY_LEFT | KEY_4, true)) {
					if (cursor > 0) {
						cursor--;
					}
				} else if (consumeKey(KEY_RIGHT | KEY_6, true)) {
					if (cursor < 2) {
						cursor++;
					}
				} else if (consumeKey(KEY_UP | KEY_2, true)) {
					// Up steps back a letter and down steps forward, both wrapping between 'A' and
					// 'Z'.
					char letter = (char) ((char) nameLetters[cursor] - 1);
					if (letter < 'A') {
						letter = 'Z';
					}
					nameLetters[cursor] = (byte) letter;
				} else if (consumeKey(KEY_DOWN | KEY_8, true)) {
					char letter = (char) ((char) nameLetters[cursor] + 1);
					if (letter > 'Z') {
						letter = 'A';
					}
					nameLetters[cursor] = (byte) letter;
				}
				break;

			case SCREEN_GAME_MENU:
				// menuOpen is the quit confirmation: the left soft key cancels it and confirm
				// stops the loop, after which run() saves and exits.
				if (menuOpen) {
					if (consumeKey(KEY_SOFT_LEFT, true)) {
						menuOpen = false;
					} else if (consumeKey(KEY_SELECT, true)) {
						running = false;
					}
					break;
				}

				// Gets the raw key mask before any consumeKey call, so the unlock sequences see
				// every key.
				updateAchievements(keyState);

				if (consumeKey(KEY_SELECT, true)) {
					// Options in order: resume, restart the stage, quit to the main menu, toggle
					// sound, quit the application.
					switch (cursor) {
					case 0:
						screenState = SCREEN_GAME;
						Level.setHudFlag(1, 7);
						break;
					case 1:
						// Restart: endLevel, then finishStage with retry set, which goes to the
						// loading screen.
						Level.endLevel(null, 0);
						finishStage(false, true);
						break;
					case 2:
						// finishStage selects the briefing screen, so the main menu is set
						// afterwards to override it.
						Level.endLevel(null, 0);
						finishStage(false, false);
						cursor = 0;
						screenState = SCREEN_MAIN_MENU;
						playSound(2, 1);
						break;
					case 3:
						soundOn = !soundOn;
						saveSound(soundOn);
						break;
					case 4:
						menuOpen = true;
						break;
					default:
						break;
					}
				} else if (consumeKey(KEY_SOFT_LEFT, true)) {
					screenState = SCREEN_GAME;
					Level.setHudFlag(1, 7);
				} else if (consumeKey(KEY_LEFT | KEY_4, true)
						|| consumeKey(KEY_UP | KEY_2, true)) {
					// The cursor wraps over the five options, 0 to 4.
					if (--cursor < 0) {
						cursor = 4;
					}
				} else if ((consumeKey(KEY_RIGHT | KEY_6, true)
						|| consumeKey(KEY_DOWN | KEY_8, true)) && ++cursor > 4) {
					cursor = 0;
				}

				// Keys the menu did not consume are dropped so they don't carry into the next
				// frame.
				keyState = 0;
				break;

			case SCREEN_END:
				if (consumeKey(KEY_SELECT, true)) {
					// The end screen leads on to the normal level-complete screen, so the final
					// stage's score is still recorded.
					screenState = SCREEN_LEVEL_COMPLETE;
				}
				break;

			case SCREEN_LOGO:
				// About 20 frames, or until confirm; each logo or legal screen reloads
				// scrollOffset with its own count.
				if (--scrollOffset > 0 && !consumeKey(KEY_SELECT, true)) {
					break;
				}

				// Loads the menu image set; the briefing screen it selects is overridden just
				// below.
				finishStage(false, false);
				scrollOffset = 20;
				screenState = SCREEN_LEGAL_1;
				break;

			case SCREEN_LEGAL_1:
				if (--scrollOffset > 0 && !consumeKey(KEY_SELECT, true)) {
					break;
				}

				scrollOffset = 20;
				screenState = SCREEN_LEGAL_2;
				break;

			case SCREEN_LEGAL_2:
				if (--scrollOffset > 0 && !consumeKey(KEY_SELECT, true)) {
					break;
				}
				scrollOffset = 0;
				screenState = SCREEN_LEGAL_DONE;
				break;

			case SCREEN_LEGAL_DONE:
				// Resets loading so the first stage load starts at step 0.
				loadProgress = 0;
				screenState = SCREEN_SOUND_PREFPOPUP;
				break;

			case SCREEN_PRESS_KEY:
				if (consumeAnyKey()) {
					menuOpen = false;
					cursor = 0;
					screenState = SCREEN_MAIN_MENU;
				}
				break;

			case SCREEN_MAIN_MENU:
				if (menuOpen) {
					if (consumeKey(KEY_SOFT_LEFT, true)) {
						menuOpen = false;
					} else if (consumeKey(KEY_SELECT, true)) {
						running = false;
					}
					break;
				}

				// Gets the raw key mask before any key is consumed.
				updateAchievements(keyState);

				if (consumeKey(KEY_SELECT, true)) {
					// Cursor 0 opens world select, 3 help, 4 scores and 7 credits; 2 toggles sound
					// and 8 asks to quit, both staying on this menu.
					playSound(9, 1);
					// menu positions match the screen they open
					screenState = (byte) cursor;

					if (screenState == 2) {
						soundOn = !soundOn;
						saveSound(soundOn);
						stopSound(2);
						screenState = SCREEN_MAIN_MENU;
					} else if (screenState == 8) {
						menuOpen = true;
						screenState = SCREEN_MAIN_MENU;
					} else if (screenState == SCREEN_SCORES || screenState == SCREEN_WORLD_SELECT
							|| screenState == 1) {
						// Browsing starts at the first stage's table with no rank highlighted; -2
						// selects the browsing keys on the scores screen.
						levelIndex = 0;
						stageIndex = 0;
						slotCursor = -2;
					} else if (screenState == SCREEN_CREDITS) {
						// Credits open on the about page.
						scrollOffset = -1;
					}
				} else if (consumeKey(KEY_LEFT | KEY_4, true)
						|| consumeKey(KEY_UP | KEY_2, true)) {
					playSound(8, 1);
					// Moving back skips position 1 and jumps from 6 to 4, wrapping from 0 to 8, so
					// the reachable positions are 0, 2, 3, 4, 7 and 8; up from 7 goes to 6 and
					// then 4.
					cursor--;
					if (cursor == 1) {
						cursor--;
					}
					if (cursor == 6) {
						cursor = 4;
					}
					if (cursor < 0) {
						cursor = menuIds.length - 1;
					}
				} else if (consumeKey(KEY_RIGHT | KEY_6, true)
						|| consumeKey(KEY_DOWN | KEY_8, true)) {
					playSound(8, 1);
					// Moving forward skips 1 and jumps from 5 to 7, wrapping past 8 to 0; down
					// from 4 goes to 5 and then 7.
					cursor++;
					if (cursor == 1) {
						cursor++;
					}
					if (cursor == 5) {
						cursor = 7;
					}
					if (cursor >= menuIds.length) {
						cursor = 0;
					}
				}
				keyState = 0;
				break;

			case SCREEN_SOUND_PREFPOPUP:
				// The left soft key turns sound off and confirm turns it on and plays a sound; the
				// choice is not written to the SOUND store here.
				if (consumeKey(KEY_SOFT_LEFT, true)) {
					soundOn = false;
					screenState = SCREEN_PRESS_KEY;
				}
				if (consumeKey(KEY_SELECT, true)) {
					soundOn = true;
					playSound(2, 1);
					screenState = SCREEN_PRESS_KEY;
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a panel of any height from uiSheet strips drawn at x 0, with the clip choosing the
	 * horizontal span: an 8-pixel top edge, (height - 6) / 2 rows of a 2-pixel middle slice, then
	 * a 3-pixel bottom edge. For height 22 that is 8 middle rows covering y + 3 to y + 18 and the
	 * bottom edge from y + 19.
	 */
	public static final void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y - 5, width, 8);
		g.drawImage(uiSheet, 0, y, Graphics.TOP | Graphics.LEFT);

		int rowY = y + 3;
		int rows = height - 6 >> 1;
		for (int i = 0; i < rows; i++) {
			g.setClip(x, rowY, width, 2);
			g.drawImage(uiSheet, 0, rowY - 3, Graphics.TOP | Graphics.LEFT);
			rowY += 2;
		}

		g.setClip(x, rowY, width, 3);
		g.drawImage(uiSheet, 0, rowY - 5, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Repaints one part of the status-bar image: type 0 its frame, 1 a meter, 2 a digit panel, 3 a
	 * slot icon with its meter; for meters val packs the value in its high 16 bits and the maximum
	 * in its low 16. Every call ends with Level.setHudFlag(1, 7), and hudFlags[7] is what makes
	 * renderWorld copy hudBar to the screen.
	 */
	public static final void drawHudItem(int type, int slot, int val) {
		switch (type) {
		case 0:
			drawPanel(hudGraphics, 34, 0, 142, 22);
			hudGraphics.setClip(0, 0, 176, 22);
			hudGraphics.setColor(0xFFFFFF);
			drawArrowHead(hudGraphics, 171, 18, 4, 3);
			break;

		case 1:
			// Meters sit 23 pixels apart starting at x 91.
			drawVerticalMeter(hudGraphics, 91 + slot * 23, 2, val >> 16, val & 0xffff);
			break;

		case 2:
			// Slot 2 uses the panel at x 34, any other slot the one at x 54; val picks a 7-pixel
			// digit cell by shifting the strip left.
			if (slot == 2) {
				drawPanel(hudGraphics, 34, 0, 20, 22);
				hudGraphics.setClip(34, 5, 12, 13);
				hudGraphics.drawImage(uiSheet, 35, -38, Graphics.TOP | Graphics.LEFT);
				hudGraphics.setClip(46, 13, 7, 5);
				hudGraphics.drawImage(uiSheet, 46 - val * 7 - 34, 5, Graphics.TOP | Graphics.LEFT);
				break;
			}

			drawPanel(hudGraphics, 54, 0, 20, 22);
			hudGraphics.setClip(54, 5, 10, 13);
			hudGraphics.drawImage(uiSheet, 42, -38, Graphics.TOP | Graphics.LEFT);
			hudGraphics.setClip(66, 13, 7, 5);
			hudGraphics.drawImage(uiSheet, 66 - val * 7 - 70 - 34, 5, Graphics.TOP | Graphics.LEFT);
			break;

		case 3: {
			int slotX = 75 + slot * 23;

			hudGraphics.setClip(slotX, 1, 15, 18);
			// A value of zero or less shows the slot's empty icon.
			if (val >> 16 <= 0) {
				hudGraphics.drawImage(uiSheet, slotX - 94, -12, Graphics.TOP | Graphics.LEFT);
				drawVerticalMeter(hudGraphics, 91 + slot * 23, 2, val >> 16, val & 0xffff);
				break;
			}

			hudGraphics.drawImage(uiSheet, slotX - 34 - slot * 15, -12, Graphics.TOP | Graphics.LEFT);
			drawVerticalMeter(hudGraphics, 91 + slot * 23, 2, val >> 16, val & 0xffff);
			break;
		}

		default:
			break;
		}

		Level.setHudFlag(1, 7);
	}

	/**
	 * Draws the current screen; the clip is reset first because the drawing helpers leave narrow
	 * clips behind.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);

		switch (screenState) {
		case SCREEN_WORLD_SELECT:
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawText(g, titles[worldNameIds[levelIndex]], 88, textBaseY, Graphics.TOP | Graphics.HCENTER,
					(byte) 1, 0);
			drawSideArrows(g, 88, 185, 150 + (frameCounter & 1) * 4, 0xFFFFFF, 3);
			drawNavHints(g, true, true, 0);
			return;

		case SCREEN_HELP:
			drawDialog(g, strings[39], false);
			drawText(g, strings[40], 88, 30, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[41], 88, 42, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawText(g, strings[42], 88, 54, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[43], 88, 66, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawText(g, strings[44], 88, 78, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[45], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawText(g, strings[46], 88, 102, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[47], 88, 114, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawText(g, strings[48], 88, 126, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[49], 88, 138, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawText(g, strings[113], 88, 150, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
			drawText(g, strings[114], 88, 162, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			drawNavHints(g, true, false, 1);
			return;

		case SCREEN_SCORES: {
			drawDialog(g, strings[menuIds[4]], false);

			// Flattens world and stage into one index, the stage plus the stage counts of all
			// earlier worlds, each stage owning 10 rows; with 4 stages in world 0, world 1 stage 2
			// is index 6 and uses rows 60 to 69.
			int stage = stageIndex;
			for (int i = 0; i < levelIndex; i++) {
				stage += worldStageIds[i].length;
			}
			int first = stage * 10;

			int y = 40;
			for (int row = 0; row < 10; row++) {
				int color;
				// The new rank blinks: highlighted while bit 2 of frameCounter is clear.
				if (slotCursor == row && (frameCounter & 4) == 0) {
					color = 1;
				} else {
					color = 0;
				}

				// Row number 10 is built from its two digits.
				if (row > 8) {
					drawText(g, (row + 1) / 10 + "" + (row + 1) % 10, 35, y, Graphics.TOP | Graphics.LEFT,
							(byte) 1, color);
				} else {
					drawText(g, row + 1 + "", 35, y, Graphics.TOP | Graphics.LEFT, (byte) 1, color);
				}
				drawText(g, new String(scoreNames[row + first]), 65, y, Graphics.TOP | Graphics.LEFT, (byte) 1,
						color);
				drawText(g, scores[row + first] + "", 145, y, Graphics.TOP | Graphics.RIGHT, (byte) 1, color);
				y += 16;
			}

			// After a finished stage only the confirm label shows; while browsing, the back label
			// and the left and right arrows.
			if (slotCursor != -2) {
				drawNavHints(g, false, true, 1);
			} else {
				drawNavHints(g, true, false, 1);
				drawSideArrows(g, 88, 25, 150, 0xFFFFFF, 3);
			}

			drawText(g, titles[worldNameIds[levelIndex]] + ": " + strings[26] + " " + (stageIndex + 1), 88, 22,
					Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
			return;
		}

		case SCREEN_CREDITS:
			drawDialog(g, strings[menuIds[7]], false);

			g.setClip(0, 0, 176, 220);
			g.setFont(boldFont);

			// About page; it also replaces '&' with an accented e in strings 133 and 11 each time
			// it is drawn.
			if (scrollOffset == -1) {
				g.setColor(0x00FCFF);
				g.drawString(strings[124], 88, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings[119] + " " + CMIDlet.midlet.getAppProperty("MIDlet-Version"), 88, 60,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings[123], 88, 80, Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings[109], 88, 120, Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings[110], 88, 140, Graphics.TOP | Graphics.HCENTER);
				g.drawString(strings[111], 88, 160, Graphics.TOP | Graphics.HCENTER);
				strings[133] = strings[133].replace('&', '\u00e9');
				strings[11] = strings[11].replace('&', '\u00e9');
			} else {
				// Each page shows two headings with their names, page p covering rows 2p and 2p +
				// 1 and capped at 12; page 4 adds one more heading with a single name below them.
				int start = scrollOffset * 2;
				int end;
				if ((end = start + 2) > 12) {
					end = 12;
				}

				int y = 30;
				for (int i = start; i < end; i++) {
					g.setColor(0x00FCFF);
					g.drawString(strings[i + 1], 88, y, Graphics.TOP | Graphics.HCENTER);
					y += 20;
					g.setColor(0xFFFFFF);
					for (int j = 0; j < creditNames[i].length; j++) {
						g.drawString(creditNames[i][j], 88, y, Graphics.TOP | Graphics.HCENTER);
						y += 18;
					}
					y += 6;
				}

				if (scrollOffset == 4) {
					g.setColor(0x00FCFF);
					g.drawString(strings[133], 88, 120, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xFFFFFF);
					g.drawString("Cameron Frost", 88, 138, Graphics.TOP | Graphics.HCENTER);
				}
			}

			g.setClip(0, 0, 176, 220);
			g.setColor(0xFFFFFF);

			// The down arrow shows while later pages remain.
			if (scrollOffset < 4) {
				drawArrowHead(g, 88, 200, 4, 3);
			}

			drawNavHints(g, true, false, 1);
			break;

		case SCREEN_BRIEFING: {
			drawDialog(g, titles[worldNameIds[levelIndex]], true);

			int end;
			// Shows up to pageSize lines from scrollOffset, 13 pixels apart, with up and down
			// arrows when lines lie above or below.
			if ((end = scrollOffset + pageSize) > menuItems.length) {
				end = menuItems.length;
			}

			for (int i = scrollOffset; i < end; i++) {
				drawText(g, menuItems[i], 15, (i - scrollOffset) * 13 + 30, Graphics.TOP | Graphics.LEFT,
						(byte) 0, 0);
			}

			g.setClip(0, 0, 176, 220);
			g.setColor(0xFFFFFF);
			if (scrollOffset > 0) {
				drawArrowHead(g, 88, 18, 4, 0);
			}

			if (end != menuItems.length) {
				drawArrowHead(g, 88, 165, 4, 3);
			}

			drawText(g, strings[26] + " " + (stageIndex + 1), 88, 193, Graphics.TOP | Graphics.HCENTER,
					(byte) 0, 0);

			drawSideArrows(g, 88, 195, 80 + (frameCounter & 1) * 4, 0xFFFFFF, 3);

			drawNavHints(g, true, true, 1);
			return;
		}

		case SCREEN_LOADING_PROGRESS:
			fillScreen(g, 0, false);

			drawText(g, titles[worldNameIds[levelIndex]], 88, 30, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			drawText(g, strings[26] + " " + (stageIndex + 1), 88, 50, Graphics.TOP | Graphics.HCENTER,
					(byte) 1, 0);
			drawText(g, strings[27] + "...", 88, 110, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);

			g.setClip(0, 0, 176, 220);
			g.setColor(0x67819A);
			// The bar is loadProgress pixels wide, so it reaches 100 pixels when loading ends.
			g.fillRect(46, 140, loadProgress, 5);
			g.setFont(smallFont);
			g.drawString(loadProgress + "%", 22, 135, Graphics.TOP | Graphics.LEFT);
			return;

		case SCREEN_GAME:
			renderGame(g);
			return;

		case SCREEN_LEVEL_COMPLETE:
			drawDialog(g, strings[29], false);

			drawText(g, strings[30], 22, 27, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			drawText(g, strings[31], 22, 42, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			drawText(g, strings[77], 22, 103, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			drawText(g, strings[32], 22, 125, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
			drawText(g, strings[91] + ": ", 22, 180, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

			drawText(g, strings[33], 25, 64, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
			drawText(g, strings[34], 25, 76, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
			drawText(g, strings[35], 25, 88, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
			drawText(g, strings[36], 25, 146, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
			drawText(g, strings[37], 25, 159, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);

			// Labels on the left, right-aligned values on the right; stats[1] is shown as minutes
			// and seconds.
			drawText(g, formatTime(Level.stats[1]), 154, 27, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[2], 154, 42, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[8], 154, 103, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[0], 154, 180, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			// This value is stats[2] minus stats[3] and stats[4], the two values listed under it.
			drawText(g, "" + (Level.stats[2] - Level.stats[3] - Level.stats[4]), 154, 64,
					Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[3], 154, 76, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[4], 154, 88, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[9], 154, 146, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
			drawText(g, "" + Level.stats[10], 154, 159, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);

			g.setClip(0, 0, 176, 220);
			g.setColor(0xFFFFFF);
			g.drawLine(22, 55, 155, 55);
			g.drawLine(22, 138, 155, 138);

			drawNavHints(g, false, true, 1);
			return;

		case SCREEN_ENTER_NAME: {
			drawDialog(g, strings[92], false);
			drawText(g, strings[93], 88, 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			drawText(g, strings[94] + " " + (slotCursor + 1), 88, 60, Graphics.TOP | Graphics.HCENTER, (byte) 1,
					0);
			drawText(g, strings[95] + ":", 88, 110, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);

			drawText(g, (char) nameLetters[0] + "", 78, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			drawText(g, (char) nameLetters[1] + "", 88, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			drawText(g, (char) nameLetters[2] + "", 98, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);

			g.setClip(0, 0, 176, 220);
			g.setColor(0xFFFFFF);

			// Letters are centred 10 pixels apart at 78, 88 and 98; the 8-pixel underline starts 5
			// pixels left of the selected one.
			int underline = 73 + cursor * 10;
			g.drawLine(underline, 142, underline + 8, 142);

			drawNavHints(g, false, true, 1);
			return;
		}

		case SCREEN_GAME_MENU: {
			// The paused game is drawn first, and the menu, frame bands and text go on top of it.
			renderGame(g);
			for (int i = 0; i < 5; i++) {
				String menuString = strings[i + 18];
				// Option 3 shows the current sound state after its label.
				if (i == 3) {
					if (soundOn) {
						menuString = menuString + ": " + strings[24];
					} else {
						menuString = menuString + ": " + strings[25];
					}
				}
				int color;
				if (i == cursor) {
					color = 1;
				} else {
					color = 0;
				}

				drawText(g, menuString, 88, 79 + i * 15, Graphics.TOP | Graphics.HCENTER, (byte) 1, color);
			}

			if (menuOpen) {
				drawConfirmDialog(g);
			}

			drawHudFrame(g);

			// Centres the text lines, 14 pixels each, in the bottom band: two lines give (44 - 28)
			// / 2 + 180 = 188, so they sit at 188 and 202.
			int y = (44 - menuItems.length * 14 >> 1) + 220 - 40;
			for (int i = 0; i < menuItems.length; i++) {
				drawText(g, menuItems[i], 88, y, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
				y += 14;
			}
			drawNavHints(g, true, true, 1);
			return;
		}

		case SCREEN_END:
			drawDialog(g, strings[97], false);

			// Blinks with bit 2 of frameCounter.
			if ((frameCounter & 4) == 0) {
				drawText(g, strings[93], 88, 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			}

			for (int i = 0; i < menuItems.length; i++) {
				drawText(g, menuItems[i], 15, 80 + i * 15, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
			}

			drawNavHints(g, false, true, 1);
			return;

		case SCREEN_LOGO:
			fillScreen(g, 0, false);
			g.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			return;

		case SCREEN_LEGAL_1:
		case SCREEN_LEGAL_2: {
			fillScreen(g, 0, false);
			g.setColor(0xFFFFFF);
			g.setFont(boldFont);

			int y = 32;
			int linestart;
			int lineend;

			// The legal text is split across two screens.
			if (screenState == SCREEN_LEGAL_1) {
				linestart = 0;
				lineend = 7;
			} else {
				linestart = 8;
				lineend = 14;
			}

			for (int t = linestart; t <= lineend; t++) {
				g.drawString(legalLines[t], 88, y, Graphics.TOP | Graphics.HCENTER);
				y += 20;
			}
			break;
		}

		case SCREEN_LEGAL_DONE:
			fillScreen(g, 0, false);
			return;

		case SCREEN_PRESS_KEY:
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// The prompt blinks over the splash image.
			if ((frameCounter & 4) == 0) {
				drawText(g, strings[23], 88, textBaseY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
				return;
			}
			break;

		case SCREEN_MAIN_MENU: {
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			String message = strings[menuIds[cursor]];
			int item;
			if ((item = cursor) == 2) {
				if (soundOn) {
					message = message + ": " + strings[24];
				} else {
					message = message + ": " + strings[25];
				}
			}

			// Item 1 is drawn in the highlight colour while hasSavedProgress is 1.
			if (item == 1 && hasSavedProgress == 1) {
				drawText(g, message, 88, textBaseY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 1);
			} else {
				drawText(g, message, 88, textBaseY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
			}

			drawSideArrows(g, 88, 185, 120 + (frameCounter & 1) * 4, 0xFFFFFF, 3);

			if (menuOpen) {
				drawConfirmDialog(g);
				return;
			}
			drawNavHints(g, false, true, 0);
			return;
		}

		case SCREEN_SOUND_PREFPOPUP:
			fillScreen(g, 0, false);
			drawText(g, strings[130], 88, 100, Graphics.TOP | Graphics.HCENTER, (byte) 1, 1);
			drawText(g, strings[56], 2, 210, Graphics.TOP | Graphics.LEFT, (byte) 1, 1);
			drawText(g, strings[55], 174, 210, Graphics.TOP | Graphics.RIGHT, (byte) 1, 1);
			return;

		default:
			break;
		}
	}

	/**
	 * Draws one game frame back to front: tile map, sprites in Level's draw-list order, black
	 * blocker rectangles, the focus bubble, then overlays and HUD in renderWorld;
	 * Level.afterRender runs last.
	 */
	public final void renderGame(Graphics g) {
		hudFlags = Level.getHudFlags();

		cameraX = hudFlags[0];
		cameraY = hudFlags[1];

		renderMap(g);

		// The draw list is a chain of indices through Level.drawListNext, ending at a negative
		// value.
		for (short spriteIndex = Level.drawListHead; spriteIndex >= 0; spriteIndex = Level.drawListNext[spriteIndex]) {
			Sprite sprite = Level.activeSprites[spriteIndex];
			sprite.paint(g);
		}

		g.setClip(0, 0, 176, 198);
		g.setColor(0x000000);

		for (int i = 0; i < Level.blockerCount; i++) {
			short[] bounds = Level.objects[Level.blockerIds[i]].getBounds();
			// Bounds are inclusive corners, hence the + 1 on width and height.
			g.fillRect(bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] - bounds[0] + 1,
					bounds[3] - bounds[1] + 1);
		}

		// The bubble is hidden while the in-game menu covers the view.
		if (Player.bubbleVisible && screenState != SCREEN_GAME_MENU) {
			if (Player.focusTarget != null) {
				drawSprite(g, Player.focusTarget);
			}

			drawSprite(g, Player.focusSprite);
		}

		renderWorld(g);

		Level.afterRender();
	}

	/**
	 * Black bands over the top and bottom 40 pixels, each with a separator line.
	 */
	public final void drawHudFrame(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 40);
		g.fillRect(0, 180, 176, 40);
		g.setColor(0x67819A);
		g.drawLine(0, 38, 176, 38);
		g.drawLine(0, 182, 176, 182);
	}

	/**
	 * Formats seconds as mm:ss with zero padding: 125 gives 02:05 and 59 gives 00:59; 100 minutes
	 * or more just prints more digits.
	 */
	public final String formatTime(int numberSeconds) {
		String timeString = "";
		int wholeMinutes;
		if ((wholeMinutes = numberSeconds / 60) <= 9) {
			timeString += "0";
		}
		timeString += wholeMinutes + ":";
		int wholeSeconds;
		if ((wholeSeconds = numberSeconds % 60) <= 9) {
			timeString += "0";
		}

		timeString += wholeSeconds;

		return timeString;
	}

	/**
	 * Draws a small arrow head of the given size.
	 */
	public static final void drawArrowHead(Graphics g, int x, int y, int radius, int orientation) {
		// radius is the number of columns or rows, each one pixel longer at both ends than the
		// last. Orientation 1 points right with its tip at x, 2 points left, 3 points down with
		// its tip at y, and any other value points up.
		switch (orientation) {
		case 1:
			for (int i = 0; i < radius; i++) {
				g.fillRect(x - i, y - i, 1, 2 * i + 1);
			}
			break;

		case 2:
			for (int i = 0; i < radius; i++) {
				g.fillRect(x + i, y - i, 1, 2 * i + 1);
			}
			break;

		case 3:
			for (int i = 0; i < radius; i++) {
				g.fillRect(x - i, y - i, 2 * i + 1, 1);
			}
			break;

		default:
			for (int i = 0; i < radius; i++) {
				g.fillRect(x - i, y + i, 2 * i + 1, 1);
			}
			break;
		}
	}

	/**
	 * Draws a left-pointing head at x - width / 2 when move bit 1 is set and a right-pointing head
	 * width pixels further on when bit 2 is set, both tips facing outward.
	 */
	public final void drawSideArrows(Graphics g, int x, int y, int width, int color, int move) {
		g.setClip(0, 0, 176, 220);
		g.setColor(color);
		int startx = x - (width >> 1);

		if ((move & 1) != 0) {
			drawArrowHead(g, startx, y, 4, 2);
		}

		if ((move & 2) != 0) {
			drawArrowHead(g, startx + width, y, 4, 1);
		}
	}

	/**
	 * Soft-key labels in the bottom corners, framed with style 0x20; on the in-game menu each
	 * glyph is drawn over a black box.
	 */
	public final void drawNavHints(Graphics g, boolean showLeft, boolean showRight, int color) {
		if (showLeft) {
			if (screenState == SCREEN_GAME_MENU) {
				dimText = true;
			}

			drawText(g, strings[51], 2, 210, Graphics.TOP | Graphics.LEFT, (byte) 32, color);

			if (screenState == SCREEN_GAME_MENU) {
				dimText = false;
			}
		}

		if (showRight) {
			if (screenState == SCREEN_GAME_MENU) {
				dimText = true;
			}

			drawText(g, strings[52], 174, 210, Graphics.TOP | Graphics.RIGHT, (byte) 32, color);

			if (screenState == SCREEN_GAME_MENU) {
				dimText = false;
			}
		}
	}

	/**
	 * Draws text with the bitmap fonts. The low nibble of font selects the
	 * small (0) or large (1) font, 0x10 adds a filled box, 0x20 a frame.
	 */
	public static final void drawText(Graphics g, String text, int x, int y, int align, byte font, int color) {
		// Two passes over at most 39 characters: the first maps each character to a glyph code in
		// indices and sums widths for alignment, the second draws the glyphs left to right. A
		// code's low byte is the glyph; codes from 256 to 511 add two dots above it, and codes
		// above 512 draw it rotated 180 degrees, so an inverted question mark stores 552, which is
		// glyph 40, the '?' glyph turned over.
		if (text == null) {
			return;
		}

		int totalWidth = 0;
		byte style = font;
		byte fontID = (byte) (font & 0xf);

		int i;
		for (i = 0; i < text.length() && i < 39; i++) {
			char ch;
			int index;

			// Letters are case-insensitive, 'a' and 'A' both giving glyph 0; digits take glyphs 26
			// to 35.
			if ((ch = text.charAt(i)) >= 'A' && ch <= 'Z') {
				index = ch - 'A';
			} else if (ch >= 'a' && ch <= 'z') {
				index = ch - 'a';
			} else if (ch >= '0' && ch <= '9') {
				index = 26 + ch - '0';
			} else {
				// Punctuation starts at glyph 36 for '.', then ',' 37, ':' 38, '?' 40, '!' 41, '*'
				// 42 and '&' 43. Any other character becomes 50, a blank 4 pixels wide in the
				// small font and 9 in the large.
				index = 36;
				switch (ch) {
				case '!':
					index += 5;
					break;
				case '&':
					index += 7;
					break;
				case '*':
					index += 6;
					break;
				case ',':
					index++;
					break;
				case '-':
					index = 25;
					break;
				case '.':
					break;
				case '/':
					index = 23;
					break;
				case ':':
					index += 2;
					break;
				case '?':
					index += 4;
					break;
				case '\\':
					index = 24;
					break;
				case '\u00a1':
					index = 553;
					break;
				case '\u00bf':
					index = 552;
					break;
				case '\u00c1':
					index = 0;
					break;
				case '\u00c4':
					index = 256;
					break;
				case '\u00c8':
				case '\u00e8':
					index = 4;
					break;
				case '\u00c9':
					index = 4;
					break;
				case '\u00d3':
					index = 14;
					break;
				case '\u00d6':
					index = 270;
					break;
				case '\u00d9':
				case '\u00f9':
					index = 20;
					break;
				case '\u00da':
				case '\u00fa':
					index = 20;
					break;
				case '\u00dc':
					index = 276;
					break;
				case '\u00e1':
					index = 0;
					break;
				case '\u00e9':
					index = 4;
					break;
				case '\u00f3':
					index = 14;
					break;
				default:
					index = 50;
					break;
				}
			}

			indices[i] = (short) index;
			// Worked width in the small font for "A-1": glyph 0 is 5, '-' is measured as glyph 25,
			// 6, and '1' as glyph 27, 2; each adds 1 for spacing, 16 in all, so centred at x 88
			// the text starts at 80.
			int glyph = index & 0xff;

			if (fontID == 0) {
				if (glyph != 50) {
					totalWidth += glyphOffsetsSmall[glyph + 1] - glyphOffsetsSmall[glyph];
				} else {
					totalWidth += 4;
				}
			} else if (fontID == 1) {
				if (glyph != 50) {
					totalWidth += glyphOffsetsLarge[glyph + 1] - glyphOffsetsLarge[glyph];
				} else {
					totalWidth += 9;
				}
			}

			totalWidth++;

			// characters drawn with extra strokes keep their code
			switch (ch) {
			case '-':
			case '/':
			case '\\':
			case '\u00c1':
			case '\u00c8':
			case '\u00c9':
			case '\u00d3':
			case '\u00d9':
			case '\u00da':
			case '\u00e1':
			case '\u00e8':
			case '\u00e9':
			case '\u00f3':
			case '\u00f9':
			case '\u00fa':
				// The stored character code sends these through the stroke cases of the drawing
				// pass; for all of them the low byte equals the character code.
				indices[i] = (short) ch;
				break;
			default:
				break;
			}
		}

		indices[i] = -1;

		// x moves left by half or all of the measured width.
		if ((align & Graphics.HCENTER) != 0) {
			x -= totalWidth >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			x -= totalWidth;
		}

		// Style 0x10 fills a blue box kept inside the 198-pixel game area; 0x20 draws a frame
		// instead, white for colour 0 and cyan otherwise.
		if ((style & 0x10) != 0) {
			g.setColor(0x6666DD);
			g.setClip(x - 2, y - 1, totalWidth + 4, 9);
			g.clipRect(0, 0, 176, 198);
			g.fillRect(x - 2, y - 1, totalWidth + 4, 9);
		} else if ((style & 0x20) != 0) {
			if (color == 0) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x00FCFF);
			}

			g.setClip(x - 2, y - 2, totalWidth + 3, 11);
			g.drawRect(x - 2, y - 2, totalWidth + 2, 10);
		}

		int glyphIndex = 0;
		int textColor;

		// color selects both the stroke colour set here and the row of the font strip, 7 pixels
		// per row for small and 10 for large, so the strip holds one pre-coloured row per colour
		// value.
		if (fontID == 1) {
			if (color == 0) {
				textColor = 0xFFFFFF;
			} else if (color == 1) {
				textColor = 0x00FF00;
			} else {
				textColor = 0x00FCFF;
			}
		} else if (color == 0) {
			textColor = 0xFFFFFF;
		} else if (color == 1) {
			textColor = 0x00FCFF;
		} else {
			textColor = 0xB5B5B5;
		}
		g.setColor(textColor);

		// starts as the total width, then holds the width of the last glyph
		int width = totalWidth;

		for (; indices[glyphIndex] != -1; glyphIndex++) {
			// The stored code is kept here: the passes below store the base glyph in its place.
			int code = indices[glyphIndex];
			int index = code & 0xff;
			boolean drawSymbol = true;

			if (fontID == 0) {
				if (index != 50) {
					g.setClip(0, 0, 176, 220);

					// Strokes drawn by hand: '-' as a bar, '/' and '\' as lines, and a two-pixel
					// accent mark above acute and grave vowels; for the accents the base glyph is
					// still drawn afterwards.
					switch (index) {
					case 45:
						g.fillRect(x + 1, y + 3, 4, 1);
						break;
					case 47:
						g.drawLine(x + 3, y, x + 1, y + 6);
						break;
					case 92:
						g.drawLine(x + 1, y, x + 3, y + 6);
						break;
					case 193:
					case 201:
					case 211:
					case 218:
					case 225:
					case 233:
					case 243:
					case 250:
						g.fillRect(x + 3, y - 3, 1, 1);
						g.fillRect(x + 2, y - 2, 1, 1);
						break;
					case 200:
					case 217:
					case 232:
					case 249:
						g.fillRect(x + 1, y - 3, 1, 1);
						g.fillRect(x + 2, y - 2, 1, 1);
						break;
					default:
						break;
					}

					// Replaces each stroke code with its base glyph, and turns the glyph off for
					// the three line characters so only the stroke shows.
					switch (index) {
					case 45:
						index = 25;
						drawSymbol = false;
						break;
					case 47:
						index = 23;
						drawSymbol = false;
						break;
					case 92:
						index = 24;
						drawSymbol = false;
						break;
					case 193:
						index = 0;
						break;
					case 200:
					case 232:
						index = 4;
						break;
					case 201:
						index = 4;
						break;
					case 211:
						index = 14;
						break;
					case 217:
					case 249:
						index = 20;
						break;
					case 218:
					case 250:
						index = 20;
						break;
					case 225:
						index = 0;
						break;
					case 233:
						index = 4;
						break;
					case 243:
						index = 14;
						break;
					default:
						break;
					}

					indices[glyphIndex] = (short) index;

					width = glyphOffsetsSmall[index + 1] - glyphOffsetsSmall[index];
					short glyphIndexOffset = glyphOffsetsSmall[index];

					if (dimText) {
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(x - 1, y - 1, width + 2, 9);
					}

					// Clipped to one glyph cell, so drawing the whole strip shows only this glyph.
					g.setClip(x, y, width, 7);

					if ((style & 0x10) != 0) {
						g.clipRect(0, 0, 176, 198);
					}

					if (drawSymbol) {
						// Codes above 512 take the glyph from the strip rotated 180 degrees; codes
						// from 256 get two dots above.
						if (code > 512) {
							g.drawRegion(fontImage, glyphIndexOffset, color * 7, width, 7, 3, x, y,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(fontImage, x - glyphIndexOffset, y - color * 7,
									Graphics.TOP | Graphics.LEFT);

							if (code >= 256) {
								g.setClip(0, 0, 176, 220);
								g.fillRect(x + 1, y - 2, 1, 1);
								g.fillRect(x + 3, y - 2, 1, 1);
							}
						}
					}
				} else {
					width = 4;
				}
			} else if (fontID == 1) {
				if (index != 50) {
					g.setClip(0, 0, 176, 220);

					switch (index) {
					case 45:
						g.fillRect(x + 2, y + 4, 4, 1);
						break;
					case 47:
						g.drawLine(x + 5, y, x + 1, y + 9);
						break;
					case 92:
						g.drawLine(x + 1, y, x + 5, y + 9);
						break;
					case 193:
					case 201:
					case 211:
					case 218:
					case 225:
					case 233:
					case 243:
					case 250:
						g.setClip(0, 0, 176, 220);
						g.fillRect(x + 5, y - 3, 1, 1);
						g.fillRect(x + 4, y - 2, 1, 1);
						break;
					case 200:
					case 217:
					case 232:
					case 249:
						g.fillRect(x + 2, y - 3, 1, 1);
						g.fillRect(x + 3, y - 2, 1, 1);
						break;
					default:
						break;
					}

					switch (index) {
					case 45:
						index = 25;
						drawSymbol = false;
						break;
					case 47:
						index = 23;
						drawSymbol = false;
						break;
					case 92:
						index = 24;
						drawSymbol = false;
						break;
					case 193:
						index = 0;
						break;
					case 200:
					case 232:
						index = 4;
						break;
					case 201:
						index = 4;
						break;
					case 211:
						index = 14;
						break;
					case 217:
					case 249:
						index = 20;
						break;
					case 218:
					case 250:
						index = 20;
						break;
					case 225:
						index = 0;
						break;
					case 233:
						index = 4;
						break;
					case 243:
						index = 14;
						break;
					default:
						break;
					}

					indices[glyphIndex] = (short) index;

					if (dimText) {
						g.setClip(0, 0, 176, 220);
						g.setColor(0);
						g.fillRect(x, y, width, 10);
					}

					// Large-font widths come from glyphOffsetsLarge, with cells 10 pixels tall.
					width = glyphOffsetsLarge[index + 1] - glyphOffsetsLarge[index];
					short glyphIndexOffset = glyphOffsetsLarge[index];

					g.setClip(x, y, width, 10);

					if (drawSymbol) {
						if (code > 512) {
							g.drawRegion(fontImageLarge, glyphIndexOffset, color * 10, width, 10, 3, x, y,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(fontImageLarge, x - glyphIndexOffset, y - color * 10,
									Graphics.TOP | Graphics.LEFT);

							if (code >= 256) {
								g.setClip(0, 0, 176, 220);
								g.fillRect(x + 1, y - 3, 2, 2);
								g.fillRect(x + 4, y - 3, 2, 2);
							}
						}
					}
				} else {
					width = 9;
				}
			}

			// Advances by the glyph width plus 1 pixel of spacing, as in the measuring pass.
			x += width + 1;
		}
	}

	/**
	 * Fills the screen with the menu background: its left half as is, the same half mirrored onto
	 * the right, and two columns again at the right edge. With scrollBar set it adds a bar at y
	 * 170 built from 1-pixel and 2-pixel slices, then centres the title at the top.
	 */
	public final void drawDialog(Graphics g, String title, boolean scrollBar) {
		g.setClip(0, 0, 176, 220);
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(menuBackground, 0, 0, 88, 220, 2, 88, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(174, 0, 2, 220);
		g.drawImage(menuBackground, 86, 0, Graphics.TOP | Graphics.LEFT);

		if (scrollBar) {
			g.setClip(0, 0, 176, 220);
			for (int x = 8; x < 168; x++) {
				g.drawRegion(menuBackground, 7, 197, 1, 9, 0, x, 170, Graphics.TOP | Graphics.LEFT);
			}
			for (int x = 7; x < 169; x += 2) {
				g.drawRegion(menuBackground, 5, 197, 2, 7, 0, x, 171, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, 176, 220);
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		drawText(g, title, 88, 5, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
	}

	/**
	 * gameArea limits the fill to the 176 by 198 play area above the status bar.
	 */
	public final void fillScreen(Graphics g, int color, boolean gameArea) {
		g.setColor(color);

		if (gameArea) {
			g.setClip(0, 0, 176, 198);
			g.fillRect(0, 0, 176, 198);
			return;
		}

		g.setClip(0, 0, 176, 220);
		g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Quit confirmation band across the middle of the screen with its question and the two
	 * soft-key labels.
	 */
	public final void drawConfirmDialog(Graphics g) {
		g.setClip(0, 80, 176, 60);
		g.setColor(0);
		g.fillRect(0, 80, 176, 60);
		g.setColor(0x67819A);
		g.drawLine(0, 82, 176, 82);
		g.drawLine(0, 138, 176, 138);
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		drawText(g, strings[54], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
		drawText(g, strings[56], 28, 120, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
		drawText(g, strings[55], 148, 120, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
	}

	/**
	 * Green fill of filled pixels inside a grey outline width + 1 pixels wide and 5 tall.
	 */
	public static final void drawMeterBar(Graphics g, int x, int y, int width, int filled) {
		g.setClip(0, 0, 176, 198);
		g.setColor(0x00FF00);
		g.fillRect(x, y, filled, 4);
		g.setColor(0x888888);
		g.drawRect(x, y, width, 4);
	}

	/**
	 * Draws a 16-pixel meter: a background chosen by whether value is positive, then a
	 * 3-pixel-wide fill whose height is value / (max / 14) rounded up. For max 140 and value 25
	 * the step is 10 and the fill 3 pixels, drawn from y + 13. max must be at least 14, since a
	 * zero step would divide by zero.
	 */
	public static final void drawVerticalMeter(Graphics g, int x, int y, int value, int max) {
		g.setClip(x, y, 5, 17);

		if (value <= 0) {
			g.drawImage(uiSheet, x - 22, y - 43, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(uiSheet, x - 27, y - 43, Graphics.TOP | Graphics.LEFT);
		}

		int step = max / 14;
		int height = (value + step - 1) / step;
		x++;
		int top = y + (16 - height);
		g.setClip(x, top, 3, height);
		g.drawImage(uiSheet, x - 32, top - 44, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * About once per wall-clock second this adds one to stats[1] and counts Level.countdown down,
	 * unless Level.freezeTimer is positive; when the countdown reaches 0 the level ends through
	 * Level.endLevel with Player.head and -1.
	 */
	public final void updateTimer() {
		tick++;

		if (System.currentTimeMillis() - lastSecondTime > 1000L) {
			tick = 0;
			lastSecondTime = System.currentTimeMillis();

			if (Level.freezeTimer <= 0) {
				Level.stats[1]++;

				if (Level.countdown > 0 && --Level.countdown == 0) {
					Level.setHudFlag(0, 17);
					Level.endLevel(Player.head, -1);
				}
			}
		}
	}

	/**
	 * Draws the overlays after map and sprites in a fixed order, later ones covering earlier ones:
	 * effect sprites, weather, markers, guide dashes, vignette, aim meter, counter, squad bars,
	 * action bar, countdown, crosshair, red flash, centre message, scrolling messages, status bar,
	 * radar, white flash, banner and last the framed message screen.
	 */
	public final void renderWorld(Graphics g) {
		// Every effect position shares one sprite and its animation; once it finishes, the count
		// is cleared, the animation reset and Level.setHudFlag(0, 14) called.
		if (hudFlags[14] > 0) {
			for (int i = 0; i < Level.effectCount; i++) {
				Level.effectSprite.posX = Level.effectX[i];
				Level.effectSprite.posY = Level.effectY[i];
				drawSprite(g, Level.effectSprite);
			}

			if (Level.effectSprite.animDone) {
				Level.effectCount = 0;
				Level.effectSprite.setAnim((byte) 0);
				Level.setHudFlag(0, 14);
			}

			Level.effectSprite.nextFrame();
		}

		int weather;
		// Weather only draws when Level.queryTile at the lead unit's position returns 1;
		// hudFlags[13] of 1 means snow and 2 rain.
		if ((weather = hudFlags[13]) > 0 && Level.queryTile(Player.head.posX, Player.head.posY, true, 55) == 1) {
			g.setClip(0, 0, 176, 197);

			if (weather == 1) {
				drawSnow(g);
			} else if (weather == 2) {
				drawRain(g);
			}
		}

		g.setClip(0, 0, 176, 197);

		for (int i = 0; i < Target.markerCount; i++) {
			short radius;
			if ((radius = Target.markerRadius[i]) > 0) {
				int left = Target.markerX[i] - cameraX - radius;
				int top = Target.markerY[i] - cameraY - radius;

				// Markers with a radius above 12 get a green crosshair spanning the circle,
				// smaller ones a red circle with a fixed 24-pixel cross.
				if (radius > 12) {
					g.setColor(0x00FF00);
					g.drawArc(left, top, radius + radius, radius + radius, 0, 360);
					g.drawLine(left, top + radius, left + radius + radius, top + radius);
					g.drawLine(left + radius, top, left + radius, top + radius + radius);
				} else {
					g.setColor(0xFF0000);
					g.drawArc(left, top, radius + radius, radius + radius, 0, 360);

					int crossX = Target.markerX[i] - cameraX - 12;
					int crossY = Target.markerY[i] - cameraY - 12;
					g.drawLine(crossX, crossY + 12, crossX + 12 + 12, crossY + 12);
					g.drawLine(crossX + 12, crossY, crossX + 12, crossY + 12 + 12);
				}
			}
		}

		g.setClip(0, 0, 176, 198);
		g.setColor(0xAACCCC);

		if (pulse == 2) {
			pulse = 5;
		} else {
			pulse = 2;
		}

		// dashes from every waiting unit towards the selected one
		for (Player unit = Player.head; unit != null; unit = unit.next) {
			// Each unit draws only on frames where tick & 3 equals its slot, spreading the dashes
			// over four frames.
			if (unit.state == 16 && (tick & 3) == unit.slot && Player.selected != null) {
				int dx = Player.selected.posX - unit.posX;
				int dy = Player.selected.posY - unit.posY;
				int absX = Math.abs(dx);
				int absY = Math.abs(dy);
				int min = Math.min(absX, absY);
				int distance;

				// Approximates straight-line distance with shifts instead of a square root: absX +
				// absY minus 11/16 of the smaller one. For dx 30 and dy 40 that is 70 - 15 - 7 + 1
				// = 49, against a true 50.
				if ((distance = absX + absY - (min >> 1) - (min >> 2) + (min >> 4)) != 0) {
					int stepX = dx * 20;
					int stepY = dy * 20;
					int x1;
					// A dash about 20 pixels long on the way to the selected unit, starting 20
					// times pulse pixels out, 40 or 100, and 35 pixels above the unit's position.
					int x2 = (x1 = unit.posX + stepX * pulse / distance - cameraX) + stepX / distance;
					int y1;
					int y2 = (y1 = unit.posY + stepY * pulse / distance - cameraY - 35) + stepY / distance;
					g.drawLine(x1, y1, x2, y2);
				}
			}
		}

		// Darkens everything outside a 104-pixel square round the focus sprite: four 52-pixel
		// quarters cut from one uiSheet corner, mirrored or rotated into place, then black
		// rectangles above, beside and below.
		if (hudFlags[6] > 0 && Level.freezeTimer <= 0) {
			g.setClip(0, 0, 176, 198);
			g.setColor(0);

			int centerX = Player.focusSprite.posX - cameraX + 1;
			int centerY = Player.focusSprite.posY - cameraY;
			g.drawRegion(uiSheet, 124, 13, 52, 52, 0, centerX - 52, centerY - 52, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(uiSheet, 124, 13, 52, 52, 2, centerX, centerY - 52, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(uiSheet, 124, 13, 52, 52, 6, centerX - 52, centerY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(uiSheet, 124, 13, 52, 52, 3, centerX, centerY, Graphics.TOP | Graphics.LEFT);
			g.fillRect(0, 0, 176, centerY - 52);
			g.fillRect(0, centerY - 52, centerX - 52, 104);
			g.fillRect(centerX + 52, centerY - 52, 176 - centerX - 52, 104);
			g.fillRect(0, centerY + 52, 176, 198 - centerY - 52);
		}

		if (hudFlags[8] > 0) {
			// A non-negative aimTimer draws the progress sprite and a 25-pixel bar that fills as
			// it falls from 60 to 0; aimTimer is set to aimReset after each frame, so the meter
			// stays only while something sets it again.
			if (Target.aimTimer >= 0) {
				Target.placeSprite(Level.progressSprite, 0, (byte) Target.aimTimer, cameraX - 10, 4 + cameraY);
				Level.progressSprite.paint(g);
				drawMeterBar(g, 12, 16, 25, 25 * (60 - Target.aimTimer) / 60);
			} else if (Target.aimTimer == Target.aimTimeout && (frameCounter & 4) == 0) {
				g.setClip(0, 0, 176, 198);
				g.setColor(0xFF0000);
				g.drawString(strings[102], 6, 4, Graphics.TOP | Graphics.LEFT);
			}

			Target.aimTimer = Target.aimReset;
		}

		if (hudFlags[18] > 0) {
			drawText(g, Sprite.counter + " " + strings[101], 88, 4, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
		}

		int size;
		// One icon and health bar per squad member, right to left from x 151 in 25-pixel steps;
		// the bar scales attrs[8] from 100 to 24 pixels.
		if (hudFlags[9] > 0 && (size = Sprite.squad.size()) > 0) {
			int x = 151;

			for (int i = 0; i < size; i++) {
				g.setClip(x, 2, 14, 6);
				g.drawImage(uiSheet, x - 109, -11, Graphics.TOP | Graphics.LEFT);
				g.setClip(x, 10, 14, 17);
				g.drawImage(uiSheet, x - 109, -9, Graphics.TOP | Graphics.LEFT);

				Sprite member = (Sprite) Sprite.squad.elementAt(i);
				g.setClip(0, 0, 176, 198);
				g.setColor(0x00FF00);
				int bar = 24 * member.attrs[8] / 100;
				g.fillRect(x + 16, 26 - bar, 4, bar);
				g.setColor(0x888888);
				g.drawRect(x + 16, 2, 4, 24);
				x -= 25;
			}
		}

		if (hudFlags[10] > 0) {
			if (Player.actionTarget == null) {
				Level.setHudFlag(0, 10);
			} else {
				// A 40-pixel bar centred above the action target, filled in proportion to
				// actionProgress over actionDuration.
				drawMeterBar(g, Player.actionTarget.posX - cameraX - 20, Player.actionTarget.posY - cameraY - 35,
						40, 40 * Player.actionProgress / Player.actionDuration);
			}
		}

		if (hudFlags[17] > 0) {
			drawText(g, formatTime(Level.countdown), 78, 10, Graphics.TOP | Graphics.LEFT, (byte) 1, 0);
		}

		if (hudFlags[12] > 0 && screenState != SCREEN_GAME_MENU) {
			// The crosshair sits at the centre of the 176 by 198 view.
			Level.crosshairSprite.posX = (short) (Level.cameraX + 88);
			Level.crosshairSprite.posY = (short) (Level.cameraY + 99);
			drawSprite(g, Level.crosshairSprite);
		}

		if (hudFlags[3] > 0) {
			fillScreen(g, 0xFF0000, true);
		}

		if (hudFlags[4] > 0 && screenState != SCREEN_GAME_MENU) {
			g.setClip(0, 0, 176, 198);
			drawPanel(g, 0, 89, 176, 20);

			String message;
			// Types 16 and 17 put a count before the text, using the plural string for counts
			// above 1 and types 26 or 25 for the singular.
			if (messageTypes[4] == 16) {
				int count = Sprite.primaryCount;
				String prefix = count + " ";
				if (count > 1) {
					message = prefix + strings[stringIndexMap[16]];
				} else {
					message = prefix + strings[stringIndexMap[26]];
				}
			} else if (messageTypes[4] == 17) {
				int count = Sprite.secondaryCount;
				String prefix = count + " ";
				if (count > 1) {
					message = prefix + strings[stringIndexMap[17]];
				} else {
					message = prefix + strings[stringIndexMap[25]];
				}
			} else {
				message = strings[stringIndexMap[messageTypes[4]]];
			}

			drawText(g, message, 88, 94, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);

			int iconX;
			int iconY;
			int iconWidth;
			int iconHeight;
			// Each message type picks an icon rectangle in uiSheet, drawn beside the panel at 148,
			// 69.
			switch (messageTypes[4]) {
			case 12:
			case 16:
			case 28:
				iconX = 73;
				iconY = 31;
				iconWidth = 25;
				iconHeight = 23;
				break;
			case 13:
			case 17:
			case 27:
				iconX = 35;
				iconY = 31;
				iconWidth = 15;
				iconHeight = 25;
				break;
			case 14:
				iconX = 98;
				iconY = 36;
				iconWidth = 26;
				iconHeight = 23;
				break;
			case 15:
				iconX = 50;
				iconY = 31;
				iconWidth = 23;
				iconHeight = 30;
				break;
			case 18:
				iconX = 49;
				iconY = 13;
				iconWidth = 15;
				iconHeight = 18;
				break;
			case 19:
				iconX = 64;
				iconY = 13;
				iconWidth = 15;
				iconHeight = 18;
				break;
			default:
				iconX = 79;
				iconY = 13;
				iconWidth = 15;
				iconHeight = 18;
				break;
			}

			g.setClip(148, 69, iconWidth, iconHeight);
			g.drawImage(uiSheet, 148 - iconX, 69 - iconY, Graphics.TOP | Graphics.LEFT);
		}

		if (messagesActive) {
			g.setClip(0, 0, 176, 198);
			int y = 30;
			messagesActive = false;

			// Slots 0 to 3 stack 16 pixels apart. A slot counts down each frame and is drawn once
			// under 20, sliding right 2 pixels a frame up to 8; a counting slot keeps its row even
			// before it shows, and messagesActive stays true while any slot counts.
			for (int i = 0; i < 5; i++) {
				if (messageTimers[i] > 0 && i != 4) {
					messagesActive = true;

					if (--messageTimers[i] < 20) {
						int slide;
						if ((slide = 20 - messageTimers[i]) > 4) {
							slide = 4;
						}

						g.setColor(messageColors[i]);
						g.setFont(smallFont);
						g.drawString(strings[stringIndexMap[messageTypes[i]]], 10 + (slide << 1), y,
								Graphics.TOP | Graphics.LEFT);
					}
					y += 16;
				}
			}
		}

		if (hudFlags[7] > 0) {
			g.setClip(0, 198, 176, 22);
			g.drawImage(hudBar, 0, 198, Graphics.TOP | Graphics.LEFT);
		}

		// Radar in the bottom-left corner: each item is placed one pixel per tile relative to the
		// view centre, around 17, 203. The low byte of an item's third value is its kind: 0 a
		// green dot, 1 yellow, 2 a red heading mark, 3 the same plus a pulse; the high byte
		// indexes Sprite.dirX and dirY for the heading.
		if (hudFlags[11] > 0) {
			g.setClip(0, 188, 34, 35);
			g.setColor(0);
			g.fillRect(2, 189, 23, 29);
			g.fillRect(22, 192, 9, 25);

			// Up to 10 pulse centres as x, y pairs.
			int[] pulses = new int[20];
			byte pulseCount = 0;

			for (int i = 0; i < Level.radarCount; i++) {
				int dotX = (Level.radarItems[i][0] - cameraX - 88 >> tileShift) + 17;
				int dotY = (Level.radarItems[i][1] - cameraY - 99 >> tileShift) + 220 - 17;

				// Dots right of x 21 above y 191, or right of x 29 above y 196, are skipped.
				if ((dotX <= 21 || dotY >= 191) && (dotX <= 29 || dotY >= 196)) {
					switch (Level.radarItems[i][2] & 0xff) {
					case 0:
						g.setClip(2, 191, 25, 29);
						g.setColor(0x00FF00);
						g.fillRect(dotX, dotY, 3, 3);
						continue;
					case 1:
						g.setClip(2, 191, 25, 29);
						g.setColor(0xFFFF00);
						g.fillRect(dotX, dotY, 3, 3);
						continue;
					case 2:
						break;
					case 3:
						pulses[pulseCount << 1] = dotX;
						pulses[(pulseCount << 1) + 1] = dotY;
						pulseCount++;
						break;
					default:
						continue;
					}

					g.setColor(0xFF0000);
					g.setClip(2, 191, 25, 29);

					int direction = Level.radarItems[i][2] >> 8;
					int lineX = Sprite.dirX[direction] << 1;
					int lineY = Sprite.dirY[direction] << 1;
					g.drawLine(dotX, dotY, dotX + lineX, dotY + lineY);

					// A short line across the heading, perpendicular to it, turns the mark into a
					// T.
					int crossX = lineY >> 1;
					int crossY = -(lineX >> 1);
					g.drawLine(dotX + crossX, dotY + crossY, dotX - crossX, dotY - crossY);
				}
			}

			if (pulseCount > 0) {
				g.setClip(2, 191, 25, 29);
				g.setColor(0xFF0000);
				Level.setHudFlag(1, 7);

				for (int i = 0; i < pulseCount; i++) {
					// Diameter grows with tick as (tick / 2 + 1) * 2, so tick 6 gives 8; circles
					// reaching the radar's right edge at 27 are drawn as half arcs.
					int diameter = tick / 2 + 1 << 1;
					int base = i << 1;
					int half = diameter >> 1;
					int left = pulses[base] - half;
					int top = pulses[base + 1] - half;

					if (left < 0) {
						left = 0;
					}
					if (top < 0) {
						top = 0;
					}

					if (left + diameter >= 27) {
						g.drawArc(left, top, diameter, diameter, 90, 180);
					} else {
						g.drawArc(left, top, diameter, diameter, 0, 360);
					}
				}
			}

			// The radar frame image goes on last, over the dots.
			g.setClip(0, 186, 34, 35);
			g.drawImage(uiSheet, 0, 177, Graphics.TOP | Graphics.LEFT);
		}

		if (hudFlags[2] > 0) {
			fillScreen(g, 0xFFFFFF, false);
		}

		if (hudFlags[15] > 0 && screenState != SCREEN_GAME_MENU) {
			String banner;
			int top;
			int height;

			// Value 1 is a one-line banner, any other value a taller one with a second line and
			// both soft-key labels. While Level.bannerTimer is 1 to 19 the banner slides in:
			// striped rows grow 15 pixels a step from each side and the text moves from near the
			// top down to its place; at 0 or below it is drawn in full.
			if (hudFlags[15] == 1) {
				banner = strings[59];
				top = 89;
				height = 18;
			} else {
				banner = strings[58];
				top = 79;
				height = 54;
			}

			if (Level.bannerTimer <= 0) {
				drawPanel(g, 0, top, 176, height);
				drawText(g, banner, 88, top + 4, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);

				if (top < 89) {
					drawText(g, strings[60], 88, top + 22, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
					drawText(g, strings[55], 158, top + 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
					drawText(g, strings[56], 18, top + 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
				}
			} else if (Level.bannerTimer < 20) {
				g.setClip(0, 0, 176, 220);
				int slide = (20 - Level.bannerTimer) * 15;

				for (int row = 0; row < height; row += 2) {
					g.setColor(55, 52, 73);
					g.drawLine(0, top + row, slide + row, top + row);
					g.setColor(31, 31, 54);
					g.drawLine(176 - slide - 18 + row, top + row + 1, 176, top + row + 1);
				}

				drawText(g, banner, 88, top - Level.bannerTimer * top / 20, Graphics.TOP | Graphics.HCENTER,
						(byte) 1, 0);
			}
		}

		// Full message screen: frame bands, Level.messageLines centred in the bottom band as on
		// the in-game menu, and a title at the top.
		if (hudFlags[5] > 0 || hudFlags[16] > 0) {
			drawHudFrame(g);

			if (Level.messageLines != null) {
				int y = (44 - Level.messageLines.length * 14 >> 1) + 220 - 40;

				for (int i = 0; i < Level.messageLines.length; i++) {
					drawText(g, Level.messageLines[i], 88, y, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
					y += 14;
				}
			}

			drawText(g, strings[107], 88, 15, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
		}
	}

	/**
	 * Advances each key sequence with this frame's key mask: a key matching the expected entry
	 * moves to the next one, anything else starts over at entry 1. Finishing the sequence at
	 * CLEAR_LEVEL_ACHIEVEMENT_INDEX makes every world reachable and plays a sound; finishing any
	 * sequence restarts it.
	 */
	public final void updateAchievements(int achievementKeys) {
		if (achievementKeys == 0) {
			return;
		}

		for (int i = 0; i < keySequences.length; i++) {
			int step = keySequences[i][0];

			if ((achievementKeys & keySequences[i][step]) != 0) {
				step++;

				if (step == keySequences[i].length) {
					if (i == CLEAR_LEVEL_ACHIEVEMENT_INDEX) {
						maxLevelIndex = (byte) stageCleared.length;
						playSound(9, 1);
					}

					step = 1;
				}
			} else {
				step = 1;
			}

			keySequences[i][0] = step;
		}
	}

	/**
	 * Queues a message. Slot 4, the centre panel, is ignored while one is up; otherwise it calls
	 * Level.setHudFlag(1, 4), starts an effect and plays sound 10 for types 12, 13 and 15 or 9 for
	 * others. Other slots are ignored while still counting. The timer is 20 + delay frames held in
	 * a byte, so delay must stay under 108; slots 0 to 3 show after delay frames.
	 */
	public static final void showMessage(short messageType, byte timerIndex, int delay) {
		if (timerIndex == 4) {
			hudFlags = Level.getHudFlags();

			if (hudFlags[4] > 0 && messageTimers[timerIndex] > 0) {
				return;
			}

			Level.setHudFlag(1, 4);
			Level.startEffect((byte) 2, 20);

			int note;
			if (messageType == 15) {
				note = 10;
			} else if (messageType == 12) {
				note = 10;
			} else if (messageType == 13) {
				note = 10;
			} else {
				note = 9;
			}
			playSound(note, 1);
		} else {
			if (messagesActive && messageTimers[timerIndex] > 0) {
				return;
			}

			messagesActive = true;
		}

		messageTimers[timerIndex] = (byte) (20 + delay);
		messageTypes[timerIndex] = messageType;
	}

	/**
	 * Record 1 of SCORE holds 4-byte little-endian scores and record 2 three-byte names, both in
	 * flattened table order. If either is missing or shorter than count entries, every row starts
	 * as 1000 with 'AAA'.
	 */
	public final void loadScores(int count) {
		byte[] scoreData = readRecord("SCORE", 1);
		byte[] nameData = readRecord("SCORE", 2);

		scores = new int[count];
		scoreNames = new byte[count][3];

		int scorePos = 0;
		int namePos = 0;

		boolean useDefaults = scoreData == null || nameData == null || scoreData.length < count * 4
				|| nameData.length < count * 3;

		for (int p = 0; p < scores.length; p++) {
			if (useDefaults) {
				scores[p] = 1000;
				scoreNames[p][2] = 'A';
				scoreNames[p][1] = 'A';
				scoreNames[p][0] = 'A';
			} else {
				scores[p] = readInt(scoreData, scorePos);
				scorePos += 4;

				System.arraycopy(nameData, namePos, scoreNames[p], 0, 3);
				namePos += 3;
			}
		}
	}

	/**
	 * One byte, 1 for on, in record 1 of SOUND, as the constructor reads it.
	 */
	public final void saveSound(boolean onOff) {
		byte[] recordBuffer = new byte[1];
		if (onOff) {
			recordBuffer[0] = 1;
		} else {
			recordBuffer[0] = 0;
		}

		writeRecord("SOUND", 1, recordBuffer, 0, 1);
	}

	/**
	 * Writes the tables in the layout loadScores reads: each score as four bytes, lowest first,
	 * and the names packed three bytes each.
	 */
	public final void saveScores() {
		if (scores != null && scoreNames != null && scores.length == scoreNames.length) {
			byte[] out = new byte[scores.length * 4];
			byte[] names = new byte[scoreNames.length * 3];

			for (int i = 0; i < scores.length; i++) {
				int pos = i << 2;

				out[pos] = (byte) (scores[i] & 0xff);
				out[pos + 1] = (byte) ((scores[i] & 0xff00) >> 8);
				out[pos + 2] = (byte) ((scores[i] & 0xff0000) >> 16);
				out[pos + 3] = (byte) ((scores[i] & 0xff000000) >> 24);

				System.arraycopy(scoreNames[i], 0, names, i * 3, 3);
			}

			writeRecord("SCORE", 1, out, 0, out.length);
			writeRecord("SCORE", 2, names, 0, names.length);
		}
	}

	/**
	 * Inserts score into the stage's 10-row table, kept in descending order, and returns its rank,
	 * or -1 when it is below row 9. Walking up from the bottom, each row whose score is not above
	 * the new one moves down. With rows 1000, 900 down to 100 and 650, rows 4 to 8 move, the walk
	 * stops at row 3 (700) and 650 takes rank 4; equal scores go above older ones. The new row
	 * keeps its previous name until setScoreName writes it.
	 */
	public final byte insertScore(int score, int world, int mission) {
		for (byte level = 0; level < world; level++) {
			mission += worldStageIds[level].length;
		}

		int first = mission * 10;

		byte position;
		for (position = 9; position > -1 && scores[first + position] <= score; position--) {
			if (position > 0) {
				scores[first + position] = scores[first + position - 1];
				System.arraycopy(scoreNames[first + position - 1], 0, scoreNames[first + position], 0, 3);
			}
		}

		if (position == 9) {
			position = -1;
		} else if (position < 9) {
			position++;
			scores[first + position] = score;
		}

		return position;
	}

	/**
	 * Writes three name bytes at rank within the stage's table, flattening world and stage the
	 * same way as insertScore.
	 */
	public final void setScoreName(int level, int mission, int rank, byte[] buffer) {
		for (int world = 0; world < level; world++) {
			mission += worldStageIds[world].length;
		}

		int slot = mission * 10 + rank;
		System.arraycopy(buffer, 0, scoreNames[slot], 0, 3);
	}

	/**
	 * Restores stageCleared from record 1 of FLAG, world by world, using 0 for anything missing.
	 * The first 0 met sets the frontier to the stage before it: flags 1, 1, 1, 1, 0, 0 over two
	 * 3-stage worlds give world 1 stage 0. If the very first stage is 0 it is marked playable and
	 * becomes the frontier; if none is 0, everything is reachable and hasSavedProgress is 0.
	 */
	public final void loadFlags() {
		byte[] flags = readRecord("FLAG", 1);

		int flagIndex = 0;
		boolean defaultFlags = flags == null;
		maxStageIndex = -1;

		for (int i = 0; i < stageCleared.length; i++) {
			for (int k = 0; k < stageCleared[i].length; k++) {
				if (!defaultFlags && flagIndex < flags.length) {
					stageCleared[i][k] = flags[flagIndex++];
				} else {
					stageCleared[i][k] = 0;
				}

				if (maxStageIndex < 0 && stageCleared[i][k] == 0) {
					if (k > 0) {
						maxStageIndex = (byte) (k - 1);
						maxLevelIndex = (byte) i;
					} else if (i > 0) {
						maxLevelIndex = (byte) (i - 1);
						maxStageIndex = (byte) (stageCleared[maxLevelIndex].length - 1);
					} else {
						maxStageIndex = 0;
						maxLevelIndex = 0;
						stageCleared[0][0] = 1;
					}
				}
			}
		}

		if (maxStageIndex < 0) {
			maxLevelIndex = (byte) (stageCleared.length - 1);
			maxStageIndex = (byte) (stageCleared[maxLevelIndex].length - 1);
			hasSavedProgress = 0;
			return;
		}

		hasSavedProgress = 1;
	}

	/**
	 * Flattens stageCleared world by world into one record; the 40-byte buffer holds at most 40
	 * stages.
	 */
	public final void saveFlags() {
		if (stageCleared == null) {
			return;
		}

		byte[] flags = new byte[40];
		int flagIndex = 0;

		for (int i = 0; i < stageCleared.length; i++) {
			for (int k = 0; k < stageCleared[i].length; k++) {
				flags[flagIndex++] = stageCleared[i][k];
			}
		}

		writeRecord("FLAG", 1, flags, 0, flagIndex);
	}

	/**
	 * Opens or creates the store and adds empty records until recordID exists, since record ids
	 * are handed out from 1 upward, then overwrites that record with length bytes from offset.
	 */
	public final void writeRecord(String storeID, int recordID, byte[] buffer, int offset, int length) {
		if (storeID != null && recordID > 0) {
			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore(storeID, true)).getNumRecords() < recordID) {
					while (store.addRecord(null, 0, 0) < recordID) {
					}
				}

				store.setRecord(recordID, buffer, offset, length);
				store.closeRecordStore();
			} catch (Exception ex) {
				// The failure is reported, and the store opened above is closed.
				ex.printStackTrace();
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns null when the store isn't listed, so opening it never creates one; a missing record
	 * or any other failure also gives null.
	 */
	public final byte[] readRecord(String storeID, int recordID) {
		if (storeID != null && recordID > 0) {
			String[] recordStores = RecordStore.listRecordStores();

			boolean storeExists = false;
			if (recordStores != null) {
				for (int index = 0; index < recordStores.length; index++) {
					if (recordStores[index].compareTo(storeID) == 0) {
						storeExists = true;
						break;
					}
				}
			}

			if (!storeExists) {
				return null;
			}

			byte[] buffer = null;
			try {
				RecordStore store;
				buffer = (store = RecordStore.openRecordStore(storeID, false)).getRecord(recordID);
				store.closeRecordStore();
			} catch (Exception ex) {
			}
			return buffer;
		}

		return null;
	}

	/**
	 * Draws a sprite frame pixel by pixel from the palette indexed images.
	 */
	public static final void drawSprite(Graphics g, Sprite sprite) {
		// Draws one animation frame: each 4-byte part names a module (a 4-byte source rectangle in
		// the sheet's module table), a flip mask and x, y offsets from the sprite's position.
		// Sprite flag bits 1 and 2 mirror the offsets and toggle the matching flip bit. Visible
		// pixels go through the palette into pixelBuffer, read backwards for mirrored parts, and
		// drawRGB draws them with alpha on, so palette entry 0, whose value is 0, stays
		// transparent.
		int baseX = sprite.posX - cameraX;
		int baseY = sprite.posY - cameraY;
		byte[] parts = Sprite.frameSets[sprite.sheet][sprite.frame];
		byte[] modules = Sprite.frameData[sprite.sheet];
		int image = Sprite.tileIndex[sprite.sheet];
		int imageWidth = frameWidths[image];
		int imageHeight = frameHeights[image];

		for (int p = 0; p < parts.length; p += 4) {
			int module = (parts[p] & 0xff) << 2;
			int flip = parts[p + 1] & 0xff;
			int srcX = modules[module] & 0xff;
			int srcY = modules[module + 1] & 0xff;
			int srcWidth = modules[module + 2] & 0xff;
			int srcHeight = modules[module + 3] & 0xff;

			int dstX;
			if ((sprite.flags & 1) != 0) {
				dstX = baseX - parts[p + 2];
				flip ^= 1;
			} else {
				dstX = baseX + parts[p + 2];
			}

			int dstY;
			if ((sprite.flags & 2) != 0) {
				dstY = baseY - parts[p + 3];
				flip ^= 2;
			} else {
				dstY = baseY + parts[p + 3];
			}

			int dstWidth;
			int dstHeight;
			// Flip bit 4 swaps width and height for placement, and the mirror bits then shift the
			// part so it stays on the same side of its anchor.
			if ((flip & 4) != 0) {
				if ((flip & 1) == 0) {
					dstX -= srcHeight;
				}
				if ((flip & 2) != 0) {
					dstY -= srcWidth;
				}
				dstWidth = srcHeight;
				dstHeight = srcWidth;
			} else {
				if ((flip & 1) != 0) {
					dstX -= srcWidth;
				}
				if ((flip & 2) != 0) {
					dstY -= srcHeight;
				}
				dstWidth = srcWidth;
				dstHeight = srcHeight;
			}

			int mode;
			// Mode 1 reads rows bottom-up, 2 reads columns right to left, 3 does both.
			switch (flip) {
			case 1:
				mode = 2;
				break;
			case 2:
				mode = 1;
				break;
			case 3:
				mode = 3;
				break;
			default:
				mode = 0;
				break;
			}

			// Trims the source rectangle to the image bounds.
			if (srcX + srcWidth > imageWidth) {
				srcWidth = imageWidth - srcX;
			}
			if (srcY + srcHeight > imageHeight) {
				srcHeight = imageHeight - srcY;
			}

			// Parts entirely outside the 176 by 198 view are skipped; partly visible ones are cut
			// down below.
			if (srcWidth > 0 && srcHeight > 0 && dstY + dstHeight >= 0 && dstY < 198 && dstX + dstWidth >= 0
					&& dstX < 176) {
				if (dstY + dstHeight > 198) {
					dstHeight = 198 - dstY;
				}
				// Columns cut off at the left come off the left of the source when the part is not
				// mirrored horizontally (mode 0 or 1).
				if (dstX < 0) {
					srcWidth += dstX;
					if (mode == 0 || mode == 1) {
						srcX += -dstX;
					}
					dstX = 0;
				}
				// Rows cut off at the top come off the top of the source unless it is read
				// bottom-up.
				if (dstY < 0) {
					srcHeight += dstY;
					if (mode == 0 || mode == 2) {
						srcY += -dstY;
					}
					dstY = 0;
				}

				g.setClip(dstX, dstY, dstWidth, dstHeight);

				int startX = srcX;
				int startY = srcY;
				int endX = srcX + srcWidth;
				int endY = srcY + srcHeight;
				int stepX = 1;
				int stepY = 1;

				switch (mode) {
				case 1:
					startX = srcX;
					startY = srcY + srcHeight - 1;
					endX = srcX + srcWidth;
					endY = srcY - 1;
					stepX = 1;
					stepY = -1;
					break;
				case 2:
					startX = srcX + srcWidth - 1;
					startY = srcY;
					endX = srcX - 1;
					endY = srcY + srcHeight;
					stepX = -1;
					stepY = 1;
					break;
				case 3:
					startX = srcX + srcWidth - 1;
					startY = srcY + srcHeight - 1;
					endX = srcX - 1;
					endY = srcY - 1;
					stepX = -1;
					stepY = -1;
					break;
				default:
					break;
				}

				int out = 0;
				// The loops stop on reaching the end value, so they count up or down with the
				// step.
				for (int row = startY; row != endY; row += stepY) {
					for (int col = startX; col != endX; col += stepX) {
						int pixel = row * frameWidths[image] + col;
						pixelBuffer[out] = palette[frameData[image][pixel] & 0xff];
						out++;
					}
				}

				// Example: an unmirrored part at x -3 and 10 wide becomes 7 wide, starts 3 columns
				// further into the source and is drawn from x 0.
				g.drawRGB(pixelBuffer, 0, srcWidth, dstX, dstY, srcWidth, srcHeight, true);
			}
		}
	}

	/**
	 * Draws the map from the wrapping tile cache, redrawing the rows and
	 * columns that scrolled into view.
	 */
	public final void renderMap(Graphics g) {
		// Visible tile range, where endX is one past the columns that fit so a partly shown column
		// is covered; with 16-pixel tiles and cameraX 100 that is columns 6 to 18.
		int startX;
		int endX = (startX = cameraX / tileSize) + 176 / tileSize + 1;
		int startY;
		int endY = (startY = cameraY / tileSize) + 198 / tileSize + 1;

		// A full redraw first, then only the columns or rows that came into view since the last
		// frame.
		if (redrawAll) {
			redrawAll = false;
			drawTiles(offscreenGraphics, startX, startY, endX, endY);
			lastTileStartX = startX;
			lastTileStartY = startY;
			lastTileEndX = endX;
			lastTileEndY = endY;
		}

		// Moving right draws from after the old last column through the new last; moving left,
		// from the new first column to before the old first.
		if (lastTileStartX != startX) {
			int from;
			int to;
			if (lastTileStartX < startX) {
				from = lastTileEndX + 1;
				to = endX;
			} else {
				from = startX;
				to = lastTileStartX - 1;
			}
			drawTiles(offscreenGraphics, from, startY, to, endY);
			lastTileStartX = startX;
			lastTileEndX = endX;
		}

		// New rows are drawn across the already updated column range.
		if (lastTileStartY != startY) {
			int from;
			int to;
			if (lastTileStartY < startY) {
				from = lastTileEndY + 1;
				to = endY;
			} else {
				from = startY;
				to = lastTileStartY - 1;
			}
			drawTiles(offscreenGraphics, startX, from, endX, to);
			lastTileStartY = startY;
			lastTileEndY = endY;
		}

		// Copies the view out of the wrapping cache in one to four pieces, depending on whether
		// the view crosses the cache's right or bottom edge. With bufferWidth 208 and cameraX 100,
		// srcX is 100 and wrapX 68, so 108 columns come from 100 to 207 and the other 68 from
		// column 0.
		int srcX = cameraX % bufferWidth;
		int srcY = cameraY % bufferHeight;
		int wrapX = (cameraX + 176) % bufferWidth;
		int wrapY = (cameraY + 198) % bufferHeight;

		if (wrapX > srcX) {
			if (wrapY > srcY) {
				blitBuffer(g, srcX, srcY, 176, 198, 0, 0);
				return;
			}
			blitBuffer(g, srcX, srcY, 176, 198 - wrapY, 0, 0);
			blitBuffer(g, srcX, 0, 176, wrapY, 0, 198 - wrapY);
			return;
		}

		if (wrapY > srcY) {
			blitBuffer(g, srcX, srcY, 176 - wrapX, 198, 0, 0);
			blitBuffer(g, 0, srcY, wrapX, 198, 176 - wrapX, 0);
			return;
		}

		blitBuffer(g, srcX, srcY, 176 - wrapX, 198 - wrapY, 0, 0);
		blitBuffer(g, srcX, 0, 176 - wrapX, wrapY, 0, 198 - wrapY);
		blitBuffer(g, 0, srcY, wrapX, 198 - wrapY, 176 - wrapX, 0);
		blitBuffer(g, 0, 0, wrapX, wrapY, 176 - wrapX, 198 - wrapY);
	}

	/**
	 * Draws map cells fromX to toX and fromY to toY inclusive into the cache at positions wrapped
	 * by the buffer size; cells outside the map or marked -1 are black. Tile flag 0x40 gives
	 * transform 2, a horizontal mirror, and 0x80 adds 1, so both together give transform 3, a
	 * 180-degree turn.
	 */
	public final void drawTiles(Graphics g, int fromX, int fromY, int toX, int toY) {
		int startX = fromX * tileSize % bufferWidth;
		int y = fromY * tileSize % bufferHeight;
		byte[] flags = Level.tileFlags;

		for (int row = fromY; row <= toY; row++) {
			int x = startX;

			for (int col = fromX; col <= toX; col++) {
				int cell;
				if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
					cell = row * mapWidth + col;
				} else {
					cell = -1;
				}

				g.setClip(x, y, tileSize, tileSize);

				byte tile;
				if (cell >= 0 && (tile = mapTileIndex[cell]) != -1) {
					byte tileFlag = flags[cell];
					int tileId;
					// The tile id picks a cell in a sheet tilesPerRow tiles wide: with 8 per row
					// and 16-pixel tiles, id 19 comes from x 48, y 32.
					int srcY = (tileId = tile & 0xff) / tilesPerRow * tileSize;
					int srcX = tileId % tilesPerRow * tileSize;

					int transform = 0;
					if ((tileFlag & 0x40) != 0) {
						transform = 2;
					}
					if ((tileFlag & 0x80) != 0) {
						transform |= 1;
					}

					g.setClip(x, y, tileSize, tileSize);
					g.drawRegion(tileSheet, srcX, srcY, tileSize, tileSize, transform, x, y,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(0);
					g.fillRect(x, y, tileSize, tileSize);
				}

				// Wraps x inside the cache; since the cache is a multiple of the tile size, a tile
				// never straddles its edge.
				if ((x += tileSize) >= bufferWidth) {
					x -= bufferWidth;
				}
			}

			if ((y += tileSize) >= bufferHeight) {
				y -= bufferHeight;
			}
		}
	}

	public final void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		g.setClip(dstX, dstY, width, height);
		g.drawImage(offscreenImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Hiding the canvas during play opens the in-game menu, so play resumes only when the player
	 * chooses.
	 */
	public final void hideNotify() {
		paused = true;
		if (screenState == SCREEN_GAME) {
			showStageMenu();
		}
	}

	public final void showNotify() {
		paused = false;
	}

	/**
	 * Makes this canvas current and starts the frame thread running run().
	 */
	public final void start() {
		System.gc();
		Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Saves the score tables and unlock flags before the application ends.
	 */
	public final void exitGame() {
		saveScores();
		saveFlags();
		CMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Frame loop: update, repaint and wait for the paint, then sleep so each frame takes at least
	 * 80 ms, about 12 frames a second. While paused it only yields. Once running is cleared it
	 * saves and exits; an exception ends the loop without a message.
	 */
	public final void run() {
		try {
			while (running) {
				if (paused) {
					Thread.yield();
					continue;
				}

				update();

				repaint();
				serviceRepaints();

				long elapsed;
				if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 80L) {
					Thread.sleep(80L - elapsed);
				}
				lastFrameTime = System.currentTimeMillis();
			}

			exitGame();
		} catch (Exception e) {
		}
	}

	/**
	 * Repeats count as fresh presses, so a held direction key keeps stepping menus.
	 */
	public final void keyPressed(int keyCode) {
		pressedKeys |= keyCodeToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		pressedKeys |= keyCodeToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		releasedKeys |= keyCodeToMask(keyCode);
	}

	/** Fire and soft keys never stay held. */
	public final void pollKeys() {
		// These masks are added as released every frame, so mergeKeys keeps them only for the
		// frame they were pressed in.
		releasedKeys |= keyCodeToMask(-5);
		releasedKeys |= keyCodeToMask(-6);
		releasedKeys |= keyCodeToMask(-7);
	}

	/**
	 * Presses and held keys set bits and releases clear them. A key both pressed and released
	 * since the last frame is carried in releasedKeys so the following merge clears it: tapping 5
	 * between two frames leaves KEY_5 set for exactly one frame.
	 */
	public final void mergeKeys() {
		// keys pressed and released within one frame still count once
		int downUp = pressedKeys & releasedKeys;

		keyState |= pressedKeys | heldKeys;
		keyState &= ~releasedKeys;
		keyState |= downUp;

		pressedKeys = 0;
		releasedKeys = downUp;
	}

	/**
	 * Tests whether any key in keyMask is active; with consume set, every bit of the mask is
	 * cleared, so alternative keys in one mask are used up together.
	 */
	public static final boolean consumeKey(int keyMask, boolean consume) {
		boolean pressed;
		if ((pressed = (keyState & keyMask) != 0) && consume) {
			keyState &= ~keyMask;
		}
		return pressed;
	}

	/**
	 * Consumes everything at once, so any key works as "press a key".
	 */
	public static final boolean consumeAnyKey() {
		if (keyState != 0) {
			keyState = 0;
			return true;
		}

		return false;
	}

	/**
	 * Maps a platform key code to one mask bit: -1 to -4 are the arrows, -5 fire, -6 and -7 the
	 * soft keys, then the standard number, star and pound codes; any other code gives 0 and is
	 * ignored.
	 */
	public final int keyCodeToMask(int key) {
		switch (key) {
		case -7:
			return KEY_SOFT_RIGHT;
		case -6:
			return KEY_SOFT_LEFT;
		case -5:
			return KEY_FIRE;
		case -4:
			return KEY_RIGHT;
		case -3:
			return KEY_LEFT;
		case -2:
			return KEY_DOWN;
		case -1:
			return KEY_UP;
		case Canvas.KEY_POUND:
			return KEY_POUND;
		case Canvas.KEY_STAR:
			return KEY_STAR;
		case Canvas.KEY_NUM0:
			return KEY_0;
		case Canvas.KEY_NUM1:
			return KEY_1;
		case Canvas.KEY_NUM2:
			return KEY_2;
		case Canvas.KEY_NUM3:
			return KEY_3;
		case Canvas.KEY_NUM4:
			return KEY_4;
		case Canvas.KEY_NUM5:
			return KEY_5;
		case Canvas.KEY_NUM6:
			return KEY_6;
		case Canvas.KEY_NUM7:
			return KEY_7;
		case Canvas.KEY_NUM8:
			return KEY_8;
		case Canvas.KEY_NUM9:
			return KEY_9;
		default:
			return 0;
		}
	}

	/**
	 * Little-endian 32-bit read: bytes 0x10, 0x27, 0, 0 give 10000.
	 */
	public static final int readInt(byte[] data, int offs) {
		return (data[offs + 3] & 0xff) << 24 | (data[offs + 2] & 0xff) << 16 | (data[offs + 1] & 0xff) << 8
				| data[offs] & 0xff;
	}

	/**
	 * /sound.bin starts with a 4-byte entry count and a table of 4-byte entries; clip n runs from
	 * entry n to entry n + 1 in the data after the table, with entry 0 taken as 0 whatever it
	 * holds. The file is read from the start on each call, skipping earlier clips. Clip numbers
	 * outside 0 to 10 are ignored.
	 */
	public static final void loadSound(int clip) {
		if (clip >= 0 && clip < 11) {
			if (sounds == null) {
				sounds = new AudioClip[11];
			}

			String path = "/sound.bin";
			try {
				DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
				byte[] hdr = new byte[4];
				is.readFully(hdr);

				int elements;
				byte[] offsets = new byte[(elements = readInt(hdr, 0)) << 2];
				is.readFully(offsets, 0, elements << 2);

				int offs = 0;
				int id = 1;
				// Only elements - 1 clips can be found, so a clip number at or past that stays
				// unloaded.
				while (id < elements) {
					int len = readInt(offsets, id << 2) - offs;

					if (id - 1 != clip) {
						is.skip(len);
						offs += len;
						id++;
						continue;
					}

					byte[] soundData = new byte[len];
					is.readFully(soundData, 0, len);

					// Releases any earlier copy before replacing it.
					if (sounds[clip] != null) {
						unloadSound(clip);
					}

					sounds[clip] = new AudioClip(1, soundData, 0, len);
					break;
				}

				is.close();
			} catch (Exception e) {
			}

			System.gc();
		}
	}

	public static final void unloadSound(int index) throws Exception {
		stopSound(index);
		sounds[index] = null;
		System.gc();
	}

	/**
	 * Loads the clip on first use and stops every loaded clip before playing, so one sound plays
	 * at a time; any error is dropped, and nothing happens while sound is off.
	 */
	public static final void playSound(int id, int times) {
		if (soundOn && id >= 0 && id < 11) {
			try {
				if (sounds == null || sounds[id] == null) {
					loadSound(id);
				}

				if (!stopAllSounds(id)) {
					return;
				}

				sounds[id].play(times, 100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops one clip if it has been loaded.
	 */
	public static final void stopSound(int id) throws Exception {
		if (sounds == null) {
			return;
		}
		if (sounds[id] == null) {
			return;
		}

		if (id >= 0 && id < 11) {
			sounds[id].stop();
		}
	}

	/**
	 * Stops every loaded clip and returns true.
	 */
	public static final boolean stopAllSounds(int id) throws Exception {
		for (int i = 0; i < 11; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}

		return true;
	}

	/**
	 * Reads a number: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise
	 * unsigned short.
	 */
	public static final int readNumber(DataInputStream in, int type) throws Exception {
		if (type == 0) {
			return in.readByte();
		}
		if (type == 1) {
			return in.readShort();
		}
		if (type == 2) {
			return in.readInt();
		}
		if (type == 3) {
			return in.readUnsignedByte();
		}
		return in.readUnsignedShort();
	}

	/**
	 * Reads a length in the given number type, then that many bytes.
	 */
	public static final byte[] readSizedBytes(DataInputStream in, int type) throws Exception {
		return readBytes(in, readNumber(in, type));
	}

	public static final byte[] readBytes(DataInputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Reads a length-prefixed block and drops its first two bytes; the rest becomes the string in
	 * the platform's default encoding.
	 */
	public static final String readString(DataInputStream in, int type) throws Exception {
		byte[] bytes = readSizedBytes(in, type);
		return new String(bytes, 2, bytes.length - 2);
	}

	/**
	 * Returns the pieces that end in separator, so "a#b#" gives {"a", "b"}. The text must be empty
	 * or end with the separator, because both scans stop only when their position reaches the end
	 * of the text. A null argument gives null.
	 */
	public static final String[] splitString(String text, String separator) {
		if (text != null && separator != null) {
			int count = 0;
			int pos = 0;
			int length = text.length();
			int separatorLength = separator.length();

			while (pos < length) {
				if ((pos = text.indexOf(separator, pos)) != -1) {
					count++;
					pos += separatorLength;
				}
			}

			String[] parts = new String[count];
			int start = 0;
			int end = 0;
			int part = 0;

			while (end < length) {
				if ((end = text.indexOf(separator, end)) != -1) {
					parts[part] = text.substring(start, end);
					start = end += separatorLength;
					part++;
				}
			}

			return parts;
		}

		return null;
	}

	/**
	 * Reads /config: a skipped short, then per world its count value, name and description ids and
	 * its stages, each with an id, a menu string id and a resource path. Scores and unlock flags
	 * load next, since they are sized by the stage counts. Last come the strings and titles
	 * blocks, each after a skipped short, whose bytes become chars one for one and are split on
	 * '~'.
	 */
	public final void loadConfig() throws Exception {
		InputStream in = "/config".getClass().getResourceAsStream("/config");
		DataInputStream stream;
		readNumber(stream = new DataInputStream(in), 1);

		int worlds;
		worldCounts = new short[worlds = readNumber(stream, 1)];
		worldNameIds = new short[worlds];
		worldDescriptionIds = new short[worlds];
		worldStageIds = new short[worlds][];
		stageCleared = new byte[worlds][];
		stageMenuIds = new short[worlds][];
		stageResourcePaths = new String[worlds][];
		stageCount = 0;

		for (int i = 0; i < worlds; i++) {
			System.gc();
			worldCounts[i] = (short) readNumber(stream, 1);
			worldNameIds[i] = (short) readNumber(stream, 1);
			worldDescriptionIds[i] = (short) readNumber(stream, 1);

			int stages = readNumber(stream, 1);
			stageCount += stages;
			worldStageIds[i] = new short[stages];
			stageMenuIds[i] = new short[stages];
			stageResourcePaths[i] = new String[stages];
			stageCleared[i] = new byte[stages];

			for (int j = 0; j < stages; j++) {
				worldStageIds[i][j] = (short) readNumber(stream, 1);
				stageMenuIds[i][j] = (short) readNumber(stream, 1);
				stageResourcePaths[i][j] = "/" + readString(stream, 1);
			}
		}

		loadScores(stageCount * 10);
		loadFlags();

		readNumber(stream, 1);
		byte[] stringData;
		int length = (stringData = readSizedBytes(stream, 1)).length;
		readNumber(stream, 1);
		byte[] titleData = readSizedBytes(stream, 1);

		// Both blocks share one char array and are cut apart at length.
		char[] chars = new char[length + titleData.length];
		for (int i = 0; i < chars.length; i++) {
			if (i < length) {
				chars[i] = (char) (stringData[i] & 0xff);
			} else {
				chars[i] = (char) (titleData[i - length] & 0xff);
			}
		}

		strings = splitString(new String(chars, 0, length), "~");
		titles = splitString(new String(chars, length, chars.length - length), "~");
		stream.close();
		System.gc();
	}

	/**
	 * Reads /proto: a byte count of prototypes, each a byte length followed by that many shorts,
	 * laid out as protoTable describes.
	 */
	public static final void loadProto() throws Exception {
		InputStream in = "/proto".getClass().getResourceAsStream("/proto");
		DataInputStream stream;
		int count;
		protoTable = new short[count = readNumber(stream = new DataInputStream(in), 0)][];

		for (int i = 0; i < count; i++) {
			System.gc();
			int length = readNumber(stream, 0);
			protoTable[i] = new short[length];

			for (int j = 0; j < length; j++) {
				protoTable[i][j] = (short) readNumber(stream, 1);
			}
		}
		stream.close();
	}

	/**
	 * Loads the next part of a stage; loadProgress reaches 100 when done.
	 */
	public static final void advanceLoading(int levelIndex, int stageIndex, boolean isRetry) throws Exception {
		// Each call runs one step chosen by loadProgress and leaves it at the next step's value:
		// release menu images, idle steps, open the stage file, tile sheet, map size and tile
		// cache, tile indices and flags, objects with rooms and doors, level strings, then /common
		// with shared sprites, sprite sheets one per call, images decoded one per call, and last
		// game images and Level.init. dataStream stays open between calls until its steps finish.
		if (loadProgress < 1) {
			menuItems = null;
			menuBackground = null;
			splashImage = null;
			uiSheet = null;
			hudBar = null;
			hudGraphics = null;
			loadProgress = 1;
		} else if (loadProgress < 8) {
			loadProgress++;
		} else if (loadProgress < 10) {
			// Opens the stage file named in /config for this world and stage.
			System.gc();
			resourceStream = stageResourcePaths[levelIndex][stageIndex].getClass()
					.getResourceAsStream(stageResourcePaths[levelIndex][stageIndex]);
			dataStream = new DataInputStream(resourceStream);
			loadProgress = 10;
		} else if (loadProgress < 15) {
			System.gc();
			byte[] imgData;

			// Any other first byte is followed by a path to a file whose first int gives the
			// image's byte length.
			if (readNumber(dataStream, 0) == 1) {
				// tile image stored inline in the stage data
				imgData = readSizedBytes(dataStream, 2);
			} else {
				String backgroundPath;
				InputStream in = (backgroundPath = "/" + readString(dataStream, 1)).getClass()
						.getResourceAsStream(backgroundPath);
				imgData = readSizedBytes(new DataInputStream(in), 2);
				in.close();
			}

			tileSheet = Image.createImage(imgData, 0, imgData.length);
			loadProgress = 15;
		} else if (loadProgress < 22) {
			System.gc();
			mapWidth = readNumber(dataStream, 1);
			mapHeight = readNumber(dataStream, 1);
			int size = readNumber(dataStream, 1);
			readNumber(dataStream, 1);
			tileSize = size;

			tileShift = 0;
			// tileShift becomes log2 of tileSize; tileSize must be a power of two or this loop
			// never ends.
			for (int i = 1; i != tileSize; i <<= 1) {
				tileShift++;
			}

			System.gc();
			// The view plus two tiles, rounded down to a multiple of the tile size: with 16-pixel
			// tiles the cache is 208 by 224.
			bufferWidth = 176 + tileSize * 2 & ~(tileSize - 1);
			bufferHeight = 198 + tileSize * 2 & ~(tileSize - 1);

			System.gc();
			offscreenImage = Image.createImage(bufferWidth, bufferHeight);
			offscreenGraphics = offscreenImage.getGraphics();

			System.gc();
			tilesPerRow = tileSheet.getWidth() >> tileShift;

			// Largest camera position that keeps the view inside the map.
			Level.maxCameraX = (short) ((mapWidth << tileShift) - 176);
			Level.maxCameraY = (short) ((mapHeight << tileShift) - 198);
			Level.mapWidth = mapWidth;
			Level.mapHeight = mapHeight;
			Level.tileSize = tileSize;
			Level.tileShift = tileShift;

			loadProgress = 22;
		} else if (loadProgress < 30) {
			System.gc();
			int mapSize = mapWidth * mapHeight;
			mapTileIndex = readBytes(dataStream, mapSize);

			System.gc();

			int flags;
			// Flag bit 1 means tile flags come from a table indexed by tile id, with 7 for empty
			// cells; otherwise one flag byte per cell follows.
			if (((flags = readNumber(dataStream, 0)) & 1) == 1) {
				Level.tileFlags = new byte[mapSize];
				byte[] flagTable = readSizedBytes(dataStream, 1);

				for (int i = 0; i < mapTileIndex.length; i++) {
					if (mapTileIndex[i] == -1) {
						Level.tileFlags[i] = 7;
					} else {
						Level.tileFlags[i] = flagTable[mapTileIndex[i] & 0xff];
					}
				}

				if ((flags & 2) == 2) {
					// extra two bit values, four per byte
					int mask = 3;
					int shift = 6;
					byte packed = 0;

					// Each cell's two bits land in flag bits 6 and 7, the mirror bits drawTiles
					// reads: the first cell of a byte takes its bits 0 and 1, the second bits 2
					// and 3 shifted by 4, and so on to the fourth, whose bits 6 and 7 stay in
					// place.
					for (int i = 0; i < mapTileIndex.length; i++) {
						if (shift == 6) {
							packed = (byte) readNumber(dataStream, 0);
							mask = 3;
						}

						Level.tileFlags[i] |= (packed & mask) << shift;

						shift -= 2;
						mask <<= 2;

						if (shift < 0) {
							shift = 6;
						}
					}
				}
			} else {
				Level.tileFlags = readBytes(dataStream, mapSize);
			}

			loadProgress = 30;
			System.gc();
		} else if (loadProgress < 41) {
			System.gc();
			System.gc();

			int objectCount;
			Level.objects = new Sprite[objectCount = readNumber(dataStream, 1)];
			int roomCount = readNumber(dataStream, 1);
			int doorCount = readNumber(dataStream, 1);
			readNumber(dataStream, 1);
			int spawnCount = readNumber(dataStream, 1);

			Level.roomBounds = new short[roomCount][4];
			Level.roomDoorCounts = new byte[roomCount];
			Level.roomDoors = new byte[roomCount][];

			Level.doorLocked = new boolean[doorCount];
			Level.doorX = new short[doorCount];
			Level.doorY = new short[doorCount];
			Level.doorRoomA = new byte[doorCount];
			Level.doorRoomB = new byte[doorCount];

			Level.spawnDoors = new byte[spawnCount + 1];

			byte room = 0;
			byte door = 0;
			// A negative size marks a room (-128) or a door (-127 locked, other values open) read
			// in place, leaving a null object slot; any other size is a sprite record of that many
			// bytes.
			for (int i = 0; i < objectCount; i++) {
				int size;
				if ((size = readNumber(dataStream, 0)) < 0) {
					if (size == -128) {
						int doors = readNumber(dataStream, 0);
						Level.roomDoors[room] = new byte[doors];
						Level.roomBounds[room][0] = (short) readNumber(dataStream, 1);
						Level.roomBounds[room][1] = (short) readNumber(dataStream, 1);
						Level.roomBounds[room][2] = (short) readNumber(dataStream, 1);
						Level.roomBounds[room][3] = (short) readNumber(dataStream, 1);
						room++;
					} else {
						Level.doorX[door] = (short) readNumber(dataStream, 1);
						Level.doorY[door] = (short) readNumber(dataStream, 1);
						Level.doorRoomA[door] = (byte) readNumber(dataStream, 0);
						Level.doorRoomB[door] = (byte) readNumber(dataStream, 0);

						if (size == -127) {
							Level.doorLocked[door] = true;
						}

						Level.spawnDoors[i] = door;
						door++;
					}

					Level.objects[i] = null;
				} else {
					Level.objects[i] = readSprite(i, dataStream, size);
				}
			}

			// Each door is added to the door lists of both rooms it joins.
			for (byte i = 0; i < doorCount; i++) {
				byte roomA = Level.doorRoomA[i];
				Level.roomDoors[roomA][Level.roomDoorCounts[roomA]] = i;
				Level.roomDoorCounts[roomA]++;
				byte roomB = Level.doorRoomB[i];
				Level.roomDoors[roomB][Level.roomDoorCounts[roomB]] = i;
				Level.roomDoorCounts[roomB]++;
			}

			loadProgress = 41;
		} else if (loadProgress < 46) {
			int count;
			Level.levelStrings = new String[count = readNumber(dataStream, 1)];

			for (int i = 0; i < count; i++) {
				Level.levelStrings[i] = readString(dataStream, 1);
			}

			loadProgress = 46;
			dataStream.close();
			resourceStream = null;
			dataStream = null;
			System.gc();

			Level.levelStrings = null;
		} else if (loadProgress < 55) {
			loadProgress = 55;
		} else if (loadProgress < 58) {
			resourceStream = "/common".getClass().getResourceAsStream("/common");
			dataStream = new DataInputStream(resourceStream);
			loadProgress = 58;
		} else if (loadProgress < 63) {
			// Shared sprites from /common are sorted by kind into Level and Player slots; kind 15
			// fills Level.targets at attrs[1] when it is below 4, and kind 21 keeps only its
			// sheet.
			Level.targets = new Sprite[4];

			int count = readNumber(dataStream, 1);
			for (int i = 0; i < count; i++) {
				System.gc();

				int size = readNumber(dataStream, 0);
				Sprite sprite;
				short type;

				if ((type = (sprite = readSprite(-1, dataStream, size)).kind) == 14) {
					Level.effectSprite = sprite;
				} else if (type == 16) {
					Player.focusSprite = sprite;
				} else if (type == 17) {
					Level.pickupSprite = sprite;
				} else if (type == 19) {
					Level.crosshairSprite = sprite;
				} else if (type == 18) {
					Level.progressSprite = sprite;
				} else if (type == 20) {
					Level.bulletSprite = sprite;
				} else if (type == 21) {
					Level.bulletSheet = sprite.sheet;
				} else {
					short slot;
					if (type == 15 && (slot = sprite.attrs[1]) < 4) {
						Level.targets[slot] = sprite;
					}
				}
			}

			System.gc();
			loadProgress = 63;
		} else if (loadProgress < 64) {
			int sheets;
			// One slot per sprite sheet; the next steps fill one sheet per call.
			Sprite.tileIndex = new int[sheets = readNumber(dataStream, 1)];
			Sprite.frameData = new byte[sheets][];
			Sprite.frameSets = new byte[sheets][][];
			Sprite.animFrames = new byte[sheets][][];

			loadProgress = 12;
			loadIndex = 0;

			loadProgress = 64;
		} else if (loadProgress < 83) {
			// Per sheet: a skipped short, the image index, 4-byte modules, frames of 4-byte parts
			// in the layout drawSprite reads, and animation byte lists.
			readNumber(dataStream, 1);
			Sprite.tileIndex[loadIndex] = readNumber(dataStream, 1);

			int modules = readNumber(dataStream, 0);
			Sprite.frameData[loadIndex] = readBytes(dataStream, modules * 4);

			int frames = readNumber(dataStream, 0);
			Sprite.frameSets[loadIndex] = new byte[frames][];
			for (int f = 0; f < frames; f++) {
				int parts = readNumber(dataStream, 0);
				Sprite.frameSets[loadIndex][f] = readBytes(dataStream, parts * 4);
			}
			System.gc();

			int anims = readNumber(dataStream, 0);
			Sprite.animFrames[loadIndex] = new byte[anims][];
			for (int j = 0; j < anims; j++) {
				Sprite.animFrames[loadIndex][j] = readSizedBytes(dataStream, 0);
			}
			System.gc();

			loadIndex++;
			// Progress runs from 64 to 83 as sheets finish; with 19 sheets it rises by one per
			// sheet.
			loadProgress = 64 + 19 * loadIndex / Sprite.tileIndex.length;

			if (loadIndex == Sprite.tileIndex.length) {
				loadIndex = 0;
				loadProgress = 83;
			}
		} else if (loadProgress < 85) {
			System.gc();

			// Number of sprite images to decode; palette entry 0 is set to 0 so it draws
			// transparent.
			int count = readNumber(dataStream, 1);
			loadProgress = 85;
			frameData = new byte[count][];
			frameWidths = new int[count];
			frameHeights = new int[count];
			palette[0] = 0;
		} else if (loadProgress < 99) {
			// Each image is decoded with getRGB one pixel at a time and stored as palette indices,
			// appending new colours to the shared palette. The palette has room for 255 colours
			// besides entry 0 over all images, and indices above 127 are stored as negative bytes
			// and read back with & 0xff.
			byte[] pngData = readSizedBytes(dataStream, 2);

			System.gc();

			Image frame = Image.createImage(pngData, 0, pngData.length);

			System.gc();

			frameWidths[loadIndex] = frame.getWidth();
			frameHeights[loadIndex] = frame.getHeight();

			int size = frameWidths[loadIndex] * frameHeights[loadIndex];
			int[] rgb = new int[1];

			frameData[loadIndex] = new byte[size];

			for (int i = 0; i < size; i++) {
				frame.getRGB(rgb, 0, frameWidths[loadIndex], i % frameWidths[loadIndex],
						i / frameWidths[loadIndex], 1, 1);

				int coloridx = -1;

				switch (rgb[0]) {
				// key colours map to the transparent entry
				case 0x00FF00:
				case 0x00FF1E:
				case 0xFF0000:
				case 0xFFFFFF:
					coloridx = 0;
					break;

				default:
					for (int entry = 1; entry < paletteCount && entry < palette.length; entry++) {
						if (palette[entry] == rgb[0]) {
							coloridx = entry;
							break;
						}
					}

					if (coloridx == -1) {
						coloridx = paletteCount;
						palette[paletteCount] = rgb[0];
						paletteCount++;
					}
					break;
				}

				frameData[loadIndex][i] = (byte) coloridx;
			}

			System.gc();

			loadIndex++;
			// Progress runs from 85 to 99, and after the last image the stream is closed.
			loadProgress = 85 + 14 * loadIndex / frameData.length;

			if (loadIndex == frameData.length) {
				loadIndex = 0;
				loadProgress = 99;
				dataStream.close();
				resourceStream = null;
				dataStream = null;
			}
		} else {
			// Last step: game images, Level.init with the retry choice, then pixelBuffer for
			// drawSprite.
			loadImages(true);

			Level.init(isRetry);

			loadProgress = 100;

			pixelBuffer = new int[5120];
		}

		System.gc();
	}

	/**
	 * Builds a sprite from a record of len bytes, falling back to the prototype for each field the
	 * mask leaves out: a negative mask byte adds a flags short, 0x40 an animation state, 0x20 four
	 * box offsets, and the position is always present. Flags choose the class, 0x1000 a Player and
	 * 0x100 a Target. Each remaining 2 bytes override one entry of attrs, which starts as a copy
	 * of the prototype's defaults.
	 */
	public static final Sprite readSprite(int id, DataInputStream in, int len) throws Exception {
		int proto = readNumber(in, 0);
		int fieldMask = readNumber(in, 0);
		len -= 2;

		short flags;
		if ((fieldMask & ~0x7f) != 0) {
			flags = (short) readNumber(in, 1);
			len -= 2;
		} else {
			flags = protoTable[proto][0];
		}

		Sprite sprite;
		if ((flags & 0x1000) != 0) {
			sprite = new Player();
		} else if ((flags & 0x100) != 0) {
			sprite = new Target();
		} else {
			sprite = new Sprite();
		}

		sprite.sourceId = (short) id;
		sprite.flags = flags;
		sprite.sheet = (byte) protoTable[proto][1];

		if ((fieldMask & 0x40) != 0) {
			sprite.animState = (byte) readNumber(in, 0);
			len--;
		} else {
			sprite.animState = (byte) protoTable[proto][2];
		}

		sprite.boxOffsets = new short[4];

		if ((fieldMask & 0x20) != 0) {
			sprite.boxOffsets[0] = (short) readNumber(in, 1);
			sprite.boxOffsets[1] = (short) readNumber(in, 1);
			sprite.boxOffsets[2] = (short) readNumber(in, 1);
			sprite.boxOffsets[3] = (short) readNumber(in, 1);
			len -= 8;
		} else {
			sprite.boxOffsets[0] = protoTable[proto][3];
			sprite.boxOffsets[1] = protoTable[proto][4];
			sprite.boxOffsets[2] = protoTable[proto][5];
			sprite.boxOffsets[3] = protoTable[proto][6];
		}

		sprite.posX = (short) readNumber(in, 1);
		sprite.posY = (short) readNumber(in, 1);
		len -= 4;

		int attrLen = protoTable[proto].length - 7;
		sprite.attrs = new short[attrLen];
		System.arraycopy(protoTable[proto], 7, sprite.attrs, 0, attrLen);

		// remaining data overrides attributes: 4 bit key, 11 bit value, sign bit
		int proplen = len >> 1;
		for (int i = 0; i < proplen; i++) {
			short prop;
			// Example: 0x8805 has key 1, value 5 and the sign bit, so attrs[1] becomes -5.
			int key = ((prop = (short) readNumber(in, 1)) & 0x7800) >> 11;

			sprite.attrs[key] = (short) (prop & 0x7ff);

			if ((prop & ~0x7fff) != 0) {
				sprite.attrs[key] = (short) -sprite.attrs[key];
			}
		}

		// attrs[0] is also the sprite's kind.
		sprite.kind = sprite.attrs[0];
		return sprite;
	}

	/**
	 * Keeps one image set in memory at a time: game mode loads the interface sheet and a fresh
	 * status-bar image and drops the menu art, menu mode does the reverse. Failures are dropped.
	 */
	public static final void loadImages(boolean loadGame) {
		try {
			menuItems = null;

			if (loadGame) {
				menuBackground = null;
				splashImage = null;
				uiSheet = Image.createImage("/interface.png");
				hudBar = Image.createImage(176, 22);
				hudGraphics = hudBar.getGraphics();
			} else {
				uiSheet = null;
				hudBar = null;
				hudGraphics = null;
				menuBackground = Image.createImage("/menubk.png");
				splashImage = Image.createImage("/splash.png");
			}

			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Snow: the first call scatters the particles and returns; later calls move each down one
	 * pixel and sideways by its drift, wrap it inside the view and draw it as a dot or a 2 by 2
	 * square. When a gust is due, every particle takes the wind direction except a few that pick a
	 * random nonzero drift.
	 */
	private final void drawSnow(Graphics g) {
		Random rnd = new Random();

		if (!snowReady) {
			for (int i = 0; i < snowCount; i++) {
				// nextInt() % 100 lies between -99 and 99, so starting points fall up to one
				// screen either side of the camera; the wrap below brings them into view once they
				// move.
				snowX[i] = rnd.nextInt() % 100 * 176 / 100 + Level.cameraX;
				snowY[i] = rnd.nextInt() % 100 * 198 / 100 + Level.cameraY;
				snowDrift[i] = rnd.nextInt() % 2;
				snowKind[i] = (byte) (rnd.nextInt() % 2);
			}
			snowReady = true;
			// Rain shares these arrays, so it sets them up again before it is drawn.
			rainReady = false;
			return;
		}

		g.setColor(255, 255, 255);

		if (animate) {
			if (gustTimer > 1) {
				gustTimer--;
			} else {
				gustTimer = gustPeriod + rnd.nextInt() % 8;

				// Wind is -1 or 1, zero draws being retried.
				windDirection = rnd.nextInt() % 2;
				while (windDirection == 0) {
					windDirection = rnd.nextInt() % 2;
				}
			}
		}

		for (int i = 0; i < snowCount; i++) {
			if (animate) {
				snowX[i] += snowDrift[i];
				snowY[i]++;

				// Keeps each particle inside the view's world rectangle, so the snow follows the
				// camera.
				snowX[i] = (snowX[i] - Level.cameraX + 176) % 176 + Level.cameraX;
				snowY[i] = (snowY[i] - Level.cameraY + 198) % 198 + Level.cameraY;

				if (gustTimer <= 1) {
					int gust;
					if ((gust = rnd.nextInt() % 10) < -6) {
						snowDrift[i] = rnd.nextInt() % 2;
						while (snowDrift[i] == 0) {
							snowDrift[i] = rnd.nextInt() % 2;
						}
					} else {
						snowDrift[i] = windDirection;
					}
				}
			}

			if (snowKind[i] != 0) {
				g.drawLine(snowX[i] - Level.cameraX, snowY[i] - Level.cameraY, snowX[i] - Level.cameraX,
						snowY[i] - Level.cameraY);
			} else {
				g.drawRect(snowX[i] - Level.cameraX, snowY[i] - Level.cameraY, 1, 1);
			}
		}
	}

	/**
	 * Rain: the first call spaces the first rainCount particles 8 pixels apart and returns; later
	 * calls move kind-0 drops 5 down and 3 left as short dashes and the rest 7 down and 5 left as
	 * 13-pixel streaks, wrapping each inside the view.
	 */
	private final void drawRain(Graphics g) {
		Random rnd = new Random();

		if (!rainReady) {
			for (int i = 0; i < rainCount; i++) {
				snowX[i] = i * 8;
				snowY[i] = rnd.nextInt() % 100 * 198 / 100 + Level.cameraY;
				snowSpeed[i] = rainBaseY + rnd.nextInt() % 6;
				snowDrift[i] = Math.abs(rainSpeed + rnd.nextInt() % 5);
				snowKind[i] = (byte) (rnd.nextInt() % 6);
			}
			rainReady = true;
			// Snow shares these arrays, so it sets them up again before it is drawn.
			snowReady = false;
			return;
		}

		g.setColor(167, 167, 167);

		if (animate && gustTimer <= 1) {
			gustTimer = gustPeriod + rnd.nextInt() % 80;
			windDirection = Math.abs(rnd.nextInt() % 5);
		}

		for (int i = 0; i < rainCount; i++) {
			if (animate) {
				if (snowKind[i] == 0) {
					snowY[i] += 5;
					snowX[i] -= 3;
				} else {
					snowY[i] += 7;
					snowX[i] -= 5;
				}

				snowY[i] = (snowY[i] - Level.cameraY + 198) % 198 + Level.cameraY;
				snowX[i] = (snowX[i] - Level.cameraX + 176) % 176 + Level.cameraX;

				int roll;
				if ((roll = rnd.nextInt() % 10) > 8) {
					snowDrift[i]++;
				}
				if (roll < 2) {
					snowDrift[i]--;
				}

				if (snowDrift[i] < 0) {
					snowDrift[i] = 0;
				}
				if (snowDrift[i] > 5) {
					snowDrift[i] = 4;
				}
			}

			if (snowKind[i] == 0) {
				g.drawLine(snowX[i] - Level.cameraX, snowY[i] - Level.cameraY, snowX[i] - Level.cameraX - 1,
						snowY[i] - Level.cameraY + 1);
			} else {
				g.drawLine(snowX[i] - Level.cameraX, snowY[i] - Level.cameraY, snowX[i] - Level.cameraX - 7,
						snowY[i] - Level.cameraY + 13);
			}
		}
	}

	/**
	 * Mode 0 draws titles[circleRadius] as a boxed label at a world position; any other mode draws
	 * a red circle of that diameter at x, y taken as screen coordinates.
	 */
	public static final void drawLabeledCircle(Graphics g, int x, int y, int circleRadius, int mode) {
		if (mode == 0) {
			drawText(g, titles[circleRadius], x - cameraX, y - cameraY, Graphics.TOP | Graphics.HCENTER,
					(byte) 16, 0);
			return;
		}

		g.setClip(0, 0, 176, 198);
		g.setColor(0xFF0000);
		g.drawArc(x, y, circleRadius, circleRadius, 0, 360);
	}
}
