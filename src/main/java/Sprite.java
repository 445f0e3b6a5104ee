import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A level sprite. Read from level data and animated by cycling
 * frame IDs from an animation frame table indexed by animation
 * state.
 *
 * <p>Doubles as a doubly-linked list node for the active
 * sprites and spawn lists.
 */
public class Sprite {

    // -- Scratch / static tables --------------------------
    static int[] imageIndexes;
    static byte[][] frameRows;
    static byte[][][] clipFrames;
    static byte[][][] animFrames;

    // Sprite templates: [1] sheet, [2] anim state, [3..6] hit box,
    // [7..] default params.
    public static short[][] templates;

    // Shown by the HUD: ammoCount with the ammo text (status flag 18), and the params[8] meter of
    // each sprite in hudItems (status flag 9).
    static int ammoCount;
    static Vector hudItems = new Vector();

    // -- Direction offset tables --------------------------
    static final byte[] dirOffsetsLarge  = { 0,3, 4,3, 0,-3, -4,-3 };
    static final byte[] dirOffsetsSmall  = { 0,1, 2,1, 0,-1, -2,-1 };
    static final byte[] dirOffsetsMedium = { 0,2, 3,2, 0,-2, -3,-2 };

    // -- Per-sprite fields --------------------------------
    byte sheetIndex;
    byte animState;
    byte frameIndex;
    byte frameId;
    boolean animEnded;
    short[] params;
    short[] hitBox;
    short slot;
    short kind;
    short flags;
    short posX;
    short posY;
    byte velX;
    byte velY;
    byte pendingStage;
    byte stage;
    byte heading;
    byte cellRow;
    byte cellCol;
    byte layer;
    short health;

    // -- Linked-list links --------------------------------
    // neighbors[0] = previous, neighbors[1] = next.
    Sprite[] neighbors = new Sprite[2];

    // -- Unit vectors for 8-direction movement ------------
    public static final byte[] dirDx = { 0,1,1,1,0,-1,-1,-1, 0 };
    public static final byte[] dirDy = { -1,-1,0,1,1,1,0,-1, 0 };

    // -----------------------------------------------------

    /**
     * Fills this sprite from level data. Template fields first,
     * then variant properties from the flag bits, then packed
     * tuples.
     */
    public void readSprite(byte[] data, int off, int size,
                           int kindId, int flagBits) {
        // 1. template defaults.
        sheetIndex = (byte)(templates[kindId][1]);
        // Bit 0x40 means the level data carries its own animation state byte. Otherwise the
        // template value is used. Either way, size ends up counting only the bytes still unread.
        if ((flagBits & 0x40) != 0) {
            animState = data[off++];
            size--;
        } else {
            animState = (byte)(templates[kindId][2]);
        }

        // 2. variable fields.
        hitBox = new short[4];
        // Bit 0x20 means four explicit hit-box shorts (8 bytes) come next. Otherwise the box is
        // copied from template columns 3 to 6.
        if ((flagBits & 0x20) != 0) {
            // Each big-endian 16-bit value takes two bytes, high byte first. For example, bytes
            // 0x01 0x2C give 300. The bytes must be consumed in this order because off advances
            // inside the expression.
            hitBox[0] = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
            hitBox[1] = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
            hitBox[2] = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
            hitBox[3] = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
            size -= 8;
        } else {
            hitBox[0] = templates[kindId][3];
            hitBox[1] = templates[kindId][4];
            hitBox[2] = templates[kindId][5];
            hitBox[3] = templates[kindId][6];
        }
        // Position is always present and follows any optional fields, so the reads above must
        // happen first.
        posX = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
        posY = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
        size -= 4;

        // 3. template params + packed overrides.
        int tmplSize = templates[kindId].length - 7;
        params = new short[tmplSize];
        System.arraycopy(templates[kindId], 7, params, 0, tmplSize);

        // The remaining bytes hold 16-bit override tuples. An odd trailing byte is ignored.
        int numPairs = size >> 1;
        for (int i = 0; i < numPairs; i++) {
            short tuple = (short)(((data[off++]&0xFF) << 8) | (data[off++]&0xFF));
            // Tuple layout: bit 15 is the sign, bits 11 to 14 are the param index (0 to 15), and
            // bits 0 to 10 are the magnitude (0 to 2047). For example, 0x9805 gives idx 3 and
            // value -5. An idx at or past params.length throws.
            int idx = (tuple & 0x7800) >> 11;
            params[idx] = (short)((tuple & 0x07FF) >> 0);
            if ((tuple & 0xFFFF8000) != 0) {
                params[idx] = (short) -params[idx];
            }
        }

        // This tests the sprite's own flags, which the caller sets before reading, not the
        // flagBits argument. When bit 0x20 is clear, the hit box is stored relative to the sprite
        // and is shifted into world coordinates here.
        if ((flags & 0x20) == 0) {
            hitBox[0] += posX; hitBox[2] += posX;
            hitBox[1] += posY; hitBox[3] += posY;
        }
        // kind comes from param 0 after the overrides, so level data can change a sprite's
        // behaviour kind.
        kind = params[0];
    }

