/**
 * Runs one level as shared static state: resetLevel prepares it from already loaded sprites, map
 * and node data, and updateFrame advances it once per frame. Each frame either plays the queued
 * camera path or dispatches on gameState to move the camera, update sprites and units, and walk
 * the level script. Navigation nodes joined by links feed a breadth-first table, built one source
 * node per frame by processQueue, that chooseStep reads to pick an 8-way heading. Camera requests
 * from moveCamera pile up in pending offsets that updateCamera applies and clamps. clearLevel
 * drops every reference at the end.
 */
public class LevelController {
   static Sprite[] spriteArray;
   static Sprite focusSprite;
   static Sprite headSprite;
   static Sprite tailSprite;
   static Sprite currentSprite;
   static byte deathSheet;
   public static Sprite removedSprite;
   /**
    * Stays -1 while no waypoint is being waited on; updateFrame sets it to 10 on arrival.
    */
   static int stepCooldown = -1;      // Frames remaining before advancing to the next camera target
   public static int pathIndex = 0;           // Current index in the camera path
   public static int pathMarker = -1;
   public static int pathCount = 0;           // Total number of camera path waypoints
   /**
    * Holds view centres that addCameraTarget has already clamped, so pathCount never exceeds the
    * 10 slots.
    */
   public static int[] pathTargetX = new int[10];      // World-space X coordinates for each camera path waypoint
   public static int[] pathTargetY = new int[10];     // World-space Y coordinates for each camera path waypoint
   /**
    * Map size in pixels minus the view, set by resetLevel; addCameraTarget clamps against it,
    * while updateCamera clamps against maxScrollX instead.
    */
   public static short maxCameraX;
   public static short maxCameraY;
   /**
    * Top-left of the view in world pixels. Path playback in updateFrame writes it unclamped;
    * updateCamera keeps it within 0 to maxScrollX.
    */
   public static short cameraX;
   public static short cameraY;
   public static short maxScrollX;     // Upper clamp for cameraX
   public static short maxScrollY;    // Upper clamp for cameraY
   public static Sprite[] sprites;
   public static String[] mapNames;
   public static int mapWidth;              // Number of tile columns across the level
   public static int mapHeight;
   public static int tileSize;
   /**
    * Pixel coordinates are turned into tile coordinates with >> tileShift throughout.
    */
   public static int tileShift;                     // Shift converting pixels to tile coordinates
   /**
    * One inclusive box {x1, y1, x2, y2} per navigation node, tested with containsPoint; its length
    * is the node count, and nodes are indexed with bytes.
    */
   static short[][] nodeBoxes;
   static byte[] neighborCount;
   /**
    * neighbors[n] lists link indices; neighborCount[n] says how many of them are used.
    */
   static byte[][] neighbors;
   /**
    * Per link; buildPathTable crosses only links marked true here.
    */
   static boolean[] walkable;
   /**
    * Per link; chooseStep steers toward this point when the sprite is not yet in the destination
    * node.
    */
   static short[] linkCentersX;
   static short[] linkCentersY;
   static byte[] edgeA;            // Endpoint nodes of each link
   static byte[] edgeB;
   static byte[] recordLinks;
   /**
    * Walked through neighbors[1]; updateSprites unlinks any sprite whose 0x8000 flag bit (-32768)
    * is set.
    */
   public static Sprite activeSprites;          // Linked list of all active sprites in the level
   /**
    * chooseStep refuses any destination inside the hitBox of a sprite in this list that is not
    * flagged for removal.
    */
   public static Sprite spawnList;
   /**
    * The current level script entry. params[3] indexes mapNames, params[4] starts a chain of slots
    * whose stage updateState checks, params[5] is the next entry or -1, params[6] is its wait, and
    * resetLevel also reads params[6] and params[7] as the start tile.
    */
   public static Sprite playerSprite;
   /**
    * Filled by updateCamera as a 128 by 104 box.
    */
   public static short[] viewBox = new short[4];     // Current camera viewport [x1, y1, x2, y2] in world pixels
   /**
    * computeScore weights these 100, 50 and 100 points and copies [1] and [2] into stats[3] and
    * stats[4].
    */
   public static short[] bonusCounts = new short[3];      // Collected bonus item counts
   /**
    * [2] receives the total score; [0] is worth 1000 points each, and [0] plus [1] go into
    * stats[8].
    */
   public static short[] scoreBreakdown = new short[3];          // Per-category level completion score breakdown
   public static short totalHealth;         // Sum of health over the unit list
   /**
    * -1 after resetLevel. 0 makes updateState choose gameState 3, and endLevel sets 0 for a
    * negative result. Otherwise it is taken from params[6] of the script entry.
    */
   public static int waitTicks;
   public static long lastSpawnTime;
   public static long playTime;             // Elapsed play time in seconds
   public static long levelStartTime;
   public static byte startTileX;
   public static byte startTileY;
   /**
    * Above 20, updateFrame counts it down and updates sprites only on every fifth frame.
    */
   public static int idleTimer;
   public static boolean levelDone;
   /**
    * Restored into cameraX and cameraY when path playback is skipped with a key.
    */
   public static short savedCameraX;
   public static short savedCameraY;

   /**
    * Selects the branch of updateFrame: 0 runs the world, 1 waits on a script step and moves only
    * the camera, 2 completes the level with selectedItem 4, and 3 ends it with selectedItem 5.
    */
   public static int gameState;
   /**
    * updateState walks the script chain only while this is true.
    */
   public static boolean needsRedraw;
   public static boolean paused;

