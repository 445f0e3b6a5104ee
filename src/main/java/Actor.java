/*
 * Actor holds one level entity's animation, position, bounds and attribute words, built either
 * from a template row plus a packed record in loadRecord or as a clone made by copyAt. reset links
 * it into one of two doubly linked lists through neighbors: kind 2 goes on
 * LevelController.firstLinkedEntity, other kinds are ordered into firstEntity by layer and posY.
 * activate, forward and notify pass events between entities through slot indexes held in attrs,
 * while update, draw and move run each frame, stepping animFrames and applying velocity. The
 * static templates and animFrames tables must be filled before any actor loads or changes state.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	static int[] scratch;
	static byte[][] bitmaps;
	static byte[][][] animBank;

	/**
	 * Indexed as [animSet][state][frame]; a negative frame value stops advanceFrame from stepping
	 * further.
	 */
	static byte[][][] animFrames;


	byte animSet, state, frame, frameValue; boolean looped;

	/**
	 * bounds holds x at indexes 0 and 2 and y at 1 and 3, in world coordinates after loadRecord.
	 */
	short[] attrs, bounds;

	/**
	 * slot is this actor's index in LevelController.entities, or -1 for copies, which reset does
	 * not put in a list.
	 */
	short slot, kind, flags, posX, posY; byte velX, velY;

	byte pendingState, timer, dir, tileX, tileY, layer;
	short health;


	/**
	 * A row gives animSet at [1], the default state at [2], default bounds at [3..6] and default
	 * attrs from [7] on; forward also reads [7] to choose Enemy.
	 */
	public static short[][] templates;


	/**
	 * The record is read as an optional state byte (initFlags 0x40), optional four big-endian
	 * bounds shorts (0x20), the position, then attribute words; remaining counts bytes, and an odd
	 * last byte is ignored. The flags field must already be set, as forward does, because it is
	 * tested after the position is read.
	 */
	public final void loadRecord(byte[] data, int pos, int remaining, int tmplIdx, int initFlags) {
		animSet = (byte) templates[tmplIdx][1];


		if ((initFlags & 0x40) != 0) {
			state = data[pos++]; remaining--;
		} else {
			state = (byte) templates[tmplIdx][2];
		}


		bounds = new short[4];
		if ((initFlags & 0x20) != 0) {
			bounds[0] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
			bounds[1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
			bounds[2] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
			bounds[3] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
			remaining -= 8;
		} else {
			bounds[0] = templates[tmplIdx][3];
			bounds[1] = templates[tmplIdx][4];
			bounds[2] = templates[tmplIdx][5];
			bounds[3] = templates[tmplIdx][6];
		}


		posX = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		posY = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
		remaining -= 4;


		// Template attributes are the defaults, and record words below overwrite single entries.
		// An index read from a word that is past attrCount throws ArrayIndexOutOfBoundsException.
		int attrCount = templates[tmplIdx].length - 7;
		attrs = new short[attrCount];
		System.arraycopy(templates[tmplIdx], 7, attrs, 0, attrCount);


		// each word: bits 11-14 select the attribute, low 11 bits are the value, top bit negates it
		int wordCount = remaining >> 1;
		for (int n = 0; n < wordCount; n++) {
			short word;
			// Example: word 0x8805 gives index (0x0800 >> 11) = 1 and value 5, and its set top bit
			// stores -5 in attrs[1].
			int idx = ((word = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff)) & 0x7800) >> 0xb;
			attrs[idx] = (short) ((word & 0x7ff) >> 0);
			if ((word & ~0x7fff) != 0) attrs[idx] = (short) (-attrs[idx]);
		}


		// Unless flags has 0x20, bounds are relative to the position and are shifted here:
		// bounds[0] = -8 with posX 100 becomes 92.
		if ((flags & 0x20) == 0) {
			bounds[0] += posX;
			bounds[2] += posX;
			bounds[1] += posY;
			bounds[3] += posY;
		}

		// The slot is read after the words, so a record can set it through attribute 0.
		slot = attrs[0];
	}


	/**
	 * The clone gets slot -1 so reset leaves it out of the lists; fire adds it itself. setState
	 * works only because the state was copied first, since it does nothing while state is
	 * negative.
	 */
	public final Actor copyAt(short x, short y, int newFlags, byte newState) {
		Actor copy;
		(copy = new Actor()).slot = -1;
		copy.kind = kind;
		copy.flags = (short) newFlags;
		copy.animSet = animSet;
		copy.state = state;
		copy.setState(newState);
		copy.dir = dir;
		copy.posX = x; copy.posY = y;
		copy.velX = velX; copy.velY = velY;

		int length;
		// With no attributes, copy.attrs stays null.
		if ((length = attrs.length) > 0) {
			copy.attrs = new short[length];
			System.arraycopy(attrs, 0, copy.attrs, 0, length);
		}

		copy.bounds = new short[4];
		System.arraycopy(bounds, 0, copy.bounds, 0, 4);

		copy.reset();
		return copy;
	}


	/**
	 * Kind 7 gets layer 0, which findSlot orders ahead of layer-1 actors in the same area.
	 */
	public void reset() {
		switch (kind) {
			case 7: layer = 0; break;
			default: layer = 1;
		}

		// The links are cleared before addToList, which inserts only an actor with both links null
		// that is not the list head.
		pendingState = -1; health = 100; neighbors[0] = neighbors[1] = null;
		setState(state); refreshTile();

		// A timer of 0 marks these actors as not yet triggered; activate and draw test for it.
		if ((flags & 0x400) != 0 || kind == 3 || kind == 5) timer = 0;

		if (slot != -1) addToList();
	}


	public final void activate(boolean firstTime) {
		// After the first trigger sets timer, only kinds 0 and 3 may run again.
		if (timer != 0 && kind != 0 && kind != 3) return;

		if ((flags & 0x400) != 0) {
			LevelController.routeReady = true;
		}

		if (firstTime) {
			MainCanvas.barAnim = 17;
			MainCanvas.barX = posX - MainCanvas.camX - 10;
			MainCanvas.barY = posY - MainCanvas.camY - 27;
			MainCanvas.subState = 2;
		}
		switch (kind) {
			case 3:

				if (firstTime && timer == 0) {
					LevelController.scores[0]++;
					LevelController.startTileX--;

					if ((flags & 0x800) != 0) forward((byte) 1, slot);
					forward((byte) 6, slot);

					// Adding 4 moves the state into the triggered set; the else branch below tests
					// state > 3 for this.
					state += 4; timer = 1;
					MainCanvas.pendingChoice = 0;
					// -2 in soundQueue restarts the count at 0, and any other value counts up.
					if (MainCanvas.soundQueue != -2) MainCanvas.soundQueue++;
					else MainCanvas.soundQueue = 0;
				}

				else {
					// Two passes each push the actor up to 4 px per axis away from nearby solid
					// tiles.
					resolveCollision();
					resolveCollision();

					int quarter = 0;
					// The state is folded to 8 or 9: state 5 gives quarter 1 and state 8, state 7
					// gives quarter 3 and state 9, state 10 gives (12 & 3) = 0 and state 8.
					if (state >= 10) {
						quarter = state + 2 & 3;
					} else quarter = state & 3;

					if (state > 3 && LevelController.scores[0] > 0) LevelController.scores[0]--;

					state = (byte) (0x8 + (quarter >> 1));

					// When off screen, the camera is saved as the spawn point, and clicks are
					// queued at this actor and then at the player head.
					if (!LevelController.insideView(posX, posY)) {
						LevelController.spawnX = LevelController.cameraX;
						LevelController.spawnY = LevelController.cameraY;
						LevelController.queueClick(posX, posY);
						LevelController.queueClick(PlayerUnit.head.posX, PlayerUnit.head.posY);
					}

					if (attrs[0x7] >= 0) {
						LevelController.routeBlocked = true;
						timer = -1;
					}
				}
				// update clears 0x8 again once the triggered animation completes.
				flags |= 0x8;

				break;

			case 5:

				if (firstTime) {
					health = 0;
					LevelController.scores[1]++;
					LevelController.startTileY--;
					state = 1;

					if ((flags & 0x800) != 0) forward((byte) 1, slot);
					forward((byte) 6, slot);
					MainCanvas.pendingChoice = 1;
					if (MainCanvas.soundQueue != -2) MainCanvas.soundQueue++;
					else MainCanvas.soundQueue = 0;

					timer = 1;
				}

				else {
					timer = -1; flags &= ~0x200;

					if (!LevelController.insideView(posX, posY)) {
						LevelController.spawnX = LevelController.cameraX;
						LevelController.spawnY = LevelController.cameraY;
						LevelController.queueClick(posX, posY);
						LevelController.queueClick(PlayerUnit.head.posX, PlayerUnit.head.posY);
					}
					LevelController.routeBlocked = true;
				}
				flags |= 0x8;

				break;

			case 22:

				if (firstTime) {
					PlayerUnit.supplyA += 2;
					MainCanvas.pendingChoice = 2;
					MainCanvas.playSound(10);
					MainCanvas.updateBar(2, 2, 0);
					MainCanvas.subState = 3;
					MainCanvas.barAnim = -1;
				}
				// Assigning to the short keeps bit 15 only, the same mark that notify sets for
				// message 2.
				flags |= 0xffff8000;

				break;

			case 7:

				if (!firstTime) {
					MainCanvas.barAnim = -1;
					MainCanvas.subState = 0;
				}
				MainCanvas.playSound(3);

				forward((byte) 1, slot);
				forward((byte) 2, slot);

				if (state == 0) {
					// The copyTiles arguments are pixel coordinates shifted right by 3: a
					// horizontal span in state 0, a vertical one in states 1 and 2.
					LevelController.copyTiles(posX - 4 >> 3, posY - 4 >> 3, posX + 4 >> 3, posY - 4 >> 3, attrs[5]);
				} else if (state == 1 || state == 2) {
					LevelController.copyTiles(posX >> 3, posY - 4 >> 3, posX >> 3, posY + 4 >> 3, attrs[5]);
				}

				if (attrs[3] >= 0) {
					LevelController.spawnX = LevelController.cameraX;
					LevelController.spawnY = LevelController.cameraY;
					Actor link;
					LevelController.queueClick((link = LevelController.entities[attrs[3]]).posX, link.posY);
					// The walk follows attrs[3] from entity to entity, and it stops only at a
					// negative link.
					while (link.attrs[3] >= 0) {
						LevelController.queueClick((link = LevelController.entities[link.attrs[3]]).posX, link.posY);
					}
					LevelController.queueClick(PlayerUnit.head.posX, PlayerUnit.head.posY);
				}
				timer = 1; state = 3;
				flags |= 0xffff8000;

				break;

			// Any other kind leaves without restarting its animation.
			default: return;
		}
		setState(state);
	}


	/**
	 * attrs[msg] holds the target slot, so each message type travels along its own attribute link,
	 * and a negative value ends the chain.
	 */
	public final void forward(byte msg, short fromSlot) {
		short index;
		if ((index = attrs[msg]) < 0) return;

		if (msg == 1) {
			// Flag 0x4000 skips one spawn and is then cleared. Otherwise the target is built from
			// entityInfo, with flags set before loadRecord needs them. Its notify then forwards
			// message 1 along its own attrs[1], so spawns chain onward.
			if ((flags & 0x4000) == 0) {
				if (templates[MainCanvas.entityInfo[index][1]][7] == 1) {
					LevelController.entities[index] = new Enemy();
				} else {
					LevelController.entities[index] = new Actor();
				}
				LevelController.entities[index].slot = (short) index;
				LevelController.entities[index].flags = MainCanvas.entityInfo[index][0];
				LevelController.entities[index].loadRecord(MainCanvas.scriptData, MainCanvas.entityInfo[index][3], MainCanvas.entityInfo[index][4], MainCanvas.entityInfo[index][1], MainCanvas.entityInfo[index][2]);
				LevelController.entities[index].reset();
				LevelController.entities[index].addToList();
				LevelController.entities[index].notify(msg, fromSlot);
				return;
			}
			flags &= ~0x4000;
			return;
		}

		if (msg == 6) {
			((Enemy) LevelController.entities[index]).handleMessage(msg, index, index);
			return;
		}
		LevelController.entities[index].notify(msg, fromSlot);
	}


	public final void notify(byte msg, short fromSlot) {
		if (msg == 2) flags |= 0xffff8000;
		forward(msg, fromSlot);
	}


	/**
	 * A probe is passable when tileCost is below 2, and it looks 2 px beyond the step. For a
	 * diagonal move each axis is tested from the start point, so the actor slides along walls. For
	 * a straight move the two side probes each nudge 2 px: if both are clear they cancel, and if
	 * one is blocked the actor shifts away from it and does not advance that tick.
	 */
	public final void move() {
		int blocked = 0;
		if (velX != 0) {
			if (velY != 0) {
				short startY = posY, startX = posX;
				int probeX = posX + velX + (velX < 0 ? -2 : 2), probeY = posY + velY + (velY < 0 ? -2 : 2);
				if (LevelController.tileCost(probeX, startY, true) < 2) posX += velX;
				if (LevelController.tileCost(startX, probeY, true) < 2) posY += velY;
			} else {
				int probeX = posX + velX + (velX < 0 ? -2 : 2), aboveY = posY - 2, belowY = posY + 2;

				if (LevelController.tileCost(probeX, aboveY, true) < 2) posY -= 2;
				else blocked = 1;

				if (LevelController.tileCost(probeX, belowY, true) < 2) posY += 2;
				else blocked = 1;

				if (blocked == 0) posX += velX;
			}
		} else if (velY != 0) {
			int leftX = posX - 2, probeY = posY + velY + (velY < 0 ? -2 : 2), rightX = posX + 2;

			if (LevelController.tileCost(leftX, probeY, true) < 2) posX -= 2;
			else blocked = 1;

			if (LevelController.tileCost(rightX, probeY, true) < 2) posX += 2;
			else blocked = 1;

			if (blocked == 0) posY += velY;
		}

		byte[] tile = LevelController.findNeighbourPair(posX, posY, tileX, tileY);
		tileX = tile[0]; tileY = tile[1];
	}


	public final void refreshTile() {
		byte[] tile = LevelController.findNearbyNodes(posX, posY);
		tileX = tile[0]; tileY = tile[1];
	}


	/**
	 * Only the low 3 bits are kept, so results lie in 0..7: direction 1 turned by -2 gives -1 & 7
	 * = 7.
	 */
	public static byte wrapDirection(byte source, int delta) {
		byte wrapped = (byte) (source + delta);
		return wrapped = (byte) (wrapped & 0b000111);
	}



	/**
	 * The test is a square box, inclusive on each axis: a point 80 px away on both axes is within
	 * range 80.
	 */
	public final boolean isWithin(int x, int y, int range) {
		int distX;
		if ((distX = posX > x ? posX - x : x - posX) > range) return false;

		int distY;
		if ((distY = posY > y ? posY - y : y - posY) > range) return false;

		return true;
	}


	/**
	 * Returns the first entry whose layer or posY is greater than this actor's, so the caller
	 * inserts before it; null means it goes at the end.
	 */
	final Actor findSlot() {
		Actor link;
		for (link = LevelController.firstEntity; link != null && layer >= link.layer && posY >= link.posY ;)
			link = link.neighbors[1];
		return link;
	}


	public void addToList() {
		// Kind 2 actors are pushed onto the front of the firstLinkedEntity list and are not
		// sorted.
		if (kind == 2) {

			if (neighbors[0] == null && neighbors[1] == null && this != LevelController.firstLinkedEntity) {
				neighbors[0] = null;
				neighbors[1] = LevelController.firstLinkedEntity;
				if (LevelController.firstLinkedEntity != null) LevelController.firstLinkedEntity.neighbors[0] = this;
			}

			LevelController.firstLinkedEntity = this;
			return;
		}

		if (neighbors[0] == null && neighbors[1] == null && this != LevelController.firstEntity) {
			Actor link;
			if ((link = findSlot()) == null) {
				// No entry sorts after this actor: it goes at the tail, or starts the list.
				if ((link = LevelController.firstEntity) == null) {
					LevelController.firstEntity = this;
					return;
				}
				while (link.neighbors[1] != null) link = link.neighbors[1];
				link.neighbors[1] = this; neighbors[0] = link;
				return;
			}

			// Spliced in before link; when link was the head, this actor becomes firstEntity.
			neighbors[0] = link.neighbors[0]; neighbors[1] = link;

			if (link.neighbors[0] != null) link.neighbors[0].neighbors[1] = this;

			else LevelController.firstEntity = this;

			link.neighbors[0] = this;
		}
	}


	public void removeFromList() {
		Actor prevLink = neighbors[0], nextLink = neighbors[1];
		// The links are cleared first so a later addToList will insert the actor again.
		neighbors[0] = neighbors[1] = null;

		if (nextLink != null) nextLink.neighbors[0] = prevLink;
		if (prevLink != null) {
			prevLink.neighbors[1] = nextLink;
		} else {
			if (kind == 2) {
				LevelController.firstLinkedEntity = nextLink;
				return;
			}
			LevelController.firstEntity = nextLink;
		}
	}



	/**
	 * [0] is the previous entry and [1] the next.
	 */
	Actor[] neighbors = new Actor[2];

	/**
	 * Indexes 0..7 run clockwise from up (0, -1), through right at 2, down at 4 and left at 6;
	 * index 8 is no movement.
	 */
	public static final byte[] dirX = {
		0,
		+1,
		+1,
		+1,
		0,
		-1,
		-1,
		-1,
		0
	}, dirY = {
		-1,
		-1,
		0,
		+1,
		+1,
		+1,
		0,
		-1,
		0
	}; static final byte[] wideOffsets = {
		0, 3, 4, 3, 0, -3, -4, -3
	}, smallOffsets = {
		0, 1, 2, 1, 0, -1, -2, -1
	}, mediumOffsets = {
		0, 2, 3, 2, 0, -2, -3, -2
	};



	public boolean isAlive( ) {
		if (health > 0) return true;
		return false;
	}

	public void takeDamage(Actor attacker, int damage) {
		// Level flag 1 and damage with bit 0x400 each make the hit have no effect.
		if (LevelController.isFlagSet(1)) return;

		if ((damage & 0x400) != 0) return;

		switch (kind) {

			case 3:
				LevelController.addHint(posX, (short) (posY - 20));

				health -= damage;

				if (health <= 0) activate(false);
				// Kinds 3 and 5 return here, so a hit is taken once and the pass below is not reached.
				return;

			case 5:
				// Damage is scaled by 32 for kind 5: damage 4 removes 128 and so empties a full
				// 100.
				health -= (short) (damage << 5);

				if (health <= 0) {
					activate(false);
					// The death drop is tagged with this actor's kind.
					fire(dir, posX, posY, kind, (byte) 0x2, true).attrs[6] = kind;
				}
				return;

			default: break;
		}

		if (health > 0) {
			if (kind == 3) {
				LevelController.addHint(posX, (short) (posY - 20));

				health -= damage;

				if (health <= 0) activate(false);

			} else if (kind == 5) {
				health -= (short) (damage << 5);

				if (health <= 0) {
					activate(false);
					Actor fx;
					(fx = fire(dir, posX, posY, kind, (byte) 0x2, true)).timer = -1;
					fx.attrs[6] = -1;
				}
			}
		}
	}


	/**
	 * The projectile copies pendingEntities[templateIdx] with flags 520, which include 0x200, and
	 * state 1. A dropped one stays at this position with timer -1. Otherwise it starts 19 px
	 * above, with a flight time of 8 ticks when the target is more than 80 px away on either axis
	 * and 6 ticks otherwise.
	 */
	public final Actor fire(byte fromDir, short targetX, short targetY, short tag, byte templateIdx, boolean dropped) {
		MainCanvas.playSound(6);
		Actor spawned;
		if (dropped) {
			(spawned = LevelController.pendingEntities[templateIdx].copyAt(posX, posY, 520, (byte) 1)).timer = -1;
		} else {
			spawned = LevelController.pendingEntities[templateIdx].copyAt(posX, (short) (posY - 19), 520, (byte) 1);

			byte sideDir;
			// Directions 1..4 are turned by -2 and all others by +2 for the sideways push.
			if (fromDir <= 4 && fromDir != 0) {
				sideDir = wrapDirection(fromDir, -2);
			} else sideDir = wrapDirection(fromDir, 2);

			if (!isWithin(targetX, targetY, 80)) {
				spawned.timer = 8;
			} else spawned.timer = 6;
			// Velocity covers the distance in timer ticks, plus a sideways push of 4 along the
			// rotated direction. For example, 48 px right with timer 6 gives 8 plus dirX[sideDir]*4. The
			// byte cast wraps anything outside -128..127.
			spawned.velX = (byte) ((targetX - spawned.posX) / spawned.timer + (dirX[sideDir] << 2));
			spawned.velY = (byte) ((targetY - spawned.posY) / spawned.timer + (dirY[sideDir] << 2));
			spawned.dir = fromDir;
		}
		spawned.attrs[6] = tag;
		if (templateIdx == 3) spawned.flags &= ~0x200;
		spawned.addToList();
		return spawned;
	}




	/**
	 * While state is negative the actor keeps its current animation. Otherwise the frame goes back
	 * to 0 and looped is cleared.
	 */
	public final void setState(byte s) {
		if (state < 0) return;
		looped = false; state = s; frame = 0; frameValue = animFrames[animSet][state][frame];
	}


	public final void advanceState(byte base, byte offset) {
		byte oldState = state;
		// A base with its top bit set uses half the offset on its low 7 bits: base 0x84 with
		// offset 6 gives 4 + 3 = 7.
		if ((base & ~0x7f) != 0) {
			state = (byte) ((base & 0x7f) + (offset >> 1));
		} else {
			state = (byte) (base + offset);
		}
		// The animation restarts only when the state actually changes.
		if (oldState != state) setState(state);
	}



	public void update() {
		advanceFrame();

		switch (kind) {

			case 3:
			case 5:
				// Once the animation has completed, bits 0x8, 0x10 and 0x400 are cleared.
				if (looped) {
					flags &= ~0x8;
					flags &= ~0x410;
				}
				break;

			case 15:
				if (state == 0) {
					if (looped) {
						flags |= 0xffff8000;
						MainCanvas.flashScreen = false;
					}
					return;
				}
				short type;
				// Types 2 and 3 count timer down each tick, and each tick velocity is reduced by
				// the turned direction vector, which curves the path. After the count ends the
				// actor stops, and if no drag entity exists it takes that role and starts state 0.
				if (((type = attrs[1]) == 2 || type == 3)) {
					if (--timer < 0 ) {
						velX = velY = 0;
						if (LevelController.dragEntity == null) {
							MainCanvas.playSound(5);
							setState( (byte) 0);
							LevelController.dragEntity = this;
							if (type == 3) MainCanvas.flashScreen = true;
						}
						break;
					} else {
						byte dirIndex;
						if (dir <= 4 && dir != 0) {
							dirIndex = Actor.wrapDirection(dir, -2);
						} else dirIndex = Actor.wrapDirection(dir, 2);
						velX = (byte) (velX - dirX[dirIndex]);
						velY = (byte) (velY - dirY[dirIndex]);
					}
				}
				break;

			case 11:
				if (PlayerUnit.head == null) return;

				// Kind 11 triggers while flag 0x10 or 0x400 is set and the player head is inside
				// bounds. It sends messages 1 and 6, activates attrs[2], queues the attrs[3]
				// camera path and then sets bit 15.
				if ((flags & 0x410) != 0) {
					if (LevelController.containsPoint(bounds, PlayerUnit.head.posX, PlayerUnit.head.posY)) {

						forward((byte) 1, slot);
						forward((byte) 6, slot);

						if (attrs[2] >= 0) LevelController.entities[attrs[2]].activate(false);

						if ((flags & 0x400) != 0) {
							timer = 1; LevelController.routeReady = true;
							flags &= ~0x400;
						}

						if (attrs[3] >= 0) {
							LevelController.spawnX = LevelController.cameraX;
							LevelController.spawnY = LevelController.cameraY;
							Actor link;
							LevelController.queueClick((link = LevelController.entities[attrs[3]]).posX, link.posY);
							while (link.attrs[3] >= 0) {
								LevelController.queueClick((link = LevelController.entities[link.attrs[3]]).posX, link.posY);
							}
							LevelController.queueClick(PlayerUnit.head.posX, PlayerUnit.head.posY);
						}
						flags |= 0xffff8000;
					}
				}
				break;

			default: break;
		}
		if (velX != 0 || velY != 0) {
			posX += velX; posY += velY;
		}
	}


	public final void advanceFrame() {
		// A negative frame value freezes the animation. Passing the last frame wraps to 0 and sets
		// looped.
		if (frameValue < 0) return;

		if (++frame >= animFrames[animSet][state].length) {
			frame = 0;
			looped = true;
		}
		frameValue = animFrames[animSet][state][frame];
	}


	public void draw(Graphics g) {
		// Kind 5 also steps its animation here, on top of the step in update.
		if (kind == 5) advanceFrame();

		MainCanvas.drawObject(g, this);

		if (kind == 15 && state == 0) {
			// The ring radius grows 10 px per frame, and the method returns before the health bar
			// check.
			if (attrs[1] == 2) {
				g.setClip(0, 0, 128, 136);
				g.setColor(0xff0000); int radius;
				if ((radius = frame * 10) > 0) {
					g.drawArc(posX - LevelController.cameraX - radius, posY - LevelController.cameraY - radius, radius << 1, radius << 1, 0, 360);
				} return;
			}
		} else if (kind == 3 && timer == 0) {
			// The bar shows only for an untriggered kind 3 actor with health from 1 to 99 and a
			// state below 4.
			if (health < 100 && health > 0 && state < 4) {
				MainCanvas.drawHealthBar(g, (posY - MainCanvas.camY - 24), (posX - MainCanvas.camX - 15), health, false);
			}
		}
	}


	final void resolveCollision() {
		int dx = 0, dy = 0, stepX, stepY;
		// Indexes 0, 2, 4 and 6 probe up, right, down and left at 8 and 16 px. Each solid probe
		// adds 2 px toward that side, and the total is then subtracted. A solid tile 8 px to the
		// right alone moves the actor 2 px left.
		for (int i = 0; i < 7; i += 2) {
			stepX = dirX[i] << 3;
			stepY = dirY[i] << 3;
			if (LevelController.tileCost((posX + stepX), (posY + stepY), true) > 0) {
				dx += dirX[i] + dirX[i];
				dy += dirY[i] + dirY[i];
			}
			if (LevelController.tileCost((posX + stepX + stepX), (posY + stepY + stepY), true) > 0) {
				dx += dirX[i] + dirX[i];
				dy += dirY[i] + dirY[i];
			}
		}
		posX = (short) (posX - dx);
		posY = (short) (posY - dy);
	}
}
