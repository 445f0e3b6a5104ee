/*
 * Runs each enemy as a small state machine: state 0 idles, patrols or turns while looking for a
 * unit; 1 faces the target briefly; 3 attacks; 64 plays the death animation; 65 lies dead. update
 * runs once per tick, and before the state branch it gives priority to a queued hit animation and
 * then to stun. findTarget and scoreTarget pick a target, attackTarget chooses between running and
 * pursue, and takeDamage and handleMessage move monsters into the alert and death states. The
 * static deltaX..sightRange fields are scratch shared by these methods within one call chain.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Monster extends Sprite
{

	/**
	 * Heading increments for turning sentries (action 3), one row per group, stepped by
	 * patternIndex; headings wrap with &7 over eight directions.
	 */
	public static final byte[][] turnSteps =
	{
		new byte[]
		{
			2, -2
		}, new byte[]
		{
			2, -2, -2, 2
		}, new byte[]
		{
			2, 2, 2, 2
		}
	};

	/**
	 * Direction indices for patrolling (action 2), one row per group; only the sign of dirDx/dirDy
	 * at each index is used to move the waypoint.
	 */
	public static final byte[][] patrolPattern =
	{
		new byte[]
		{
			3, 7
		}, new byte[]
		{
			2, 6, 4, 0
		}, new byte[]
		{
			4, 0, 6, 2, 0, 4, 2, 6
		}, new byte[]
		{
			2, 4, 6, 0
		}, new byte[]
		{
			4, 2, 0, 6
		}, new byte[]
		{
			2, 4, 0, 6
		}, new byte[]
		{
			4, 2, 6, 0
		}
	};

	/**
	 * Killed monsters are appended by takeDamage; findTarget falls back to them when no live unit
	 * qualifies.
	 */
	public static Vector deadActors = new Vector(3);
	public static int noTarget = -2;
	public static int defaultIndex = -1;
	public static int initialIndex = noTarget;
	/**
	 * Shared cursor into whichever of turnSteps or patrolPattern the current action uses.
	 */
	byte patternIndex;
	byte stunTimer;
	/**
	 * Reused per state: patrol wait count (-1 means walking to the waypoint), sentry turn counter,
	 * or the state 1 countdown.
	 */
	byte moveTimer;
	/**
	 * Countdown between attacks in pursue; 50 when set by alerts or blocked sight, then capped to
	 * the attack's reset value.
	 */
	byte aggroTimer;
	/**
	 * Patrol waypoint; also reset to the current position after running or attacking.
	 */
	short lastX;
	short lastY;
	byte health;
	byte offScreenCount;
	/**
	 * Cycles 0, 1, 2 so the weakest attack lands only on every third swing.
	 */
	byte attackCount = 0;
	static int deltaX, deltaY, absDeltaX, absDeltaY, scratch, maxRange, sightRange;
	public byte state;
	short targetIndex;
	
	public void init()
	{
		super.init();
		// animState packs stage in the upper bits and heading in the low three, e.g. 0x0B gives
		// stage 8, heading 3.
		stage = (byte) (animState & ~7);
		heading = (byte) (animState - stage);
		if ((stage & 0xffffff80) != 0)
			heading <<= 1;
		lastX = posX;
		lastY = posY;
		state = 0;
		targetIndex = -1;
		health = 100;
		offScreenCount = 0;
		// Flag 0x10 (armored) gets the currentSprite overlay positioned at once.
		if ((params[9] & 0x10) != 0)
			placeSprite(LevelController.currentSprite, animState, GameScreen.frameCounter, (int) posX, (int) posY);
	}

	public void update()
	{
		if (state >= 64)
		{
			if (state == 65)
			{
				// After the death animation ends, more than 100 consecutive off-screen ticks set
				// the high flag bits.
				if (animEnded)
				{
					if (!LevelController.isOnScreen(posX, posY))
						offScreenCount++;
					else
						offScreenCount = 0;
					if (offScreenCount > 100)
						flags |= 0xffff8000;
				}
			} else
			if (state == 64)
			{
				// Dying turns into dead once the animation ends; until then the body is pushed out
				// of walls.
				if (animEnded)
				{
					state = 65;
					stage = -128;
					advanceAnim(stage, heading);
					flags |= 0x40;
				} else
				{
					pushOutOfWalls();
				}
			}
		} else
		{
			// A queued hit animation overrides all AI and movement; stage 40 is held until it
			// finishes, any other value lasts one tick.
			if (pendingStage >= 0)
			{
				if (stage != pendingStage)
				{
					stage = pendingStage;
					advanceAnim(stage, heading);
				}
				stepFrame();
				if (pendingStage != 40 || animEnded)
					pendingStage = -1;
				return;
			}
			if (stunTimer > 0)
			{
				stage = 8;
				// Stunned monsters spin one step every four ticks, clockwise or counter-clockwise
				// by slot parity (+7 is -1 mod 8).
				if ((stunTimer & 3) == 0)
				{
					heading += (slot & 1) != 0 ? 1 : 7;
					heading &= 7;
				}
				stunTimer--;
			} else
			{
				short attrs = params[9];
				maxRange = 90;
				if ((attrs & 0x10) != 0)
					sightRange = 30;
				else
				if ((attrs & ~0x80) == 0 && (attrs & 0x80) != 0)
					sightRange = 10;
				else
				if ((attrs & 0x100) != 0)
					sightRange = 10;
				else
					sightRange = 62;
				// Flag 0x20 adds a quarter to both ranges: 62 becomes 77 and 90 becomes 112.
				if ((attrs & 0x20) != 0)
				{
					sightRange += sightRange >> 2;
					maxRange += maxRange >> 2;
				}
				switch (state)
				{
				case 0:
					int action = params[7] & 0xf;
					// Action 4 never looks for targets.
					if (action != 4)
					{
						Sprite target = findTarget();
						if (target != null)
						{
							// A found sprite whose kind is not 0, such as a corpse, redirects the
							// target to the head of the unit list.
							if (target.kind != 0)
								target = Unit.head;
							if (target.kind == 0)
								targetIndex = target.slot;
							else
								targetIndex = Unit.head.slot;
							GameScreen.playMusic(10, 1);
							// Self-alert: enters state 1 and passes the alert along the params
							// chain.
							handleMessage(6, slot, slot);
							break;
						}
					}
					int group = (params[7] & 0x70) >> 4;
					if (action == 2)
					{
						// Patrol cycle: wait while moveTimer > 0, pick the next waypoint at 0,
						// then walk (moveTimer -1) until within 5 and wait 35 ticks.
						if (moveTimer > 0)
						{
							moveTimer--;
							break;
						}
						if (moveTimer == 0)
						{
							byte step = patrolPattern[group][patternIndex];
							patternIndex++;
							if (patternIndex >= patrolPattern[group].length)
								patternIndex = 0;
							if (dirDx[step] < 0)
								lastX -= params[10];
							else
							if (dirDx[step] > 0)
								lastX += params[10];
							if (dirDy[step] < 0)
								lastY -= params[11];
							else
							if (dirDy[step] > 0)
								lastY += params[11];
							stage = 8;
							moveTimer = -1;
							break;
						}
						if (isWithin(lastX, lastY, 5))
						{
							stage = 8;
							moveTimer = 35;
							break;
						}
						heading = LevelController.directionFromDelta(lastX - posX, lastY - posY);
						stage = 0;
						break;
					}
					if (action == 3)
					{
						// A turning sentry counts moveTimer up and turns once it is above 60,
						// then counts again from 0.
						if (moveTimer > 60)
						{
							moveTimer = 0;
							heading += turnSteps[group][patternIndex];
							heading &= 7;
							patternIndex++;
							if (patternIndex >= turnSteps[group].length)
								patternIndex = 0;
							break;
						}
						moveTimer++;
						stage = 8;
						break;
					}
					stage = 8;
					break;

				// moveTimer starts at 3, so the monster faces its target for four ticks (2, 1, 0,
				// -1) before switching to state 3.
				case 1:
					stage = 8;
					heading = LevelController.directionFromDelta(LevelController.sprites[targetIndex].posX - posX, LevelController.sprites[targetIndex].posY - posY);
					moveTimer--;
					if (moveTimer < 0)
						state = 3;
					break;

				case 3:
					attackTarget();
					break;
				}
			}
		}
		advanceAnim(stage, heading);
		stepFrame();
		// Stage 28 runs and stage 0 walks; the y offset reads the same table six entries on, so
		// one table serves both axes.
		if (stage == 28)
		{
			velX = dirOffsetsMedium[heading];
			velY = dirOffsetsMedium[(heading + 6) % 8];
		} else
		if (stage == 0)
		{
			velX = dirOffsetsSmall[heading];
			velY = dirOffsetsSmall[(heading + 6) % 8];
		} else
		{
			velX = 0;
			velY = 0;
		}
		if (velX != 0 || velY != 0)
			moveStep();
	}


	/**
	 * Returns the nearest live unit that scoreTarget accepts; passing bestScore lets farther
	 * candidates fail early. Corpses are a fallback, and the first acceptable one is returned, not
	 * the nearest.
	 */
	Sprite findTarget()
	{
		Sprite found = null;
		int bestScore = 10000;
		for(Sprite cur = Unit.head; cur != null; cur = ((Unit) cur).next)
		{
			if (!cur.isAlive())
				continue; 
			int score = scoreTarget(cur, bestScore);
			if (score >= 0 && score < bestScore)
			{
				bestScore = score;
				found = cur;
			}
		}

		if (found == null)
		{
			int limit = 10000;
			for(int idx = 0; idx < deadActors.size(); idx++)
			{
				Sprite dead = (Sprite) deadActors.elementAt(idx);
				if (scoreTarget(dead, limit) >= 0)
					return dead;
			}

		}
		return found;
	}

	int scoreTarget(Sprite other, int best)
	{
		deltaX = other.posX - posX;
		absDeltaX = deltaX <= 0 ? -deltaX : deltaX;
		deltaY = other.posY - posY;
		absDeltaY = deltaY <= 0 ? -deltaY : deltaY;
		int minAbs = absDeltaX <= absDeltaY ? absDeltaX : absDeltaY;
		// approximate Euclidean distance without a square root
		int score = absDeltaX + absDeltaY - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 4);
		if (best < score)
			return -1;
		if (score > maxRange)
			return -1;
		// The direction test must pass for both headings one step either side of the current one.
		if (!LevelController.isMovingToward(heading + 1 & 7, deltaX, deltaY))
			return -1;
		if (!LevelController.isMovingToward(heading + 7 & 7, deltaX, deltaY))
			return -1;
		// Line of sight is tested 13 units above both positions.
		if (LevelController.hasBlockingLine(posX, posY - 13, other.posX, other.posY - 13, 2))
			return -1;
		else
			return score;
	}

	void attackTarget()
	{
		Sprite target = null;
		// handleMessage sets params[7] to 35, so after an alert special is always 0.
		int special = params[7] != 1 ? 0 : 1;
		if (targetIndex >= 0)
			target = LevelController.sprites[targetIndex];
		scratch = params[5];
		// A valid slot in params[5] overrides the remembered targetIndex.
		if (scratch >= 0 && LevelController.sprites[scratch] != null)
			target = LevelController.sprites[scratch];
		if (target == null)
			target = Unit.head;
		else
		if (!target.isAlive())
			target = Unit.head;
		boolean lost = false;
		if (target == null)
			lost = true;
		else
		if (!target.isAlive())
		{
			lost = true;
		} else
		{
			deltaX = target.posX - posX;
			deltaY = target.posY - posY;
			absDeltaX = deltaX >= 0 ? deltaX : -deltaX;
			absDeltaY = deltaY >= 0 ? deltaY : -deltaY;
			if (special != 0 && (absDeltaX > maxRange || absDeltaY > maxRange))
				lost = true;
		}
		// Losing the target returns the monster to idle in state 0.
		if (lost)
		{
			targetIndex = -1;
			stage = 8;
			state = 0;
			return;
		}
		boolean blocked = false;
		boolean clear = true;
		// blocked: out of sight range or obstructed at level 2; clear: not obstructed at level 1
		// or 2.
		if (absDeltaX > sightRange || absDeltaY > sightRange)
			blocked = true;
		else
		if (LevelController.hasBlockingLine(posX, posY, target.posX, target.posY, 2))
		{
			blocked = true;
			clear = false;
		}
		if (clear && LevelController.hasBlockingLine(posX, posY, target.posX, target.posY, 1))
			clear = false;
		// Special monsters stand when blocked; others run straight if clear, otherwise use
		// chooseStep, standing when it returns a negative step.
		if (blocked)
		{
			aggroTimer = 50;
			if (special != 0)
			{
				stage = 8;
			} else
			{
				lastX = posX;
				lastY = posY;
				stage = 28;
				if (clear)
					heading = LevelController.directionFromDelta(deltaX, deltaY);
				else
				{
					byte step = LevelController.chooseStep(this, target.posX, target.posY, target.cellRow, target.cellCol, false);
					if (step < 0)
						stage = 8;
					else
						heading = step;
				}
			}
		} else
		{
			pursue(target);
		}
	}

	public void forwardMessage(int msg, int sender, int origin)
	{
		// params[msg] holds the slot of the next monster in the chain; a negative index ends it,
		// and it never sends back to the sender.
		short index = params[msg];
		if (index >= 0 && index != sender && LevelController.sprites[index] != null)
			((Monster) LevelController.sprites[index]).handleMessage(msg, sender, origin);
	}

	public void handleMessage(int msg, int sender, int origin)
	{
		switch (msg)
		{
		default:
			break;

		case 6:
			if (isAlive() && state == 0)
			{
				// 35 sets action 3 in the low nibble and group 2 in bits 4-6.
				params[7] = 35;
				if (targetIndex < 0)
					targetIndex = Unit.head.slot;
				state = 1;
				moveTimer = 3;
				aggroTimer = 50;
			}
			// Forwarding happens even when this monster was already alert.
			forwardMessage((byte) msg, sender, origin);
			break;
		}
	}


	public void draw(Graphics graphics)
	{
		GameScreen.drawSprite(graphics, this);
		if (isAlive())
		{
			if ((params[9] & 0x10) != 0)
			{
				if (GameScreen.subState != 4 && GameScreen.state == GameScreen.STATE_GAME)
					placeSprite(LevelController.currentSprite, animState, GameScreen.frameCounter, posX, posY);
				LevelController.currentSprite.draw(graphics);
			}
			boolean doDraw = true;
			// Head icon priority: stun, alert countdown, action 4, params[5] link, then the 0x100
			// ranged icon, which depends on whether the monster is attacking.
			if (stunTimer > 0)
				placeSprite(LevelController.tailSprite, 5, GameScreen.frameCounter, posX, posY - 23 - 6);
			else
			if (state != 0 && moveTimer >= 0)
				placeSprite(LevelController.tailSprite, 3, GameScreen.frameCounter, posX, posY - 23 - 6);
			else
			if ((params[7] & 0xf) == 4)
				placeSprite(LevelController.tailSprite, 8, GameScreen.frameCounter, posX, posY - 23 - 6);
			else
			if (params[5] >= 0 && (params[9] & 0x100) == 0)
				placeSprite(LevelController.tailSprite, 6, GameScreen.frameCounter, posX, posY - 23 - 6);
			else
			if ((params[9] & 0x100) != 0)
			{
				if (state == 3)
					placeSprite(LevelController.tailSprite, 9, GameScreen.frameCounter, posX, posY - 23 - 6);
				else
					placeSprite(LevelController.tailSprite, 10, GameScreen.frameCounter, posX, posY - 23 - 6);
			} else
			{
				doDraw = false;
			}
			if (doDraw)
				LevelController.tailSprite.draw(graphics);
			// The health bar shows only for non-ranged monsters that are no longer idle.
			if (state != 0 && (params[9] & 0x100) == 0)
			{
				graphics.setClip(0, 0, 128, 104);
				GameScreen.drawProgressBar(graphics, (posY - GameScreen.cameraY) - 29, (posX - GameScreen.cameraX) - 11, health, false);
			}
		}
	}

	public void takeDamage(Sprite attacker, int hitFlags)
	{
		if (!isAlive())
			return;
		// Hits without 0x200 alert the monster toward the attacker or the unit head.
		if ((hitFlags & 0x200) == 0)
		{
			if (attacker.kind == 0)
				targetIndex = attacker.slot;
			else
				targetIndex = Unit.head.slot;
			GameScreen.playMusic(10, 1);
			handleMessage(6, slot, slot);
		}
		// A 0x400 hit only stuns for 100 ticks and deals no damage.
		if ((hitFlags & 0x400) != 0)
		{
			stunTimer = 100;
			return;
		}
		// A ranged monster fires its single projectile when hit and then loses the 0x100 flag.
		if ((params[9] & 0x100) != 0)
		{
			spawnProjectile(heading, posX, posY, (short) -1, (byte) 2, true);
			params[9] &= ~0x100;
		}
		int damage = hitFlags & 0xff;
		if (damage == 0)
			return;
		boolean armored = (params[9] & 0x10) != 0;
		// With no flag in 0x7f00, an unaware monster takes double and armor quarters it: 20
		// becomes 40, or 10 if armored; at least 1 always lands.
		if ((hitFlags & 0x7f00) == 0)
		{
			if (state == 1 || state == 0)
				damage <<= 1;
			if (armored)
				damage >>= 2;
			if (damage < 1)
				damage = 1;
		}
		health -= damage;
		if (!isAlive())
		{
			GameScreen.playMusic(4, 1);
			state = 64;
			if (state == 2)
				params[8] = 0;
			if ((hitFlags & 0x100) != 0)
			{
				LevelController.bonusCounts[2]++;
				GameScreen.messageTimer = 10;
				GameScreen.hitMessageId = 1;
			}
			// 0x200 hits pick a different death animation and bonus counter.
			if ((hitFlags & 0x200) != 0)
			{
				LevelController.bonusCounts[1]++;
				if (armored)
					stage = -120;
				else
					stage = -124;
			} else
			{
				LevelController.bonusCounts[0]++;
				if (armored)
					stage = -112;
				else
					stage = -116;
			}
			sheetIndex = LevelController.deathSheet;
			animState = -1;
			advanceAnim(stage, heading);
			deadActors.addElement(this);
		} else
		if (!armored || health <= 25)
			pendingStage = 40;
	}

	public boolean isAlive()
	{
		return health > 0;
	}

	/**
	 * Picks the attack from the flags and distance, counts aggroTimer down and strikes once it
	 * drops below 0. Normal attack: 50 caps to 5, so it strikes on the seventh call and then every
	 * sixth. Returns true while attacking.
	 */
	boolean pursue(Sprite target)
	{
		int anim;
		int damage;
		int reset;
		byte mode;
		scratch = params[9];
		if ((scratch & 0x100) != 0)
		{
			anim = -104;
			damage = 120;
			reset = 20;
			mode = 2;
			// Zero makes the ranged shot fire on this call; scratch keeps the 0x100 bit after
			// params clears it.
			aggroTimer = 0;
			params[9] &= ~0x100;
		} else
		if (isWithin(target.posX, target.posY, 8))
		{
			anim = -92;
			damage = 50;
			reset = 10;
			mode = 4;
		} else
		if ((scratch & 0x10) != 0)
		{
			anim = 16;
			damage = 50;
			reset = 12;
			mode = 5;
		} else
		{
			anim = 16;
			damage = 25;
			reset = 5;
			mode = 0;
		}
		// The countdown runs even while an attack animation is still playing.
		aggroTimer--;
		if (stage == anim && !animEnded)
			return true;
		heading = LevelController.directionFromDelta(target.posX - posX, target.posY - posY);
		if (aggroTimer > reset)
			aggroTimer = (byte) reset;
		if (aggroTimer < 0)
		{
			stage = (byte) anim;
			if (mode == 2)
			{
				if ((scratch & 0x100) != 0)
					spawnProjectile(heading, posX, posY, (short) -1, (byte) 2, true);
			} else
			if (mode == 0)
			{
				// weak attackers only land every third hit
				if (attackCount == 0)
					target.takeDamage(this, damage);
				attackCount++;
				if (attackCount >= 3)
					attackCount = 0;
			} else
			{
				target.takeDamage(this, damage);
			}
			aggroTimer = (byte) reset;
			lastX = posX;
			lastY = posY;
			return true;
		} else
		{
			stage = 8;
			return false;
		}
	}

	public static void placeSprite(Sprite sprite, int anim, int seed, int x, int y)
	{
		// Negative seeds are shifted by a fixed positive offset so the modulo gives a non-negative
		// frame index.
		if (seed < 0)
			seed += 575769600;
		int index = seed % animFrames[sprite.sheetIndex][anim].length;
		sprite.frameId = animFrames[sprite.sheetIndex][anim][index];
		sprite.posX = (short) x;
		sprite.posY = (short) y;
	}

}