    /**
     * Builds level object idx from its raw record, as the class its flags and template name:
     * flag 0x1000 a Unit, template column 7 == 1 a Monster, flag 0x100 a Projectiles.
     */
    static Sprite build(int idx) {
        short[] header = GameScreen.objectHeaders[idx];
        Sprite s;
        if ((header[0] & 0x1000) != 0) {
            s = new Unit();
        } else if (templates[header[1]][7] == 1) {
            s = new Monster();
        } else if ((header[0] & 0x100) != 0) {
            s = new Projectiles();
        } else {
            s = new Sprite();
        }
        s.slot = (short)idx;
        s.flags = header[0];
        s.readSprite(GameScreen.objectData, header[3], header[4], header[1], header[2]);
        return s;
    }

    /** Clones this sprite at the given position with the given flags. */
    public Sprite spawnAt(short x, short y, int flagBits, byte state) {
        Sprite dup = new Sprite();
        // Slot -1 marks a runtime clone. init() then skips linking, so callers must link it
        // themselves, as spawnProjectile does.
        dup.slot = -1;
        dup.kind = kind;
        dup.flags = (short)flagBits;
        dup.sheetIndex = sheetIndex;
        dup.animState = animState;
        // setAnim runs before init() restarts the animation from animState. That means the final
        // state is the state passed in here unless the copied animState was negative.
        dup.setAnim(state);
        dup.heading = heading;
        dup.posX = x;
        dup.posY = y;
        dup.velX = velX;
        dup.velY = velY;
        int n = params.length;
        // When params is empty, dup.params stays null, so any later params access on the clone
        // would throw.
        if (n > 0) {
            dup.params = new short[n];
            System.arraycopy(params, 0, dup.params, 0, n);
        }
        dup.hitBox = new short[4];
        // The hit box is copied as is, so it keeps the source's coordinates rather than being
        // re-offset to (x, y).
        System.arraycopy(hitBox, 0, dup.hitBox, 0, 4);
        dup.init();
        return dup;
    }

    /** Post-deserialization initialization for a level sprite. */
    public void init() {
        // Kind 7 draws on layer 0, which sorts ahead of every layer-1 sprite in the active list.
        switch (kind) {
            case 7:  layer = 0; break;
            default: layer = 1; break;
        }
        pendingStage = -1;
        health = 100;
        neighbors[0] = null;
        neighbors[1] = null;

        setAnim(animState);
        refreshCell();

        // Sprites with flag 0x400, or of kind 3 or 5, start in stage 0, the only stage in which
        // triggerAction acts for them.
        if ((flags & 0x400) != 0 || kind == 3 || kind == 5) {
            stage = 0;
        }
        if (slot != -1) {
            linkIntoList();
        }
    }

