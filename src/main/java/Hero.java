/*
 * Runs a small party whose members form a doubly linked list starting at head, plus one static
 * hero sprite, moved by the direction keys, that members turn to face and fire toward. For the
 * head while active, each member's tick first runs updateInput, which moves the hero sprite and
 * drives a three-state machine (0, 1 and 2). That machine may set useHeld for strikes or start a
 * move through useAction and beginMove. beginMove fixes a shared target point and facing and puts
 * every member in pathPhase 1, and tick then walks members through phases 1 to 3, with layoutPath
 * spreading followers around the point. All shared state lives in static fields, and the first
 * spawn after pendingInit is set resets it.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Sprite
{
	   /**
	    * hero is moved by the key handling in updateInput; target is read for its kind (1 or 7)
	    * when choosing actions; marker is emitted by updateCursor, and its anim counts up on each
	    * updateInput call as a lifetime until it is cleared at -1.
	    */
	   static Sprite hero, target, marker;
	   /**
	    * State of updateInput: 0 is the default; 1 is entered by key mask 16 or forced by
	    * GameMap.alarm, and sets mode 4 every frame; 2 is entered by key mask 16384 and adds 200
	    * to the head's damage while it lasts.
	    */
	   static byte state;
	   static boolean useHeld;
	   /**
	    * travelling holds while the head makes for destination after a state-1 move; active
	    * decides whether the head's tick runs updateInput.
	    */
	   static boolean travelling, active;
	   /**
	    * Momentum per axis, kept in -9..9; it grows by one each frame a key on that axis is held
	    * and drops to 0 when that axis has no key.
	    */
	   static byte dirX, dirY;
	   /**
	    * cooldown is set to 5 by a held strike, lowered in member ticks otherwise, zeroed by
	    * movement input, and makes beginMove fail while above 0. mode picks how strike deals
	    * damage (0 to 4).
	    */
	   static byte cooldown, mode = 0;
	   /**
	    * First member of the party list; updateInput, setPathFlags and the followers' chain all
	    * start from it.
	    */
	   static Hero head;
	   /**
	    * Sprite the party moves to or acts on; set by beginMove and released in tick when the
	    * phase-3 countdown runs out.
	    */
	   static Sprite destination;

	   /**
	    * Follow point for this member as x, y and the two bytes sampleCell gave for it, written by
	    * layoutPath and read in pathPhase 2.
	    */
	   short[] path = new short[4];
	   /**
	    * health starts at 200 and is sent to the HUD as health << 16 plus 200; spawn sets damage
	    * from the weapon table.
	    */
	   short health = 200, damage = 0;

	   // Party member linked list.
	   Hero next, prev;

	   /**
	    * When true, the next spawned member becomes head and resets all shared party state.
	    */
	   static boolean pendingInit = false;

	   /**
	    * Member id per HUD slot, -1 when unused, with bit 2048 set once that member is down.
	    */
	   static short[] slotIds = new short[4];
	   /**
	    * energy and supply are the charges issueCommand spends; energy gains 2 per spawn, capped
	    * at 9, and supply gains 1. count tracks living members and sizes the formation in
	    * layoutPath.
	    */
	   static byte energy, supply, count, nextSlot;

	   /**
	    * HUD slot 0..3, or -1 until spawn picks one.
	    */
	   byte slot;
	   /**
	    * Companion sprite kept on the member's position and drawn only while the member has
	    * health.
	    */
	   Sprite indicator;

	   // Idle drift counters while in state 2 with no movement input.
	   private static short bobX, bobY;

	   // When set, the next input frame skips adding the accumulated momentum.
	   static boolean skipInput = false;

	   /**
	    * Scratch output passed to every GameMap.clearLine call.
	    */
	   static int[] hitBuf = new int[2];

	   /**
	    * moveTimer counts down the phase-3 hold at the destination; holdTime is its start value,
	    * 10.
	    */
	   public static short holdTime, moveTimer;
	   /**
	    * pathPhase: 1 moving to the shared target (followers chase prev), 2 moving to this
	    * member's own path point, 3 arrived. pathFlags is the kind passed to beginMove, tested for
	    * bits 64, 8 and 4.
	    */
	   byte pathPhase;
	   int pathFlags;
	   /**
	    * Shared gathering point, set by beginMove and shifted by layoutPath.
	    */
	   private static int targetX, targetY;
	   /**
	    * Direction used for formation headings and for placing the hero when firing on arrival.
	    */
	   private static byte facing;
	   /**
	    * Two bytes from GameMap.sampleCell at the target point, passed on to probe and sampleCell.
	    */
	   private static byte[] cellSample = new byte[2];

	   /**
	    * Marks the member as unplaced with slot -1, then emits its indicator sprite at the
	    * member's position from the map's sprite factory.
	    */
	   public void setup()
	   {
		  slot = -1;
		  super.setup();

		  this.indicator = GameMap.spriteFactory.emit(this.posX, this.posY, 0, GameMap.spriteFactory.curAnim);
		  this.indicator.anim = 0;
		  this.indicator.setAnim(this.indicator.anim, this.heading);
	   }

	   /**
	    * Turns the member toward the hero and either starts a new party or joins the current one,
	    * then claims a HUD slot and tops up the shared counters.
	    */
	   public void spawn()
	   {
		   // Clears the low three bits of the current animation, so 13 becomes 8.
		   this.anim = (byte)(this.curAnim & 0xFFF8);
		   this.heading = GameMap.dirTo(Hero.hero.posX - this.posX, Hero.hero.posY - this.posY);
		   this.setAnim(this.anim, this.heading);
		   // The first member after pendingInit becomes head and has the hero sprite placed on it,
		   // so a party must start this way before other spawns can append.
		   if (Hero.pendingInit)
		   {
			   Hero.pendingInit = false;
			   Hero.head = this;
			   Hero.destination = null;
			   this.next = (this.prev = null);
			   Hero.slotIds[0] = Hero.slotIds[1] = Hero.slotIds[2] = Hero.slotIds[3] = -1;

			   Hero.hero.anim = (byte)6;
			   Hero.hero.applyAnim(Hero.hero.anim);
			   Hero.hero.posX = Hero.head.posX;
			   Hero.hero.posY = Hero.head.posY;
			   Hero.hero.spawn();

			   Hero.dirX = (Hero.dirY = (Hero.state = 0));
			   Hero.target = (Hero.marker = null);
			   Hero.useHeld = (Hero.travelling = false);
			   Hero.active = true;
			   Hero.energy = (Hero.supply = (Hero.count = (Hero.nextSlot = 0)));
			   GameScreen.setHud(0, 0, 0);
		   }
		   else
		   {
			   // Appends at the tail; this walk needs head to have been set by an earlier
			   // pendingInit spawn.
			   Hero tail = Hero.head;
			   while (tail.next != null)
			   {
				   tail = tail.next;
			   }
			   tail.next = this;
			   this.prev = tail;
			   this.next = null;
		   }
		   // The slot is the first of the four whose id entry is unused (-1) or down (bit 2048),
		   // so members joining after others died take their slots; with none free, the last.
		   for (this.slot = 0; this.slot < 3 && (Hero.slotIds[this.slot] & 2048) == 0; this.slot++)
		   {
		   }
		   // The slot's entry holds this member's id; takeDamage later sets bit 2048 on it
		   // to flag the member as down.
		   Hero.slotIds[this.slot] = this.id;
		   ++Hero.nextSlot;
		   ++Hero.count;
		   // Each spawn adds 2 energy, capped at 9 (8 becomes 10 and then 9), and 1 supply, even
		   // right after a reset.
		   Hero.energy += (byte)2;
		   if (Hero.energy > 9)
		   {
			   Hero.energy = (byte)9;
		   }
		   ++Hero.supply;
		   // Every member's damage comes from stat 2 of weapon table entry 0.
		   this.damage = GameMap.weaponTable[0].stats[2];
		   GameScreen.setHud(2, 2, Hero.energy);
		   GameScreen.setHud(2, 3, Hero.supply);
		   // A fresh member sends 200 << 16 plus 200, which is 13107400.
		   GameScreen.setHud(3, this.slot, ((int)this.health << 16) + 200);
	   }

	   /**
	    * Takes the member out of the party list after super.spawn(). A lone head stays in place,
	    * and if the head leaves, the next member becomes head; the member's own next and prev are
	    * left unchanged.
	    */
	   public void unlink()
	   {
		   super.spawn();
		   if (this == Hero.head)
		   {
			   if (Hero.head.next == null)
			   {
				   return;
			   }
			   Hero.head = Hero.head.next;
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

	   private void strike(Sprite victim)
	   {
		   // Anim 16 means an attack is already showing, so no new strike starts; otherwise the
		   // attack animation is queued through nextAnim for tick to start.
		   if (victim == null || this.anim == 16)
		   {
			   return;
		   }
		   int dmg = (int)this.damage;
		   int attackAnim = 16;
		   // flurry cycles 0..3 with the frame counter: mode 1 hits only when it is 0 (one frame
		   // in four), and mode 2 only when it is not (three in four).
		   int flurry = GameScreen.frameCount & 0x3;
		   // Mode 0 only plays sound 0 and never reaches the victim.
		   if (Hero.mode == 0)
		   {
			   GameScreen.play((short)0, (byte)1, 0);
			   return;
		   }
		   // Mode 4, set by state 1 and on arrival in tick, lets only the head strike, for 612
		   // with animation 32.
		   if (Hero.mode == 4)
		   {
			   if (this != Hero.head)
			   {
				   return;
			   }
			   dmg = 612;
			   this.nextAnim = (byte)32;
			   attackAnim = 28;
			   GameScreen.play((short)3, (byte)1, 0);
		   }
		   else
		   {
			   this.nextAnim = (byte)16;
			   GameScreen.cue(8, 1);
		   }
		   if (Hero.mode == 1 && flurry != 0)
		   {
			   dmg = 0;
		   }
		   else if (Hero.mode == 2 && flurry == 0)
		   {
			   dmg = 0;
		   }
		   else if (Hero.mode == 3)
		   {
			   // Mode 3 always deals 356, whatever flurry is.
			   dmg = 356;
			   attackAnim = 28;
			   GameScreen.play((short)4, (byte)1, 0);
		   }
		   if (dmg > 0 && victim != null)
		   {
			   // A hit marker goes 16 above the victim only when damage is above 0.
			   GameMap.markAt(victim.posX, (short)(victim.posY - 16));
		   }
		   // takeDamage is still called with 0 on a missed flurry frame.
		   victim.takeDamage(this, dmg);
	   }

	   // Applies damage from the attacker unless already down or the map is busy.
	   public void takeDamage(Sprite attacker, int dmg)
	   {
		   // A member already at 0 health, or a busy map, takes nothing; the indicator is just
		   // snapped back onto the member.
		   if (this.health <= 0 || GameMap.isBusy(0))
		   {
			   this.indicator.posX = this.posX;
			   this.indicator.posY = this.posY;
			   return;
		   }
		   this.health = (short)(this.health - dmg);
		   if (this.health <= 0)
		   {
			   // Bit 2048 frees the slot for the next spawn. nextAnim -80 starts the death
			   // sequence that tick finishes, and unlinking now stops others following this
			   // member.
			   Hero.slotIds[this.slot] |= 2048;
			   this.health = 0;
			   this.nextAnim = -80;
			   --Hero.count;
			   this.unlink();
			   GameScreen.play((short)2, (byte)1, 0);
			   GameScreen.setHud(3, this.slot, ((int)this.health << 16) + 200);
		   }
		   else
		   {
			   // A surviving hit queues animation 40, which tick pairs with indicator animation
			   // 24.
			   this.nextAnim = (byte)40;
			   GameMap.markAt(this.posX, (short)(this.posY - 16));
			   GameScreen.setHud(1, this.slot, ((int)this.health << 16) + 200);
		   }
		   GameMap.effect(1, 3);
	   }

	   public boolean isAlive()
	   {
		   return this.health > 0;
	   }

	   /**
	    * Per-frame control for the head: moves the hero sprite with momentum, applies collision
	    * and the state-2 leash, runs the state machine and aims the camera.
	    */
	   public static void updateInput()
	   {
		   Hero.hero.advance();
		   if (Hero.marker != null)
		   {
			   Hero.marker.advance();
			   // Counting up to -1 gives the lifetime: from -60 the marker is cleared on the 59th
			   // call, from -3 on the second.
			   if (++Hero.marker.anim >= -1)
			   {
				   Hero.marker = null;
			   }
		   }
		   int moveX = 0;
		   int moveY = 0;
		   // Each key gives a base step of 5 and builds momentum; holding one x key for three
		   // frames gives dirX 1, 2, 3 and steps 6, 7, 8, up to 14. With both keys of an axis
		   // held, the later one's step wins.
		   if (GameScreen.keyDown(260, false))
		   {
			   moveX = -5;
			   if (Hero.dirX > -9)
			   {
				   --Hero.dirX;
			   }
		   }
		   if (GameScreen.keyDown(1032, false))
		   {
			   moveX = 5;
			   if (Hero.dirX < 9)
			   {
				   ++Hero.dirX;
			   }
		   }
		   if (GameScreen.keyDown(65, false))
		   {
			   moveY = -5;
			   if (Hero.dirY > -9)
			   {
				   --Hero.dirY;
			   }
		   }
		   if (GameScreen.keyDown(4098, false))
		   {
			   moveY = 5;
			   if (Hero.dirY < 9)
			   {
				   ++Hero.dirY;
			   }
		   }
		   // skipInput leaves out the momentum for one frame without clearing dirX, then resets
		   // itself.
		   if (!Hero.skipInput)
		   {
			   if (moveX == 0)
			   {
				   Hero.dirX = 0;
			   }
			   else
			   {
				   moveX += Hero.dirX;
			   }
			   if (moveY == 0)
			   {
				   Hero.dirY = 0;
			   }
			   else
			   {
				   moveY += Hero.dirY;
			   }
		   }
		   else
		   {
			   Hero.skipInput = false;
		   }
		   if (moveX != 0 || moveY != 0)
		   {
			   // Any movement zeroes cooldown, so beginMove can succeed at once.
			   Hero.cooldown = 0;
		   }
		   else if (Hero.state == 2)
		   {
			   // With no input in state 2 the hero drifts: bobX runs -7..0 for eight frames of -1,
			   // then 1..9 for nine frames of +1, and wraps to -8 after 9. Entering state 2 starts
			   // bobY at -4, so the two axes are out of step.
			   if (++Hero.bobX <= 0)
			   {
				   moveX = -1;
			   }
			   else
			   {
				   moveX = 1;
				   if (Hero.bobX > 8)
				   {
					   Hero.bobX = -8;
				   }
			   }
			   if (++Hero.bobY <= 0)
			   {
				   moveY = -1;
			   }
			   else
			   {
				   moveY = 1;
				   if (Hero.bobY > 8)
				   {
					   Hero.bobY = -8;
				   }
			   }
		   }
		   int heroX = moveX + Hero.hero.posX;
		   int heroY = moveY + Hero.hero.posY;
		   // A blocked step leaves the hero where it is; only when its current spot is blocked too
		   // is it clamped into the 240 by 277 area from boundLeft and boundTop.
		   if (!GameMap.isPassable(GameMap.collisionMap, heroX, heroY))
		   {
			   if (!GameMap.isPassable(GameMap.collisionMap, Hero.hero.posX, Hero.hero.posY))
			   {
				   if (Hero.hero.posX < GameMap.boundLeft)
				   {
					   Hero.hero.posX = (short)GameMap.boundLeft;
				   }
				   else if (Hero.hero.posX > GameMap.boundLeft + 240 - 1 + 1)
				   {
					   Hero.hero.posX = (short)(GameMap.boundLeft + 240 - 1 + 1);
				   }
				   if (Hero.hero.posY < GameMap.boundTop)
				   {
					   Hero.hero.posY = (short)GameMap.boundTop;
				   }
				   else if (Hero.hero.posY > GameMap.boundTop + 277 - 1 + 1)
				   {
					   Hero.hero.posY = (short)(GameMap.boundTop + 277 - 1 + 1);
				   }
			   }
		   }
		   else if (Hero.state != 2 || (Hero.head.inRange(heroX, heroY, 350) && !GameMap.clearLine(Hero.head.posX, Hero.head.posY, heroX, heroY, 6, 55, Hero.hitBuf)))
		   {
			   // Free steps are always taken in states 0 and 1; in state 2 only within 350 of the
			   // head and while clearLine from the head returns false, the same test that must
			   // pass to enter state 2.
			   Hero.hero.posX = (short)heroX;
			   Hero.hero.posY = (short)heroY;
		   }
		   // Decides between striking or travelling to a kind 1 target and handing anything else
		   // to useAction.
		   boolean foeTarget = Hero.target != null && Hero.target.kind == 1;
		   // useHeld is rebuilt every frame and read by member ticks, so strikes repeat only while
		   // the key stays down.
		   Hero.useHeld = false;
		   if (GameMap.alarm)
		   {
			   // Leaving state 2 takes the head's +200 damage back, as its own exit does.
			   if (Hero.state == 2)
			   {
				   Hero.head.damage -= 200;
			   }
			   Hero.state = 1;
		   }
		   switch (Hero.state)
		   {
			   case 0:
			   {
				   Hero.updateCursor(Hero.target, false, (byte)6);
				   // Key mask 16 enters state 1 unless GameMap.cancelled, which only plays sound
				   // 0.
				   if (GameScreen.keyDown(16, true))
				   {
					   if (GameMap.cancelled)
					   {
						   GameScreen.play((short)0, (byte)1, 0);
					   }
					   else
					   {
						   Hero.hero.anim = (byte)9;
						   Hero.state = 1;
					   }
				   }
				   else if (GameScreen.keyDown(16384, true))
				   {
					   // Entering state 2 needs clearLine from the hero to the head to return
					   // false; it resets the drift and adds 200 to the head's damage, which each
					   // exit takes back.
					   if (GameMap.clearLine(Hero.hero.posX, Hero.hero.posY, Hero.head.posX, Hero.head.posY, 6, 55, Hero.hitBuf))
					   {
						   GameScreen.play((short)0, (byte)1, 0);
					   }
					   else
					   {
						   Hero.hero.anim = (byte)11;
						   Hero.state = 2;
						   GameMap.effect(1, 6);
						   Hero.bobY = (Hero.bobX = 0);
						   Hero.bobY = (byte)-4;
						   Hero.head.damage += 200;
					   }
				   }
				   else if (GameScreen.keyDown(262656, false))
				   {
					   // A held use key sets useHeld each frame against a kind 1 target; otherwise
					   // the press goes to useAction.
					   if (foeTarget)
					   {
						   Hero.useHeld = true;
					   }
					   else
					   {
						   GameScreen.keyDown(262656, true);
						   Hero.useAction();
					   }
				   }
				   break;
			   }
			   case 1:
			   {
				   // Mode 4 is set again every frame in state 1, so strikes started from here use
				   // the head-only 612 attack.
				   Hero.mode = 4;
				   Hero.updateCursor(Hero.target, false, (byte)9);
				   // The alarm keeps the party in state 1; otherwise key mask 16 or a cancel
				   // returns to state 0 and ends travel.
				   if (!GameMap.alarm && (GameScreen.keyDown(16, true) || GameMap.cancelled))
				   {
					   Hero.state = 0;
					   Hero.travelling = false;
				   }
				   else if (foeTarget)
				   {
					   Hero.hero.anim = (byte)12;
					   // A use press on a kind 1 target starts a kind 1 move to its position, and
					   // travel is flagged only if beginMove accepts it.
					   if (GameScreen.keyDown(262656, true) && Hero.beginMove(1, Hero.target, Hero.target.posX, Hero.target.posY))
					   {
						   Hero.destination = Hero.target;
						   Hero.travelling = true;
					   }
				   }
				   else if (GameScreen.keyDown(262656, true))
				   {
					   Hero.useAction();
				   }
				   // While travelling, the marker is kept on the destination with lifetime -3,
				   // refreshed each frame; a dead or different-kind destination ends travel and
				   // returns to state 0.
				   if (Hero.travelling)
				   {
					   if (Hero.destination != null && Hero.destination.isAlive() && Hero.destination.kind == 1)
					   {
						   // This writes through marker without a null check, so it relies on
						   // beginMove having created the marker through updateCursor with hold
						   // set.
						   Hero.marker.posX = Hero.destination.posX;
						   Hero.marker.posY = Hero.destination.posY;
						   Hero.marker.anim = (byte)-3;
					   }
					   else
					   {
						   Hero.travelling = false;
						   Hero.state = 0;
					   }
				   }
				   break;
			   }
			   case 2:
			   {
				   Hero.hero.anim = (byte)11;
				   // Key mask 16384 leaves state 2: the hero jumps back onto the head, the 200
				   // bonus is removed, and the camera and map are reset with GameScreen.reload
				   // set.
				   if (GameScreen.keyDown(16384, true))
				   {
					   Hero.hero.anim = (byte)6;
					   Hero.state = 0;
					   GameMap.effect(0, 6);
					   Hero.head.damage -= 200;
					   Hero.hero.posX = Hero.head.posX;
					   Hero.hero.posY = Hero.head.posY;
					   GameMap.focus(Hero.hero.posX, Hero.hero.posY, 1, 2);
					   GameMap.reset();
					   GameScreen.reload = true;
				   }
				   else if (foeTarget)
				   {
					   Hero.updateCursor(Hero.target, false, (byte)11);
					   if (GameScreen.keyDown(262656, false))
					   {
						   Hero.useHeld = true;
					   }
				   }
				   break;
			   }
		   }
		   // The animation is applied only when it changed this frame.
		   if (Hero.hero.anim != Hero.hero.curAnim)
		   {
			   Hero.hero.applyAnim(Hero.hero.anim);
		   }
		   // State 2 follows the hero. With followCam the camera aims at the head-hero midpoint,
		   // but its y never exceeds the head's y by more than 103 (138 - 35): head y 100 and hero
		   // y 400 give midpoint 250, so focus y becomes 203.
		   if (Hero.state == 2)
		   {
			   GameMap.focus(Hero.hero.posX, Hero.hero.posY, 1, 2);
		   }
		   else if (GameMap.followCam)
		   {
			   if (Hero.head.posY > (Hero.head.posY + Hero.hero.posY >> 1) - 138 + 35)
			   {
				   GameMap.focus((Hero.head.posX + Hero.hero.posX >> 1), (Hero.head.posY + Hero.hero.posY >> 1), 3, 2);
			   }
			   else
			   {
				   GameMap.focus((Hero.head.posX + Hero.hero.posX >> 1), Hero.head.posY - 35 + 138, 3, 2);
			   }
		   }
	   }

	   /**
	    * Acts on the current target from the hero's position. A kind 7 target is refused while
	    * cooldown runs or while its flag bit 16 is clear; with no energy and no supply it starts a
	    * move with code 67, and otherwise it opens the map cursor with animation 9 for energy
	    * only, 5 for supply only or 0 for both. Any other target, or none, goes straight to
	    * beginMove with actionCode.
	    */
	   public static void useAction()
	   {
		   if (Hero.target != null && Hero.target.kind == 7)
		   {
			   if (Hero.cooldown > 0)
			   {
				   GameScreen.keyDown(262656, true);
				   return;
			   }
			   if ((Hero.target.flags & 16) == 0)
			   {
				   GameScreen.play((short)24, (byte)1, 0);
				   return;
			   }
			   if (Hero.energy == 0 && Hero.supply == 0)
			   {
				   Hero.beginMove(actionCode(Hero.target), Hero.target, Hero.hero.posX, Hero.hero.posY);
			   }
			   else
			   {
				   GameMap.setCursor((byte)1, -1);
				   GameMap.effect(1, 12);
				   int total = Hero.energy + Hero.supply;
				   Sprite pointer = GameMap.cursor;
				   if (total == (int)Hero.energy)
				   {
					   pointer.anim = (byte)9;
				   }
				   else if (total == (int)Hero.supply)
				   {
					   pointer.anim = (byte)5;
				   }
				   else
				   {
					   pointer.anim = (byte)0;
				   }
				   pointer.applyAnim(GameMap.cursor.anim);
			   }
		   }
		   else
		   {
			   Hero.beginMove(actionCode(Hero.target), Hero.target, Hero.hero.posX, Hero.hero.posY);
		   }
	   }

	   /**
	    * Sets the hero sprite's animation from the victim's kind, or from mode for kind 1; kinds
	    * not listed leave it unchanged. Only with hold is the marker placed or moved to the hero
	    * with lifetime -60; with hold but no marker type, an existing marker gets -1 and is
	    * cleared on the next updateInput.
	    */
	   public static void updateCursor(Sprite victim, boolean hold, byte idleAnim)
	   {
		   // A markerType of -1 means no marker animation. A victim of kind 1 in mode 4, or of kind 5
		   // or 7, or a hold with no victim, emits one.
		   int markerType = -1;
		   if (victim == null)
		   {
			   if (hold)
			   {
				   markerType = 7;
			   }
			   else
			   {
				   Hero.hero.anim = idleAnim;
			   }
		  }
		  else if (victim.kind == 1)
		  {
			   switch (Hero.mode)
			   {
				   case 1:
				   {
					   Hero.hero.anim = (byte)10;
					   break;
				   }
				   case 2:
				   {
					   Hero.hero.anim = (byte)2;
					   break;
				   }
				   case 3:
				   {
					   Hero.hero.anim = (byte)3;
					   break;
				   }
				   case 4:
				   {
					   Hero.hero.anim = (byte)9;
					   markerType = 12;
					   break;
				   }
				   default:
				   {
					   Hero.hero.anim = (byte)13;
					   break;
				   }
			   }
		   }
		   else
		   {
			   switch (victim.kind)
			   {
				   case 3:
				   {
					   Hero.hero.anim = (byte)8;
					   break;
				   }
				   case 5:
				   {
					   Hero.hero.anim = (byte)4;
					   markerType = 5;
					   break;
				   }
				   case 7:
				   {
					   Hero.hero.anim = (byte)0;
					   markerType = 1;
					   break;
				   }
				   case 24:
				   {
					   Hero.hero.anim = (byte)15;
					   break;
				   }
				   case 22:
				   {
					   Hero.hero.anim = (byte)14;
					   break;
				   }
			   }
		   }
		   if (hold)
		   {
			   if (markerType >= 0)
			   {
				   if (Hero.marker != null)
				   {
					   Hero.marker.posX = Hero.hero.posX;
					   Hero.marker.posY = Hero.hero.posY;
					   Hero.marker.applyAnim((byte)markerType);
				   }
				   else
				   {
					   Hero.marker = Hero.hero.emit(Hero.hero.posX, Hero.hero.posY, 520, (byte)markerType);
				   }
				   Hero.marker.anim = (byte)-60;
			   }
			   else if (Hero.marker != null)
			   {
				   Hero.marker.anim = (byte)-1;
			   }
		   }
	   }

	   /**
	    * Called from tick for the member with no prev. It moves the shared target to the head's
	    * position minus 12 times its heading step, then gives each follower a point 12 steps out
	    * along facing rotated by rank times (6 - count). With count 4 the rotations are 2, 4 and
	    * 6; with count 3 they are 3 and 6, the second lowered one more step to 5. Followers go to
	    * phase 2, and this member to phase 3.
	    */
	   public void layoutPath()
	   {
		   byte memberCount = Hero.count;
		   int rank = 1;
		   Hero.targetX = Hero.head.posX - Sprite.dirDx[Hero.head.heading] * 12;
		   Hero.targetY = Hero.head.posY - Sprite.dirDy[Hero.head.heading] * 12;
		   byte[] sample = GameMap.sampleCell(Hero.targetX, Hero.targetY, Hero.head.width, Hero.head.height);
		   Hero.cellSample[0] = sample[0];
		   Hero.cellSample[1] = sample[1];
		   Hero walker = Hero.head.next;
		   while (walker != null)
		   {
			   byte heading = Hero.rotate(Hero.facing, rank * (6 - (int)memberCount));
			   if (memberCount == 3 && rank == 2)
			   {
				   heading = Hero.rotate(heading, -1);
			   }
			   int probeX = Hero.targetX + Sprite.dirDx[heading] * 12;
			   int probeY = Hero.targetY + Sprite.dirDy[heading] * 12;
			   // A probe below 0 makes that follower stand on the target point itself.
			   if (GameMap.probe(this, probeX, probeY, Hero.cellSample[0], Hero.cellSample[1], false) < 0)
			   {
				   probeX = Hero.targetX;
				   probeY = Hero.targetY;
			   }
			   walker.path[0] = (short)probeX;
			   walker.path[1] = (short)probeY;
			   sample = GameMap.sampleCell(probeX, probeY, (int)Hero.cellSample[0], (int)Hero.cellSample[1]);
			   walker.path[2] = (short)sample[0];
			   walker.path[3] = (short)sample[1];
			   walker.pathPhase = 2;
			   walker = walker.next;
			   ++rank;
		   }
		   this.pathPhase = 3;
		   // Lifetime -1 clears the marker on the next updateInput.
		   if (Hero.marker != null)
		   {
			   Hero.marker.anim = (byte)-1;
		   }
	   }

	   // Spends one energy (2) or supply (3) charge and fires toward the cursor.
	   public void issueCommand(byte command, boolean heroClicked)
	   {
		   // remaining stays -1 when the chosen counter is already 0, so nothing fires and no
		   // sound plays.
		   int remaining = -1;
		   // Refused with sound 0 in state 2, or, for key-triggered commands (heroClicked), when
		   // clearLine from this member to the hero returns true.
		   if ((heroClicked && GameMap.clearLine(this.posX, this.posY, Hero.hero.posX, Hero.hero.posY, 6, 55, Hero.hitBuf)) || Hero.state == 2)
		   {
			   GameScreen.play((short)0, (byte)1, 0);
		   }
		   else
		   {
			   if (command == 2 && Hero.energy > 0)
			   {
				   // While GameMap.isBusy(2) the shot still fires but the charge is not spent.
				   if (!GameMap.isBusy(2))
				   {
					   --Hero.energy;
				   }
				   remaining = Hero.energy;
			   }
			   else if (command == 3 && Hero.supply > 0)
			   {
				   if (!GameMap.isBusy(2))
				   {
					   --Hero.supply;
				   }
				   remaining = Hero.supply;
			   }
			   if (remaining >= 0)
			   {
				   // HUD row 2, column 2 or 3, matches the counters spawn writes, and nextAnim 24
				   // is queued for the next tick.
				   GameScreen.setHud(2, (int)command, remaining);
				   super.fire(this.heading, Hero.hero.posX, Hero.hero.posY, this.kind, command, false);
				   this.nextAnim = (byte)24;
			   }
		   }
	   }

	   /**
	    * Per-frame update of one member: the head runs input first, a queued nextAnim takes a
	    * frame of its own, action and death animations hold the member, held strikes and charge
	    * keys are handled, and the member then moves by its path phase and turns toward the hero.
	    */
	   public void tick()
	   {
		   boolean isHead = this == Hero.head;
		   if (isHead && Hero.active)
		   {
			   Hero.updateInput();
			   GameMap.track(this, 0);
		   }
		   // A queued animation that differs from the current one is started and ends this tick;
		   // the next tick finds them equal, clears nextAnim and goes on.
		   if (this.nextAnim != -1)
		   {
			   if (this.anim != this.nextAnim)
			   {
				   this.anim = (byte)this.nextAnim;
				   this.setAnim(this.anim, this.heading);
				   if (this.anim == 40)
				   {
					   this.indicator.anim = (byte)24;
					   this.indicator.heading = this.heading;
					   this.indicator.setAnim(this.indicator.anim, this.indicator.heading);
				   }
				   else if (this.anim == 16)
				   {
					   this.indicator.anim = (byte)0;
					   this.indicator.heading = this.heading;
					   this.indicator.setAnim(this.indicator.anim, this.indicator.heading);
				   }
				   else
				   {
					   this.indicator.advance();
				   }
				   return;
			   }
			   this.nextAnim = (byte)-1;
		   }

		   this.advance();
		   this.indicator.advance();
		   // Animations 16 and up or -80 and below stop the rest of the tick while looping is
		   // false, and an anim of -80 then removes the member; a looping -80 instead turns into
		   // -76 with flag 64 set and calls super.unlink().
		   if (this.anim >= 16 || this.anim <= -80)
		   {
			   if (!this.looping)
			   {
				   if (this.anim == -80)
				   {
					   this.remove();
				   }
				   return;
			   }
			   if (this.anim == -80)
			   {
				   this.anim = (byte)-76;
				   this.setAnim(this.anim, this.heading);
				   this.flags |= 64;
				   super.unlink();
				   return;
			   }
		   }

		   if (Hero.useHeld)
		   {
			   // Every member strikes the shared target while useHeld is set, except that in state
			   // 2 only the head does. cooldown is lowered in each member tick that gets this far,
			   // so more members wear it down faster.
			   if (Hero.state != 2 || isHead)
			   {
				   this.strike(Hero.target);
			   }
			   Hero.cooldown = 5;
		   }
		   else if (Hero.cooldown > 0)
		   {
			   Hero.cooldown -= (byte)1;
		   }
		   if (isHead)
		   {
			   // Only the head reads the charge keys: mask 8320 spends energy and 2080 spends
			   // supply.
			   if (GameScreen.keyDown(8320, true))
			   {
				   this.issueCommand((byte)2, true);
			   }
			   else if (GameScreen.keyDown(2080, true))
			   {
				   this.issueCommand((byte)3, true);
			   }
		   }
		   // A strike or shot queued above skips movement this frame.
		   if (this.nextAnim != -1)
		   {
			   return;
		   }

		   byte moveHeading = -1;
		   // In phase 1 a follower closes on prev when more than 16 away. The member with no prev
		   // either reaches the travel destination, striking in mode 4 within 16 and laying out
		   // the formation, or heads for the target point until it is within 6 or probe fails,
		   // then lays out.
		   if (this.pathPhase == 1)
		   {
			   if (this.prev != null)
			   {
				   if (!this.inRange(this.prev.posX, this.prev.posY, 16))
				   {
					   moveHeading = GameMap.probe(this, this.prev.posX, this.prev.posY, this.prev.width, this.prev.height, true);
				   }
			   }
			   else if (Hero.travelling)
			   {
				   if (this.inRange(Hero.destination.posX, Hero.destination.posY, 16))
				   {
					   Hero.mode = (byte)4;
					   Hero.travelling = false;
					   Hero.state = 0;
					   this.strike(Hero.destination);
					   this.layoutPath();
					   return;
				   }
				   moveHeading = GameMap.probe(this, Hero.destination.posX, Hero.destination.posY, Hero.destination.width, Hero.destination.height, true);
			   }
			   else if (this.inRange(Hero.targetX, Hero.targetY, 6) || (moveHeading = GameMap.probe(this, Hero.targetX, Hero.targetY, Hero.cellSample[0], Hero.cellSample[1], false)) < 0)
			   {
				   this.layoutPath();
			   }
		   }
		   else if (this.pathPhase == 2)
		   {
			   // Phase 2: walk to the member's own path point until within 12 or probe fails.
			   if (this.inRange(this.path[0], this.path[1], 12) || (moveHeading = GameMap.probe(this, this.path[0], this.path[1], (int)this.path[2], (int)this.path[3], true)) < 0)
			   {
				   this.pathPhase = 3;
			   }
		   }
		   else if (this.pathPhase == 3 && isHead && Hero.destination != null)
		   {
			   // The first phase-3 frame, marked by bit 64, starts a 10-frame hold and clears the
			   // bit on all members (67 becomes 3). A kind 1 move never has bit 64, and beginMove
			   // set moveTimer to 0, so its destination is released on the first phase-3 frame.
			   if ((this.pathFlags & 64) != 0)
			   {
				   Hero.holdTime = 10;
				   Hero.moveTimer = Hero.holdTime;
				   Hero.setPathFlags(this.pathFlags & -65, (byte)3);
			   }
			   // From 10 the timer shows effects 9 down to 0 over ten frames and releases on the
			   // eleventh, setting the destination active. For kind 7, bit 8 or bit 4 first places
			   // the hero 96 steps along facing and fires energy or supply at it.
			   if (--Hero.moveTimer < 0)
			   {
				   if (Hero.destination.kind == 7)
				   {
					   if ((this.pathFlags & 8) != 0)
					   {
						   Hero.hero.posX = (short)(Hero.targetX + Sprite.dirDx[Hero.facing] * 96);
						   Hero.hero.posY = (short)(Hero.targetY + Sprite.dirDy[Hero.facing] * 96);
						   this.heading = GameMap.dirTo(Hero.hero.posX - this.posX, Hero.hero.posY - this.posY);
						   this.issueCommand((byte)2, false);
					   }
					   else if ((this.pathFlags & 4) != 0)
					   {
						   Hero.hero.posX = (short)(Hero.targetX + Sprite.dirDx[Hero.facing] * 96);
						   Hero.hero.posY = (short)(Hero.targetY + Sprite.dirDy[Hero.facing] * 96);
						   this.heading = GameMap.dirTo(Hero.hero.posX - this.posX, Hero.hero.posY - this.posY);
						   this.issueCommand((byte)3, false);
					   }
				   }
				   Hero.destination.setActive(true);
				   Hero.destination = null;
			   }
			   else
			   {
				   GameMap.effect((int)Hero.moveTimer, 10);
			   }
		   }

		   this.heading = GameMap.dirTo(Hero.hero.posX - this.posX, Hero.hero.posY - this.posY);
		   // A move heading selects walking animation 0 with that heading's offsets; otherwise
		   // animation 8 and no offset.
		   if (moveHeading >= 0)
		   {
			   this.indicator.heading = moveHeading;
			   this.indicator.anim = (byte)8;
			   this.offX = this.offXTable[(int)moveHeading];
			   this.offY = this.offYTable[(int)moveHeading];
			   this.anim = (byte)0;
		   }
		   else
		   {
			   this.indicator.heading = this.heading;
			   this.indicator.anim = (byte)0;
			   this.offX = (this.offY = (byte)0);
			   this.anim = (byte)8;
		   }
		   // The hold above may have let go of the destination while the party still travels.
		   if (Hero.travelling && isHead && Hero.destination != null)
		   {
			   this.heading = GameMap.dirTo(Hero.destination.posX - this.posX, Hero.destination.posY - this.posY);
			   this.curAnim = (byte)-1;
			   this.setAnim((byte)32, this.heading);
		   }
		   else
		   {
			   this.setAnim(this.anim, this.heading);
		   }
		   this.indicator.setAnim(this.indicator.anim, this.indicator.heading);
		   // Only a moving member is shifted, and its indicator follows it.
		   if (this.offX != 0 || this.offY != 0)
		   {
			  this.setOffset(false, true);
			  this.indicator.posX = this.posX;
			  this.indicator.posY = this.posY;
		  }
	}

	/**
	 * Draws the member, and its indicator only while it has health.
	 */
	public void render(Graphics g)
	{
		GameScreen.drawSprite(g, this);
		if (this.health > 0)
		{
			GameScreen.drawSprite(g, this.indicator);
		}
	}

	/**
	 * Gives every member in the list the same pathFlags and pathPhase.
	 */
	private static void setPathFlags(int flags, byte phase)
	{
		Hero member = Hero.head;
		while (member != null)
		{
			member.pathFlags = flags;
			member.pathPhase = phase;
			member = member.next;
		}
	}

	/**
	 * Maps the victim's kind to the pathFlags code for beginMove: 97 for kind 3, 81 for kind 5, 67
	 * for kind 7, and 1 for none or any other kind. 97, 81 and 67 all have bit 64 set, which
	 * starts the phase-3 hold.
	 */
	private static int actionCode(Sprite victim)
	{
		if (victim == null)
		{
			return 1;
		}
		switch (victim.kind)
		{
			case 3:
			{
				return 97;
			}
			case 5:
			{
				return 81;
			}
			case 7:
			{
				return 67;
			}
			default:
			{
				return 1;
			}
		}
	}

	/**
	 * Starts a party move and returns whether it began. Kind 1 goes to the given point and keeps
	 * the head's heading as facing; other kinds go to an approach point beside dest and face it by
	 * rotating its stat 7 by 4. Nothing changes when the move is refused: while cooldown runs, for
	 * a null dest with a kind other than 1, for a dest of kind other than 7 already targeted, or
	 * when probe returns -1 (with sound 0).
	 */
	public static boolean beginMove(int kind, Sprite dest, int pointX, int pointY)
	{
		if (Hero.cooldown > 0)
		{
			return false;
		}
		if (kind == 1)
		{
			byte[] sample = GameMap.sampleCell(pointX, pointY, -1, -1);
			if (GameMap.probe(Hero.head, pointX, pointY, sample[0], sample[1], true) == -1)
			{
				GameScreen.play((short)0, (byte)1, 0);
				return false;
			}
			Hero.targetX = pointX;
			Hero.targetY = pointY;
			Hero.facing = Hero.head.heading;
		}
		else
		{
			if (dest == null)
			{
				return false;
			}
			byte face = (byte)dest.stats[7];
			if (dest.kind != 7 && dest == Hero.destination)
			{
				return false;
			}
			// The approach point lies 32 pixels out from dest along its stored facing stat; a kind
			// 7 target facing 0 gets a further 32 pixels up. It becomes the shared target only
			// once it is found reachable.
			int approachX = dest.posX + (Sprite.dirDx[face] << 5);
			int approachY = dest.posY + (Sprite.dirDy[face] << 5);
			if (dest.kind == 7 && face == 0)
			{
				approachY -= 32;
			}
			byte[] sample = GameMap.sampleCell(approachX, approachY, -1, -1);
			if (GameMap.probe(Hero.head, approachX, approachY, sample[0], sample[1], false) == -1)
			{
				GameScreen.play((short)0, (byte)1, 0);
				return false;
			}
			Hero.targetX = approachX;
			Hero.targetY = approachY;
			Hero.facing = Hero.rotate(face, 4);
		}
		// On success the marker is placed, destination is set (even to null), moveTimer is zeroed
		// and every member goes to phase 1 with kind as pathFlags.
		Hero.updateCursor(dest, true, Hero.hero.anim);
		Hero.destination = dest;
		Hero.moveTimer = 0;
		Hero.setPathFlags(kind, (byte)1);
		byte[] sample = GameMap.sampleCell(Hero.targetX, Hero.targetY, -1, -1);
		Hero.cellSample[0] = sample[0];
		Hero.cellSample[1] = sample[1];
		return true;
	}

}