   static boolean hasMoved;
   private static int shakeAmount;        // Screen shake movement per pass (world pixels)
   private static int shakeDuration; // Half the shake duration in frames
   private static int shakeTicks;       // Current countdown of screen shake frames
   /**
    * Accumulates the scroll, pan step and shake for one frame; updateCamera adds it to the camera
    * and zeroes it.
    */
   private static int shakeOffsetX;       // Pending horizontal camera displacement (pixels)
   private static int shakeOffsetY;       // Pending vertical camera displacement (pixels)
   private static int remainingX;
   private static int remainingY;        // Remaining scroll distance in Y (world pixels)
   private static int stepX;         // Per-frame scroll step in X (pixels)
   private static int stepY;        // Per-frame scroll step in Y (pixels)
   public static int stepsLeft;       // Remaining animation frames for current scroll segment
   /**
    * Row src is filled by buildPathTable(src). Each entry is the link leaving src, so a sprite
    * follows it one link at a time.
    */
   static byte[][] pathEdges;        // [src][dst] = first hop edge index for next-hop routing
   static byte[][] pathCosts;        // [src][dst] = shortest path hop count (127 = unreachable)
   static int queueSize;              // Number of nodes in node queue
   static int queueHead;            // Next index in node queue to process during incremental refresh
   /**
    * Filled with every node by resetLevel, then consumed one entry per frame.
    */
   static byte[] queue;          // Work queue of node indices pending incremental update
   static boolean[] queued;                 // O(1) queued-flag to prevent duplicate queue insertion
   static boolean[] visited;         // BFS visited flags, indexed by node
   static byte[] bfsOrder;      // BFS frontier scratch buffer (nodes reachable from current source)
   public static short[] eventX = new short[10];        // World-space X coordinates of pending action events
   public static short[] eventY = new short[10];        // World-space Y coordinates of pending action events
   public static short eventCount = 0;           // Number of pending events in the queue
   public static Sprite effectSprite;           // Common type-14 sprite drawn at each event point
   // Status flags that GameScreen's paint reads: [0], [1] the camera, [2] white flash, [3] red
   // fill, [4] centre panel, [5]/[16] letterbox, [6] scope, [7] HUD strip, [8] weapon bar, [9]
   // item meters, [10] target bar, [12] crosshair, [14] effect sprites, [15] banner, [17] timer,
   // [18] ammo.
   static int[] status = new int[19];
   /**
    * Index of the status flag that updateFrame lowers when timedTicks reaches zero.
    */
   static byte timedFlag;
   static int timedTicks;                      // Frames left before timedFlag is lowered again
   // [0] score, [1] seconds played, [2] monsters killed, of them [3] silently and [4] by a
   // charged hit, [8] objectives reached, [9] units alive, [10] their total health.
   public static int[] stats = new int[11];
   public static String[] messages;            // Lines of the letterboxed bottom bar
   public static byte[] lightMap;              // Per map cell; bit 0x20 draws the cell black
   public static boolean dirty;                // The map changed: GameScreen redraws every tile
   public static int transitionTimer;          // Frames until the banner of flag 15 stands still
   public static boolean levelLocked;          // Free play: the score is not entered in the table
   public static int musicMode;                // Tracks 5 and 7 are held back while it is 1 or -1

   static byte[] dirOrderA = {0, 1, 7, 2, 6};     // Turn priority: forward, right, left, +90, -90
   static byte[] dirOrderB = {0, 7, 1, 6, 2};          // Turn priority: forward, left, right, -90, +90
   /**
    * One step per direction, with y growing downward so north is -1. isMovingToward uses only the
    * signs.
    */
   static final byte[][] directionVectors = {
         {0, -1}, // dir 0: N
         {1, -1}, // dir 1: NE
         {1, 0},  // dir 2: E
         {1, 1},  // dir 3: SE
         {0, 1},  // dir 4: S
         {-1, 1},  // dir 5: SW
         {-1, 0}, // dir 6: W
         {-1, -1}  // dir 7: NW
   };
   /**
    * findNodesAt and locateNodes both return this one array, so the next call overwrites the
    * earlier result.
    */
   static byte[] pathResult = new byte[2];      // Reused result buffer
      // Tile walkability/cost by terrain type.
         public static final byte[][] tileCostTable = {
       {
         //  0  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15
             4, 0, 0, 4, 4, 4, 2, 4, 2, 2, 2, 4, 4, 4, 2, 0,
         // 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31
             4, 4, 4, 2, 4, 4, 4, 0, 4, 0, 4, 4, 2, 2, 4, 4,
         // 32 33 34 35 36 37 38 39
             2, 0, 4, 2, 4, 4, 2, 2
       },
       {
         //  0  1  2  3  4  5  6  7  8  9 10 11 12 13 14 15
             4, 0, 2, 0, 2, 4, 2, 4, 0, 0, 4, 2, 4, 2, 0, 4,
         // 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30 31
             2, 2, 0, 2, 0, 0, 2, 2, 4, 4, 2, 0, 2, 2, 4, 0,
         // 32 33 34 35 36 37 38 39
             0, 2, 0, 2, 2, 2, 0, 4
       }
   };
     /**
      * Row index into tileCostTable, so only 0 and 1 are valid.
      */
     public static int terrainType;

   public static void resetLevel() throws Exception {
       // Object 0 of every level is its first script entry.
       playerSprite = sprites[0];
       // With result 0 this only lowers status flags 2 and up, before the counters are cleared.
       endLevel(null, 0);
       for (int i = 0; i < stats.length; i++) {
          stats[i] = 0;
       }
       dirty = true;
       activeSprites = null;
      spawnList = null;
           removedSprite = null;

         // Reset old state
      levelDone = false;
      waitTicks = -1;
      paused = false;
      hasMoved = false;
      idleTimer = 0;

         cameraX = 0;
      cameraY = 0;
         for (int i = 0; i < 3; i++) {
         bonusCounts[i] = 0;
         scoreBreakdown[i] = 0;
      }
         levelStartTime = System.currentTimeMillis();
         playTime = 0;

         // The camera limit is the map size in pixels minus the 128x109 view.
         maxCameraX = (short) (mapWidth * tileSize - 128);
         // Example: 32 columns of 8-pixel tiles give 256 - 128 = 128 as the largest cameraX.
         maxCameraY = (short) (mapHeight * tileSize - 109);

         // Initialize camera path
         pathMarker = -1;
         pathCount = 0;
         pathIndex = 0;

         // Prepare all sprite objects
         Unit.needsReset = true;
         for (int i = 0; i < sprites.length; i++) {
          if (sprites[i] != null) {
            sprites[i].init();
         }
      }

         // Move the camera onto the lead unit
         moveCamera(Unit.head.posX, Unit.head.posY, 1, 2);
      updateCamera();
         // Unit.player starts at the view centre, 64 and 52 pixels in from the corner.
         Unit.player.posX = (short)(cameraX + 64);
         Unit.player.posY = (short)(cameraY + 52);

         // Allocate pathfinding tables
         int totalNodes = nodeBoxes.length;
      pathEdges = new byte[totalNodes][totalNodes];
      pathCosts = new byte[totalNodes][totalNodes];
      bfsOrder = new byte[totalNodes];
      visited = new boolean[totalNodes];
         queue = new byte[totalNodes];
      queued = new boolean[totalNodes];

      // Every node starts queued and marked, so one source row is built per frame in state 0 until
      // all are done.
      queueSize = totalNodes;
         queueHead = 0;

         for(byte node = 0; node < totalNodes; ++node) {
          queue[node] = node;
         queued[node] = true;
      }

      queueHead = 0;

         // Initialize title
      GameScreen.endingText = currentMapName();

         // The start tile comes from params[6] and params[7] of script entry 0.
         startTileX = (byte)playerSprite.params[6];
         startTileY = (byte)playerSprite.params[7];

         needsRedraw = false;
         gameState = 1;
         GameScreen.subState = 4;
   }
        