    /**
     * Triggers an action -- touch interaction or combat damage.
     * touch=true means the unit touched us; touch=false means
     * we were struck by combat.
     */
    public void triggerAction(boolean touch) {
        // Skip if already in a secondary state.
        if (stage != 0 && kind != 0 && kind != 3) return;

        if ((flags & 0x400) != 0) {
            LevelController.needsRedraw = true;
        }

        // Progress bar above the sprite.
        if (touch) {
            GameScreen.barFill = 17;
            GameScreen.barX = posX - GameScreen.cameraX - 10;
            GameScreen.barY = posY - GameScreen.cameraY - 27;
            GameScreen.subState = 2;
        }

        switch (kind) {
        case 3: {
            if (!touch || stage != 0) {
                // Break animation: push away from walls.
                pushOutOfWalls();
                // The push is run twice, so a sprite stuck deep in walls moves up to twice as far.
                pushOutOfWalls();

                // Animation state 8..9 depending on facing.
                int facing;
                // States 0x0A and up are offset by 2 before their low two bits pick the facing.
                // Only bit 1 of that facing survives, so the result is always 8 or 9.
                if (animState >= 0x0A) {
                    facing = animState + 2 & 3;
                } else {
                    facing = animState & 3;
                }
                animState = (byte)(8 + (facing >> 1));

                // Camera pan toward the sprite if off screen.
                if (!LevelController.isOnScreen((int)posX, (int)posY)) {
                    LevelController.savedCameraX = LevelController.cameraX;
                    LevelController.savedCameraY = LevelController.cameraY;
                    LevelController.addCameraTarget(posX, posY);
                    LevelController.addCameraTarget(Unit.head.posX,
                                                     Unit.head.posY);
                }
                // A negative params[7] means no pause and no stage change.
                if (params[7] >= 0) {
                    LevelController.paused = true;
                    stage = -1;
                }
            } else {
                LevelController.scoreBreakdown[0]++;
                LevelController.startTileX--;
                // With flag 0x800 set, the linked sprite is created before event 6 is sent to it.
                if ((flags & 0x800) != 0) {
                    dispatch((byte)1, slot);
                }
                dispatch((byte)6, slot);
                // Moves into the matching "done" variant of the current state, four states further
                // on.
                animState += 4;
                stage = 1;
                GameScreen.selectedItem = 0;
            }
            flags |= 0x08;
            break;
        }
        case 5: {
            if (touch) {
                health = 0;
                LevelController.scoreBreakdown[1]++;
                LevelController.startTileY--;
                animState = 1;
                if ((flags & 0x800) != 0) {
                    dispatch((byte)1, slot);
                }
                dispatch((byte)6, slot);
                GameScreen.selectedItem = 1;
                stage = 1;
            } else {
                stage = -1;
                flags &= ~0x200;
                if (!LevelController.isOnScreen((int)posX, (int)posY)) {
                    LevelController.savedCameraX = LevelController.cameraX;
                    LevelController.savedCameraY = LevelController.cameraY;
                    LevelController.addCameraTarget(posX, posY);
                    LevelController.addCameraTarget(Unit.head.posX,
                                                     Unit.head.posY);
                }
                LevelController.paused = true;
            }
            flags |= 0x08;
            break;
        }
        case 22: {
            if (touch) {
                Unit.moveBudget += 2;
                GameScreen.selectedItem = 2;
                GameScreen.drawHudItem(2, 2, 0);
                GameScreen.subState = 3;
                GameScreen.barFill = -1;
            }
            // This sets every bit from 15 up. Because flags is a short, bit 15 (the sign) is what
            // remains.
            flags |= 0xFFFF8000;
            break;
        }
        case 7: {
            if (!touch) {
                GameScreen.barFill = -1;
                GameScreen.subState = 0;
            }
            GameScreen.playMusic(3, 1);
            dispatch((byte)1, slot);
            dispatch((byte)2, slot);
            // State 0 paints a horizontal strip 8 px wide around the sprite. States 1 and 2 paint
            // a vertical one. Any other state paints nothing.
            if (animState == 0) {
                LevelController.paintTiles((posX - 4) >> 3,
                    (posY - 4) >> 3,
                    (posX + 4) >> 3,
                    (posY - 4) >> 3, params[5]);
            } else if (animState == 1 || animState == 2) {
                LevelController.paintTiles(posX >> 3,
                    (posY - 4) >> 3,
                    posX >> 3,
                    (posY + 4) >> 3, params[5]);
            }
            if (params[3] >= 0) {
                LevelController.savedCameraX = LevelController.cameraX;
                LevelController.savedCameraY = LevelController.cameraY;
                Sprite sp = LevelController.sprites[params[3]];
                LevelController.addCameraTarget(sp.posX, sp.posY);
                // Follows the params[3] chain to queue one camera target per linked sprite. A
                // cycle in the chain would loop forever.
                while (sp.params[3] >= 0) {
                    sp = LevelController.sprites[sp.params[3]];
                    LevelController.addCameraTarget(sp.posX, sp.posY);
                }
                LevelController.addCameraTarget(Unit.head.posX,
                                                 Unit.head.posY);
            }
            stage = 1;
            animState = 3;
            flags |= 0xFFFF8000;
            break;
        }
        default:
            return;
        }
        setAnim(animState);
    }


