/*
 * Runs a whole game on a Nokia UI full-screen canvas. A thread started by startThread calls update
 * and then repaints about every 80 ms; update moves a byte screenState through splash screens,
 * menus, loading, play and score screens, and paint draws the matching screen. Key events from the
 * system thread are folded into bit masks, which pollKeys turns into keysHeld once per frame and
 * isKeyHeld consumes. Resources come from bundled binary files: config, proto and sounds at
 * construction, then common and per-stage data loaded one step per frame by loadCommon and
 * loadStep so a progress bar can advance. During play this class draws GameWorld's tiles through a
 * wrapping offscreen buffer, its actors from sprite modules, and the overlays picked by
 * GameWorld.getFlags, while high scores and progress flags persist in RMS record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, SoundListener
{
  /**
   * Scope overlay loaded with each stage in loadStep; drawSprites draws it 104 pixels square
   * around the player when visibleFlags[6] is set.
   */
  static Image sniperImage;
  /**
   * Equals 176 * 186, one entry per pixel of the game area that the tint pass reads and writes
   * back.
   */
  static int PIXEL_COUNT = 32736;
  /**
   * ARGB 4444 pixels of the game area, reused on every frame that the tint overlay is on.
   */
  static short pixelBuffer[];

  /**
   * Added to each halved 4-bit channel during the tint pass. With red at 8 and a halved channel at
   * most 7, the sum stays within 15, so no channel spills into the next one.
   */
  static short tintRed;
  static short tintGreen;
  static short tintBlue;

  /**
   * Text indices for the main menu entries. The position in this array is also the screen state
   * chosen when the entry is confirmed, so entry 4 leads to state 4.
   */
  short menuIndices[] = 
  { 
    11,12,13,14,15,121,122,16,17 
  };

  /**
   * One row of names per credit section; paint shows section s under texts[s + 1], two sections
   * per page.
   */
  String creditNames[][] = 
  { 
    { "Ken Adams", "Lee Brown", "Sam Carter" }, { "Tom Davis", "Ann Evans", "Bob Foster" }, 
    { "Max Green" }, { "Paul Hill" }, { "Rick Irwin" }, 
    { "Max Green", "Ray Jones" }, { "Carl King" }, { "Dan Lowe" }, 
    { "Eric Moore" }, 
    { "Gary Nolan", "Ivan Owen", "Joe Parker", "Luke Quinn", "Mark Reed" } 
  };

  /**
   * Current screen; update and paint both switch on it. Values 30 to 35 cover the start-up
   * sequence and the main menu, 15 to 21 the stage flow, and 0, 1, 3, 4 and 7 the menu's own
   * screens.
   */
  static byte screenState;
  /**
   * Reused per screen: a frame countdown in states 30 to 32, the first visible line in state 15,
   * the credit page in state 7 (-1 for the version page) and a text index in state 1.
   */
  static int scrollIndex;
  static Image backgroundImage;
  static Image smallFontImage;
  static Image largeFontImage;
  /**
   * Ten slots per stage across all levels in config order. Stage k of the flattened stage list
   * owns slots k*10 to k*10+9, best first.
   */
  static int highScores[];
  /**
   * Three ASCII bytes per slot, parallel to highScores.
   */
  static byte highScoreNames[][];
  /**
   * Highlighted row in the main menu and pause menu, or the letter position in name entry.
   */
  static int selectionIndex;
  static byte levelIndex;
  static byte stageIndex;
  /**
   * Rank just earned in the shown table (0 to 9), -1 when the score did not place, or -2 when the
   * table is only being browsed.
   */
  static byte selectedSlot;
  /**
   * Initials being entered; the name-entry screen keeps each byte between 'A' and 'Z'.
   */
  static byte nameChars[] = 
  { 
    65,65,65 
  };
  /**
   * Passed to loadStep, and from there to GameWorld.initLevel, to tell a restart from a fresh
   * entry into the stage.
   */
  static boolean restartingStage;
  /**
   * Frame count wrapped at 10000. Paint uses its low bits: bit 2 for blinking and bit 0 for
   * two-frame pulsing.
   */
  static int frameCounter = 0;
  /**
   * While set, select cancels the prompt and the left soft key ends the run loop.
   */
  boolean confirmingExit;
  /**
   * Bottom 22-pixel strip that drawHudElement paints into and drawSprites copies to the screen
   * when visibleFlags[7] is set.
   */
  static Image hudImage;
  static Graphics hudGraphics;
  /**
   * Wrapper of the Graphics passed to paint, refreshed on each paint; drawText and drawActor hand
   * it on to drawRegionTransformed.
   */
  static DirectGraphics directGraphics;
  /**
   * Wrapper of offscreenGraphics, used to draw each tile with a flip or a rotation.
   */
  static DirectGraphics offscreenDirect;
  /**
   * 16 by 16 scratch image; drawTileRange copies one tile from the sheet into it before drawing it
   * transformed.
   */
  static Image tileImage = null;
  static Graphics tileGraphics;
 
  /**
   * Top of the menu text line, 4 pixels above the row where the selection brackets are drawn at
   * 173.
   */
  public static int lineY = 169;
  /**
   * Lines per page in the stage briefing list.
   */
  public static int pageSize = 9;

  String[] legalLines = 
  { 
    "\u00a9 2004 Examplesoft", "All Rights Reserved.", "Examplesoft and the Examplesoft", 
    "logo are trademarks of", "Examplesoft in the US and/or", "other countries.", 
    "Under license by", "Sample Media Group.", "Rainbow Six is a trademark", 
    "of Demo Studio Works", "Inc. in the US and/or other", 
    "countries. Demo Studio", "Works Inc. is a", "Sample Media Group", 
    "company." 
  };

  /**
   * World coordinates of the screen's top left corner, copied from the GameWorld flags at the
   * start of drawWorld.
   */
  static int cameraX;
  static int cameraY;
  /**
   * Per-frame array from GameWorld.getFlags. Entries 0 and 1 hold the camera position, and most
   * other entries switch an overlay on in drawSprites when above zero.
   */
  static int visibleFlags[];
  /**
   * Glyph codes of the string being drawn, ended by -1; the 40 slots allow 39 glyphs plus the end
   * marker.
   */
  static short glyphIndexBuffer[] = new short[40];
  /**
   * Running x offsets of the glyphs in the large font image. Glyph g spans table[g] to table[g +
   * 1], so glyph 0 is 9 pixels wide.
   */
  static short largeGlyphWidths[] = 
  { 
    0, 9, 16, 23, 30, 37, 43, 51, 58, 61, 66, 74, 81, 90, 97, 105, 112, 120, 127, 134, 141, 
    148, 157, 170, 177, 184, 191, 197, 200, 206, 212, 218, 224, 230, 236, 242, 248, 249, 
    250, 251, 252, 257, 258, 265, 273 
  };
  /**
   * Same layout for the small font image; here glyph 0 is 5 pixels wide.
   */
  static short smallGlyphWidths[] = 
  { 
    0, 5, 9, 14, 19, 23, 27, 32, 37, 40, 44, 49, 53, 60, 65, 70, 74, 79, 84, 88, 93, 98, 
    105, 114, 119, 124, 130, 134, 136, 140, 144, 149, 153, 157, 161, 165, 169, 170, 171, 172, 
    174, 178, 179, 184, 190 
  };
  /**
   * Frames since the last whole second, reset by updateTimer; the aiming lines and the radar
   * pulses key off it.
   */
  static int tickCount = 0;
  long lastSecondMillis = System.currentTimeMillis();
  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static Font boldFont;
  /**
   * Size of the particle arrays; rain uses all of them and snow only the first snowCount.
   */
  static int particleCount;
  private int particleX[];
  private int particleY[];
  private int particleSpeed[];
  private int particleDirection[];
  private byte particleKind[];
  /**
   * Sideways step of a rain gust, +1 or -1, or a value from 0 to 4 when snow sets it.
   */
  private int windDirection;
  /**
   * Frames left until the rain wind changes.
   */
  private int windTimer;
  private boolean rainInitialized;
  private boolean snowInitialized;
  static boolean weatherActive;
  int snowBaseSpeed;
  int snowDrift;
  int windInterval;
  static int snowCount;
  /**
   * Alternates between 2 and 5 on each frame, moving the aiming dashes back and forth.
   */
  byte flashPhase;
  /**
   * Lines of the text shown on the current screen, split on '#'.
   */
  static String menuItems[];
  /**
   * Each row starts with its current match position, followed by the key masks to be held in
   * order.
   */
  int keySequences[][];
  /**
   * Maps notification ids to indices into texts.
   */
  short textIndexMap[];
  /**
   * Five notification slots: 0 to 3 are scrolling text lines and 4 is the banner. Each timer
   * counts frames.
   */
  static byte notifyTimers[];
  static short notifyIds[];
  /**
   * Color for each of the text slots 0 to 3.
   */
  static int notifyColors[];
  /**
   * True while any of slots 0 to 3 still has time left; the notification loop in drawSprites
   * rechecks it on every frame.
   */
  static boolean notifyActive;
  /**
   * Highest stage reached on the furthest unlocked level; together with unlockedLevel it limits
   * what the level and stage pickers offer.
   */
  static byte bestStage;
  static byte unlockedLevel;
  static boolean hasFinishedGame;
  /**
   * Last level the picker may show: unlockedLevel in normal play, or the level count in bonus
   * mode.
   */
  static byte maxLevel;
  /**
   * Four-byte save image written by saveFlags.
   */
  static byte flagBuffer[];

  /**
   * Tile columns and rows currently held in the wrapping buffer; drawTiles compares them with the
   * camera to redraw only the strips that scrolled in.
   */
  int tileMinX;
  int tileMaxX;
  int tileMinY;
  int tileMaxY;
  /**
   * Forces drawTiles to redraw the whole visible range; it is set after a stage finishes loading.
   */
  static boolean needsTileRefresh;

  /**
   * Wrapping tile buffer of bufferWidth by bufferHeight, created once by loadStep and reused by
   * later stages.
   */
  static Image offscreenImage;
  static Graphics offscreenGraphics;
  /**
   * Set by hideNotify; while it is true the run loop yields instead of updating.
   */
  boolean paused;
  private boolean running;
  long lastFrameTime;
  /**
   * Keys treated as down this frame, one bit per key as returned by keyCodeToMask.
   */
  static int keysHeld;
  /**
   * Bits gathered from keyPressed and keyRepeated since the last poll.
   */
  static int keysPressed;
  /**
   * Bits gathered from keyReleased since the last poll, or a tap carried over for one more poll.
   */
  static int keysReleased;
  /**
   * Extra bits merged into keysHeld on every poll.
   */
  static int keysQueued;

  /**
   * Saved with the progress flags; playSound does nothing while it is false.
   */
  private static boolean soundEnabled;
  /**
   * Total stage count over all levels; loadConfig sizes the score table from it.
   */
  static byte totalEntries;
  static short levelIds[];
  /**
   * One array per level with one entry per stage. Most code uses only the lengths, to count
   * stages.
   */
  static short stageSizes[][];
  /**
   * Resource path of each stage, with a leading slash added by loadConfig.
   */
  static String levelFilePaths[][];
  static short levelTitleIndex[];
  static short levelNameIndex[];
  static short stageFlags[][];
  /**
   * Game text from the config file, split on '~'; names holds the second block in the same way.
   */
  static String texts[];
  static String names[];
  /**
   * One row per prototype: kind flags, sprite set, layer and four bound values, followed by
   * default stats, as readActor consumes them.
   */
  public static short protoTable[][];

  /**
   * Sprite sheets loaded by loadCommon; Actor.imageIndex picks one sheet per sprite set.
   */
  static Image spriteSheets[];
  /**
   * Tile sheet of the current stage. It is kept across stages of the same level when the stage
   * names a shared file.
   */
  static Image spriteSheet;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Tile edge in pixels, set to 16 by loadCommon. The buffer sizes and the shift math assume a
   * power of two.
   */
  public static int tileSize;
  public static int tileShift;
  public static int tilesPerRow;
  /**
   * Tile buffer size: the screen size plus two tiles, rounded down to whole tiles.
   */
  public static int bufferWidth;
  public static int bufferHeight;
  /**
   * Tile ids row by row, with -1 for an empty cell; the array is kept when a stage is restarted.
   */
  public static byte tileMap[];
  public static InputStream dataStream;
  public static DataInputStream dataReader;
  /**
   * Whole stage file. dataReader reads from it and is reset to its mark on a restart.
   */
  public static byte rawData[];
  /**
   * Percent done for loadCommon and loadStep, where 100 means finished; the callers reset it to 0.
   */
  public static int loadProgress;
  /**
   * Item counter inside the current loading step.
   */
  public static int loadIndex;
  static int dataSize;
  /**
   * Level of the previous loadStep call. It starts at -1 so the first stage never counts as the
   * same level.
   */
  static int lastLoadedLevel;
  /**
   * 1 when the stage being loaded is in the same level as the previous one, so a shared tile sheet
   * can be kept.
   */
  static byte sameLevelFlag;
  static Image uiImage;

  static int soundCount;
  static Sound sounds[];
  /**
   * Global sound switch; playSound returns early while it is 0.
   */
  static byte soundsAllowed;
  private static byte soundData[][];
  /**
   * Single slot for a media Player, closed by stopSound.
   */
  private static Object playerHolder[];
  /**
   * Id of the Player-based sound that is playing, or -1.
   */
  private static int playingSoundId;

  /**
   * Scratch bytes shared by readInt and readShortStream.
   */
  static byte intBuffer[];
  /**
   * Set for two platform prefixes; stopAllSounds then sets the gain of each sound.
   */
  static boolean needsSoundGain;
  /**
   * Platform code taken from the microedition.platform prefix; code 3 makes drawText repeat each
   * setClip with clipRect.
   */
  static byte platformId;

  /**
   * Height kept free under the main panel when drawPanel draws its bottom bar.
   */
  static int bottomBarHeight;

  static
  {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    particleCount = 120;
    weatherActive = true;
    snowCount = 20;
    menuItems = null;
    notifyTimers = new byte[5];
    notifyIds = new short[5];
    notifyColors = (new int[] { 16711680, 16777215, 65280, 16776960 });
    notifyActive = false;
    flagBuffer = new byte[4];
    offscreenImage = null;
    keysHeld = 0;
    keysPressed = 0;
    keysReleased = 0;
    keysQueued = 0;
    soundEnabled = true;
    spriteSheet = null;
    tileMap = null;
    dataStream = null;
    dataReader = null;
    rawData = null;
    loadProgress = 0;
    loadIndex = 0;
    dataSize = 0;
    lastLoadedLevel = -1;
    sameLevelFlag = 0;
    soundsAllowed = 1;
    playerHolder = new Object[1];
    playingSoundId = -1;
    intBuffer = new byte[4];
    needsSoundGain = false;
    platformId = 0;
    bottomBarHeight = 38;
  }    

  /**
   * Sets up the per-instance state, detects the platform, then loads saved flags, fonts, config,
   * prototypes, sounds and the logo. An exception in that last group skips the remaining loads
   * without notice.
   */
  public MainCanvas()
  {
    Runtime.getRuntime().totalMemory();
    particleX = new int[particleCount];
    particleY = new int[particleCount];
    particleSpeed = new int[particleCount];
    particleDirection = new int[particleCount];
    particleKind = new byte[particleCount];
    rainInitialized = false;
    snowInitialized = false;
    snowBaseSpeed = 5;
    snowDrift = 3;
    windInterval = 20;
    // Four key sequences tracked by advanceKeySequences; element 0 of each row is its position and
    // starts at 1.
    keySequences = (new int[][] { 
      { 1, 256, 1024, 128, 1024, 1024, 128, 128 }, 
      { 1, 2048, 2048, 1024, 4096, 128, 64, 4096 }, 
      { 1, 64, 64, 256, 2048, 2048, 1024, 1024 }, 
      { 1, 1, 1, 2, 2, 4, 8 }
    });
    textIndexMap = (new short[] { 62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 
                                  74, 75, 77, 78, 79, 80, 82, 81, 83, 84, 
                                  85, 87, 88, 89, 100, 105, 106, 116, 117 });
    paused = false;
    running = true;
    Image.createImage(176, 186);
    pixelBuffer = new short[PIXEL_COUNT];
    tintRed = (short)8;
    tintGreen = (short)0;
    tintBlue = (short)0;

    // Determine the platform from the microedition.platform property
    String platform;
    // A missing property is treated as the first recognised prefix, so such devices get platformId
    // 1.
    if((platform = System.getProperty("microedition.platform")) == null)
      platform = "Nokia3650";
    if(platform.startsWith("Nokia3650"))
      platformId = 1;
    else if(platform.startsWith("NokiaN-Gage"))
      platformId = 2;
    else if(platform.startsWith("Nokia6600"))
    {
      needsSoundGain = true;
      platformId = 3;
    }
    else if(platform.startsWith("Nokia3660"))
    {
      needsSoundGain = true;
      platformId = 4;
    }
    else
      platformId = 0;

    // Start on the first splash screen with a 20-frame countdown.
    screenState = 30;
    scrollIndex = 20;
    // The flags are loaded first, so the sound setting is known before any sound is loaded or
    // played.
    loadFlags();
    try
    {
      smallFontImage = Image.createImage("/zts.png");
      largeFontImage = Image.createImage("/ztl.png");
      loadConfig();
      loadProto();
      loadSounds();
      backgroundImage = Image.createImage("/logo.png");
    }
    catch(Exception ex) { }
  }

  /**
   * Opens the pause menu over the running stage with the first entry selected, using the names
   * entry picked by GameWorld.missionInfo.stats[10] as the footer text.
   */
  public final void enterMainMenu()
  {
    screenState = 20;
    selectionIndex = 0;
    confirmingExit = false;
    menuItems = splitString(names[GameWorld.missionInfo.stats[10]], "#");
    GameWorld.setFlag(0, 2);
  }

  /**
   * Leaves the current stage. completed picks the results screen; otherwise restart reloads the
   * same stage and the remaining case returns to the level briefing. A restart keeps the stage
   * bytes and rewinds dataReader to the mark set in loadStep, so loadStep skips the file read and
   * the tile map, while every other exit drops them so the next load reads fresh.
   */
  public static final void onExitResult(boolean completed, boolean restart)
  {
    restartingStage = restart;
    try
    {
      GameWorld.unload();
      if(!completed && restart)
        dataReader.reset();
      else
      {
        MainCanvas.tileMap = null;
        MainCanvas.rawData = null;
        MainCanvas.dataStream = null;
        MainCanvas.dataReader = null;
      }
      loadImages(false);
      if(completed)
      {
        GameWorld.computeResults();
        selectionIndex = 0;
        // On the last stage of the last level outside bonus mode, the end text screen 21 comes
        // before the results screen.
        if(stageIndex == stageSizes[levelIndex].length - 1 && levelIndex == levelIds.length - 1)
        {
          if(!GameWorld.bonusMode)
          {
            screenState = 21;
            menuItems = splitString(texts[98], "#");
          } else
          {
            screenState = 18;
          }
        } else
        {
          screenState = 18;
        }
      } else
      if(restart)
        screenState = 16;
      else
        showLevelList();
    }
    catch(Exception ex) { }
  }

  static final void showLevelList()
  {
    screenState = 15;
    scrollIndex = 0;
    menuItems = splitString(names[levelNameIndex[levelIndex]], "#");
  }

  // Key masks: 393728 select (fire, right soft key, 5), 65536 back (left soft key),
  // 260 left or 4, 65 up or 2, 1032 right or 6, 4098 down or 8, 131072 right soft key.
  public final void update()
  {
    // Keeps the counter small; paint only uses its low bits.
    if (++frameCounter > 10000) 
    {
      frameCounter = 0;
    }
    try
    {
      // This must run first, because it turns the key events gathered since the last frame into
      // keysHeld, which every state reads.
      pollKeys();
      switch (screenState) 
      {
        // Level picker: select opens the briefing of the level's first stage, the left soft key
        // returns to the main menu, and the arrows cycle through the levels.
        case 0: 
          if(isKeyHeld(393728, true)) 
          {
            stageIndex = 0;
            showLevelList();
          }
          else if(isKeyHeld(65536, true)) 
          {
            screenState = 35;
          }
          else if(isKeyHeld(260, true) || isKeyHeld(65, true)) 
          {
            // Going below 0 wraps to unlockedLevel, or to the last level when maxLevel already
            // reaches it, as in bonus mode.
            if(--levelIndex < 0)
              levelIndex = maxLevel < levelTitleIndex.length - 1 ? unlockedLevel : (byte)(levelTitleIndex.length - 1);  
          }
          else if(isKeyHeld(1032, true) || isKeyHeld(4098, true))
          {
            // Wraps to 0 after maxLevel or the last level, whichever comes first. Example: with
            // unlockedLevel 2 in normal play, pressing right on level 2 shows level 0.
            if(levelIndex == maxLevel || levelIndex >= levelTitleIndex.length - 1)
              levelIndex = 0;
            else
              levelIndex += 1;
          }
          break;

        // Select on this screen starts bonus mode only once the game has been finished: every
        // level becomes pickable, and the score screen no longer asks for initials.
        case 1: 
          if(isKeyHeld(393728, true))
          {
            if(hasFinishedGame)
            {
              screenState = 0;
              GameWorld.bonusMode = true;
              maxLevel = (byte) levelIds.length;
              levelIndex = 0;
              selectedSlot = -2;
            }
          }
          else if(isKeyHeld(65536, true)) 
          {
            screenState = 35;
          }
          break;

        case 3: 
        case 7: 
          if(isKeyHeld(65536, true)) 
          {
            screenState = 35;
          }
          // Only the credits screen scrolls here; its pages run from -1, the version page, up to
          // 4.
          if(screenState == 7 && isKeyHeld(4098, true)) 
          {
            if(scrollIndex < 4) 
              scrollIndex++;
          }
          break;

        case 4: 
          // -2 means browsing: left and right step through every stage of every level, wrapping at
          // both ends.
          if(selectedSlot == -2) 
          {
            if(isKeyHeld(65536, true)) 
            {
              screenState = 35;
            }
            else if(isKeyHeld(260, true))
            {
              if(stageIndex > 0)
                stageIndex = (byte)(stageIndex - 1);
              else if(levelIndex > 0)
              {
                levelIndex = (byte)(levelIndex - 1);
                stageIndex = (byte)(stageSizes[levelIndex].length - 1);
              }
              else
              {
                levelIndex = (byte)(levelIds.length - 1);
                stageIndex = (byte)(stageSizes[levelIndex].length - 1);
              }
            }
            else if(isKeyHeld(1032, true))
            {
              if(stageIndex < stageSizes[levelIndex].length - 1)
                stageIndex = (byte)(stageIndex + 1);
              else if(levelIndex < levelIds.length - 1)
              {
                levelIndex++;
                stageIndex = 0;
              }
              else
              {
                levelIndex = 0;
                stageIndex = 0;
              }
            }
          }
          else if(isKeyHeld(393728, true)) 
          {
            // After a new score, select moves on to the next stage and unlocks it outside bonus
            // mode. Example: finishing the last stage of level 1 sets levelIndex 2 and stageIndex
            // 0; if unlockedLevel was 1 it becomes 2 and bestStage restarts at 0.
            selectedSlot = -2;
            if(stageIndex < stageSizes[levelIndex].length - 1)
              stageIndex = (byte)(stageIndex + 1);
            else
            {
              levelIndex = (byte)(levelIndex + 1);
              stageIndex = 0;
            }
            // Moving past the last level returns to the main menu with its jingle.
            if(levelIndex >= levelIds.length)
            {
              screenState = 35;
              playSound(0, 1);
              levelIndex = 0;
            }
            else
            {
              showLevelList();
              if(!GameWorld.bonusMode)
              {
                if(unlockedLevel < levelIndex)
                {
                  unlockedLevel = levelIndex;
                  maxLevel = unlockedLevel;
                  bestStage = 0;
                } 
                else if(unlockedLevel == levelIndex && bestStage < stageIndex)
                  bestStage = stageIndex;
                saveFlags();
              }
            }
          }
          break;

        case 15: 
          // Briefing: select stops any Player-based sound, then enters loading state 16 with a
          // fresh load.
          if(isKeyHeld(393728, true)) 
          {
            if(playingSoundId >= 11) 
              stopSound(playingSoundId);
            playSound(9, 1);
            screenState = 16;
            scrollIndex = 0;
            restartingStage = false;
            return;
          }
          if(isKeyHeld(65536, true)) 
          {
            screenState = 0;
            return;
          }
          if(isKeyHeld(260, true))
          {
            // On the furthest unlocked level, only stages up to bestStage can be chosen.
            if(--stageIndex < 0) 
            {
              if(levelIndex == maxLevel) 
                stageIndex = bestStage;
              else 
                stageIndex = (byte)(stageFlags[levelIndex].length - 1); 
            }
          }
          else if(isKeyHeld(1032, true))
          {
            // On the furthest level the right arrow wraps after bestStage, so stages not yet
            // reached are never offered.
            if(levelIndex == maxLevel)
            {
              if(++stageIndex > bestStage)
                stageIndex = 0;  
            }
            else
            {
              if(++stageIndex > stageFlags[levelIndex].length - 1) 
                stageIndex = 0;
            }
          }
          else if(isKeyHeld(4098, true))
          {
            // Pages down only when a line exists past this page. With 20 lines and scrollIndex 9,
            // 18 <= 19 allows a move to 18, and from 18 no further move is allowed.
            if(scrollIndex + pageSize <= menuItems.length - 1)
              scrollIndex += pageSize;
          }
          else if(isKeyHeld(65, true) && scrollIndex >= pageSize)
          {
            scrollIndex -= pageSize;
          }
          break;

        case 16: 
          // One loading step runs per frame. Once loadProgress reaches 100, the world gets a first
          // update, the tile buffer is marked for a full redraw and old notifications are cleared
          // before play starts.
          loadStep(levelIndex, stageIndex, restartingStage);
          if(loadProgress == 100) 
          {
            loadProgress = 0;
            GameWorld.update();
            needsTileRefresh = true;
            notifyActive = false;
            for(int i = 0; i < 5; i++) 
            {
              notifyTimers[i] = 0;
            }
            screenState = 17;
            return;
          }
          break;

        case 17: 
          // Play: GameWorld.update runs the frame, updateTimer counts seconds, and the right soft
          // key opens the pause menu.
          GameWorld.update();
          updateTimer();
          if(isKeyHeld(131072, true)) 
            enterMainMenu();
          break;

        case 18: 
          if(isKeyHeld(393728, true))
          {
            // Confirming the results files the score. A place outside bonus mode leads to name
            // entry; otherwise the code fakes a select press and runs update again, so state 4 at
            // once advances to the next stage, because insertScore never returns -2.
            selectedSlot = insertScore(GameWorld.stats[0], levelIndex, stageIndex);
            selectionIndex = 0;
            if(selectedSlot != -1 && !GameWorld.bonusMode) {
              screenState = 19;
            } 
            else {
              screenState = 4;
              keysPressed = 393728;
              update();
            }
          }
          break;

        case 19: 
          if(isKeyHeld(393728, true))
          {
            // Stores the initials in the rank just earned and saves both score records before the
            // table is shown.
            setScoreName(levelIndex, stageIndex, selectedSlot, nameChars);
            saveScores();
            screenState = 4;
            selectionIndex = 0;
            return;
          }
          if(isKeyHeld(260, true))
          {
            if(selectionIndex > 0) 
              selectionIndex--;
          }
          else if(isKeyHeld(1032, true))
          {
            if(selectionIndex < 2) 
              selectionIndex++;
          }
          else if(isKeyHeld(65, true))
          {
            // Up steps the letter back and wraps from 'A' to 'Z'; down steps it forward and wraps
            // from 'Z' to 'A'.
            char c = (char) nameChars[selectionIndex];
            c--;
            if(c < 'A') 
              c = 'Z';
            nameChars[selectionIndex] = (byte)c;
          }
          else if(isKeyHeld(4098, true))
          {
            char c = (char) nameChars[selectionIndex];
            c++;
            if(c > 'Z') 
              c = 'A';
            nameChars[selectionIndex] = (byte)c;
          }
          break;

        case 20: 
          // While the exit prompt is up, select dismisses it and the left soft key stops the run
          // loop, which then saves and exits.
          if(confirmingExit)
          {
            if(isKeyHeld(393728, true)) 
            {
              confirmingExit = false;
              return;
            }
            if(isKeyHeld(65536, true)) 
            {
              running = false;
              return;
            }
            break;
          } 
          // Key sequence tracking sees the raw held keys before isKeyHeld consumes any of them.
          advanceKeySequences(keysHeld);
          if(isKeyHeld(393728, true)) 
          {
            playSound(9, 1);
            // Pause entries: 0 resumes, 1 restarts the stage, 2 quits to the main menu, 3 toggles
            // sound and 4 asks to exit.
            switch(selectionIndex) 
            {
              case 0: 
                screenState = 17;
                GameWorld.setFlag(1, 7);
                break;

              case 1: 
                GameWorld.endMission(null, 0);
                onExitResult(false, true);
                break;

              case 2: 
                GameWorld.endMission(null, 0);
                // After onExitResult shows the level list, the main menu state and its jingle
                // replace it.
                onExitResult(false, false);
                selectionIndex = 0;
                screenState = 35;
                playSound(0, 1);
                break;

              case 3: 
                soundEnabled = !soundEnabled;
                saveFlags();
                break;

              case 4: 
                confirmingExit = true;
                break;

              default:
                break;
            }
          } 
          else if(isKeyHeld(65536, true)) 
          {
            screenState = 17;
            GameWorld.setFlag(1, 7);
          } 
          else if(isKeyHeld(260, true) || isKeyHeld(65, true)) 
          {
            playSound(8, 1);
            selectionIndex--;
            if(selectionIndex < 0)
              selectionIndex = 4;
          } 
          else if(isKeyHeld(1032, true) || isKeyHeld(4098, true)) 
          {
            playSound(8, 1);
            selectionIndex++;
            if(selectionIndex > 4)
              selectionIndex = 0;
          }
          // Clears every held key, so keys not consumed above cannot carry over into the next
          // frame.
          keysHeld = 0;
          return;

        case 21: 
          if(isKeyHeld(393728, true)) 
          {
            screenState = 18;
            return;
          }
          break;

        case 30: 
          // Splash states 30 to 32 each last 20 frames unless select cuts them short.
          scrollIndex--;
          if(scrollIndex > 0 && !isKeyHeld(393728, true))
            break;
          scrollIndex = 0;
          // Called for its cleanup; the state and scroll values it sets are overwritten on the
          // next lines.
          onExitResult(false, false);
          scrollIndex = 20;
          screenState = 31;
          try
          {
            backgroundImage = Image.createImage("/splash.png");
          }
          catch(Exception ex) { }
          break;

        case 31: 
          scrollIndex--;
          if(scrollIndex > 0 && !isKeyHeld(393728, true))
            break;
          playSound(0, 1);
          scrollIndex = 20;
          screenState = 32;
          break;

        case 32: 
          scrollIndex--;
          if(scrollIndex > 0 && !isKeyHeld(393728, true))
            break;
          scrollIndex = 0;
          screenState = 33;
          break;

        case 33: 
          // One common-resource step runs per frame until loadProgress reaches 100.
          loadCommon();
          if(loadProgress == 100) 
          {
            loadProgress = 0;
            screenState = 34;
          }
          break;

        case 34: 
          // Any key leaves the press-a-key screen.
          if(consumeKeys()) 
          {
            confirmingExit = false;
            selectionIndex = 0;
            screenState = 35;
          }
          break;

        case 35:
          if (confirmingExit)
          {
            if (isKeyHeld(393728, true))
            {
              confirmingExit = false;
              return;
            }
            if (isKeyHeld(65536, true))
            {
              running = false;
              return;
            }
            break;
          }
          advanceKeySequences(keysHeld);
          if (isKeyHeld(393728, true))
          {
            // The menu entry index becomes the screen state. Sound (2) and exit (8) are handled
            // here and stay in the main menu.
            screenState = (byte)selectionIndex;
            if (screenState == 2)
            {
              if (playingSoundId >= 11 && soundEnabled)
                stopSound(playingSoundId);
              soundEnabled = !soundEnabled;
              saveFlags();
              screenState = 35;
            }
            else if (screenState == 8)
            {
              confirmingExit = true;
              screenState = 35;
            }
            else if (screenState == 4 || screenState == 0)
            {
              levelIndex = 0;
              selectedSlot = -2;
              GameWorld.bonusMode = false;
              maxLevel = unlockedLevel;
            }
            else if (screenState == 1)
            {
              // The info screen's text index is kept in scrollIndex: 127 once the game has been
              // finished, 126 before that.
              if (hasFinishedGame) scrollIndex = 127;
              else scrollIndex = 126;
              menuItems = splitString(texts[scrollIndex], "#");
            }
            else if (screenState == 7) scrollIndex = -1;
          }
          else if (isKeyHeld(260, true) || isKeyHeld(65, true))
          {
            if (playingSoundId == -1)
              playSound(8, 1);
            selectionIndex--;
            // Moving up skips entry 1 until the game has been finished and jumps from 6 to 4, so
            // entries 5 and 6 are never selected.
            if (selectionIndex == 1 && !hasFinishedGame) selectionIndex--;
            if (selectionIndex == 6) selectionIndex = 4;
            if (selectionIndex < 0) selectionIndex = menuIndices.length - 1;
          }
          else if (isKeyHeld(1032, true) || isKeyHeld(4098, true))
          {
            if (playingSoundId == -1)
              playSound(8, 1);
            selectionIndex++;
            // Moving down mirrors this: entry 1 is skipped until the game is finished, and 5 jumps
            // to 7.
            if (selectionIndex == 1 && !hasFinishedGame) selectionIndex++;
            if (selectionIndex == 5) selectionIndex = 7;
            if (selectionIndex >= menuIndices.length) selectionIndex = 0;
          }
          keysHeld = 0;
          return;

        default:
          return;
      }
    }
    catch(Exception ex) { }
  }

  /**
   * Draws a box of height h from uiImage: source rows 0 to 2 on top, the 2-pixel strip at source
   * rows 3 and 4 repeated, then source rows 5 to 7 at the bottom. The image is drawn at x 0, so
   * source columns equal screen columns. Example: h 22 gives 8 middle strips, so 3 + 16 + 3 = 22
   * rows; an odd h leaves its last row undrawn.
   */
  public static final void drawSliderFrame(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, 3);
    g.drawImage(MainCanvas.uiImage, 0, y, 20);
    int rowY = y + 3;
    for (int j = (h - 6) >> 1; j > 0; j--)
    {
      g.setClip(x, rowY, w, 2);
      g.drawImage(MainCanvas.uiImage, 0, rowY - 3, 20);
      rowY += 2;
    }
    g.setClip(x, rowY, w, 3);
    g.drawImage(MainCanvas.uiImage, 0, rowY - 5, 20);
  }

  /**
   * Repaints one part of hudImage: element 0 is the panel frame with a down arrow, 1 a meter, 2 a
   * panel showing the digit value, and 3 an icon plus a meter. For meters, value >> 16 is passed
   * as drawMeter's value and value & 0xFFFF as its maximum, and each slot moves the meter 23
   * pixels right.
   */
  public static final void drawHudElement(int element, int slot, int value)
  {
    switch (element)
    {
      case 0:
        drawSliderFrame(hudGraphics, 34, 0, 142, 22);
        hudGraphics.setClip(0, 0, 176, 22);
        hudGraphics.setColor(16777215);
        drawDownArrow(hudGraphics, 166, 16);
        break;

      case 1:
        drawMeter(hudGraphics, 91 + slot * 23, 2, value >> 16, value & 0xFFFF);
        break;

      case 2:
        if (slot == 2)
        {
          drawSliderFrame(hudGraphics, 34, 0, 20, 22);
          hudGraphics.setClip(34, 5, 12, 13);
          hudGraphics.drawImage(MainCanvas.uiImage, 34, -38, 20);
          hudGraphics.setClip(46, 13, 7, 5);
          // The image is shifted 7 pixels left per unit of value, so each value shows a different
          // 7-pixel strip of uiImage inside the clip.
          hudGraphics.drawImage(MainCanvas.uiImage, 46 - value * 7 - 34, 5, 20);
        }
        else
        {
          drawSliderFrame(hudGraphics, 54, 0, 20, 22);
          hudGraphics.setClip(54, 5, 10, 13);
          hudGraphics.drawImage(MainCanvas.uiImage, 42, -38, 20);
          hudGraphics.setClip(66, 13, 7, 5);
          hudGraphics.drawImage(MainCanvas.uiImage, 66 - value * 7 - 70 - 34, 5, 20);
        }
        break;

      case 3:
      {
        int x = 75 + slot * 23;
        hudGraphics.setClip(x, 1, 15, 18);
        // An empty meter (value part 0 or less) shows one shared icon; otherwise each slot shows
        // its own icon, 15 pixels apart in the source.
        if (value >> 16 <= 0)
          hudGraphics.drawImage(MainCanvas.uiImage, x - 94, -12, 20);
        else
          hudGraphics.drawImage(MainCanvas.uiImage, x - 34 - slot * 15, -12, 20);
        drawMeter(hudGraphics, 91 + slot * 23, 2, value >> 16, value & 0xFFFF);
        break;
      }

      default:
        break;
    }

    GameWorld.setFlag(1, 7);
  }

  /**
   * Three lines form a 9-pixel-wide triangle that points down, with its widest row at y.
   */
  public static final void drawDownArrow(Graphics g, int x, int y)
  {
    g.drawLine(x + 4, y + 2, x + 4, y + 2);
    g.drawLine(x + 2, y + 1, x + 6, y + 1);
    g.drawLine(x, y, x + 8, y);
  }

  /**
   * Same triangle pointing up, with its widest row at y + 2.
   */
  public static final void drawUpArrow(Graphics g, int x, int y)
  {
    g.drawLine(x + 4, y, x + 4, y);
    g.drawLine(x + 2, y + 1, x + 6, y + 1);
    g.drawLine(x, y + 2, x + 8, y + 2);
  }

  /**
   * Draws the screen for screenState on the 176 by 208 display. The game area is the top 186 rows
   * and the last 22 hold the HUD strip; each screen repaints its own background.
   */
  public final void paint(Graphics g)
  {
    // Refreshed on each paint so the wrapper belongs to this call's Graphics.
    MainCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
    g.setClip(0, 0, 176, 208);

    switch(MainCanvas.screenState)
    {
      case 30: 
        drawPanelFill(g, 0, false);
        // Anchor 3 (HCENTER | VCENTER) centers the logo on the screen.
        g.drawImage(MainCanvas.backgroundImage, 88, 104, 3);
        return;

      case 31:
      case 32: 
      {
        drawPanelFill(g, 0, false);
        g.setColor(16777215);
        g.setFont(boldFont);
        int y = 20;
        int firstLine;
        int lastLine;
        if(MainCanvas.screenState == 31)
        {
          firstLine = 0;
          lastLine = 7;
        } else
        {
          firstLine = 8;
          lastLine = 14;
        }
        for(int i = firstLine; i <= lastLine; i++)
        {
          g.drawString(legalLines[i], 88, y, 17);
          y += 20;
        }
        return;
      }

      case 33: 
        g.drawImage(MainCanvas.backgroundImage, 0, 0, 20);
        g.setColor(16711680);
        g.drawRect(18, 165, 140, 12);
        // The fill width is loadProgress itself, so 100 percent covers 100 pixels.
        g.fillRect(46, 169, loadProgress, 5);
        g.setFont(smallFont);
        g.drawString("" + loadProgress + "%", 22, 166, 20);
        return;

      case 34:
        g.drawImage(MainCanvas.backgroundImage, 0, 0, 20);
        // Blinks: bit 2 of frameCounter hides the prompt for four frames out of every eight.
        if((MainCanvas.frameCounter & 4) == 0)
          drawText(g, texts[23], 88, lineY, 17, (byte)1, 0);
        return;

      case 35:
      {
        g.drawImage(MainCanvas.backgroundImage, 0, 0, 20);
        String menuText = MainCanvas.texts[menuIndices[selectionIndex]];
        if (selectionIndex == 2)
        {
          if (soundEnabled)
            menuText = menuText + ": " + MainCanvas.texts[24];
          else
            menuText = menuText + ": " + MainCanvas.texts[25];
        }
        MainCanvas.drawText(g, menuText, 88, lineY, 17, (byte)1, 0);

        // The brackets widen by 2 pixels on odd frames, so they pulse.
        drawCorners(g, 88, 173, 120 + (MainCanvas.frameCounter & 1) * 2, 16777215, 3);
        if(confirmingExit)
          drawExitPrompt(g);
        else
          drawSoftKeys(g, false, true, 0);
        return;
      }

      case 17:
        drawWorld(g);
        return;

      case 20:
      {
        drawWorld(g);
        // Five entries at 15-pixel steps from y 73; entry 3 adds the sound state to its label.
        for(int item = 0; item < 5; item++)
        {
          String label = MainCanvas.texts[18 + item];
          if(item == 3)
          {
            if(soundEnabled)
              label = label + ": " + texts[24];
            else
              label = label + ": " + texts[25];
          }
          int highlight;
          if(item == selectionIndex)
            highlight = 1;
          else
            highlight = 0;
          drawText(g, label, 88, 73 + item * 15, 17, (byte)1, highlight);
        }

        if(confirmingExit)
        {
          drawExitPrompt(g);
          drawText(g, MainCanvas.texts[55], 2, 193, 20, (byte)0, 1);
          drawText(g, MainCanvas.texts[56], 156, 193, 20, (byte)0, 1);
        } else
        {
          drawFrame(g);
          // Centers the lines in the 44-pixel band at the bottom: with 2 lines, (44 - 28) / 2 = 8,
          // so text starts at 176.
          int textY = ((44 - MainCanvas.menuItems.length * 14) >> 1) + 208 - 40;
          for(int i = 0; i < MainCanvas.menuItems.length; i++)
          {
            drawText(g, MainCanvas.menuItems[i], 88, textY, 17, (byte)0, 1);
            textY += 14;
          }
        }
        if(!confirmingExit)
        {
          drawText(g, MainCanvas.texts[51], 2, 194, 20, (byte)0, 0);
          drawText(g, MainCanvas.texts[52], 137, 194, 20, (byte)0, 0);
        }
        g.setClip(0, 0, 176, 208);
        drawUpArrow(g, 84, 63 - (MainCanvas.frameCounter & 1) * 1);
        drawDownArrow(g, 84, 150 + (MainCanvas.frameCounter & 1) * 1);
        return;
      }

      case 21: 
        drawPanel(g, texts[97], false);
        if((MainCanvas.frameCounter & 4) == 0)
          drawText(g, MainCanvas.texts[93], 88, 40, 17, (byte)1, 0);
        for(int i = 0; i < MainCanvas.menuItems.length; i++)
          drawText(g, MainCanvas.menuItems[i], 15, 80 + i * 15, 20, (byte)0, 0);

        drawText(g, MainCanvas.texts[52], 138, 193, 20, (byte)0, 1);
        return;

      case 0: 
        g.drawImage(MainCanvas.backgroundImage, 0, 0, 20);
        drawText(g, names[levelTitleIndex[levelIndex]], 88, lineY, 17, (byte)1, 0);
        drawCorners(g, 88, 173, 150 + (MainCanvas.frameCounter & 1) * 2, 16777215, 3);
        drawSoftKeys(g, true, true, 0);
        return;

      case 3:
        drawPanel(g, texts[39], false);
        drawText(g, texts[40], 88, 30, 17, (byte)0, 1);
        drawText(g, texts[41], 88, 42, 17, (byte)0, 0);
        drawText(g, texts[42], 88, 54, 17, (byte)0, 1);
        drawText(g, texts[43], 88, 66, 17, (byte)0, 0);
        drawText(g, texts[44], 88, 78, 17, (byte)0, 1);
        drawText(g, texts[45], 88, 90, 17, (byte)0, 0);
        drawText(g, texts[46], 88, 102, 17, (byte)0, 1);
        drawText(g, texts[47], 88, 114, 17, (byte)0, 0);
        drawText(g, texts[48], 88, 126, 17, (byte)0, 1);
        drawText(g, texts[49], 88, 138, 17, (byte)0, 0);
        drawText(g, texts[113], 88, 150, 17, (byte)0, 1);
        drawText(g, texts[114], 88, 162, 17, (byte)0, 0);
        drawText(g, texts[51], 8, 193, 20, (byte)0, 1);
        return;

      case 15: 
      {
        drawPanel(g, names[levelTitleIndex[levelIndex]], true);
        int pageEnd;
        // Shows up to pageSize lines from scrollIndex, 13 pixels apart; the arrows mark more text
        // above or below the page.
        if(scrollIndex + pageSize > menuItems.length)
          pageEnd = menuItems.length;
        else
          pageEnd = scrollIndex + pageSize;
        for(int line = scrollIndex; line < pageEnd; line++)
          drawText(g, MainCanvas.menuItems[line], 15, (line - scrollIndex) * 13 + 30, 20, (byte)0, 0);

        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        if(scrollIndex > 0)
          drawUpArrow(g, 84, 23);
        if(pageEnd != menuItems.length)
          drawDownArrow(g, 84, 165);
        drawText(g, MainCanvas.texts[26] + " " + (stageIndex + 1), 88, 185, 17, (byte)0, 0);
        drawCorners(g, 88, 187, 80 + (MainCanvas.frameCounter & 1) * 2, 16777215, 3);
        drawText(g, MainCanvas.texts[51], 8, 193, 20, (byte)0, 1);
        drawText(g, MainCanvas.texts[52], 170, 193, 24, (byte)0, 1);
        return;
      }

      case 16: 
      {
        drawPanel(g, texts[27], true);
        // The loading screen always shows the first page of the briefing.
        scrollIndex = pageSize;
        menuItems = splitString(names[levelNameIndex[levelIndex]], "#");
        for(int line = scrollIndex - pageSize; line < scrollIndex && line < menuItems.length; line++)
          drawText(g, MainCanvas.menuItems[line], 15, (line - scrollIndex + pageSize) * 13 + 30, 20, (byte)0, 0);

        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.setFont(smallFont);
        g.setColor(6783386);
        g.drawRect(48, 180, 81, 14);
        // Half the progress fills the 50-pixel bar.
        g.fillRect(76, 185, loadProgress / 2, 5);
        g.setFont(smallFont);
        g.drawString("" + loadProgress + "%", 50, 182, 20);
        return;
      }

      case 18: 
        drawPanel(g, texts[29], false);
        drawText(g, texts[30], 22, 27, 20, (byte)0, 1);
        drawText(g, texts[31], 22, 42, 20, (byte)0, 1);
        drawText(g, texts[128], 22, 103, 20, (byte)0, 1);
        drawText(g, texts[32], 22, 125, 20, (byte)0, 1);
        drawText(g, texts[91] + ": ", 22, 180, 20, (byte)0, 1);
        drawText(g, texts[33], 25, 64, 20, (byte)0, 2);
        drawText(g, texts[34], 25, 76, 20, (byte)0, 2);
        drawText(g, texts[35], 25, 88, 20, (byte)0, 2);
        drawText(g, texts[36], 25, 146, 20, (byte)0, 2);
        drawText(g, texts[37], 25, 159, 20, (byte)0, 2);
        drawText(g, formatTime(GameWorld.stats[1]), 154, 27, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[2] + "", 154, 42, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[8] + "", 154, 103, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[0] + "", 154, 180, 24, (byte)0, 2);
        // The first sub-row shows stats[2] minus stats[3] and stats[4], the two rows below it.
        drawText(g, GameWorld.stats[2] - GameWorld.stats[3] - GameWorld.stats[4] + "", 154, 64, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[3] + "", 154, 76, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[4] + "", 154, 88, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[9] + "", 154, 146, 24, (byte)0, 2);
        drawText(g, GameWorld.stats[10] + "", 154, 159, 24, (byte)0, 2);
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawLine(22, 55, 155, 55);
        g.drawLine(22, 138, 155, 138);
        drawText(g, MainCanvas.texts[52], 138, 193, 20, (byte)0, 1);
        return;

      case 19: 
      {
        drawPanel(g, texts[92], false);
        drawText(g, texts[93], 88, 40, 17, (byte)1, 0);
        // Ranks are shown counting from 1.
        drawText(g, texts[94] + " " + (selectedSlot + 1), 88, 60, 17, (byte)1, 0);
        drawText(g, texts[95] + ":", 88, 110, 17, (byte)1, 0);
        drawText(g, (char)nameChars[0] + "", 78, 130, 17, (byte)1, 0);
        drawText(g, (char)nameChars[1] + "", 88, 130, 17, (byte)1, 0);
        drawText(g, (char)nameChars[2] + "", 98, 130, 17, (byte)1, 0);
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        // The cursor sits under the chosen letter. Letters are centered 10 pixels apart from x 78,
        // and each 9-pixel line starts 5 pixels left of its letter's center.
        int cursorX = 73 + selectionIndex * 10;
        g.drawLine(cursorX, 142, cursorX + 8, 142);
        drawText(g, MainCanvas.texts[52], 138, 193, 20, (byte)0, 1);
        return;
      }

      case 1: 
      {
        drawPanel(g, texts[menuIndices[1]], false);
        int textY = 50;
        for(int i = 0; i < menuItems.length; i++)
        {
          drawText(g, MainCanvas.menuItems[i], 88, textY, 17, (byte)1, 0);
          textY += 20;
        }
        if(MainCanvas.hasFinishedGame)
          drawSoftKeys(g, true, true, 0);
        else
          drawSoftKeys(g, true, false, 0);
        return;
      }

      case 4: 
      {
        drawPanel(g, texts[menuIndices[4]], false);
        // Flattens level and stage into one stage number to find the ten slots. If level 0 has 3
        // stages, level 1 stage 2 is stage 5, which uses slots 50 to 59.
        int flatStage = stageIndex;
        for(int level = 0; level < levelIndex; level++)
          flatStage += stageSizes[level].length;
        int base = flatStage * 10;
        int rowY = 40;
        for(int rank = 0; rank < 10; rank++)
        {
          int highlight;
          if(selectedSlot == rank && (MainCanvas.frameCounter & 4) == 0)
            highlight = 1;
          else
            highlight = 0;
          // Rank 10 is built from its two digits.
          if(rank > 8)
            drawText(g, (rank + 1) / 10 + "" + (rank + 1) % 10, 35, rowY, 20, (byte)1, highlight);
          else
            drawText(g, (rank + 1) + "", 35, rowY, 20, (byte)1, highlight);
          drawText(g, new String(MainCanvas.highScoreNames[rank + base]), 65, rowY, 20, (byte)1, highlight);
          drawText(g, MainCanvas.highScores[rank + base] + "", 145, rowY, 24, (byte)1, highlight);
          rowY += 15;
        }
        // After a new score only the right soft key is shown; while browsing, the left key and the
        // title brackets are shown instead.
        if(selectedSlot != -2)
        {
          drawSoftKeys(g, false, true, 1);
        } else
        {
          drawSoftKeys(g, true, false, 1);
          drawCorners(g, 88, 25, 150, 16777215, 3);
        }
        drawText(g, names[levelTitleIndex[levelIndex]] + ": " + texts[26] + " " + (MainCanvas.stageIndex + 1), 88, 22, 17, (byte)0, 0);
        return;
      }

      case 7: 
        drawPanel(g, texts[menuIndices[7]], false);
        g.setClip(0, 0, 176, 208);
        g.setFont(smallFont);
        // Page -1 shows the version from the MIDlet-Version application property.
        if(MainCanvas.scrollIndex == -1)
        {
          g.setColor(64767);
          g.drawString(MainCanvas.texts[124], 88, 40, 17);
          g.drawString(MainCanvas.texts[119] + " " + ((MIDlet)CMIDlet.instance).getAppProperty("MIDlet-Version"), 88, 60, 17);
          g.drawString(MainCanvas.texts[123], 88, 80, 17);
          g.drawString(MainCanvas.texts[109], 88, 120, 17);
          g.drawString(MainCanvas.texts[110], 88, 140, 17);
          g.drawString(MainCanvas.texts[111], 88, 160, 17);

          // Turns '&' into an accented e in two texts; later paints find no '&' left, so this
          // changes them only once.
          texts[9] = texts[9].replace('&', '\u00e9');
          texts[10] = texts[10].replace('&', '\u00e9');
        } else
        {
          // Page p shows credit sections 2p and 2p+1, capped at section 9. Each section has a
          // heading from texts, followed by its names 18 pixels apart.
          int section = scrollIndex * 2;
          int sectionEnd = section + 2;
          if(sectionEnd > 10)
            sectionEnd = 10;
          int textY = 30;
          for(; section < sectionEnd; section++)
          {
            g.setColor(64767);
            g.drawString(texts[section + 1], 88, textY, 17);
            textY += 20;
            g.setColor(16777215);
            for(int j = 0; j < creditNames[section].length; j++)
            {
              g.drawString(creditNames[section][j], 88, textY, 17);
              textY += 18;
            }
            textY += 6;
          }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        if(scrollIndex < 4)
          drawDownArrow(g, 84, 195);
        drawSoftKeys(g, true, false, 1);
        break;

      default:
        break;
    }
  }

  /**
   * Draws one frame of play in this order: the camera from the flags, the tiles, the GameWorld
   * draw list in linked order, black masks over each masked actor's bounds, the companion and the
   * player, then the overlays.
   */
  public final void drawWorld(Graphics g)
  {
    visibleFlags = GameWorld.getFlags();
    cameraX = visibleFlags[0];
    cameraY = visibleFlags[1];
    drawTiles(g);
    // drawListNext links the display indices, and a negative index ends the list.
    for(short index = GameWorld.drawListHead; index >= 0; index = GameWorld.drawListNext[index])
      GameWorld.displayActors[index].draw(g);

    g.setClip(0, 0, 176, 186);
    g.clipRect(0, 0, 176, 186);
    g.setColor(0);
    for(int i = 0; i < GameWorld.maskCount; i++)
    {
      short bounds[] = GameWorld.actors[GameWorld.maskIndices[i]].getBounds();
      // Bounds are inclusive, hence the +1 on width and height.
      g.fillRect(bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1);
    }

    // The player is not drawn while the pause menu is open.
    if(Player2.showPlayer && screenState != 20)
    {
      if(Player2.companion != null) 
        MainCanvas.drawActor(g, Player2.companion);
      MainCanvas.drawActor(g, Player2.playerActor);
    }
    drawSprites(g);
    GameWorld.postDraw();
    if(GameWorld.state == 5 && GameWorld.subState == 1)
    {
      drawFrame(g);
      drawText(g, MainCanvas.texts[107], 88, 15, 17, (byte)0, 1);
    }
  }

  /**
   * Blacks out 40 rows at the top and 40 at the bottom, with a line near each inner edge; menus
   * and message text are drawn over it.
   */
  final void drawFrame(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.clipRect(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 40);
    g.fillRect(0, 168, 176, 40);
    g.setColor(6783386);
    g.drawLine(0, 37, 176, 37);
    g.drawLine(0, 170, 176, 170);
  }

  /**
   * Builds mm:ss with zero padding: 125 seconds gives "02:05", and 6000 gives "100:00".
   */
  final String formatTime(int totalSeconds)
  {
    String s = ""; 
    int minutes = totalSeconds / 60;
    if(minutes <= 9)
      s = s + "0"; 
    s = s + minutes + ":"; 
    int seconds = totalSeconds % 60; 
    if(seconds <= 9)
      s = s + "0"; 
    return s + seconds;
  }

  // Draws the selection brackets to the left and/or right of a centered area
  final void drawCorners(Graphics g, int centerX, int y, int width, int color, int sides)
  {
    g.setClip(0, 0, 176, 208);
    g.setColor(color);
    // Each bracket is 9 pixels tall and centered on y, made of a dot, a 5-pixel line and a 9-pixel
    // line; the right one is mirrored at left + width. Bit 1 of sides draws the left bracket and
    // bit 2 the right one.
    int left = centerX - (width >> 1);
    int top = y - 4;
    if((sides & 1) != 0)
    {
      g.drawLine(left, top + 4, left, top + 4);
      g.drawLine(left + 1, top + 2, left + 1, top + 6);
      g.drawLine(left + 2, top, left + 2, top + 8);
    }
    if((sides & 2) != 0)
    {
      int right = left + width;
      g.drawLine(right + 2, top + 4, right + 2, top + 4);
      g.drawLine(right + 1, top + 2, right + 1, top + 6);
      g.drawLine(right, top, right, top + 8);
    }
  }

  /**
   * Draws texts[51] at the left and texts[52] at the right of the bottom bar, in style
   * highlightType.
   */
  final void drawSoftKeys(Graphics g, boolean leftKey, boolean rightKey, int highlightType)
  {
    if(leftKey)
      drawText(g, texts[51], 8, 194, 20, (byte)0, highlightType);
    if(rightKey)
      drawText(g, texts[52], 137, 194, 20, (byte)0, highlightType);
  }

  // Bitmap font text; fontType bit 0x10 draws a filled box, 0x20 a frame, low nibble picks the font
  static final void drawText(Graphics g, String text, int x, int y, int anchor, byte fontType, int highlightType)
  {
    if(text == null) return;
    // fontStyle keeps the box and frame bits, while fontType keeps only the font choice: 0 small,
    // 1 large.
    byte fontStyle = fontType;
    fontType = (byte)(fontType & 0xf);
    int len = 0;
    int i;
    // First pass: maps each character to a glyph code and adds up the width, with one pixel of
    // spacing per glyph. Example: "AB" in the small font is 5 + 1 + 4 + 1 = 11 pixels.
    for(i = 0; i < text.length() && i < 39; i++)
    {
      char c = text.charAt(i);
      short glyphIndex;
      // Lowercase letters share the uppercase glyphs.
      if(c >= 'A' && c <= 'Z')
        glyphIndex = (short)(0 + c - 65);
      else
      if(c >= 'a' && c <= 'z')
        glyphIndex = (short)(0 + c - 97);
      else
      if(c >= '0' && c <= '9')
        glyphIndex = (short)(26 + c - 48);                        
      else
      {
        switch (c)
        {
        case ',':
          glyphIndex = (short)(36 + 1);
          break;
        case '.':
          glyphIndex = (short)(36 + 0);
          break;
        case '!':
          glyphIndex = (short)(36 + 5);
          break;
        case '?':
          glyphIndex = (short)(36 + 4);
          break;
        case '\'':
          glyphIndex = (short)(36 + 3);
          break;
        case '*':
          glyphIndex = (short)(36 + 6);
          break;
        case '&':
          glyphIndex = (short)(36 + 7);
          break;
        case ':':
          glyphIndex = (short)(36 + 2);
          break;
        case '\u00bf':
          glyphIndex = (short)552;
          break;
        case '\u00a1':
          glyphIndex = (short)553;
          break;
        case '\u00c4':
          glyphIndex = (short)256;
          break;
        case '\u00d6':
          glyphIndex = (short)270;
          break;
        case '\u00dc':
          glyphIndex = (short)276;
          break;
        default:
          // Code 50 stands for a space. It advances 4 pixels in the small font and 9 in the large
          // one without drawing anything.
          glyphIndex = (short)50;
          break;                        
        }
      }
      MainCanvas.glyphIndexBuffer[i] = glyphIndex;
      // The index above 0xff carries extra marks. Values from 256 add umlaut dots, and values over
      // 512 draw the glyph flipped both ways. For example, 552 is glyph 40, '?', turned upside
      // down, and 270 is 'O' with dots.
      int plainGlyph = glyphIndex & 0xff;
      if(fontType == 0)
      {
        if(plainGlyph != 50)
          len += MainCanvas.smallGlyphWidths[plainGlyph + 1] - MainCanvas.smallGlyphWidths[plainGlyph];
        else
          len += 4;
      }
      else
      if(fontType == 1)
      {
        if(plainGlyph != 50)
          len += MainCanvas.largeGlyphWidths[plainGlyph + 1] - MainCanvas.largeGlyphWidths[plainGlyph];
        else
          len += 9;
      }
      len++;
    }

    MainCanvas.glyphIndexBuffer[i] = -1;
    // Anchor bit 1 (HCENTER) moves x left by half the width and bit 8 (RIGHT) by all of it, so 11
    // pixels centered at 88 start at 83.
    if((anchor & 1) != 0)
      x -= len >> 1;
    else
    if((anchor & 8) != 0)
      x -= len;
    // The extra clipRect keeps the box fill inside the game area.
    if((fontStyle & 0x10) != 0)
    {
      g.setColor(6711005);
      g.setClip(x - 2, y - 1, len + 4, 9);
      if(platformId == 3)
        g.clipRect(x - 2, y - 1, len + 4, 9);
      g.clipRect(0, 0, 176, 186);
      g.fillRect(x - 2, y - 1, len + 4, 9);
    } else
    if((fontStyle & 0x20) != 0)
    {
      if(highlightType == 0)
        g.setColor(16777215);
      else
        g.setColor(64767);
      g.setClip(x - 2, y - 2, len + 3, 11);
      if(platformId == 3)
        g.clipRect(x - 2, y - 2, len + 3, 11);
      g.drawRect(x - 2, y - 2, len + 2, 10);
    }
    i = 0;
    // highlightType picks both the color and the glyph row in the font image, which has 7 rows per
    // style in the small font and 10 in the large one.
    if(highlightType == 0)
      g.setColor(16777215);
    else
    if(highlightType == 1)
      g.setColor(64767);
    else
      g.setColor(11908533);
    for(; glyphIndexBuffer[i] != -1; i++)
    {
      int glyphIndex = glyphIndexBuffer[i] & 0xff;
      if(fontType == 0)
      {
        if(glyphIndex != 50)
        {
          len = smallGlyphWidths[glyphIndex + 1] - smallGlyphWidths[glyphIndex];
          short glyphOffset = smallGlyphWidths[glyphIndex];
          // Clipping to the glyph cell lets the whole font strip be drawn at an offset so that
          // only this glyph shows.
          g.setClip(x, y, len, 7);
          if(platformId == 3)
            g.clipRect(x, y, len, 7);
          if((fontStyle & 0x10) != 0)
            g.clipRect(0, 0, 176, 186);

          // Codes above 512 are drawn flipped both ways through drawRegionTransformed.
          if(glyphIndexBuffer[i] > 512)
            drawRegionTransformed(g, directGraphics, smallFontImage, glyphOffset, highlightType * 7, len, 7, 3, x, y, 20);
          else
          {
            g.drawImage(smallFontImage, x - glyphOffset, y - highlightType * 7, 20);
            if(glyphIndexBuffer[i] >= 256)
            {
              g.setClip(0, 0, 176, 208);
              if(platformId == 3)
                g.clipRect(0, 0, 176, 208);
              // Two single-pixel dots above the glyph add the umlaut.
              g.fillRect(x + 1, y - 2, 1, 1);
              g.fillRect(x + 3, y - 2, 1, 1);
            }
          }
        } else
        {
          len = 4;
        }
      } else
      if(fontType == 1)
      {
        if(glyphIndex != 50)
        {
          len = largeGlyphWidths[glyphIndex + 1] - largeGlyphWidths[glyphIndex];
          short glyphOffset = largeGlyphWidths[glyphIndex];
          g.setClip(x, y, len, 10);
          if(platformId == 3)
            g.clipRect(x, y, len, 10);
          if(glyphIndexBuffer[i] > 512)
            drawRegionTransformed(g, directGraphics, largeFontImage, glyphOffset, highlightType * 10, len, 10, 3, x, y, 20);
          else
          {
            g.drawImage(largeFontImage, x - glyphOffset, y - highlightType * 10, 20);
            if(glyphIndexBuffer[i] >= 256)
            {
              g.setClip(0, 0, 176, 208);
              if(platformId == 3)
                g.clipRect(0, 0, 176, 208);
              g.fillRect(x + 1, y - 3, 2, 2);
              g.fillRect(x + 4, y - 3, 2, 2);
            }
          }
        } else
        {
          len = 9;
        }
      }
      // Advances by the glyph width plus one pixel of spacing, matching the first pass.
      x += len + 1;
    }
  }

  /**
   * Fills either the game area (176 by 186) or the whole screen with one color.
   */
  final void drawPanelFill(Graphics g, int color, boolean gameAreaOnly)
  {
    g.setColor(color);
    if(gameAreaOnly)
    {
      g.setClip(0, 0, 176, 186);
      g.fillRect(0, 0, 176, 186);
      return;
    } else
    {
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
      return;
    }
  }

  /**
   * Draws the exit question in a black band across the middle, with the two soft key labels below.
   */
  final void drawExitPrompt(Graphics g)
  {
    g.setClip(0, 74, 176, 30);
    g.setColor(0);
    g.fillRect(0, 74, 176, 30);
    g.setColor(6783386);
    g.drawLine(0, 76, 176, 76);
    g.drawLine(0, 100, 176, 100);
    g.setColor(16777215);
    g.setFont(smallFont);
    drawText(g, texts[54], 88, 84, 17, (byte)1, 0);
    drawText(g, texts[55], 2, 193, 20, (byte)0, 1);
    drawText(g, texts[56], 156, 193, 20, (byte)0, 1);
  }

  /**
   * Draws fillWidth pixels of fill inside a frame width pixels wide and 4 high, limited to the
   * game area; callers scale the fill to the width themselves.
   */
  static final void drawProgressBar(Graphics g, int barX, int barY, int width, int fillWidth)
  {
    g.setClip(0, 0, 176, 186);
    g.setColor(65280);
    g.fillRect(barX, barY, fillWidth, 4);
    g.setColor(8947848);
    g.drawRect(barX, barY, width, 4);
  }

  // Vertical meter; the low part packs the value, the high part the maximum
  static final void drawMeter(Graphics g, int x, int y, int value, int maximum)
  {
    // The frame image depends on whether value is above zero.
    g.setClip(x, y, 5, 17);
    if(value <= 0)
      g.drawImage(uiImage, x - 22, y - 43, 20);
    else
      g.drawImage(uiImage, x - 27, y - 43, 20);
    // The bar is 16 rows tall, filled in 14 steps and rounded up. Example: maximum 140 and value
    // 25 give step 10 and a 3-row bar that fills upward from the bottom.
    int step = maximum / 14;
    int meterHeight = (value + step - 1) / step;
    x++;
    int top = y + (16 - meterHeight);
    g.setClip(x, top, 3, meterHeight);
    g.drawImage(uiImage, x - 32, top - 44, 20);
  }

  /**
   * Counts frames and, once more than a second has passed, resets the count. While GameWorld.state
   * is 0 or less it then adds a second to stats[1] and takes one from a positive timeLeft; when
   * timeLeft reaches 0 the mission ends with -1 for the first player.
   */
  final void updateTimer()
  {
    tickCount++;
    if(System.currentTimeMillis() - lastSecondMillis > 1000)
    {
      tickCount = 0;
      lastSecondMillis = System.currentTimeMillis();
      if(GameWorld.state <= 0)
      {
        GameWorld.stats[1]++;
        if(GameWorld.timeLeft > 0 && --GameWorld.timeLeft == 0)
        {
          GameWorld.setFlag(0, 17);
          GameWorld.endMission(Player2.first, -1);
        }
      }
    } 
  }

  /**
   * Moves and draws rain particles in world space, wrapped to the visible window. A fresh Random
   * is made on each call.
   */
  private void drawRain(Graphics g)
  {
    Random random = new Random();
    if(!rainInitialized)
    {
      for(int i = 0; i < particleCount; i++)
      {
        // nextInt() % 100 lies in -99..99, so the first positions spread up to one screen on
        // either side; the wrap below pulls them into view.
        particleX[i] = GameWorld.scrollX + (random.nextInt() % 100 * 176) / 100;
        particleY[i] = GameWorld.scrollY + (random.nextInt() % 100 * 186) / 100;
        // Directions and kinds are -1, 0 or 1. Kind 0 draws a small rectangle outline and the
        // other kinds a single point.
        particleDirection[i] = random.nextInt() % 2;
        particleKind[i] = (byte)(random.nextInt() % 2);
      }

      rainInitialized = true;
    }
    g.setColor(255, 255, 255);

    if(weatherActive)
      if(windTimer > 1)
      {
        windTimer--;
      } else
      {
        // When the timer runs out, the next gust lasts windInterval plus -7..7 frames and blows
        // left or right; the loop rejects 0.
        windTimer = windInterval + random.nextInt() % 8;
        windDirection = random.nextInt() % 2;
        for(; windDirection == 0; windDirection = random.nextInt() % 2);
      }
    for(int j = 0; j < particleCount; j++)
    {
      if(weatherActive)
      {
        particleX[j] = particleX[j] + particleDirection[j];
        particleY[j] = particleY[j] + 1;
        // Wraps into the window [scroll, scroll + size): with scrollX 100, an x of 99 becomes 275,
        // at the right edge.
        particleX[j] = (particleX[j] - GameWorld.scrollX + 176) % 176 + GameWorld.scrollX;
        particleY[j] = (particleY[j] - GameWorld.scrollY + 186) % 186 + GameWorld.scrollY;
        if(windTimer <= 1)
        {
          // On a gust change, particles rolling -9 to -7 (3 of the 19 values) pick their own
          // direction; the rest follow the wind.
          int roll = random.nextInt() % 10;
          if(roll < -6)
          {
            particleDirection[j] = random.nextInt() % 2;
            for(; particleDirection[j] == 0; particleDirection[j] = random.nextInt() % 2);
          } else
          {
            particleDirection[j] = windDirection;
          }
        }
      }
      if(particleKind[j] != 0)
        g.drawLine(particleX[j] - GameWorld.scrollX, particleY[j] - GameWorld.scrollY, particleX[j] - GameWorld.scrollX, particleY[j] - GameWorld.scrollY);
      else
        g.drawRect(particleX[j] - GameWorld.scrollX, particleY[j] - GameWorld.scrollY, 1, 1);
    }
  }

  /**
   * Snow uses only the first snowCount particles. Kind 0 (1 of the 11 kinds -5..5) falls 5 down
   * and 3 left as a short dash, and all other kinds fall 7 down and 5 left as a 7 by 13 streak.
   */
  private void drawSnow(Graphics g)
  {
    Random random = new Random();
    if(!snowInitialized)
    {
      for(int i = 0; i < snowCount; i++)
      {
        // Spaced 8 pixels apart in absolute x; the wrap places them in view on the first step.
        particleX[i] = i * 8;
        particleY[i] = GameWorld.scrollY + (random.nextInt() % 100 * 186) / 100;
        particleSpeed[i] = snowBaseSpeed + random.nextInt() % 6;
        particleDirection[i] = Math.abs(snowDrift + random.nextInt() % 5);
        particleKind[i] = (byte)(random.nextInt() % 6);
      }

      snowInitialized = true;
    }
    g.setColor(167, 167, 167);
    if(weatherActive && windTimer <= 1)
    {
      windTimer = windInterval + random.nextInt() % 80;
      windDirection = Math.abs(random.nextInt() % 5);
    }
    for(int j = 0; j < snowCount; j++)
    {
      if(weatherActive)
      {
        if(particleKind[j] == 0)
        {
          particleY[j] = particleY[j] + 5;
          particleX[j] = particleX[j] - 3;
        }
        else
        {
          particleY[j] = particleY[j] + 7;
          particleX[j] = particleX[j] - 5;
        }
        particleY[j] = (particleY[j] - GameWorld.scrollY + 186) % 186 + GameWorld.scrollY;
        particleX[j] = (particleX[j] - GameWorld.scrollX + 176) % 176 + GameWorld.scrollX;
        int roll = random.nextInt() % 10;
        if(roll > 8)
          particleDirection[j]++;
        if(roll < 2)
          particleDirection[j]--;
        if(particleDirection[j] < 0)
          particleDirection[j] = 0;
        if(particleDirection[j] > 5)
          particleDirection[j] = 4;
      }
      if(particleKind[j] == 0)
        g.drawLine(particleX[j] - GameWorld.scrollX, particleY[j] - GameWorld.scrollY, particleX[j] - GameWorld.scrollX - 1, particleY[j] - GameWorld.scrollY + 1);
      else
        g.drawLine(particleX[j] - GameWorld.scrollX, particleY[j] - GameWorld.scrollY, particleX[j] - GameWorld.scrollX - 7, particleY[j] - GameWorld.scrollY + 13);
    }
  }

  /**
   * Draws the overlays that sit above the actors, each gated by one entry of visibleFlags, in a
   * fixed order so that later layers cover earlier ones: effects, weather, target markers, aiming
   * lines, scope, countdown, health bars, timers, tint, banner, text notifications, HUD strip,
   * radar, white fill and message boxes.
   */
  public final void drawSprites(Graphics g)
  {
    if(visibleFlags[14] > 0)
    {
      // One shared effect actor is drawn at every effect position, and then its animation advances
      // once; when it has finished, the effects are cleared.
      for(int i = 0; i < GameWorld.effectCount; i++)
      {
        ((Actor)GameWorld.effectActor).posX = GameWorld.effectX[i];
        ((Actor)GameWorld.effectActor).posY = GameWorld.effectY[i];
        MainCanvas.drawActor(g, GameWorld.effectActor);
      }
      if(GameWorld.effectActor.finished)
      {
        GameWorld.effectCount = 0;
        GameWorld.effectActor.setAnimation((byte)0);
        GameWorld.setFlag(0, 14);
      }
      GameWorld.effectActor.animate();
    }
    int weather;
    // Weather shows only while the tile query at the first player's position returns 1; a value of
    // 1 draws rain and 2 draws snow.
    if((weather = visibleFlags[13]) > 0 &&
      GameWorld.queryTile(((Actor)Player2.first).posX, ((Actor)Player2.first).posY, true, 55) == 1)
    {
      g.setClip(0, 0, 176, 186);
      g.clipRect(0, 0, 176, 186);
      if(weather == 1)
        drawRain(g);
      else if(weather == 2)
        drawSnow(g);
    }

    // target markers
    g.setClip(0, 0, 176, 186);
    g.clipRect(0, 0, 176, 186);
    for(int i = 0; i < Target.targetCount; i++)
    {
      short radius;
      if((radius = Target.targetRadius[i]) > 0)
      {
        int markX = Target.targetX[i] - cameraX - radius;
        int markY = Target.targetY[i] - cameraY - radius;
        // Large markers get a cross through their full diameter; small ones keep a fixed 24-pixel
        // cross.
        if(radius > 12)
        {
          g.setColor(65280);
          g.drawArc(markX, markY, radius + radius, radius + radius, 0, 360);
          g.drawLine(markX, markY + radius, markX + radius + radius, markY + radius);
          g.drawLine(markX + radius, markY, markX + radius, markY + radius + radius);
        } else
        {
          g.setColor(16711680);
          g.drawArc(markX, markY, radius + radius, radius + radius, 0, 360);
          markX = Target.targetX[i] - cameraX - 12;
          markY = Target.targetY[i] - cameraY - 12;
          g.drawLine(markX, markY + 12, markX + 12 + 12, markY + 12);
          g.drawLine(markX + 12, markY, markX + 12, markY + 12 + 12);
        }
      }
    }

    // aiming lines
    g.setClip(0, 0, 176, 186);
    g.clipRect(0, 0, 176, 186);
    g.setColor(11193548);
    if(flashPhase == 2) 
      flashPhase = 5;
    else 
      flashPhase = 2;
    for(Player2 player = Player2.first; player != null; player = player.next)
    {
      // Each aiming player (state 16) draws only on frames where tickCount & 3 equals its
      // tickPhase.
      if(player.state == 16 && (tickCount & 3) == player.tickPhase && Player2.aimTarget != null)
      {
        int dx = ((Actor)Player2.aimTarget).posX - ((Actor)player).posX;
        int dy = ((Actor)Player2.aimTarget).posY - ((Actor)player).posY;

        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // The result equals max + 0.3125 * min. Example: dx 30 and dy 40 give 70 - 15 - 7 + 1 =
        // 49, against a true 50.
        int minAxis = Math.min(ax, ay);
        // approximate distance without a square root
        int dist;
        if((dist = ax + ay - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 4)) != 0)
        {      
          // With dx and dy scaled by 20, dx / dist is a 20-pixel step toward the target. The dash
          // therefore starts 40 or 100 pixels out, depending on flashPhase, is 20 pixels long, and
          // is drawn 35 pixels above the player's position.
          dx *= 20;
          dy *= 20;
          int startX = ((Actor)player).posX + dx * flashPhase / dist - cameraX;
          int startY = ((Actor)player).posY + dy * flashPhase / dist - cameraY - 35;
          g.drawLine(startX, startY, startX + dx / dist, startY + dy / dist);
        }
      }
    }

    if(visibleFlags[6] > 0 && GameWorld.state <= 0)
    {
      g.setClip(0, 0, 176, 186);
      g.clipRect(0, 0, 176, 186);
      g.setColor(0);
      // Opens a 104-pixel window around the player and blacks out the four rectangles around it.
      int scopeX = Player2.playerActor.posX - cameraX + 1;
      int scopeY = Player2.playerActor.posY - cameraY; 
      g.clipRect(scopeX - 52, scopeY - 52, 104, 104);
      g.drawImage(sniperImage, scopeX - 52, scopeY - 52, 0);
      g.setClip(0, 0, 176, 186);
      g.fillRect(0, 0, 176, scopeY - 52);
      g.fillRect(0, scopeY - 52, scopeX - 52, 104);
      g.fillRect(scopeX + 52, scopeY - 52, 176 - scopeX - 52, 104);
      g.fillRect(0, scopeY + 52, 176, 186 - scopeY - 52);
    }

    if(visibleFlags[8] > 0)
    {
      if(Target.countdown >= 0)
      {
        Target.placeActor(GameWorld.countdownActor, 0, (byte)Target.countdown, cameraX - 10, 4 + cameraY);
        GameWorld.countdownActor.draw(g);
        // The bar fills over 60 counts: a countdown of 30 draws 12 of the 25 pixels.
        drawProgressBar(g, 12, 16, 25, 25 * (60 - Target.countdown) / 60);
      }
      else if(Target.countdown == Target.alarmValue && (frameCounter & 4) == 0)
      {
        g.setClip(0, 0, 176, 186);
        g.clipRect(0, 0, 176, 186);
        g.setColor(16711680);
        g.drawString(texts[102], 6, 4, 20);
      }
      // The next countdown value is copied in after drawing.
      Target.countdown = Target.nextCountdown;
    }

    if(visibleFlags[18] > 0)
      drawText(g, Actor.remainingCount + " " + texts[101], 88, 4, 17, (byte)0, 1);
    int count;
    if(visibleFlags[9] > 0 && (count = Actor.healthBarActors.size()) > 0)
    {
      int posX = 151;
      for(int i = 0; i < count; i++)
      {
        g.setClip(posX, 2, 14, 6);
        g.clipRect(posX, 2, 14, 6);
        g.drawImage(MainCanvas.uiImage, posX - 109, -11, 20);
        g.setClip(posX, 10, 14, 17);
        g.clipRect(posX, 10, 14, 17);
        g.drawImage(MainCanvas.uiImage, posX - 109, -9, 20);
        Actor actor = (Actor)Actor.healthBarActors.elementAt(i);
        g.setClip(0, 0, 176, 186);
        g.clipRect(0, 0, 176, 186);
        g.setColor(65280);
        // stats[8] is read as a percentage of the 24-pixel bar, so 50 gives 12 pixels.
        int health = 24 * actor.stats[8] / 100;
        g.fillRect(posX + 16, 26 - health, 4, health);
        g.setColor(8947848);
        g.drawRect(posX + 16, 2, 4, 24);
        posX -= 25;
      }
    }

    if(visibleFlags[10] > 0)
    {
      if(Player2.progressActor == null)
      {
        GameWorld.setFlag(0, 10);
      } else
      {
        drawProgressBar(g, ((Actor)Player2.progressActor).posX - cameraX - 20, ((Actor)Player2.progressActor).posY - cameraY - 35, 40, 40 * Player2.progress / Player2.progressMax);
      }
    }
    if(visibleFlags[17] > 0)
      drawText(g, formatTime(GameWorld.timeLeft), 78, 10, 20, (byte)1, 0);
    if(visibleFlags[12] > 0 && screenState != 20)
    {
      ((Actor)GameWorld.crosshairActor).posX = (short)(GameWorld.scrollX + 88);
      ((Actor)GameWorld.crosshairActor).posY = (short)(GameWorld.scrollY + 93);
      MainCanvas.drawActor(g, GameWorld.crosshairActor);
    }
    if(visibleFlags[3] > 0)
    {
      // tint the game area by blending each 4444 pixel with the tint color
      g.setClip(0, 0, 176, 186);
      g.clipRect(0, 0, 176, 186);
      // Reads the game area as ARGB 4444, halves each channel and adds its tint; the & 0xfff drops
      // the alpha nibble. Example: 0xFF84 gives red 8 + 7 = 15, green 4 and blue 2, so 0xF42.
      directGraphics.getPixels(pixelBuffer, 0, 176, 0, 0, 176, 186, 4444);
      for(int l = 0; l < PIXEL_COUNT; l++)
      {
        short red = (short)(tintRed + ((0xf & pixelBuffer[l] >> 8) >> 1));
        short green = (short)(tintGreen + ((0xf & pixelBuffer[l] >> 4) >> 1));
        short blue = (short)(tintBlue + ((0xf & pixelBuffer[l]) >> 1));
        pixelBuffer[l] = (short)(0xfff & ((red << 8) | (green << 4) | blue));
      }

      directGraphics.drawPixels(pixelBuffer, false, 0, 176, 0, 0, 176, 186, 0, 4444);
    }
    if(visibleFlags[4] > 0 && screenState != 20)
    {
      g.setClip(0, 0, 176, 186);
      g.clipRect(0, 0, 176, 186);
      drawSliderFrame(g, 0, 83, 176, 20);
      String bannerText;
      // Ids 16 and 17 show a count, with one text for a count of 1 and another for more.
      if(notifyIds[4] == 16)
      {
        int amount = Actor.objectiveCount;
        if(amount > 1)
          bannerText = amount + " " + texts[textIndexMap[16]];
        else
          bannerText = amount + " " + texts[textIndexMap[26]];
      } else
      if(notifyIds[4] == 17)
      {
        int amount = Actor.bonusCount;
        if(amount > 1)
          bannerText = amount + " " + texts[textIndexMap[17]];
        else
          bannerText = amount + " " + texts[textIndexMap[25]];
      } else
      {
        bannerText = texts[textIndexMap[notifyIds[4]]];
      }
      drawText(g, bannerText, 88, 88, 17, (byte)1, 0);
      int iconSrcX;
      int iconSrcY;
      int iconWidth;
      int iconHeight;
      switch(notifyIds[4])
      {
      case 12:
      case 16:
      case 28:
        iconSrcX = 73;
        iconSrcY = 31;
        iconWidth = 25;
        iconHeight = 23;
        break;

      case 13:
      case 17:
      case 27:
        iconSrcX = 35;
        iconSrcY = 31;
        iconWidth = 15;
        iconHeight = 30;
        break;

      case 14:
        iconSrcX = 98;
        iconSrcY = 36;
        iconWidth = 26;
        iconHeight = 23;
        break;

      case 15:
        iconSrcX = 50;
        iconSrcY = 31;
        iconWidth = 23;
        iconHeight = 30;
        break;

      case 18:
        iconSrcX = 49;
        iconSrcY = 13;
        iconWidth = 15;
        iconHeight = 18;
        break;

      case 19:
        iconSrcX = 64;
        iconSrcY = 13;
        iconWidth = 15;
        iconHeight = 18;
        break;

      default:
        iconSrcX = 79;
        iconSrcY = 13;
        iconWidth = 15;
        iconHeight = 18;
        break;
      }
      // Ids 13, 17 and 27 draw their icon 7 pixels higher than the others.
      if(notifyIds[4] != 17 && notifyIds[4] != 13 && notifyIds[4] != 27)
      {
        g.setClip(148, 63, iconWidth, iconHeight);
        g.drawImage(uiImage, 148 - iconSrcX, 63 - iconSrcY, 20);
      } else
      {
        g.setClip(148, 56, iconWidth, iconHeight);
        g.drawImage(uiImage, 148 - iconSrcX, 56 - iconSrcY, 20);
      }
    }
    if(notifyActive)
    {
      g.setClip(0, 0, 176, 186);
      int textY = 30;
      notifyActive = false;
      // Slot 4 is the banner and is drawn above. Each live text slot loses a frame here, appears
      // once its timer is under 20, and slides right 2 pixels per frame for four frames: x goes
      // 12, 14, 16, 18 and then stays.
      for(int slot = 0; slot < 5; slot++)
      {
        if(notifyTimers[slot] <= 0 || slot == 4)
          continue;
        notifyActive = true;
        if(--notifyTimers[slot] < 20)
        {
          int slide;
          if((slide = 20 - notifyTimers[slot]) > 4)
            slide = 4;
          g.setColor(notifyColors[slot]);
          g.setFont(smallFont);
          g.drawString(texts[textIndexMap[notifyIds[slot]]], 10 + (slide << 1), textY, 20);
        }
        textY += 16;
      }
    }
    if(visibleFlags[7] > 0)
    {
      g.setClip(0, 186, 176, 22);
      g.drawImage(hudImage, 0, 186, 20);
    }
    if(visibleFlags[11] > 0)
    {
      // radar in the lower left corner
      g.setClip(0, 176, 34, 35);
      g.clipRect(0, 176, 34, 35);
      g.setColor(0);
      g.fillRect(2, 177, 23, 29);
      g.fillRect(22, 180, 9, 25);
      // Room for 10 pulsing points.
      int pulseXY[] = new int[20];
      byte pulseCount = 0;
      for(int i = 0; i < GameWorld.radarCount; i++)
      {
        // Radar dots are offset from the screen center (88, 93) at one pixel per tile, with the
        // radar center at (17, 191). Example: a point 48 pixels right of center, with 16-pixel
        // tiles, lands 3 pixels right.
        int dotX = (GameWorld.radarPoints[i][0] - cameraX - 88 >> tileShift) + 17;
        int dotY = (GameWorld.radarPoints[i][1] - cameraY - 93 >> tileShift) + 208 - 17;
        // Dots right of x 21 above y 179, or right of x 29 above y 184, are not drawn.
        if((dotX <= 21 || dotY >= 179) && (dotX <= 29 || dotY >= 184))
        {
          // The low byte is the kind: 0 and 1 draw squares, 2 and 3 draw a heading tick using the
          // direction in the upper bits, 3 also adds a pulse ring, and any other kind is skipped.
          switch(GameWorld.radarPoints[i][2] & 0xff)
          {
          case 0:
            g.setColor(65280);
            g.fillRect(dotX, dotY, 3, 3);
            continue;

          case 1:
            g.setColor(16776960);
            g.fillRect(dotX, dotY, 3, 3);
            continue;

          case 2:
            break;

          case 3:
            pulseXY[pulseCount << 1] = dotX;
            pulseXY[(pulseCount << 1) + 1] = dotY;
            pulseCount++;
            break;

          default:
            continue;
          }
          g.setColor(16711680);
          int direction = GameWorld.radarPoints[i][2] >> 8;
          int dirX = Actor.dirX[direction] << 1;
          int dirY = Actor.dirY[direction] << 1;
          g.drawLine(dotX, dotY, dotX + dirX, dotY + dirY);
          // A short bar across the heading, at right angles to it.
          int crossX = dirY >> 1;
          int crossY = -(dirX >> 1);
          g.drawLine(dotX + crossX, dotY + crossY, dotX - crossX, dotY - crossY);
        }
      }

      if(pulseCount > 0)
      {
        g.setClip(2, 179, 25, 29);
        g.clipRect(2, 179, 25, 29);
        g.setColor(16711680);
        GameWorld.setFlag(1, 7);
        for(int i = 0; i < pulseCount; i++)
        {
          // Ring size grows by 2 every two frames and restarts each second together with
          // tickCount.
          int size = (tickCount / 2 + 1) << 1;
          int pos = i << 1;
          int sizeHalf = size >> 1;
          g.drawArc(pulseXY[pos] - sizeHalf, pulseXY[pos + 1] - sizeHalf, size, size, 0, 360);
        }
      }
      g.setClip(0, 174, 34, 35);
      g.clipRect(0, 174, 34, 35);
      g.drawImage(MainCanvas.uiImage, 0, 166, 20);
    }
    if(visibleFlags[2] > 0)
      drawPanelFill(g, 16777215, false);
    if(visibleFlags[15] > 0 && screenState != 20)
    {
      String message;
      int y;
      int h;
      if(visibleFlags[15] == 1)
      {
        message = texts[59];
        y = 83;
        h = 18;
      } else
      {
        message = texts[58];
        y = 73;
        h = 36;
      }
      // With messageTimer at 0 or less the box is shown in full, and the two-line version adds a
      // third line and soft key labels. For timers from 19 down to 1, bars sweep in 15 pixels per
      // frame and the text drops in from the top: timer 10 with y 83 draws at 83 - 41 = 42.
      if(GameWorld.messageTimer <= 0)
      {
        drawSliderFrame(g, 0, y, 176, h);
        drawText(g, message, 88, y + 4, 17, (byte)1, 0);
        if(y < 83)
        {
          drawText(g, texts[60], 88, y + 22, 17, (byte)1, 0);
          drawFrame(g);
          drawText(g, texts[55], 159, 193, 20, (byte)0, 1);
          drawText(g, texts[56], 2, 193, 20, (byte)0, 1);
        }
      } else
      if(GameWorld.messageTimer < 20)
      {
        g.setClip(0, 0, 176, 208);
        int sweep = (20 - GameWorld.messageTimer) * 15;
        for(int row = 0; row < h; row += 2)
        {
          g.setColor(55, 52, 73);
          g.drawLine(0, y + row, sweep + row, y + row);
          g.setColor(31, 31, 54);
          g.drawLine(176 - sweep - 18 + row, y + row + 1, 176, y + row + 1);
        }

        drawText(g, message, 88, y - GameWorld.messageTimer * y / 20, 17, (byte)1, 0);
      }
    }
    if(visibleFlags[5] > 0 || visibleFlags[16] > 0 || confirmingExit)
    {
      drawFrame(g);
      if(GameWorld.messageLines != null)
      {
        // Centered in the bottom band, as the pause menu footer is.
        int textY = ((44 - GameWorld.messageLines.length * 14) >> 1) + 208 - 40;
        for(int i = 0; i < GameWorld.messageLines.length; i++)
        {
          drawText(g, GameWorld.messageLines[i], 88, textY, 17, (byte)0, 1);
          textY += 14;
        }
      }

      drawText(g, MainCanvas.texts[107], 88, 15, 17, (byte)0, 1);
    }
  }

  /**
   * Advances each sequence one step when the held keys contain its next mask, and sends it back to
   * position 1 on any other key; finishing a sequence also returns it to 1. Example: row 3 moves
   * from 1 to 2 when mask 1 is held, and drops back to 1 if mask 2 comes instead.
   */
  public final void advanceKeySequences(int keysHeld)
  {
    // A frame with no keys leaves every position unchanged.
    if(keysHeld == 0)
      return;
    for(int i = 0; i < keySequences.length; i++)
    {
      int position = keySequences[i][0];
      if((keysHeld & keySequences[i][position]) != 0)
      {
        position++;
        if(position == keySequences[i].length)
          position = 1;
      } else
      {
        position = 1;
      }
      keySequences[i][0] = position;
    }
  }

  public static final void setNotification(short notificationId, byte slot, int delay)
  {
    // Slot 4 is the banner. A request is refused while the banner flag is up and its timer still
    // runs; otherwise the GameWorld banner flags are set, a follow-up is scheduled for 20 frames
    // on and a sound plays. The other slots are refused while their timer still runs.
    if(slot == 4)
    {
      visibleFlags = GameWorld.getFlags();
      if(visibleFlags[4] > 0 && notifyTimers[slot] > 0)
        return;
      GameWorld.setFlag(1, 4);
      GameWorld.scheduleFlag((byte)2, 20);
      try
      {
        playSound(9, 1);
      }
      catch(Exception ex) { }
    } 
    else
    {
      if(notifyActive && notifyTimers[slot] > 0)
        return;
      notifyActive = true;
    }
    // The timer counts down once per frame while drawing. Text appears only below 20 and slides in
    // by up to 8 pixels, so delay is the number of frames before it shows.
    notifyTimers[slot] = (byte)(20 + delay);
    notifyIds[slot] = notificationId;
  }

  /**
   * Fills n slots from record 1 (4 little-endian bytes per score) and record 2 (3 bytes per name)
   * of the SCORE store. Missing or short records reset the whole table to 1000 points and "AAA";
   * for example, n 80 needs 320 and 240 bytes.
   */
  final void loadScores(int n)
  {
    byte scoreData[] = readRecord("SCORE", 1);
    byte nameData[] = readRecord("SCORE", 2);
    highScores = new int[n];
    highScoreNames = new byte[n][3];
    int index = 0;
    int nameIndex = 0;
    boolean scoreLoadFailed;
    if(scoreData == null || nameData == null || scoreData.length < n * 4 || nameData.length < n * 3)
      scoreLoadFailed = true;
    else
      scoreLoadFailed = false;
    for(int i = 0; i < highScores.length; i++)
      if(scoreLoadFailed)
      {
        highScores[i] = 1000;
        highScoreNames[i][2] = highScoreNames[i][1] = highScoreNames[i][0] = 65;
      }
      else
      {
        highScores[i] = readIntLE(scoreData, index);
        index += 4;
        System.arraycopy(nameData, nameIndex, highScoreNames[i], 0, 3);
        nameIndex += 3;
      }
  }

  /**
   * Writes the two SCORE records in the layout loadScores reads, low byte first.
   */
  final void saveScores()
  {
    if(highScores == null || highScoreNames == null || 
      highScores.length != highScoreNames.length)
      return;
    byte scoreBytes[] = new byte[highScores.length * 4];
    byte nameBytes[] = new byte[highScoreNames.length * 3];
    for(int i = 0; i < highScores.length; i++)
    {
      int scoreOffset = i << 2;
      scoreBytes[scoreOffset] = (byte)(0xff & highScores[i]);
      scoreBytes[scoreOffset + 1] = (byte)((0xff00 & highScores[i]) >> 8);
      scoreBytes[scoreOffset + 2] = (byte)((0xff0000 & highScores[i]) >> 16);
      scoreBytes[scoreOffset + 3] = (byte)((0xff000000 & highScores[i]) >> 24);
      System.arraycopy(highScoreNames[i], 0, nameBytes, i * 3, 3);
    }

    writeRecord("SCORE", 1, scoreBytes, 0, scoreBytes.length);
    writeRecord("SCORE", 2, nameBytes, 0, nameBytes.length);
  }

  // Inserts a score into the stage's top ten; returns the rank or -1
  final byte insertScore(int score, int level, int stage)
  {
    for(byte lvl = 0; lvl < level; lvl++)
      stage += stageSizes[lvl].length;

    // Walks up from rank 9, moving each entry that is not above the new score down one place; ties
    // also move down, so the newer score ranks first. Example: with 1000, 900, ..., 100 and a
    // score of 850 the loop stops at 900, rank 2 gets 850 and the old rank 9 drops out. A score
    // below rank 9 changes nothing and returns -1, and one above all ends the loop at -1 and is
    // stored at 0.
    int base = stage * 10;
    byte rank = 9;
    while(rank > -1)
    {
      if(highScores[base + rank] > score)
        break;
      if(rank > 0)
      {
        highScores[base + rank] = highScores[base + (rank - 1)];
        System.arraycopy(highScoreNames[base + (rank - 1)], 0, highScoreNames[base + rank], 0, 3);
      }
      rank--;
    }
    // The name at the new rank still holds the one moved from the rank above until setScoreName
    // runs.
    if(rank == 9)
      rank = -1;
    else
      if(rank < 9)
        highScores[base + ++rank] = score;
    return rank;
  }

  /**
   * Copies three initials into the slot, found with the same flattening that insertScore uses.
   */
  final void setScoreName(int level, int stage, int rank, byte name[])
  {
    for(int i = 0; i < level; i++)
      stage += stageSizes[i].length;

    int base = stage * 10;
    System.arraycopy(name, 0, highScoreNames[base + rank], 0, 3);
  }

  static final void loadFlags()
  {
    byte savedFlags[] = readRecord("FLAG", 1);
    // No record means first run: nothing unlocked and sound on.
    if(savedFlags == null)
    {
      bestStage = 0;
      unlockedLevel = 0;
      hasFinishedGame = false;
      soundEnabled = true;
    } else
    {
      // The layout is fixed: byte 0 bestStage, byte 1 unlockedLevel, byte 2 finished flag, byte 3
      // sound flag. This is the same order saveFlags writes.
      bestStage = savedFlags[0];
      unlockedLevel = savedFlags[1];
      hasFinishedGame = savedFlags[2] > 0;
      soundEnabled = savedFlags[3] > 0;
    }
  }

  static final void saveFlags()
  {
    flagBuffer[0] = bestStage;
    flagBuffer[1] = unlockedLevel;
    flagBuffer[2] = (byte)(hasFinishedGame ? 1 : 0);
    flagBuffer[3] = (byte)(soundEnabled ? 1 : 0 );
    writeRecord("FLAG", 1, flagBuffer, 0, 4);
  }

  static final void writeRecord(String recordName, int recordId, byte data[], int dataOffset, int length)
  {
    if(recordName == null || recordId <= 0)
      return;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(recordName, true);
      // setRecord needs the record id to exist, so empty records are appended until the id reaches
      // the requested recordId. A failure is reported and the store closed.
      if(rs.getNumRecords() < recordId)
        while(rs.addRecord(null, 0, 0) < recordId)
          ;
      rs.setRecord(recordId, data, dataOffset, length);
      rs.closeRecordStore();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      try { if(rs != null) rs.closeRecordStore(); } catch(Exception e) { }
    }
  }

  /**
   * Looks for the store in the list first, because opening it with create set to false fails when
   * it is absent. A missing store, a missing record or any error returns null.
   */
  static final byte[] readRecord(String name, int recordId)
  {
    if(name == null || recordId <= 0)
      return null;
    String stores[] = RecordStore.listRecordStores();
    boolean exists = false;
    if(stores != null)
    {
      for(int i = 0; i < stores.length; i++)
        if(stores[i].compareTo(name) == 0)
        {
          exists = true;
          break;
        }
    }
    if(!exists)
      return null;
    byte data[] = null;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      data = rs.getRecord(recordId);
      rs.closeRecordStore();
    }
    catch(Exception ex)
    {
    }
    return data;
  }

  // Draws a region of an image with a transform: 1 flips vertically, 2 horizontally,
  // 3 both ways, 6 rotates through drawRegion
  static final void drawRegionTransformed(Graphics g, DirectGraphics dg, Image src, int x, int y, int w, int h, int transform, int destX, int destY,
                                   int anchor)
  {
    // Places src so that the w by h region at (x, y) lands at (destX, destY). The flip modes draw
    // src once per column, row or pixel, each time clipped to that strip and to the game area: a
    // 3-wide region at x 10 in mode 2 takes source columns 12, 11 and 10, and mode 3 draws w times
    // h images.
    int drawX = 0;
    int drawY = 0;
    int mode = 0;
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();
    switch(transform)
    {
    case 0:
      drawX = destX - x;
      drawY = destY - y;
      mode = 0;
      break;

    case 1:
      drawX = destX - x;
      drawY = destY + y + h - srcHeight;
      mode = 1;
      break;

    case 2:
      drawX = destX - x;
      drawY = destY - y;
      mode = 2;
      break;

    case 3:
      drawX = destX + x + w - srcWidth;
      drawY = destY + y + h - srcHeight;
      mode = 3;
      break;

    case 6:
      drawX = destX - y;
      drawY = destY + x + w - srcWidth;
      mode = 5;
      break;

    default:
      break;
    }
    // Transform 0 and unknown values draw src unflipped and rely on the caller's clip.
    if(mode != 1 && mode != 2 && mode != 3 && mode != 5)
    {
      g.drawImage(src, drawX, drawY, anchor);
      return;
    }
    if(mode == 2)
    {
      for(int i = 0; i < w; i++)
      {
        g.setClip(0, 0, 176, 186);
        g.clipRect(destX + i, destY, 1, h);
        g.drawImage(src, destX + i - (x + w - i) + 1, destY - y, 20);
      }
    }
    else if(mode == 3)
    {
      for(int j = 0; j < w; j++)
      {
        for(int k = 0; k < h; k++)
        {
          g.setClip(0, 0, 176, 186);
          g.clipRect(destX + j, destY + k, 1, 1);
          g.drawImage(src, destX + j - (x + w - j) + 1, destY + k - (y + h - k) + 1, 20);
        }
      }
    }
    else
    {
      if(mode == 5)
      {
        g.setClip(destX, destY, w, h);
        // Transform 6 passes through to drawRegion, where 6 is the MIDP 2.0 Sprite value
        // TRANS_ROT270.
        g.drawRegion(src, x, y, w, h, 6, destX, destY, anchor);
        return;
      }
      for(int l = 0; l < h; l++)
      {
        g.setClip(0, 0, 176, 186);
        g.clipRect(destX, destY + l, w, 1);
        g.drawImage(src, destX - x, destY + l - (y + h - l) + 1, 20);
      }
    }
  }

  /**
   * Draws an actor from its sprite set. The current frame lists 4-byte pieces (module, transform,
   * x offset, y offset), and each module gives a source rectangle (x, y, w, h) in the set's sheet.
   * Actor flags mirror the offsets and toggle the piece's flip bits, the transform then picks a
   * drawRegionTransformed mode, and pieces wholly outside the 176 by 186 area are skipped.
   */
  public static final void drawActor(Graphics g, Actor actor)
  {
    int drawX = actor.posX - cameraX;
    int drawY = actor.posY - cameraY;
    byte pieces[] = Actor.frames[actor.spriteSet][actor.frame];
    byte moduleData[] = Actor.modules[actor.spriteSet];
    Image image = spriteSheets[Actor.imageIndex[actor.spriteSet]];
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    for (int f = 0; f < pieces.length; f += 4)
    {
      // Modules are 4 bytes each, so the index is scaled by 4.
      int module = (pieces[f] & 0xff) << 2;
      int transform = pieces[f + 1] & 0xff;
      int sx = moduleData[module] & 0xff;
      int sy = moduleData[module + 1] & 0xff;
      int w = moduleData[module + 2] & 0xff;
      int h = moduleData[module + 3] & 0xff;
      int tx;
      int ty;
      int drawW;
      int drawH;

      // bit 0 mirrors horizontally, bit 1 vertically, bit 2 swaps width and height
      if ((actor.flags & 1) != 0)
      {
        tx = drawX - pieces[f + 2];
        transform ^= 1;
      } else
        tx = drawX + pieces[f + 2];
      if ((actor.flags & 2) != 0)
      {
        ty = drawY - pieces[f + 3];
        transform ^= 2;
      } else
        ty = drawY + pieces[f + 3];
      // A flipped piece is moved back by its size. With bit 4 set the drawn width and height swap,
      // and the x shift is then applied when bit 1 is clear.
      if ((transform & 4) != 0)
      {
        if ((transform & 1) == 0)
          tx -= h;
        if ((transform & 2) != 0)
          ty -= w;
        drawW = h;
        drawH = w;
      } else
      {
        if ((transform & 1) != 0)
          tx -= w;
        if ((transform & 2) != 0)
          ty -= h;
        drawW = w;
        drawH = h;
      }
      int mode;
      // Transforms 1 and 2 map to the column flip and the row flip of drawRegionTransformed, 3
      // flips both ways, 5 and 6 use its rotation, and the rest are drawn unflipped.
      switch(transform)
      {
        case 1:
          mode = 2;
          break;

        case 2:
          mode = 1;
          break;

        case 3:
          mode = 3;
          break;

        case 5:
        case 6:
          mode = 6;
          break;

        default:
          mode = 0;
          break;
      }

      // Trims modules that run past the edge of the sheet.
      if (sx + w > imageWidth)
        w = imageWidth - sx;
      if (sy + h > imageHeight)
        h = imageHeight - sy;

      if (w > 0 && h > 0 && ty + drawH >= 0 && ty < 186 && tx + drawW >= 0 && tx < 176) 
      {
        // Only the bottom edge is trimmed to the game area before clipping.
        if(ty + drawH > 186) drawH = 186 - ty;
        g.setClip(tx, ty, drawW, drawH);
        g.clipRect(tx, ty, drawW, drawH);
        drawRegionTransformed(g, directGraphics, image, sx, sy, w, h, mode, tx, ty, 20);
      }
    }
  }

  // Updates the wrapping tile buffer for the camera and copies it to the screen
  final void drawTiles(Graphics g)
  {
    // With 16-pixel tiles the visible range spans 13 tiles each way (176 / 16 + 1 = 12 past the
    // start), which exactly fills a 208 by 208 buffer. When the start column changes, only the
    // columns between the old and the new range are drawn: moving right from column 5 to 6 draws
    // column 18 alone.
    int startTileX = cameraX / tileSize;
    int endTileX = startTileX + 176 / tileSize + 1;
    int startTileY = cameraY / tileSize;
    int endTileY = startTileY + 186 / tileSize + 1;
    if(needsTileRefresh)
    {
      needsTileRefresh = false;
      drawTileRange(offscreenGraphics, startTileX, startTileY, endTileX, endTileY);
      tileMinX = startTileX;
      tileMinY = startTileY;
      tileMaxX = endTileX;
      tileMaxY = endTileY;
    }
    if(tileMinX != startTileX)
    {
      int left;
      int right;
      if(tileMinX < startTileX)
      {
        left = tileMaxX + 1;
        right = endTileX;
      } else
      {
        left = startTileX;
        right = tileMinX - 1;
      }
      drawTileRange(offscreenGraphics, left, startTileY, right, endTileY);
      tileMinX = startTileX;
      tileMaxX = endTileX;
    }
    if(tileMinY != startTileY)
    {
      int top;
      int bottom;
      if(tileMinY < startTileY)
      {
        top = tileMaxY + 1;
        bottom = endTileY;
      } else
      {
        top = startTileY;
        bottom = tileMinY - 1;
      }
      drawTileRange(offscreenGraphics, startTileX, top, endTileX, bottom);
      tileMinY = startTileY;
      tileMaxY = endTileY;
    }
    // Buffer positions wrap, so the screen is copied in one, two or four pieces. Example: cameraX
    // 100 gives viewX 100 and viewEndX 276 % 208 = 68, so buffer columns 100 to 207 go to screen x
    // 0 and columns 0 to 67 to screen x 108.
    int viewX = cameraX % bufferWidth;
    int viewY = cameraY % bufferHeight;
    int viewEndX = (cameraX + 176) % bufferWidth;
    int viewEndY = (cameraY + 186) % bufferHeight;
    if(viewEndX > viewX)
    {
      if(viewEndY > viewY)
      {
        drawTile(g, viewX, viewY, 176, 186, 0, 0);
        return;
      }
      drawTile(g, viewX, viewY, 176, 186 - viewEndY, 0, 0);
      drawTile(g, viewX, 0, 176, viewEndY, 0, 186 - viewEndY);
    } else
    if(viewEndY > viewY)
    {
      drawTile(g, viewX, viewY, 176 - viewEndX, 186, 0, 0);
      drawTile(g, 0, viewY, viewEndX, 186, 176 - viewEndX, 0);
    } else
    {
      drawTile(g, viewX, viewY, 176 - viewEndX, 186 - viewEndY, 0, 0);
      drawTile(g, viewX, 0, 176 - viewEndX, viewEndY, 0, 186 - viewEndY);
      drawTile(g, 0, viewY, viewEndX, 186 - viewEndY, 176 - viewEndX, 0);
      drawTile(g, 0, 0, viewEndX, viewEndY, 176 - viewEndX, 186 - viewEndY);
    }
  }

  /**
   * Draws tile columns startTileX..endTileX and rows startTileY..endTileY, both inclusive, into
   * the wrapping buffer at their positions modulo the buffer size. Cells outside the map or empty
   * (-1) are filled black.
   */
  final void drawTileRange(Graphics g, int startTileX, int startTileY, int endTileX, int endTileY)
  {
    int tileX = startTileX * tileSize % bufferWidth;
    int tileY = startTileY * tileSize % bufferHeight;
    byte flags[] = GameWorld.tileFlags;
    for(int i = startTileY; i <= endTileY; i++)
    {
      int sx = tileX;
      for(int j = startTileX; j <= endTileX; j++)
      {
        int index;
        if(j >= 0 && j < mapWidth && i >= 0 && i < mapHeight)
          index = i * mapWidth + j;
        else
          index = -1;
        g.setClip(sx, tileY, tileSize, tileSize);
        byte tileIndex;
        if(index >= 0 && (tileIndex = tileMap[index]) != -1)
        {
          byte flag = flags[index];
          int tile = tileIndex & 0xff;
          // Tiles are read from the sheet row by row: with 8 tiles per row, tile 19 comes from
          // column 3 of row 2, at (48, 32).
          int tY = tile / tilesPerRow * tileSize;
          int tX = tile % tilesPerRow * tileSize;
          // DirectGraphics transform: 180 rotates, 8192 flips horizontally, 16384 vertically
          int tileTransform = 0;
          if((flag & 0x40) != 0)
          {
            if((flag & 0x80) != 0)
              tileTransform = 180;
            else
              tileTransform = 8192; 
          } else
          if((flag & 0x80) != 0)
            tileTransform = 16384;
          g.setClip(sx, tileY, tileSize, tileSize);
          g.clipRect(sx, tileY, tileSize, tileSize);

          // The tile goes through the 16 by 16 tileImage because the transform is applied by
          // DirectGraphics.drawImage, which always draws a whole image.
          tileGraphics.drawImage(spriteSheet, -tX, -tY, 20);
          offscreenDirect.drawImage(tileImage, sx, tileY, 20, tileTransform);
        } else
        {
          g.setColor(0);
          g.fillRect(sx, tileY, tileSize, tileSize);
        }
        sx += tileSize;
        if(sx >= bufferWidth)
          sx -= bufferWidth;
      }

      tileY += tileSize;
      if(tileY >= bufferHeight)
        tileY -= bufferHeight;
    }
  }

  /**
   * Copies a width by height block of the tile buffer, starting at (srcX, srcY), to screen
   * position (x, y).
   */
  final void drawTile(Graphics g, int srcX, int srcY, int width, int height, int x, int y)
  {
    g.setClip(x, y, width, height);
    g.clipRect(x, y, width, height);
    g.drawImage(offscreenImage, x - srcX, y - srcY, 20);
  }

  protected final void hideNotify()
  {
    // Pausing mid-stage opens the pause menu, so play resumes from that menu.
    paused = true;
    if(screenState == 17)
      enterMainMenu();
  }

  protected final void showNotify()
  {
    paused = false;
  }

  /**
   * Shows the canvas and starts the loop in run on a new thread.
   */
  final void startThread()
  {
    Display.getDisplay(CMIDlet.instance).setCurrent(this);
    Thread thread = new Thread(this);
    thread.start();
  }

  final void exitGame()
  {
    // Saves both score records and the flags before the MIDlet is destroyed.
    saveScores();
    saveFlags();
    CMIDlet.instance.destroyApp(true);
  }

  /**
   * Each frame updates, repaints and waits for paint through serviceRepaints, then sleeps for the
   * rest of 80 ms: a 30 ms frame sleeps 50, and a frame over 80 ms does not sleep. When running
   * turns false the loop ends and the game saves and exits.
   */
  public final void run()
  {
    try
    {
      while(running) 
      {
        if(paused) 
        {
          // While paused the loop yields without sleeping.
          Thread.yield();
          continue;
        }
        update();
        repaint();
        serviceRepaints();
        long idleTime;
        if((idleTime = 80 - (System.currentTimeMillis() - lastFrameTime)) > 0)
          Thread.sleep(idleTime);
        lastFrameTime = System.currentTimeMillis();
      }
      exitGame();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  protected final synchronized void keyPressed(int keyCode)
  {    
    // Key callbacks run on the system thread, so they only OR bits in; pollKeys, also
    // synchronized, reads and clears them.
    keysPressed |= keyCodeToMask(keyCode);
  }

  protected final synchronized void keyRepeated(int keyCode)
  {
    keysPressed |= keyCodeToMask(keyCode);
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    keysReleased |= keyCodeToMask(keyCode);
  }

  /**
   * Folds the gathered events into keysHeld once per frame. A key pressed and released between two
   * polls counts as held for one frame: its bit is added back after the release is applied and
   * kept in keysReleased, so the next poll clears it. Example: a tap of mask 512 leaves 512 in
   * keysHeld this frame and removes it on the next.
   */
  final synchronized void pollKeys()
  {
    int tapped = keysPressed & keysReleased;
    keysHeld |= keysPressed | keysQueued;
    keysHeld &= ~keysReleased;
    keysHeld |= tapped;
    keysPressed = 0;
    keysReleased = tapped;
  }

  /**
   * With noRepeat the matched bits are cleared, so a later check in the same frame, or in the next
   * frame without a new press or repeat event, returns false. A mask with several bits matches
   * when any one of them is held.
   */
  public static final boolean isKeyHeld(int keyMask, boolean noRepeat)
  {
    boolean pressed;
    if((pressed = (keysHeld & keyMask) != 0) && noRepeat)
      keysHeld &= ~keyMask;
    return pressed;
  }

  public static final boolean consumeKeys()
  {
    // True when any key is held, clearing all of them.
    if(keysHeld != 0)
    {
      keysHeld = 0;
      return true;
    }
    return false;
  }

  final int keyCodeToMask(int keyCode)
  {
    // Digit keys take bits 16 to 8192 in order and star and pound the next two. Codes -1 to -4
    // become 1, 2, 4 and 8 (up, down, left, right, as the masks in update use them), -5 becomes
    // 262144, -6 65536 and -7 131072, and other codes give 0.
    switch(keyCode)
    {
    default:
      break;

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

    case -2:
      return 2;

    case -1:
      return 1;

    case -5:
      return 262144;

    case -6:
      return 65536;

    case -7:
      return 131072;

    case -3:
      return 4;

    case -4:
      return 8;
    }
    return 0;
  }

  static final int readIntLE(byte data[], int offset)
  {
    // Little-endian int: bytes 01 00 00 00 give 1.
    return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
  }

  // 0: signed byte, 1: 2-byte short, 2: 4-byte int, 3: unsigned byte
  public static final int readValue(DataInputStream dataInputStream, int format)
    throws Exception
  {
    // Formats 1 and 2 are big-endian. Format 1 returns 0 to 65535, so callers cast to short to get
    // negative values: bytes FF FE give 65534, or -2 as a short. Unknown formats read like format
    // 1.
    if(format == 0)
      return dataInputStream.readByte();
    else if(format == 1)
      return readShortStream(dataInputStream);
    else if(format == 2)
      return readInt(dataInputStream);
    else if(format == 3)
      return dataInputStream.readUnsignedByte();
    else
      return readShortStream(dataInputStream);
  }

  public static final byte[] readBytes(DataInputStream dataInputStream, int format)
    throws Exception
  {
    // A length in the given format, followed by that many bytes.
    int len = readValue(dataInputStream, format);
    return readByteArray(dataInputStream, len);
  }

  public static final byte[] readByteArray(DataInputStream dataInputStream, int len)
    throws Exception
  {
    byte data[] = new byte[len];
    readFully(dataInputStream, data, 0, len);
    return data;
  }

  public static final String readString(DataInputStream dataInputStream, int format)
    throws Exception
  {
    // The first two bytes of the block are skipped, and the rest is decoded with the platform's
    // default encoding.
    byte raw[] = readBytes(dataInputStream, format);
    return new String(raw, 2, raw.length - 2);
  }

  // Returns the parts that end with the separator; text after the last separator is dropped
  static final String[] splitString(String text, String separator)
  {
    // Counts the separators first to size the array, then cuts between them: "A#B#" gives A and B,
    // "A#B" gives only A, and text with no separator gives an empty array.
    if(text == null || separator == null)
      return null;
    int count = 0;
    int searchPos = 0;
    int length = text.length();
    int sepLen = separator.length();
    while(searchPos < length && (searchPos = text.indexOf(separator, searchPos)) != -1)
    {
      count++;
      searchPos += sepLen;
    }
    String results[] = new String[count];
    int lastPos = 0;
    int current = 0;
    int i = 0;
    while(current < length && (current = text.indexOf(separator, current)) != -1)
    {
      results[i] = text.substring(lastPos, current);
      lastPos = current + sepLen;
      current = lastPos;
      i++;
    }
    return results;
  }

  /**
   * Reads /config in order: a skipped value, the level count, then for each level its id, title
   * and name text indices and stage count, and for each stage two values and a file name. The
   * score table is sized from the stage total, then two text blocks are split on '~' into texts
   * and names.
   */
  public final void loadConfig() throws Exception
  {
    int i = 0;
    int len = 0;
    InputStream configStream = "/config".getClass().getResourceAsStream("/config");
    DataInputStream configReader = new DataInputStream(configStream);
    readValue(configReader, 1);    
    int numLevels;
    levelIds = new short[numLevels = readValue(configReader, 1)];
    levelTitleIndex = new short[numLevels];
    levelNameIndex = new short[numLevels];
    stageSizes = new short[numLevels][];
    stageFlags = new short[numLevels][];
    levelFilePaths = new String[numLevels][];
    totalEntries = 0;
    for(i = 0; i < numLevels; i++)
    {
      System.gc();
      levelIds[i] = (short)readValue(configReader, 1);
      levelTitleIndex[i] = (short)readValue(configReader, 1);
      levelNameIndex[i] = (short)readValue(configReader, 1);
      int numStages;
      totalEntries += (numStages = readValue(configReader, 1));
      stageSizes[i] = new short[numStages];
      stageFlags[i] = new short[numStages];
      levelFilePaths[i] = new String[numStages];
      for(int j = 0; j < numStages; j++)
      {
        stageSizes[i][j] = (short)readValue(configReader, 1);
        stageFlags[i][j] = (short)readValue(configReader, 1);
        levelFilePaths[i][j] = "/".concat(String.valueOf(String.valueOf(readString(configReader, 1))));
      }
    }

    loadScores(totalEntries * 10);
    readValue(configReader, 1);
    byte textBytes[];
    len = (textBytes = readBytes(configReader, 1)).length;
    readValue(configReader, 1);
    byte nameBytes[] = readBytes(configReader, 1);
    char chars[] = new char[len + nameBytes.length];
    // Bytes are widened one for one to chars 0 to 255.
    for(i = 0; i < chars.length; i++)
    {
      if(i < len)
        chars[i] = (char)(textBytes[i] & 0xff);
      else
        chars[i] = (char)(nameBytes[i - len] & 0xff);
    }
    // Both blocks share one char array, and the first len chars are the text block.
    texts = splitString(new String(chars, 0, len), "~");
    names = splitString(new String(chars, len, chars.length - len), "~");
    configReader.close();
    System.gc();
  }

  /**
   * Reads /proto: a byte count of prototypes, each being a byte length followed by that many
   * big-endian shorts.
   */
  public static final void loadProto() throws Exception
  {
    InputStream protoStream = "/proto".getClass().getResourceAsStream("/proto");
    DataInputStream protoReader = new DataInputStream(protoStream);
    int protoCount;
    protoTable = new short[protoCount = readValue(protoReader, 0)][];
    for (int protoIndex = 0; protoIndex < protoCount; protoIndex++)
    {
      int valuesLength = readValue(protoReader, 0);
      protoTable[protoIndex] = new short[valuesLength];

      for (int valueIndex = 0; valueIndex < valuesLength; valueIndex++)
        protoTable[protoIndex][valueIndex] = (short) readValue(protoReader, 1);  
    }
    protoReader.close();
  }

  // Loads the shared resources a step at a time, advancing loadProgress up to 100
  public static final void loadCommon() throws Exception
  {
    // Step 1 reads the shared actors and keeps the special ones by type: 14, 16, 17, 18, 19 and 20
    // go to their GameWorld or Player2 fields, 21 supplies GameWorld.spriteSetId, and type 15
    // fills team slots 0 to 3 by stats[1].
    if(loadProgress < 10) 
    {
      dataStream = "/common".getClass().getResourceAsStream("/common");
      dataReader = new DataInputStream(dataStream);
      GameWorld.teamActors = new Actor[4];
      int numActors = readValue(dataReader, 1);
      for(int i = 0; i < numActors; i++)
      {
        int recordLength = readValue(dataReader, 0);
        Actor actor = readActor(-1, dataReader, recordLength);
        short type;
        if((type = actor.type) == 14)
          GameWorld.effectActor = actor;
        else if(type == 16)
          Player2.playerActor = actor;
        else if(type == 17)
          GameWorld.secondaryActor = actor;
        else if(type == 19)
          GameWorld.crosshairActor = actor;
        else if(type == 18)
          GameWorld.countdownActor = actor;
        else if(type == 20)
          GameWorld.auxiliaryActor = actor;
        else if(type == 21)
          GameWorld.spriteSetId = actor.spriteSet;
        else
        {
          short slot;
          if(type == 15 && (slot = actor.stats[1]) < 4)
            GameWorld.teamActors[slot] = actor;
        }
      }
      loadProgress = 10;
      return;
    }

    if(loadProgress < 12)
    {
      int count = readValue(dataReader, 1);
      Actor.imageIndex = new int[count];
      Actor.modules = new byte[count][];
      Actor.frames = new byte[count][][];
      Actor.animations = new byte[count][][];
      loadProgress = 12;
      loadIndex = 0;
      return;
    }

    // Loads one sprite set per call while progress climbs from 12 to 40: with 7 sets the first
    // call sets 16 and the seventh 40.
    if(loadProgress < 40) 
    {
      readValue(dataReader, 1);
      Actor.imageIndex[loadIndex] = readValue(dataReader, 1);
      int count = readValue(dataReader, 0);
      Actor.modules[loadIndex] = readByteArray(dataReader, count * 4);
      count = readValue(dataReader, 0);
      Actor.frames[loadIndex] = new byte[count][];
      for(int i = 0; i < count; i++)
      {
        int len = readValue(dataReader, 0);
        Actor.frames[loadIndex][i] = readByteArray(dataReader, len * 4);
      }
      int animCount = readValue(dataReader, 0);
      Actor.animations[loadIndex] = new byte[animCount][];
      for(int i = 0; i < animCount; i++)
        Actor.animations[loadIndex][i] = readBytes(dataReader, 0);
      loadIndex++;
      loadProgress = 12 + 28 * loadIndex / Actor.imageIndex.length;
      if(loadIndex == Actor.imageIndex.length)
        loadIndex = 0;
      return;
    }

    if(loadProgress < 41) 
    {
      spriteSheets = new Image[readValue(dataReader, 1)];
      tileSize = 16;
      if(tileImage == null)
      {
        tileImage = Image.createImage(tileSize, tileSize);
        tileGraphics = tileImage.getGraphics();
      }
      loadProgress = 41;
      return;
    }

    // Ten calls that only move the bar from 41 to 69.
    if(loadProgress < 69) 
    {
      loadIndex++;
      loadProgress = 41 + 28 * loadIndex / 10;
      if(loadIndex == 10)
        loadIndex = 0;
      return;
    }

    // Loads one sprite sheet per call, from 69 to 99; the next call sets 100 and closes the
    // stream.
    if(loadProgress < 99)
    {
      byte imageData[] = readBytes(dataReader, 2);
      spriteSheets[loadIndex] = Image.createImage(imageData, 0, imageData.length);
      loadIndex++;
      loadProgress = 69 + 30 * loadIndex / spriteSheets.length;
      if(loadIndex == spriteSheets.length)
        loadIndex = 0;
    } 
    else
    {
      loadProgress = 100;
      dataReader.close();
      dataStream = null;
      dataReader = null;
    }
  }

  // Loads a stage a step at a time, advancing loadProgress up to 100
  public static final void loadStep(int level, int stage, boolean restart) throws Exception
  {
    // Step 1 notes whether this level matches the previous load; steps 2 to 8 only move the bar.
    if(loadProgress < 1)
    {
      if(lastLoadedLevel == level)
        sameLevelFlag = 1;
      else
        sameLevelFlag = 0;
      lastLoadedLevel = level;
      loadProgress = 1;
      return;
    }
    if(loadProgress < 8)
    {
      loadProgress++;
      return;
    }
    if(loadProgress < 10)
    {
      // On a restart rawData is still set and dataReader has been reset to the mark, so the file
      // is not read again.
      if(rawData == null)
      {
        InputStream levelStream = levelFilePaths[level][stage].getClass().getResourceAsStream(levelFilePaths[level][stage]);
        DataInputStream levelReader = new DataInputStream(levelStream);
        dataSize = readValue(levelReader, 2);
        rawData = new byte[dataSize];
        MainCanvas.readFully(levelReader, rawData, 0, dataSize);
        levelReader.close();
        dataStream = new ByteArrayInputStream(rawData);
        dataReader = new DataInputStream(dataStream);
        // The mark covers the whole buffer, so reset returns to the start.
        if(dataReader.markSupported())
          dataReader.mark(dataSize);
      }
      try
      {
        sniperImage = Image.createImage("/sniper.png");
      }
      catch(Exception ex) { }
      loadProgress = 10;
      return;
    }
    if(loadProgress < 15)
    {
      // Flag 1 means the tile sheet is embedded. Otherwise a file name follows, and the shared
      // file is loaded only when the level changed, so the same level keeps its previous sheet.
      if(readValue(dataReader, 0) == 1)
      {
        byte imageData[];
        spriteSheet = Image.createImage(imageData = readBytes(dataReader, 2), 0, imageData.length);
      } 
      else
      {
        String path = "/".concat(String.valueOf(String.valueOf(readString(dataReader, 1))));
        if(sameLevelFlag == 0)
        {
          spriteSheet = null;
          InputStream inStream = path.getClass().getResourceAsStream(path);
          DataInputStream imageReader = new DataInputStream(inStream);
          byte imageData[];
          spriteSheet = Image.createImage(imageData = readBytes(imageReader, 2), 0, imageData.length);
          imageReader.close();
        }
      }
      loadProgress = 15;
      return;
    }
    if(loadProgress < 22)
    {
      mapWidth = readValue(dataReader, 1);
      mapHeight = readValue(dataReader, 1);
      readValue(dataReader, 1);
      readValue(dataReader, 1);
      tileShift = 0;
      // tileShift becomes log2 of tileSize, which is 4 for 16.
      for(int i = 1; i != tileSize; i <<= 1)
        tileShift++;
      // + binds tighter than &, so this is (176 + 32) & ~15 = 208, and the height is likewise 218
      // & ~15 = 208.
      bufferWidth = 176 + tileSize * 2 & ~(tileSize - 1);
      bufferHeight = 186 + tileSize * 2 & ~(tileSize - 1);
      if(offscreenImage == null)
      {
        offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenDirect = DirectUtils.getDirectGraphics(offscreenGraphics);
      }
      tilesPerRow = spriteSheet.getWidth() >> tileShift;
      // Largest camera position: a map 40 tiles wide gives 640 - 176 = 464.
      GameWorld.maxScrollX = (short)((mapWidth << tileShift) - 176);
      GameWorld.maxScrollY = (short)((mapHeight << tileShift) - 186);
      GameWorld.mapWidth = mapWidth;
      GameWorld.mapHeight = mapHeight;
      GameWorld.tileSize = tileSize;
      GameWorld.tileShift = tileShift;
      loadProgress = 22;
      return;
    }
    if(loadProgress < 30)
    {
      int mapSize = mapWidth * mapHeight;
      // A restart keeps the tile map and skips its bytes.
      if(tileMap == null)
        tileMap = readByteArray(dataReader, mapSize);
      else
        dataReader.skip(mapSize);
      // Flag 1 gives one flag byte per tile id, expanded to every cell, with empty cells set to 7;
      // otherwise the file holds one flag per cell.
      if(readValue(dataReader, 0) == 1)
      {
        GameWorld.tileFlags = new byte[mapSize];
        byte tempFlags[] = readBytes(dataReader, 1);
        for(int i = 0; i < tileMap.length; i++)
          if(tileMap[i] == -1)
            GameWorld.tileFlags[i] = 7;
          else
            GameWorld.tileFlags[i] = tempFlags[tileMap[i] & 0xff];
      } else
      {
        GameWorld.tileFlags = readByteArray(dataReader, mapSize);
      }
      loadProgress = 30;
      return;
    }
    if(loadProgress < 41)
    {
      // Reads the entries: a non-negative length is an actor record, -128 starts a joint with its
      // link count and four bounds, and any other negative length is a link with a position and
      // two joint ids, where -127 marks a flagged link. Non-actor entries leave null in
      // GameWorld.actors.
      int numEntries = readValue(dataReader, 1);
      GameWorld.actors = new Actor[numEntries];
      int numJoints = readValue(dataReader, 1);
      int numLinks = readValue(dataReader, 1);
      readValue(dataReader, 1);
      int relationsCount = readValue(dataReader, 1);
      GameWorld.jointBounds = new short[numJoints][4];
      GameWorld.jointLinkCount = new byte[numJoints];
      GameWorld.jointLinks = new byte[numJoints][];
      GameWorld.linkFlags = new boolean[numLinks];
      GameWorld.linkX = new short[numLinks];
      GameWorld.linkY = new short[numLinks];
      GameWorld.linkJointA = new byte[numLinks];
      GameWorld.linkJointB = new byte[numLinks];
      GameWorld.linkIndexByActor = new byte[relationsCount + 1];
      byte jointCount = 0;
      byte linkIndex = 0;
      for(int i = 0; i < numEntries; i++)
      {
        int entryLength;
        if((entryLength = readValue(dataReader, 0)) < 0)
        {
          if(entryLength == -128)
          {
            int numJointLinks = readValue(dataReader, 0);
            GameWorld.jointLinks[jointCount] = new byte[numJointLinks];
            GameWorld.jointBounds[jointCount][0] = (short)readValue(dataReader, 1);
            GameWorld.jointBounds[jointCount][1] = (short)readValue(dataReader, 1);
            GameWorld.jointBounds[jointCount][2] = (short)readValue(dataReader, 1);
            GameWorld.jointBounds[jointCount][3] = (short)readValue(dataReader, 1);
            jointCount++;
          } 
          else
          {
            GameWorld.linkX[linkIndex] = (short)readValue(dataReader, 1);
            GameWorld.linkY[linkIndex] = (short)readValue(dataReader, 1);
            GameWorld.linkJointA[linkIndex] = (byte)readValue(dataReader, 0);
            GameWorld.linkJointB[linkIndex] = (byte)readValue(dataReader, 0);
            if(entryLength == -127)
              GameWorld.linkFlags[linkIndex] = true;
            GameWorld.linkIndexByActor[i] = linkIndex;
            linkIndex++;
          }
          GameWorld.actors[i] = null;
        } 
        else
        {
          GameWorld.actors[i] = readActor(i, dataReader, entryLength);
        }
      }

      // Builds each joint's link list by adding every link to both of its joints. The sizes of
      // jointLinks come from the joint records, so each joint's count must match the links that
      // name it.
      for(byte i = 0; i < numLinks; i++)
      {
        byte jointA = GameWorld.linkJointA[i];
        GameWorld.jointLinks[jointA][GameWorld.jointLinkCount[jointA]] = i;
        GameWorld.jointLinkCount[jointA]++;
        byte jointB = GameWorld.linkJointB[i];
        GameWorld.jointLinks[jointB][GameWorld.jointLinkCount[jointB]] = i;
        GameWorld.jointLinkCount[jointB]++;
      }
      loadProgress = 41;
      return;
    }
    if(loadProgress < 46)
    {
      int stringCount;
      GameWorld.levelStrings = new String[stringCount = readValue(dataReader, 1)];
      for(int i = 0; i < stringCount; i++)
        GameWorld.levelStrings[i] = readString(dataReader, 1);
      loadProgress = 46;
      GameWorld.levelStrings = null;
      return;
    }
    // Steps 55 to 99 only move the bar; the last call loads the interface images, lets GameWorld
    // set up the stage and reports 100.
    if(loadProgress < 55)
    {
      loadProgress = 55;
      return;
    }
    if(loadProgress < 58)
    {
      loadProgress = 58;
      return;
    }
    if(loadProgress < 63)
    {
      loadProgress = 63;
      return;
    }
    if(loadProgress < 99)
    {
      loadProgress = 99;
      return;
    }
    loadImages(true);
    GameWorld.initLevel(restart);
    loadProgress = 100;
  }

  // Reads an actor record; values missing from the record come from its prototype
  public static final Actor readActor(int actorIndex, DataInputStream dataReader, int bytesLeft) throws Exception
  {
    int id = readValue(dataReader, 0);
    int mask = readValue(dataReader, 0);
    // bytesLeft starts as the record's byte length and is reduced by every field actually read. The
    // remainder, halved, is the number of 2-byte stat overrides that follow.
    bytesLeft -= 2;
    short kind;
    // Mask bits: any bit above 0x7f means the kind is in the record, 0x40 the layer and 0x20 the
    // bounds. Each field that is absent comes from the prototype row.
    if((mask & ~0x7f) != 0)
    {
      kind = (short)readValue(dataReader, 1);
      bytesLeft -= 2;
    }
    else
      kind = protoTable[id][0];
    Actor actor;
    // Kind bit 0x1000 makes a Player2, otherwise bit 0x100 makes a Target, and otherwise a plain
    // Actor is made.
    if((kind & 0x1000) != 0)
      actor = new Player2();      
    else if((kind & 0x100) != 0)
      actor = new Target();     
    else
      actor = new Actor();
    actor.index = (short)actorIndex;
    actor.flags = kind;
    actor.spriteSet = (byte)protoTable[id][1];
    if((mask & 0x40) != 0)
    {
      actor.layer = (byte)readValue(dataReader, 0);
      bytesLeft--;
    }
    else
    {
      actor.layer = (byte)protoTable[id][2];
    }
    actor.bounds = new short[4];
    if((mask & 0x20) != 0)
    {
      actor.bounds[0] = (short)readValue(dataReader, 1);
      actor.bounds[1] = (short)readValue(dataReader, 1);
      actor.bounds[2] = (short)readValue(dataReader, 1);
      actor.bounds[3] = (short)readValue(dataReader, 1);
      bytesLeft -= 8;
    }
    else
    {
      actor.bounds[0] = protoTable[id][3];
      actor.bounds[1] = protoTable[id][4];
      actor.bounds[2] = protoTable[id][5];
      actor.bounds[3] = protoTable[id][6];
    }
    actor.posX = (short)readValue(dataReader, 1);
    actor.posY = (short)readValue(dataReader, 1);
    bytesLeft -= 4;
    // Stats start as the prototype's values after its first seven entries.
    int numStats = protoTable[id].length - 7;
    actor.stats = new short[numStats];
    System.arraycopy(protoTable[id], 7, actor.stats, 0, numStats);
    // Example: a 12-byte record with no optional fields leaves 12 - 2 - 4 = 6 bytes, so 3
    // overrides follow.
    int overrides = bytesLeft >> 1;
    for(int i = 0; i < overrides; i++)
    {
      // bits 11-14 select the stat, bits 0-10 hold the value, bit 15 the sign
      short override;
      // Example: override = 0x8805 selects stat (0x0800 >> 11) = 1 with value 5, and bit 15 makes it -5.
      // The index field has 4 bits, so only stats 0..15 can be overridden.
      int index = ((override = (short)readValue(dataReader, 1)) & 0x7800) >> 11;
      actor.stats[index] = (short)(override & 0x7ff);
      if((override & ~0x7fff) != 0)
        actor.stats[index] = (short)-actor.stats[index];
    }
    actor.type = actor.stats[0];
    return actor;
  }

  public static final void loadImages(boolean load)
  {
    // Loads the interface sheet and creates the HUD strip once, and only when load is true; later
    // calls keep them.
    try
    {
      if(load && uiImage == null)
      {
        uiImage = Image.createImage("/interface.png");
        hudImage = Image.createImage(176, 22);
        hudGraphics = hudImage.getGraphics();
      }
    }
    catch(Exception ex) { }
  }

  public final synchronized void soundStateChanged(Sound sound, int state)
  {
  }

  final void loadSounds()
  {
    // Reads /sound.bin: a little-endian count one more than the number of sounds, then that many
    // 4-byte end offsets, the first of which is skipped, then the sound bytes back to back. Sound
    // i runs from the previous end to its own. Only sounds 0 to 10 get a Sound object: sound 7 in
    // format 5 (Sound.FORMAT_WAV) and the others in format 1 (Sound.FORMAT_TONE).
    try
    {
      InputStream is = getClass().getResourceAsStream("/sound.bin");
      byte header[] = new byte[4];
      MainCanvas.readFully(is, header, 0, 4);
      soundCount = MainCanvas.readLE(header, 0, 4) - 1;
      byte endOffsets[] = new byte[4 * soundCount + 4];
      MainCanvas.readFully(is, endOffsets, 0, 4 * soundCount + 4);
      int start = 0;
      sounds = new Sound[soundCount];
      soundData = new byte[soundCount][];
      for(int i = 0; i < soundCount; i++)
      {
        int end = MainCanvas.readLE(endOffsets, 4 * i + 4, 4);
        int len = end - start;
        soundData[i] = new byte[len];
        MainCanvas.readFully(is, soundData[i], 0, len);
        start = end;
        if(i <= 10 && i != 7)
          sounds[i] = new Sound(soundData[i], 1);
        if(i == 7)
          sounds[i] = new Sound(soundData[i], 5);
      }
      is.close();
    }
    catch(Exception ex) { }
  }

  public static final synchronized void stopSound(int id)
  {
    // Closes the held Player, if there is one, and clears the playing id; it does nothing while
    // sound is off.
    if(soundEnabled)
    {
      try
      {
        if(playerHolder[0] == null)
          return;
        ((Player)playerHolder[0]).close();
        playingSoundId = -1;
        playerHolder[0] = null;
      }
      catch(Exception ex) { }
    }
  }    

  static final void playSound(int id, int loop)
  {
    // Stops every sound before starting id, so only one plays at a time. Ids past the loaded range
    // or without a Sound object are skipped, and a loop of -1 is passed on as 0.
    if(soundsAllowed == 0 || id >= soundCount || !soundEnabled)
      return;
    stopAllSounds();
    if(id < 0 || sounds == null || sounds[id] == null)
      return;
    try
    {
      if(loop == -1) loop = 0;
      sounds[id].play(loop);
    }
    catch(Exception ex) { }
  }

  static final void stopAllSounds()
  {
    // Stops each sound in state 0 and, where needsSoundGain is set, sets its gain to 96; an
    // exception ends the loop.
    try
    {
      for(int i = 0; i < soundCount; i++)
      {
        if(sounds[i].getState() == 0)
          sounds[i].stop();
        if(needsSoundGain)
          sounds[i].setGain(96);
      }
    }
    catch(Exception ex) { }
  }

  static final int readFully(InputStream is, byte buffer[], int off, int len)
  {
    // Reads len bytes into buffer from off, one read() at a time, and returns len, or -1 when read
    // throws.
    try
    {
      for(int i = 0; i < len; i++)
        buffer[off + i] = (byte)is.read();
      return len;
    }
    catch(Exception ex) { return -1; }
  }

  static final int readLE(byte data[], int loc, int size)
  {
    // Unsigned little-endian value of size bytes: 10 00 00 00 gives 16.
    int retval = 0;
    for(int i = size - 1; i >= 0; i--)
    {
      retval <<= 8;
      retval += data[i + loc];
      if(data[i + loc] < 0)
        retval += 256;
    }

    return retval;
  }

  static final int readEndian(byte data[], int loc, int size, boolean bigEndian)
  {
    // Sizes 4 and 2 are read with each byte unsigned, in the chosen order; any other size returns
    // the single signed byte at loc.
    if(size == 4)
    {
      if(bigEndian)
        return ((data[loc] & 0xff) << 24) | ((data[loc + 1] & 0xff) << 16) | ((data[loc + 2] & 0xff) << 8) | (data[loc + 3] & 0xff);
      else
        return ((data[loc + 3] & 0xff) << 24) | ((data[loc + 2] & 0xff) << 16) | ((data[loc + 1] & 0xff) << 8) | (data[loc] & 0xff);
    } else
    if(size == 2)
    {
      if(bigEndian)
        return ((data[loc] & 0xff) << 8) | (data[loc + 1] & 0xff);
      else
        return ((data[loc + 1] & 0xff) << 8) | (data[loc] & 0xff);
    } else
    {
      return data[loc];
    }
  }

  static final int readShortBE(byte data[], int loc)
  {
    // Unsigned big-endian 16-bit value: bytes 01 02 give 258.
    int upper;
    if((upper = data[loc++]) < 0)
      upper += 256;
    int retval = (upper << 8) + data[loc];
    if(data[loc] < 0)
      retval += 256;
    return retval;
  }

  static final int readInt(InputStream is)
  {
    try
    {
      // Big-endian int from the next four bytes, read through intBuffer.
      for(int i = 0; i < 4; i++)
        intBuffer[i] = (byte)is.read();
      return readEndian(intBuffer, 0, 4, true);
    }
    catch(Exception ex) { return -1; }
  }

  static final int readShortStream(InputStream is)
  {
    try
    {
      // Big-endian unsigned 16-bit value from the next two bytes, read through intBuffer.
      for(int i = 0; i < 2; i++)
        intBuffer[i] = (byte)is.read();
      return readShortBE(intBuffer, 0);
    }
    catch(Exception ex) { return -1; }
  }

  public static final void drawMarker(Graphics g, int desiredX, int desiredY, int size, int mode)
  {
    // Mode 0 draws names[size] as a boxed label centered at a world position; other modes draw a
    // circle of diameter size at screen coordinates, without the camera offset.
    if(mode == 0)
    {
      drawText(g, names[size], desiredX - cameraX, desiredY - cameraY, 17, (byte)16, 0);
      return;
    } else
    {
      g.setClip(0, 0, 176, 186);
      g.setColor(16711680);
      g.drawArc(desiredX, desiredY, size, size, 0, 360);
      return;
    }
  }

  public final void drawPanel(Graphics g, String title, boolean bottom)
  {
    // Draws the menu panel: a striped background, a framed main panel from y 8 ending yEnd pixels
    // above the bottom, an optional framed bar in that gap when bottom is true, and a title tab
    // from x 41 to 135 with the title centered in it.
    int yEnd = 5;
    if(bottom){
      yEnd = bottomBarHeight;
    }
    g.setClip(0, 0, 176, 208);
    g.setColor(743021);
    g.fillRect(0, 0, 176, 208);
    g.setColor(15954);
    for(int yi = 0; yi < 208; yi += 2)
      g.drawLine(0, yi, 176, yi);

    g.setColor(31, 32, 54);
    g.fillRect(5, 8, 176 - (5 + 5), 208 - yEnd - 8);
    g.setColor(88, 89, 115);
    g.drawRect(5, 8, 176 - (5 + 5), 208 - yEnd - 8);
    for(int y = 9; y < 208 - yEnd - 1; y += 2)
      g.drawLine(5 + 1, y, 176 - 6, y);

    g.setColor(0);
    g.drawRect(5 + 1, 9, 176 - ((5 + 1) + (5 + 1)), 208 - yEnd - 10);

    if(bottom)
    {
      g.setColor(31, 32, 54);
      g.fillRect(5, 208 - yEnd + 5, 176 - (5 + 5), yEnd - 10);
      g.setColor(88, 89, 115);
      g.drawRect(5, 208 - yEnd + 5, 176 - (5 + 5), yEnd - 10);
      for(int y = 208 - yEnd + 6; y <= 208 - 5; y += 2)
        g.drawLine(5 + 1, y, 176 - 6, y);

      g.setColor(0);
      g.drawRect(5 + 1, 208 - yEnd + 5 + 1, 176 - ((5 + 1) + (5 + 1)), yEnd - 10 - 2);
    }

    g.setColor(31, 32, 54);
    g.fillRect(42, 2 + 1, 176 - (42 + 42), 13);
    g.setColor(88, 89, 115);
    for(int y = 2 + 2; y < 2 + 12 + 1; y += 2)
      g.drawLine(42, y, 176 - 42, y);

    g.drawRect(41, 2, 176 - (41 + 41), 12 + 2);
    g.setColor(0);
    g.drawRect(42, 2 + 1, 176 - (42 + 42), 12);
    g.setColor(16777215);
    if(title != null)
    {
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      g.setFont(smallFont);
      drawText(g, title, 88, 2 + 2 + 2, 17, (byte)0, 0);
    }
  }
}
