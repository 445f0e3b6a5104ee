import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * One test per job of the game, each on a new phone (empty record stores) running CMIDlet with
 * the shipped resources. Keys go in through the display; results come from the game's state, its
 * record stores and the screen.
 */
public class GameJobsTest {
    private static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN,
            RIGHT = Phone.RIGHT, SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT,
            WHITE = Phone.WHITE, GREEN = 0x00ff00;

    private Phone p;

    @After
    public void close() throws Exception {
        if (p != null)
            p.close();
    }

    private int num(String cls, String field) {
        return p.num(cls, field);
    }

    private Object head() {
        return p.get("Unit", "head");
    }

    /** The living squad, from Unit.head along next. */
    private int squadSize() {
        int n = 0;
        for (Object u = head(); u != null && Phone.num(u, "health") > 0; u = Phone.field(u, "next"))
            n++;
        return n;
    }

    private boolean headNear(int x, int y, int d) {
        Object h = head();
        return Math.abs(Phone.num(h, "posX") - x) <= d && Math.abs(Phone.num(h, "posY") - y) <= d;
    }

    /** Sends the squad with the cursor and fire, and waits until its lead stands there. */
    private void walkTo(int x, int y) throws Exception {
        p.cursorTo(x, y);
        p.tap(FIRE);
        p.await("the squad to reach " + x + "," + y, () -> headNear(x, y, 12));
    }

    /** The intro's logo and text page, loading, "press a key", then the main menu. */
    @Test
    public void startRunsIntroLoadingPressAKeyToMenu() throws Exception {
        p = Phone.start();
        p.shows("A SQUAD GAME");                       // the logo
        p.shows("A SMALL SQUAD");                      // the intro's text page, by its timer
        p.awaitState(2);
        p.shows("PRESS ANY KEY");
        p.tap(FIRE);
        p.awaitState(3);
        p.showsLabel("PLAY");
        assertEquals(Arrays.asList(0, 1, 2, 3), p.states());
    }

    /** Sound off from the main menu is stored in SOUND and read back by the next start. */
    @Test
    public void soundSettingIsStoredAndReadByTheNextStart() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.tap(DOWN);                                   // 1 (continue) is skipped: 2 is sound
        p.showsLabel("SOUND: ON");
        p.tap(FIRE);
        p.showsLabel("SOUND: OFF");
        assertEquals(false, p.get("GameScreen", "soundOn"));
        assertArrayEquals(new byte[] {0}, Phone.record("SOUND", 1));

