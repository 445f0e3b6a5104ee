/*
 * Runs the player's squad: a doubly linked list of units starting at head, steered by a shared
 * cursor actor (hero) that the leader moves with the direction keys each tick. Fire presses become
 * commands through issueCommand, which fixes a gather point (pathX, pathY), copies the command
 * into every unit's flags2 and puts them all in phase 1. The leader walks to the point while
 * followers trail the unit ahead; buildPath then gives each follower a slot around it (phase 2),
 * and units settle in phase 3, where the leader runs any arrival action and activates the focus if
 * one is set. All squad state lives in statics, so the first unit added while resetPending is set
 * becomes head and resets it, and later units need head to be non-null.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Actor {
	/**
	 * Set true to make the next squad unit added become head and reset all shared squad state in
	 * addToList.
	 */
	static boolean resetPending;
	/**
	 * Cursor actor moved by the leader's input; units face it and fire toward it, and its timer
	 * holds the wanted cursor state, which handleInput applies with setState when it differs.
	 */
	static Actor hero;
	static Actor hovered;
	/**
	 * Short-lived actor copied from the cursor; its timer counts up from -60 and handleInput drops
	 * it once it reaches -1.
	 */
	static Actor marker;
	/**
	 * 0 for normal pointing, 1 after key 16 for targeting, where fire on an enemy starts a chase;
	 * key 16 toggles back.
	 */
	static byte mode;
	/**
	 * Set by handleInput for one tick when fire is pressed over an enemy in mode 0; each unit's
	 * update then attacks hovered.
	 */
	static boolean actionReady;
	static boolean chasing;
	static boolean inputEnabled;
	/**
	 * Acceleration added to the base 5-pixel cursor step, held in -8..8 and reset when its axis
	 * has no key down.
	 */
	static byte inputDx;
	static byte inputDy;
	/**
	 * Chooses attack damage and the cursor state over enemies; 0 disables attackTarget, and 4 is
	 * forced when a chase reaches its target.
	 */
	static byte resourceKind;
	static PlayerUnit head;
	/**
	 * Actor the current command aims at; the leader in phase 3 activates and clears it, and a
	 * chase drops it once it dies or stops being kind 1.
	 */
	static Actor focus;
	/**
	 * Shared supply counts spent by spendAction for ammo types 2 and 3; each added unit raises
	 * both by 1, or by 2 in hard mode.
	 */
	static byte supplyA;
	static byte supplyB;
	/**
	 * Units still alive; takeDamage lowers it and buildPath uses it to spread the slots.
	 */
	static byte livingCount;
	static byte spawnCounter;
	/**
	 * Follower slot target: x, y and the neighbour pair passed on to chooseMoveDirection.
	 */
	short[] path;
	byte facing;
	PlayerUnit next;
	PlayerUnit prev;
	/**
	 * Taken from spawnCounter and used as this unit's bar slot.
	 */
	byte order;
	/**
	 * Companion actor drawn with this unit, kept on its position and set to state 8 while moving
	 * or 0 while still.
	 */
	Actor indicator;
	static boolean skipInput;
	/**
	 * holdTime and holdTimer give the delay in ticks before an arrived leader activates the focus;
	 * issueCommand zeroes holdTimer.
	 */
	public static short holdTime;
	public static short holdTimer;
	/**
	 * 1 while heading to the gather point or trailing, 2 while walking to the slot in path, 3 once
	 * settled.
	 */
	byte phase;
	/**
	 * Command code from issueCommand; bit 0x40 asks for a one-shot arrival action, and bits 0x8
	 * and 0x4 make the leader fire ammo 2 or 3 on arrival.
	 */
	int flags2;
	/**
	 * pathX, pathY and pathDir are the gather point and facing of the current command, shared by
	 * all units.
	 */
	private static int pathX;
	private static int pathY;
	private static byte pathDir;
	/**
	 * Neighbour pair for the gather point, passed with it to chooseMoveDirection.
	 */
	private static byte[] pathCorner;

	public PlayerUnit() {
		super();
		// Four entries: slot x, slot y and the slot's neighbour pair.
		this.path = new short[4];
	}

	static {
		final byte[] markerDx = new byte[] { 0, 54, 54, 54, 0, -49, -49, -49};
		final byte[] markerDy = new byte[] { -61, -61, 0, 39, 39, 39, 0, -61};
		PlayerUnit.skipInput = false;
		PlayerUnit.pathCorner = new byte[2];
	}

	public final void addToList() {
		// Actors without flag 0x8 take Actor's own list; the rest join the squad list.
		if ((this.flags & 0x8) == 0x0) {
			super.addToList();
		}
		else {
			PlayerUnit prevLink;
			if (PlayerUnit.resetPending) {
				PlayerUnit.resetPending = false;
				PlayerUnit.head = this;
				PlayerUnit.focus = null;
				prevLink = (this.next = null);
				this.prev = prevLink;
				// The cursor starts in state 6, the no-target state of updateHeroAction, at the
				// camera plus 64, 68, the middle of the 128 by 136 area handleInput clamps it to.
				PlayerUnit.hero.timer = 6;
				PlayerUnit.hero.setState(PlayerUnit.hero.timer);
				PlayerUnit.hero.posX = (short)(LevelController.cameraX + 64);
				PlayerUnit.hero.posY = (short)(LevelController.cameraY + 68);
				PlayerUnit.inputDx = 0;
				PlayerUnit.inputDy = 0;
				PlayerUnit.mode = 0;
				PlayerUnit.inputEnabled = true;
				PlayerUnit.hovered = null;
				PlayerUnit.marker = null;
				PlayerUnit.actionReady = false;
				PlayerUnit.chasing = false;
				PlayerUnit.supplyA = 0;
				PlayerUnit.supplyB = 0;
				PlayerUnit.livingCount = 0;
				PlayerUnit.spawnCounter = 0;
				MainCanvas.updateBar(0, 0, 0);
			}
			else {
				PlayerUnit tail;
				// Walks to the tail, one step per unit; needs head to be set, so resetPending must
				// have been used for the first unit.
				for (tail = PlayerUnit.head; tail.next != null; tail = tail.next) {}
				tail.next = this;
				prevLink = (this.prev = tail);
				this.next = null;
			}
			// order follows spawnCounter rather than livingCount, so bar slots are not reused
			// after a death until the next reset.
			this.order = PlayerUnit.spawnCounter++;
			++PlayerUnit.livingCount;
			if (MainCanvas.hardMode) {
				PlayerUnit.supplyA += 2;
				PlayerUnit.supplyB += 2;
			}
			else {
				++PlayerUnit.supplyA;
				++PlayerUnit.supplyB;
			}
			this.health = 200;
			this.setFacing((byte)0);
			// Keeps the current state with its low three bits cleared.
			this.timer = (byte)(this.state & 0xFFFFFFF8);
			this.dir = LevelController.directionTo(PlayerUnit.hero.posX - this.posX, PlayerUnit.hero.posY - this.posY);
			this.advanceState(this.timer, this.dir);
			(this.indicator = LevelController.focusEntity.copyAt(this.posX, this.posY, 0, LevelController.focusEntity.state)).timer = 0;
			this.indicator.advanceState(this.indicator.timer, this.dir);
			MainCanvas.updateBar(2, 2, PlayerUnit.supplyA);
			MainCanvas.updateBar(2, 3, PlayerUnit.supplyB);
			// The bar value packs health into the high 16 bits and the 200 maximum into the low
			// ones: full health gives 200 * 65536 + 200 = 13107400.
			MainCanvas.updateBar(3, this.order, (this.health << 16) + 200);
		}
	}

	/**
	 * Unlinks this unit, moving head on when it is the head. A lone unit is never unlinked, so
	 * head stays non-null. This unit's own next and prev are left as they were.
	 */
	public final void removeFromList() {
		if (PlayerUnit.head.next == null) {
			return;
		}
		if (this == PlayerUnit.head) {
			PlayerUnit.head = PlayerUnit.head.next;
		}
		if (this.next != null) {
			this.next.prev = this.prev;
		}
		if (this.prev != null) {
			this.prev.next = this.next;
		}
	}

	private void setFacing(final byte facing) {
		// Values outside 0..3 fall back to 0.
		if (facing < 0 || facing >= 4) {
			this.facing = 0;
		}
		else {
			this.facing = facing;
		}
	}

	/**
	 * Deals damage by resourceKind and queues an attack state; kind 0 does nothing, and a unit
	 * already in state 16 does not attack again. frame & 3 gates two kinds: kind 1 hits for 100 on
	 * one frame in four and kind 2 on the other three; kind 3 deals 356, and kind 4 deals 612 with
	 * state 32 instead of 16 and no sound. The state is queued even when damage comes out 0.
	 */
	private void attackTarget(final Actor actor) {
		if (actor == null || this.timer == 16) {
			return;
		}
		int damage = 100;
		final int frameSlot = MainCanvas.frame & 0x3;
		if (PlayerUnit.resourceKind == 0) {
			return;
		}
		if (PlayerUnit.resourceKind == 4) {
			damage = 612;
			this.pendingState = 32;
		}
		else {
			this.pendingState = 16;
			MainCanvas.playSound(7);
		}
		if (PlayerUnit.resourceKind == 1 && frameSlot != 0) {
			damage = 0;
		}
		else if (PlayerUnit.resourceKind == 2 && frameSlot == 0) {
			damage = 0;
		}
		else if (PlayerUnit.resourceKind == 3) {
			damage = 356;
		}
		LevelController.addHint(PlayerUnit.hero.posX, PlayerUnit.hero.posY);
		actor.takeDamage(this, damage);
	}

	public final void takeDamage(final Actor attacker, final int amount) {
		// Ignored once dead or while level flag 0 is set.
		if (this.health <= 0 || LevelController.isFlagSet(0)) {
			return;
		}
		this.health -= amount;
		// A fatal hit clamps health to 0, queues state -80, takes the unit off the squad list and
		// registers it through Actor's addToList instead; the last death sets entityCount to 250.
		if (this.health <= 0) {
			this.health = 0;
			MainCanvas.playSound(4);
			this.pendingState = -80;
			--PlayerUnit.livingCount;
			this.removeFromList();
			super.addToList();
			if (PlayerUnit.livingCount == 0) {
				LevelController.entityCount = 250;
			}
			MainCanvas.updateBar(3, this.order, (this.health << 16) + 200);
		}
		else {
			// A survivable hit queues state 40 and a hint 20 pixels above the unit.
			this.pendingState = 40;
			LevelController.addHint(this.posX, (short)(this.posY - 20));
			MainCanvas.updateBar(1, this.order, (this.health << 16) + 200);
		}
	}

	public final boolean isAlive() {
		return this.health > 0;
	}

	/**
	 * Called once per tick from the leader's update: moves the cursor, ages the marker, turns fire
	 * presses into attacks or commands by mode, then steers the camera.
	 */
	private static void handleInput() {
		PlayerUnit.hero.advanceFrame();
		if (PlayerUnit.marker != null) {
			PlayerUnit.marker.advanceFrame();
			// From -60 the counter reaches -1 after 59 ticks; buildPath sets -1 so the marker goes
			// on the next tick.
			if (++PlayerUnit.marker.timer >= -1) {
				PlayerUnit.marker = null;
			}
		}
		int targetX = 0;
		int targetY = 0;
		// Example: holding right for eight ticks raises inputDx to 8, so the cursor then moves 5 +
		// 8 = 13 pixels per tick; letting go resets it.
		if (MainCanvas.consumeKey(260, false)) {
			targetX = -5;
			if (PlayerUnit.inputDx > -8) {
				--PlayerUnit.inputDx;
			}
		}
		if (MainCanvas.consumeKey(1032, false)) {
			targetX = 5;
			if (PlayerUnit.inputDx < 8) {
				++PlayerUnit.inputDx;
			}
		}
		if (MainCanvas.consumeKey(65, false)) {
			targetY = -5;
			if (PlayerUnit.inputDy > -8) {
				--PlayerUnit.inputDy;
			}
		}
		if (MainCanvas.consumeKey(4098, false)) {
			targetY = 5;
			if (PlayerUnit.inputDy < 8) {
				++PlayerUnit.inputDy;
			}
		}
		// skipInput freezes acceleration for one tick, neither adding nor resetting it, then
		// clears itself.
		if (!PlayerUnit.skipInput) {
			if (targetX == 0) {
				PlayerUnit.inputDx = 0;
			}
			else {
				targetX += PlayerUnit.inputDx;
			}
			if (targetY == 0) {
				PlayerUnit.inputDy = 0;
			}
			else {
				targetY += PlayerUnit.inputDy;
			}
		}
		else {
			PlayerUnit.skipInput = false;
		}
		// Offsets turn into absolute positions only when nonzero, so no key means no move.
		if (targetX != 0 || targetY != 0) {
			targetX += PlayerUnit.hero.posX;
			targetY += PlayerUnit.hero.posY;
		}
		// A step that would leave viewBounds is dropped; if the cursor is already outside, it is
		// clamped to the 128 by 136 rectangle at the camera.
		if (LevelController.containsPoint(LevelController.viewBounds, targetX, targetY) && (targetX != 0 || targetY != 0)) {
			PlayerUnit.hero.posX = (short)targetX;
			PlayerUnit.hero.posY = (short)targetY;
		}
		else if (!LevelController.containsPoint(LevelController.viewBounds, PlayerUnit.hero.posX, PlayerUnit.hero.posY)) {
			if (PlayerUnit.hero.posX < LevelController.cameraX) {
				PlayerUnit.hero.posX = LevelController.cameraX;
			}
			else if (PlayerUnit.hero.posX > LevelController.cameraX + 128) {
				PlayerUnit.hero.posX = (short)(LevelController.cameraX + 128);
			}
			if (PlayerUnit.hero.posY < LevelController.cameraY) {
				PlayerUnit.hero.posY = LevelController.cameraY;
			}
			else if (PlayerUnit.hero.posY > LevelController.cameraY + 136) {
				PlayerUnit.hero.posY = (short)(LevelController.cameraY + 136);
			}
		}
		// Kind 1 is treated as an enemy throughout this class.
		final boolean hoveringEnemy = PlayerUnit.hovered != null && PlayerUnit.hovered.kind == 1;
		PlayerUnit.actionReady = false;
		switch (PlayerUnit.mode) {
			case 0: {
				updateHeroAction(PlayerUnit.hovered, false);
				if (hoveringEnemy) {
					if (MainCanvas.consumeKey(262656, false)) {
						PlayerUnit.actionReady = true;
					}
				}
				else if (MainCanvas.consumeKey(262656, true)) {
					// Kind 7 targets with attrs[6] >= 0 name an entity in
					// LevelController.entities; when its timer is 0 the press only flashes type 2,
					// otherwise subState becomes 1. A negative attrs[6] sets subState directly.
					if (PlayerUnit.hovered != null && PlayerUnit.hovered.kind == 7) {
						if (PlayerUnit.hovered.attrs[6] < 0) {
							MainCanvas.subState = 1;
						}
						else if (LevelController.entities[PlayerUnit.hovered.attrs[6]].timer == 0) {
							MainCanvas.flashTimer = 10;
							MainCanvas.flashType = 2;
						}
						else {
							MainCanvas.subState = 1;
						}
					}
					else {
						// Anything else becomes a command from actionCode aimed at the cursor; a
						// null hovered gives a plain move (1).
						issueCommand(actionCode(PlayerUnit.hovered), PlayerUnit.hovered, PlayerUnit.hero.posX, PlayerUnit.hero.posY);
					}
				}
				if (MainCanvas.consumeKey(16, true)) {
					PlayerUnit.hero.timer = 9;
					PlayerUnit.mode = 1;
				}
				break;
			}
			case 1: {
				if (PlayerUnit.hovered != null) {
					if (PlayerUnit.hovered.kind != 1) {
						updateHeroAction(PlayerUnit.hovered, false);
					}
				}
				else {
					PlayerUnit.hero.timer = 9;
				}
				// Over an enemy, mode 1 shows cursor state 12 and fire starts a chase: a move
				// command to the enemy's position that, when accepted, makes it the focus.
				if (hoveringEnemy) {
					PlayerUnit.hero.timer = 12;
					if (MainCanvas.consumeKey(262656, false) && issueCommand(1, PlayerUnit.hovered, PlayerUnit.hovered.posX, PlayerUnit.hovered.posY)) {
						PlayerUnit.focus = PlayerUnit.hovered;
						PlayerUnit.chasing = true;
					}
				}
				else if (MainCanvas.consumeKey(262656, true)) {
					if (PlayerUnit.hovered != null && PlayerUnit.hovered.kind == 7) {
						if (PlayerUnit.hovered.attrs[6] < 0) {
							MainCanvas.subState = 1;
						}
						else if (LevelController.entities[PlayerUnit.hovered.attrs[6]].timer == 0) {
							MainCanvas.flashTimer = 10;
							MainCanvas.flashType = 2;
						}
						else {
							MainCanvas.subState = 1;
						}
					}
					else {
						issueCommand(actionCode(PlayerUnit.hovered), PlayerUnit.hovered, PlayerUnit.hero.posX, PlayerUnit.hero.posY);
					}
				}
				if (MainCanvas.consumeKey(16, true)) {
					PlayerUnit.marker = null;
					PlayerUnit.mode = 0;
					updateHeroAction(PlayerUnit.hovered, false);
				}
				break;
			}
		}
		// Applies the cursor state chosen above only when it changed.
		if (PlayerUnit.hero.timer != PlayerUnit.hero.state) {
			PlayerUnit.hero.setState(PlayerUnit.hero.timer);
		}
		// The camera aims at the midpoint of head and cursor, with y capped at 44 below the head.
		// Example: head y 100 and cursor y 300 give a midpoint of 200, capped to 144.
		if (LevelController.moveTicks < 0) {
			if (PlayerUnit.head.posY > (PlayerUnit.head.posY + PlayerUnit.hero.posY >> 1) - 68 + 24) {
				LevelController.applyCameraCommand(PlayerUnit.head.posX + PlayerUnit.hero.posX >> 1, PlayerUnit.head.posY + PlayerUnit.hero.posY >> 1, 2, 2);
			}
			else {
				LevelController.applyCameraCommand(PlayerUnit.head.posX + PlayerUnit.hero.posX >> 1, PlayerUnit.head.posY - 24 + 68, 2, 2);
			}
		}
	}

	/**
	 * Picks the cursor state for what it is over, plus a marker in some cases. With no actor,
	 * placeMarker puts a state 7 marker at the cursor, otherwise the cursor state becomes 6.
	 * Enemies take their state from resourceKind and get a state 12 marker in mode 1 whatever
	 * placeMarker is; among other kinds only 5 and 7 yield a marker. Unlisted kinds leave the
	 * cursor state unchanged.
	 */
	private static void updateHeroAction(final Actor actor, final boolean placeMarker) {
		if (actor == null) {
			if (placeMarker) {
				if (PlayerUnit.marker != null) {
					PlayerUnit.marker.posX = PlayerUnit.hero.posX;
					PlayerUnit.marker.posY = PlayerUnit.hero.posY;
				}
				else {
					PlayerUnit.marker = PlayerUnit.hero.copyAt(PlayerUnit.hero.posX, PlayerUnit.hero.posY, 520, (byte)7);
				}
				// Each new or moved marker restarts its -60 countdown.
				PlayerUnit.marker.timer = -60;
			}
			else {
				PlayerUnit.hero.timer = 6;
			}
			return;
		}
		int markerState = -1;
		if (actor.kind == 1) {
			switch (PlayerUnit.resourceKind) {
				case 1: {
					PlayerUnit.hero.timer = 10;
					break;
				}
				case 2: {
					PlayerUnit.hero.timer = 2;
					break;
				}
				case 3: {
					PlayerUnit.hero.timer = 3;
					break;
				}
				case 4: {
					PlayerUnit.hero.timer = 9;
					break;
				}
				default: {
					PlayerUnit.hero.timer = 13;
					break;
				}
			}
			if (PlayerUnit.mode == 1) {
				if (PlayerUnit.marker != null) {
					PlayerUnit.marker.posX = PlayerUnit.hero.posX;
					PlayerUnit.marker.posY = PlayerUnit.hero.posY;
					PlayerUnit.marker.setState((byte)12);
				}
				else {
					PlayerUnit.marker = PlayerUnit.hero.copyAt(PlayerUnit.hero.posX, PlayerUnit.hero.posY, 520, (byte)12);
				}
				PlayerUnit.marker.timer = -60;
			}
		}
		else {
			switch (actor.kind) {
				case 0: {
					PlayerUnit.hero.timer = 15;
					break;
				}
				case 3: {
					PlayerUnit.hero.timer = 8;
					break;
				}
				case 5: {
					PlayerUnit.hero.timer = 4;
					markerState = 5;
					break;
				}
				case 7: {
					PlayerUnit.hero.timer = 0;
					markerState = 1;
					break;
				}
				case 22: {
					PlayerUnit.hero.timer = 14;
					break;
				}
				case 24: {
					PlayerUnit.hero.timer = 0;
					break;
				}
			}
			if (placeMarker && markerState >= 0) {
				if (PlayerUnit.marker != null) {
					PlayerUnit.marker.posX = PlayerUnit.hero.posX;
					PlayerUnit.marker.posY = PlayerUnit.hero.posY;
					PlayerUnit.marker.setState((byte)markerState);
				}
				else {
					PlayerUnit.marker = PlayerUnit.hero.copyAt(PlayerUnit.hero.posX, PlayerUnit.hero.posY, 520, (byte)markerState);
				}
				PlayerUnit.marker.timer = -60;
			}
		}
	}

	/**
	 * Runs on the leader when it arrives. Puts the gather point six times the head's dir vector
	 * behind the head and gives each follower a slot six steps out from it in a spread direction.
	 * Followers then enter phase 2, this unit phase 3, and the marker expires next tick.
	 */
	private void buildPath() {
		byte livingCount = PlayerUnit.livingCount;
		int slot = 1;
		PlayerUnit.pathX = PlayerUnit.head.posX - Actor.dirX[PlayerUnit.head.dir] * 6;
		PlayerUnit.pathY = PlayerUnit.head.posY - Actor.dirY[PlayerUnit.head.dir] * 6;
		final byte[] gatherPair = LevelController.findNeighbourPair(PlayerUnit.pathX, PlayerUnit.pathY, PlayerUnit.head.tileX, PlayerUnit.head.tileY);
		PlayerUnit.pathCorner[0] = gatherPair[0];
		PlayerUnit.pathCorner[1] = gatherPair[1];
		for (PlayerUnit follower = PlayerUnit.head.next; follower != null; follower = follower.next) {
			// The spread passes slot * (6 - livingCount) to wrapDirection with pathDir: with 4
			// living the slots get 2, 4 and 6, and with 3 living they get 3 and 6, the second then
			// moved by a further -1.
			byte slotDir = Actor.wrapDirection(PlayerUnit.pathDir, slot * (6 - livingCount));
			if (livingCount == 3 && slot == 2) {
				slotDir = Actor.wrapDirection(slotDir, -1);
			}
			final int baseX = PlayerUnit.pathX + Actor.dirX[slotDir] * 6;
			int y = PlayerUnit.pathY + Actor.dirY[slotDir] * 6;
			int x = baseX;
			// A slot with no route, judged from this unit, falls back to the gather point itself.
			if (LevelController.chooseMoveDirection(this, x, y, PlayerUnit.pathCorner[0], PlayerUnit.pathCorner[1]) < 0) {
				x = PlayerUnit.pathX;
				y = PlayerUnit.pathY;
			}
			follower.path[0] = (short)x;
			follower.path[1] = (short)y;
			final byte[] slotPair = LevelController.findNeighbourPair(x, y, PlayerUnit.pathCorner[0], PlayerUnit.pathCorner[1]);
			follower.path[2] = (short)slotPair[0];
			follower.path[3] = (short)slotPair[1];
			follower.phase = 2;
			++slot;
		}
		this.phase = 3;
		if (PlayerUnit.marker != null) {
			PlayerUnit.marker.timer = -1;
		}
	}

	/**
	 * Fires one shot of ammo type 2 or 3 at the cursor and queues state 24. Does nothing while
	 * LevelController.chasing is set; with checkLine, a blocked line flashes type 0 instead. An
	 * empty counter fires nothing and shows nothing, and level flag 2 lets shots fire without
	 * using supply.
	 */
	private void spendAction(final byte ammoType, final boolean checkLine) {
		if (LevelController.chasing != null) {
			return;
		}
		byte remaining = -1;
		// lineBlocked is called even when checkLine is false, but its result then has no effect.
		if ((!LevelController.lineBlocked(this.posX, this.posY, PlayerUnit.hero.posX, PlayerUnit.hero.posY, 2) && checkLine) || !checkLine) {
			if (ammoType == 2 && PlayerUnit.supplyA > 0) {
				if (!LevelController.isFlagSet(2)) {
					--PlayerUnit.supplyA;
				}
				remaining = PlayerUnit.supplyA;
			}
			else if (ammoType == 3 && PlayerUnit.supplyB > 0) {
				if (!LevelController.isFlagSet(2)) {
					--PlayerUnit.supplyB;
				}
				remaining = PlayerUnit.supplyB;
			}
			if (remaining >= 0) {
				MainCanvas.updateBar(2, ammoType, remaining);
				super.fire(this.dir, PlayerUnit.hero.posX, PlayerUnit.hero.posY, this.kind, ammoType, false);
				this.pendingState = 24;
				return;
			}
		}
		else {
			MainCanvas.flashTimer = 10;
			MainCanvas.flashType = 0;
		}
	}

	/**
	 * One tick of a squad unit: the leader handles input first, then come queued states, busy
	 * animations, attacks and shots, and finally movement by phase.
	 */
	public final void update() {
		final boolean isLeader = this == PlayerUnit.head;
		if (isLeader && PlayerUnit.inputEnabled) {
			handleInput();
		}
		// pendingState is a requested state, and -1 means none. Switching to it uses the whole tick.
		// On the next tick timer matches, the request is cleared and the normal update runs.
		if (this.pendingState != -1) {
			if (this.timer != this.pendingState) {
				this.timer = this.pendingState;
				this.advanceState(this.timer, this.dir);
				// Hurt state 40 puts the indicator in state 24 and attack state 16 resets it to 0;
				// other states just animate it.
				if (this.timer == 40) {
					this.indicator.timer = 24;
					this.indicator.dir = this.dir;
					this.indicator.advanceState(this.indicator.timer, this.indicator.dir);
				}
				else if (this.timer == 16) {
					this.indicator.timer = 0;
					this.indicator.dir = this.dir;
					this.indicator.advanceState(this.indicator.timer, this.indicator.dir);
				}
				else {
					this.indicator.advanceFrame();
				}
				return;
			}
			this.pendingState = -1;
		}
		this.advanceFrame();
		this.indicator.advanceFrame();
		// States 16 and up and -80 and below hold the unit until the animation has looped. A
		// looped -80 moves to -76 and flips flag 0x8, the bit addToList tests; other looped states
		// fall through to normal control.
		if (this.timer >= 16 || this.timer <= -80) {
			if (this.looped) {
				if (this.timer == -80) {
					this.timer = -76;
					this.advanceState(this.timer, this.dir);
					this.flags |= 0x40;
					this.flags ^= 0x8;
					return;
				}
			}
			else {
				if (this.timer == -80) {
					// Until then a dying unit at -80 calls resolveCollision each tick.
					this.resolveCollision();
				}
				return;
			}
		}
		if (PlayerUnit.actionReady) {
			this.attackTarget(PlayerUnit.hovered);
		}
		if (MainCanvas.consumeKey(8320, true)) {
			this.spendAction((byte)2, true);
		}
		else if (MainCanvas.consumeKey(2080, true)) {
			this.spendAction((byte)3, true);
		}
		// An attack or shot may have queued a state; if so, movement waits for the next tick.
		if (this.pendingState != -1) {
			return;
		}
		byte moveDir = -1;
		if (PlayerUnit.chasing) {
			// Keeps focus a live enemy whenever chasing stays true, which the chase branch below
			// relies on.
			if (PlayerUnit.mode != 1 || PlayerUnit.focus == null || PlayerUnit.focus.kind != 1 || !PlayerUnit.focus.isAlive()) {
				PlayerUnit.focus = null;
				PlayerUnit.chasing = false;
				PlayerUnit.mode = 0;
			}
		}
		if (this.phase == 1) {
			if (this.prev != null) {
				// Followers trail the unit ahead, stopping within 12 pixels of it.
				if (!this.isWithin(this.prev.posX, this.prev.posY, 12)) {
					moveDir = LevelController.chooseMoveDirection(this, this.prev.posX, this.prev.posY, this.prev.tileX, this.prev.tileY);
				}
			}
			else if (PlayerUnit.chasing) {
				// Reaching the chase target forces resourceKind 4, a 612-damage hit, and a
				// regroup.
				if (this.isWithin(PlayerUnit.focus.posX, PlayerUnit.focus.posY, 12)) {
					PlayerUnit.resourceKind = 4;
					this.attackTarget(PlayerUnit.focus);
					this.buildPath();
					return;
				}
				moveDir = LevelController.chooseMoveDirection(this, PlayerUnit.focus.posX, PlayerUnit.focus.posY, PlayerUnit.focus.tileX, PlayerUnit.focus.tileY);
			}
			else if (this.isWithin(PlayerUnit.pathX, PlayerUnit.pathY, 6) || (moveDir = LevelController.chooseMoveDirection(this, PlayerUnit.pathX, PlayerUnit.pathY, PlayerUnit.pathCorner[0], PlayerUnit.pathCorner[1])) < 0) {
				this.buildPath();
			}
		}
		else if (this.phase == 2) {
			// Followers settle in phase 3 on reaching their slot or when it can't be reached.
			if (this.isWithin(this.path[0], this.path[1], 6) || (moveDir = LevelController.chooseMoveDirection(this, this.path[0], this.path[1], this.path[2], this.path[3])) < 0) {
				this.phase = 3;
			}
		}
		else if (this.phase == 3 && isLeader && PlayerUnit.focus != null) {
			// Flag 0x40 marks a one-shot arrival action. actionCode's 67, 97 and 81 all have it
			// set, and a plain move with flags 1 does not. It is cleared for the whole squad
			// below.
			if ((this.flags2 & 0x40) != 0x0) {
				// A kind 5 focus waits 10 ticks; others have no wait.
				if (PlayerUnit.focus.kind == 5) {
					PlayerUnit.holdTime = 10;
				}
				else {
					PlayerUnit.holdTime = 0;
					if ((this.flags2 & 0x8) != 0x0) {
						PlayerUnit.hero.posX = (short)(PlayerUnit.pathX + Actor.dirX[PlayerUnit.pathDir] * 50);
						PlayerUnit.hero.posY = (short)(PlayerUnit.pathY + Actor.dirY[PlayerUnit.pathDir] * 50);
						this.dir = LevelController.directionTo(PlayerUnit.hero.posX - this.posX, PlayerUnit.hero.posY - this.posY);
						this.spendAction((byte)2, false);
					}
					else if ((this.flags2 & 0x4) != 0x0) {
						PlayerUnit.hero.posX = (short)(PlayerUnit.pathX + Actor.dirX[PlayerUnit.pathDir] * 50);
						PlayerUnit.hero.posY = (short)(PlayerUnit.pathY + Actor.dirY[PlayerUnit.pathDir] * 50);
						this.dir = LevelController.directionTo(PlayerUnit.hero.posX - this.posX, PlayerUnit.hero.posY - this.posY);
						this.spendAction((byte)3, false);
					}
				}
				PlayerUnit.holdTimer = PlayerUnit.holdTime;
				setAllPhases(this.flags2 & 0xFFFFFFBF, (byte)3);
			}
			// Example: with holdTime 10 the counter reads 9 on the arrival tick and reaches -1 ten
			// ticks later; a plain move keeps issueCommand's 0 and activates the focus on the
			// first settled tick.
			if (--PlayerUnit.holdTimer < 0) {
				PlayerUnit.focus.activate(true);
				PlayerUnit.focus = null;
			}
		}
		// Units face the cursor unless a chase overrides it below.
		this.dir = LevelController.directionTo(PlayerUnit.hero.posX - this.posX, PlayerUnit.hero.posY - this.posY);
		if (moveDir >= 0) {
			this.indicator.dir = moveDir;
			this.indicator.timer = 8;
			// the step table is read twice, offset by six directions, for both axes
			this.velX = Actor.dirStep[moveDir];
			this.velY = Actor.dirStep[(moveDir + 6) % 8];
			this.timer = 0;
		}
		else {
			this.indicator.dir = this.dir;
			this.indicator.timer = 0;
			this.velX = 0;
			this.velY = 0;
			this.timer = 8;
		}
		// The hold above may have let go of the focus while the chase is still on.
		if (PlayerUnit.chasing && isLeader && PlayerUnit.focus != null) {
			// A chasing leader faces the focus and plays state 32.
			this.dir = LevelController.directionTo(PlayerUnit.focus.posX - this.posX, PlayerUnit.focus.posY - this.posY);
			this.state = -1;
			this.advanceState((byte)32, this.dir);
		}
		else {
			this.advanceState(this.timer, this.dir);
		}
		this.indicator.advanceState(this.indicator.timer, this.indicator.dir);
		if (this.velX != 0 || this.velY != 0) {
			this.move();
			this.indicator.posX = this.posX;
			this.indicator.posY = this.posY;
			if (isLeader) {
				// The leader pans the camera by its own velocity.
				LevelController.applyCameraCommand(this.velX, this.velY, 0, 0);
			}
		}
	}

	public final void draw(final Graphics graphics) {
		MainCanvas.drawObject(graphics, this);
		// The indicator is hidden only for a dead unit in its death states -80 or -76.
		if (this.health > 0 || (this.timer != -76 && this.timer != -80)) {
			MainCanvas.drawObject(graphics, this.indicator);
		}
	}

	/**
	 * Writes flags2 and phase on every unit from head onward.
	 */
	private static void setAllPhases(final int newFlags, final byte newPhase) {
		PlayerUnit unit = PlayerUnit.head;
		while (unit != null) {
			unit.flags2 = newFlags;
			unit.phase = newPhase;
			unit = unit.next;
		}
	}

	/**
	 * Kind 7 gives 67, kind 3 gives 97, kind 5 gives 81, and anything else, null included, a plain
	 * move (1).
	 */
	private static int actionCode(final Actor actor) {
		if (actor != null) {
			switch (actor.kind) {
				case 7: {
					return 67;
				}
				case 3: {
					return 97;
				}
				case 5: {
					return 81;
				}
			}
		}
		return 1;
	}

	/**
	 * Sets up a squad command and returns whether it was accepted. Command 1 moves to (x, y) and
	 * fails with a type 0 flash when the tile has a cost or the head has no route; other commands
	 * need a target other than the current focus and gather 16 steps out from it along
	 * target.attrs[5]. On success the target becomes the focus, the hold resets and every unit
	 * enters phase 1 with the command as flags2.
	 */
	public static boolean issueCommand(final int command, final Actor target, final int x, final int y) {
		if (command == 1) {
			if (LevelController.tileCost(x, y, true) != 0) {
				MainCanvas.flashTimer = 10;
				MainCanvas.flashType = 0;
				return false;
			}
			final byte[] neighbourPair = LevelController.findNeighbourPair(x, y, -1, -1);
			if (LevelController.chooseMoveDirection(PlayerUnit.head, x, y, neighbourPair[0], neighbourPair[1]) == -1) {
				MainCanvas.flashTimer = 10;
				MainCanvas.flashType = 0;
				return false;
			}
			PlayerUnit.pathX = x;
			PlayerUnit.pathY = y;
			PlayerUnit.pathDir = PlayerUnit.head.dir;
		}
		else {
			if (target == null || target == PlayerUnit.focus) {
				return false;
			}
			// pathDir first places the gather point, then goes through wrapDirection with 4 to
			// give the facing used for slots and arrival shots.
			PlayerUnit.pathDir = (byte)target.attrs[5];
			PlayerUnit.pathX = target.posX + Actor.dirX[PlayerUnit.pathDir] * 16;
			PlayerUnit.pathY = target.posY + Actor.dirY[PlayerUnit.pathDir] * 16;
			PlayerUnit.pathDir = Actor.wrapDirection(PlayerUnit.pathDir, 4);
		}
		// For command 1 the target may be null, which leaves focus null and skips the arrival
		// step.
		updateHeroAction(target, true);
		PlayerUnit.focus = target;
		PlayerUnit.holdTimer = 0;
		setAllPhases(command, (byte)1);
		final byte[] gatherPair = LevelController.findNeighbourPair(PlayerUnit.pathX, PlayerUnit.pathY, -1, -1);
		PlayerUnit.pathCorner[0] = gatherPair[0];
		PlayerUnit.pathCorner[1] = gatherPair[1];
		return true;
	}
}
