/*
 * Runs one playfield on a 128 by 128 full-screen Nokia canvas, covering both the platform rooms
 * (levels below 30) and the memory-grid rooms (30 and up). Each repaint calls stepGame to advance
 * a byte state machine for the player, then draws tile layers, pickups, enemies, blocks and the
 * heads-up display. keyPressed and keyReleased only change state, lastKey and timers, and stepGame
 * and paint act on them in the next frame. loadLevel unpacks bit-packed map data from GameCanvas
 * into spawnData, pickups and blockData, which buildSprites turns into enemy sprites. Progress
 * that must outlive a room, such as enemy health, remaining pickup amounts, block stops, collected
 * entries and the play clock, lives in static GameCanvas arrays, and the room is left through
 * IM.instance.moveLevel.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelCanvas extends FullCanvas {
   /**
    * Background tile map, four rows of eight cells, filled by the second GameCanvas.loadMap call
    * and drawn with the background image at viewOffset.
    */
   private byte[][] layers;
   /**
    * Room grid from GameCanvas.loadRoom, indexed [row][column] with rows 10 px tall and columns 8
    * px wide. A nonzero cell blocks walking and balls and holds the player up, and the same grid
    * is drawn with tileSheet.
    */
   private byte[][] collision;
   /**
    * Entries 0 and 1 are the camera offset added to every world coordinate when drawing. The whole
    * array is handed to Sprite.clampPosition and Sprite.drawTileMap, which take the rest of their
    * parameters from it.
    */
   private int[] viewOffset = new int[]{0, 0, 40, 50, 0, 0, 128, 128, 10};
   /**
    * Second offset array for the collision layer. paint copies the first two viewOffset entries
    * into it each frame so both layers scroll together.
    */
   private int[] origin = new int[]{0, 0, 8, 10, 0, 0, 128, 128};
   /**
    * One row per pickup: [frame kind, top y in px, left x in px]. Kind 0 opens the item menu
    * instead of being drained.
    */
   private short[][] pickups;
   /**
    * One row per enemy: [0] kind 0 to 7, which picks image, frames and behaviour, [1] floor row,
    * [2] and [3] patrol limits, [4] start column (or fixed row for a kind 7 moving sideways).
    */
   private byte[][] spawnData;
   /**
    * Per enemy: [position along the patrol in px, direction +1 or -1, blink frames left after
    * being shot].
    */
   private short[][] motion;
   /**
    * Per enemy attack timer. Values 10 down to 1 draw and test the attack box, 0 ends the attack,
    * and negative values mean idle.
    */
   private byte[] actionTimer;
   /**
    * Phase lengths in frames, indexed by enemy kind and phase 1 to 6. Index 0 is never read as a
    * phase. Only kinds 2 and 4 cycle through phases.
    */
   private final byte[][] frameTimes = new byte[][]{{0, 0}, {0, 0}, {0, 10, 1, 5, 5, 1, 4}, {0, 0}, {0, 10, 1, 5, 1, 1, 4}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Per enemy [current phase, frames left in it]. For a kind 6 ball, entry 1 equal to 1 also
    * marks that moveSprite pushed it under a block part.
    */
   private byte[][] animFrames;
   /**
    * Highlighted row, 0 to 2, of the state 11 item menu on platform levels.
    */
   private byte menuIndex = -1;
   /**
    * Per enemy time until which a patrol that hit an end waits. Once it passes, updateSprite
    * reverses the enemy.
    */
   private long[] stunUntil;
   private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * Cursor position on the 96 by 80 board of the memory grid, kept within 0 to 96 and 0 to 80 in
    * 4 px steps.
    */
   private int cursorX = 48;
   private int cursorY = 40;
   /**
    * End time of the three-second completion message.
    */
   private long messageUntil = 0L;
   /**
    * Vertical shift of the rocket image in mode 4, falling by 4 each frame so the image rises.
    */
   private int rocketY = 0;
   /**
    * Recomputed on every platform paint: true when any undrained pickup on screen has a kind above
    * 0.
    */
   protected static boolean hasPowerup;
   /**
    * With shakeY, the sign of the 3 px camera jolt applied on each game-over frame.
    */
   private byte shakeX = -1;
   private byte shakeY = -1;
   /**
    * Static, so score, ammo, hints and shields carry across level loads. Hints and shields are
    * capped at 9.
    */
   protected static int score = 0;
   protected static short ammo = 24;
   private String ammoText;
   protected static byte hints = 0;
   protected static byte shields = 0;
   /**
    * Enemies stand still while the current time is at or before this value. -100 marks a shield
    * that has been spent but not started.
    */
   private long freezeUntil = 0L;
   /**
    * End time of the one-second result line shown after a menu choice.
    */
   private long menuUntil = 0L;
   /**
    * Whether the last hint or shield choice succeeded, which picks one of two result strings.
    */
   private boolean optionFlag = false;
   /**
    * Player state read by stepGame, paint and both key handlers. Examples: 0 idle, 1 walking, 2
    * jumping, 3 draining a pickup, 7 hit, 9 respawn countdown, 10 riding a block, 11 menu or
    * memory game, 12 time out, 14 leaving the room.
    */
   private byte state = 0;
   /**
    * Last pressed key after arrow mapping, cleared on release. The cursor moves and the camera
    * pans each frame for as long as it stays set.
    */
   private int lastKey;
   private byte selected;
   private byte pickupIndex;
   /**
    * Pixel y at which the moving block stops. Stop rows are multiples of 5, so this is a multiple
    * of 50 and the 5 px steps land on it exactly.
    */
   private int targetY;
   /**
    * When true each block step adds 5 to y, and when false it subtracts 5.
    */
   private boolean moveUp;
   /**
    * Time of the next reveal in the memory game. 0 stops further reveals.
    */
   private long revealUntil = 0L;
   private int revealed;
   /**
    * Cells of the current memory sequence, each as row * 6 + column on the 6 by 5 board.
    */
   private int[] order;
   private int guessX;
   private int guessY;
   private long flashUntil;
   /**
    * Correct guesses in the current pass. matchStep counts finished passes, and three passes win.
    */
   private int matchCount;
   private int matchStep;
   /**
    * -1 while no win is showing. After a win it counts paints to blink the board.
    */
   private int frame;
   private long roundEnd;
   /**
    * Static: becomes 13 once every collected entry from 1 to 36 is present, and is reset to 0 on
    * restart.
    */
   private static int stage = 0;
   private long timerUntil = 0L;
   /**
    * Ending sequence: 0 normal play, 2 door text, 3 image swap, 4 rocket, 5 final score screen.
    */
   private byte mode = 0;
   /**
    * Static memory-sequence length. It grows by one after each win, from 3 up to 7, then wraps
    * back to 3.
    */
   private static int roundLength = 3;
   /**
    * Frames left in state 9 before the player respawns.
    */
   private byte countdown;
   /**
    * With tileCol, recomputed by stepGame: the grid row just under the player's feet and the
    * column under the body plus one. Used by findBlockAt and shooting.
    */
   private int tileRow;
   private int tileCol;
   /**
    * Floor index of the left and right entries. The entry feet sit at (index + 1) * 50.
    */
   private int leftFloor;
   private int rightFloor;
   private boolean enteredLeft;
   /**
    * While shooting, first the wall column found, then the pixel x where the shot marker
    * disappears.
    */
   private int tileLimit;
   /**
    * Icon shown over the player: an x offset into digitSheet, or 45, 60, 75 or 90 for a filled
    * coloured square.
    */
   private int flashKind;
   /**
    * -10 means no drift. A fall sets it to 7 and lowers it by 2 per frame, so the player drifts 5,
    * 3 and then 1 px sideways before it goes negative and stops.
    */
   private byte jumpCharge;
   /**
    * 1 while jumping, which adds 1 px to the 6 px walking step.
    */
   private byte pose;
   private byte target;
   /**
    * Frames left to show the flashKind icon (7 when set).
    */
   private byte flashTimer;
   private int level;
   /**
    * Platform levels: image for layers. Memory levels: the framed board drawn at loadLevel.
    */
   private Image background;
   /**
    * Tiles for collision cells, blocks and the memory cursor. Mode 3 replaces it with the rocket
    * image.
    */
   private Image tileSheet;
   /**
    * Pickup frames on platform levels, and one colouring of the checkerboard on memory levels.
    */
   private Image bgImage;
   /**
    * Frames drawn beside an attacking enemy.
    */
   private Image spriteSheet;
   /**
    * On level 6, a strip holding two 54 px door frames. On memory levels, the inverse
    * checkerboard.
    */
   private Image doorImage;
   private Sprite[] sprites;
   /**
    * Shared effect sprite, used both for the travelling shot and for an enemy's defeat burst.
    */
   private Sprite marker;
   /**
    * Per block: [x px, top y px, index in blockData of its home stop]. resetBlockPositions returns
    * blocks to the home stop.
    */
   private int[][] blockPos;
   /**
    * Per block: [part count 1 to 4, column, index of the current stop, stop rows ...]. Parts are
    * stacked 50 px apart.
    */
   private byte[][] blockData;
   /**
    * Set 9 s ahead when time runs out. The countdown is shown until then, and the burst screen
    * after.
    */
   private long gameOverUntil;
   protected static boolean bonus1;
   public static long sessionStart;
   protected static boolean bonus2;
   protected static boolean bonus3;
   protected static boolean bonus4;
   protected long pauseStart;
   /**
    * True until a memory game is won on this canvas. A new game can start only while it is true,
    * and the reward is given only after it turns false.
    */
   private boolean fresh;
   private boolean paused = false;
   /**
    * When true, the next hideNotify skips opening screen 7 and clears the flag.
    */
   private boolean skipHide;


    /**
     * Records when the canvas was hidden so showNotify can add the hidden span to
     * GameCanvas.playTime. It opens screen 7 only when GameCanvas.paused is set, skipHide is
     * clear, the time-out screen is not up and the final screen is not shown.
     */
    public void hideNotify() {
        this.pauseStart = System.currentTimeMillis();
        this.paused = true;
        if (GameCanvas.paused && !this.skipHide && this.state != 12 && this.mode != 5) {
           IM.instance.showScreen((byte)7);
        }

        if (this.skipHide) {
           this.skipHide = false;
        }

     }

     /**
      * Adds the hidden time to GameCanvas.playTime. The six-hour deadline and the door score are
      * both measured from that value, so time spent hidden is not charged. It then reloads the
      * backdrop, which the exit key drops, and restarts the game thread.
      */
     public void showNotify() {
        GameCanvas.paused = true;
        if (this.pauseStart > 0L) {
           GameCanvas.playTime += System.currentTimeMillis() - this.pauseStart;
        }

        this.pauseStart = 0L;
        this.loadBackdrop();
        IM.instance.startGameThread();
     }

   /**
    * Drops every image and enemy sprite so the collector can reclaim them. Afterwards paint
    * returns early on platform levels because tileSheet is null. Only loadLevel restores all of
    * them.
    */
   protected void releaseImages() {
      this.background = null;
      this.bgImage = null;
      this.marker = null;
      this.tileSheet = null;
      this.spriteSheet = null;
      this.doorImage = null;
      if (this.sprites != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
         }
      }

      this.sprites = null;
      System.gc();
   }

   /**
    * Puts every block back on the home stop kept in blockPos[i][2] and records that index as the
    * current stop. The hint item in the menu calls it.
    */
   private void resetBlockPositions() {
      for(int i = 0; i < this.blockData.length; ++i) {
         this.blockPos[i][0] = this.blockData[i][1] * 8;
         this.blockPos[i][1] = this.blockData[i][this.blockPos[i][2]] * 10;
         this.blockData[i][2] = (byte)this.blockPos[i][2];
      }

   }

   /**
    * Restores each block to the stop index saved in GameCanvas.blockSlots for this level. stepGame
    * writes those slots when the player leaves. For example, column 5 with stop row 10 gives x 40
    * and y 100.
    */
   private void loadBlockLayout() {
      for(int i = 0; i < this.blockData.length; ++i) {
         this.blockPos[i][0] = this.blockData[i][1] * 8;
         this.blockPos[i][1] = this.blockData[i][GameCanvas.blockSlots[this.level][i]] * 10;
         this.blockData[i][2] = GameCanvas.blockSlots[this.level][i];
      }

   }

   /**
    * Loads only the backdrop, and only when it is missing on a platform level. Levels 20 to 29 use
    * a different image from the lower ones.
    */
   private void loadBackdrop() {
      if (this.background != null) {
         return;
      }

      if (this.level >= 30) {
         return;
      }

      if (this.level >= 20) {
         this.background = IM.loadImage(this.background, "/f");
      } else {
         this.background = IM.loadImage(this.background, "/d");
      }

   }

   /**
    * Builds one sprite, motion entry and timer per enemy. It is called on load and again after
    * every respawn, so surviving enemies return to their starting places. Enemies whose health is
    * below -5 are skipped and keep a null sprite, and paint skips them by the same test. Kinds 2
    * to 5 share one loaded image, and so do kinds 6 and 7, so each sheet is read once.
    */
   private void buildSprites() {
      System.gc();
      Image[] images = new Image[8];
         int[][] rocketFrames = new int[][]
            {
                Sprite.packFrameData(0, 0, 28, 27, 0, 0),    // Frame 1
                Sprite.packFrameData(28, 0, 28, 27, 0, 0),   // Frame 2
                Sprite.packFrameData(56, 0, 28, 27, 0, 0)    // Frame 3
            };
         byte[] rocketSequence = new byte[] {0,1,2};

         int[][] chainFrames = new int[][]
            {
                Sprite.packFrameData(0, 0, 28, 24, 0, 0),    // Frame 1
                Sprite.packFrameData(28, 0, 28, 24, 0, 0),   // Frame 2
                Sprite.packFrameData(56, 0, 28, 24, 0, 0)    // Frame 3
            };
         byte[] chainSequence = new byte[] {0,0,0,1,2,-2,-1,-1,-1,-2,2,1};

         int[][] swingFrames = new int[][]
            {
                Sprite.packFrameData(0, 0, 18, 24, 0, 0),    // Frame 1
                Sprite.packFrameData(18, 0, 18, 24, 0, 0),   // Frame 2
                Sprite.packFrameData(36, 0, 18, 24, 0, 0)    // Frame 3
            };
         byte[] swingSequence = new byte[] {0,1,2,1};


      int[][] ballFrames = new int[][]{
                           Sprite.packFrameData(0, 0, 20, 20, 0, 0)    // Frame 1
                        };
      byte[] ballSequence = new byte[] {0};

      // All per-enemy arrays are rebuilt here, which also clears any attack, stun or phase in
      // progress.
      this.sprites = new Sprite[this.spawnData.length];
      this.motion = new short[this.spawnData.length][];
      this.actionTimer = new byte[this.spawnData.length];
      this.animFrames = new byte[this.spawnData.length][2];
      this.stunUntil = new long[this.spawnData.length];

      for(int i = 0; i < this.spawnData.length; ++i) {
         this.stunUntil[i] = 0L;
      }

      String[] paths = new String[]{"/m", "/n", "/o", "/x","/y","/z","/g","/g"};

      // Health of -5 or more means alive or still playing the defeat burst. paint lowers a dead
      // enemy's health from 0 to -6, one step per frame, before dropping it for good.
      for(byte i = 0; i < this.spawnData.length; ++i) {
         if (GameCanvas.enemyHealth[this.level][i] >= -5) {
            this.animFrames[i][0] = 1;
            this.animFrames[i][1] = this.frameTimes[this.spawnData[i][0]][this.animFrames[i][0]];
            // Loading a sheet also fills the slots of the kinds that share it, so later enemies of
            // those kinds find it present.
            if (images[this.spawnData[i][0]] == null) {
               images[this.spawnData[i][0]] = IM.loadImage(images[this.spawnData[i][0]], paths[this.spawnData[i][0]]);
               if (this.spawnData[i][0] == 2) {
                  images[3] = images[2];
                  images[4] = images[2];
                  images[5] = images[2];
               } else if (this.spawnData[i][0] == 3) {
                  images[2] = images[3];
                  images[4] = images[3];
                  images[5] = images[3];
               } else if (this.spawnData[i][0] == 4) {
                  images[2] = images[4];
                  images[3] = images[4];
                  images[5] = images[4];
               } else if (this.spawnData[i][0] == 5) {
                  images[2] = images[5];
                  images[3] = images[5];
                  images[4] = images[5];
               }

               if (this.spawnData[i][0] == 6) {
                  images[7] = images[6];
               } else if (this.spawnData[i][0] == 7) {
                  images[6] = images[7];
               }
            }

            if (this.spawnData[i][0] == 0) {
               this.sprites[i] = new Sprite(28, images[this.spawnData[i][0]], rocketSequence, rocketFrames, 0, 0);
            } else if (this.spawnData[i][0] == 1) {
               this.sprites[i] = new Sprite(28, images[this.spawnData[i][0]], chainSequence, chainFrames, 0, 0);
            } else if (this.spawnData[i][0] < 6) {
               // Kinds 2 to 5 all use the three-frame, 18 px wide swing set.
               this.sprites[i] = new Sprite(18, images[this.spawnData[i][0]], swingSequence, swingFrames, 0, 0);
            } else {
               this.sprites[i] = new Sprite(20, images[this.spawnData[i][0]], ballSequence, ballFrames, 0, 0);
               // Kinds 6 and 7 are placed here directly because paint never repositions a kind 6
               // ball. moveSprite moves it instead.
               this.sprites[i].y = this.spawnData[i][1] * 10;
               this.sprites[i].x = this.spawnData[i][4] * 8;
            }

            // A kind 7 starts at its lower patrol limit, and the other kinds start at column [4].
            // Every enemy starts moving in the +1 direction with no blink.
            if (this.spawnData[i][0] == 7) {
               short[] entry = new short[]{(short)(this.spawnData[i][2] * 8), 1, 0};
               this.motion[i] = entry;
            } else {
               short[] entry = new short[]{(short)(this.spawnData[i][4] * 8), 1, 0};
               this.motion[i] = entry;
            }

            this.actionTimer[i] = -1;
         }
      }

      System.gc();
   }

   /**
    * Sets the memory-game and jump fields to their idle values (no guess, no win blink, no drift),
    * then loads the level.
    */
   LevelCanvas(int level) {
      this.ammoText = "" + ammo;
      this.order = null;
      this.guessX = -1;
      this.guessY = -1;
      this.matchCount = 0;
      this.matchStep = 0;
      this.frame = -1;
      this.revealed = 0;
      this.roundEnd = 0L;
      this.skipHide = false;
      this.fresh = true;
      this.tileRow = 0;
      this.tileCol = 0;
      this.flashKind = 0;
      this.jumpCharge = -10;
      this.pose = 0;
      this.flashTimer = 0;
      this.gameOverUntil = 0L;
      this.loadLevel(level);
   }

   /**
    * Builds the room for the given level. Levels 30 and up draw a memory board in code, and lower
    * levels unpack map data, build enemies and blocks, and place the player at the entry side
    * matching the direction they faced.
    */
   protected void loadLevel(int level) {
      System.gc();
      this.level = level;
      this.ammoText = "" + ammo;
      if (level >= 30) {
         this.fresh = true;
         this.tileSheet = IM.loadImage(this.tileSheet, "/pd");
         // The two boards are drawn once here and then alternated in paint to blink the board
         // after a win.
         this.bgImage = Image.createImage(96, 80);
         this.doorImage = Image.createImage(96, 80);
         Graphics g = this.bgImage.getGraphics();
         Graphics h = this.doorImage.getGraphics();

         // Two 96 by 80 boards of 16 px cells with inverse colours. They are drawn at (16,27),
         // inside the frame drawn below.
         for(int r = 0; r < 5; ++r) {
            for(int c = 0; c < 6; ++c) {
               if ((r + c) % 2 == 0) {
                  g.setColor(16777215);
                  h.setColor(0);
               } else {
                  g.setColor(0);
                  h.setColor(16777215);
               }

               g.fillRect(c * 16, r * 16, 16, 16);
               h.fillRect(c * 16, r * 16, 16, 16);
            }
         }

         this.background = Image.createImage(128, 128);
         g = this.background.getGraphics();
         g.setColor(2237047);
         g.fillRect(0, 0, 128, 128);
         g.setColor(11184895);
         g.fillRect(12, 23, 104, 88);
         g.setColor(11184895);
         g.fillRect(16, 27, 96, 80);
         g.setFont(this.smallFont);
         g.setColor(16777215);
         // Level 30 shows an exit hint at the bottom right, and the other memory levels at the
         // bottom left. The player is placed at the matching edge below.
         if (level == 30) {
            g.drawString(">>", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            g.drawString("<<", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
         }

         GameCanvas.player.y = 96;
         if (level == 30) {
            GameCanvas.player.x = 98;
         } else {
            GameCanvas.player.x = 0;
         }

         this.state = 0;
         GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
      } else {
         this.collision = GameCanvas.loadRoom(level);
         // The first call, with no arrays, only returns the header. Its bit fields give the counts
         // used to size the arrays for the second call: bits 11 to 13 blocks, 14 to 17 enemies, 18
         // to 21 pickups.
         int header = GameCanvas.loadMap(level, null, null, null, null);
         this.layers = new byte[4][8];
         short[] blockBits = new short[Sprite.extractBits(header, 11, 3, false)];
         int[] spawnBits = new int[Sprite.extractBits(header, 14, 4, false)];
         short[] pickupBits = new short[Sprite.extractBits(header, 18, 4, false)];
         GameCanvas.loadMap(level, this.layers, blockBits, spawnBits, pickupBits);
         this.spawnData = new byte[Sprite.extractBits(header, 14, 4, false)][5];

         int idx;
         // Each enemy word holds kind in bits 0 to 4, row in 5 to 9, then three 6-bit fields from
         // bit 10, 16 and 22 upward.
         for(idx = 0; idx < this.spawnData.length; ++idx) {
            this.spawnData[idx][0] = (byte)Sprite.extractBits(spawnBits[idx], 0, 5, false);
            this.spawnData[idx][1] = (byte)Sprite.extractBits(spawnBits[idx], 5, 5, false);
            this.spawnData[idx][2] = (byte)Sprite.extractBits(spawnBits[idx], 10, 6, false);
            this.spawnData[idx][3] = (byte)Sprite.extractBits(spawnBits[idx], 16, 6, false);
            this.spawnData[idx][4] = (byte)Sprite.extractBits(spawnBits[idx], 22, 6, false);
         }

         this.pickups = new short[Sprite.extractBits(header, 18, 4, false)][3];

         for(idx = 0; idx < this.pickups.length; ++idx) {
            this.pickups[idx][0] = (short)Sprite.extractBits(pickupBits[idx], 16, 4, false);
            // The stored y is the row's pixel y minus the frame height, so the item's bottom rests
            // on the row. For example, row 12 with a 23 px frame gives y 97.
            this.pickups[idx][1] = (short)(Sprite.extractBits(pickupBits[idx], 20, 5, false) * 10 - GameCanvas.frameTable[this.pickups[idx][0]][2]);
            this.pickups[idx][2] = (short)(Sprite.extractBits(pickupBits[idx], 25, 6, false) * 8);
         }

         this.blockData = new byte[Sprite.extractBits(header, 11, 3, false)][];
         this.blockPos = new int[this.blockData.length][3];

         for(idx = 0; idx < blockBits.length; ++idx) {
            // The array holds the three header entries and the stop rows. Bits 26 and 27 give how
            // many stops follow the first, and bits 16 and 17 give the part count minus one.
            this.blockData[idx] = new byte[4 + Sprite.extractBits(blockBits[idx], 26, 2, false)];
            this.blockData[idx][0] = (byte)(1 + Sprite.extractBits(blockBits[idx], 16, 2, false));
            this.blockData[idx][1] = (byte)Sprite.extractBits(blockBits[idx], 18, 6, false);
            this.blockData[idx][2] = GameCanvas.blockSlots[level][idx];
            // The home stop is stored as a blockData index, from 3 to 6, taken from bits 24 and
            // 25.
            this.blockPos[idx][2] = (byte)(3 + Sprite.extractBits(blockBits[idx], 24, 2, false));
            int slot = 3;

            // each set bit adds a stop row for this block
            for(int bit = 3; bit < 7; ++bit) {
               if (1 == Sprite.extractBits(blockBits[idx], 25 + bit, 1, false)) {
                  this.blockData[idx][slot++] = (byte)((bit - 3 + 1) * 5);
               }
            }
         }

         // Blocks are placed at their saved stops before the enemies are built, because moveSprite
         // tests against blockPos.
         this.loadBlockLayout();
         this.buildSprites();
         this.tileSheet = IM.loadImage(this.tileSheet, "/p");
         this.spriteSheet = IM.loadImage(this.spriteSheet, "/j");
         // Level 6 has no pickups but a door, so it loads the door strip in place of the pickup
         // frames.
         if (level == 6) {
            this.doorImage = IM.loadImage(this.doorImage, "/it_door.png");
         } else {
            this.bgImage = IM.loadImage(this.bgImage, "/i");
         }

         // The marker shows a growing burst in frames 0 to 3. It starts off screen at -100 and is
         // built only once per canvas.
         int[][] markerFrames = new int[][]{Sprite.packFrameData(0, 19, 3, 3, 16, 16),  Sprite.packFrameData(6, 15, 8, 8, 12, 12),   Sprite.packFrameData(0, 0, 14, 14, 9, 9),   Sprite.packFrameData(14, 0, 20, 20, 6, 6),  Sprite.packFrameData(34, 0, 26, 26, 3, 3),  Sprite.packFrameData(0, 19, 3, 3, 16, 16)};
         byte[] markerSequence = new byte[]{0,1,2,3};
         if (this.marker == null) {
            this.marker = new Sprite(32 , IM.loadImage(null, "/k"), markerSequence, markerFrames, -100, -100);
         }

         this.state = 0;
         GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
         // Bits 5 to 7 and 8 to 10 of the header hold the floor index of the left and right
         // entries.
         this.leftFloor = Sprite.extractBits(header, 5, 3, false);
         this.rightFloor = Sprite.extractBits(header, 8, 3, false);
         // A player facing right entered from the left edge, and the respawn in stepGame uses
         // the same side.
         this.enteredLeft = !GameCanvas.player.mirrored;
         if (this.enteredLeft) {
            // Floors lie every 50 px. Subtracting the 32 px from feet to top puts the feet on
            // the left entry's floor. For example, leftFloor 1 gives y 68.
            GameCanvas.player.setPosition(0, (this.leftFloor + 1) * 5 * 10 - 32);
         } else {
            GameCanvas.player.setPosition(290, (this.rightFloor + 1) * 5 * 10 - 32);
         }

         // Moves the camera so the player sits near screen point (49, 48), with clampPosition
         // keeping it inside the map.
         Sprite.clampPosition(49 - GameCanvas.player.x - this.viewOffset[0], 48 - GameCanvas.player.y - this.viewOffset[1], this.layers, this.viewOffset);
         System.gc();
      }
   }

   /**
    * Moves a kind 6 ball one step toward the player. It moves 2 px up or down while the player is
    * more than 3 px away vertically, and otherwise 3 px sideways. Grid cells and block parts stop
    * it. If the ball then overlaps another live enemy of kind 0 to 5, the ball's own health drops
    * to 0.
    */
   private void moveSprite(int index) {
      boolean moving = true;
      int dx = GameCanvas.player.x + 4 - this.sprites[index].x;
      int dy = GameCanvas.player.y - this.sprites[index].y;
      // Within 3 px vertically the ball counts as level with the player and tries the sideways
      // move instead.
      if (dy < 4 && dy > -4) {
         moving = false;
         dy = 0;
      }

      int dirX = -1;
      int dirY = -1;
      if (dx < 0) {
         dx *= -1;
         dirX = 1;
      }

      if (dy < 0) {
         dy *= -1;
         dirY = 1;
      }

      // The flag left by a push under a block is cleared here unless a block is moving. The test
      // that follows places the ball 15 px below a part's top.
      if (this.animFrames[index][1] == 1) {
         if (this.state != 10) {
            this.animFrames[index][1] = 0;
         }

         for(byte block = 0; block < this.blockPos.length; ++block) {
            for(byte part = 0; part < this.blockData[block][0]; ++part) {
               if (dx + 20 >= this.blockPos[block][0] && dx <= this.blockPos[block][0] + 24 && dy + 20 >= this.blockPos[block][1] + part * 10 * 5 && dy <= this.blockPos[block][1] + part * 10 * 5 + 10) {
                  int belowY = this.blockPos[block][1] + part * 10 * 5 + 10 + 5;
                  this.sprites[index].setPosition(dx, belowY);
                  return;
               }
            }
         }
      }

      int nearX = dx - 3 - 1;
      int nearY = dy - 2 - 1;
      int distance = dx * dx + dy * dy;
      int distanceNearX = nearX * nearX + dy * dy;
      int distanceNearY = dx * dx + nearY * nearY;
      if (dy != 0) {
         dx = this.sprites[index].x;
         // dirY is +1 when the player is above. Integer division makes the step 2 px, so y falls
         // by 2 to go up and rises by 2 to go down.
         dy = this.sprites[index].y - dirY * 5 / 2;
         int row;
         int col;
         if (dirY < 0) {
            // Going down, the three columns under the 20 px wide ball are checked at its bottom
            // row. Any solid cell makes it rest on that row and stop moving vertically.
            row = (dy + 20) / 10;
            col = dx / 8;
            if (this.collision[row][col] + this.collision[row][col + 1] + this.collision[row][col + 2] <= 0) {
               for(byte block = 0; block < this.blockPos.length; ++block) {
                  for(byte part = 0; part < this.blockData[block][0]; ++part) {
                     if (dx + 20 >= this.blockPos[block][0] && dx <= this.blockPos[block][0] + 24 && dy + 20 >= this.blockPos[block][1] + part * 10 * 5 && dy <= this.blockPos[block][1] + part * 10 * 5 + 10) {
                        // Running into a block part lines the ball up with the part. It goes 15 px
                        // below the part's top if it was lower than that top, and otherwise it
                        // rests 20 px above so it sits on the part.
                        dx = this.blockPos[block][0] + 2;
                        if (dy > this.blockPos[block][1] + part * 10 * 5) {
                           this.animFrames[index][1] = 1;
                           dy = this.blockPos[block][1] + part * 10 * 5 + 10 + 5;
                        } else {
                           dy = this.blockPos[block][1] + part * 10 * 5 - 20;
                        }
                     }
                  }
               }
            } else {
               dy = row * 10 - 20;
               moving = false;
            }
         } else {
            // Going up, the row at the ball's top is checked. A solid cell puts the ball just
            // below it.
            row = dy / 10;
            col = dx / 8;
            if (this.collision[row][col] + this.collision[row][col + 1] + this.collision[row][col + 2] <= 0) {
               for(byte block = 0; block < this.blockPos.length; ++block) {
                  for(byte part = 0; part < this.blockData[block][0]; ++part) {
                     if (dx + 20 >= this.blockPos[block][0] && dx <= this.blockPos[block][0] + 24 && dy + 20 >= this.blockPos[block][1] + part * 10 * 5 && dy <= this.blockPos[block][1] + part * 10 * 5 + 10) {
                        dx = this.blockPos[block][0] + 2;
                        if (dy > this.blockPos[block][1] + part * 10 * 5) {
                           this.animFrames[index][1] = 1;
                           dy = this.blockPos[block][1] + part * 10 * 5 + 10 + 5;
                        } else {
                           dy = this.blockPos[block][1] + part * 10 * 5 - 20;
                        }
                     }
                  }
               }
            } else {
               dy = (row + 1) * 10;
               moving = false;
            }
         }
      }

      if (!moving) {
         // The sideways step is 3 px toward the player. The column at the leading edge is checked
         // over the three rows the ball covers.
         dx = this.sprites[index].x - dirX * 6 / 2;
         dy = this.sprites[index].y;
         int col;
         int row;
         if (dirX < 0) {
            col = (dx + 20) / 8;
            row = dy / 10;
            if (this.collision[row][col] + this.collision[row + 1][col] + this.collision[row + 2][col] <= 0) {
               for(byte block = 0; block < this.blockPos.length; ++block) {
                  for(byte part = 0; part < this.blockData[block][0]; ++part) {
                     if (dx + 20 >= this.blockPos[block][0] && dx <= this.blockPos[block][0] + 24 && dy + 20 >= this.blockPos[block][1] + part * 10 * 5 && dy <= this.blockPos[block][1] + part * 10 * 5 + 10) {
                        dx = col * 8 - 20;
                     }
                  }
               }
            } else {
               dx = col * 8 - 20;
               moving = false;
            }
         } else {
            col = dx / 8;
            row = dy / 10;
            if (this.collision[row][col] + this.collision[row + 1][col] + this.collision[row + 2][col] <= 0) {
               for(byte block = 0; block < this.blockPos.length; ++block) {
                  for(byte part = 0; part < this.blockData[block][0]; ++part) {
                     if (dx + 20 >= this.blockPos[block][0] && dx <= this.blockPos[block][0] + 24 && dy + 20 >= this.blockPos[block][1] + part * 10 * 5 && dy <= this.blockPos[block][1] + part * 10 * 5 + 10) {
                        dx = (col + 1) * 8;
                     }
                  }
               }
            } else {
               dx = (col + 1) * 8;
               moving = false;
            }
         }
      }

      this.sprites[index].setPosition(dx, dy);

      // A collision with a live enemy of kind 0 to 5 destroys the ball, not the other enemy.
      for(int other = 0; other < this.spawnData.length; ++other) {
         if (other != index && GameCanvas.enemyHealth[this.level][other] > 0 && this.spawnData[other][0] < 6 && this.sprites[index].collidesWith(this.sprites[other])) {
            GameCanvas.enemyHealth[this.level][index] = 0;
            break;
         }
      }

   }

   /**
    * Advances a patrolling enemy one step, unless enemies are frozen or this one is waiting at an
    * end. When the wait has just expired it reverses and mirrors first. Waits and bounds make the
    * enemy go back and forth between its limits.
    */
   private void updateSprite(byte index) {
      if (this.freezeUntil >= System.currentTimeMillis()) {
         return;
      }

      if (this.stunUntil[index] > System.currentTimeMillis()) {
         return;
      }

      if (this.stunUntil[index] > 0L) {
         this.motion[index][1] *= -1;
         this.sprites[index].mirrored = !this.sprites[index].mirrored;
         this.stunUntil[index] = 0L;
      }

      // Base speed is 2 px. A kind 3 facing mirrored moves at 4 and a kind 7 at 6, so motion[0]
      // changes by direction * speed each frame.
      int speed = 2;
      if (this.spawnData[index][0] == 3 && this.sprites[index].mirrored) {
         speed *= 2;
      } else if (this.spawnData[index][0] == 7) {
         speed *= 3;
      }

      this.motion[index][0] += this.motion[index][1] * speed;
      // Kind 6 follows the player through moveSprite. Falling to y 200 or below sets health to
      // -10, which is under -5, so it disappears without the defeat burst.
      if (this.spawnData[index][0] == 6) {
         this.moveSprite(index);
         if (this.sprites[index].y >= 200) {
            GameCanvas.enemyHealth[this.level][index] = -10;
         }
      } else if (this.spawnData[index][0] == 7 && this.spawnData[index][1] == 2) {
         if (this.motion[index][0] > this.spawnData[index][3] * 10 - 20) {
            this.motion[index][0] = (short)(this.spawnData[index][3] * 10 - 20);
            this.motion[index][1] *= -1;
         } else if (this.motion[index][0] < this.spawnData[index][2] * 10) {
            this.motion[index][0] = (short)(this.spawnData[index][2] * 10);
            this.motion[index][1] *= -1;
         }
      } else if (this.motion[index][0] > this.spawnData[index][3] * 8 + 8 - 20) {
         this.motion[index][0] = (short)(this.spawnData[index][3] * 8 + 8 - 20);
         this.stunUntil[index] = System.currentTimeMillis() + 700L;
      } else if (this.motion[index][0] < this.spawnData[index][2] * 8) {
         this.motion[index][0] = (short)(this.spawnData[index][2] * 8);
         this.stunUntil[index] = System.currentTimeMillis() + 700L;
      }

   }

   /**
    * True only when every id from 1 to 36 appears among the first savedCount entries of
    * GameCanvas.shuffledOrder. Duplicates and ids above 36 do not matter.
    */
   private boolean isComplete() {
      for(int id = 1; id <= 36; ++id) {
         boolean found = false;

         for(int i = 0; i < GameCanvas.savedCount; ++i) {
            if (id == GameCanvas.shuffledOrder[i]) {
               found = true;
               break;
            }
         }

         if (!found) {
            return false;
         }
      }

      return true;
   }

   /**
    * Draws one frame and drives the frame-based logic. Modes 4 and 5 replace the whole screen,
    * memory levels draw their board and exit early, state 12 after its countdown shows bursts, and
    * otherwise stepGame runs before the platform is drawn. Time-out and completion overlays follow
    * the platform drawing.
    */
   public synchronized void paint(Graphics g) {
      int nextX;
      // The rocket image is anchored bottom-centre and rises 4 px a frame until timerUntil, which
      // is 5 s after mode 3. Then the final screen is shown.
      if (this.mode == 4) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         g.drawImage(this.tileSheet, 64, 128 + this.rocketY, Graphics.HCENTER | Graphics.BOTTOM);
         if (this.timerUntil < System.currentTimeMillis()) {
            this.mode = 5;
         }

         this.rocketY -= 4;
      } else if (this.mode == 5) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         g.setColor(16777215);
         g.setFont(this.largeFont);
         g.drawString(IM.instance.strings[25], 64, 54, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawString(IM.instance.strings[26], 64, 74, Graphics.BOTTOM | Graphics.HCENTER);
         g.setFont(this.smallFont);
         g.drawString(IM.instance.strings[27] + score, 64, 24, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
         // Memory level. When no win is showing, frame is -1 and -1 % 6 is -1, so the door board
         // is shown. After a win, frames 0 to 2 of every six show the door board and frames 3 to 5
         // show the other board, until roundEnd.
         if (this.level >= 30) {
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (this.frame >= 0) {
               ++this.frame;
            }

            if (this.frame % 6 <= 2) {
               g.drawImage(this.doorImage, 16, 27, Graphics.TOP | Graphics.LEFT);
            } else {
               // The blink ends on a frame drawn with the other board. The win then resolves once,
               // because frame goes back to -1.
               if (this.roundEnd > System.currentTimeMillis()) {
                  g.drawImage(this.bgImage, 16, 27, Graphics.TOP | Graphics.LEFT);
               } else {
                  this.frame = -1;
                  this.state = 0;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
                  // The reward needs a won game (fresh cleared). Whether the current millisecond
                  // count mod 100 is below 50 decides between a hint and a shield. Either is
                  // capped at 9 and flashes its icon.
                  if (!this.fresh) {
                     if (System.currentTimeMillis() % 100L < 50L) {
                        ++hints;
                        if (hints > 9) {
                           hints = 9;
                        }

                        this.flashKind = 30;
                        this.flashTimer = 7;
                     } else {
                        ++shields;
                        if (shields > 9) {
                           shields = 9;
                        }

                        this.flashKind = 15;
                        this.flashTimer = 7;
                     }
                  }
               }
            }

            if (this.state == 11) {
               // While a sequence is being shown, one more cell appears every 700 ms until all are
               // lit. A guess sets revealUntil to 0, which stops further reveals.
               if (this.revealUntil < System.currentTimeMillis() && this.revealUntil != 0L) {
                  this.revealUntil = System.currentTimeMillis() + 700L;
                  if (this.revealed < this.order.length) {
                     ++this.revealed;
                  }
               }

               g.setColor(30464);

               for(int i = 0; i < this.revealed; ++i) {
                  // A cell index maps to column index % 6 and row index / 6. For example, 14 gives
                  // column 2 and row 2, drawn at (48, 59).
                  g.fillRect(16 + this.order[i] % 6 * 16, 27 + this.order[i] / 6 * 16, 16, 16);
               }

               // The cursor keeps moving 4 px a frame until keyReleased clears lastKey.
               switch(this.lastKey) {
               case 50:
                  this.cursorY -= 4;
                  if (this.cursorY < 0) {
                     this.cursorY = 0;
                  }
                  break;
               case 52:
                  this.cursorX -= 4;
                  if (this.cursorX < 0) {
                     this.cursorX = 0;
                  }
                  break;
               case 54:
                  this.cursorX += 4;
                  if (this.cursorX > 96) {
                     this.cursorX = 96;
                  }
                  break;
               case 56:
                  this.cursorY += 4;
                  if (this.cursorY > 80) {
                     this.cursorY = 80;
                  }
                  break;
               default:
                  break;
               }

               // A guess lights its cell for 400 ms, but only while no win blink is running.
               if (this.flashUntil > System.currentTimeMillis()) {
                  g.setColor(11176072);
                  if (this.frame < 0) {
                     this.revealUntil = 0L;
                     g.fillRect(16 + this.guessX * 16, 27 + this.guessY * 16, 16, 16);
                  }
               }

               if (this.frame < 0 && this.revealed == this.order.length) {
                  // The cursor is shown only once the whole sequence is lit and before a win.
                  Sprite.drawClipped(g, this.tileSheet, false, 0, 89, 11, 11, 12 + this.cursorX, 23 + this.cursorY);
               }

               // Only the latest guess is checked, against position matchCount - 1 in the
               // sequence. One wrong cell ends the game and returns to state 0, and key 2 starts a
               // new sequence.
               if (this.matchCount > 0 && (this.order[this.matchCount - 1] % 6 != this.guessX || this.order[this.matchCount - 1] / 6 != this.guessY)) {
                  this.matchCount = 0;
                  this.revealed = 0;
                  this.matchStep = 0;
                  this.state = 0;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
               }

               // A complete correct pass starts the next one against the same sequence.
               if (this.matchCount == this.order.length) {
                  this.matchCount = 0;
                  ++this.matchStep;
               }

               // The third pass wins. Advancing frame from -1 to 0 starts a 5 s blink, and the
               // next game will be one cell longer, wrapping from 7 back to 3.
               if (this.matchStep == 3) {
                  ++this.frame;
                  this.revealed = 0;
                  this.matchStep = 0;
                  this.roundEnd = System.currentTimeMillis() + 5000L;
                  this.fresh = false;
                  ++roundLength;
                  if (roundLength > 7) {
                     roundLength = 3;
                  }
               }
            } else if (this.state == 1) {
               // Walking on a memory level moves 6 px a frame. Level 30 leaves past x 98 on the
               // right, and the others leave past 0 on the left. Otherwise the player stays
               // between 0 and 98.
               nextX = GameCanvas.player.x + 6 * (GameCanvas.player.mirrored ? -1 : 1);
               if (this.level == 30) {
                  if (nextX > 98) {
                     this.state = 14;
                     IM.instance.moveLevel(0, 0, 0);
                     return;
                  }

                  if (nextX >= 0) {
                     GameCanvas.player.x = nextX;
                  }
               } else {
                  if (nextX < 0) {
                     this.state = 14;
                     IM.instance.moveLevel(-1, 0, 0);
                     return;
                  }

                  if (nextX < 98) {
                     GameCanvas.player.x = nextX;
                  }
               }

               GameCanvas.player.nextFrame();
            }

            GameCanvas.player.paint(g, this.viewOffset[0], this.viewOffset[1]);
            if (this.flashTimer > 0) {
               --this.flashTimer;
               Sprite.drawClipped(g, GameCanvas.digitSheet, false, this.flashKind, 0, 16, 16, this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16);
            }

            return;
         } else if (this.state == 12) {
            // After the countdown, black screen with bursts. The marker is stepped thirteen times
            // per paint, so the drawn bursts take different frames from one paint to the next.
            if (this.gameOverUntil < System.currentTimeMillis()) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 128);
               this.marker.setPosition(0, 0);
               this.marker.nextFrame();
               this.marker.paint(g, 10, 10);
               this.marker.nextFrame();
               this.marker.paint(g, 50, 15);
               this.marker.nextFrame();
               this.marker.paint(g, 80, 10);
               this.marker.nextFrame();
               this.marker.paint(g, 25, 55);
               this.marker.nextFrame();
               this.marker.paint(g, 55, 60);
               this.marker.nextFrame();
               this.marker.paint(g, 85, 55);
               this.marker.nextFrame();
               this.marker.paint(g, 10, 80);
               this.marker.nextFrame();
               this.marker.paint(g, 100, 90);
               this.marker.nextFrame();
               this.marker.nextFrame();
               this.marker.nextFrame();
               this.marker.nextFrame();
               this.marker.nextFrame();
               // The text and score appear 3 s after the countdown ends, and from then on a key
               // restarts the game (keyPressed).
               if (System.currentTimeMillis() - this.gameOverUntil > 3000L) {
                  g.setClip(0, 0, 128, 128);
                  g.setColor(16711680);
                  g.setFont(this.largeFont);
                  g.drawString(IM.instance.strings[28], 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
                  g.setFont(this.smallFont);
                  g.drawString(IM.instance.strings[27] + score, 64, 24, Graphics.BOTTOM | Graphics.HCENTER);
               }

               return;
            }
         } else if (this.tileSheet == null) {
            return;
         }

         try {
            // Game logic runs once per repaint, so its speeds are per frame. Any exception here
            // abandons the rest of this frame's drawing, but the overlays below still run.
            this.stepGame();
            this.origin[0] = this.viewOffset[0];
            this.origin[1] = this.viewOffset[1];
            g.setColor(0);
            // Item menu on platform levels: the 1-based level number, then either the last result
            // for 1 s or the three choices with a triangle beside row menuIndex, 20 px apart from
            // y 60.
            if (this.state == 11) {
               g.fillRect(0, 0, 128, 128);
               g.setColor(16777215);
               g.setFont(this.smallFont);
               g.drawString(IM.instance.strings[29] + (1 + this.level), 64, 20, Graphics.TOP | Graphics.HCENTER);
               if (this.menuUntil > System.currentTimeMillis()) {
                  g.setFont(this.largeFont);
                  g.drawString(IM.instance.strings[30], 64, 60, Graphics.TOP | Graphics.HCENTER);
                  if (this.optionFlag) {
                     g.drawString(IM.instance.strings[31], 64, 80, Graphics.TOP | Graphics.HCENTER);
                  } else {
                     g.drawString(IM.instance.strings[32], 64, 80, Graphics.TOP | Graphics.HCENTER);
                  }
               } else {
                  g.setFont(this.smallFont);
                  g.drawString(IM.instance.strings[33], 64, 60, Graphics.TOP | Graphics.HCENTER);
                  g.drawString(IM.instance.strings[34], 64, 80, Graphics.TOP | Graphics.HCENTER);
                  g.drawString(IM.instance.strings[35], 64, 100, Graphics.TOP | Graphics.HCENTER);
                  DirectUtils.getDirectGraphics(g).drawTriangle(10, 60 + this.menuIndex * 20 - 5 + 2, 16, 60 + this.menuIndex * 20 + 2, 10, 60 + this.menuIndex * 20 + 5 + 2, -65536);
               }

               return;
            }

            // The fill colour is still the 0 set above, so this clears the 10 px strip at the
            // bottom.
            g.fillRect(0, 118, 128, 10);
            Sprite.drawTileMap(g, this.background, this.layers, this.viewOffset);
            Sprite.drawTileMap(g, this.tileSheet, this.collision, this.origin);
            g.setClip(0, 0, 128, 128);
            hasPowerup = false;

            byte i;
            // Level 6 draws its door instead of pickups. The frame at x 54 is used once stage is
            // 13. The door spans x 133 to 187, and keyPressed tests the same range.
            if (this.level != 6) {
               for(i = 0; i < this.pickups.length; ++i) {
                  if (GameCanvas.pickupLeft[this.level][i] > 0) {
                     if (this.pickups[i][0] > 0) {
                        hasPowerup = true;
                     }

                     Sprite.drawClipped(g, this.bgImage, false, GameCanvas.frameTable[this.pickups[i][0]][0], 0, GameCanvas.frameTable[this.pickups[i][0]][1], GameCanvas.frameTable[this.pickups[i][0]][2], this.pickups[i][2] + this.viewOffset[0], this.pickups[i][1] + this.viewOffset[1]);
                     g.setClip(0, 0, 128, 128);
                     // While draining, a bar above the player is as wide, in px, as the amount
                     // left in the pickup.
                     if (this.state == 3 && this.pickupIndex == i) {
                        g.setColor(3182479);
                        g.fillRect(this.pickups[i][2] + this.viewOffset[0], GameCanvas.player.y + this.viewOffset[1] - 4 - 2, GameCanvas.pickupLeft[this.level][i], 4);
                     }
                  }
               }
            } else if (stage == 13) {
               Sprite.drawClipped(g, this.doorImage, false, 54, 0, 54, 35, 133 + this.viewOffset[0], 165 + this.viewOffset[1]);
            } else {
               Sprite.drawClipped(g, this.doorImage, false, 0, 0, 54, 35, 133 + this.viewOffset[0], 165 + this.viewOffset[1]);
            }

            for(i = 0; i < this.spawnData.length; ++i) {
               if (GameCanvas.enemyHealth[this.level][i] >= -5) {
                  // Enemy logic pauses while the player is hit or respawning and during the
                  // ending. The enemies are still drawn.
                  if (this.state != 7 && this.state != 9 && this.mode != 2) {
                     // A dead enemy plays the burst at its spot, losing one health a frame. At -6
                     // it drops out of the loop test. When the marker wraps to frame 0 it is
                     // parked off screen.
                     if (GameCanvas.enemyHealth[this.level][i] <= 0) {
                        this.marker.setPosition(this.sprites[i].x - 2, this.sprites[i].y);
                        GameCanvas.enemyHealth[this.level][i]--;
                        this.marker.nextFrame();
                        if (0 == this.marker.frameIndex) {
                           this.marker.x = -100;
                        }
                        continue;
                     }

                     // Frozen enemies keep their last drawn spot. A vertical kind 7 keeps column
                     // [4] and rides motion[0] as y. A sideways kind 7 rides at row [4]. Other
                     // kinds stand on row [1] with their feet on its pixel y.
                     if (this.freezeUntil <= System.currentTimeMillis()) {
                        if (this.spawnData[i][0] == 7) {
                           if (this.spawnData[i][1] == 2) {
                              this.sprites[i].setPosition(this.spawnData[i][4] * 8, this.motion[i][0]);
                           } else {
                              this.sprites[i].setPosition(this.motion[i][0], this.spawnData[i][4] * 10 - 10);
                           }
                        } else if (this.spawnData[i][0] != 6) {
                           this.sprites[i].setPosition(this.motion[i][0], this.spawnData[i][1] * 10 - this.sprites[i].frameHeight);
                        }
                     }
                  }

                  // motion[2] counts 3, 2, 1 after a hit. Hiding the sprite on 3 and 1 makes it
                  // blink.
                  if (this.motion[i][2] == 0 || this.motion[i][2] == 2) {
                     this.sprites[i].paint(g, this.viewOffset[0], this.viewOffset[1]);
                  }

                  if (this.state != 7 && this.state != 9 && this.mode != 2) {
                     if (this.motion[i][2] > 0) {
                        --this.motion[i][2];
                     }

                     // Kind 1 starts a 10-frame attack when its sprite reaches frame index 1 or 7.
                     if (this.spawnData[i][0] == 1) {
                        if (this.actionTimer[i] < 0 && (this.sprites[i].frameIndex == 1 || this.sprites[i].frameIndex == 7)) {
                           this.actionTimer[i] = 10;
                        } else {
                           if (this.actionTimer[i] < 0) {
                              if (this.spawnData[i][0] != 2 && this.spawnData[i][0] != 4) {
                                 if (this.freezeUntil <= System.currentTimeMillis()) {
                                    this.sprites[i].reset();
                                 }
                              } else if (this.freezeUntil <= System.currentTimeMillis()) {
                                 this.sprites[i].nextFrame();
                              }
                           }
                        }
                     } else if (this.spawnData[i][0] == 5) {
                        // Kind 5 can attack only once its timer reaches -10. Starting from -1 that
                        // takes nine frames, and the same delay follows each attack. It strikes
                        // when the player is within 36 px on either side, and otherwise patrols.
                        if (this.actionTimer[i] <= -10) {
                           if (this.freezeUntil <= System.currentTimeMillis() && GameCanvas.player.intersects(this.sprites[i].x - 36, this.sprites[i].y, 36, this.sprites[i].frameHeight)) {
                              this.sprites[i].setFrame((byte)3);
                              this.actionTimer[i] = 10;
                           }

                           if (this.freezeUntil <= System.currentTimeMillis()) {
                              if (GameCanvas.player.intersects(this.sprites[i].x + this.sprites[i].frameWidth, this.sprites[i].y, 36, this.sprites[i].frameHeight)) {
                                 this.sprites[i].setFrame((byte)3);
                                 this.actionTimer[i] = 10;
                              } else {
                                 this.updateSprite(i);
                              }
                           }

                           if (this.freezeUntil <= System.currentTimeMillis()) {
                              this.sprites[i].nextFrame();
                           }
                        } else if (this.actionTimer[i] <= 0) {
                           // Counts the cooldown down from -1 toward -10.
                           --this.actionTimer[i];
                        }
                     } else if (this.spawnData[i][0] != 4 && this.spawnData[i][0] != 2) {
                        if (this.spawnData[i][0] > 1) {
                           this.updateSprite(i);
                        }

                        if (this.freezeUntil <= System.currentTimeMillis()) {
                           this.sprites[i].nextFrame();
                        }
                     } else if (this.actionTimer[i] < 0) {
                        if (this.animFrames[i][0] == 1) {
                           this.updateSprite(i);
                        } else if (this.animFrames[i][0] == 2 || this.animFrames[i][0] == 5) {
                           this.sprites[i].mirrored = !this.sprites[i].mirrored;
                        }

                        // Kind 4 always attacks in phase 4. Kind 2 attacks only when the player is
                        // within 56 px on the side it faces.
                        if (this.animFrames[i][0] == 4) {
                           if (this.spawnData[i][0] == 4) {
                              this.sprites[i].setFrame((byte)3);
                              this.actionTimer[i] = 10;
                           } else if (this.sprites[i].mirrored) {
                              if (this.freezeUntil <= System.currentTimeMillis() && GameCanvas.player.intersects(this.sprites[i].x - 56, this.sprites[i].y, 56, this.sprites[i].frameHeight)) {
                                 this.sprites[i].setFrame((byte)3);
                                 this.actionTimer[i] = 10;
                              }
                           } else if (this.freezeUntil <= System.currentTimeMillis() && GameCanvas.player.intersects(this.sprites[i].x + this.sprites[i].frameWidth, this.sprites[i].y, 56, this.sprites[i].frameHeight)) {
                              this.sprites[i].setFrame((byte)3);
                              this.actionTimer[i] = 10;
                           }
                        } else if (this.freezeUntil <= System.currentTimeMillis()) {
                           this.sprites[i].nextFrame();
                        }

                        // When a phase's frames run out the next phase begins, wrapping from 6
                        // back to 1.
                        --this.animFrames[i][1];
                        if (this.animFrames[i][1] <= 0) {
                           ++this.animFrames[i][0];
                           if (this.animFrames[i][0] > 6) {
                              this.animFrames[i][0] = 1;
                           }

                           this.animFrames[i][1] = this.frameTimes[this.spawnData[i][0]][this.animFrames[i][0]];
                        }
                     }

                     boolean hit = false;
                     // Timer values 10 to 1 draw a 24 px wide strike beside the enemy on the side
                     // it faces. Odd and even values shift the image by 12 px, giving a two-frame
                     // flicker. A 24 by 12 box beside the enemy is the hit area. At 0 the sprite
                     // is reset or advanced.
                     if (this.actionTimer[i] >= 0) {
                        if (this.actionTimer[i] == 0) {
                           if (this.spawnData[i][0] != 2 && this.spawnData[i][0] != 4) {
                              if (this.freezeUntil <= System.currentTimeMillis()) {
                                 this.sprites[i].reset();
                              }
                           } else if (this.freezeUntil <= System.currentTimeMillis()) {
                              this.sprites[i].nextFrame();
                           }
                        } else {
                           // Kind 1's strike sits 8 px lower and is clipped to 10 px high.
                           int shift = 0;
                           if (this.spawnData[i][0] == 1) {
                              shift = 8;
                           }

                           if (this.sprites[i].mirrored) {
                              g.setClip(this.motion[i][0] + this.viewOffset[0] - 24 + 1, 3 + this.spawnData[i][1] * 10 + this.viewOffset[1] - this.sprites[i].frameHeight + shift, 24, shift == 0 ? 12 : 10);
                              if (this.freezeUntil <= System.currentTimeMillis()) {
                                 g.drawImage(this.spriteSheet, this.motion[i][0] + this.viewOffset[0], this.spawnData[i][1] * 10 + this.viewOffset[1] - this.actionTimer[i] % 2 * 12 + shift, Graphics.BOTTOM | Graphics.RIGHT);
                              }

                              hit = GameCanvas.player.intersects(this.motion[i][0] - 24 + 1, this.spawnData[i][1] * 10 - this.sprites[i].frameHeight, 24, 12);
                           } else {
                              g.setClip(this.motion[i][0] + this.viewOffset[0] + this.sprites[i].frameWidth, 3 + this.spawnData[i][1] * 10 + this.viewOffset[1] - this.sprites[i].frameHeight + shift, 24, shift == 0 ? 12 : 10);
                              if (this.freezeUntil <= System.currentTimeMillis()) {
                                 g.drawImage(this.spriteSheet, this.motion[i][0] + this.viewOffset[0] + this.sprites[i].frameWidth, this.spawnData[i][1] * 10 + this.viewOffset[1] - this.actionTimer[i] % 2 * 12 + shift, Graphics.BOTTOM | Graphics.LEFT);
                              }

                              hit = GameCanvas.player.intersects(this.motion[i][0] + this.sprites[i].frameWidth, this.spawnData[i][1] * 10 - this.sprites[i].frameHeight, 24, 12);
                           }
                        }

                        --this.actionTimer[i];
                     }

                     // The player is hit by the strike box or by a 6 px wide patch in the lower
                     // half of the enemy, unless enemies are frozen or the player is riding a
                     // block, already hit, respawning or leaving.
                     if (this.freezeUntil <= System.currentTimeMillis() && this.state != 10 && this.state != 7 && this.state != 9 && this.state != 14 && (hit || GameCanvas.player.intersects(this.sprites[i].x + 6, this.sprites[i].y + this.sprites[i].frameHeight / 2, 6, this.sprites[i].frameHeight / 2))) {
                        this.pose = 0;
                        this.jumpCharge = -10;
                        this.state = 7;
                        GameCanvas.player.setSequence(GameCanvas.moveCodes[7]);
                        // Snaps the player down to the nearest floor at or below, at (floor + 1) *
                        // 50 - 32. For example, y 50 becomes 68.
                        if (GameCanvas.player.y <= 18) {
                           GameCanvas.player.y = 18;
                        } else if (GameCanvas.player.y <= 68) {
                           GameCanvas.player.y = 68;
                        } else if (GameCanvas.player.y <= 118) {
                           GameCanvas.player.y = 118;
                        } else if (GameCanvas.player.y <= 168) {
                           GameCanvas.player.y = 168;
                        }
                     }
                  }
               }
            }

            // The shot marker moves 50 px a frame in the facing direction and is parked off screen
            // once it passes tileLimit, the stop set when the shot was fired.
            this.marker.paint(g, this.viewOffset[0], this.viewOffset[1]);
            if (GameCanvas.player.mirrored) {
               this.marker.x -= 50;
               if (this.tileLimit >= this.marker.x) {
                  this.marker.x = -100;
                  this.tileLimit = -100;
               }
            } else {
               this.marker.x += 50;
               if (this.tileLimit <= this.marker.x) {
                  this.marker.x = -100;
                  this.tileLimit = -100;
               }
            }

            GameCanvas.player.paint(g, this.viewOffset[0], this.viewOffset[1]);
            g.setClip(0, 0, 128, 128);

            // Each block part is a 24 by 10 tile, and parts are drawn 50 px apart down from the
            // block's top.
            for(i = 0; i < this.blockPos.length; ++i) {
               for(byte part = 0; part < this.blockData[i][0]; ++part) {
                  Sprite.drawClipped(g, this.tileSheet, false, 56, 0, 24, 10, this.blockPos[i][0] + this.viewOffset[0], this.blockPos[i][1] + part * 10 * 5 + this.viewOffset[1]);
               }
            }

            // Heads-up display: an icon at the top left with the ammo count to its right.
            Sprite.drawClipped(g, GameCanvas.digitSheet, false, 0, 0, 16, 16, 0, 0);
            g.setClip(0, 0, 128, 128);
            g.setColor(16777215);
            g.setFont(this.largeFont);
            g.drawString(this.ammoText, 19, 0, Graphics.TOP | Graphics.LEFT);
            // The square colours go with flashKind 45, 60, 75 and 90 for entries 1 to 36. Other
            // kinds pick a digitSheet icon: 0 after ammo, 15 after a shield, 30 after a hint.
            if (this.flashTimer > 0) {
               --this.flashTimer;
               if (this.flashKind == 45) {
                  g.setColor(255, 242, 0);
                  g.fillRect(this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16, 15, 15);
               } else if (this.flashKind == 60) {
                  g.setColor(57, 181, 74);
                  g.fillRect(this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16, 15, 15);
               } else if (this.flashKind == 75) {
                  g.setColor(237, 28, 36);
                  g.fillRect(this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16, 15, 15);
               } else if (this.flashKind == 90) {
                  g.setColor(0, 102, 204);
                  g.fillRect(this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16, 15, 15);
               } else {
                  Sprite.drawClipped(g, GameCanvas.digitSheet, false, this.flashKind, 0, 16, 16, this.viewOffset[0] + GameCanvas.player.x + 5, this.viewOffset[1] + GameCanvas.player.y - 16);
               }
            }
         } catch (Exception e) {
            ;
         }

         // Countdown overlay while time is up. The seconds shown round up, for example 4200 ms
         // left gives 1 + 4 = 5.
         if (this.state == 12) {
            g.setColor(16777215);
            g.fillRect(9, 39, 110, 40);
            g.setColor(16711680);
            int secondsLeft = (int)(1L + (this.gameOverUntil - System.currentTimeMillis()) / 1000L);
            g.setFont(this.largeFont);
            g.drawString(IM.instance.strings[36], 64, 54, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("" + secondsLeft, 64, 71, Graphics.HCENTER | Graphics.BASELINE);
            // The jolt runs through (-3,-3), (+3,+3), (+3,-3), (-3,+3), so every four frames it
            // returns the camera to where it was.
            this.viewOffset[0] += this.shakeX * 3;
            this.viewOffset[1] += this.shakeY * 3;
            if (this.shakeX == -1) {
               if (this.shakeY == -1) {
                  this.shakeY = 1;
                  this.shakeX = 1;
               } else {
                  this.shakeY = -1;
               }
            } else if (this.shakeY == -1) {
               this.shakeX = -1;
               this.shakeY = 1;
            } else {
               this.shakeY = -1;
            }
         } else if (stage == 13 || this.isComplete()) {
            // The first time completion is seen, stage becomes 13 and the message runs for 3 s.
            // Because stage is static, a later canvas skips the message.
            if (this.messageUntil <= 0L && stage != 13) {
               stage = 13;
               this.messageUntil = 0L;
               this.messageUntil = System.currentTimeMillis() + 3000L;
            } else if (this.messageUntil > System.currentTimeMillis()) {
               g.setColor(16777215);
               g.setFont(this.largeFont);
               g.drawString(IM.instance.strings[37], 64, 54, Graphics.HCENTER | Graphics.BOTTOM);
               g.drawString(IM.instance.strings[38], 64, 64, Graphics.HCENTER | Graphics.BASELINE);
               g.drawString(IM.instance.strings[39], 64, 74, Graphics.HCENTER | Graphics.TOP);
            } else if (this.mode == 2) {
               g.setColor(16711680);
               g.setFont(this.largeFont);
               g.drawString(IM.instance.strings[40], 64, 54, Graphics.BOTTOM | Graphics.HCENTER);
               g.drawString(IM.instance.strings[41], 64, 74, Graphics.BOTTOM | Graphics.HCENTER);
               if (this.timerUntil < System.currentTimeMillis()) {
                  this.mode = 3;
                  this.timerUntil = System.currentTimeMillis() + 3000L;
               }
            } else if (this.mode == 3) {
               this.background = null;
               this.tileSheet = null;
               marker = null;
               this.tileSheet = null;
               this.tileSheet = IM.loadImage(this.tileSheet, "/rocket.png");
               this.mode = 4;
               this.timerUntil = System.currentTimeMillis() + 5000L;
            }
         }

      }
   }

   /**
    * Stops the held-key effects by clearing lastKey. On memory levels nothing else changes during
    * a game.
    */
   public void keyReleased(int key) {
      this.lastKey = 0;
      if (this.level >= 30 && this.state == 11) {
         return;
      }

      // Nokia arrow codes are mapped to the number keys: right to 6, left to 4, down to 8, up to
      // 2.
      switch(key) {
      case -4:
         key = 54;
         break;
      case -3:
         key = 52;
         break;
      case -2:
         key = 56;
         break;
      case -1:
         key = 50;
      }

      // Releases are ignored while jumping, falling, hit, respawning, riding a block, in the menu
      // or timed out.
      if (this.state == 11 || this.state == 2 || this.state == 8 || this.state == 7 || this.state == 9 || this.state == 10 || this.state == 12) {
         return;
      }

      // Releasing 4 or 6 stops walking. Any release while draining stops the drain, and the amount
      // left stays in GameCanvas.pickupLeft for later.
      if (key == 52 || key == 54 || this.state == 3) {
         this.state = 0;
         GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
      }

   }

    public static void setTimeOffset(long offset) {
    sessionStart = offset;
 }

   /**
    * Turns a key into a state change. Restart and the level 6 door take priority, then
    * memory-level keys, then the exit soft key, the item menu, and the walk, jump, fire and block
    * keys. The effect shows on the next frame.
    */
   public void keyPressed(int key) {
      switch(key) {
      case -4:
         key = 54;
         break;
      case -3:
         key = 52;
         break;
      case -2:
         key = 56;
         break;
      case -1:
         key = 50;
      }

      this.lastKey = key;
      // On the final screen, or 3 s after the time-out countdown ends, any key saves the score and
      // restarts the whole game.
      if (this.mode == 5 || this.state == 12 && System.currentTimeMillis() - this.gameOverUntil > 3000L) {
         IM.instance.saveHighScore();
         IM.instance.resetGame();
         stage = 0;
         return;
      }

      if (this.state == 2 || this.state == 12) {
         return;
      }

      // On level 6, after completion, key 2 inside the door span ends the game. The bonus is 21600
      // minus the seconds since GameCanvas.playTime. For example, 7200 s played adds 14400.
      if (this.level == 6 && stage == 13 && key == 50) {
         if (key == 50 && GameCanvas.player.x > 133 && GameCanvas.player.x < 187) {
            this.mode = 2;
            score = (int)((long)score + (21600L - (System.currentTimeMillis() - GameCanvas.playTime) / 1000L));
            this.timerUntil = System.currentTimeMillis() + 3000L;
         }

         return;
      }

      // Memory level. The soft key -7 leaves a running game, and key 5 places a guess on the cell
      // under the cursor. For example, cursor (40, 20) gives cell (2, 1).
      if (this.level >= 30) {
         if (this.state == 11) {
            if (key == -7) {
               this.state = 0;
               GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
               return;
            }

            if (key == 53) {
               this.guessX = this.cursorX / 16;
               this.guessY = this.cursorY / 16;
               ++this.matchCount;
               this.flashUntil = System.currentTimeMillis() + 400L;
               return;
            }
         } else if (key == 50) {
            if (!this.fresh) {
               return;
            }

            this.revealUntil = System.currentTimeMillis() + 700L;
            // Each of the 30 cells gets a random key, and the cells are sorted by it. The first
            // roundLength cells become the sequence, so no cell repeats.
            Random random = new Random(System.currentTimeMillis());
            int[][] shuffle = new int[30][2];

            for(int i = 0; i < 30; ++i) {
               shuffle[i][0] = random.nextInt();
               shuffle[i][1] = i;
            }

            // sort cells by their random keys to get a random order
            for(int i = 0; i < 29; ++i) {
               for(int j = i + 1; j < 30; ++j) {
                  if (shuffle[i][0] > shuffle[j][0]) {
                     int swap = shuffle[i][0];
                     shuffle[i][0] = shuffle[j][0];
                     shuffle[j][0] = swap;
                     swap = shuffle[i][1];
                     shuffle[i][1] = shuffle[j][1];
                     shuffle[j][1] = swap;
                  }
               }
            }

            this.order = new int[roundLength];

            for(int i = 0; i < roundLength; ++i) {
               this.order[i] = shuffle[i][1];
            }

            this.matchCount = 0;
            this.matchStep = 0;
            this.frame = -1;
            // The first cell shows at once, and the rest follow every 700 ms in paint.
            this.revealed = 1;
            this.state = 11;
            GameCanvas.player.setSequence(GameCanvas.moveCodes[3]);
         }
      }

      // The -7 soft key opens screen 7. Platform levels drop their backdrop, and showNotify
      // reloads it.
      if (key == -7 && this.state != 11) {
         if (this.level < 30) {
            this.background = null;
         }

         System.gc();
         IM.instance.showScreen((byte)7);
      } else {
         if (this.state == 12) {
            return;
         }

         if (this.state == 10 || this.state == 8 || this.state == 9) {
            return;
         }

         // Item menu: keys 2 and 8 move the highlight within rows 0 to 2, and 5 or the -6 soft key
         // chooses.
         if (this.state == 11) {
            if (key == 50) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = 0;
               }
            } else if (key == 56) {
               ++this.menuIndex;
               if (this.menuIndex > 2) {
                  this.menuIndex = 2;
               }
            } else if (key == 53 || key == -6) {
               this.menuUntil = 0L;
               // Row 2 closes the menu. A shield spent in this menu visit (-100) starts a 10 s
               // freeze now.
               if (this.menuIndex == 2) {
                  if (this.freezeUntil == -100L) {
                     this.freezeUntil = System.currentTimeMillis() + 10000L;
                  }

                  this.state = 0;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
               } else if (this.menuIndex == 0) {
                  if (hints > 0) {
                     --hints;
                     this.resetBlockPositions();
                     this.optionFlag = true;
                  } else {
                     this.optionFlag = false;
                  }

                  this.menuUntil = System.currentTimeMillis() + 1000L;
               } else {
                  if (shields > 0) {
                     --shields;
                     this.freezeUntil = -100L;
                     this.optionFlag = true;
                  } else {
                     this.optionFlag = false;
                  }

                  this.menuUntil = System.currentTimeMillis() + 1000L;
               }
            }
         } else {
            switch(key) {
            // Key 0 readies the weapon from idle. From the ready state, with ammo left, it fires
            // one shot.
            case 48:
               if (this.level < 30) {
                  if (this.state == 0) {
                     this.state = 4;
                     GameCanvas.player.setSequence(GameCanvas.moveCodes[4]);
                  } else {
                     if (this.state == 5 && ammo > 0) {
                        this.state = 6;
                        GameCanvas.player.setSequence(GameCanvas.moveCodes[6]);
                        --ammo;
                        this.ammoText = "" + ammo;
                        IM.instance.playGunshot();
                     }
                  }
               }
               break;
            case 50:
               // Key 2 over a kind 0 pickup opens the item menu and ends any freeze. Over another
               // pickup it starts draining, from idle or ready.
               this.pickupIndex = this.findPickup();
               if (this.pickupIndex >= 0 && this.pickups[this.pickupIndex][0] == 0) {
                  this.menuIndex = 0;
                  this.freezeUntil = 0L;
                  this.state = 11;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[3]);
                  break;
               }

               if (this.pickupIndex >= 0 && (this.state == 0 || this.state == 5)) {
                  this.state = 3;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[3]);
                  break;
               }
               // otherwise the key moves a block up, as below
            case 56:
               if (this.level < 30) {
                  // Only the block whose top part is right under the player's feet can be moved,
                  // and not while hit.
                  this.selected = this.findBlockAt();
                  if (this.selected >= 0 && this.state != 7) {
                     byte lowestStop = this.blockData[this.selected][3];
                     // The last stop is reduced by the rows the lower parts take up, so the bottom
                     // part never goes past the last stop row. For example, stops 5, 10, 15 with
                     // two parts give 10.
                     byte highestStop = (byte)(this.blockData[this.selected][this.blockData[this.selected].length - 1] - (this.blockData[this.selected][0] - 1) * 5);
                     byte currentRow = (byte)(this.blockPos[this.selected][1] / 10);
                     // Key 2 moves up to the nearest stop above. For example, with stops 5, 10, 15
                     // and the top at y 100, the scan from the end skips 150 and 100 and picks 50.
                     if (50 == key && currentRow > lowestStop) {
                        for(int stop = this.blockData[this.selected].length - 1; stop >= 3; --stop) {
                           if (this.blockData[this.selected][stop] * 10 < this.blockPos[this.selected][1]) {
                              this.targetY = this.blockData[this.selected][stop] * 10;
                              break;
                           }
                        }

                        this.moveUp = false;
                        --this.blockData[this.selected][2];
                        this.state = 10;
                        GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
                        break;
                     }

                     // Key 8 moves down to the nearest stop below the current top.
                     if (56 == key && currentRow < highestStop) {
                        for(int stop = 3; stop < this.blockData[this.selected].length; ++stop) {
                           if (this.blockData[this.selected][stop] * 10 > this.blockPos[this.selected][1]) {
                              this.targetY = this.blockData[this.selected][stop] * 10;
                              break;
                           }
                        }

                        this.moveUp = true;
                        ++this.blockData[this.selected][2];
                        this.state = 10;
                        GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
                     }
                  }
               }
               break;
            // Keys 4 and 6 walk from idle or ready, facing left on 4.
            case 52:
            case 54:
               if (this.state == 0 || this.state == 5) {
                  GameCanvas.player.mirrored = key == 52;
                  this.state = 1;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[1]);
               }
               break;
            case 53:
               if (this.level < 30 && (this.state == 0 || this.state == 5)) {
                  this.state = 2;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[2]);
               }
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Returns the first undrained pickup whose 19 by 23 box overlaps the player, or -1.
    */
   private byte findPickup() {
      for(byte i = 0; i < this.pickups.length; ++i) {
         if (GameCanvas.pickupLeft[this.level][i] > 0 && GameCanvas.player.intersects(this.pickups[i][2], this.pickups[i][1], 19, 23)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first block with a part whose top is on the row under the player's feet and whose
    * x lies from (tileCol - 1) * 8 to tileCol * 8, or -1. For example, tileCol 6 accepts x from 40
    * to 48.
    */
   private byte findBlockAt() {
      for(byte block = 0; block < this.blockPos.length; ++block) {
         for(byte part = 0; part < this.blockData[block][0]; ++part) {
            if (this.tileRow * 10 == this.blockPos[block][1] + part * 10 * 5 && this.tileCol * 8 >= this.blockPos[block][0] && (this.tileCol - 1) * 8 <= this.blockPos[block][0]) {
               return block;
            }
         }
      }

      return -1;
   }

   private boolean hasAllInGroup(int group) {
      // Group g covers ids (g-1)*9+1 up to g*9. For example, group 2 checks 10 through 18.
      for(int id = (group - 1) * 9 + 1; id <= group * 9; ++id) {
         boolean found = false;

         for(int i = 0; i <= GameCanvas.savedCount; ++i) {
            if (id == GameCanvas.shuffledOrder[i]) {
               found = true;
               break;
            }
         }

         if (!found) {
            return false;
         }
      }

      return true;
   }

   /**
    * Advances the player once per frame. The play-time limit is checked first. Then the timed
    * states (respawn, draining, hit, readying, firing, block ride) run and most return early.
    * After that the ground check may start a fall, walking, jumping and drifting move the player
    * and can leave the room, and the camera follows or pans.
    */
   private void stepGame() {
      // State 13 stops all player logic.
      if (this.state == 13) {
         return;
      }

      // six hours of play time have run out
      if (GameCanvas.playTime + 21600000L + 10L < System.currentTimeMillis()) {
         if (this.state != 12) {
            this.gameOverUntil = System.currentTimeMillis() + 9000L;
         }

         this.state = 12;
         return;
      }

      // Respawn after the countdown: at the entry side, facing inward, with 10 minutes taken off
      // the remaining time. Blocks return to their saved stops and enemies are rebuilt, while
      // enemies that died stay dead.
      if (this.state == 9) {
         --this.countdown;
         if (this.countdown <= 0) {
            GameCanvas.player.mirrored = !this.enteredLeft;
            if (this.enteredLeft) {
               GameCanvas.player.setPosition(0, (this.leftFloor + 1) * 5 * 10 - 32);
            } else {
               GameCanvas.player.setPosition(290, (this.rightFloor + 1) * 5 * 10 - 32);
            }

            GameCanvas.playTime -= 600000L;
            this.loadBlockLayout();
            this.buildSprites();
            this.state = 0;
            GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
            Sprite.clampPosition(49 - GameCanvas.player.x - this.viewOffset[0], 48 - GameCanvas.player.y - this.viewOffset[1], this.layers, this.viewOffset);
         }

         return;
      }

      if (this.state == 3) {
         // Drains the pickup by 3 per frame while the key is held. The remaining value is also the
         // width of the bar drawn in paint.
         GameCanvas.pickupLeft[this.level][this.pickupIndex] -= 3;
         if (GameCanvas.pickupLeft[this.level][this.pickupIndex] <= 0) {
            // The reward depends on GameCanvas.shuffledOrder[savedCount]: 1 to 9, 10 to 18, 19 to
            // 27 and 28 to 36 each give their own coloured square. 37 adds 12 ammo, 38 a shield
            // and 39 a hint.
            if (GameCanvas.shuffledOrder[GameCanvas.savedCount] == 0 || GameCanvas.shuffledOrder[GameCanvas.savedCount] > 9) {
               if (GameCanvas.shuffledOrder[GameCanvas.savedCount] <= 18) {
                  this.flashKind = 60;
               } else if (GameCanvas.shuffledOrder[GameCanvas.savedCount] <= 27) {
                  this.flashKind = 75;
               } else if (GameCanvas.shuffledOrder[GameCanvas.savedCount] <= 36) {
                  this.flashKind = 90;
               } else if (GameCanvas.shuffledOrder[GameCanvas.savedCount] == 37) {
                  ammo = (short)(ammo + 12);
                  this.ammoText = "" + ammo;
                  this.flashKind = 0;
               } else if (GameCanvas.shuffledOrder[GameCanvas.savedCount] == 38) {
                  ++shields;
                  if (shields > 9) {
                     shields = 9;
                  }

                  this.flashKind = 15;
               } else if (GameCanvas.shuffledOrder[GameCanvas.savedCount] == 39) {
                  ++hints;
                  if (hints > 9) {
                     hints = 9;
                  }

                  this.flashKind = 30;
               }
            } else {
               this.flashKind = 45;
            }

            // An entry of 0 gives no score or icon, but savedCount still advances.
            if (GameCanvas.shuffledOrder[GameCanvas.savedCount] != 0) {
               this.flashTimer = 7;
               score += 100;
               IM.instance.playReveal();
               // The else-if chain awards at most one 500 group bonus per pickup, counting the entry
               // being handed out. Each flag makes its bonus once per game.
               if (!bonus1 && this.hasAllInGroup(1)) {
                  score += 500;
                  bonus1 = true;
               } else if (!bonus2 && this.hasAllInGroup(2)) {
                  score += 500;
                  bonus2 = true;
               } else if (!bonus3 && this.hasAllInGroup(3)) {
                  score += 500;
                  bonus3 = true;
               } else if (!bonus4 && this.hasAllInGroup(4)) {
                  score += 500;
                  bonus4 = true;
               }
            }

            ++GameCanvas.savedCount;
            this.state = 0;
            GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
         }
      } else {
         // The hit animation plays once, then a 12-frame countdown leads to respawn.
         if (this.state == 7) {
            GameCanvas.player.nextFrame();
            if (GameCanvas.player.frameIndex >= GameCanvas.moveCodes[7].length - 1) {
               this.state = 9;
               this.countdown = 12;
            }

            return;
         }

         // The readying animation plays once and leaves the player in the ready pose.
         if (this.state == 4) {
            GameCanvas.player.nextFrame();
            if (GameCanvas.player.frameIndex >= GameCanvas.moveCodes[4].length - 1) {
               this.state = 5;
               GameCanvas.player.setSequence(GameCanvas.moveCodes[5]);
            }

            return;
         }

         if (this.state == 6) {
            // Aiming and damage happen only on the first frame of the firing animation.
            if (GameCanvas.player.frameIndex == 0) {
               this.tileLimit = 0;
               if (GameCanvas.player.mirrored) {
                  // Facing left, the first solid cell in the row above the feet, scanning left,
                  // becomes the wall. With none, the wall is column 0.
                  for(byte col = (byte)(this.tileCol - 1); col >= 0; --col) {
                     if (this.collision[this.tileRow - 1][col] != 0) {
                        this.tileLimit = col;
                        break;
                     }
                  }

                  this.marker.setPosition(GameCanvas.player.x - 30, GameCanvas.player.y - 5);
                  this.target = -1;
                  short nearest = -1;
                  // Among live enemies on the player's row, between the player and the wall, the
                  // target is the one with the largest column, which is the nearest on the left.
                  for(byte i = 0; i < this.spawnData.length; ++i) {
                     if (GameCanvas.enemyHealth[this.level][i] > 0 && this.spawnData[i][1] == this.tileRow) {
                        byte enemyCol = (byte)(this.motion[i][0] / 8);

                        for(byte col = (byte)(this.tileCol - 1); col >= this.tileLimit; --col) {
                           if (enemyCol == col) {
                              if (nearest >= 0 && nearest >= enemyCol) {
                                 break;
                              }

                              this.target = i;
                              nearest = (short)enemyCol;
                              break;
                           }
                        }
                     }
                  }

                  // Kinds 6 and 7 are tested by a box from the wall to the player instead. The
                  // first one found replaces the row target.
                  for(byte i = 0; i < this.spawnData.length; ++i) {
                     if (this.spawnData[i][0] > 5 && GameCanvas.enemyHealth[this.level][i] > 0 && this.sprites[i].intersects(this.tileLimit, GameCanvas.player.y, GameCanvas.player.x - this.tileLimit, GameCanvas.player.frameHeight)) {
                        this.target = i;
                        break;
                     }
                  }
               } else {
                  // Facing right, the scan starts two columns ahead. With no wall the limit is
                  // column 39, the last of the 40 columns.
                  this.tileLimit = 39;

                  for(byte col = (byte)(this.tileCol + 2); col < 40; ++col) {
                     if (this.collision[this.tileRow - 1][col] != 0) {
                        this.tileLimit = col;
                        break;
                     }
                  }

                  this.marker.setPosition(GameCanvas.player.x + 30, GameCanvas.player.y - 5);
                  this.target = -1;
                  short nearest = -1;
                  for(byte i = 0; i < this.spawnData.length; ++i) {
                     if (GameCanvas.enemyHealth[this.level][i] > 0 && this.spawnData[i][1] == this.tileRow) {
                        byte enemyCol = (byte)(this.motion[i][0] / 8);

                        for(byte col = (byte)(this.tileCol + 2); col < this.tileLimit; ++col) {
                           if (enemyCol == col) {
                              // On the right, the nearest enemy is the one with the smallest
                              // column.
                              if (nearest >= 0 && nearest <= enemyCol) {
                                 break;
                              }

                              this.target = i;
                              nearest = (short)enemyCol;
                              break;
                           }
                        }
                     }
                  }

                  for(byte i = 0; i < this.spawnData.length; ++i) {
                     if (this.spawnData[i][0] > 5 && GameCanvas.enemyHealth[this.level][i] > 0 && this.sprites[i].intersects(GameCanvas.player.x + 30, GameCanvas.player.y, this.tileLimit, GameCanvas.player.frameHeight)) {
                        this.target = i;
                        break;
                     }
                  }
               }

               this.marker.setFrame((byte)0);
               // A hit costs one health and starts the blink, and the shot stops 4 px before the
               // target. A miss stops 4 px before the wall: for example, column 20 gives 156.
               if (this.target >= 0) {
                  --GameCanvas.enemyHealth[this.level][this.target];
                  this.motion[this.target][2] = 3;
                  this.tileLimit = this.motion[this.target][0] - 4;
               } else {
                  this.tileLimit *= 8;
                  this.tileLimit -= 4;
               }
            }

            GameCanvas.player.nextFrame();
            if (GameCanvas.player.frameIndex >= GameCanvas.moveCodes[6].length - 1) {
               this.state = 5;
               GameCanvas.player.setSequence(GameCanvas.moveCodes[5]);
            }

            return;
         }

         // The block and the player move together 5 px a frame until the block's top reaches
         // targetY, with the camera following.
         if (this.state == 10) {
            int step = this.moveUp ? 5 : -5;
            this.blockPos[this.selected][1] += step;
            GameCanvas.player.y += step;
            if (this.blockPos[this.selected][1] == this.targetY) {
               this.state = 0;
            }

            Sprite.clampPosition(49 - GameCanvas.player.x - this.viewOffset[0], 48 - GameCanvas.player.y - this.viewOffset[1], this.layers, this.viewOffset);
            return;
         }
      }

      // The player sprite is 32 px tall (see the entry placement), so this is the grid row just
      // under the feet.
      this.tileRow = (GameCanvas.player.y + 32) / 10;
      this.tileCol = GameCanvas.player.x / 8 + 1;
      // Without a solid cell in the two columns under the feet and without a block part there, the
      // player falls 10 px a frame. Jumps are exempt.
      if (this.state != 2) {
         int ground = this.collision[this.tileRow][this.tileCol];
         if (this.tileCol < 38) {
            ground += this.collision[this.tileRow][this.tileCol + 1];
         }

         if (0 == ground && this.findBlockAt() < 0) {
            this.state = 8;
            GameCanvas.player.setSequence(new byte[]{3});
            GameCanvas.player.y += 10;
            // Falling past y 205 at the feet counts as a death, with a short 2-frame countdown.
            if (GameCanvas.player.y + GameCanvas.player.frameHeight > 205) {
               this.jumpCharge = -10;
               this.state = 9;
               this.countdown = 2;
               return;
            }

            if (this.jumpCharge == -10) {
               this.jumpCharge = 7;
            }

            if (this.jumpCharge > 0) {
               this.jumpCharge = (byte)(this.jumpCharge - 2);
            }
         } else {
            if (this.state == 8) {
               this.jumpCharge = -10;
               if (ground != 0 || this.findBlockAt() >= 0) {
                  this.state = 0;
                  GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
               }
            }
         }
      }

      // Walking moves 6 px a frame, or 7 during a jump. A fall moves by jumpCharge. The check uses
      // the cell one row up at the leading edge, x/8 on the left or x/8 + 3 on the right.
      if (this.state == 1 || this.state == 2 || this.jumpCharge > 0) {
         GameCanvas.player.nextFrame();
         byte step = (byte)(this.jumpCharge < 0 ? 6 + this.pose : this.jumpCharge);
         if (GameCanvas.player.mirrored) {
            step *= -1;
            --this.tileCol;
         } else {
            this.tileCol += 2;
         }

         if (this.tileCol > 39) {
            this.tileCol = 39;
         }

         --this.tileRow;
         if (this.collision[this.tileRow][this.tileCol] == 0) {
            GameCanvas.player.move(step, 0);
         }

         if (this.state == 2) {
            // The jump arc lifts the player by half the sequence length minus the frame index.
            // With an 8-entry sequence, index 2 lifts 2 px and index 6 lowers 2 px.
            GameCanvas.player.y -= GameCanvas.moveCodes[2].length / 2 - GameCanvas.player.frameIndex;
            this.pose = 1;
            if (GameCanvas.player.frameIndex >= GameCanvas.moveCodes[2].length - 1) {
               this.pose = 0;
               this.state = 0;
               GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
            }
         }

         // Leaving past either side of the 320 px room saves every block's current stop for the
         // return. The arguments to moveLevel depend on the entry side.
         if (GameCanvas.player.x < 0) {
            for(byte i = 0; i < this.blockData.length; ++i) {
               GameCanvas.blockSlots[this.level][i] = this.blockData[i][2];
            }

            this.state = 14;
            if (this.enteredLeft) {
               IM.instance.moveLevel(-1, 0, 0);
            } else {
               IM.instance.moveLevel(-1, this.leftFloor, this.rightFloor);
            }
         } else if (GameCanvas.player.x > 305) {
            for(byte i = 0; i < this.blockData.length; ++i) {
               GameCanvas.blockSlots[this.level][i] = this.blockData[i][2];
            }

            this.state = 14;
            if (this.enteredLeft) {
               IM.instance.moveLevel(0, this.leftFloor, this.rightFloor);
            } else {
               IM.instance.moveLevel(0, 0, 0);
            }
         }
      }

      // While moving, the camera keeps the player near screen point (49, 48).
      if (this.state == 1 || this.state == 2 || this.state == 8) {
         Sprite.clampPosition(49 - GameCanvas.player.x - this.viewOffset[0], 48 - GameCanvas.player.y - this.viewOffset[1], this.layers, this.viewOffset);
         return;
      }

      // Standing or aiming, keys 1 and 3 pan the camera 16 px sideways and keys 7 and 9 pan it 10
      // px vertically, each frame the key is held.
      if (this.state == 0 || this.state == 5) {
         switch(this.lastKey) {
         case 49:
            Sprite.clampPosition(16, 0, this.layers, this.viewOffset);
            break;
         case 51:
            Sprite.clampPosition(-16, 0, this.layers, this.viewOffset);
            break;
         case 55:
            Sprite.clampPosition(0, -10, this.layers, this.viewOffset);
            break;
         case 57:
            Sprite.clampPosition(0, 10, this.layers, this.viewOffset);
            break;
         default:
            break;
         }
      }

   }
}
