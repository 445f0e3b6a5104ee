/*
 * Runs a squad of player units kept in a doubly linked chain, together with one shared cursor
 * actor (playerActor) that the player steers. Most state is static and shared by every unit: play
 * state, attack mode, aim point, ammo pools, cooldown and the current selection. The head unit's
 * update reads input through handlePlayerInput each frame. confirmAction and beginAiming then pick
 * an aim point and put every unit into pathState 1, so the head walks there while the others trail
 * their predecessor. When the head arrives, computePaths spreads the followers around a gathering
 * point (pathState 2). The head then waits at pathState 3 and acts on the selected target. The
 * first spawn after startup must have resetPending set, because appending walks from headUnit.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    static boolean dragging;
    static Actor selectedUnit;
    static boolean playerInitialized;

    /**
     * Links of the unit chain; headUnit is its first element and has no prevUnit.
     */
    Player2 nextUnit;
    Player2 prevUnit;
    static Player2 headUnit;
    /**
     * Index into slotFlags and the HUD slot row; it is -1 until spawn assigns it. slotFlags has
     * four entries, so spawn relies on at most four units being spawned after a reset.
     */
    byte slot;
    /**
     * spawnCount only grows until the next reset and gives each unit its slot; unitCount drops
     * when a unit dies, and computePaths uses it for spacing.
     */
    static byte spawnCount;
    static byte unitCount;
    /**
     * Two shared ammo pools. useAmmo spends ammoA for type 2 and ammoB for type 3, and spawn caps
     * ammoA at 9.
     */
    static byte ammoA;
    static byte ammoB;
    /**
     * Child actor drawn over the unit and moved to its position after each offset step; render
     * draws it only while health is positive.
     */
    Actor sprite;
    /**
     * Units start at 200 health. The HUD receives the health shifted into the upper 16 bits plus
     * 200 in the lower bits.
     */
    short health = 200;
    short attackPower;
    /**
     * 1 means heading for the aim point or trailing prevUnit, 2 means walking to this unit's own
     * path target, and 3 means arrived.
     */
    byte pathState;
    /**
     * Holds the target x and y, followed by the two bounds bytes that computeBounds produces for
     * that target.
     */
    short[] path = new short[4];

    /**
     * Frames the head waits at pathState 3 before it acts on selectedUnit. beginAiming resets the
     * countdown to 0, and update sets it to 10 when flag bit 64 is seen.
     */
    public static short attackWindow;
    public static short attackCountdown;

    /**
     * Set on every unit at once by setAllFlags to the aiming kind; update reads bits 64, 8 and 4
     * on the head.
     */
    int flags;

    /**
     * Aim point and facing shared by all units. beginAiming sets them, computePaths overwrites
     * them with the gathering point, and aimBounds caches computeBounds for that point.
     */
    private static int aimX;
    private static int aimY;
    private static byte aimDir;
    private static byte[] aimBounds = new byte[2];

    /**
     * Every entry is set to 65535 on reset, then to the unit's id on spawn; bit 2048 is ORed in
     * when that unit dies.
     */
    static short[] slotFlags = new short[4];
    static boolean resetPending;
    /**
     * playerActor is the cursor moved by input, and currentTarget is read here as the actor under
     * it. The marker's animation field serves as a countdown that handlePlayerInput increments.
     */
    static Actor playerActor;
    static Actor currentTarget;
    static Actor marker;
    static byte playState;
    /**
     * Per-axis acceleration of the cursor. It grows by 2 per held frame up to 10 and is added to
     * the base step of 5, so a held axis moves 7, 9 and so on up to 15 px per frame.
     */
    static byte velocityX;
    static byte velocityY;
    /**
     * One-frame switch that skips velocity handling; handlePlayerInput clears it after use.
     */
    static boolean skipMotion = false;
    private static short wobbleX;
    private static short wobbleY;
    /**
     * Recomputed each frame by handlePlayerInput and read in update, so a request holds only for
     * the frame that raised it.
     */
    static boolean attackRequested;
    /**
     * Set to 5 when an attack is requested and counted down by unit updates otherwise. beginAiming
     * refuses while it is positive, and any cursor movement zeroes it.
     */
    static byte cooldown;
    /**
     * Chooses the damage rule in attackTarget and the cursor animation in selectAnimation; state 1
     * forces it to 4.
     */
    static byte mode;

    /**
     * Maps target types 7, 5 and 3 to aiming kinds 67, 81 and 97, and any other type or null to 1.
     * All three non-1 kinds have bit 64 set (67 = 64+2+1), so the head later starts the 10-frame
     * attack window. Kind 1 lacks that bit, so the countdown runs out on the first frame at
     * pathState 3.
     */
    private static int actionCode(Actor target) {
        if (target != null) {
            switch (target.type) {
                case 7:
                    return 67;
                case 5:
                    return 81;
                case 3:
                    return 97;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * Returns false while cooldown is positive. Kind 1 aims at the given point, and any other kind
     * aims at a spot 32 px out from the target along its attribute-7 direction. Either way the
     * point must be reachable by the head, which traceMove signals by not returning -1. On success
     * every unit gets the kind as flags and pathState 1.
     */
    public static final boolean beginAiming(int kind, Actor target, int x, int y) {
        if (cooldown > 0) {
            return false;
        }

        if (kind == 1) {
            byte[] bounds = GameWorld.computeBounds(x, y, -1, -1);
            if (GameWorld.traceMove(headUnit, x, y, bounds[0], bounds[1], true) == (byte) -1) {
                MainCanvas.setNotification((short) 0, (byte) 1, 0);
                return false;
            }
            aimX = x;
            aimY = y;
            aimDir = headUnit.direction;
        } else {
            if (target == null) {
                return false;
            }
            aimDir = (byte) target.attributes[7];
            // A target other than type 7 cannot be aimed at again while it is already the
            // selection.
            if (target.type != 7 && target == selectedUnit) {
                return false;
            }

            // For example, a target at (100,100) whose direction has DIR_DX 1 and DIR_DY 0 gives
            // an aim point of (132,100).
            aimX = target.posX + Actor.DIR_DX[aimDir] * 32;
            aimY = target.posY + Actor.DIR_DY[aimDir] * 32;

            if (target.type == 7 && aimDir == 0) {
                aimY -= 32;
            }

            byte[] bounds = GameWorld.computeBounds(aimX, aimY, -1, -1);
            if (GameWorld.traceMove(headUnit, aimX, aimY, bounds[0], bounds[1], false) == (byte) -1) {
                MainCanvas.setNotification((short) 0, (byte) 1, 0);
                return false;
            }

            // Face back towards the target from the approach point
            aimDir = Actor.rotateDir(aimDir, 4);
        }

        // isDragging true moves or creates the marker at the cursor. Passing the cursor's own
        // animation as the idle value leaves it unchanged when there is no target.
        selectAnimation(target, true, playerActor.animation);
        selectedUnit = target;
        attackCountdown = 0;
        // Putting every unit into pathState 1 makes the head walk to the aim point and each
        // follower chase its prevUnit.
        setAllFlags(kind, (byte) 1);

        // Bounds are recomputed from the final aim point, after the type-7 shift has been applied.
        byte[] bounds = GameWorld.computeBounds(aimX, aimY, -1, -1);
        aimBounds[0] = bounds[0];
        aimBounds[1] = bounds[1];
        return true;
    }

    public final void initialize() {
        // slot is set to -1 before super.initialize, so an initialized unit shows as unassigned
        // until spawn.
        slot = -1;
        super.initialize();
        // The overlay sprite is spawned at the unit's position through the world spawner's base
        // animation.
        this.sprite = GameWorld.spawner.spawnChild(super.posX, super.posY, 0, GameWorld.spawner.baseAnimation);
        this.sprite.animation = 0;
        this.sprite.setAnimation(this.sprite.animation, this.direction);
    }

    public final void spawn() {
        // Clears the low three bits of baseAnimation, so a base animation of 13 gives 8.
        this.animation = (byte) (this.baseAnimation & -8);
        this.direction = GameWorld.directionOf(Player2.playerActor.posX - super.posX, Player2.playerActor.posY - super.posY);
        this.setAnimation(this.animation, this.direction);

        // The first unit after a reset becomes the head, and all shared squad, cursor and ammo
        // state is cleared. The cursor is placed on the head and respawned with animation 6.
        if (Player2.resetPending) {
            Player2.resetPending = false;
            Player2.headUnit = this;
            Player2.selectedUnit = null;
            this.nextUnit = null;
            this.prevUnit = null;
            Player2.slotFlags[3] = (short) 65535;
            Player2.slotFlags[2] = (short) 65535;
            Player2.slotFlags[1] = (short) 65535;
            Player2.slotFlags[0] = (short) 65535;
            Player2.playerActor.animation = 6;
            Player2.playerActor.applyAnimation(Player2.playerActor.animation);
            Player2.playerActor.posX = Player2.headUnit.posX;
            Player2.playerActor.posY = Player2.headUnit.posY;
            Player2.playerActor.spawn();
            Player2.velocityX = 0;
            Player2.velocityY = 0;
            Player2.playState = 0;
            Player2.playerInitialized = true;
            Player2.currentTarget = null;
            Player2.marker = null;
            Player2.attackRequested = false;
            Player2.dragging = false;
            Player2.ammoA = 0;
            Player2.ammoB = 0;
            Player2.unitCount = 0;
            Player2.spawnCount = 0;
            MainCanvas.drawHudSlot(0, 0, 0);
        } else {
            // Append to the end of the unit chain
            Player2 current = Player2.headUnit;
            while (current.nextUnit != null) {
                current = current.nextUnit;
            }
            current.nextUnit = this;
            this.prevUnit = current;
            this.nextUnit = null;
        }

        // A unit takes the spawn count before it is incremented, so the first unit after a reset
        // gets slot 0.
        this.slot = Player2.spawnCount;
        Player2.slotFlags[this.slot] = this.unitId;
        Player2.spawnCount = (byte) (Player2.spawnCount + 1);
        Player2.unitCount = (byte) (Player2.unitCount + 1);

        // Each spawn adds 4 and 2 ammo when mirrored, otherwise 2 and 1. Only ammoA is clamped, to
        // 9.
        if (GameWorld.mirrored) {
            Player2.ammoA = (byte) (Player2.ammoA + 4);
            Player2.ammoB = (byte) (Player2.ammoB + 2);
        } else {
            Player2.ammoA = (byte) (Player2.ammoA + 2);
            Player2.ammoB = (byte) (Player2.ammoB + 1);
        }

        if (Player2.ammoA > 9) {
            Player2.ammoA = 9;
        }

        this.attackPower = GameWorld.levelDefs[0].attributes[2];

        MainCanvas.drawHudSlot(2, 2, Player2.ammoA);
        MainCanvas.drawHudSlot(2, 3, Player2.ammoB);
        // With full health the HUD value is 200*65536 + 200 = 13107400.
        MainCanvas.drawHudSlot(3, this.slot, (this.health << 16) + 200);
    }

    /**
     * When this is the last remaining head, the links are left as they are, so the chain is never
     * emptied. Otherwise the head passes to the next unit and the neighbours are linked across
     * this one.
     */
    public final void remove() {
        super.spawn();
        if (this == Player2.headUnit) {
            if (Player2.headUnit.nextUnit == null) {
                return;
            }
            Player2.headUnit = Player2.headUnit.nextUnit;
        }
        if (this.nextUnit != null) {
            this.nextUnit.prevUnit = this.prevUnit;
        }
        if (this.prevUnit != null) {
            this.prevUnit.nextUnit = this.nextUnit;
        }
    }

    /**
     * Does nothing while this unit is already playing animation 16. The low two bits of the frame
     * counter give a 0..3 phase that modes 1 and 2 use to gate damage.
     */
    private void attackTarget(Actor target) {
        if (target == null || this.animation == 16) {
            return;
        }

        short power = this.attackPower;
        int phase = MainCanvas.frameCounter & 3;

        // Mode 0 only shows notification 0 and deals no damage.
        if (Player2.mode == 0) {
            MainCanvas.setNotification((short) 0, (byte) 1, 0);
            return;
        } else if (Player2.mode == 4) {
            if (this != Player2.headUnit) {
                return;
            }
            power = 612;
            this.nextAnimation = 32;
            MainCanvas.setNotification((short) 3, (byte) 1, 0);
        } else {
            this.nextAnimation = 16;
            MainCanvas.playSound(7, 1);
        }

        // Mode 1 hits only on one frame in four (phase 0), and mode 2 only on the other three.
        // Mode 3 always hits for 356. On a gated frame takeDamage still runs, with 0.
        if (Player2.mode == 1 && phase != 0) {
            power = 0;
        } else if (Player2.mode == 2 && phase == 0) {
            power = 0;
        } else if (Player2.mode == 3) {
            power = 356;
            MainCanvas.setNotification((short) 4, (byte) 1, 0);
        }

        if (power > 0 && target != null) {
            GameWorld.spawnPopup(target.posX, (short) (target.posY - 16));
        }

        target.takeDamage(this, power);
    }

    /**
     * Skips the hit when this unit is already dead or when isUnlimited(0) holds, and only resyncs
     * the sprite. For example, 200 health hit for 150 leaves 50 and sends (50<<16)+200 to the HUD.
     * A hit for 356 reaches -156, which is clamped to 0, and the unit dies.
     */
    public final void takeDamage(Actor attacker, int amount) {
        if (this.health <= 0 || GameWorld.isUnlimited(0)) {
            this.sprite.posX = super.posX;
            this.sprite.posY = super.posY;
            return;
        }

        this.health -= amount;

        if (this.health <= 0) {
            // On death the slot is marked with bit 2048 and animation -80 is queued; update runs
            // the dying sequence from it. The unit is then unlinked, so setAllFlags and
            // computePaths no longer reach it.
            Player2.slotFlags[this.slot] |= 2048;
            this.health = 0;
            this.nextAnimation = -80;
            Player2.unitCount--;
            this.remove();
            MainCanvas.setNotification((short) 2, (byte) 1, 0);
            MainCanvas.drawHudSlot(3, this.slot, (this.health << 16) + 200);
        } else {
            this.nextAnimation = 40;
            GameWorld.spawnPopup(super.posX, (short) (super.posY - 16));
            MainCanvas.drawHudSlot(1, this.slot, (this.health << 16) + 200);
        }

        GameWorld.addEvent(1, 3);
    }

    public final boolean isAlive() {
        return this.health > 0;
    }

    /**
     * Only the head's update calls this, and only once playerInitialized is set. It moves the
     * cursor, advances the play state machine and recentres the view.
     */
    public static final void handlePlayerInput() {
        playerActor.tick();

        if (Player2.marker != null) {
            Player2.marker.tick();
            // The marker lives while its counter is below -1. Started at -60 it survives 59
            // frames, and at -3 it survives just two.
            if (++Player2.marker.animation >= -1) {
                Player2.marker = null;
            }
        }

        int deltaX = 0;
        int deltaY = 0;

        // For each axis the later key test overrides the earlier one, so holding both directions
        // leaves a step of +5.
        if (MainCanvas.isKeyHeld(260, false)) {
            deltaX = -5;
            if (Player2.velocityX > -10) {
                Player2.velocityX = (byte) (Player2.velocityX - 2);
            }
        }
        if (MainCanvas.isKeyHeld(1032, false)) {
            deltaX = 5;
            if (Player2.velocityX < 10) {
                Player2.velocityX = (byte) (Player2.velocityX + 2);
            }
        }

        if (MainCanvas.isKeyHeld(65, false)) {
            deltaY = -5;
            if (Player2.velocityY > -10) {
                Player2.velocityY = (byte) (Player2.velocityY - 2);
            }
        }
        if (MainCanvas.isKeyHeld(4098, false)) {
            deltaY = 5;
            if (Player2.velocityY < 10) {
                Player2.velocityY = (byte) (Player2.velocityY + 2);
            }
        }

        // An idle axis drops its velocity to 0, so acceleration starts again from -7 or 7 on the
        // next press.
        if (!Player2.skipMotion) {
            if (deltaX == 0) {
                Player2.velocityX = 0;
            } else {
                deltaX += Player2.velocityX;
            }

            if (deltaY == 0) {
                Player2.velocityY = 0;
            } else {
                deltaY += Player2.velocityY;
            }
        } else {
            Player2.skipMotion = false;
        }

        if (deltaX == 0 && deltaY == 0) {
            // Oscillate the cursor while idle in state 2
            if (Player2.playState == 2) {
                wobbleX = (short) (wobbleX + 1);
                if (wobbleX <= 0) {
                    deltaX = -1;
                } else {
                    deltaX = 1;
                    if (wobbleX > 8) {
                        wobbleX = -8;
                    }
                }

                wobbleY = (short) (wobbleY + 1);
                if (wobbleY <= 0) {
                    deltaY = -1;
                } else {
                    deltaY = 1;
                    if (wobbleY > 8) {
                        wobbleY = -8;
                    }
                }
            }
        } else {
            Player2.cooldown = 0;
        }

        int targetX = deltaX + Player2.playerActor.posX;
        int targetY = deltaY + Player2.playerActor.posY;

        // A blocked target cell leaves the cursor where it is. If the cursor already sits on a
        // blocked cell, it is pulled back inside a 176 by 186 px rectangle from boundsLeft and
        // boundsTop.
        if (!GameWorld.isFree(GameWorld.grid, targetX, targetY)) {
            if (!GameWorld.isFree(GameWorld.grid, Player2.playerActor.posX, Player2.playerActor.posY)) {
                if (Player2.playerActor.posX < GameWorld.boundsLeft) {
                    Player2.playerActor.posX = GameWorld.boundsLeft;
                } else if (Player2.playerActor.posX > GameWorld.boundsLeft + 176) {
                    Player2.playerActor.posX = (short) (GameWorld.boundsLeft + 176);
                }

                if (Player2.playerActor.posY < GameWorld.boundsTop) {
                    Player2.playerActor.posY = GameWorld.boundsTop;
                } else if (Player2.playerActor.posY > GameWorld.boundsTop + 186) {
                    Player2.playerActor.posY = (short) (GameWorld.boundsTop + 186);
                }
            }
        } else if (Player2.playState != 2 || (Player2.headUnit.isWithinRange(targetX, targetY, 350)
                && !GameWorld.isLineBlocked(Player2.headUnit.posX, Player2.headUnit.posY, targetX, targetY, 6, 55, Actor.blockMask))) {
            Player2.playerActor.posX = (short) targetX;
            Player2.playerActor.posY = (short) targetY;
        }

        // Only a type-1 actor under the cursor counts as something to attack directly.
        boolean hasNearbyActor = Player2.currentTarget != null && Player2.currentTarget.type == 1;
        Player2.attackRequested = false;

        switch (Player2.playState) {
            case 0:
                // From state 0, key 16 enters state 1 unless the world is cancelled. Key 16384
                // enters state 2 and lends the head +200 attack power, which is taken back when
                // state 2 ends. Holding 262656 either requests an attack or calls confirmAction.
                selectAnimation(Player2.currentTarget, false, (byte) 6);
                if (MainCanvas.isKeyHeld(16, true)) {
                    if (GameWorld.cancelled) {
                        MainCanvas.setNotification((short) 0, (byte) 1, 0);
                    } else {
                        Player2.playerActor.animation = 9;
                        Player2.playState = 1;
                    }
                } else if (MainCanvas.isKeyHeld(16384, true)) {
                    Player2.playerActor.animation = 11;
                    Player2.playState = 2;
                    GameWorld.addEvent(1, 6);
                    wobbleY = -4;
                    wobbleX = 0;
                    Player2.headUnit.attackPower = (short) (Player2.headUnit.attackPower + 200);
                } else if (MainCanvas.isKeyHeld(262656, false)) {
                    if (hasNearbyActor) {
                        Player2.attackRequested = true;
                    } else {
                        MainCanvas.isKeyHeld(262656, true);
                        confirmAction();
                    }
                }
                break;

            case 1:
                // State 1 always forces mode 4. Without mirroring it is left by key 16 or by
                // cancellation; with mirroring key 16384 moves to state 2 instead.
                Player2.mode = 4;
                selectAnimation(Player2.currentTarget, false, (byte) 9);
                if (!GameWorld.mirrored && (MainCanvas.isKeyHeld(16, true) || GameWorld.cancelled)) {
                    Player2.playState = 0;
                    Player2.dragging = false;
                } else if (GameWorld.mirrored && MainCanvas.isKeyHeld(16384, true)) {
                    Player2.playerActor.animation = 11;
                    Player2.playState = 2;
                    GameWorld.addEvent(1, 6);
                    wobbleY = -4;
                    wobbleX = 0;
                    Player2.headUnit.attackPower = (short) (Player2.headUnit.attackPower + 200);
                } else if (hasNearbyActor) {
                    Player2.playerActor.animation = 12;
                    // beginAiming is asked only when the key test succeeds. Its kind-1 branch aims
                    // at the target's position, and dragging starts only if that point is
                    // reachable.
                    if (MainCanvas.isKeyHeld(262656, true)
                            && beginAiming(1, Player2.currentTarget, Player2.currentTarget.posX, Player2.currentTarget.posY)) {
                        Player2.selectedUnit = Player2.currentTarget;
                        Player2.dragging = true;
                    }
                } else if (MainCanvas.isKeyHeld(262656, true)) {
                    confirmAction();
                }

                // Dragging ends, back to state 0, once the selection is gone, dead or no longer
                // type 1. Otherwise the marker is pinned on it with counter -3, which the
                // per-frame increment never lets reach -1.
                if (Player2.dragging) {
                    if (Player2.selectedUnit == null || !Player2.selectedUnit.isAlive() || Player2.selectedUnit.type != 1) {
                        Player2.dragging = false;
                        Player2.playState = 0;
                    } else {
                        Player2.marker.posX = Player2.selectedUnit.posX;
                        Player2.marker.posY = Player2.selectedUnit.posY;
                        Player2.marker.animation = -3;
                    }
                }
                break;

            case 2:
                Player2.playerActor.animation = 11;
                // Key 16384 leaves state 2. The cursor snaps back to the head, the view is
                // refreshed, and the lent 200 attack power is removed.
                if (MainCanvas.isKeyHeld(16384, true)) {
                    Player2.playerActor.posX = Player2.headUnit.posX;
                    Player2.playerActor.posY = Player2.headUnit.posY;
                    GameWorld.revealArea(Player2.playerActor.posX, Player2.playerActor.posY, 1, 2);
                    GameWorld.refresh();
                    MainCanvas.needsTileRefresh = true;
                    GameWorld.addEvent(0, 6);
                    Player2.headUnit.attackPower = (short) (Player2.headUnit.attackPower - 200);

                    if (GameWorld.mirrored) {
                        Player2.playState = 1;
                        Player2.playerActor.animation = 9;
                    } else {
                        Player2.playerActor.animation = 6;
                        Player2.playState = 0;
                    }
                } else if (hasNearbyActor) {
                    selectAnimation(Player2.currentTarget, false, (byte) 11);
                    if (MainCanvas.isKeyHeld(262656, false)) {
                        Player2.attackRequested = true;
                    }
                }
                break;
        }

        // The cursor's animation is reapplied only when it differs from its base animation.
        if (Player2.playerActor.animation != Player2.playerActor.baseAnimation) {
            Player2.playerActor.applyAnimation(Player2.playerActor.animation);
        }

        if (Player2.playState == 2) {
            GameWorld.revealArea(Player2.playerActor.posX, Player2.playerActor.posY, 1, 2);
        } else if (GameWorld.followCamera) {
            // Center the view between the lead unit and the cursor
            if (Player2.headUnit.posY > ((Player2.headUnit.posY + Player2.playerActor.posY) >> 1) - 93 + 35) {
                GameWorld.revealArea((Player2.headUnit.posX + Player2.playerActor.posX) >> 1, (Player2.headUnit.posY + Player2.playerActor.posY) >> 1, 3, 2);
            } else {
                GameWorld.revealArea((Player2.headUnit.posX + Player2.playerActor.posX) >> 1, Player2.headUnit.posY - 35 + 93, 3, 2);
            }
        }
    }

    /**
     * A type-7 target either aims at it, when both pools are empty, or switches the world to state
     * 1 with a HUD sprite showing which pools hold ammo. A type-7 target lacking actor flag 16
     * only shows notification 24. Any other target, or none, aims through actionCode, and a null
     * target aims at the cursor point with kind 1.
     */
    public static final void confirmAction() {
        if (Player2.currentTarget != null && Player2.currentTarget.type == 7) {
            if (Player2.cooldown > 0) {
                MainCanvas.isKeyHeld(262656, true);
            } else if ((Player2.currentTarget.actorFlags & 16) == 0) {
                MainCanvas.setNotification((short) 24, (byte) 1, 0);
            } else if (Player2.ammoA == 0 && Player2.ammoB == 0) {
                beginAiming(actionCode(Player2.currentTarget), Player2.currentTarget,
                        Player2.playerActor.posX, Player2.playerActor.posY);
            } else {
                GameWorld.setState((byte) 1, -1);
                GameWorld.addEvent(1, 12);
                int totalAmmo = Player2.ammoA + Player2.ammoB;
                Actor hudSprite = GameWorld.hudSprite;
                // The total equals one pool only when the other is 0. So ammoA 3 with ammoB 0
                // selects animation 9, only ammoB selects 5, and both pools selects 0.
                if (totalAmmo == Player2.ammoA) {
                    hudSprite.animation = 9;
                } else if (totalAmmo == Player2.ammoB) {
                    hudSprite.animation = 5;
                } else {
                    hudSprite.animation = 0;
                }
                hudSprite.applyAnimation(GameWorld.hudSprite.animation);
            }
        } else {
            beginAiming(actionCode(Player2.currentTarget), Player2.currentTarget,
                    Player2.playerActor.posX, Player2.playerActor.posY);
        }
    }

    /**
     * Picks the cursor animation from the target and mode. markerType -1 means no marker. Target
     * types not listed leave the animation unchanged.
     */
    public static final void selectAnimation(Actor target, boolean isDragging, byte idleAnim) {
        int markerType = -1;

        if (target == null) {
            if (isDragging) {
                markerType = 7;
            } else {
                Player2.playerActor.animation = idleAnim;
            }
        } else if (target.type == 1) {
            switch (Player2.mode) {
                case 1:
                    Player2.playerActor.animation = 10;
                    break;
                case 2:
                    Player2.playerActor.animation = 2;
                    break;
                case 3:
                    Player2.playerActor.animation = 3;
                    break;
                case 4:
                    Player2.playerActor.animation = 9;
                    markerType = 12;
                    break;
                default:
                    Player2.playerActor.animation = 13;
                    break;
            }
        } else {
            switch (target.type) {
                case 3:
                    Player2.playerActor.animation = 8;
                    break;
                case 5:
                    Player2.playerActor.animation = 4;
                    markerType = 5;
                    break;
                case 7:
                    Player2.playerActor.animation = 0;
                    markerType = 1;
                    break;
                case 22:
                    Player2.playerActor.animation = 14;
                    break;
                case 24:
                    Player2.playerActor.animation = 15;
                    break;
            }
        }

        // Marker changes happen only when dragging. A marker kind restarts the 59-frame marker at
        // the cursor; no kind sets the counter to -1 so handlePlayerInput drops it on its next
        // frame.
        if (isDragging) {
            if (markerType >= 0) {
                if (Player2.marker != null) {
                    Player2.marker.posX = Player2.playerActor.posX;
                    Player2.marker.posY = Player2.playerActor.posY;
                    Player2.marker.applyAnimation((byte) markerType);
                } else {
                    Player2.marker = Player2.playerActor.spawnChild(Player2.playerActor.posX, Player2.playerActor.posY, 520, (byte) markerType);
                }
                Player2.marker.animation = -60;
            } else if (Player2.marker != null) {
                Player2.marker.animation = -1;
            }
        }
    }

    /**
     * Called on the head when it reaches its goal. It replaces the aim point with a gathering
     * point 12 px behind the head and gives each follower a slot 12 px from it, then marks
     * followers pathState 2 and the head pathState 3.
     */
    public final void computePaths() {
        byte unitCountRemaining = Player2.unitCount;
        int index = 1;

        Player2.aimX = Player2.headUnit.posX - Actor.DIR_DX[Player2.headUnit.direction] * 12;
        Player2.aimY = Player2.headUnit.posY - Actor.DIR_DY[Player2.headUnit.direction] * 12;

        byte[] bounds = GameWorld.computeBounds(Player2.aimX, Player2.aimY, Player2.headUnit.spanX, Player2.headUnit.spanY);
        Player2.aimBounds[0] = bounds[0];
        Player2.aimBounds[1] = bounds[1];

        // Spread the following units around the gathering point
        for (Player2 unit = Player2.headUnit.nextUnit; unit != null; unit = unit.nextUnit) {
            // The rotation step is 6 minus the live unit count. With 4 units the followers get +2,
            // +4 and +6. With 3 units they get +3 and +6, and the second is pulled back to +5.
            // With 2 units the single follower gets +4.
            byte dir = Actor.rotateDir(Player2.aimDir, index * (6 - unitCountRemaining));
            if (unitCountRemaining == 3 && index == 2) {
                dir = Actor.rotateDir(dir, -1);
            }

            int targetX = Player2.aimX + Actor.DIR_DX[dir] * 12;
            int targetY = Player2.aimY + Actor.DIR_DY[dir] * 12;

            // A slot the head cannot trace to falls back to the gathering point itself.
            if (GameWorld.traceMove(this, targetX, targetY, Player2.aimBounds[0], Player2.aimBounds[1], false) < 0) {
                targetX = Player2.aimX;
                targetY = Player2.aimY;
            }

            unit.path[0] = (short) targetX;
            unit.path[1] = (short) targetY;

            byte[] trailBounds = GameWorld.computeBounds(targetX, targetY, Player2.aimBounds[0], Player2.aimBounds[1]);
            unit.path[2] = trailBounds[0];
            unit.path[3] = trailBounds[1];

            unit.pathState = 2;

            index++;
        }

        this.pathState = 3;
        if (Player2.marker != null) {
            Player2.marker.animation = -1;
        }
    }

    /**
     * Refuses with notification 0 in state 2, or when checkLine is set and the line from this unit
     * to the cursor is blocked. An empty pool or any type other than 2 or 3 fires nothing, without
     * a notification. isUnlimited(2) fires without spending ammo.
     */
    public final void useAmmo(byte ammoType, boolean checkLine) {
        byte remaining = -1;

        if ((checkLine && GameWorld.isLineBlocked(super.posX, super.posY, Player2.playerActor.posX, Player2.playerActor.posY, 6, 55, Actor.blockMask))
                || Player2.playState == 2) {
            MainCanvas.setNotification((short) 0, (byte) 1, 0);
        } else if (ammoType == 2 && Player2.ammoA > 0) {
            if (!GameWorld.isUnlimited(2)) {
                Player2.ammoA = (byte) (Player2.ammoA - 1);
            }
            remaining = Player2.ammoA;
        } else if (ammoType == 3 && Player2.ammoB > 0) {
            if (!GameWorld.isUnlimited(2)) {
                Player2.ammoB = (byte) (Player2.ammoB - 1);
            }
            remaining = Player2.ammoB;
        }

        if (remaining >= 0) {
            // The HUD column index equals the ammo type, matching the 2 and 3 columns that spawn
            // draws.
            MainCanvas.drawHudSlot(2, ammoType, remaining);
            super.fire(this.direction, Player2.playerActor.posX, Player2.playerActor.posY, this.type, ammoType, false);
            this.nextAnimation = 24;
        }
    }

    public final void update() {
        // The head reads input before doing anything else, so its own attack, ammo and movement
        // steps see this frame's input.
        boolean isHead = this == Player2.headUnit;

        if (isHead && Player2.playerInitialized) {
            handlePlayerInput();
            GameWorld.updateHead(this, 0);
        }

        // A queued animation is applied on its first frame and the unit does nothing else that
        // frame. On the next frame the queue is cleared and normal updating resumes. Animation 40
        // switches the sprite to 24, and 16 switches it to 0.
        if (this.nextAnimation != -1) {
            if (this.animation != this.nextAnimation) {
                this.animation = this.nextAnimation;
                this.setAnimation(this.animation, this.direction);

                if (this.animation == 40) {
                    this.sprite.animation = 24;
                    this.sprite.direction = this.direction;
                    this.sprite.setAnimation(this.sprite.animation, this.sprite.direction);
                    return;
                } else if (this.animation == 16) {
                    this.sprite.animation = 0;
                    this.sprite.direction = this.direction;
                    this.sprite.setAnimation(this.sprite.animation, this.sprite.direction);
                    return;
                }

                this.sprite.tick();
                return;
            }
            this.nextAnimation = -1;
        }

        this.tick();
        this.sprite.tick();

        // Animations of 16 or more, and -80 or less, block all further behaviour. A unit without
        // keepAlive only triggers onDeath at -80. One with keepAlive turns -80 into -76, sets
        // actor flag 64 and is removed.
        if (this.animation >= 16 || this.animation <= -80) {
            if (!this.keepAlive) {
                if (this.animation == -80) {
                    this.onDeath();
                }
                return;
            } else if (this.animation == -80) {
                this.animation = -76;
                this.setAnimation(this.animation, this.direction);
                this.actorFlags |= 64;
                super.remove();
                return;
            }
        }

        // Every unit attacks the actor under the cursor, except the head while in state 2. The
        // cooldown is re-armed to 5 even when no damage is dealt.
        if (Player2.attackRequested) {
            if (Player2.playState != 2 || !isHead) {
                attackTarget(Player2.currentTarget);
            }
            Player2.cooldown = 5;
        } else if (Player2.cooldown > 0) {
            Player2.cooldown--;
        }

        if (isHead) {
            if (MainCanvas.isKeyHeld(8320, true)) {
                useAmmo((byte) 2, true);
            } else if (MainCanvas.isKeyHeld(2080, true)) {
                useAmmo((byte) 3, true);
            }
        }

        // A unit that queued an animation this frame does not move.
        if (this.nextAnimation != -1) {
            return;
        }

        byte moveDir = -1;

        // In pathState 1 a follower closes to within 16 of prevUnit. A dragging head closes to
        // within 16 of the selection, then strikes in mode 4 and gathers. Otherwise the head
        // gathers once it is within 6 of the aim point or cannot trace to it.
        if (this.pathState == 1) {
            if (this.prevUnit != null) {
                if (!this.isWithinRange(this.prevUnit.posX, this.prevUnit.posY, 16)) {
                    moveDir = GameWorld.traceMove(this, this.prevUnit.posX, this.prevUnit.posY, this.prevUnit.spanX, this.prevUnit.spanY, true);
                }
            } else if (Player2.dragging) {
                if (this.isWithinRange(Player2.selectedUnit.posX, Player2.selectedUnit.posY, 16)) {
                    Player2.mode = 4;
                    Player2.dragging = false;
                    Player2.playState = 0;
                    attackTarget(Player2.selectedUnit);
                    computePaths();
                    return;
                }
                moveDir = GameWorld.traceMove(this, Player2.selectedUnit.posX, Player2.selectedUnit.posY, Player2.selectedUnit.spanX, Player2.selectedUnit.spanY, true);
            } else if (this.isWithinRange(Player2.aimX, Player2.aimY, 6)
                    || (moveDir = GameWorld.traceMove(this, Player2.aimX, Player2.aimY, Player2.aimBounds[0], Player2.aimBounds[1], false)) < 0) {
                computePaths();
            }
        } else if (this.pathState == 2) {
            // A follower stops at 12 px from its slot, or when the slot is unreachable.
            if (this.isWithinRange(this.path[0], this.path[1], 12)
                    || (moveDir = GameWorld.traceMove(this, this.path[0], this.path[1], this.path[2], this.path[3], true)) < 0) {
                this.pathState = 3;
            }
        } else if (this.pathState == 3 && isHead && Player2.selectedUnit != null) {
            // Bit 64 starts a 10-frame window and is cleared on every unit. The countdown then
            // goes 10, 9 and so on, and the head acts when it reaches -1, eleven frames later.
            if ((this.flags & 64) != 0) {
                Player2.attackWindow = 10;
                Player2.attackCountdown = Player2.attackWindow;
                setAllFlags(this.flags & -65, (byte) 3);
            }
            Player2.attackCountdown = (short) (Player2.attackCountdown - 1);
            if (Player2.attackCountdown < 0) {
                // A type-7 selection fires ammo type 2 when flag bit 8 is set, otherwise type 3
                // when bit 4 is set. The cursor is first moved 96 px beyond the gathering point
                // along aimDir, and the shot skips the line check.
                if (Player2.selectedUnit.type == 7) {
                    if ((this.flags & 8) != 0) {
                        Player2.playerActor.posX = (short) (Player2.aimX + Actor.DIR_DX[Player2.aimDir] * 96);
                        Player2.playerActor.posY = (short) (Player2.aimY + Actor.DIR_DY[Player2.aimDir] * 96);
                        this.direction = GameWorld.directionOf(Player2.playerActor.posX - super.posX, Player2.playerActor.posY - super.posY);
                        useAmmo((byte) 2, false);
                    } else if ((this.flags & 4) != 0) {
                        Player2.playerActor.posX = (short) (Player2.aimX + Actor.DIR_DX[Player2.aimDir] * 96);
                        Player2.playerActor.posY = (short) (Player2.aimY + Actor.DIR_DY[Player2.aimDir] * 96);
                        this.direction = GameWorld.directionOf(Player2.playerActor.posX - super.posX, Player2.playerActor.posY - super.posY);
                        useAmmo((byte) 3, false);
                    }
                }
                Player2.selectedUnit.deactivate(true);
                Player2.selectedUnit = null;
            } else {
                GameWorld.addEvent(Player2.attackCountdown, 10);
            }
        }

        // By default the unit faces the cursor.
        this.direction = GameWorld.directionOf(Player2.playerActor.posX - super.posX, Player2.playerActor.posY - super.posY);

        // When moving, the sprite plays 8 along the move direction while the body plays 0; when
        // still the roles swap. The offset tables give the per-frame step.
        if (moveDir >= 0) {
            this.sprite.direction = moveDir;
            this.sprite.animation = 8;
            this.offsetX = Actor.offsetTableX[moveDir];
            this.offsetY = Actor.offsetTableY[moveDir];
            this.animation = 0;
        } else {
            this.sprite.direction = this.direction;
            this.sprite.animation = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.animation = 8;
        }

        // A dragging head turns towards the selection and plays animation 32, with baseAnimation
        // set to -1. The countdown above may have let go of the selection while dragging is on.
        if (Player2.dragging && isHead && Player2.selectedUnit != null) {
            this.direction = GameWorld.directionOf(Player2.selectedUnit.posX - super.posX, Player2.selectedUnit.posY - super.posY);
            this.baseAnimation = -1;
            this.setAnimation((byte) 32, this.direction);
        } else {
            this.setAnimation(this.animation, this.direction);
        }

        this.sprite.setAnimation(this.sprite.animation, this.sprite.direction);

        // The sprite is repositioned only after an offset step, since only then does the unit
        // move.
        if (this.offsetX != 0 || this.offsetY != 0) {
            this.updateOffset(false, true);
            this.sprite.posX = super.posX;
            this.sprite.posY = super.posY;
        }
    }

    public final void render(Graphics gfx) {
        MainCanvas.drawActor(gfx, this);
        if (this.health > 0) {
            MainCanvas.drawActor(gfx, this.sprite);
        }
    }

    /**
     * Walks the chain from the head, so units already unlinked by death keep their old flags and
     * pathState.
     */
    private static void setAllFlags(int flags, byte pathState) {
        for (Player2 unit = Player2.headUnit; unit != null; unit = unit.nextUnit) {
            unit.flags = flags;
            unit.pathState = pathState;
        }
    }
}
