import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in the game's own classes: level 1 is loaded on the phone,
 * then the game's frame loop is stopped, so the calls here are the only ones running.
 */
public class GameRulesTest {
    private static Phone p;
    private static Object game;

    @BeforeClass
    public static void loadLevel() throws Exception {
        p = Phone.start();
        p.toMenu();
        p.load(0);
        p.freeze();
        game = p.get("CMIDlet", "game");
    }

    @AfterClass
    public static void close() throws Exception {
        p.close();
    }

    private static Object lc(String field) {
        return p.get("LevelController", field);
    }

    private static void lc(String field, Object value) {
        p.set("LevelController", field, value);
    }

    private static Object gs(String field) {
        return p.get("GameScreen", field);
    }

    private static int step(Object sprite, int x, int y, int nodeA, int nodeB) {
        return ((Number) p.call("LevelController", "chooseStep", sprite, x, y, nodeA, nodeB, false))
                .intValue();
    }

    private static void place(Object sprite, int x, int y) {
        Phone.field(sprite, "posX", x);
        Phone.field(sprite, "posY", y);
        p.call(sprite, "refreshCell");
    }

    private static void buildRows(int nodes) {
        for (int n = 0; n < nodes; n++)
            p.call("LevelController", "buildPathTable", n);
    }

    /** The node tables hold the fewest hops over open links, and each row's first link. */
    @Test
    public void pathSearchCountsHopsOverOpenLinksOnly() {
        String[] graph = {"nodeBoxes", "neighborCount", "neighbors", "walkable", "edgeA", "edgeB",
            "pathEdges", "pathCosts", "visited", "bfsOrder", "queue", "queued", "queueSize",
            "queueHead"};
        Object[] level = new Object[graph.length];
        for (int i = 0; i < graph.length; i++)
            level[i] = lc(graph[i]);
        try {
            // Nodes 0-1-2-3 in a row by links 0, 1, 2; link 3 joins 0 and 3 but is locked;
            // node 4 has no link.
            lc("nodeBoxes", new short[5][4]);
            lc("edgeA", new byte[] {0, 1, 2, 0});
            lc("edgeB", new byte[] {1, 2, 3, 3});
            boolean[] open = {true, true, true, false};
            lc("walkable", open);
            lc("neighbors", new byte[][] {{0, 3}, {0, 1}, {1, 2}, {2, 3}, {}});
            lc("neighborCount", new byte[] {2, 2, 2, 2, 0});
            lc("pathEdges", new byte[5][5]);
            lc("pathCosts", new byte[5][5]);
            lc("visited", new boolean[5]);
            lc("bfsOrder", new byte[5]);
            lc("queue", new byte[5]);
            lc("queued", new boolean[5]);
            lc("queueSize", 0);
            lc("queueHead", 0);
            byte[][] costs = (byte[][]) lc("pathCosts"), edges = (byte[][]) lc("pathEdges");

            buildRows(1);
            assertArrayEquals(new byte[] {0, 1, 2, 3, 127}, costs[0]);
            assertArrayEquals(new byte[] {-1, 0, 0, 0, -1}, edges[0]);

            open[3] = true;                            // the shortcut opens
            buildRows(1);
            assertArrayEquals(new byte[] {0, 1, 2, 1, 127}, costs[0]);
            assertArrayEquals(new byte[] {-1, 0, 0, 3, -1}, edges[0]);
            // The rebuilt row queued its neighbours 1 and 3; the next frame rebuilds row 1.
            p.call("LevelController", "processQueue");
            assertArrayEquals(new byte[] {1, 0, 1, 2, 127}, costs[1]);
            assertArrayEquals(new byte[] {0, -1, 1, 0, -1}, edges[1]);
        } finally {
            for (int i = 0; i < graph.length; i++)
                lc(graph[i], level[i]);
        }
    }

    /**
     * chooseStep on level 1 (wall at column 15, door rows 7-10, nodes 0 west and 1 east, link 0
     * at the door): toward another node it heads for the link, along the wall when the way
     * ahead is blocked; a wall or a locked link as the goal gives no step.
     */
    @Test
    public void chooseStepHeadsForTheLinkAndAroundWalls() {
        buildRows(2);
        Object u = p.make("Unit");
        Phone.field(u, "animEnded", true);             // not turning
        place(u, 100, 20);
        assertEquals(0, Phone.num(u, "cellRow"));
        assertEquals(2, step(u, 110, 20, 0, -1));      // same node: straight east
        assertEquals(3, step(u, 200, 20, 1, -1));      // east room: south-east, to the door
        assertEquals(-1, step(u, 124, 20, 0, 1));      // a wall tile
        place(u, 112, 100);
        assertEquals(0, step(u, 200, 20, 1, -1));      // the wall is north-east: north first
        boolean[] open = (boolean[]) lc("walkable");
        try {
            open[0] = false;
            buildRows(2);
            assertEquals(-1, step(u, 200, 20, 1, -1));
        } finally {
            open[0] = true;
            buildRows(2);
        }
    }

