/*
 * Runs each enemy's AI and drawing as a state machine: idle (0) roams, turns or stands while
 * scanning for players in a view cone, alert (1) faces its target for a short countdown, tracking
 * (3) chases and attacks, and 64/65 are dying and fading out. update chooses an animation code in
 * timer plus a facing in dir, then advances the animation and derives velocity from timer.
 * Spotting a player or being hit goes through handleMessage, which alerts this enemy and relays
 * the event along attrs[6] links. Corpses are pushed onto the shared deadActors list, which other
 * enemies check when no player is visible. The static delta and range fields are scratch values
 * that scoreTarget, chase and update overwrite on each call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    /**
     * OR-ed into flags once a corpse has stayed off-screen for more than 100 consecutive ticks.
     */
    private static final int FLAG_DISAPPEAR = -32768;

    private static final byte ENEMY_HEALTH = 100;

    private static final byte TIME_ATTACK = 50;

    private static final byte DELAY_ROAM_MOVE = 35;
    private static final byte DELAY_ANGER = 60;

    /**
     * Corpses of every enemy, scanned by findTarget of all enemies when no player can be seen.
     */
    public static Vector deadActors = new Vector(3);
    public static int pathIndex = -2;

    /**
     * Rows of facing changes for the TURN idle type, chosen by the pattern bits of attrs[7]; each
     * entry is added to dir modulo 8, so 2 is a quarter turn one way and -2 the other.
     */
    public static final byte[][] turnSteps = {
        { 2, -2 },
        { 2, -2, -2, 2 },
        { 2, 2, 2, 2 }
    };

    /**
     * Rows of direction indices (0 to 7) for the ROAM idle type; each step moves the home waypoint
     * by one roam cell in that direction.
     */
    public static final byte[][] walkPatterns = {
        { 3, 7 },
        { 2, 6, 4, 0 },
        { 4, 0, 6, 2, 0, 4, 2, 6 },
        { 2, 4, 6, 0 },
        { 4, 2, 0, 6 },
        { 2, 4, 0, 6 },
        { 4, 2, 6, 0 }
    };

    /**
     * 0 idle, 1 alert, 3 tracking, 64 dead, 65 disappearing; any value of 64 or more counts as
     * dead in update.
     */
    public byte aiState;
    short targetId;

    /**
     * Index into the current walkPatterns or turnSteps row, wrapped to 0 at the row's end.
     */
    byte patternStep;
    byte stunTimer;

    /**
     * Shared by several states: when roaming, above 0 is a pause countdown, 0 means pick the next
     * waypoint and -1 means walking to it; when turning it counts up; when alert it counts down
     * from 3. draw shows the alert icon while it is not negative.
     */
    byte waitCounter;
    byte attackCooldown;

    static int deltaX;
    static int deltaY;
    static int absDeltaX;
    static int absDeltaY;
    static int targetSlot;
    static int range;
    static int attackRange;
    /**
     * Roam waypoint while idle; chase and approach reset it to the current position.
     */
    short homeX;
    short homeY;
    byte enemyHealth;
    byte offScreenCount;
    byte attackCount = 0;

    /**
     * Splits state into a facing (low 3 bits) and an animation code (the rest); when the code has
     * bit 0x80 set the facing is doubled, so state -125 gives timer -128 and dir 3, then 6.
     */
    public final void reset()
    {
        super.reset();

        timer = (byte) (state & -8);
        dir = (byte) (state - timer);

        if ((timer & -128) != 0)
            dir <<= 1;

        homeX = posX; homeY = posY;
        aiState = 0;
        targetId = -1;

        enemyHealth = ENEMY_HEALTH;
        offScreenCount = 0;

        // Enemies with attrs[9] bit 16 carry the shared lastClickedEntity overlay, positioned on
        // them here and again in draw.
        if ((attrs[9] & 16) != 0)
            place(LevelController.lastClickedEntity, state, MainCanvas.frame, posX, posY);
    }

    public final void update()
    {
        if (aiState >= 64) //STATE_DEAD
        {
            if (aiState == 65) //DISAPPEAR
            {
                // The off-screen count only starts after the death animation has looped; any tick
                // inside the view restarts it.
                if (looped)
                {
                    if (!LevelController.insideView(posX, posY))
                        offScreenCount++;
                    else
                        offScreenCount = 0;

                    if (offScreenCount > 100)
                        flags |= FLAG_DISAPPEAR;
                }
            }
            else if (aiState == 64) //DEAD
            {
                // Waits for the death animation to finish, then plays the sound and switches to
                // the disappear animation with flag 0x40; until then only collisions are resolved.
                if (looped)
                {
                    MainCanvas.playSound(4); // death
                    aiState = 65; // DISAPPEAR
                    timer = -128; //STATE_DEATH
                    advanceState(timer, dir);
                    flags |= 0x40;
                }
                else
                {
                    resolveCollision();
                }
            }
        }
        else
        {
            // A pending animation overrides the AI and returns before velocity is set, so the
            // enemy does not move; the stagger code 40 keeps playing until it loops, any other
            // code plays one frame before being cleared.
            if (pendingState >= 0)
            {
                if (timer != pendingState)
                {
                    timer = pendingState; //STATE_STAGGER
                    advanceState(timer, dir);
                }
                advanceFrame();

                if (pendingState == 40 && !looped)
                    return;
                pendingState = -1;

                return;
            }

            // Stunned enemies stand and spin every 4 ticks: odd slots add 1, even slots add 7 (a
            // step the other way mod 8), so a stun of 100 gives 25 turns.
            if (stunTimer > 0)
            {
                timer = 8;
                if ((stunTimer & 3) == 0)
                {
                    dir += (slot & 1) != 0 ? 1 : 7;
                    dir &= 7;
                }
                stunTimer--;
            }
            else
            {
                short attr = attrs[9];
                // range is the view distance for spotting; attackRange is the per-axis reach chase
                // uses before it must walk.
                range = 90;

                // Bit 16 gives 30; attrs[9] equal to just bit 128, or bit 256 set, gives 10; all
                // others get 62.
                if ((attr & 16) != 0)
                    attackRange = 30;
                else if ((attr & ~128) == 0 && (attr & 128) != 0)
                    attackRange = 10;
                else if ((attr & 256) != 0)
                    attackRange = 10;
                else
                    attackRange = 62;

                // Bit 32 adds a quarter to both, e.g. 62 becomes 77 and 90 becomes 112.
                if ((attr & 32) != 0)
                {
                    attackRange += attackRange >> 2;
                    range += range >> 2;
                }

                switch (aiState)
                {
                    case 0:
                    {
                    	int type;
                    	Actor target;
                    	// Idle type 4 never spots anything; every other type looks for a target
                    	// each tick before doing its idle behaviour.
                    	if (((type = attrs[7] & 0xF) != 4) && //NONE
                            ((target = findTarget()) != null))
                        {
                            // A corpse found through deadActors makes the enemy target the first
                            // player unit.
                            if (target.kind != 0)
                                target = PlayerUnit.head;

                            if (target.kind == 0)
                                targetId = target.slot;
                            else
                                targetId = PlayerUnit.head.slot;
                    		
                            // Sending EVENT_TARGET to itself puts this enemy into the alert state
                            // and starts the relay to linked enemies.
                            MainCanvas.playSound(7);
                            handleMessage(6, slot, slot); //EVENT_TARGET
                        }
                        else
                        {
                            // Bits 4 to 6 of attrs[7] select the row in walkPatterns or turnSteps.
                            int pattern = (attrs[7] & 112) >> 4; // PATTERN shift

                            if (type == 2) //ROAM
                            {
                                if (waitCounter > 0)
                                    waitCounter--;
                                else if (waitCounter == 0)
                                {
                                    byte step = walkPatterns[pattern][patternStep];

                                    patternStep++;
                                    if (patternStep >= walkPatterns[pattern].length)
                                        patternStep = 0;
                                    // Only the sign of the direction's x and y matters, so a
                                    // diagonal step moves the waypoint by both ROAM_WIDTH and
                                    // ROAM_HEIGHT.
                                    if (Actor.dirX[step] < 0)
                                        homeX -= attrs[10]; //ROAM_WIDTH
                                    else if (Actor.dirX[step] > 0)
                                        homeX += attrs[10];
                                    if (Actor.dirY[step] < 0)
                                        homeY -= attrs[11]; //ROAM_HEIGHT
                                    else if (Actor.dirY[step] > 0)
                                        homeY += attrs[11];
                                    timer = 8;
                                    waitCounter = -1;
                                }
                                else if (isWithin(homeX, homeY, 5))
                                {
                                    timer = 8;
                                    waitCounter = DELAY_ROAM_MOVE;
                                }
                                else
                                {
                                    // timer 0 walks at the slow speed set below.
                                    dir = LevelController.directionTo(homeX - posX, homeY - posY);

                                    timer = 0;
                                }
                            }
                            else if (type == 3) //TURN
                            {
                                // waitCounter counts up while the enemy stands, and past
                                // DELAY_ANGER it turns and counts again from 0.
                                if (waitCounter > DELAY_ANGER)
                                {
                                    waitCounter = 0;
                                    // After 61 standing ticks the facing rotates by the next entry
                                    // of the row, e.g. row 1 turns +2, -2, -2, +2 and so returns
                                    // to the start facing every four turns.
                                    dir += turnSteps[pattern][patternStep];
                                    dir &= 7;

                                    patternStep++;
                                    if (patternStep >= turnSteps[pattern].length)
                                        patternStep = 0;
                                }
                                else
                                {
                                    waitCounter++;
                                    timer = 8;
                                }
                            }
                            else
                            {
                                timer = 8;
                            }
                        }
                        break;
                    }
                    case 1:
                        // Alert: stands facing the target; with waitCounter 3 from handleMessage
                        // it counts 2, 1, 0, -1 and switches to tracking on the fourth tick. It
                        // reads entities[targetId], which handleMessage sets before entering this
                        // state.
                        timer = 8;
                        dir = LevelController.directionTo(LevelController.entities[targetId].posX - posX, LevelController.entities[targetId].posY - posY);
                        waitCounter--;
                        if (waitCounter < 0)
                            aiState = 3; //TRACK

                        break;
                    case 3:
                        chase();
                }
            }
        }

        // Runs every tick, including while stunned or dying, so the animation always follows the
        // chosen timer and dir.
        advanceState(timer, dir);
        advanceFrame();

        if (timer == 28) //MOVE
        {
            // The y component reads the same offset table two directions ahead, a quarter turn, so
            // one table serves both axes; code 28 uses the medium table, code 0 the small one, any
            // other code stands still.
            velX = Actor.mediumOffsets[dir];
            velY = Actor.mediumOffsets[((dir + 6) % 8)];
        }
        else if (timer == 0)
        {
            velX = Actor.smallOffsets[dir];
            velY = Actor.smallOffsets[((dir + 6) % 8)];
        }
        else
        {
            velX = 0;
            velY = 0;
        }

        if ((velX != 0) || (velY != 0))
            move();
    }

    public final boolean isAlive()
    {
        if (enemyHealth > 0)
            return true;
        else
        	return false;
    }

    /**
     * Draws the sprite, then while alive an icon 29 pixels above the feet: 5 when stunned, 3 when
     * alert or tracking with waitCounter not negative, 8 for idle type NONE, 6 when a forced
     * target is set without a rocket, and 9 or 10 for rocket carriers depending on tracking.
     */
    public final void draw(Graphics g)
    {
        MainCanvas.drawObject(g, this);

        if (isAlive())
        {
            if ((attrs[9] & 16) != 0)
            {
                // The overlay follows the enemy only in the play state outside sub-state 4;
                // otherwise it is drawn where it was last placed.
                if ((MainCanvas.subState != 4) &&
                    (MainCanvas.state == 12)) //STATE_PLAY
                {
                    place(LevelController.lastClickedEntity, state, MainCanvas.frame, posX, posY);
                }
                LevelController.lastClickedEntity.draw(g);
            }

            int drawn = 1;
            if (stunTimer > 0)
                place(LevelController.hoverEntity, 5, MainCanvas.frame, posX, posY - 23 - 6);
            else if ((aiState != 0) &&
            		 (waitCounter >= 0))
            {
                place(LevelController.hoverEntity, 3, MainCanvas.frame, posX, posY - 23 - 6);
            }
            else if ((attrs[7] & 0xF) == 4) //NONE
                place(LevelController.hoverEntity, 8, MainCanvas.frame, posX, posY - 23 - 6);
            else if ((attrs[5] >= 0) &&
                     ((attrs[9] & 256) == 0))
            {
                place(LevelController.hoverEntity, 6, MainCanvas.frame, posX, posY - 23 - 6);
            }
            else if ((attrs[9] & 256) != 0)
            {
                if (aiState == 3) //TRACK
                    place(LevelController.hoverEntity, 9, MainCanvas.frame, posX, posY - 23 - 6);
                else
                    place(LevelController.hoverEntity, 10, MainCanvas.frame, posX, posY - 23 - 6);
            }
            else
                drawn = 0;

            if (drawn != 0)
                LevelController.hoverEntity.draw(g);

            if ((aiState != 0) &&
                ((attrs[9] & 256) == 0)) // ROCKET
            {
                // The health bar is clipped to a 128 by 136 area and shown only once the enemy has
                // left idle and carries no rocket.
                g.setClip(0, 0, 128, 136);
                MainCanvas.drawHealthBar(g, posY - MainCanvas.camY - 29, posX - MainCanvas.camX - 11, enemyHealth, false);
            }
        }
    }

    /**
     * Picks the nearest living player that passes scoreTarget; the best distance so far is passed
     * as the limit, so farther players are rejected early.
     */
    private Actor findTarget()
    {
        int minDist = 10000;
        Actor target = null;

        Actor iter = PlayerUnit.head;
        while (iter != null)
        {
            int score;
            if ((iter.isAlive()) &&
                ((score = scoreTarget(iter, minDist)) >= 0) && (score < minDist))
            {
                minDist = score;
                target = iter;
            }
            iter = ((PlayerUnit)iter).next;
        }

        // With no player visible, any visible corpse in deadActors is returned, so bodies raise the
        // alarm.
        if (target == null)
        {
            for (int i = 0; i < deadActors.size(); i++)
            {
                Actor other = (Actor)deadActors.elementAt(i);
                if (scoreTarget(other, 10000) >= 0)
                    return other;
            }

        }

        return target;
    }

    /**
     * Returns an approximate distance, or -1 when the target is farther than limit or range,
     * outside the view cone, or hidden. The estimate is max + about 0.31 * min: for dx 30, dy 40
     * it computes 70 - 15 - 7 + 1 = 49 against a true 50.
     */
    private int scoreTarget(Actor target, int limit)
    {
        deltaX = target.posX - posX;
        absDeltaX = deltaX > 0 ? deltaX : -deltaX;
        deltaY = target.posY - posY;
        absDeltaY = deltaY > 0 ? deltaY : -deltaY;

        int min = absDeltaX > absDeltaY ? absDeltaY : absDeltaX;
        int dist = absDeltaX + absDeltaY - (min >> 1) - (min >> 2) + (min >> 4);

        if (limit < dist)
            return -1;
        if (dist > range)
            return -1;
        // The target must pass isInDirection for both neighbours of the facing, dir+1 and dir+7
        // (one step back) mod 8.
        if (!LevelController.isInDirection(dir + 1 & 0x7, deltaX, deltaY))
            return -1;
        if (!LevelController.isInDirection(dir + 7 & 0x7, deltaX, deltaY))
            return -1;
        // Line of sight is tested 13 pixels above both positions using blocking mode 2.
        if (LevelController.lineBlocked(posX, posY - 13, target.posX, target.posY - 13, 2))
            return -1;

        return dist;
    }

    /**
     * Picks the target in order: the forced slot in attrs[5] if occupied, else targetId, falling
     * back to the first player when either is missing or dead. With no living target, or a
     * range-limited enemy whose target leaves the range box, it drops back to idle.
     */
    private void chase()
    {
        Actor target = null;

        // attrs[7] equal to 1 marks an enemy that never walks after a target: it stands when out
        // of reach and gives up beyond range.
        int rangeLimited = attrs[7] == 1 ? 1 : 0;
        if (targetId >= 0)
            target = LevelController.entities[targetId];

        targetSlot = attrs[5]; //TARGET
        if ((targetSlot >= 0) &&
            (LevelController.entities[targetSlot] != null))
        {
            target = LevelController.entities[targetSlot];
        }

        if (target == null)
        {
            target = PlayerUnit.head;
        }
        else if (!target.isAlive())
        {
            target = PlayerUnit.head;
        }

        boolean noTarget = false;
        if (target == null)
            noTarget = true;
        else if (!target.isAlive())
            noTarget = true;
        else
        {
            deltaX = target.posX - posX;
            deltaY = target.posY - posY;
            absDeltaX = deltaX >= 0 ? deltaX : -deltaX;
            absDeltaY = deltaY >= 0 ? deltaY : -deltaY;

            if ((rangeLimited != 0) && (
            		(absDeltaX > range) ||
            		(absDeltaY > range))) {
                noTarget = true;
            }
        }

        if (noTarget)
        {
            targetId = -1;
            timer = 8;

            aiState = 0;
            return;
        }

        int needPath = 0, canAttack = 1;
        // Reach is checked per axis against attackRange; a line blocked in mode 2 needs a path and
        // forbids attacking, and mode 1 only forbids attacking.
        if ((absDeltaX > attackRange) ||
            (absDeltaY > attackRange))
        {
            needPath = 1;
        }
        else if (LevelController.lineBlocked(posX, posY, target.posX, target.posY, 2))
        {
            needPath = 1; canAttack = 0;
        }

        if ((canAttack != 0) &&
            (LevelController.lineBlocked(posX, posY, target.posX, target.posY, 1)))
        {
            canAttack = 0;
        }

        if (needPath != 0)
        {
            // Out of reach the cooldown is reset to 50; approach later clamps it down to the
            // chosen attack's delay.
            attackCooldown = TIME_ATTACK;
            if (rangeLimited != 0)
            {
                timer = 8;
                return;
            }

            homeX = posX;
            homeY = posY;
            timer = 28; //MOVE

            // With a clear line the enemy walks straight at the target; otherwise
            // chooseMoveDirection picks a step, and a negative result makes it stand this tick.
            if (canAttack != 0)
            {
                dir = LevelController.directionTo(deltaX, deltaY);
                return;
            }

            byte newDir;
            if ((newDir = LevelController.chooseMoveDirection(this, target.posX, target.posY, target.tileX, target.tileY)) < 0)
            {
                timer = 8;
                return;
            }
            dir = newDir;
        }
        else
        {
            approach(target);
        }

    }

    /**
     * Forwards a message to the enemy whose slot is in attrs[index]; the relay stops at a negative
     * link, an empty slot or the slot that started it, so a chain of links circling back to the
     * origin reaches each member once.
     */
    private void relayMessage(int index, int originSlot, int arg2)
    {
        short target;
        if ((
        		(target = attrs[index]) >= 0) &&
        		(target != originSlot) &&
        		(LevelController.entities[target] != null)
        		)
        {
            ((Enemy)LevelController.entities[target]).handleMessage(index, originSlot, arg2);
        }
    }

    /**
     * Only EVENT_TARGET (6) is handled. An alive idle enemy becomes alert for 3 ticks with
     * cooldown 50, and attrs[7] becomes 35, i.e. idle type TURN (35 & 0xF = 3) with pattern 2,
     * used when it later returns to idle. The message is relayed even when this enemy was already
     * alert.
     */
    public final void handleMessage(int msg, int originSlot, int arg2)
    {
        switch (msg)
        {
            case 6: // EVENT_TARGET
                if ((isAlive()) &&
                    (aiState == 0))
                {
                    attrs[7] = 35;
                    if (targetId < 0)
                        targetId = PlayerUnit.head.slot;

                    aiState = 1;
                    waitCounter = 3;
                    attackCooldown = TIME_ATTACK;
                }

                relayMessage((byte)msg, originSlot, arg2);
        }
    }

    /**
     * The low 8 bits of hitFlags are the damage. Bit 512 marks a silent hit that does not alert,
     * bit 1024 stuns without damage, bit 256 scores an extra kill type with a screen flash, and
     * any bit in 0x7F00 disables the damage scaling.
     */
    public final void takeDamage(Actor attacker, int hitFlags)
    {
        if (!isAlive())
            return;

        if ((hitFlags & 512) == 0)
        {
            if (attacker.kind == 0)
                targetId = attacker.slot;
            else
                targetId = PlayerUnit.head.slot;

            handleMessage(6, slot, slot); //EVENT_TARGET
        }

        if ((hitFlags & 1024) != 0)
        {
            stunTimer = 100;
            return;
        }

        // A rocket carrier fires its rocket once when hit and clears bit 256 (masking with -257).
        if ((attrs[9] & 256) != 0)
        {
            fire(dir, posX, posY, (short)-1, (byte)2, true);
            attrs[9] &= -257;
        }

        int damage;
        if ((damage = hitFlags & 0xFF) == 0)
            return;

        int armored = (attrs[9] & 16) != 0 ? 1 : 0;
        // Scaled damage is doubled against an idle or alert enemy and quartered against an armored
        // one, never below 1: a 25 hit on an idle armored enemy becomes 50, then 12.
        if ((hitFlags & 0x7F00) == 0)
        {
            if ((aiState == 1) ||
                (aiState == 0))
                damage <<= 1;
            if (armored != 0) damage >>= 2;
            if (damage < 1) damage = 1;
        }

        enemyHealth -= damage;
        if (!isAlive())
        {
            aiState = 64; // DEAD
            if (aiState == 2)
                attrs[8] = 0;

            if ((hitFlags & 256) != 0)
            {
                LevelController.scoreParts[2]++;
                MainCanvas.flashTimer = 10;
                MainCanvas.flashType = 1;
            }

            if ((hitFlags & 512) != 0)
            {
                LevelController.scoreParts[1]++;
                // Death animation codes differ by armor and by silent kill: -120/-124 for silent
                // kills, -112/-116 otherwise.
                if (armored != 0) timer = -120;
                else timer = -124;
            }
            else
            {
                LevelController.scoreParts[0]++;
                if (armored != 0) timer = -112;
                else timer = -116;
            }

            animSet = LevelController.pathFlag;
            state = -1;
            advanceState(timer, dir);

            // The corpse joins deadActors so other enemies can spot it.
            deadActors.addElement(this);
        } else {
            // A survivor staggers unless it is armored and still above 25 health.
            if ((armored == 0) || (enemyHealth <= 25)) {
                pendingState = 40;
            }
        }
    }

    /**
     * Chooses attack parameters by priority: a carried rocket, a melee hit within 8 pixels, the
     * armored attack, or the default attack. Returns true while an attack animation is still
     * playing or when an attack starts this tick, false when the enemy is waiting out its
     * cooldown.
     */
    private boolean approach(Actor target)
    {
        int timerValue;
        int hitDamage;
        int resetCooldown;
        int attackKind;

        // targetSlot is reused here to hold the attrs[9] flag bits, taken before the rocket bit is
        // cleared, so the rocket branch below still sees bit 256.
        targetSlot = attrs[9];
        if ((targetSlot & 256) != 0) // ROCKET
        {
            timerValue = -104;
            hitDamage = 120;
            resetCooldown = 20;
            attackKind = 2;
            // Cooldown 0 drops to -1 at the decrement below, so a rocket fires on this same tick.
            attackCooldown = 0;
            attrs[9] &= -257; // ROCKET mask
        }
        else if (isWithin(target.posX, target.posY, 8))
        {
            timerValue = -92;
            hitDamage = 50;
            resetCooldown = 10;
            attackKind = 4;
        }
        else if ((targetSlot & 16) != 0)
        {
            timerValue = 16;
            hitDamage = 50;
            resetCooldown = 12;
            attackKind = 5;
        }
        else
        {
            timerValue = 16;
            hitDamage = 25;
            resetCooldown = 5;
            attackKind = 0;
        }

        // The cooldown runs down every tick, also while the attack animation plays; returning
        // early keeps the current animation and facing until it loops.
        attackCooldown--;
        if ((timer == timerValue) &&
            (!looped))
        {
            return true;
        }
        dir = LevelController.directionTo(target.posX - posX, target.posY - posY);

        // Clamps the 50 set by chase down to this attack's delay.
        if (attackCooldown > resetCooldown)
            attackCooldown = (byte)resetCooldown;

        // Fires once the cooldown is below 0, so after a reset to 5 the next attack comes six
        // ticks later.
        if (attackCooldown < 0)
        {
            timer = (byte)timerValue;
            if (attackKind == 2)
            {
                if ((targetSlot & 256) != 0) // ROCKET
                    fire(dir, posX, posY, (short)-1, (byte)2, true);
            }
            else if( attackKind == 0 )
            {
            	// attack only every 3rd time
            	if ( attackCount == 0 )
            		target.takeDamage(this, hitDamage);
            	
            	// The default attack deals damage only when attackCount was 0, one hit in three
            	// attempts.
            	attackCount++;
				if (attackCount >= 3)
					attackCount = 0;
				if ( isAlive() )
		            MainCanvas.playSound(7);
            }
            else
            {
				target.takeDamage(this, hitDamage);
				if ( isAlive() )
		            MainCanvas.playSound(7);
            }
            attackCooldown = (byte)resetCooldown;
            homeX = posX;
            homeY = posY;

            return true;
        }
        // Waiting for the cooldown, the enemy stands facing the target.
        timer = 8;

        return false;
    }

    /**
     * Sets the overlay's frame from the global frame count and moves it to x, y; negative counts
     * are shifted up by a constant so the modulo gives a non-negative index.
     */
    private static void place(Actor overlay, int animIndex, int frameCount, int x, int y)
    {
        if (frameCount < 0)
            frameCount += 575769600;

        int frameIndex = frameCount %
        		Actor.animFrames[overlay.animSet][animIndex].length;
        
        overlay.frameValue = Actor.animFrames[overlay.animSet][animIndex][frameIndex];
        overlay.posX = (short)x; overlay.posY = (short)y;
    }
}