   /**
    * Runs after the world update in state 0 and chooses the next gameState. It also walks the
    * level script: when an entry's chain allows it, the entry advances, and it finishes the level
    * when no entry follows.
    */
   public static void updateState() {
       // A pause lasting more than 15 frames ends the level through state 3.
       if (paused && GameScreen.frameCounter > 15) {
            gameState = 3;
      }

      // The level goes on while a unit lives, the lead unit is not at stage -76, or a removal is
      // still pending. Otherwise it goes to state 3.
      if (Unit.aliveCount > 0 || Unit.head.stage != -76 || removedSprite != null) {
         if (waitTicks != 0) {
               if (needsRedraw && GameScreen.subState != 2) {
                  needsRedraw = false;
               gameState = 1;
                  GameScreen.frameCounter = 0;
               // Walks the chain through params[4]. Stage 0 selects state 0 but keeps walking, so
               // a later stage -1 still wins and selects 3, or 0 while paused. Any other stages
               // leave state 1, which advances the script.
               short slot = playerSprite.params[4];

                  while(slot >= 0 && sprites[slot] != null) {
                   if (sprites[slot].stage == 0) {
                     gameState = 0;
                  } else if (sprites[slot].stage == -1) {
                     if (paused) {
                        gameState = 0;
                        break;
                     }
                     gameState = 3;
                     break;
                  }

                  slot = sprites[slot].params[4];
               }

               GameScreen.endingText = currentMapName();

                short nextSlot;
               // Moves to the next script entry. A positive wait raises flag 17, the timer.
               if (gameState == 1 && (nextSlot = playerSprite.params[5]) != -1) {
                   playerSprite = sprites[nextSlot];
                   waitTicks = playerSprite.params[6];

                  if (waitTicks > 0) {
                     lastSpawnTime = System.currentTimeMillis();
                     setStatus(1, 17);
                  }

                    if (GameScreen.endingText != null) {
                     GameScreen.subState = 4;
                  }
               } else if (gameState == 1 && playerSprite.params[5] == -1) {
                  gameState = 2;
                  GameScreen.selectedItem = 4;
                  levelDone = true;
                  GameScreen.playMusic(1, 0);
                  // The seconds GameScreen counted in play are the time that is scored.
                  playTime = stats[1];
                  computeScore();
               }
            }
         } else {
            gameState = 3;
            GameScreen.frameCounter = 0;
         }
      } else {
         gameState = 3;
         GameScreen.frameCounter = 0;
      }
   }

   /**
    * Called once per frame. A queued camera path takes precedence over the normal game state
    * dispatch.
    */
   public static void updateFrame() {
       // Counts down the flag raised by raiseStatusFor and lowers it at zero.
       if (timedTicks > 0 && --timedTicks == 0) {
          setStatus(0, timedFlag);
       }
       if (pathIndex < pathCount) {
            GameScreen.subState = 4;
         int deltaX;
         int deltaY;
         // A key in this mask skips the rest of the path. It restores the saved camera and
         // refreshes every unit's HUD item, with health in the upper 16 bits.
         if (GameScreen.consumeKey(262656, true)) {
               pathIndex = 0;
            pathCount = 0;
            GameScreen.subState = 0;
            if (gameState != 3) {
               gameState = 0;
            }

               GameScreen.slotsDirty = true;
            GameScreen.flashDirty = true;

               GameScreen.fragDirty = true;

               Unit unit = Unit.head;

          while(unit != null) {
                  GameScreen.drawHudItem(1, unit.turnNumber, ( unit.health << 16) + 200);
               unit = unit.next;
            }

               cameraX = savedCameraX;
            cameraY = savedCameraY;
            return;
         }

            // This is the distance that would put the waypoint at the view centre (64, 52).
            deltaX = pathTargetX[pathIndex] - 64 - cameraX;
         deltaY = pathTargetY[pathIndex] - 52 - cameraY;
            int absDeltaX = deltaX < 0 ? -deltaX : deltaX;
         int absDeltaY = deltaY < 0 ? -deltaY : deltaY;

         // Halving makes the camera cover half the remaining distance each frame, easing in. A
         // distance of 1 is kept so the camera still arrives.
         if (absDeltaX > 1) {
            absDeltaX >>= 1;
         }

         if (absDeltaY > 1) {
            absDeltaY >>= 1;
         }

         // Caps the larger axis at 20 pixels and scales the other to keep the direction. Example:
         // 100 and 30 halve to 50 and 15, which become 20 and 20*15/50 = 6.
         if (absDeltaX >= absDeltaY) {
               if ( absDeltaX > 20) {
               absDeltaY =  20 * absDeltaY / absDeltaX;
               absDeltaX =  20;
            }
         } else if ( absDeltaY > 20) {
            absDeltaX =  20 * absDeltaX / absDeltaY;
            absDeltaY =  20;
         }

            if (deltaX < 0) {
            deltaX = -absDeltaX;
         } else {
            deltaX = absDeltaX;
         }

            if (deltaY < 0) {
            deltaY = -absDeltaY;
         } else {
            deltaY = absDeltaY;
               }

               // The last segment moves at double speed and snaps to zero within 4 pixels.
               // Example: 3 left halves to 1, doubles to 2, and counts as arrived.
               if (pathIndex + 1 == pathCount) { // this is the last pan/scroll segment.
               deltaX *= 2;
            deltaY *= 2;
               if (deltaX < 5 && deltaX > -5) {
               deltaX = 0;
            }

                if (deltaY < 5 && deltaY > -5) {
               deltaY = 0;
            }
         }

         if (deltaX == 0 && deltaY == 0) {
            // Target reached; wait before moving on to the next waypoint.
                if (stepCooldown < 0) {
               stepCooldown = 10;
            }

                // It is set to 10 and decremented each frame, so the advance happens on the 11th
                // frame. The decrement after it leaves -1, which starts a fresh wait at the next
                // waypoint.
                if (stepCooldown >= 0) {
               if (stepCooldown == 0) {
                     // Cooldown expired: advance to the next waypoint.
                  ++pathIndex;
                     if (pathIndex >= pathCount) {
                     pathIndex = 0;
                  pathCount = 0;
                  GameScreen.subState = 0;
                  if (gameState != 3) {
                     gameState = 0;
                  }

                     GameScreen.slotsDirty = true;
                  GameScreen.flashDirty = true;
                     GameScreen.fragDirty = true;
                     Unit guy = Unit.head;
                     while(guy != null) {
                           GameScreen.drawHudItem(1, guy.turnNumber, (guy.health << 16) + 200);
                        guy = guy.next;
                     }
                  }
               }

                 --stepCooldown;
            }
         } else {
               // Not clamped here; addCameraTarget already kept the waypoints inside the map.
               cameraX += deltaX;
            cameraY += deltaY;
         }

         } else {
         switch (gameState) {
            case 0:
                // Camera first, then sprites, one pathfinding row and the script check, in that
                // order each frame.
                updateCamera();
                if (idleTimer > 20) {
                  --idleTimer;
                  if (idleTimer % 5 == 0) {
                     updateSprites();
                  }
               } else {
                     updateSprites();
               }

               processQueue();
               updateState();
               break;

             case 1:
                  // A skip key ends the wait. Only a script entry with flag bit 4096 also jumps to
                  // its next entry.
                  doPlayerSpawnFx:
               if (GameScreen.consumeKey(262656, true)) {
                  gameState = 0;
                     GameScreen.subState = 0;
                     GameScreen.slotsDirty = true;
                  GameScreen.flashDirty = true;
                     GameScreen.fragDirty = true;
                  Unit guy = Unit.head;
                     while (guy != null) {
                        GameScreen.drawHudItem(1, guy.turnNumber, (guy.health << 16) + 200);
                     guy = guy.next;
                  }

                     if ((playerSprite.flags & 4096) == 0) {
                     break doPlayerSpawnFx;
                  }

                     short playerNext = playerSprite.params[5];
                     playerSprite = sprites[playerNext];
                     waitTicks = playerSprite.params[6];
                     if (waitTicks > 0) {
                        lastSpawnTime = System.currentTimeMillis();
                     }
               }

                updateCamera();
               break;
            case 2:
                GameScreen.frameCounter = 0;
               GameScreen.subState = 3;
               GameScreen.selectedItem = 4;
               break;
            case 3:
                GameScreen.frameCounter = 0;
               GameScreen.subState = 3;
               GameScreen.selectedItem = 5;
               break;
         }
      }

    }

