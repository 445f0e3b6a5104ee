/**
 * A level sprite with flag 0x100. Each live one is marked on
 * screen with a circle and a cross, and while any is live the
 * weapon effect charges.
 *
 * <p>The markers and the weapon timer are static: GameScreen
 * draws them in its overlay.
 */
public class Projectiles extends Sprite {

    // -- Markers ------------------------------------------
    // One entry per live object, added by update(). LevelController.flushView
    // clears count once the overlay has drawn them, so each frame starts empty.
    static int count;
    static short[] xs = new short[10];
    static short[] ys = new short[10];
    static short[] radii = new short[10];

    // -- Weapon effect timer ------------------------------
    // effectTimer is the value paint shows: 60..0 draws the charge bar,
    // effectMax blinks "ready", anything else shows nothing. After each
    // paint it is set back to effectReset, which holds the running charge.
    static int effectTimer = -2;
    static int effectMax = -1;
    static int effectReset = -2;

    // -----------------------------------------------------

    /** Sets the sprite up as Sprite.init does and starts the weapon charge at 60. */
    public void init() {
        super.init();
        effectTimer = 60;
        effectReset = 60;
    }

    /**
     * Per-frame update: the Sprite update, then a live object steps
     * the charge and adds its marker.
     */
    public void update() {
        super.update();
        if (!isAlive()) return;
        // Only the first live object of the pass steps the charge, so it falls once a frame.
        // It runs 60..0, then stays at effectMax.
        if (count == 0) {
            if (effectReset > 0) {
                effectReset--;
            } else if (effectReset == 0) {
                effectReset = effectMax;
            }
        }
        // The radius is half the hit box width; radius 0 draws no marker. Past 10 entries
        // further objects are dropped for this frame.
        if (count < xs.length) {
            xs[count] = posX;
            ys[count] = posY;
            radii[count] = (short)((hitBox[2] - hitBox[0]) >> 1);
            count++;
        }
    }

    /**
     * Puts sprite s at (x, y) showing frame {@code frame} of animation
     * {@code anim}; the frame wraps round the animation's length.
     */
    public static void spawnEffect(Sprite s, int anim, byte frame, int x, int y) {
        byte[] seq = animFrames[s.sheetIndex][anim];
        s.animState = (byte)anim;
        s.frameIndex = (byte)(frame % seq.length);
        s.frameId = seq[s.frameIndex];
        s.posX = (short)x;
        s.posY = (short)y;
    }
}
