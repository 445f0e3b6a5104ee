/*
 * Runs a party of units kept in a doubly linked list from Unit.head, steered by a cursor sprite in
 * Unit.player and by static fields that all units share. Each frame the head's update calls
 * handleInput, which moves the cursor, toggles modes 0 and 1, and issues commands through
 * beginCommand. A command sets an anchor and puts every unit in pathState 1. The head walks to the
 * anchor while followers chase their prev, then layoutPath gives each follower a slot (state 2)
 * until all hold at state 3, where a grabbed target may be triggered after a charge delay.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
    /**
     * When true, the next unit flagged with 0x8 starts a new list as head and resets all party
     * state instead of appending.
     */
    static boolean needsReset;
    static Sprite player;
    static Sprite target;
    static Sprite lastTarget;
    static Sprite marker;
    /**
     * 0 is plain cursor mode and 1 is the mode toggled with key 16; only in mode 1 can a friendly
     * target be grabbed.
     */
    static byte mode;
    static boolean ready;
    /**
     * Cleared at the start of each handleInput and set only while the action key is held over a
     * friendly target in mode 0; update then applies the tool to Unit.target.
     */
    static boolean interact;
    static boolean grabbing;
    static boolean controlEnabled;
    static byte turnPhase;
    /**
     * Cursor acceleration per axis, kept within -2..2 and added to the base step of 4, so a held
     * key moves the cursor 5, then 6, then 6 units per frame.
     */
    static byte cursorSpeedX;
    static byte cursorSpeedY;
    /**
     * Chooses how applyTool deals damage; 0 deals none, and reaching a grabbed target sets it to
     * 4.
     */
    static byte tool;
    static Unit head;
    /**
     * Target of the current command; beginCommand sets it, and the charge in update triggers it
     * and then clears it.
     */
    static Sprite grabbedTarget;
    /**
     * One point is added for each unit that joins, or two when GameScreen.cheated is set, and
     * spendAction spends one per shot.
     */
    static byte moveBudget;
    static byte abilityBudget;
    /**
     * Units still alive in the list; when takeDamage brings it to zero, LevelController.idleTimer
     * is started.
     */
    static byte aliveCount;
    /**
     * Next turnNumber to hand out; each unit's turnNumber selects its HUD slot.
     */
    static byte turnCounter;
    /**
     * Slot this follower walks to in pathState 2: x, y, then the two node values from locateNodes.
     */
    short[] pathBox;
    byte variant;
    short baseDamage;
    Unit next;
    Unit prev;
    byte turnNumber;
    /**
     * Companion sprite that follows this unit's position but keeps a heading and stage of its own.
     */
    Sprite indicator;
    public static final byte[] offsetsA = {0, 54, 54, 54, 0, -49, -49, -49};
    public static final byte[] offsetsB = {-45, -45, 0, 23, 23, 23, 0, -45};
    public static byte pathStep;
    static boolean skipInput;
    /**
     * Frames the charge lasts after reaching a target: 10 for kind 5, 0 otherwise; chargeTimer
     * counts it down in update.
     */
    public static short chargeTime;
    public static short chargeTimer;
    /**
     * 1 while walking to a command (head to the anchor or grab target, followers after prev), 2
     * while walking to the pathBox slot, 3 once holding position.
     */
    byte pathState;
    /**
     * Command code broadcast by beginCommand; bit 0x40 asks the head to start the charge, and it
     * is cleared once that happens.
     */
    int actionFlags;
    /**
     * Point the party gathers around; beginCommand sets it for a new command and layoutPath moves
     * it behind the head.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Facing used to fan followers out in layoutPath and to place the cursor during a charge.
     */
    private static byte direction;
    private static byte[] anchorCell;

    public Unit()
    {
        // Four entries let layoutPath store x, y and two node values for this unit.
        this.pathBox = new short[4];
    }

    static {
        Unit.pathStep = 6;
        Unit.skipInput = false;
        Unit.anchorCell = new byte[2];
    }

    @Override
    public void linkIntoList()
    {
        // Only units with flag 0x8 join the party list; others go through Sprite's own list.
        if ((this.flags & 8) == 0)
        {
            super.linkIntoList();
        }
        else
        {
            if (!Unit.needsReset)
            {
                Unit last;
                // Appending walks to the tail from Unit.head, so a head must already exist from an
                // earlier reset.
                for (last = Unit.head; last.next != null; last = last.next) { }

                last.next = this;
                this.prev = last;
                this.next = null;
            }
            else
            {
                Unit.needsReset = false;
                Unit.head = this;
                Unit.grabbedTarget = null;
                this.next = null;
                this.prev = null;
                // The reset also reads Unit.player, so the cursor sprite must exist before the
                // first unit links.
                Unit.player.stage = 6;
                Unit.player.setAnim(Unit.player.stage);
                // The cursor starts at the camera plus (64, 52), the middle of the 128 by 104 area
                // that handleInput clamps it to.
                Unit.player.posX = (short)(LevelController.cameraX + 64);
                Unit.player.posY = (short)(LevelController.cameraY + 52);
                Unit.cursorSpeedX = 0;
                Unit.cursorSpeedY = 0;
                Unit.mode = 0;
                Unit.controlEnabled = true;
                Unit.target = null;
                Unit.lastTarget = null;
                Unit.marker = null;
                Unit.turnPhase = 0;
                Unit.ready = true;
                Unit.interact = false;
                Unit.grabbing = false;
                Unit.moveBudget = 0;
                Unit.abilityBudget = 0;
                Unit.aliveCount = 0;
                Unit.turnCounter = 0;

                GameScreen.drawHudItem(0, 0, 0);
            }

            // Numbers follow join order, so the first unit after a reset gets 0 and the third gets
            // 2.
            this.turnNumber = Unit.turnCounter;
            ++Unit.turnCounter;
            ++Unit.aliveCount;
            // A cheated game doubles budget gain: three units give 6 of each budget instead of 3.
            if (GameScreen.cheated)
            {
                Unit.moveBudget = (byte)(Unit.moveBudget + 2);
                Unit.abilityBudget = (byte)(Unit.abilityBudget + 2);
            }
            else
            {
                ++Unit.moveBudget;
                ++Unit.abilityBudget;
            }
            this.health = 200;
            this.setVariant((byte)0);
            // Masking off the low three bits keeps the animation's base stage; an animState of 13
            // gives stage 8.
            this.stage = (byte)(this.animState & 0xFFFFFFF8);
            // A new unit starts out facing the cursor.
            this.heading = LevelController.directionFromDelta(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
            this.advanceAnim(this.stage, this.heading);
            this.indicator = LevelController.headSprite.spawnAt(this.posX, this.posY, 0, LevelController.headSprite.animState);
            this.indicator.stage = 0;
            this.indicator.advanceAnim(this.indicator.stage, this.heading);

            // The hit points are packed as (current << 16) + maximum.
            GameScreen.drawHudItem(2, 2, Unit.moveBudget);
            // The two budgets use HUD slots 2 and 3, the same ids spendAction passes.
            GameScreen.drawHudItem(2, 3, Unit.abilityBudget);
            GameScreen.drawHudItem(3, this.turnNumber, (this.health << 16) + 200);
        }
    }

    public void unlink()
    {
        // A lone unit is never taken out of the list, so Unit.head stays valid even after the last
        // unit dies; an unlinked unit keeps its own next and prev.
        if (Unit.head.next == null)
        {
            return;
        }
        if (this == Unit.head)
        {
            Unit.head = Unit.head.next;
        }
        if (this.next != null)
        {
            this.next.prev = this.prev;
        }
        if (this.prev != null)
        {
            this.prev.next = this.next;
        }
    }

    private void setVariant(byte variant)
    {
        // Values outside 0..3 fall back to 0 so the spriteArray index stays in range.
        if (variant >= 0 && variant < 4)
        {
            this.variant = variant;
        }
        else
        {
            this.variant = 0;
        }
        // baseDamage comes from params[2] of the template sprite for this variant.
        this.baseDamage = LevelController.spriteArray[this.variant].params[2];
    }

    private void applyTool(Sprite sprite)
    {
        // A unit already playing stage 16 won't use its tool again until that animation is
        // replaced.
        if ((sprite == null) || (this.stage == 16))
        {
            return;
        }
        short amount = this.baseDamage;
        int speed = 13;
        int phase = GameScreen.frameCounter & 3;
        // Tool 0 returns before pendingStage is set, so no animation plays either.
        if (Unit.tool == 0)
        {
            return;
        }
        // Tool 4, used on reaching a grabbed target, deals 612 and plays stage 32; every other
        // tool plays stage 16, even when its damage ends up zero.
        if (Unit.tool == 4)
        {
            amount = 612;
            speed = 19;
            this.pendingStage = 32;
        }
        else
        {
            this.pendingStage = 16;
        }
        // frameCounter & 3 groups frames by four: tool 1 hits only on phase 0, one frame in four,
        // and tool 2 hits on the other three.
        if (Unit.tool == 1 && phase != 0)
        {
            amount = 0;
        }
        else if (Unit.tool == 2 && phase == 0)
        {
            amount = 0;
        }
        else if (Unit.tool == 3)
        {
            amount = 356;
            speed = 19;
        }
        // The event is placed at the cursor, not at the target.
        LevelController.addEvent(Unit.player.posX, Unit.player.posY);
        sprite.takeDamage(this, amount);
    }

    public void takeDamage(Sprite attacker, int damage)
    {
        // Dead units ignore further damage, so aliveCount drops once per death.
        if (this.health <= 0)
        {
            return;
        }
        this.health -= damage;
        if (this.health <= 0)
        {
            this.health = 0;
            GameScreen.playMusic(4, 1);
            this.pendingStage = -80;
            --Unit.aliveCount;
            // The dead unit leaves the party list and goes through Sprite's own linkIntoList,
            // while stage -80 plays out in update before it becomes -76.
            this.unlink();
            super.linkIntoList();
            if (Unit.aliveCount == 0)
            {
                LevelController.idleTimer = 250;
            }

            // With health 0 the packed value is just 200.
            GameScreen.drawHudItem(3, this.turnNumber, (this.health << 16) + 200);
        }
        else
        {
            // Survivors play stage 40, which update pairs with indicator stage 24, and an event is
            // placed 20 above the unit.
            this.pendingStage = 40;
            LevelController.addEvent(this.posX, (short)(this.posY - 20));

            // Health 150 packs as 150 * 65536 + 200 = 9830600.
            GameScreen.drawHudItem(1, this.turnNumber, (this.health << 16) + 200);
        }
    }

    public boolean isAlive()
    {
        return this.health > 0;
    }

    public static void handleInput()
    {
        Unit.player.stepFrame();
        if (Unit.marker != null)
        {
            Unit.marker.stepFrame();
            // A marker starts at stage -60 and counts up here, so it is dropped on its 59th frame;
            // layoutPath sets -1 so it goes on the next frame.
            if (++Unit.marker.stage >= -1)
            {
                Unit.marker = null;
            }
        }
        int x = 0;
        int y = 0;
        // Movement keys pass false as the second argument, unlike the one-shot commands below,
        // which pass true.
        if (GameScreen.consumeKey(260, false))
        {
            x = -4;
            if (Unit.cursorSpeedX > -2)
            {
                --Unit.cursorSpeedX;
            }
        }
        if (GameScreen.consumeKey(1032, false))
        {
            x = 4;
            if (Unit.cursorSpeedX < 2)
            {
                ++Unit.cursorSpeedX;
            }
        }
        if (GameScreen.consumeKey(65, false))
        {
            y = -4;
            if (Unit.cursorSpeedY > -2)
            {
                --Unit.cursorSpeedY;
            }
        }
        if (GameScreen.consumeKey(4098, false))
        {
            y = 4;
            if (Unit.cursorSpeedY < 2)
            {
                ++Unit.cursorSpeedY;
            }
        }
        // skipInput makes one frame move by the bare 4 without acceleration, then clears itself;
        // the speeds above still change on that frame.
        if (!Unit.skipInput)
        {
            if (x == 0)
            {
                Unit.cursorSpeedX = 0;
            }
            else
            {
                x += Unit.cursorSpeedX;
            }
            if (y == 0)
            {
                Unit.cursorSpeedY = 0;
            }
            else
            {
                y += Unit.cursorSpeedY;
            }
        }
        else
        {
            Unit.skipInput = false;
        }
        // From here x and y are absolute cursor coordinates, or stay 0 when no key is held.
        if (x != 0 || y != 0)
        {
            x += Unit.player.posX;
            y += Unit.player.posY;
        }
        // A move that would leave viewBox is dropped; only a cursor already outside is pulled back
        // into the camera rectangle, so with cameraX 100 a cursor at x 240 is set to 228.
        if (LevelController.containsPoint(LevelController.viewBox, x, y) && (x != 0 || y != 0))
        {
            Unit.player.posX = (short)x;
            Unit.player.posY = (short)y;
        }
        else if (!LevelController.containsPoint(LevelController.viewBox, Unit.player.posX, Unit.player.posY))
        {
            if (Unit.player.posX < LevelController.cameraX)
            {
                Unit.player.posX = LevelController.cameraX;
            }
            else if (Unit.player.posX > LevelController.cameraX + 128)
            {
                Unit.player.posX = (short)(LevelController.cameraX + 128);
            }
            if (Unit.player.posY < LevelController.cameraY)
            {
                Unit.player.posY = LevelController.cameraY;
            }
            else if (Unit.player.posY > LevelController.cameraY + 104)
            {
                Unit.player.posY = (short)(LevelController.cameraY + 104);
            }
        }
        // Taken once before the switch and used by both modes.
        boolean friendlyTarget = Unit.target != null && Unit.target.kind == 1;
        Unit.interact = false;
        switch (Unit.mode)
        {
            case 0:
            {
                updateCursor(Unit.target, false);
                if (friendlyTarget)
                {
                    // Over a friendly target in mode 0 the action key sets interact, so the tool
                    // is applied on every frame the key is seen.
                    if (GameScreen.consumeKey(262656, false))
                    {
                        Unit.interact = true;
                    }
                }
                else if (GameScreen.consumeKey(262656, true))
                {
                    // Kind 7 targets start no command: params[6] < 0, or a linked sprite whose
                    // stage isn't 0, sets subState 1, and a linked sprite at stage 0 shows message
                    // 2 for 10 frames.
                    if (Unit.target != null && Unit.target.kind == 7)
                    {
                        if (Unit.target.params[6] < 0)
                        {
                            GameScreen.subState = 1;
                        }
                        else if (LevelController.sprites[Unit.target.params[6]].stage == 0)
                        {
                            GameScreen.messageTimer = 10;
                            GameScreen.hitMessageId = 2;
                        }
                        else
                        {
                            GameScreen.subState = 1;
                        }
                    }
                    else
                    {
                        // Other targets, or no target, start the command from actionCode at the
                        // cursor; with no target that is the move command 1.
                        beginCommand(actionCode(Unit.target), Unit.target, Unit.player.posX, Unit.player.posY);
                    }
                }
                // Key 16 switches to mode 1, with cursor stage 9.
                if (!GameScreen.consumeKey(16, true))
                {
                    break;
                }
                Unit.player.stage = 9;
                Unit.mode = 1;
                break;
            }
            case 1:
            {
                if (Unit.target != null)
                {
                    if (Unit.target.kind != 1)
                    {
                        updateCursor(Unit.target, false);
                    }
                }
                else{
                    Unit.player.stage = 9;
                }
                if (friendlyTarget)
                {
                    Unit.player.stage = 12;
                    // Holding the action key over a friendly unit in mode 1 starts a move command
                    // to its position; grabbing begins only when beginCommand accepts it.
                    if (GameScreen.consumeKey(262656, false) &&
                            beginCommand(1, Unit.target, Unit.target.posX, Unit.target.posY))
                    {
                        Unit.grabbedTarget = Unit.target;
                        Unit.grabbing = true;
                    }
                }
                else if (GameScreen.consumeKey(262656, true))
                {
                    if (Unit.target != null && Unit.target.kind == 7)
                    {
                        if (Unit.target.params[6] < 0)
                        {
                            GameScreen.subState = 1;
                        }
                        else if (LevelController.sprites[Unit.target.params[6]].stage == 0)
                        {
                            GameScreen.messageTimer = 10;
                            GameScreen.hitMessageId = 2;
                        }
                        else
                        {
                            GameScreen.subState = 1;
                        }
                    }
                    else
                    {
                        beginCommand(actionCode(Unit.target), Unit.target, Unit.player.posX, Unit.player.posY);
                    }
                }
                if (!GameScreen.consumeKey(16, true))
                {
                    break;
                }
                // Leaving mode 1 drops the marker reference and restores the cursor look for the
                // current target.
                Unit.marker = null;
                Unit.mode = 0;
                updateCursor(Unit.target, false);
                break;
            }
        }
        // The cursor animation is reloaded only when a branch above changed its stage.
        if (Unit.player.stage != Unit.player.animState)
        {
            Unit.player.setAnim(Unit.player.stage);
        }
        // When stepsLeft is negative the camera follows the midpoint of head and cursor, with y
        // capped at head.posY + 28, so head y 100 and cursor y 200 give 128 instead of 150.
        if (LevelController.stepsLeft < 0)
        {
            if (Unit.head.posY > (Unit.head.posY + Unit.player.posY >> 1) - 52 + 24)
            {
                LevelController.moveCamera(Unit.head.posX + Unit.player.posX >> 1, Unit.head.posY + Unit.player.posY >> 1, 2, 2);
            }
            else
            {
                LevelController.moveCamera(Unit.head.posX + Unit.player.posX >> 1, Unit.head.posY - 24 + 52, 2, 2);
            }
        }
    }

    public static void updateCursor(Sprite target, boolean forceMark)
    {
        // With no target, a forced mark puts a marker with animation 7 at the cursor, reusing an
        // existing one; an unforced call only sets cursor stage 6.
        if (target == null)
        {
            if (forceMark)
            {
                if (Unit.marker != null)
                {
                    Unit.marker.posX = Unit.player.posX;
                    Unit.marker.posY = Unit.player.posY;
                }
                else
                {
                    Unit.marker = Unit.player.spawnAt(Unit.player.posX, Unit.player.posY, 520, (byte)7);
                }
                // -60 gives the marker the 59-frame life counted down in handleInput.
                Unit.marker.stage = -60;
            }
            else
            {
                Unit.player.stage = 6;
            }
        }
        else if (target.kind == 1)
        {
            // On a friendly unit the cursor look follows the tool; tool 0 and any unlisted value
            // give 13.
            switch (Unit.tool)
            {
                case 1:
                    Unit.player.stage = 10;
                    break;
                case 2:
                    Unit.player.stage = 2;
                    break;
                case 3:
                    Unit.player.stage = 3;
                    break;
                case 4:
                    Unit.player.stage = 9;
                    break;
                default:
                    Unit.player.stage = 13;
                    break;
            }
            // In mode 1 a friendly target gets marker animation 12 whether or not forceMark is
            // set.
            if (Unit.mode == 1)
            {
                if (Unit.marker != null)
                {
                    Unit.marker.posX = Unit.player.posX;
                    Unit.marker.posY = Unit.player.posY;
                    Unit.marker.setAnim((byte)12);
                }
                else
                {
                    Unit.marker = Unit.player.spawnAt(Unit.player.posX, Unit.player.posY, 520, (byte)12);
                }
                Unit.marker.stage = -60;
            }
        }
        else
        {
            // Only kinds 5 and 7 have a marker animation. Other kinds leave markerAnim at -1, so no
            // marker is placed for them.
            int markerAnim = -1;
            // Kinds not listed leave Unit.player.stage as it was.
            switch (target.kind)
            {
                case 0:
                    Unit.player.stage = 15;
                    break;
                case 3:
                    Unit.player.stage = 8;
                    break;
                case 5:
                    Unit.player.stage = 4;
                    markerAnim = 5;
                    break;
                case 7:
                    Unit.player.stage = 0;
                    markerAnim = 1;
                    break;
                case 22:
                    Unit.player.stage = 14;
                    break;
                case 24:
                    Unit.player.stage = 0;
                    break;
            }
            if (forceMark && markerAnim >= 0)
            {
                if (Unit.marker != null)
                {
                    Unit.marker.posX = Unit.player.posX;
                    Unit.marker.posY = Unit.player.posY;
                    Unit.marker.setAnim((byte)markerAnim);
                }
                else
                {
                    Unit.marker = Unit.player.spawnAt(Unit.player.posX, Unit.player.posY, 520, (byte)markerAnim);
                }
                Unit.marker.stage = -60;
            }
        }
    }

    private void layoutPath()
    {
        // Called by the unit with no prev once it reaches the anchor or can't step toward it, or
        // after it hits a grabbed target.
        byte count = Unit.aliveCount;
        int i = 1;
        // The new anchor sits six dirD steps behind the head, against its heading.
        Unit.anchorX = Unit.head.posX - Sprite.dirDx[Unit.head.heading] * 6;
        Unit.anchorY = Unit.head.posY - Sprite.dirDy[Unit.head.heading] * 6;
        byte[] cell = LevelController.locateNodes(Unit.anchorX, Unit.anchorY, Unit.head.cellRow, Unit.head.cellCol);
        Unit.anchorCell[0] = cell[0];
        Unit.anchorCell[1] = cell[1];
        for (Unit follower = Unit.head.next; follower != null; follower = follower.next, ++i)
        {
            // Followers fan out from direction by i * (6 - count): with 4 units the offsets are 2,
            // 4 and 6, with 2 units just 4, and with 3 units 3 and then 6, which is pulled back by
            // one.
            byte dir = Sprite.wrapDirection(Unit.direction, i * (6 - count));
            if (count == 3 && i == 2)
            {
                dir = Sprite.wrapDirection(dir, -1);
            }
            int nx = Unit.anchorX + Sprite.dirDx[dir] * 6;
            int ny = Unit.anchorY + Sprite.dirDy[dir] * 6;
            // If this unit finds no step to the slot from the anchor cell, the follower is sent to
            // the anchor itself.
            if (LevelController.chooseStep(this, nx, ny, Unit.anchorCell[0], Unit.anchorCell[1], false) < 0)
            {
                nx = Unit.anchorX;
                ny = Unit.anchorY;
            }
            follower.pathBox[0] = (short)nx;
            follower.pathBox[1] = (short)ny;
            // Node values for the slot are found starting from the anchor cell.
            byte[] box = LevelController.locateNodes(nx, ny, Unit.anchorCell[0], Unit.anchorCell[1]);
            follower.pathBox[2] = box[0];
            follower.pathBox[3] = box[1];
            follower.pathState = 2;
        }
        // The caller holds at state 3, while followers at state 2 walk to their slots and switch
        // to 3 when they arrive.
        this.pathState = 3;
        if (Unit.marker != null)
        {
            // -1 makes handleInput drop the marker on its next frame.
            Unit.marker.stage = -1;
        }
    }

    public void spendAction(byte actionId, boolean extend)
    {
        // No shot is fired while LevelController.removedSprite is set.
        if (LevelController.removedSprite != null)
        {
            return;
        }
        byte remaining = -1;
        // A blocked line to the cursor cancels a shot with message 0; when extend is false, as in
        // the charge in update, the line isn't checked.
        if (LevelController.hasBlockingLine(this.posX, this.posY, Unit.player.posX, Unit.player.posY, 2) && extend)
        {
            GameScreen.messageTimer = 10;
            GameScreen.hitMessageId = 0;
            return;
        }
        // Only ids 2 and 3 with budget left set remaining; anything else leaves -1 and nothing
        // fires.
        if (actionId == 2 && Unit.moveBudget > 0)
        {
            Unit.moveBudget--;
            remaining = Unit.moveBudget;
        }
        else if (actionId == 3 && Unit.abilityBudget > 0)
        {
            Unit.abilityBudget--;
            remaining = Unit.abilityBudget;
        }
        if (remaining >= 0)
        {
            // Show the remaining budget of this action on the HUD.
            GameScreen.drawHudItem(2, actionId, remaining);
            // The projectile heads from this unit toward the cursor, and stage 24 plays on the
            // next frame through pendingStage.
            super.spawnProjectile(this.heading, Unit.player.posX, Unit.player.posY, this.kind, actionId, false);
            this.pendingStage = 24;
        }
    }

    /**
     * Per-frame step. The leader reads input first. A pendingStage is played out before any
     * movement, and followers chase prev while the leader moves to the anchor or grabbed target.
     */
    public void update()
    {
        boolean leader = this == Unit.head;
        if (leader && Unit.controlEnabled)
        {
            // Only the head reads input, and it does so before the pendingStage check, so input is
            // read even while the head is busy with an animation.
            handleInput();
        }
        // pendingStage != -1 marks a one-shot animation request. The first frame applies it and
        // returns, and the next frame clears it.
        if (this.pendingStage != -1)
        {
            if (this.stage != this.pendingStage)
            {
                this.stage = this.pendingStage;
                this.advanceAnim(this.stage, this.heading);
                // Stage 40 shows indicator stage 24 and stage 16 resets it to 0; any other
                // requested stage only advances its frame.
                if (this.stage == 40)
                {
                    this.indicator.stage = 24;
                    this.indicator.heading = this.heading;
                    this.indicator.advanceAnim(this.indicator.stage, this.indicator.heading);
                }
                else if (this.stage == 16)
                {
                    this.indicator.stage = 0;
                    this.indicator.heading = this.heading;
                    this.indicator.advanceAnim(this.indicator.stage, this.indicator.heading);
                }
                else
                {
                    this.indicator.stepFrame();
                }
                return;
            }
            this.pendingStage = -1;
        }
        this.stepFrame();
        this.indicator.stepFrame();
        // Stages 16 and up and -80 and below are one-shot animations: the unit waits here until
        // animEnded, and while dying at -80 it is pushed out of walls each frame.
        if (this.stage >= 16 || this.stage <= -80)
        {
            if (!this.animEnded)
            {
                if (this.stage == -80)
                {
                    this.pushOutOfWalls();
                }
                return;
            }
            // When the death animation ends the unit switches to stage -76, sets flag 0x40,
            // toggles 0x8, and does nothing more this frame.
            if (this.stage == -80)
            {
                this.stage = -76;
                this.advanceAnim(this.stage, this.heading);
                this.flags |= 0x40;
                this.flags ^= 0x8;
                return;
            }
        }
        // Every unit that reaches this point applies its tool to Unit.target on frames where
        // interact is set.
        if (Unit.interact)
        {
            this.applyTool(Unit.target);
        }
        // Key 8320 fires from the move budget (id 2) and key 2080 from the ability budget (id 3).
        if (GameScreen.consumeKey(8320, true))
        {
            this.spendAction((byte)2, true);
        }
        else if (GameScreen.consumeKey(2080, true))
        {
            this.spendAction((byte)3, true);
        }
        // A shot has just set pendingStage, so movement waits until that animation has played.
        if (this.pendingStage != -1)
        {
            return;
        }
        byte newHeading = -1;
        // The grab is dropped and mode returns to 0 as soon as mode leaves 1 or the target is
        // gone, not kind 1, or dead.
        if (Unit.grabbing && (Unit.mode != 1 || Unit.grabbedTarget == null || Unit.grabbedTarget.kind != 1 || !Unit.grabbedTarget.isAlive()))
        {
            Unit.grabbedTarget = null;
            Unit.grabbing = false;
            Unit.mode = 0;
        }
        if (this.pathState == 1)
        {
            if (this.prev != null)
            {
                // Followers stay within 12 of the unit ahead; while close enough newHeading stays
                // -1 and they stand still.
                if (!this.isWithin(this.prev.posX, this.prev.posY, 12))
                {
                    newHeading = LevelController.chooseStep(this, this.prev.posX, this.prev.posY, this.prev.cellRow, this.prev.cellCol, true);
                }
            }
            else if (!Unit.grabbing)
            {
                // The head walks to the anchor until within 6; arriving, or finding no step, calls
                // layoutPath.
                if (!this.isWithin(Unit.anchorX, Unit.anchorY, 6))
                {
                    newHeading = LevelController.chooseStep(this, Unit.anchorX, Unit.anchorY, Unit.anchorCell[0], Unit.anchorCell[1], false);
                    if (newHeading < 0)
                    {
                        this.layoutPath();
                    }
                }
                else
                {
                    this.layoutPath();
                }
            }
            else
            {
                // Within 12 of a grabbed target the head applies tool 4 to it, lays out the party
                // and ends the frame; Unit.tool stays 4 afterwards.
                if (this.isWithin(Unit.grabbedTarget.posX, Unit.grabbedTarget.posY, 12))
                {
                    Unit.tool = 4;
                    this.applyTool(Unit.grabbedTarget);
                    this.layoutPath();
                    return;
                }
                newHeading = LevelController.chooseStep(this, Unit.grabbedTarget.posX, Unit.grabbedTarget.posY, Unit.grabbedTarget.cellRow, Unit.grabbedTarget.cellCol, true);
            }
        }
        else if (this.pathState == 2)
        {
            // The assignment runs only when the slot isn't reached yet; reaching it or finding no
            // step ends the walk at state 3.
            if (this.isWithin(this.pathBox[0], this.pathBox[1], 6) || (newHeading = LevelController.chooseStep(this, this.pathBox[0], this.pathBox[1], this.pathBox[2], this.pathBox[3], true)) < 0)
            {
                this.pathState = 3;
            }
        }
        else if (this.pathState == 3 && leader && Unit.grabbedTarget != null)
        {
            // The three codes actionCode returns (81, 67, 97) have bit 0x40 set and the move code
            // 1 doesn't, so only target commands start a charge here.
            if ((this.actionFlags & 0x40) != 0)
            {
                if (Unit.grabbedTarget.kind == 5)
                {
                    Unit.chargeTime = 10;
                }
                else
                {
                    Unit.chargeTime = 0;
                    if ((this.actionFlags & 0x8) != 0)
                    {
                            Unit.player.posX = (short)(Unit.anchorX + Sprite.dirDx[Unit.direction] * 50);
                            Unit.player.posY = (short)(Unit.anchorY + Sprite.dirDy[Unit.direction] * 50);
                            this.heading = LevelController.directionFromDelta(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
                            this.spendAction((byte)2, false);
                    }
                    else if ((this.actionFlags & 0x4) != 0)
                    {
                            Unit.player.posX = (short)(Unit.anchorX + Sprite.dirDx[Unit.direction] * 50);
                            Unit.player.posY = (short)(Unit.anchorY + Sprite.dirDy[Unit.direction] * 50);
                            this.heading = LevelController.directionFromDelta(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
                            this.spendAction((byte)3, false);
                    }
                }
                Unit.chargeTimer = Unit.chargeTime;
                // Clearing 0x40 in the broadcast keeps this block to one run per command.
                broadcastState(this.actionFlags & 0xFFFFFFBF, (byte)3);
            }
            // beginCommand zeroes chargeTimer, so with chargeTime 0, or without the block above,
            // the target triggers on the first frame here; with 10 it drops to 9 at once and
            // triggers on the 11th frame.
            if (--Unit.chargeTimer < 0)
            {
                Unit.grabbedTarget.triggerAction(true);
                Unit.grabbedTarget = null;
            }
        }
        // Each unit faces the cursor unless the grab below overrides it.
        this.heading = LevelController.directionFromDelta(Unit.player.posX - this.posX, Unit.player.posY - this.posY);
        if (newHeading >= 0)
        {
            this.indicator.heading = newHeading;
            this.indicator.stage = 8;
            // One table serves both axes: velY reads dirOffsetsLarge six entries further on,
            // wrapped modulo 8.
            this.velX = Sprite.dirOffsetsLarge[newHeading];
            this.velY = Sprite.dirOffsetsLarge[(newHeading + 6) % 8];
            // Stage 0 is used while moving and 8 while standing still.
            this.stage = 0;
        }
        else
        {
            this.indicator.heading = this.heading;
            this.indicator.stage = 0;
            this.velX = 0;
            this.velY = 0;
            this.stage = 8;
        }
        // The charge above may have let go of the target while the grab is still held.
        if (Unit.grabbing && leader && Unit.grabbedTarget != null)
        {
            // While grabbing, the head faces the grabbed target and plays stage 32 in place of its
            // own stage.
            this.heading = LevelController.directionFromDelta(Unit.grabbedTarget.posX - this.posX, Unit.grabbedTarget.posY - this.posY);
            this.animState = -1;
            this.advanceAnim((byte)32, this.heading);
        }
        else
        {
            this.advanceAnim(this.stage, this.heading);
        }
        this.indicator.advanceAnim(this.indicator.stage, this.indicator.heading);
        // Units move only when a step was chosen, and the head also pans the camera by the same
        // velocity.
        if (this.velX != 0 || this.velY != 0)
        {
            this.moveStep();
            this.indicator.posX = this.posX;
            this.indicator.posY = this.posY;
            if (leader)
            {
                LevelController.moveCamera(this.velX, this.velY, 0, 0);
            }
        }
    }

    public void draw(Graphics g)
    {
        GameScreen.drawSprite(g, this);
        // The indicator is hidden once the unit is dead and in stage -76 or -80.
        if (this.health > 0 || (this.stage != -76 && this.stage != -80))
        {
            GameScreen.drawSprite(g, this.indicator);
        }
    }

    private static void broadcastState(int flags, byte state)
    {
        // Sets the command code and path state on every unit from head to tail.
        for (Unit unit = Unit.head; unit != null; unit = unit.next)
        {
            unit.actionFlags = flags;
            unit.pathState = state;
        }
    }

    private static int actionCode(Sprite sprite)
    {
        // Kinds 5, 7 and 3 map to their codes, and null or any other kind gives 1, the plain move.
        if (sprite != null)
        {
            switch (sprite.kind)
            {
                case 5:
                    return 81;
                case 7:
                    return 67;
                case 3:
                    return 97;
            }
        }
        return 1;
    }

    public static boolean beginCommand(int command, Sprite target, int x, int y)
    {
        if (command == 1)
        {
            // A move point with a non-zero tileCost, or one the head finds no step toward, is
            // refused with message 0 before any state changes.
            if (LevelController.tileCost(x, y, true) != 0)
            {
                GameScreen.messageTimer = 10;
                GameScreen.hitMessageId = 0;
                return false;
            }
            byte[] blockers = LevelController.locateNodes(x, y, -1, -1);
            if (LevelController.chooseStep(Unit.head, x, y, blockers[0], blockers[1], true) == -1)
            {
                GameScreen.messageTimer = 10;
                GameScreen.hitMessageId = 0;
                return false;
            }
            // For a move the anchor is the point itself and the fan-out direction is the head's
            // heading.
            Unit.anchorX = x;
            Unit.anchorY = y;
            Unit.direction = Unit.head.heading;
        }
        else
        {
            // A command on the target already grabbed is refused.
            if (target == null || target == Unit.grabbedTarget)
            {
                return false;
            }
            // Target commands read a direction from params[5]: the anchor lies 16 dirD steps out
            // that way, and direction is then turned by an offset of 4 for layoutPath.
            Unit.direction = (byte)target.params[5];
            Unit.anchorX = target.posX + Sprite.dirDx[Unit.direction] * 16;
            Unit.anchorY = target.posY + Sprite.dirDy[Unit.direction] * 16;
            Unit.direction = Sprite.wrapDirection(Unit.direction, 4);
        }
        // The mark is forced, so a command leaves a marker whenever updateCursor has an animation
        // for the target.
        updateCursor(target, true);
        // grabbedTarget is null for a move with no target, and the charge in update runs only
        // while it is set.
        Unit.grabbedTarget = target;
        // Zeroing chargeTimer and setting state 1 on every unit restarts the walk, even in the
        // middle of a charge.
        Unit.chargeTimer = 0;
        broadcastState(command, (byte)1);
        // The anchor cell is looked up with no starting cell (-1, -1).
        byte[] box = LevelController.locateNodes(Unit.anchorX, Unit.anchorY, -1, -1);
        Unit.anchorCell[0] = box[0];
        Unit.anchorCell[1] = box[1];
        return true;
    }
}