    /**
     * Returns null when the entry has no map name index.
     */
    public static String currentMapName() {
       if (playerSprite.params[3] < 0) {
           return null;
      } else {
           return playerSprite != null ? mapNames[playerSprite.params[3]] : null;
      }
   }

    /**
     * The per-frame world update. It updates flagged sprites, picks Unit.target and Unit.tool from
     * the sprites under the pointer, unlinks removed sprites, updates the units, and then applies
     * a pending removal's area effect.
     */
    public static void updateSprites() {
       eventCount = 0;
      Sprite spr = activeSprites;
         Unit.target = null;
         Unit.pathStep = 6;
         Unit.tool = 0;
         int tool = 0;

         while(spr != null) {
          if ((spr.flags & 8) != 0) {
              spr.update();
         }

            // Only sprites with bit 512 that are not flagged for removal can become the target.
            // Among monsters the highest tool wins, and a tie goes to the later one because of >=.
            if ((spr.flags & 512) != 0 && (spr.flags & -32768) == 0) {
               switch (spr.kind) {
                  case 1: {
                      Monster monster = (Monster) spr;
                  // A monster in state 65 is skipped, and once tool 4 is reached no other monster
                  // is checked.
                  if (monster.state == 65 || Unit.tool >= 4) {
                      break;
                  }

                  Monster candidate;
                  if (containsPoint(getHitBox(spr), Unit.player.posX, Unit.player.posY)) {
                     candidate = monster;
                     // Tool 0 applies only when both the line to the pointer and the line to the
                     // monster cross a tile costing more than 2.
                     if (hasBlockingLine(Unit.head.posX, Unit.head.posY, Unit.player.posX, Unit.player.posY, 2)
                           && hasBlockingLine(Unit.head.posX, Unit.head.posY, spr.posX, spr.posY, 2)) {
                        tool = 0;
                     } else {
                        int reach;
                        // Reach is 20 when the monster faces the lead unit and 27 otherwise.
                        // Within reach gives tool 4, a pointer more than 19 pixels above the
                        // monster gives 3, and anything else gives 2.
                        if (isMovingToward(monster.heading, Unit.head.posX - monster.posX, Unit.head.posY - monster.posY)) {
                           reach = 20;
                        } else {
                           reach = 27;
                        }

                        if (monster.isWithin(Unit.head.posX, Unit.head.posY, reach)) {
                           tool = 4;
                        } else if (Unit.player.posY < monster.posY - 19) {
                           tool = 3;
                        } else {
                           tool = 2;
                        }
                     }
                  } else if (Unit.player.isWithin(spr.posX, spr.posY - 13, 8)) {
                     Unit.pathStep = 3;
                     candidate = monster;
                     if (hasBlockingLine(Unit.head.posX, Unit.head.posY, Unit.player.posX, Unit.player.posY, 2)) {
                        tool = 0;
                     } else {
                        tool = 1;
                     }
                  } else {
                     candidate = null;
                  }

                  if (candidate != null && tool >= Unit.tool) {
                     Unit.target = candidate;
                     Unit.tool = (byte) tool;
                  }
                  break;
                  }
                  default:
                      // Other kinds become the target only if nothing was picked yet and bit 16 or
                      // 1024 is set; their hitBox is used as stored.
                      if (Unit.target == null && (spr.flags & 1040) != 0 && containsPoint(spr.hitBox, Unit.player.posX, Unit.player.posY)) {
                          Unit.target = spr;
                      }
                      break;
               }
            }

            if ((spr.flags & -32768) != 0) {
            // The next sprite is read before unlinking so the walk can go on.
            Sprite removed = spr;
            spr = spr.neighbors[1];
            // A sprite with a slot is unlinked through the sprites array, and that slot is
            // cleared.
            if (removed.slot == -1) {
                removed.unlink();
            } else {
               sprites[removed.slot].unlink();
               sprites[removed.slot] = null;
            }
         } else {
               spr = spr.neighbors[1];
         }
      }

          Unit unit = Unit.head;
         // The unit loop stops at the first unit that is not alive.
         while (unit != null && unit.isAlive()) {
             unit.update();
          unit = unit.next;
      }

         // The sprite recorded for removal damages and alerts what is near it, once.
         if (removedSprite != null) {
          alertNearby( removedSprite);
           removedSprite = null;
      }
   }