    /**
     * Forwards event {@code type} to the sprite whose slot is
     * params[type]; type 1 creates that sprite first.
     */
    public void dispatch(byte type, short target) {
        short idx = params[type];
        // A negative link in params means no target for this event type.
        if (idx < 0) return;

        if (type == 1) {
            // Flag 0x4000 suppresses a single creation. It is cleared instead, so the next type-1
            // dispatch builds the sprite.
            if ((flags & 0x4000) == 0) {
                LevelController.sprites[idx] = build(idx);
                // init() already links any sprite whose slot is not -1. The second link call is
                // then a no-op because the node is no longer unlinked.
                LevelController.sprites[idx].init();
                LevelController.sprites[idx].linkIntoList();
                // notify on the new sprite forwards the same event through its own params[type],
                // so creation can chain.
                LevelController.sprites[idx].notify(type, target);
            } else {
                flags &= ~0x4000;
            }
        } else if (type == 6) {  // target is a Monster
            ((Monster)(LevelController.sprites[idx])).handleMessage(type, idx, idx);
        } else {
            LevelController.sprites[idx].notify(type, target);
        }
    }

    /**
     * Receives an event and passes it on; type 2 also sets the
     * high flag bits of this sprite.
     */
    public void notify(byte type, short origin) {
        if (type == 2) {
            // Type-2 events set the sign bit before passing the event on along the chain.
            flags |= 0xFFFF8000;
        }
        dispatch(type, origin);
    }

    /**
     * Advances this sprite one movement step. Velocity is split
     * into per-axis components, each checked for collision.
     */
    public void moveStep() {
        int blocked = 0;
        if (velX != 0) {
            if (velY != 0) {
                // ---- diagonal movement ----
                int probeX = posX + velX +
                    ((velX < 0) ? -2 : 2);
                short startY = posY;
                short startX = posX;
                int probeY = posY + velY +
                    ((velY < 0) ? -2 : 2);

                if (LevelController.tileCost(probeX, startY, true) < 2)
                    posX += velX;
                if (LevelController.tileCost(startX, probeY, true) < 2)
                    posY += velY;
            } else {
                // ---- horizontal movement (2-point) ----
                int xA = posX + velX +
                    ((velX < 0) ? -2 : 2);
                int yA = posY - 2;
                int xB = xA;
                int yB = posY + 2;

                // Two probes sit 2 px either side of the path. The paired -2 and +2 nudges cancel
                // when both are clear, and either one blocked cancels the move.
                if (LevelController.tileCost(xA, yA, true) < 2)
                    posY -= 2; else blocked = 1;
                if (LevelController.tileCost(xB, yB, true) < 2)
                    posY += 2; else blocked = 1;
                if (blocked == 0)
                    posX += velX;
            }
        } else if (velY != 0) {
            // ---- vertical movement (2-point) ----
            int xA = posX - 2;
            int yA = posY + velY +
                ((velY < 0) ? -2 : 2);
            int xB = posX + 2;
            int yB = yA;

            if (LevelController.tileCost(xA, yA, true) < 2)
                posX -= 2; else blocked = 1;
            if (LevelController.tileCost(xB, yB, true) < 2)
                posX += 2; else blocked = 1;
            if (blocked == 0)
                posY += velY;
        }

        // Occupied cells are recomputed from the new position, passing the previous cells in.
        byte[] cells = LevelController.locateNodes(posX, posY, cellRow, cellCol);
        cellRow = cells[0];
        cellCol = cells[1];
    }

    /** Recomputes which grid cells this sprite occupies. */
    public void refreshCell() {
        byte[] cells = LevelController.findNodesAt(posX, posY);
        cellRow = cells[0];
        cellCol = cells[1];
    }

