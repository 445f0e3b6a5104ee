import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * The game on a phone: MicroEmulator's headless device runs CMIDlet from target/classes with the
 * shipped resources, through the emulator's own MIDlet class loader (which the game needs for its
 * resource reads). The game's classes are reached by reflection through that loader. Keys go in
 * through the display; state, record stores and the painted screen come out.
 */
final class Phone implements AutoCloseable {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, WHITE = 0xffffff;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    final MIDletAccess access;
    final ClassLoader loader;
    /** The GameScreen.state values seen, in order, sampled every few milliseconds. */
    final List<Integer> states = new ArrayList<>();
    private final Thread sampler;
    private volatile boolean open = true;

    /** A new emulator with empty record stores, the game started in it. */
    static Phone start() throws Exception {
        Logger.removeAllAppenders();
        File classes = new File(Phone.class.getResource("/config").toURI()).getParentFile();
        File jad = new File(Phone.class.getResource("/game.jad").toURI());
        Headless.main(new String[] {"--appclasspath", classes.getPath(), "CMIDlet",
            "--propertiesjad", jad.getPath()});
        return new Phone(null);
    }

    /** MIDlet-Version in src/test/resources/game.jad, the descriptor the phone installs with. */
    static String version() throws Exception {
        String jad = new String(java.nio.file.Files.readAllBytes(
                new File(Phone.class.getResource("/game.jad").toURI()).toPath()), "ISO-8859-1");
        return jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1");
    }