   public static void updateCamera() {
       // A pan adds one step per frame. When stepsLeft reaches 0 the step becomes the leftover, so
       // the pan lands exactly. Example: 10 pixels over 3 frames moves 3, 3, 3 and then 1.
       if (stepsLeft >= 0) {
            shakeOffsetX += stepX;
         shakeOffsetY += stepY;
         remainingX -= stepX;
         remainingY -= stepY;
         --stepsLeft;
         if (stepsLeft == 0) {
               stepX = remainingX;
            stepY = remainingY;
         }
      }

        // The shake moves by +amount for the first half and by -amount for the second, so it
        // cancels out. Example: amount 2 and duration 3 give ticks 6, 5 and 4 at +2, then 3, 2 and
        // 1 at -2.
        if (shakeTicks > 0) {
          if ( shakeTicks >  shakeDuration) {
               shakeOffsetX +=  shakeAmount;
            shakeOffsetY +=  shakeAmount;
         } else {
            shakeOffsetX -=  shakeAmount;
            shakeOffsetY -=  shakeAmount;
         }

            --shakeTicks;
      }

        // The pending offset becomes an absolute position clamped to 0 to maxScrollX. An axis with
        // no pending offset is left unclamped.
        if (shakeOffsetX != 0) {
          shakeOffsetX += cameraX;
         if (shakeOffsetX > maxScrollX) {
            shakeOffsetX = maxScrollX;
         } else if (shakeOffsetX < 0) {
            shakeOffsetX = 0;
         }

            cameraX = (short)shakeOffsetX;
         shakeOffsetX = 0;
      }

        if (shakeOffsetY != 0) {
         shakeOffsetY += cameraY;
         if (shakeOffsetY > maxScrollY) {
            shakeOffsetY = maxScrollY;
         } else if (shakeOffsetY < 0) {
            shakeOffsetY = 0;
         }

         cameraY = (short)shakeOffsetY;
         shakeOffsetY = 0;
      }

        viewBox[0] = viewBox[2] = cameraX;
      viewBox[1] = viewBox[3] = cameraY;
      viewBox[2] += 128;
      viewBox[3] += 104;
      }

   /**
    * Queues camera movement for updateCamera. Any mode other than 0, 1 or 2 does nothing.
    */
   public static void moveCamera(int x, int y, int duration, int mode) {
      switch (mode) {
         case 0: // Scroll the camera by (x, y) (duration = ignored)
            shakeOffsetX += x;
            shakeOffsetY += y;
            break;
         case 1: // Shake the camera by x pixels for twice y frames (duration = ignored)
                shakeAmount = (short) x;
            shakeDuration = (short) y;
            // Counting twice the duration gives equal outward and return halves.
            shakeTicks = ((short) (shakeDuration << 1));
            break;
         case 2: // Pan the camera center to an absolute coordinate over duration frames (ignored if duration <= 0)
            if (duration > 0) {
                // The distance is measured from the camera at the time of the call, to centre the
                // view on (x, y).
                remainingX = x - cameraX - 64;
                remainingY = y - cameraY - 52;

               stepsLeft = duration;
                // Division truncates; updateCamera adds the remainder on the last frame.
                stepX = remainingX / stepsLeft;
                stepY = remainingY / stepsLeft;
            }
            break;
      }
    }

   /**
    * At most 10 events per frame; more are dropped. updateSprites resets the count each frame.
    */
   public static void addEvent(short x, short y) {
      if ( eventCount < 10) {
           eventX[eventCount] = x;
         eventY[eventCount] = y;
        ++eventCount;
      }
    }

    /**
     * Builds one source node's table per call and does nothing once the queue is drained.
     */
    private static void processQueue() {
      if ( queueHead < queueSize) {
           buildPathTable( queue[queueHead]);
          ++queueHead;
      }
    }

    /**
     * Fills row node of pathCosts and pathEdges. Unreachable nodes keep 127 and -1. Example: for 0
     * linked by A to 1, and 1 linked by B to 2, the result is pathCosts[0][2] = 2 and
     * pathEdges[0][2] = A.
     */
    private static void buildPathTable(int node) {
       // Breadth-first search from node over the walkable links.

       // Reset BFS state for this source
      for(byte i = 0; i < nodeBoxes.length; ++i) {
         visited[i] = false;
         pathEdges[node][i] = -1;
         if ( node == i) {
            pathCosts[node][i] = 0;
         } else {
               pathCosts[node][i] = 127;
         }
      }

       short head = 0;
       short tail = 0;
       visited[node] = true;
      queued[ node] = true;

      byte i;
      // The first ring records the link itself as the first hop and seeds the frontier.
      for(i = 0; i < neighborCount[node]; ++i) {
         byte edge = neighbors[node][i];
         if (walkable[edge]) {
            byte other = edgeA[edge] != node ? edgeA[edge] : edgeB[edge];
            bfsOrder[tail++] = other;
            visited[other] = true;
            pathCosts[node][other] = 1;
            pathEdges[node][other] = edge;
            if (!queued[other]) {
               queue[queueSize++] = other;
               queued[other] = true;
            }
         }
      }

      // Deeper nodes inherit their parent's first hop, so each entry stays the link that leaves
      // node.
      while(head < tail) {
         byte current = bfsOrder[head++];

         for(i = 0; i < neighborCount[current]; ++i) {
            byte edge = neighbors[current][i];
            if (walkable[edge]) {
               byte other = edgeA[edge] != current ? edgeA[edge] : edgeB[edge];
               if (!visited[other]) {
                  bfsOrder[tail++] = other;
                  visited[other] = true;
                  pathCosts[node][other] = (byte)(pathCosts[node][current] + 1);
                  pathEdges[node][other] = pathEdges[node][current];
               }
            }
         }
      }

   }