    /**
     * Returns (dir + step) wrapped to 0..7 -- rotate 45 degrees per
     * step (negative = counter-clockwise).
     */
    public static byte wrapDirection(byte dir, int step) {
        // The & 7 keeps negative sums in range. For example, dir 1 with step -2 gives 7.
        dir = (byte)(((int)dir + step) & 7);
        return dir;
    }

    /** Returns true if this sprite is within range px to (x,y). */
    public boolean isWithin(int x, int y, int range) {
        // This checks a square (Chebyshev distance), not a circle. The boundary counts as within.
        if (((posX > x) ? posX - x : x - posX) > range)
            return false;
        if (((posY > y) ? posY - y : y - posY) > range)
            return false;
        return true;
    }

    /**
     * Finds the insertion point in the active-sprite list:
     * returns the node before which this sprite belongs.
     */
    Sprite findInsertPoint() {
        Sprite node = LevelController.activeSprites;
        // The list is ordered by layer, then by y. Ties go after existing nodes, so equal keys
        // keep their insertion order.
        while (node != null &&
               layer >= node.layer &&
               posY >= node.posY) {
            node = node.neighbors[1];
        }
        return node;
    }

    /** Links this sprite into the active-sprite list. */
    public void linkIntoList() {
        if (kind == 2) {
            // Spawn list -- newest first.
            if (neighbors[0] == null && neighbors[1] == null &&
                    this != LevelController.spawnList) {
                neighbors[0] = null;
                neighbors[1] = LevelController.spawnList;
                if (LevelController.spawnList != null)
                    LevelController.spawnList.neighbors[0] = this;
            }
            // The head is reassigned even when the node was already linked. The list stays
            // consistent because the node is already the head in that case.
            LevelController.spawnList = this;
        } else {
            // Active list -- sorted by (layer, posY).
            if (neighbors[0] == null && neighbors[1] == null &&
                    this != LevelController.activeSprites) {
                Sprite n = findInsertPoint();
                // A null insertion point means the sprite belongs at the tail, or starts the list.
                if (n == null) {
                    Sprite last = LevelController.activeSprites;
                    if (last == null) {
                        LevelController.activeSprites = this;
                    } else {
                        while (last.neighbors[1] != null) {
                            last = last.neighbors[1];
                        }
                        last.neighbors[1] = this;
                        neighbors[0] = last;
                    }
                } else {
                    neighbors[0] = n.neighbors[0];
                    neighbors[1] = n;
                    if (n.neighbors[0] != null) {
                        n.neighbors[0].neighbors[1] = this;
                    } else {
                        LevelController.activeSprites = this;
                    }
                    n.neighbors[0] = this;
                }
            }
        }
    }

    /** Removes this sprite from its linked list. */
    public void unlink() {
        Sprite prev = neighbors[0];
        Sprite next = neighbors[1];
        neighbors[0] = null;
        neighbors[1] = null;
        if (next != null) next.neighbors[0] = prev;
        if (prev != null) {
            prev.neighbors[1] = next;
        } else {
            // With no predecessor the node was a head, so the list chosen by kind gets the new
            // head.
            if (kind == 2) LevelController.spawnList = next;
            else LevelController.activeSprites = next;
        }
    }

    /** Returns true if health > 0. */
    public boolean isAlive() {
        return (health > 0);
    }

    /**
     * Deducts health on impact. Kinds 3 and 5 trigger their
     * action when health runs out; kind 5 also spawns a projectile.
     */
    public void takeDamage(Sprite attacker, int dmg) {
        // Damage with bit 0x400 set is ignored entirely.
        if ((dmg & 0x0400) != 0) return;

        switch (kind) {
        case 3: {
            LevelController.addEvent(posX, (short)(posY - 20));
            health -= dmg;
            if (health <= 0) triggerAction(false);
            return;
        }
        case 5: {
            // Kind 5 takes 32 times the damage. For example, dmg 3 removes 96 of the starting 100
            // health.
            health -= (short)(dmg << 5);
            if (health <= 0) {
                triggerAction(false);
                Sprite proj = spawnProjectile(heading, posX, posY, kind,
                    (byte)2, true);
                proj.params[6] = kind;
            }
            return;
        }
        default: {
            break;
        }
        }

        // Kinds 3 and 5 return above, so a hit is taken once and this pass is not reached.
        if (health > 0) {
            if (kind == 3) {
                LevelController.addEvent(posX, (short)(posY - 20));
                health -= dmg;
                if (health <= 0) triggerAction(false);
            } else if (kind == 5) {
                health -= (short)(dmg << 5);
                if (health <= 0) {
                    triggerAction(false);
                    Sprite proj = spawnProjectile(heading, posX, posY, kind,
                        (byte)2, true);
                    proj.stage = -1;
                    proj.params[6] = -1;
                }
            }
        }
    }