        ClassLoader first = p.loader;
        p = p.restart(() -> { });
        assertNotSame("a new start loads the classes anew", first, p.loader);
        assertEquals(false, p.get("GameScreen", "soundOn"));
    }

    /** Help (with the MIDlet-Version), credits and high scores each open and go back. */
    @Test
    public void helpCreditsAndHighScoresOpenAndReturnToMenu() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.tap(DOWN, DOWN, DOWN, DOWN);                 // 5: help
        p.tap(FIRE);
        p.awaitState(9);
        // game.jad's version differs from the help text's "0.0.1", which the game replaces with it.
        p.shows("VERSION " + Phone.version());
        p.tap(SOFT_LEFT);
        p.awaitState(3);

        p.tap(UP, UP);                                 // 3: credits
        p.tap(FIRE);
        p.awaitState(7);
        p.shows("PLACEHOLDER ART");
        p.tap(SOFT_LEFT);
        p.awaitState(3);

        p.tap(DOWN);                                   // 4: high scores
        p.tap(FIRE);
        p.awaitState(8);
        p.showsLabel("TRAINING");
        assertEquals(8, Phone.find(WHITE, p.text("AAA", WHITE)).size());   // eight rows shown
        p.tap(SOFT_LEFT);
        p.awaitState(3);
        assertEquals(Arrays.asList(0, 1, 2, 3, 9, 3, 7, 3, 8, 3), p.states());
    }

    /** A locked level cannot be chosen; the open one leads to briefing, loading, play. */
    @Test
    public void levelSelectKeepsLockedLevelsAndLoadsTheOpenOne() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.tap(FIRE);
        p.awaitState(4);
        p.tap(DOWN);                                   // ASSAULT is locked on a first run
        assertEquals(0, num("GameScreen", "levelIndex"));
        p.tap(UP);
        assertEquals(0, num("GameScreen", "levelIndex"));
        p.showsLabel("TRAINING");

        p.tap(FIRE);
        p.awaitState(15);
        p.shows("LEAD THE SQUAD");
        p.tap(RIGHT);                                  // no further open sub-level
        assertEquals(0, num("GameScreen", "subLevelIndex"));
        p.tap(FIRE);
        p.awaitState(17);
        assertEquals("/level1", p.get("GameScreen", "resourcePath"));
        assertEquals(2, squadSize());
        p.shows("REACH THE YELLOW ZONE");              // the level's title
        List<Integer> s = p.states();
        assertEquals(Arrays.asList(4, 15, 16, 17), s.subList(s.size() - 4, s.size()));
    }

    /**
     * The cursor sends the squad, which walks to the point along the nodes and the link
     * (through the door); the monster there notices a unit, attacks it, and the unit dies.
     */
    @Test
    public void squadWalksThroughTheLinkAndTheMonsterKillsAUnit() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.play(0);
        Object lead = head();
        Object monster = ((Object[]) p.get("LevelController", "sprites"))[3];
        assertEquals(0, Phone.num(lead, "cellRow"));   // in node 0, west of the wall
        assertEquals(0, Phone.num(monster, "state"));

        // Fewer hit points make the monster's kill quicker; the hits are the game's own.
        for (Object u = lead; u != null; u = Phone.field(u, "next"))
            Phone.field(u, "health", 30);
        int[] door = {0};
        p.cursorTo(160, 66);
        p.tap(FIRE);
        p.await("the squad to cross to node 1", () -> {
            if (Phone.num(lead, "posX") >= 118 && Phone.num(lead, "posX") <= 128)
                door[0] = Phone.num(lead, "posY");
            return headNear(160, 66, 12);
        });
        assertTrue("crossed the wall at the door: y " + door[0], door[0] >= 56 && door[0] <= 87);
        assertEquals(1, Phone.num(lead, "cellRow"));

        p.await("the monster to notice", () -> Phone.num(monster, "state") != 0);
        Object[] sprites = (Object[]) p.get("LevelController", "sprites");
        Object target = sprites[Phone.num(monster, "targetIndex")];
        assertEquals(0, Phone.num(target, "kind"));    // a unit
        p.await("a hit", () -> Phone.num(target, "health") < 30);
        p.await("the unit's death", () -> Phone.num(target, "health") == 0);
        assertEquals(1, num("Unit", "aliveCount"));
        assertEquals(1, squadSize());
        assertNotSame(target, head());
    }

    /**
     * The objective reached, the level-end counts, initials at name entry, the
     * score in SCORE, the next sub-level opened in FLAG.
     */
    @Test
    public void winningStoresTheScoreThenOpensTheNextLevel() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.play(0);
        walkTo(160, 66);
        p.cursorTo(208, 72);                           // the zone, (192,56)-(224,88)
        p.tap(FIRE);
        p.await("the objective", () -> num("LevelController", "gameState") == 2);
        p.await("the result panel", () -> num("GameScreen", "subState") == 3);
        assertEquals(4, num("GameScreen", "selectedItem"));
        p.tap(FIRE);
        p.awaitState(18);

        // Each count on the row of its label: units left, their health, the score.
        int[] stats = (int[]) p.get("LevelController", "stats");
        assertEquals(num("Unit", "aliveCount"), stats[9]);
        String[][] rows = {{"UNITS LEFT", "" + stats[9]}, {"HEALTH", "" + stats[10]},
            {"SCORE", "" + stats[0]}};
        for (String[] row : rows) {
            Point label = p.shows(row[0], row[0].equals("SCORE") ? 0xfcce5c : 0xc0c0c0);
            assertTrue(row[0] + " " + row[1], Phone.find(0xc0c0c0, p.text(row[1], 0xc0c0c0))
                    .stream().anyMatch(v -> v.y == label.y && v.x > label.x));
        }
        assertTrue(stats[0] > 1000);
        assertNull(Phone.record("SCORE", 1));

        p.tap(FIRE);
        p.awaitState(19);
        assertEquals(0, num("GameScreen", "selectedSlot"));    // above the default 1000s
        p.tap(DOWN, RIGHT, UP);                        // A -> B, next letter, A -> Z
        p.shows("BZA");
        assertNull(Phone.record("SCORE", 1));
        p.tap(FIRE);
        p.awaitState(8);
        byte[] scores = Phone.record("SCORE", 1), names = Phone.record("SCORE", 2);
        assertEquals(stats[0], (scores[0] & 255) | (scores[1] & 255) << 8 | (scores[2] & 255) << 16
                | scores[3] << 24);
        assertEquals("BZA", new String(names, 0, 3, "ISO-8859-1"));
        assertNull(Phone.record("FLAG", 1));

        p.tap(FIRE);
        p.awaitState(15);
        assertEquals(1, num("GameScreen", "levelIndex"));
        assertArrayEquals(new byte[] {1, 1}, Phone.record("FLAG", 1));
    }

    /** With every unit dead the level is lost, and the retry starts it again. */
    @Test
    public void losingEveryUnitRetriesTheLevel() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.load(0);
        // While the title is up the world stands still: the monster is put beside the squad,
        // facing it, and the units down to their last hit point.
        Object[] sprites = (Object[]) p.get("LevelController", "sprites");
        Object monster = sprites[3];
        Phone.field(monster, "posX", 72);
        Phone.field(monster, "posY", 76);
        Phone.field(monster, "heading", 6);
        for (Object u = head(); u != null; u = Phone.field(u, "next"))
            Phone.field(u, "health", 1);
        p.tap(FIRE);
        p.await("the loss", () -> num("LevelController", "gameState") == 3);
        assertEquals(0, num("Unit", "aliveCount"));
        p.await("the result panel", () -> num("GameScreen", "subState") == 3
                && num("GameScreen", "selectedItem") == 5);
        p.tap(FIRE);
        p.awaitState(16);
        p.awaitState(17);
        assertNotSame(sprites, p.get("LevelController", "sprites"));
        assertEquals(2, num("Unit", "aliveCount"));
        assertEquals(2, squadSize());
        assertEquals(200, Phone.num(head(), "health"));
    }

    /** The pause menu's resume, sound, exit box (no), restart, quit, and exit (yes). */
    @Test
    public void pauseMenuResumesRestartsQuitsTogglesSoundAndExits() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.play(0);
        p.tap(SOFT_RIGHT);
        p.awaitState(20);
        p.showsLabel("RESUME", true, GREEN);
        p.tap(FIRE);                                   // resume
        p.awaitState(17);

        p.tap(SOFT_RIGHT);
        p.awaitState(20);
        p.tap(DOWN, DOWN, DOWN, FIRE);                 // sound
        assertEquals(false, p.get("GameScreen", "soundOn"));
        assertArrayEquals(new byte[] {0}, Phone.record("SOUND", 1));
        p.tap(DOWN, FIRE);                             // exit: the yes/no box
        assertEquals(true, p.get("GameScreen", "paused"));
        p.showsLabel("EXIT GAME?");
        p.tap(SOFT_LEFT);                              // no
        assertEquals(false, p.get("GameScreen", "paused"));
        assertEquals(20, num("GameScreen", "state"));

        Object level = p.get("LevelController", "sprites");
        p.tap(UP, UP, UP, FIRE);                       // restart
        p.awaitState(16);
        p.awaitState(17);
        assertNotSame(level, p.get("LevelController", "sprites"));
        p.await("the level title", () -> num("GameScreen", "subState") == 4);

        p.tap(SOFT_RIGHT);
        p.awaitState(20);
        p.tap(DOWN, DOWN, FIRE);                       // quit to the menu
        p.awaitState(3);
        assertNull(p.get("LevelController", "sprites"));

        p.play(0);
        p.tap(SOFT_RIGHT);
        p.awaitState(20);
        p.tap(UP, FIRE);                               // exit (0 wraps to 4), then yes
        p.tap(FIRE);
        p.await("the MIDlet to end", p::gone);
    }

    /** Finishing the last sub-level shows the game-end screen. */
    @Test
    public void finishingTheLastLevelShowsTheGameEnd() throws Exception {
        p = Phone.start();
        p = p.restart(() -> Phone.putRecord("FLAG", new byte[] {1, 1}));   // both levels open
        p.toMenu();
        p.play(1);
        assertEquals("/level2", p.get("GameScreen", "resourcePath"));
        walkTo(80, 116);                               // through the door in the wall at row 13
        p.cursorTo(120, 190);                          // the zone, (104,176)-(136,208)
        p.tap(FIRE);
        p.await("the result panel", () -> num("GameScreen", "subState") == 3
                && num("GameScreen", "selectedItem") == 4);
        p.tap(FIRE);
        p.awaitState(21);
        p.shows("ALL MISSIONS");
        p.tap(FIRE);
        p.awaitState(18);
    }

    /**
     * The sub-modes of play on level 2: a pickup's message (3), the objective's progress bar (2)
     * then its message, and the switch's prompt (1), whose yes makes the switch build object 9,
     * which flag 0x2000 kept out of the level at load (a type-1 event); then play's soft keys
     * come back.
     */
    @Test
    public void subModesShowAndTheSwitchBuildsItsObject() throws Exception {
        p = Phone.start();
        p = p.restart(() -> Phone.putRecord("FLAG", new byte[] {1, 1}));   // both levels open
        p.toMenu();
        p.play(1);
        assertNull(((Object[]) p.get("LevelController", "sprites"))[9]);
        p.cursorTo(120, 72);                           // the pickup
        p.tap(FIRE);
        p.await("the pickup's message", () -> num("GameScreen", "subState") == 3);
        assertEquals(2, num("GameScreen", "selectedItem"));
        p.tap(FIRE);
        p.cursorTo(32, 80);                            // the kind-3 objective
        p.tap(FIRE);
        p.await("the progress bar", () -> num("GameScreen", "subState") == 2);
        p.await("the objective's message", () -> num("GameScreen", "subState") == 3);
        assertEquals(0, num("GameScreen", "selectedItem"));
        assertEquals(0, num("LevelController", "startTileX"));   // none left
        p.tap(FIRE);
        p.cursorTo(136, 24);                           // the switch
        p.tap(FIRE);
        Object[] strings = (Object[]) p.get("GameScreen", "strings");
        p.await("the prompt's soft keys", () -> strings[129].equals(p.get("GameScreen", "rightLabel")));
        assertEquals(1, num("GameScreen", "subState"));
        p.tap(SOFT_RIGHT);                             // yes
        p.await("the built object", () -> ((Object[]) p.get("LevelController", "sprites"))[9] != null);
        assertEquals(22, Phone.num(((Object[]) p.get("LevelController", "sprites"))[9], "kind"));
        p.await("play's soft keys", () -> strings[126].equals(p.get("GameScreen", "rightLabel")));
        assertNull(p.get("GameScreen", "leftLabel"));
        p.tap(SOFT_RIGHT);
        p.awaitState(20);                              // the pause menu
    }

    /** Exit from the main menu shows the box; yes saves scores and flags in destroyApp. */
    @Test
    public void exitFromMenuAsksThenSavesThroughDestroyApp() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.tap(UP);                                     // 0 wraps to 6: exit
        p.tap(FIRE);
        assertEquals(true, p.get("GameScreen", "paused"));
        p.showsLabel("EXIT GAME?");
        assertNull(Phone.record("SCORE", 1));
        assertNull(Phone.record("FLAG", 1));
        p.tap(FIRE);                                   // yes
        p.await("the MIDlet to end", p::gone);
        byte[] scores = Phone.record("SCORE", 1), names = Phone.record("SCORE", 2);
        assertNotNull("SCORE saved", scores);
        assertEquals(2 * 10 * 4, scores.length);       // 2 sub-levels, 10 rows each
        assertEquals(1000, (scores[76] & 255) | (scores[77] & 255) << 8);
        assertEquals(2 * 10 * 3, names.length);
        assertArrayEquals(new byte[] {1, 0}, Phone.record("FLAG", 1));
    }

    /**
     * hideNotify in play opens the pause menu; pauseApp stops the frames and startApp
     * runs them again on the display, with one game.
     */
    @Test
    public void hidingPausesAndPauseStartKeepsOneGame() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.play(0);
        Object game = p.get("CMIDlet", "game");
        p.display().setCurrent(new Form("call"));      // another screen over the game
        p.awaitState(20);
        p.access.pauseApp();
        assertEquals(true, Phone.field(game, "hidden"));   // no frames while paused
        p.access.startApp();
        assertEquals(true, Phone.field(game, "hidden"));   // the other screen is still up
        p.display().setCurrent((javax.microedition.lcdui.Displayable) game);
        p.await("the game back on the display", () -> p.display().getCurrent() == game);
        assertSame(game, p.get("CMIDlet", "game"));
        p.showsLabel("RESUME", true, GREEN);           // the pause menu, drawn anew
        int frame = num("GameScreen", "frameCounter");
        p.await("frames to run", () -> num("GameScreen", "frameCounter") > frame + 3);
        p.tap(FIRE);                                   // resume
        p.awaitState(17);
        assertNotNull(p.get("GameScreen", "backBuffer"));

        // The emulator's window iconified and restored: pauseApp and startApp alone.
        p.access.pauseApp();
        Thread.sleep(200);
        int paused = num("GameScreen", "frameCounter");
        Thread.sleep(300);
        assertEquals(paused, num("GameScreen", "frameCounter"));
        p.access.startApp();
        p.await("frames to run again", () -> num("GameScreen", "frameCounter") > paused + 3);
    }
}