   /**
    * Returns a direction from 0 to 7 toward (destX, destY), or -1 when none is found. nodeA and
    * nodeB are the destination nodes; cellRow and cellCol are the sprite's current nodes, one of
    * which may be -1.
    */
   public static byte chooseStep(Sprite sprite, int destX, int destY, int nodeA, int nodeB, boolean forceSlide) {
       if ( sprite.cellRow < 0) {
         return -1;
      } else {
            short bestCost = 127;
            short nextEdge = -1;
            int startNode = -1;
         // A destination inside a live sprite in spawnList is refused outright.
         for(Sprite blocker = spawnList; blocker != null; blocker = blocker.neighbors[1]) {
            if ((blocker.flags & -32768) == 0 && containsPoint(blocker.hitBox, destX, destY)) {
               return -1;
            }
         }

            short cost;
         // Tries every current node against every destination node and keeps the cheapest route;
         // on a tie the earlier pair stays.
         if ( sprite.cellRow >= 0) {
            if (nodeA >= 0) {
               cost = (short)pathCosts[ sprite.cellRow][nodeA];
               if (cost < bestCost) {
                  bestCost = cost;
                  nextEdge = (short)pathEdges[ sprite.cellRow][nodeA];
                  startNode =  sprite.cellRow;
               }
            }

            if (nodeB >= 0) {
                cost = (short)pathCosts[ sprite.cellRow][nodeB];
               if (cost < bestCost) {
                  bestCost = cost;
                  nextEdge = (short)pathEdges[ sprite.cellRow][nodeB];
                  startNode =  sprite.cellRow;
               }
            }
         }

          if ( sprite.cellCol >= 0) {
            if (nodeA >= 0) {
                cost = (short)pathCosts[ sprite.cellCol][nodeA];
               if (cost < bestCost) {
                  bestCost = cost;
                  nextEdge = (short)pathEdges[ sprite.cellCol][nodeA];
                  startNode =  sprite.cellCol;
               }
            }

             if (nodeB >= 0) {
                cost = (short)pathCosts[ sprite.cellCol][nodeB];
               if (cost < bestCost) {
                  bestCost = cost;
                  nextEdge = (short)pathEdges[ sprite.cellCol][nodeB];
                  startNode =  sprite.cellCol;
               }
            }
         }

            if (bestCost == 127) {
                return -1;
            }

        short spriteX =  sprite.posX;
        short spriteY =  sprite.posY;

         // Not yet in the destination node: head for the center of the next link
         if (bestCost > 0) {
            destX = linkCentersX[nextEdge];
            destY = linkCentersY[nextEdge];
         }

            int deltaX = destX - spriteX;
            int deltaY = destY - spriteY;
         byte dirToward = directionFromDelta(deltaX, deltaY);
            short destTileX = (short)(destX >> tileShift);
            short destTileY = (short)(destY >> tileShift);
         // A destination off the map returns -1.
         if ( destTileX >= 0) {
            if ( destTileX > mapWidth - 1) {
                  return -1;
               }

                  if ( destTileY < 0 || destTileY > mapHeight - 1) {
                  return -1;
               }

            short tileX = (short)(spriteX >> tileShift);
            short tileY = (short)(spriteY >> tileShift);
            if ( destTileX ==  tileX && destTileY ==  tileY) {
               return dirToward;
            }

            // A destination tile with any cost is refused.
            if (tileCostTable[terrainType][GameScreen.mapTiles[destTileY * mapWidth + destTileX] & 63] > 0) {
               return -1;
            }

            byte[] scanOrder;
            // Checks whether the target lies toward the direction 90 degrees clockwise, and if so,
            // tries clockwise turns first.
            if (isMovingToward(dirToward + 2 & 7, deltaX, deltaY)) {
               scanOrder = dirOrderA;
            } else {
               scanOrder = dirOrderB;
            }

            boolean stillTurning;
            // While the turn animation is below frame 5 the current heading is kept, so the sprite
            // does not change course mid-turn.
            if (sprite.animEnded) {
               stillTurning = false;
            } else if ( sprite.kind == 0) {
               stillTurning = ((Unit) sprite).indicator.frameIndex < 5;
            } else {
               stillTurning = sprite.kind == 1 && sprite.frameIndex < 5;
            }

               if (stillTurning) {
            if ( sprite.kind == 0) {
               return ((Unit) sprite).indicator.heading;
            }

                return  sprite.heading;
            } else {
                  boolean frontBlocked = false;

                  // Straight ahead is taken at once if free. For a diagonal ahead, a free
                  // 45-degree neighbour keeps dirToward unless the front is blocked, when that
                  // neighbour is taken instead. A free 90-degree turn is taken as a last resort.
                  for(byte i = 0; i < scanOrder.length; ++i) {
                     short dir = (short)(dirToward + scanOrder[i] & 7);
                     short nextX = (short)( tileX + Sprite.dirDx[dir]);
                short nextY = (short)( tileY + Sprite.dirDy[dir]);
                   if (i == 0) {
                     frontBlocked = tileCost(nextX, nextY, false) > 1;
                     if ((dirToward & 1) == 0 && !frontBlocked) {
                        return dirToward;
                     }
                  } else if (tileCost(nextX, nextY, false) <= 1) {
                     if (i < 3) {
                        if (frontBlocked) {
                           return (byte)dir;
                        } else {
                           return dirToward;
                        }
                     }

                     return (byte)dir;
                  }
               }

               return -1;
            }
         } else {
            return -1;
         }
      }
    }

   /**
    * Sign-only dot product; it must be strictly positive. Example: dir 1 with dx 3 and dy 5 gives
    * 3 - 5 = -2, which is false.
    */
   public static boolean isMovingToward(int dir, int dx, int dy) {
      int dot = 0;
      if (directionVectors[dir][0] < 0) {
         dot -= dx;
      } else if (directionVectors[dir][0] > 0) {
         dot += dx;
      }

       if (directionVectors[dir][1] < 0) {
         dot -= dy;
      } else if (directionVectors[dir][1] > 0) {
         dot += dy;
      }

       return dot > 0;
    }

    public static byte directionFromDelta(int deltaX, int deltaY) {
       int dir;
       // A zero delta on both axes gives direction 0.
       if (deltaX == 0) {
           dir = deltaY > 0 ? 4 : 0;
       } else if (deltaY == 0) {
           dir = deltaX > 0 ? 2 : 6;
       } else { // There is distance in both axes.
           int rise = (deltaY > 0 ? deltaY : -deltaY) << 8;
           int run = deltaX > 0 ? deltaX : -deltaX;
           // Example: dx 10 and dy -5 give 1280 / 10 = 128, which falls between the limits; with x
           // positive and y negative that is dir 1.
           int ratio = rise / run; // 256 x vertical ratio
           if (ratio < 106) {
               // ratio < tan(22.5deg)*256 =~ 106
               dir = deltaX > 0 ? 2 : 6;
           } else if (ratio < 618) {
               // ratio < tan(67.5deg)*256 =~ 618
               if (deltaX > 0) {
                   dir = deltaY > 0 ? 3 : 1;
               } else {
                   dir = deltaY < 0 ? 7 : 5;
               }
           } else {
               dir = deltaY > 0 ? 4 : 0;
           }
       }

       return (byte) dir;
   }
    
    /**
     * Returns the first two nodes, in index order, whose boxes contain the point; unused slots are
     * -1.
     */
    public static byte[] findNodesAt(int x, int y) {
       int found = 0;
      pathResult[0] = -1;
      pathResult[1] = -1;

      for(byte node = 0; node < nodeBoxes.length; ++node) {
         if (containsPoint(nodeBoxes[node], x, y)) {
            if (found == 0) {
               pathResult[0] = node;
               found = 1;
            } else if (found == 1) {
               pathResult[1] = node;
               break;
            }
         }
      }

       return pathResult;
   }