    /** Level 1's monster built anew from its record, away from the squad. */
    private static Object newMonster() {
        Object m = p.call("Sprite", "build", 3);
        p.call(m, "init");
        return m;
    }

    /** The last camera target pans left and up as well, and the path ends on it. */
    @Test
    public void cameraPathPansLeftAndUpToItsTarget() {
        p.set("GameScreen", "keysPressed", 0);
        lc("cameraX", (short) 120);
        lc("cameraY", (short) 30);
        p.call("LevelController", "addCameraTarget", 84, 57);    // the view at (20, 5)
        for (int i = 0; i < 40 && p.num("LevelController", "pathCount") > 0; i++)
            p.call("LevelController", "updateFrame");
        assertEquals(0, p.num("LevelController", "pathCount"));
        assertTrue("x " + lc("cameraX"), Math.abs(p.num("LevelController", "cameraX") - 20) <= 4);
        assertTrue("y " + lc("cameraY"), Math.abs(p.num("LevelController", "cameraY") - 5) <= 4);
    }

    /** A sentry (action 3) that sees no unit stands 61 frames, then turns by its group's step. */
    @Test
    public void sentryTurnsAfterStandingItsTime() {
        Object m = newMonster();
        try {
            ((short[]) Phone.field(m, "params"))[7] = 0x23;      // as once alerted: group 2, +2
            int h = Phone.num(m, "heading");
            for (int turn = 1; turn <= 2; turn++) {
                for (int i = 0; i < 61; i++)
                    p.call(m, "update");
                assertEquals((h + 2 * turn - 2) & 7, Phone.num(m, "heading"));
                p.call(m, "update");
                assertEquals((h + 2 * turn) & 7, Phone.num(m, "heading"));
            }
        } finally {
            p.call(m, "unlink");
        }
    }

    /** A charge that lets go of the grabbed target ends the grab on the next frame. */
    @Test
    public void chargeLettingGoOfTheTargetEndsTheGrab() {
        Object m = newMonster(), lead = p.get("Unit", "head");
        try {
            p.set("GameScreen", "keysPressed", 0);
            p.set("Unit", "controlEnabled", false);
            p.set("Unit", "mode", (byte) 1);
            p.set("Unit", "grabbing", true);
            p.set("Unit", "grabbedTarget", m);
            p.set("Unit", "chargeTimer", (short) 0);
            Phone.field(lead, "actionFlags", 0);
            Phone.field(lead, "pathState", (byte) 3);
            Phone.field(lead, "pendingStage", (byte) -1);
            Phone.field(lead, "stage", (byte) 8);
            p.call(lead, "update");                    // the charge runs out
            assertEquals(null, p.get("Unit", "grabbedTarget"));
            p.call(lead, "update");
            assertEquals(false, p.get("Unit", "grabbing"));
            assertEquals(0, p.num("Unit", "mode"));
        } finally {
            p.set("Unit", "controlEnabled", true);
            p.call(m, "unlink");
        }
    }

    /** A stopped sound queue takes more passes and requests once it has been discarded. */
    @Test
    public void stoppedSoundQueueTakesPassesAndRequests() {
        Object sound = p.make("SoundManager");
        p.call(sound, "reset");                       // no /N.mid: the players stay empty
        p.call(sound, "stop");
        p.call(sound, "runQueue");                     // discards the queue
        p.call(sound, "runQueue");
        p.call(sound, "play", 0);
    }