    /**
     * Spawns a projectile from template {@code template}. direct=true
     * places it at this sprite's position; direct=false aims it
     * toward (targetX, targetY).
     */
    public Sprite spawnProjectile(byte dir, short targetX, short targetY,
                                  short param, byte template,
                                  boolean direct) {
        GameScreen.playMusic(6, 1);
        Sprite proj;
        if (direct) {
            // The 520 passed as flags is 0x208, which sets bit 0x200 and bit 0x08. Template 3 clears
            // bit 0x200 below.
            proj = LevelController.spriteArray[template].spawnAt(posX, posY, 520, (byte)1);
            proj.stage = -1;
        } else {
            proj = LevelController.spriteArray[template].spawnAt(posX, (short)(posY - 19),
                                              520, (byte)1);
            byte aim;
            // The aim is the heading turned 90 degrees: counter-clockwise for headings 1 to 4,
            // clockwise otherwise.
            if (dir <= 4 && dir != 0) aim = wrapDirection(dir, -2);
            else aim = wrapDirection(dir, 2);
            // Stage is also the divisor for the flight time: 8 steps when the target is farther
            // than 80 px, 6 when nearer. For example, a 48 px gap at stage 6 gives a base speed of
            // 8, plus an aim bias of 4 px per unit.
            if (!isWithin(targetX, targetY, 80)) {
                proj.stage = 8;
            } else {
                proj.stage = 6;
            }
            proj.velX = (byte)((targetX - proj.posX) / proj.stage
                               + (dirDx[aim] << 2));
            proj.velY = (byte)((targetY - proj.posY) / proj.stage
                               + (dirDy[aim] << 2));
            proj.heading = dir;
        }
        proj.params[6] = param;
        if (template == 3) {
            proj.flags &= ~0x200;
        }
        proj.linkIntoList();
        return proj;
    }

    /**
     * Sets the animation state and restarts it at frame 0
     * (unless animState < 0).
     */
    public void setAnim(byte state) {
        // A negative current state locks the animation, and new states are ignored.
        if (animState < 0) return;
        animEnded = false;
        animState = state;
        frameIndex = 0;
        frameId = animFrames[sheetIndex][animState][frameIndex];
    }

    /**
     * Sets the animation state from a base state and an offset;
     * restarts the animation if the state changed.
     */
    public void advanceAnim(byte baseState, byte facing) {
        byte prev = animState;
        // If baseState has bit 7 set, its low 7 bits are the base and only half of facing is added.
        if ((baseState & ~0x7F) != 0) {
            animState = (byte)((baseState & 0x7F) + ((int)facing >> 1));
        } else {
            animState = (byte)((((int)baseState) + ((int)facing)) << 0);
        }
        if (prev != animState) setAnim(animState);
    }