    /**
     * Updates a sprite's known node pair to (x, y), searching every node only when it had none.
     */
    public static byte[] locateNodes(int x, int y, int nodeA, int nodeB) {
       pathResult[0] = (byte) nodeA;
      pathResult[1] = (byte) nodeB;
      // With two nodes, one the point has left is dropped. If it left both, nodeA stays alone.
      if (nodeB >= 0) {
         if (!containsPoint(nodeBoxes[nodeB], x, y)) {
            pathResult[1] = -1;
         } else if (!containsPoint(nodeBoxes[nodeA], x, y)) {
            pathResult[0] = (byte) nodeB;
            pathResult[1] = -1;
         }
      } else if (nodeA >= 0) {
         // With one node, the point is looked for in the nodes linked to it. Inside both, the pair
         // becomes (nodeA, other); inside only the other, the sprite moves there. If no linked
         // node holds the point, nodeA is kept.
         for(short i = 0; i < neighborCount[nodeA]; ++i) {
             byte other = nodeA != edgeA[neighbors[nodeA][i]] ? edgeA[neighbors[nodeA][i]] : edgeB[neighbors[nodeA][i]];
            if (containsPoint(nodeBoxes[other], x, y)) {
               if (containsPoint(nodeBoxes[nodeA], x, y)) {
                  pathResult[1] = other;
                  break;
               }

               pathResult[0] = other;
               break;
            }
         }
      } else {
         findNodesAt( x, y);
      }

       return  pathResult;
    }
    
    /**
     * Flag bit 32 marks a box relative to the sprite's position and returns a new shifted copy.
     * Otherwise the sprite's own array is returned.
     */
    public static short[] getHitBox(Sprite sprite) {
       if ((sprite.flags & 32) != 0) {
          short[] hitBox = new short[4];
          System.arraycopy(sprite.hitBox, 0, hitBox, 0, 4);
          hitBox[0] += sprite.posX;
          hitBox[2] += sprite.posX;
          hitBox[1] += sprite.posY;
          hitBox[3] += sprite.posY;
          return hitBox;
      }
      return sprite.hitBox;
    }

    /**
     * All four edges are inclusive.
     */
    public static boolean containsPoint(short[] box, int x, int y) {
       if (x < box[0]) {
           return false;
      } else if (x > box[2]) {
           return false;
      } else if (y < box[1]) {
           return false;
      } else {
         return y <= box[3];
      }
   }

    /**
     * Tests against GameScreen's camera, not this class's cameraX and cameraY.
     */
    public static boolean overlapsView(short[] box) {
       if (box[0] > GameScreen.cameraX + 128) {
           return false;
      } else if (box[2] < GameScreen.cameraX) {
           return false;
      } else if (box[1] > GameScreen.cameraY + 104) {
           return false;
      } else {
         return box[3] >= GameScreen.cameraY;
      }
   }

    public static boolean isOnScreen(int x, int y) {
       if (x < cameraX) {
           return false;
      } else if (x > cameraX + 128) {
           return false;
      } else if (y < cameraY) {
           return false;
      } else {
         return y <= cameraY + 104;
      }
   }

    /**
     * Samples the segment in 12-bit fixed point, two samples per tile along the longer axis.
     * Example: with tileShift 3, 40 pixels gives 11 steps, and samples k*40/11 for k = 2 to 11, so
     * the start is skipped and the end tile is checked.
     */
    public static boolean hasBlockingLine(int fromX, int fromY, int toX, int toY, int maxCost) {
       int deltaX = toX - fromX;
      int deltaY = toY - fromY;
      int tilesApart = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
      tilesApart++;
      int xLine = fromX << 12;
      int yLine = fromY << 12;
      int xStep = (deltaX << 12) / tilesApart;
      int yStep = (deltaY << 12) / tilesApart;
      xLine += xStep;
      yLine += yStep;

      for(int i = 0; i < tilesApart - 1; ++i) {
         xLine += xStep;
         yLine += yStep;
         if (tileCost(xLine >> 12, yLine >> 12, true) > maxCost) {
            return true;
         }
      }
      return false;
   }