    /**
     * A unit loses the damage from its health; at 0 it dies once, leaves the squad for the
     * sprite list, and the last unit stays Unit.head.
     */
    @Test
    public void unitsTakeDamageAndDieOnce() {
        Object[] sprites = (Object[]) lc("sprites");
        Object a = sprites[1], b = sprites[2], monster = sprites[3];
        assertSame(a, p.get("Unit", "head"));
        p.call(a, "takeDamage", monster, 150);
        assertEquals(50, Phone.num(a, "health"));
        assertEquals(40, Phone.num(a, "pendingStage"));    // the hit animation
        assertEquals(2, p.num("Unit", "aliveCount"));

        p.call(a, "takeDamage", monster, 80);
        assertEquals(0, Phone.num(a, "health"));
        assertEquals(-80, Phone.num(a, "pendingStage"));   // the death animation
        assertEquals(1, p.num("Unit", "aliveCount"));
        assertSame(b, p.get("Unit", "head"));
        assertEquals(null, Phone.field(b, "prev"));
        boolean listed = false;
        Object s = lc("activeSprites");
        for (; s != null; s = ((Object[]) Phone.field(s, "neighbors"))[1])
            listed |= s == a;
        assertTrue("the dead unit is drawn with the level's sprites", listed);

        p.call(a, "takeDamage", monster, 80);          // already dead: counted once
        assertEquals(1, p.num("Unit", "aliveCount"));
        p.call(b, "takeDamage", monster, 500);
        assertEquals(0, p.num("Unit", "aliveCount"));
        assertSame(b, p.get("Unit", "head"));
        assertEquals(250, p.num("LevelController", "idleTimer"));
    }

    /**
     * A monster takes the low byte of the hit: doubled while unaware (and it notices), a
     * quarter through armour, as is with kind bits, none but a stun with 0x400; a silent kill
     * counts as one.
     */
    @Test
    public void monstersTakeDamageByTheHitsFlags() {
        Object[] sprites = (Object[]) lc("sprites");
        Object m = sprites[3], u = sprites[1];
        short[] bonus = (short[]) lc("bonusCounts");
        int silent = bonus[1];
        assertEquals(0, Phone.num(m, "state"));
        p.call(m, "takeDamage", u, 20);
        assertEquals(60, Phone.num(m, "health"));
        assertEquals(1, Phone.num(m, "state"));        // noticed
        assertEquals(1, Phone.num(m, "targetIndex"));  // the unit that hit it

        p.call(m, "takeDamage", u, 0x400 | 20);
        assertEquals(100, Phone.num(m, "stunTimer"));
        assertEquals(60, Phone.num(m, "health"));

        short[] params = (short[]) Phone.field(m, "params");
        params[9] |= 0x10;                             // armoured
        p.call(m, "takeDamage", u, 20);
        assertEquals(50, Phone.num(m, "health"));      // doubled, then a quarter
        p.call(m, "takeDamage", u, 0x800 | 30);
        assertEquals(20, Phone.num(m, "health"));      // kind bits: neither

        p.call(m, "takeDamage", u, 0x200 | 30);
        assertEquals(64, Phone.num(m, "state"));       // dying
        assertEquals(silent + 1, bonus[1]);
        assertTrue(((Vector<?>) p.get("Monster", "deadActors")).contains(m));
    }

    /** An objective (kind 3) loses the hit from its health once. */
    @Test
    public void objectivesTakeAHitOnce() {
        Object objective = p.make("Sprite");
        Phone.field(objective, "kind", (short) 3);
        Phone.field(objective, "health", (short) 100);
        p.call(objective, "takeDamage", null, 30);
        assertEquals(70, Phone.num(objective, "health"));
    }

    /**
     * insertScore ranks a score into the ten rows of its sub-level (flat index: level 1's is
     * rows 10-19), moving lower rows down with their names; ties go above; rows 8 and 9 and no
     * place at all give -1.
     */
    @Test
    public void insertScoreRanksIntoTheSubLevelsRows() {
        int[] scores = new int[20];
        String[] names = new String[20];
        for (int i = 0; i < 10; i++) {
            names[i] = "LV0";
            scores[10 + i] = 900 - 100 * i;
            names[10 + i] = "R" + i + "X";
        }
        p.set("GameScreen", "highScores", scores);
        p.set("GameScreen", "highScoreNames", names);

        assertEquals((byte) 1, p.call(game, "insertScore", 850, 1, 0));
        assertEquals(850, scores[11]);
        assertEquals("R1X", names[12]);                // 800 moved down with its name
        assertEquals(800, scores[12]);
        assertEquals(100, scores[19]);                 // 0 fell out
        assertEquals((byte) 2, p.call(game, "insertScore", 800, 1, 0));   // above the old 800
        assertEquals("R1X", names[13]);
        assertEquals((byte) -1, p.call(game, "insertScore", 250, 1, 0));  // row 9
        assertEquals(250, scores[19]);
        assertEquals((byte) -1, p.call(game, "insertScore", 100, 1, 0));  // no place
        assertEquals(250, scores[19]);
        for (int i = 0; i < 10; i++)
            assertEquals(0, scores[i]);                // level 0's rows untouched
    }