    private Phone(MIDlet previous) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        while (a == null || a.midlet == previous || !a.midlet.getClass().getName().equals("CMIDlet")
                || a.getDisplayAccess() == null || a.getDisplayAccess().getCurrent() == null) {
            if (System.currentTimeMillis() > end)
                fail("the game did not show a screen");
            Thread.sleep(20);
            a = MIDletBridge.getMIDletAccess();
        }
        access = a;
        loader = a.midlet.getClass().getClassLoader();
        sampler = new Thread(() -> {
            Integer before = null;
            int since = 0;
            while (open) {
                try {
                    // A state does not count when update replaces it in the frame that set it:
                    // the intro's end passes 15, with a System.gc() before loading replaces it.
                    Integer s = num("GameScreen", "state");
                    int frame = num("GameScreen", "frameCounter");
                    synchronized (states) {
                        if (!s.equals(before)) {
                            if (before != null && frame == since)
                                states.remove(states.size() - 1);
                            if (states.isEmpty() || !states.get(states.size() - 1).equals(s))
                                states.add(s);
                            since = frame;
                        }
                    }
                    before = s;
                    Thread.sleep(3);
                } catch (Exception e) {
                    return;
                }
            }
        });
        sampler.setDaemon(true);
        sampler.start();
    }

    /**
     * The next start: ends this run as the game ends itself (its frame loop stops and calls
     * destroyApp), runs between while no game runs (for example to write a store the next start
     * reads), then starts CMIDlet again in the same emulator, whose record stores carry over.
     */
    Phone restart(Runnable between) throws Exception {
        close();
        between.run();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone(access.midlet);
    }

    /** Stops the game's frame loop, which then runs destroyApp; waits until the MIDlet is gone. */
    @Override
    public void close() throws Exception {
        open = false;
        Object game = get("CMIDlet", "game");
        if (game != null && !frozen && !gone()) {
            field(game, "running", false);
            await("the MIDlet to be destroyed", this::gone);
        }
    }

    private boolean frozen;

    /**
     * Stops the game's frame loop as an interrupt of its sleep does, without destroyApp: the
     * game's objects stay as they were, for calls from the test alone.
     */
    void freeze() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {
                    // Only an interrupt that lands in the loop's sleep ends it; the emulator's
                    // serviceRepaints swallows others.
                    for (int i = 0; i < 100 && t.isAlive(); i++) {
                        t.interrupt();
                        t.join(50);
                    }
                    frozen = !t.isAlive();
                }
        if (!frozen)
            fail("the game's frame loop did not stop");
    }

    /** The MIDlet has been destroyed: the emulator has moved on to another one. */
    boolean gone() {
        MIDletAccess now = MIDletBridge.getMIDletAccess();
        return now == null || now.midlet != access.midlet;
    }

    // ------------------------------------------------------------------ keys

    DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** Presses and releases each key in turn, and lets the game take it. */
    void tap(int... keys) throws InterruptedException {
        for (int k : keys) {
            press(k);
            Thread.sleep(40);
            release(k);
        }
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) throws InterruptedException {
        display().keyReleased(key);
        settle();
    }

    /** Waits for two frames to start (at most a second): the frame after the key is done. */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        int seen = 0, last = num("GameScreen", "frameCounter");
        while (seen < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            int now = num("GameScreen", "frameCounter");
            if (now != last) {
                seen++;
                last = now;
            }
        }
    }

    /** Skips the intro with two keys and takes the menu's "press a key": ends at STATE_MENU. */
    void toMenu() throws Exception {
        tap(FIRE, FIRE);
        awaitState(2);
        tap(FIRE);
        awaitState(3);
    }

    /**
     * From the main menu: PLAY, the level (0 or 1, open ones only), the briefing and loading:
     * ends in play with the level's title up and the world still.
     */
    void load(int level) throws Exception {
        tap(FIRE);
        awaitState(4);
        for (int i = 0; i < level; i++)
            tap(DOWN);
        tap(FIRE);
        awaitState(15);
        tap(FIRE);
        awaitState(17);
        await("the level title", () -> num("GameScreen", "subState") == 4);
    }

    /** load, then the key that takes the title away: the world runs. */
    void play(int level) throws Exception {
        load(level);
        tap(FIRE);
        await("play", () -> num("LevelController", "gameState") == 0
                && num("GameScreen", "subState") == 0);
    }

    /** Moves the cursor (Unit.player) with the arrow keys to within a few pixels of (x, y). */
    void cursorTo(int x, int y) throws Exception {
        axis("posX", x, LEFT, RIGHT);
        axis("posY", y, UP, DOWN);
    }

    private void axis(String f, int goal, int less, int more) throws Exception {
        Object cursor = get("Unit", "player");
        int from = num(cursor, f);
        if (Math.abs(from - goal) <= 4)
            return;
        int key = from < goal ? more : less;
        press(key);
        await("the cursor's " + f + " to reach " + goal, () -> key == more
                ? num(cursor, f) >= goal - 6 : num(cursor, f) <= goal + 6);
        release(key);
    }

    // ------------------------------------------------------------------ waiting

    void await(String what, BooleanSupplier condition) {
        await(what, 20000, condition);
    }

    void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; states seen " + states());
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitState(int s) {
        await("GameScreen.state " + s, () -> num("GameScreen", "state") == s);
    }

    List<Integer> states() {
        synchronized (states) {
            return new ArrayList<>(states);
        }
    }

    // ------------------------------------------------------------------ the game's fields

    Class<?> type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    Object get(String cls, String name) {
        return read(type(cls), null, name);
    }

    void set(String cls, String name, Object value) {
        write(type(cls), null, name, value);
    }

    int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    /** An instance field of a game object (its class or a superclass). */
    static Object field(Object o, String name) {
        return read(o.getClass(), o, name);
    }

    static void field(Object o, String name, Object value) {
        write(o.getClass(), o, name, value);
    }

    static int num(Object o, String name) {
        return ((Number) field(o, name)).intValue();
    }

    private static Field find(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new AssertionError("no field " + name + " in " + c);
    }

    private static Object read(Class<?> c, Object o, String name) {
        try {
            return find(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(Class<?> c, Object o, String name, Object value) {
        try {
            Field f = find(c, name);
            Class<?> t = f.getType();
            if (value instanceof Number && t.isPrimitive()) {
                Number n = (Number) value;
                value = t == byte.class ? (Object) n.byteValue() : t == short.class
                        ? (Object) n.shortValue() : t == long.class ? (Object) n.longValue()
                        : (Object) n.intValue();
            }
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a game method: on an object, or static when target is a class name. */
    Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // A method handle, not Method.invoke: after a few calls the latter defines an
                    // accessor class in the MIDlet's class loader, which that loader refuses.
                    try {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        return self == null ? h.invokeWithArguments(args)
                                : h.bindTo(self).invokeWithArguments(args);
                    } catch (Throwable e) {
                        throw new AssertionError(e);
                    }
                }
        throw new AssertionError("no method " + name + " in " + c);
    }

    /** A new object of a game class, by its no-argument constructor. */
    Object make(String cls) {
        try {
            java.lang.reflect.Constructor<?> c = type(cls).getDeclaredConstructor();
            c.setAccessible(true);
            return MethodHandles.lookup().unreflectConstructor(c).invoke();
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ record stores

    /** A record of the emulator's store, or null when the store does not exist. */
    static byte[] record(String store, int id) throws Exception {
        String[] all = RecordStore.listRecordStores();
        if (all == null || !java.util.Arrays.asList(all).contains(store))
            return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes record 1 of a store, making the store when it is missing. */
    static void putRecord(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ the screen

    static BufferedImage screen() {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage();
        return (BufferedImage) shown.getImage();
    }

    /** Paints text in the game's bitmap font, as its drawText does. */
    Consumer<Graphics> text(String s, int rgb) {
        return g -> call("GameScreen", "drawText", g, s, 0, 0, Graphics.TOP | Graphics.LEFT, rgb,
                1);
    }

    /** Paints text in a system font: plain (main menu, boxes) or bold (pause menu). */
    static Consumer<Graphics> label(String s, boolean bold, int rgb) {
        return g -> {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM));
            g.setColor(rgb);
            g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        };
    }

    /**
     * Where the screen shows what paint draws in colour rgb: inside the drawing's box, widened
     * by two pixels on each side, each pixel the drawing fills (nearly) in rgb is near rgb on the
     * screen and each pixel it leaves black is not, so "12" does not show "2". Pixels the
     * drawing only partly covers (antialiased edges) are not compared.
     */
    static List<Point> find(int rgb, Consumer<Graphics> paint) {
        Image ref = Image.createImage(192, 16);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 192, 16);
        paint.accept(g);
        BufferedImage r = (BufferedImage) ((J2SEMutableImage) ref).getImage();
        List<Point> ink = new ArrayList<>(), blank = new ArrayList<>();
        int x0 = 192, x1 = -1, y0 = 16, y1 = -1;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 192; x++)
                if (near(r.getRGB(x, y), rgb, 32)) {
                    ink.add(new Point(x + 2, y));
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
        for (int y = y0; y <= y1; y++)
            for (int x = x0 - 2; x <= x1 + 2; x++)
                if (x < 0 || x >= 192 || (r.getRGB(x, y) & 0xffffff) == 0)
                    blank.add(new Point(x + 2, y));
        BufferedImage s = screen();
        int sw = s.getWidth(), sh = s.getHeight();
        int[] px = s.getRGB(0, 0, sw, sh, null, 0, sw);
        List<Point> found = new ArrayList<>();
        for (int oy = 0; oy + 16 <= sh; oy++)
            next: for (int ox = -x0; ox + x1 + 4 < sw; ox++) {
                for (Point q : ink)
                    if (!near(px[(oy + q.y) * sw + ox + q.x], rgb, 64))
                        continue next;
                for (Point q : blank)
                    if (ox + q.x >= 0 && near(px[(oy + q.y) * sw + ox + q.x], rgb, 64))
                        continue next;
                found.add(new Point(ox + x0, oy + y0));
            }
        return found;
    }

    /** Each colour channel of c is at most tolerance below that of rgb. */
    private static boolean near(int c, int rgb, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8)
            if ((c >> shift & 255) < (rgb >> shift & 255) - tolerance)
                return false;
        return true;
    }

    /** Waits until the screen shows what paint draws in colour rgb (the screen may blink). */
    private Point awaitShown(String what, int rgb, Consumer<Graphics> paint) {
        List<List<Point>> hit = new ArrayList<>();
        await("\"" + what + "\" on the screen", 5000, () -> {
            hit.add(find(rgb, paint));
            return !hit.get(hit.size() - 1).isEmpty();
        });
        return hit.get(hit.size() - 1).get(0);
    }

    /** Waits until the screen shows s in the game's bitmap font; returns where. */
    Point shows(String s, int rgb) {
        return awaitShown(s, rgb, text(s, rgb));
    }

    Point shows(String s) {
        return shows(s, WHITE);
    }

    /** Waits until the screen shows s in a system font (see label); returns where. */
    Point showsLabel(String s, boolean bold, int rgb) {
        return awaitShown(s, rgb, label(s, bold, rgb));
    }

    Point showsLabel(String s) {
        return showsLabel(s, false, WHITE);
    }
}