    /**
     * Returns -1 for a tile off the map.
     */
    public static int tileIndex(int tileX, int tileY) {
       if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
         return tileY * mapWidth + tileX;
      } else {
         return -1;
      }
   }

    public static byte tileCost(int x, int y, boolean isPixels) {
       if (isPixels) {
         x >>= tileShift;
         y >>= tileShift;
      }

       if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
         return tileCostTable[terrainType][GameScreen.mapTiles[y * mapWidth + x] & 63];
      } else {
         // Off the map the cost is 4, the highest value in the table.
         return 4;
      }
    }

    /**
     * Rows run top-down and columns left to right. Dir 0 copies the tile below and dir 6 the tile
     * to the right, so the rectangle shifts up or left by one. Dirs 4 and 2 read tiles already
     * rewritten, so the row above or the column to the left fills the whole area.
     */
    public static void paintTiles(int x1, int y1, int x2, int y2, int dir) {
       int rowStart = tileIndex(x1, y1);
       int startX = x1;
      int source = 0;

      // Each tile in the rectangle takes the value of its neighbour in the given direction
      for(; y1 <= y2; ++y1) {
          int tile = rowStart;

          for(int x = startX; x <= x2; ++x) {
             switch (dir) {
               case 0:
                  source = tile + mapWidth;
                  break;
               case 2:
                  source = tile - 1;
                  break;
               case 4:
                  source = tile - mapWidth;
                  break;
               case 6:
                  source = tile + 1;
            }

             GameScreen.mapTiles[tile] = GameScreen.mapTiles[source];
             GameScreen.drawTile(x, y1, GameScreen.mapTiles[tile]);

             ++tile;
          }

          rowStart += mapWidth;
        }

    }

    /**
     * Stores a view centre for path playback, clamped so the camera stays inside the map. Example:
     * x 10 becomes 64, which is camera 0. Targets past the tenth are dropped.
     */
    public static void addCameraTarget(int x, int y) {
      if (pathCount < 10) {
         if (x < 64) {
            x = 64;
         } else if (x >= maxCameraX + 64) {
            x = maxCameraX + 64 - 1;
         }

         pathTargetX[pathCount] = x;
         if (y < 52) {
            y = 52;
         } else if (y >= maxCameraY + 52) {
            y = maxCameraY + 52 - 1;
         }

         pathTargetY[pathCount] = y;
         pathCount++;
      }

    }

    /**
     * Applies a removed sprite's area effect. params[3] is the radius and params[2] the damage;
     * params[1] equal to 3 uses flags 1024, anything else damage | 2048. Sprites of kind params[6]
     * are skipped.
     */
    public static void alertNearby(Sprite sprite) {
       short radius =  sprite.params[3];
      short damage =  sprite.params[2];
      short sourceX =  sprite.posX;
      short sourceY =  sprite.posY;

      short damageFlags;
      if ( sprite.params[1] == 3) {
         damageFlags = 1024;
      } else {
          damageFlags = (short)(damage | 2048);
      }

    Sprite spr = activeSprites;
      GameScreen.playMusic(5, 1);

      while(spr != null) {
         if ( sprite.params[6] != spr.kind && (spr.kind == 3 || spr.kind == 1 || spr.kind == 5)) {
            int dx = spr.posX - sourceX;
            int absDx = dx < 0 ? -dx : dx;
            // A target below the source counts as 19 pixels closer vertically.
            dx = spr.posY - sourceY;
            int dist;
            if (dx > 0) {
               dist = dx - 19;
            } else {
               dist = dx;
            }

            if (dist < 0) {
               dist = -dist;
            }

            int minor;
            if (absDx > dist) {
               minor = dist;
            } else {
               minor = absDx;
            }

            // Approximate Euclidean distance
            dist = absDx + dist - (minor >> 1) - (minor >> 2) + (minor >> 4);
            if (dist < radius && !hasBlockingLine(sourceX, sourceY, spr.posX, spr.posY, 2) && spr.isAlive()) {
               spr.takeDamage(sprite, damageFlags);
            }

            // A monster within 75 gets message 6, whatever the radius or line of sight.
            if (dist < 75 && spr.kind == 1) {
               ((Monster)spr).handleMessage(6, spr.slot, spr.slot);
            }
         }

         spr = spr.neighbors[1];
      }

         // Units are hit only when params[6] is not 0, and the loop stops at the first unit that
         // is not alive.
         if (sprite.params[6] != 0) {
         Unit role = Unit.head;

          while (role != null && role.isAlive()) {
            int dx = role.posX - sourceX;
            int absDx;
            if (dx < 0) {
                absDx = -dx;
            } else {
               absDx = dx;
            }

            dx = role.posY - sourceY;
            int dist;
             if (dx > 0) {
               dist = dx - 19;
            } else {
               dist = dx;
            }

             if (dist < 0) {
               dist = -dist;
            }

             int minor;
            if (absDx > dist) {
               minor = dist;
            } else {
               minor = absDx;
            }

            dist = absDx + dist - (minor >> 1) - (minor >> 2) + (minor >> 4);
             if (dist < radius && !hasBlockingLine(sourceX, sourceY, role.posX, role.posY, 2)) {
               if (role.isAlive()) {
                  role.takeDamage(sprite, damageFlags);
               }
            }

            role = role.next;
         }
      }

    }

    public static void clearLevel() {
      // GameScreen also runs this at the end of the intro, before any level exists.
      if (sprites == null) {
         return;
      }
      for(int i = 0; i < sprites.length; ++i) {
         if (sprites[i] != null) {
            sprites[i] = null;
         }

         // Assumes objectHeaders is at least as long as sprites.
         GameScreen.objectHeaders[i] = null;
      }

      GameScreen.objectData = null;
      GameScreen.objectHeaders = null;
      sprites = null;
      removedSprite = null;
      mapNames = null;
      nodeBoxes = null;
      neighborCount = null;
      neighbors = null;
      walkable = null;
     linkCentersX = null;
     linkCentersY = null;
     edgeA = null;
     edgeB = null;
     recordLinks = null;
     spawnList = null;
      activeSprites = null;
      // Drops Unit.player's links into the sprite list.
      Unit.player.neighbors[0] = null;
      Unit.player.neighbors[1] = null;
      playerSprite = null;
     pathEdges = null;
     pathCosts = null;
     queue = null;
     queued = null;
     visited = null;
     bfsOrder = null;
      pathIndex = 0;
      pathCount = 0;
     eventCount = 0;
      Unit.marker = null;
      Unit.head = null;
     Unit.grabbedTarget = null;
     Unit.target = null;
     Unit.grabbedTarget = null;
     Monster.deadActors.removeAllElements();
      Monster.deadActors.trimToSize();
   }

    /**
     * Example: 120 seconds, bonuses 3, 1 and 0, two units with 150 health, and one objective give
     * -120 + 350 + 3500 + 1000 = 4730. A negative total becomes 0.
     */
    public static void computeScore() {
      totalHealth = 0;

      for(Unit role = Unit.head; role != null; role = role.next) {
         totalHealth += role.health;
      }

      scoreBreakdown[2] = (short)(int)(-playTime);
      scoreBreakdown[2] += bonusCounts[0] * 100 + bonusCounts[1] *  50 + bonusCounts[2] * 100;
      scoreBreakdown[2] += Unit.aliveCount *  1000 + totalHealth * 10;
      scoreBreakdown[2] += scoreBreakdown[0] *  1000;
      if (scoreBreakdown[2] < 0) {
         scoreBreakdown[2] = 0;
      }

      stats[0] = scoreBreakdown[2];
      stats[2] = bonusCounts[0] + bonusCounts[1] + bonusCounts[2];
      stats[3] = bonusCounts[1];
      stats[4] = bonusCounts[2];
      stats[8] = scoreBreakdown[0] + scoreBreakdown[1];
      stats[9] = Unit.aliveCount;
      stats[10] = totalHealth;
    }

    /** Sets status flag n to value: 1 raises it, 0 lowers it; flag 15 also takes 2. */
    public static void setStatus(int value, int n) {
       status[n] = value;
       // Flag 15 slides its banner in over 20 frames.
       if (n == 15) {
          // Leaving the flag at 20 lets the banner slide in; lowering it sets 0.
          transitionTimer = value > 0 ? 20 : 0;
       }
       // Flag 2 is kept in GameScreen.flashing, which exploding sprites also set.
       if (n == 2) {
          GameScreen.flashing = value > 0;
       }
    }

    /** Raises status flag n for the given number of frames. */
    public static void raiseStatusFor(byte n, int frames) {
       // Only one flag is timed at a time; a second call leaves the earlier flag raised.
       setStatus(1, n);
       timedFlag = n;
       timedTicks = frames;
    }

    /** The status flags for this frame, with the camera in [0] and [1]. */
    public static int[] getStatus() {
       // Slots 0 to 2 are refreshed here on every read.
       status[0] = cameraX;
       status[1] = cameraY;
       status[2] = GameScreen.flashing ? 1 : 0;
       return status;
    }

    /**
     * Ends the level early. A negative result fails it, as when the time runs out; 0 is the
     * abort from the pause menu, which only lowers the flags of the level.
     */
    public static void endLevel(Unit unit, int result) {
       // Starts at 2 so the camera slots are left as they are.
       for (int i = 2; i < status.length; i++) {
          setStatus(0, i);
       }
       if (result < 0) {
          waitTicks = 0;
          gameState = 3;
       }
    }

    /** Called after the world is drawn: the markers of this frame have been shown. */
    public static void flushView() {
       // Resets the projectile count for the next frame.
       Projectiles.count = 0;
    }
}