    /** SCORE: record 1 the scores as little-endian int32, record 2 three bytes per name. */
    @Test
    public void scoresRecordLayout() throws Exception {
        int[] scores = new int[20];
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) {
            scores[i] = 1000 + i;
            names[i] = "ABC";
        }
        scores[3] = 0x01020304;
        names[3] = "XYZ";
        p.set("GameScreen", "highScores", scores);
        p.set("GameScreen", "highScoreNames", names);
        p.call(game, "saveScores");
        byte[] rec1 = Phone.record("SCORE", 1), rec2 = Phone.record("SCORE", 2);
        assertEquals(80, rec1.length);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(rec1, 12, 16));
        assertEquals(60, rec2.length);
        assertEquals("XYZ", new String(rec2, 9, 3, "ISO-8859-1"));

        p.call(game, "loadScores", 20);
        assertNotSame(scores, gs("highScores"));
        assertEquals(0x01020304, ((int[]) gs("highScores"))[3]);
        assertEquals(1019, ((int[]) gs("highScores"))[19]);
        assertEquals("XYZ", ((String[]) gs("highScoreNames"))[3]);

        Phone.putRecord("SCORE", new byte[] {1, 2, 3, 4});   // too short: all defaults
        p.call(game, "loadScores", 20);
        assertEquals(1000, ((int[]) gs("highScores"))[3]);
        assertEquals("AAA", ((String[]) gs("highScoreNames"))[3]);
    }

    /**
     * FLAG: one byte per sub-level in level order; loadFlags opens up to the last set byte before
     * the first 0, and always the first sub-level.
     */
    @Test
    public void flagsRecordLayout() throws Exception {
        p.set("GameScreen", "levelFlags", new byte[][] {{1}, {0}});
        p.call(game, "saveFlags");
        assertArrayEquals(new byte[] {1, 0}, Phone.record("FLAG", 1));

        Phone.putRecord("FLAG", new byte[] {1, 1});
        p.call(game, "loadFlags");
        assertArrayEquals(new byte[][] {{1}, {1}}, (byte[][]) gs("levelFlags"));
        assertEquals(1, p.num("GameScreen", "maxLevelReached"));
        assertEquals(0, p.num("GameScreen", "maxSlotReached"));
        assertEquals(0, p.num("GameScreen", "levelCleared"));   // every sub-level open

        Phone.putRecord("FLAG", new byte[] {0, 0});
        p.call(game, "loadFlags");
        assertArrayEquals(new byte[][] {{1}, {0}}, (byte[][]) gs("levelFlags"));
        assertEquals(0, p.num("GameScreen", "maxLevelReached"));
        assertEquals(1, p.num("GameScreen", "levelCleared"));
    }

    /**
     * Key codes map to one bit each; the menus' masks take the arrows or 2/4/6/8 and fire, 5 or
     * the right soft key; a new direction releases the old one; a tap inside one frame counts
     * once.
     */
    @Test
    public void keyMapping() {
        int[][] map = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 262144}, {-6, 65536},
            {-7, 131072}, {42, 16384}, {35, 32768}, {65, 0}, {-8, 0}};
        for (int[] k : map)
            assertEquals("key " + k[0], k[1], p.call(game, "mapKeyCode", k[0]));
        for (int d = 0; d <= 9; d++)
            assertEquals("key " + d, 16 << d, p.call(game, "mapKeyCode", 48 + d));
        int up = 65, down = 4098, left = 260, right = 1032, fire = 393728;
        int[][] masks = {{up, -1, 50}, {down, -2, 56}, {left, -3, 52}, {right, -4, 54},
            {fire, -5, 53, -7}};
        for (int[] m : masks)
            for (int i = 1; i < m.length; i++)
                assertTrue(m[0] + " takes " + m[i],
                        ((Integer) p.call(game, "mapKeyCode", m[i]) & m[0]) != 0);

        for (String f : new String[] {"keysPressed", "keysDown", "keysReleased"})
            p.set("GameScreen", f, 0);
        p.call(game, "keyPressed", -1);
        p.call(game, "keyPressed", -4);                // right releases up
        p.call(game, "pollKeys");
        assertEquals(true, p.call("GameScreen", "consumeKey", right, true));
        assertEquals(false, p.call("GameScreen", "consumeKey", up, true));

        p.call(game, "keyReleased", -4);
        p.call(game, "keyPressed", 53);
        p.call(game, "keyReleased", 53);               // '5' tapped between two frames
        p.call(game, "pollKeys");
        assertEquals(true, p.call("GameScreen", "consumeKey", fire, false));
        p.call(game, "pollKeys");
        assertEquals(false, p.call("GameScreen", "consumeKey", fire | right, false));
    }
}