    /** Per-frame update for level sprites. */
    public void update() {
        stepFrame();
        switch (kind) {
        case 3:
        case 5:
            if (animEnded) {
                // Animation complete -- clear flags.
                flags &= ~0x08;
                flags &= ~0x0410;
            }
            break;
        case 11: {
            if (Unit.head == null) return;
            if ((flags & 0x0410) != 0) {
                if (LevelController.containsPoint(hitBox, Unit.head.posX,
                                                   Unit.head.posY)) {
                    dispatch((byte)1, slot);
                    dispatch((byte)6, slot);
                    if (params[2] >= 0) {
                        LevelController.sprites[params[2]].triggerAction(false);
                    }
                    if ((flags & 0x0400) != 0) {
                        stage = 1;
                        LevelController.needsRedraw = true;
                        flags &= ~0x0400;
                    }
                    if (params[3] >= 0) {
                        LevelController.savedCameraX = LevelController.cameraX;
                        LevelController.savedCameraY = LevelController.cameraY;
                        Sprite sp = LevelController.sprites[params[3]];
                        LevelController.addCameraTarget(sp.posX, sp.posY);
                        while (sp.params[3] >= 0) {
                            sp = LevelController.sprites[sp.params[3]];
                            LevelController.addCameraTarget(sp.posX, sp.posY);
                        }
                        LevelController.addCameraTarget(Unit.head.posX,
                                                         Unit.head.posY);
                    }
                    flags |= 0xFFFF8000;
                }
            }
            break;
        }
        case 15: {
            if (animState == 0) {
                if (animEnded) {
                    flags |= 0xFFFF8000;
                    GameScreen.flashing = false;
                }
                return;
            }
            int mode = params[1];
            if (mode == 2 || mode == 3) {
                // Stage counts down once per frame. The first sprite to expire claims the single
                // removedSprite slot, and later ones just stop.
                if (--stage < 0) {
                    // Countdown expired -- stop and take the free slot.
                    velX = 0; velY = 0;
                    if (LevelController.removedSprite == null) {
                        setAnim((byte)(0));
                        LevelController.removedSprite = this;
                        if (mode == 3) GameScreen.flashing = true;
                    }
                } else {
                    byte aim = heading;
                    if (aim <= 4 && aim != 0) aim = wrapDirection(aim, -2);
                    else aim = wrapDirection(aim, 2);
                    // Subtracting the perpendicular unit each frame bends the path into a curve.
                    velX -= dirDx[aim];
                    velY -= dirDy[aim];
                }
            }
            break;
        }
        }
        if (velX != 0 || velY != 0) {
            posX += velX;
            posY += velY;
        }
    }

    /** Cycles the animation frame to the next entry. */
    public void stepFrame() {
        if (frameId < 0) return;
        frameIndex++;
        // Wraps to frame 0 and latches animEnded, which stays true until setAnim is called again.
        if (frameIndex >= animFrames[sheetIndex][animState].length) {
            frameIndex = 0;
            animEnded = true;
        }
        frameId = animFrames[sheetIndex][animState][frameIndex];
    }

    /** Draws this sprite on screen. */
    public void draw(Graphics g) {
        if (kind == 5) {
            // Extra frame step for kind 5.
            stepFrame();
        }
        GameScreen.drawSprite(g, this);

        if (kind == 15 && animState == 0) {
            // Expanding red circle in mode 2.
            if (params[1] == 2) {
                // The clip covers a 128x104 play area.
                g.setClip(0, 0, 128, 104);
                g.setColor(0xFF0000);
                // The radius grows 10 px per frame of the animation.
                int r = frameIndex * 10;
                if (r > 0) {
                    g.drawArc(posX - LevelController.cameraX - r,
                                     posY - LevelController.cameraY - r,
                                     r << 1, r << 1, 0, 360);
                }
            }
        } else if (kind == 3 && stage == 0 &&
                   health < 100 && health > 0 && animState < 4) {
            GameScreen.drawProgressBar(g,
                posY - GameScreen.cameraY - 24,
                posX - GameScreen.cameraX - 15,
                health, false);
        }
    }

    /** Nudges this sprite out of adjacent blocked tiles. */
    void pushOutOfWalls() {
        int sx = 0, sy = 0;
        // Only even directions are checked, which are the four orthogonal ones. Each blocked tile
        // at 8 px and 16 px adds 2 px of push-back away from it.
        for (int d = 0; d < 7; d += 2) {
            int probeDx = ((int)(dirDx[d])) * 8;
            int probeDy = ((int)(dirDy[d])) * 8;
            if (LevelController.tileCost(posX + probeDx, posY + probeDy, true) > 0) {
                sx += (int)(dirDx[d]) + (int)(dirDx[d]);
                sy += (int)(dirDy[d]) + (int)(dirDy[d]);
            }
            if (LevelController.tileCost(posX + probeDx + probeDx, posY + probeDy + probeDy, true) > 0) {
                sx += (int)(dirDx[d]) + (int)(dirDx[d]);
                sy += (int)(dirDy[d]) + (int)(dirDy[d]);
            }
        }
        posX -= sx;
        posY -= sy;
    }
}
