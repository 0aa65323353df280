/*
 * Runs the intro and the main scrolling play screen of a small game on a 128×128 FullCanvas.
 * advance starts a thread in run that plays a scrolling logo reveal and then splash frames. It
 * then calls startGame, which sets running and builds the play state in initGame. After that,
 * every paint first calls tick, which scrolls the view and walks the player according to the last
 * key, and keys switch between play (state 1) and a menu (state 2) that shows puzzle pages and
 * counters and can save. The per-level arrays filled by loadMap, the shuffled piece order,
 * drawState, the play clock and the player live in static fields so they outlast this canvas, and
 * saveRecord writes them to a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Width of the strip of the scroll image that slides left during the intro; the area revealed
     * behind it starts 22 pixels right of scrollX, so the two overlap by 2 pixels.
     */
    private static final int cellWidth = 24;
    /**
     * Taken off the scroll image's width to get scrollRight, so the reveal behind the sliding
     * strip stops 10 pixels short of the image's right edge.
     */
    private static final int spacing = 10;
    /**
     * Pixels scrollX drops each 80 ms frame; going from 128 down past -64 takes 39 frames, about
     * 3.1 s.
     */
    private static final int stepSize = 5;
    /**
     * Height of the intro band; scrollY = centerY - 11 centres it on rows 53 to 75 of the
     * 128-pixel screen.
     */
    private static final int barHeight = 22;
    private static final long frameDelay = 80L;
    private boolean ignoreHide;
    /**
     * While set, hideNotify does not open screen 7; showNotify clears it.
     */
    protected static boolean paused;
    /**
     * Scratch values for the menu clock, recomputed on every menu paint.
     */
    int seconds = 0;
    int minutes = 0;
    int hours = 0;
    String timeText;
    static String loadingText;
    static boolean enabled = true;
    private Image splashImage;
    private Image logoImage;
    private Image scrollImage;
    /**
     * Lets startGame's body run only once, since nothing in this class resets it.
     */
    private static volatile boolean started = false;
    /**
     * Fixed screen size; the play and menu states paint with literal 128s and 64s that match it.
     */
    private int width = 128;
    private int height = 128;
    private int centerX = width >> 1;
    private int centerY = height >> 1;
    /**
     * Right end of the area revealed behind the sliding strip, set in advance.
     */
    private int scrollRight;
    /**
     * Left edge of the centred scroll image; once scrollX passes it, the strip phase ends and the
     * widening reveal begins.
     */
    private int scrollLeft;
    private int scrollY;
    /**
     * Rows of the scroll image below the 22-pixel band; zero means the image is only the band, and
     * the widening reveal is skipped.
     */
    private int scrollExtra;
    /**
     * Left edge of the sliding strip; Integer.MIN_VALUE marks the closing screen, where the band
     * is drawn whole and still.
     */
    private int scrollX = width;
    /**
     * Screen state: 1 play, 2 menu, 55 and 56 loading, 100 intro scroll, 101 splash frames, 111
     * closing screen; paint hands every value of 100 and up to drawFade.
     */
    private byte state = (byte) 100;
    /**
     * Static, so the splash frames show only on the first pass through run; once it reaches 3 the
     * loop is skipped.
     */
    private static byte splashStage = (byte) 0;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by startGame; until then keys are ignored, and advance builds the intro instead of the
     * play state.
     */
    private static boolean running = false;
    /**
     * Set on hide, so showNotify restarts the game thread only after a real hide.
     */
    private boolean hidden = false;
    /**
     * Start of play moved forward by the time spent hidden, so now minus playTime is the clock
     * shown in the menu; it is saved at header bytes 16 to 23.
     */
    protected static long playTime;
    /**
     * Static so it survives new canvases; initGame builds it and the digit sheet only when it is
     * null.
     */
    protected static Sprite player;
    protected static Image digitSheet;
    private Image tileImage;
    private Image panelImage;
    private Image backImage;
    private Image overlayImage;
    /**
     * The 120×48 map buffer, made once by refreshBoard; bufferGraphics draws into it.
     */
    private Image buffer;
    private Image tileSet;
    /**
     * Puzzle piece sheet, loaded when the menu highlight is on page 0 to 3 and dropped on resume.
     */
    private Image pieceImage;
    private Graphics bufferGraphics;
    /**
     * Rows of three shorts; loadMap uses column 1 of the row that a pickup selects as that
     * pickup's starting value.
     */
    protected static final short[][] frameTable = new short[][]{new short[]{0, 16, 16}, new short[]{16, 36, 23}, new short[]{52, 27, 24}, new short[]{79, 16, 24}, new short[]{95, 16, 24}, new short[]{111, 24, 24}, new short[]{135, 31, 24}, new short[]{166, 26, 24}, new short[]{192, 19, 24}};
    /**
     * Per-level state for the 30 levels, null until loadMap first reads that level; saveRecord
     * writes all three arrays.
     */
    protected static byte[][] blockSlots = new byte[30][];
    protected static byte[][] pickupLeft = new byte[30][];
    protected static byte[][] enemyHealth = new byte[30][];
    /**
     * Set by initGame. While it is null, loadMap and loadRoom throw inside their try blocks and
     * return header 0 or an all-zero grid.
     */
    private static Class resourceClass = null;
    /**
     * 128 bytes from shuffleOrder, made once; the menu pages draw only the first savedCount
     * entries.
     */
    protected static byte[] shuffledOrder = null;
    protected static int savedCount = 0;
    /**
     * Time of the last hide; showNotify adds the hidden span to playTime and then zeroes this.
     */
    protected long hideTime = 0;
    private boolean loaded = false;
    /**
     * Index 1 is the vertical view position, 0 at the top and going negative. The cellStates row
     * under the view is -scrollPos[1]/32, and multiples of 96 are stops. The array is also passed
     * to drawTileMap and clampPosition.
     */
    protected static int[] scrollPos = new int[]{0, 0, 24, 32, 4, 0, 120, 96};
    /**
     * Thirty-six rows of 5, six for each map row, refilled from transitionTable by refreshBoard
     * for the current column.
     */
    private byte[][] cellStates = new byte[36][5];
    /**
     * The view uses wallMap column 2 × cursorIndex + 1; static, and advance shifts it.
     */
    protected static byte cursorIndex = (byte) 0;
    /**
     * Levels plus one for the exits. Leaving column c to the left goes to level roomIds[row][c] -
     * 1, and leaving to the right goes to roomIds[row][c + 1] - 1, so entry k is shared by column
     * k - 1's right side and column k's left side.
     */
    private final byte[][] roomIds = new byte[][]{new byte[]{0, 9, 18, 0, 0, 6, 0, 2, 17}, new byte[]{0, 30, 4, 24, 11, 27, 15, 0, 0}, new byte[]{25, 0, 0, 0, 20, 0, 8, 0, 32}, new byte[]{0, 12, 28, 14, 22, 7, 29, 3, 0}, new byte[]{0, 19, 0, 16, 31, 0, 0, 0, 13}, new byte[]{0, 0, 23, 1, 10, 26, 5, 21, 0}};
    /**
     * Six rows of 17. Odd columns hold 2 to 11: the value minus 2 picks a transitionTable entry,
     * and the value minus 1 picks a tile in drawCell. Even columns hold 0 or 1, and only 1 lets
     * refreshBoard mark the cell beside the current column.
     */
    private final byte[][] wallMap = new byte[][]{new byte[]{0, 7, 1, 10, 1, 3, 0, 8, 0, 7, 1, 6, 0, 5, 1, 9, 1}, new byte[]{0, 5, 1, 2, 1, 10, 1, 7, 1, 9, 1, 11, 1, 3, 0, 8, 0}, new byte[]{1, 6, 0, 8, 0, 8, 0, 7, 1, 6, 0, 7, 1, 8, 0, 5, 1}, new byte[]{0, 7, 1, 9, 1, 2, 1, 10, 1, 9, 1, 5, 1, 9, 1, 3, 0}, new byte[]{0, 7, 1, 3, 0, 7, 1, 6, 1, 3, 0, 8, 0, 8, 0, 5, 1}, new byte[]{0, 8, 0, 7, 1, 10, 1, 9, 1, 2, 1, 10, 1, 10, 1, 6, 0}};
    /**
     * Frame sequences for player.setSequence: row 0 is used on standing, row 1 on walking.
     */
    protected static final byte[][] moveCodes = new byte[][]{new byte[]{0}, new byte[]{1, 2, 3, 4, 5}, new byte[]{6, 7, 7, 8, 8, 9, 10, 11, 11, 12}, new byte[]{13}, new byte[]{14, 14, 15, 16}, new byte[]{15}, new byte[]{16, 16, 16, 15}, new byte[]{17, 18, 19, 20}};
    /**
     * Ten entries of six rows by five, picked by wallMap value minus 2; entry 2 is empty, and no
     * odd wallMap value is 4. In tick and tryMove, column 1 equal to 2 opens a row's left side and
     * column 3 equal to -2 opens its right side.
     */
    private final byte[][][] transitionTable = new byte[][][]{new byte[][]{new byte[]{7, 8, 9, -2, -1}, new byte[]{7, 8, 9, -4, -3}, new byte[]{7, 8, 9, -6, -5}, new byte[]{1, 2, 9, -8, -7}, new byte[]{3, 4, 9, -8, -7}, new byte[]{5, 6, 9, -8, -7}}, new byte[][]{new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{1, 2, 9, -8, -7}, new byte[]{3, 4, 9, -8, -7}, new byte[]{5, 6, 9, -8, -7}}, new byte[0][], new byte[][]{new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -2, -1}, new byte[]{7, 8, 9, -4, -3}, new byte[]{7, 8, 9, -6, -5}}, new byte[][]{new byte[]{1, 2, 9, -8, -7}, new byte[]{3, 4, 9, -8, -7}, new byte[]{5, 6, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}}, new byte[][]{new byte[]{7, 8, 9, -2, -1}, new byte[]{7, 8, 9, -4, -3}, new byte[]{7, 8, 9, -6, -5}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}}, new byte[][]{new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}}, new byte[][]{new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{1, 2, 9, -2, -1}, new byte[]{3, 4, 9, -4, -3}, new byte[]{5, 6, 9, -6, -5}}, new byte[][]{new byte[]{1, 2, 9, -2, -1}, new byte[]{3, 4, 9, -4, -3}, new byte[]{5, 6, 9, -6, -5}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}, new byte[]{7, 8, 9, -8, -7}}, new byte[][]{new byte[]{1, 2, 9, -8, -7}, new byte[]{3, 4, 9, -8, -7}, new byte[]{5, 6, 9, -8, -7}, new byte[]{7, 8, 9, -2, -1}, new byte[]{7, 8, 9, -4, -3}, new byte[]{7, 8, 9, -6, -5}}};
    /**
     * Until this time the menu shows string 24 instead of its page; saveRecord sets it 2 s ahead.
     */
    private long messageUntil = 0;
    /**
     * Last pressed key after arrow mapping, zeroed on any release; tick walks while it is 52 or
     * 54, and it gates saving and resuming in the menu.
     */
    private int lastKey;
    /**
     * Menu entry 0 to 6: entries 0 to 3 are puzzle pages and 4 to 6 show the counters; 5 saves and
     * 6 resumes when chosen with select.
     */
    private byte menuIndex = (byte) 6;
    /**
     * 1 after key 2, -1 after key 8, 0 when still; tick clears it on a blocked step or at a stop
     * with an opening.
     */
    private static byte scrollDir = (byte) 0;
    /**
     * Six rows of 17 holding the values drawn into the map buffer; refreshBoard redraws the buffer
     * from it, and saveRecord stores it at header bytes 154 to 255.
     */
    protected static byte[][] drawState = new byte[][]{new byte[17], new byte[17], new byte[17], new byte[17], new byte[17], new byte[17]};
    /**
     * Map row the player last left from; refreshBoard marks a cell in this row.
     */
    protected static int currentRoom;
    /**
     * Store name given to setLoad; paint passes it to loadGame in state 56.
     */
    private String loadName = "";

    /**
     * Byte 111 gives the closing screen: the logo and a still band, and after 2 s run calls
     * saveAndQuit. Clearing running first makes advance always load the intro images and start the
     * thread.
     */
    GameCanvas(int i, byte b) {
        if (b == (byte) 111) {
            this.scrollX = Integer.MIN_VALUE;
        }
        System.gc();
        this.state = b;
        running = false;
        advance(i);
    }

    /**
     * Keeps the starting state 100, so unless running is already set, the intro scroll plays.
     */
    GameCanvas(int i) {
        if (this.state == (byte) 111) {
            this.scrollX = Integer.MIN_VALUE;
        }
        advance(i);
    }

    /**
     * Adds i to the static cursorIndex. When running, it rebuilds the play screen at once;
     * otherwise it lays out the band and starts run on a new thread. For a scroll image 100 wide
     * and 30 high, scrollLeft is 14, scrollRight 104 and scrollExtra 8.
     */
    protected void advance(int i) {
        this.cursorIndex = (byte) (this.cursorIndex + i);
        if (running) {
            initGame();
            return;
        }
        this.logoImage = IM.loadImage(this.logoImage, "/mf0");
        this.scrollImage = IM.loadImage(this.scrollImage, "/mf1");
        this.scrollExtra = this.scrollImage.getHeight() - barHeight;
        this.scrollY = this.centerY - 11;
        this.scrollLeft = this.centerX - (this.scrollImage.getWidth() >> 1);
        this.scrollRight = (this.scrollLeft + this.scrollImage.getWidth()) - 10;
        new Thread(this).start();
    }

    /**
     * Reads one level from map2.dat, which starts with a table of two-byte offsets indexed by
     * level. Each offset counts from just past itself. At that offset come a packed header int
     * and, when mapData is given, 4×8 map bytes followed by the blocks, enemies and pickups.
     * Returns the header, or 0 if reading fails before it. Exceptions are swallowed and may leave
     * the arrays partly filled.
     */
    protected static int loadMap(int level, byte[][] mapData, short[] blocks, int[] enemies, short[] pickups) {
        int header = 0;
        try {
            DataInputStream istream = new DataInputStream(resourceClass.getResourceAsStream("/map2.dat"));
            // Skip to this level's offset entry, then jump to its data
            istream.skipBytes(level * 2);
            istream.skipBytes(istream.readShort());
            header = istream.readInt();
            // Header bit fields from bit 0 have widths 5, 3, 3, 3, 4 and 4, 22 bits in all. Only
            // the last three are used here, as the block, enemy and pickup counts (at most 7, 15
            // and 15).
            byte blockCount = (byte) Sprite.extractBits(header, 11, 3, false);
            byte enemyCount = (byte) Sprite.extractBits(header, 14, 4, false);
            byte pickupCount = (byte) Sprite.extractBits(header, 18, 4, false);
            // With mapData null, the stream is closed right after the header, so only the counts
            // are learned.
            if (mapData != null) {
                boolean read = false;
                byte b;
                for (int row = 0; row < 4; row++) {
                    for (int i = 0; i < 8; i++) {
                        mapData[row][i] = istream.readByte();
                    }
                }
                // The three arrays are made and filled only on a level's first read, so later
                // reads keep any values changed since.
                if (pickupLeft[level] == null) {
                    read = true;
                    blockSlots[level] = new byte[blockCount];
                    pickupLeft[level] = new byte[pickupCount];
                    enemyHealth[level] = new byte[enemyCount];
                }
                b = 0;
                // blocks, enemies and pickups must have room for 7, 15 and 15 entries, the largest
                // counts the 3- and 4-bit header fields allow.
                while (b < blockCount) {
                    blocks[b] = istream.readShort();
                    if (read) {
                        // Stores the block's 2-bit field plus 3, its starting stop slot 3..6.
                        blockSlots[level][b] = (byte) (Sprite.extractBits(blocks[b], 24, 2, false) + 3);
                    }
                    b++;
                }
                b = 0;
                while (b < enemyCount) {
                    enemies[b] = istream.readInt();
                    if (read) {
                        byte[] hitPoints = new byte[]{5, 5, 2, 3, 4, 5, 1, 1};
                        // An enemy's kind, its low five bits, picks its hit points from this table.
                        enemyHealth[level][b] = hitPoints[Sprite.extractBits(enemies[b], 0, 5, false)];
                    }
                    b++;
                }
                b = 0;
                while (b < pickupCount) {
                    pickups[b] = istream.readShort();
                    if (read) {
                        // The search left in a pickup starts at the frame width (column 1 of the
                        // frameTable row that the pickup's 4-bit field selects).
                        pickupLeft[level][b] = (byte) frameTable[Sprite.extractBits(pickups[b], 16, 4, false)][1];
                    }
                    b++;
                }
            }
            istream.close();
        } catch (Exception e) {
        }
        return header;
    }

    /**
     * Reads one level's 21 rows of 40 solid cells from map1.dat, which holds levels 0 to 29 in
     * order. Exceptions are swallowed and may leave the grid partly filled.
     */
    protected static byte[][] loadRoom(int level) {
        byte[][] room = new byte[21][40];
        try {
            DataInputStream istream = new DataInputStream(resourceClass.getResourceAsStream("/map1.dat"));
            // Each level takes 21 × 40 = 840 bytes, so level 2 starts at byte 1680.
            istream.skipBytes(level * 21 * 40);
            for (int row = 0; row < 21; row++) {
                istream.readFully(room[row]);
            }
            istream.close();
        } catch (Exception e) {
        }
        return room;
    }

    /**
     * Drops this canvas's own images. The player and digit sheet are static and stay, since the
     * rooms use them.
     */
    protected void releaseImages() {
        this.splashImage = null;
        this.logoImage = null;
        this.scrollImage = null;
        this.tileImage = null;
        this.panelImage = null;
        this.backImage = null;
        this.overlayImage = null;
        this.buffer = null;
        this.bufferGraphics = null;
        this.tileSet = null;
        this.pieceImage = null;
        System.gc();
    }

    public void run() {
        // In state 111 only the 2 s wait and saveAndQuit happen.
        if (111 == this.state) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            IM.instance.saveAndQuit();
            return;
        }
        // The strip starts off the right edge. Each frame repaints only the band and the rows
        // below it that drawFade can touch.
        this.scrollX = this.width;
        repaint();
        serviceRepaints();
        // The loop ends once scrollX is below -64. drawFade's reveal finishes at scrollX = -(image
        // width)/2, so it is done for any image up to the screen's width.
        while (this.scrollX >= (-this.centerX)) {
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e2) {
            }
            repaint(0, this.scrollY, this.width, this.scrollExtra + barHeight);
            this.scrollX -= stepSize;
        }
        // n is taken right after timeStart, so it is near 0 and the pause lasts close to a full
        // second.
        long timeStart = System.currentTimeMillis();
        long n = System.currentTimeMillis() - timeStart;
        if (n < 1000) {
            try {
                Thread.sleep(1000 - n);
            } catch (InterruptedException e3) {
            }
        }
        // The state changes before the images are dropped, so later paints take the splash branch
        // instead of drawing them.
        this.state = (byte) 101;
        this.logoImage = null;
        this.scrollImage = null;
        IM.instance.startThread();
        synchronized (this) {
            System.gc();
            // Stages 0 and 1 both load splash.png and show different parts of it, and stage 2
            // shows /c. Each frame is painted at once through serviceRepaints and held for 2 s.
            while (splashStage < (byte) 3) {
                if (splashStage == (byte) 2) {
                    this.splashImage = IM.loadImage(null, "/c");
                } else {
                    this.splashImage = IM.loadImage(null, "/splash.png");
                }
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e4) {
                }
                splashStage = (byte) (splashStage + 1);
            }
            startGame();
        }
    }

    /**
     * Sets state 1 and resourceClass for the static loaders, loads this canvas's images and
     * redraws the map buffer through refreshBoard.
     */
    private void initGame() {
        this.state = (byte) 1;
        System.gc();
        resourceClass = getClass();
        // Only when no order exists yet are the order, savedCount and play clock reset; otherwise
        // they carry over.
        if (shuffledOrder == null) {
            shuffledOrder = shuffleOrder();
            savedCount = (byte) 0;
            playTime = System.currentTimeMillis();
        }
        if (player == null) {
            int[][] frameData = new int[][]{Sprite.packFrameData(0, 1, 20, 31, 5, 1), Sprite.packFrameData(20, 2, 18, 30, 9, 2), Sprite.packFrameData(38, 0, 25, 32, 5, 0), Sprite.packFrameData(63, 1, 26, 31, 3, 1), Sprite.packFrameData(89, 0, 25, 32, 5, 0), Sprite.packFrameData(114, 1, 24, 31, 3, 1), Sprite.packFrameData(138, 3, 15, 29, 8, 3), Sprite.packFrameData(153, 2, 27, 30, 2, 2), Sprite.packFrameData(180, 0, 28, 21, 2, 2), Sprite.packFrameData(203, 21, 20, 22, 5, 0), Sprite.packFrameData(196, 43, 28, 21, 1, 0), Sprite.packFrameData(0, 32, 21, 30, 2, 0), Sprite.packFrameData(21, 37, 19, 27, 11, 5), Sprite.packFrameData(40, 32, 25, 32, 2, 0), Sprite.packFrameData(65, 33, 24, 31, 6, 1), Sprite.packFrameData(89, 33, 24, 31, 5, 1), Sprite.packFrameData(113, 32, 21, 32, 6, 0), Sprite.packFrameData(134, 35, 17, 29, 10, 3), Sprite.packFrameData(151, 39, 19, 25, 10, 7), Sprite.packFrameData(170, 43, 26, 21, 10, 11), Sprite.packFrameData(171, 34, 30, 9, 10, 23)};
            player = new Sprite(30, IM.loadImage(null, "/h"), moveCodes[0], frameData, 49, 31);
            digitSheet = IM.loadImage(digitSheet, "/is");
        }
        this.tileImage = IM.loadImage(this.tileImage, "/s");
        this.tileSet = IM.loadImage(this.tileSet, "/u");
        this.backImage = IM.loadImage(this.backImage, "/v");
        this.overlayImage = IM.loadImage(this.overlayImage, "/w");
        this.panelImage = IM.loadImage(this.panelImage, "/pd");
        refreshBoard();
    }

    /**
     * Records the hide time for showNotify. Unless ignoreHide or paused is set, it opens screen 7,
     * as the -7 key does. ignoreHide covers one hide only, since it is cleared every time.
     */
    public void hideNotify() {
        this.hideTime = System.currentTimeMillis();
        this.hidden = true;
        if (!(this.ignoreHide || paused)) {
            IM.instance.showScreen((byte) 7);
        }
        this.ignoreHide = false;
    }

    /**
     * Hidden at 10,000 ms and shown at 13,000 ms moves playTime 3,000 ms later, so the menu clock
     * leaves out the hidden 3 s. The game thread is restarted only when hidden is set.
     */
    public void showNotify() {
        paused = false;
        if (this.hideTime > 0) {
            playTime += System.currentTimeMillis() - this.hideTime;
        }
        this.hideTime = 0;
        if (this.hidden) {
            IM.instance.startGameThread();
        }
        this.hidden = false;
        repaint();
        // The emulator calls showNotify before the canvas is current, and serviceRepaints would
        // then paint the screen being left, such as a bonus room whose images were released.
        if (isShown()) {
            serviceRepaints();
        }
    }

    /**
     * The first call sets ignoreHide so the next hide does not open screen 7, marks the game
     * running, calls IM.instance.restart and builds the play state.
     */
    private void startGame() {
        System.gc();
        if (!started) {
            this.ignoreHide = true;
            this.loaded = true;
            started = true;
            running = true;
            IM.instance.restart();
            initGame();
        }
        System.gc();
    }

    protected void refreshBoard() {
        System.gc();
        // The buffer is made once and starts as a copy of /t; later calls only draw over it.
        if (this.bufferGraphics == null) {
            Image tempImg = IM.loadImage(null, "/t");
            this.buffer = Image.createImage(120, 48);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.drawImage(tempImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int i;
        int cellIndex;
        // The cell marked is on the side of the current column where the player stands. With
        // cursorIndex 2, column i is 5. If x is over 64, column 6 is marked and roomIds[row][3] is
        // checked; otherwise column 4 and roomIds[row][2]. tryMove uses these same entries for the
        // right and left exits.
        if (player.x > 64) {
            i = (cursorIndex * 2) + 1;
            // i < 16 and i > 0 keep the neighbour inside the 17 columns. The mark is 13 when that
            // exit's roomIds value is 7, otherwise 1 with LevelCanvas.hasPowerup set and 12
            // without.
            if (i < 16 && this.wallMap[currentRoom][i + 1] > 0) {
                if (this.roomIds[currentRoom][(i + 1) / 2] == (byte) 7) {
                    cellIndex = 13;
                } else {
                    cellIndex = !LevelCanvas.hasPowerup ? 12 : 1;
                }
                drawState[currentRoom][i + 1] = (byte) cellIndex;
            }
        } else {
            i = (cursorIndex * 2) + 1;
            if (i > 0 && this.wallMap[currentRoom][i - 1] > 0) {
                if (this.roomIds[currentRoom][(i - 1) / 2] == (byte) 7) {
                    cellIndex = 13;
                } else {
                    cellIndex = !LevelCanvas.hasPowerup ? 12 : 1;
                }
                drawState[currentRoom][i - 1] = (byte) cellIndex;
            }
        }
        // These numbers agree with drawCell's layout: 6-pixel cells from (9, 6), and 102 × 36 is
        // 17 × 6 by 6 × 6.
        int[] offsets = new int[]{0, 0, 6, 6, 9, 6, 102, 36};
        Sprite.drawTileMap(this.bufferGraphics, this.tileSet, drawState, offsets);
        System.gc();
        System.gc();
        // Map row r fills cellStates rows 6r to 6r + 5. For cursorIndex 0 and row 0, wallMap value
        // 7 picks transitionTable entry 5.
        for (int i2 = 0; i2 < this.wallMap.length; i2++) {
            System.arraycopy(this.transitionTable[this.wallMap[i2][(cursorIndex * 2) + 1] - 2], 0, this.cellStates, i2 * 6, 6);
        }
        // -scrollPos[1]/192 is the map row under the view, since each map row spans six cellStates
        // rows of 32 units.
        drawCell((-scrollPos[1]) / 32 / 3 / 2, (cursorIndex * 2) + 1);
    }

    public void drawFade(Graphics g) {
        System.gc();
        // States 100 and 111 share the logo and band; 111 adds three lines of text and shows the
        // band still.
        if (this.state == (byte) 100 || 111 == this.state) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.drawImage(this.logoImage, this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
            if (111 == this.state) {
                g.setColor(16777215);
                g.setFont(font);
                g.drawString("publisher.example", this.centerX, (this.height - (this.centerY >> 2)) - 10, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("/ImpossibleMission", this.centerX, this.height - (this.centerY >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("\u00a92004 Placeholder Studios", this.centerX, this.centerY >> 2, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, this.scrollY, this.width, barHeight);
            // Strip phase. The band is drawn twice: once clipped from 22 pixels right of the strip
            // to scrollRight, so the image appears behind the strip, and once clipped to the
            // 24-pixel strip with the image's left edge at scrollX. The strip therefore always
            // shows the image's first 24 columns.
            if (this.scrollX >= this.scrollLeft) {
                g.clipRect(this.scrollX + 22, this.scrollY, this.scrollRight - (this.scrollX + 22), barHeight);
                g.drawImage(this.scrollImage, this.centerX, this.scrollY, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, this.scrollY, this.width, barHeight);
                g.clipRect(this.scrollX, this.scrollY, cellWidth, barHeight);
                g.drawImage(this.scrollImage, this.scrollX, this.scrollY, Graphics.TOP | Graphics.LEFT);
            } else if (this.scrollX == Integer.MIN_VALUE) {
                g.drawImage(this.scrollImage, this.centerX, this.scrollY, Graphics.TOP | Graphics.HCENTER);
            } else if (this.scrollLeft - this.scrollX < this.centerX) {
                g.drawImage(this.scrollImage, this.centerX, this.scrollY, Graphics.TOP | Graphics.HCENTER);
                // With no rows below the band, scrollX is pushed 64 further left so this phase
                // ends at once.
                if (this.scrollExtra == 0) {
                    this.scrollX -= this.centerX;
                    return;
                }
                g.setColor(16777215);
                g.setClip(this.centerX - (this.scrollLeft - this.scrollX), this.scrollY + barHeight, 1 + ((this.scrollLeft - this.scrollX) << 1), this.scrollExtra);
                g.fillRect(this.centerX - (this.scrollLeft - this.scrollX), this.scrollY + barHeight, 1, this.scrollExtra);
                g.fillRect(this.centerX + (this.scrollLeft - this.scrollX), this.scrollY + barHeight, 1, this.scrollExtra);
                g.drawImage(this.scrollImage, this.centerX, this.scrollY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setClip(0, this.scrollY, this.width, this.scrollExtra + barHeight);
                g.drawImage(this.scrollImage, this.centerX, this.scrollY, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.state == (byte) 101) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            if (this.splashImage != null) {
                if (splashStage == (byte) 2) {
                    g.drawImage(this.splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                } else if (splashStage == (byte) 1) {
                    g.setClip(0, 31, 128, 65);
                    g.drawImage(this.splashImage, 0, -97, Graphics.TOP | Graphics.LEFT);
                } else if (splashStage == (byte) 0) {
                    g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The image is dropped after one paint, so any later repaint in this stage shows
                // only black.
                this.splashImage = null;
            }
        }
        System.gc();
    }

    /**
     * States 55 and 56 make a two-paint load. The first paint shows string 23 and switches to 56,
     * and the next paint starts loadGame with the name from setLoad. States 100 and up go to
     * drawFade. Exceptions in the game states are swallowed.
     */
    public void paint(Graphics g) {
        System.gc();
        if (this.state == (byte) 55) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16777215);
            g.drawString(IM.instance.strings[23], 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
            this.state = (byte) 56;
            return;
        }
        if (this.state == (byte) 56) {
            IM.instance.loadGame(this.loadName);
        }
        if (this.state >= (byte) 100) {
            drawFade(g);
            return;
        }
        try {
            // tick runs before drawing, so each repaint in state 1 also advances play by one step.
            tick();
            int x;
            switch (this.state) {
                case (byte) 1:
                    if (this.tileImage != null) {
                        Sprite.drawTileMap(g, this.tileImage, this.cellStates, scrollPos);
                    }
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(this.backImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                    player.paint(g, 0, 0);
                    g.setClip(0, 0, 128, 128);
                    // The overlay goes at the top only when scrollPos[1] is 0 or more. It goes at
                    // y 72 only when -scrollPos[1]/32 is 33 or more, the stop at row 33 and below;
                    // between them none is drawn.
                    if (scrollPos[1] >= 0) {
                        g.drawImage(this.overlayImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                    } else if ((scrollPos[1] / 32) + 32 < 0) {
                        g.drawImage(this.overlayImage, 64, 72, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setClip(0, 0, 128, 128);
                    // The buffer sits at (4, 80), so buffer point (9 + 6c, 6 + 6r) is on screen at
                    // (13 + 6c, 86 + 6r). The 2×2 marker at x 21 + 12 × cursorIndex is 2 pixels
                    // into column 2 × cursorIndex + 1 and moves down one pixel per cellStates row.
                    g.drawImage(this.buffer, 4, 80, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    x = (cursorIndex * 2) * 6;
                    g.fillRect((19 + x) + 2, 86 - (scrollPos[1] / 32), 2, 2);
                    g.setColor(0);
                    // Black 4-pixel bars cover both side edges.
                    g.fillRect(0, 0, 4, 128);
                    g.fillRect(124, 0, 4, 128);
                    break;
                case (byte) 2:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(3355443);
                    g.fillRect(12, 19, 90, 90);
                    Sprite.drawClipped(g, this.panelImage, false, 0, 0, 11, 89, 105, 19);
                    byte[] y = new byte[]{6, 15, 29, 41, 59, 70, 83};
                    Sprite.drawClipped(g, this.panelImage, false, 0, 89, 11, 11, 105, y[this.menuIndex] + 19);
                    if (this.messageUntil > System.currentTimeMillis()) {
                        g.setClip(0, 0, 128, 128);
                        g.setColor(16777215);
                        g.drawString(IM.instance.strings[24], 14, 64, Graphics.BOTTOM | Graphics.LEFT);
                        return;
                    }
                    switch (this.menuIndex) {
                        case (byte) 0:
                        case (byte) 1:
                        case (byte) 2:
                        case (byte) 3:
                            x = 0;
                            while (x < savedCount) {
                                // A value v goes on page (v - 1)/9, in cell v % 9 at column cell/3
                                // and row cell%3 of the 3×3 grid. For v 14 that is page 1, cell 5,
                                // a 30-pixel clip at (42, 79). The values 37 to 39 from
                                // shuffleOrder give page 4 and are never drawn. Page p shifts the
                                // sheet 90p pixels left.
                                if (shuffledOrder[x] != (byte) 0 && ((shuffledOrder[x] - 1) / 9) == this.menuIndex) {
                                    int gridIndex = shuffledOrder[x] % 9;
                                    g.setClip(12 + (30 * (gridIndex / 3)), 19 + (30 * (gridIndex % 3)), 30, 30);
                                    if (this.pieceImage != null) {
                                        g.drawImage(this.pieceImage, 12 - (90 * this.menuIndex), 19, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                x++;
                            }
                            g.setClip(0, 0, 128, 128);
                            g.setColor(16777215);
                            g.drawRect(12, 19, 90, 90);
                            g.drawRect(12, 49, 90, 30);
                            g.drawRect(42, 19, 30, 90);
                            break;
                        default:
                            g.setColor(16777215);
                            // Elapsed seconds are split into hours, minutes and seconds, with the
                            // hour shown as 12 + hours: 3,725 s gives "13:02:05".
                            this.seconds = (int) ((System.currentTimeMillis() - playTime) / 1000);
                            this.minutes = this.seconds / 60;
                            this.hours = this.minutes / 60;
                            this.minutes -= this.hours * 60;
                            this.seconds %= 60;
                            this.timeText = new StringBuffer().append("").append(12 + this.hours).toString();
                            StringBuffer stringBuffer = new StringBuffer().append(this.timeText).append(":");
                            String str = this.minutes < 10 ? "0" : "";
                            this.timeText = stringBuffer.append(str).append(this.minutes).toString();
                            stringBuffer = new StringBuffer().append(this.timeText).append(":");
                            str = this.seconds < 10 ? "0" : "";
                            this.timeText = stringBuffer.append(str).append(this.seconds).toString();
                            g.setClip(0, 0, 128, 128);
                            g.drawString(this.timeText, 15, 22, Graphics.TOP | Graphics.LEFT);
                            // Counters are padded to two digits, so 7 shows as "07"; values of 100
                            // or more show all their digits.
                            g.drawString(new StringBuffer().append(LevelCanvas.ammo < 10 ? "0" : "").append(LevelCanvas.ammo).toString(), 41, 44, Graphics.TOP | Graphics.LEFT);
                            g.drawString(new StringBuffer().append(LevelCanvas.shields < 10 ? "0" : "").append(LevelCanvas.shields).toString(), 41, 63, Graphics.TOP | Graphics.LEFT);
                            g.drawString(new StringBuffer().append(LevelCanvas.hints < 10 ? "0" : "").append(LevelCanvas.hints).toString(), 41, 82, Graphics.TOP | Graphics.LEFT);
                            Sprite.drawClipped(g, digitSheet, false, 0, 0, 16, 16, 15, 44);
                            Sprite.drawClipped(g, digitSheet, false, 15, 0, 16, 16, 15, 63);
                            Sprite.drawClipped(g, digitSheet, false, 30, 0, 16, 16, 15, 82);
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Sorts random keys to get a permutation of 0 to 63, adds 1 to each value and gives block b of
     * 16 the values at places 4b to 4b + 3 with four zeros, then shuffles each block the same way.
     * The 128 bytes hold 64 zeros. Values 1 to 36 stay distinct, 37 to 46 become 37, 47 to 55
     * become 38 and 56 to 64 become 39 (10, 9 and 9 copies); for example 40 becomes 41, then 37.
     */
    private byte[] shuffleOrder() {
        Random r = new Random(System.currentTimeMillis());
        int[][] blockKeys = new int[64][2];
        for (int i = 0; i < 64; i++) {
            blockKeys[i][0] = r.nextInt();
            blockKeys[i][1] = i;
        }
        // Exchange sort that swaps only on a strictly greater key and carries each index along, so
        // equal keys still leave a permutation of 0 to 63.
        for (byte i2 = (byte) 0; i2 < (byte) 63; i2 = (byte) (i2 + 1)) {
            for (int j = i2 + 1; j < 64; j++) {
                if (blockKeys[i2][0] > blockKeys[j][0]) {
                    int tmp = blockKeys[i2][0];
                    blockKeys[i2][0] = blockKeys[j][0];
                    blockKeys[j][0] = tmp;
                    tmp = blockKeys[i2][1];
                    blockKeys[i2][1] = blockKeys[j][1];
                    blockKeys[j][1] = tmp;
                }
            }
        }
        int j;
        int i;
        int[][][] blocks = new int[][][]{new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2], new int[8][2]};
        // Each block of eight holds four empty slots and four shuffled pieces
        for (int i2 = 0; i2 < 16; i2++) {
            i = 0;
            while (i < 8) {
                blocks[i2][i][0] = r.nextInt();
                if (i < 4) {
                    blocks[i2][i][1] = 0;
                } else {
                    blocks[i2][i][1] = blockKeys[(i2 * 4) + i - 4][1] + 1;
                    if (blocks[i2][i][1] > 36 && blocks[i2][i][1] <= 46) {
                        blocks[i2][i][1] = 37;
                    } else if (blocks[i2][i][1] > 46 && blocks[i2][i][1] <= 55) {
                        blocks[i2][i][1] = 38;
                    } else if (blocks[i2][i][1] > 55 && blocks[i2][i][1] <= 64) {
                        blocks[i2][i][1] = 39;
                    }
                }
                i++;
            }
        }
        byte[] returnValue = new byte[128];
        // Same exchange sort within each block of eight, mixing its four zeros and four pieces.
        for (i = 0; i < 16; i++) {
            for (j = 0; j < 7; j++) {
                for (int k = j + 1; k < 8; k++) {
                    if (blocks[i][j][0] > blocks[i][k][0]) {
                        int tmp = blocks[i][j][0];
                        blocks[i][j][0] = blocks[i][k][0];
                        blocks[i][k][0] = tmp;
                        tmp = blocks[i][j][1];
                        blocks[i][j][1] = blocks[i][k][1];
                        blocks[i][k][1] = tmp;
                    }
                }
            }
        }
        // Byte i comes from block i / 8, slot i % 8, so bytes 8b to 8b + 7 are block b.
        for (i = 0; i < 128; i++) {
            returnValue[i] = (byte) blocks[i / 8][i % 8][1];
        }
        return returnValue;
    }

    /**
     * Any release clears lastKey, which stops tick's walking; releasing left or right also puts
     * the player back on the standing sequence.
     */
    public void keyReleased(int keyCode) {
        if (running) {
            // Map the direction keys to their keypad digits
            switch (keyCode) {
                case (byte) -4:
                    keyCode = 54;
                    break;
                case (byte) -3:
                    keyCode = 52;
                    break;
                case (byte) -2:
                    keyCode = 56;
                    break;
                case (byte) -1:
                    keyCode = 50;
                    break;
                default:
                    break;
            }
            this.lastKey = 0;
            if (keyCode == 52 || keyCode == 54) {
                player.setSequence(moveCodes[0]);
            }
        }
    }

    public void keyPressed(int keyCode) {
        System.gc();
        if (running) {
            // -7 is FullCanvas's right soft key; it opens screen 7 in both play and the menu.
            if (keyCode == -7) {
                IM.instance.showScreen((byte) 7);
                return;
            }
            // Map the direction keys to their keypad digits
            switch (keyCode) {
                case (byte) -4:
                    keyCode = 54;
                    break;
                case (byte) -3:
                    keyCode = 52;
                    break;
                case (byte) -2:
                    keyCode = 56;
                    break;
                case (byte) -1:
                    keyCode = 50;
                    break;
                default:
                    break;
            }
            this.lastKey = keyCode;
            // In the menu, keys 2 and 8 move the highlight within 0 to 6, and the entry then
            // highlighted acts on the same press. Any key on pages 0 to 3 loads the piece sheet,
            // while entries 5 and 6 act only on 5 or on -6, FullCanvas's left soft key.
            if (this.state == (byte) 2) {
                if (keyCode == 50) {
                    this.menuIndex = (byte) (this.menuIndex - 1);
                    if (this.menuIndex < (byte) 0) {
                        this.menuIndex = (byte) 0;
                    }
                } else if (keyCode == 56) {
                    this.menuIndex = (byte) (this.menuIndex + 1);
                    if (this.menuIndex > (byte) 6) {
                        this.menuIndex = (byte) 6;
                    }
                }
                try {
                    switch (this.menuIndex) {
                        case (byte) 0:
                        case (byte) 1:
                        case (byte) 2:
                        case (byte) 3:
                            this.pieceImage = IM.loadImage(this.pieceImage, "/puz_all.png");
                            return;
                        case (byte) 5:
                            saveRecord();
                            return;
                        case (byte) 6:
                            // Resuming reloads the two images dropped when the menu opened and
                            // releases the piece sheet.
                            if (keyCode == 53 || keyCode == -6) {
                                this.pieceImage = null;
                                this.tileImage = IM.loadImage(this.tileImage, "/s");
                                this.backImage = IM.loadImage(this.backImage, "/v");
                                this.state = (byte) 1;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
            // In play, keys 2 and 8 set the scroll direction for tick, and 4 and 6 face the player
            // and start the walk sequence. Key 5 opens the menu on its resume entry and drops
            // tileImage and backImage until resume.
            switch (keyCode) {
                case 50:
                    scrollDir = (byte) 1;
                    return;
                case 52:
                    player.mirrored = true;
                    player.setSequence(moveCodes[1]);
                    return;
                case 53:
                    this.state = (byte) 2;
                    this.menuIndex = (byte) 6;
                    this.tileImage = null;
                    this.backImage = null;
                    System.gc();
                    return;
                case 54:
                    player.mirrored = false;
                    player.setSequence(moveCodes[1]);
                    return;
                case 56:
                    scrollDir = (byte) -1;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The clip is the 6×6 cell of map row (0..5) and column (0..16) at (9 + 6 column, 6 + 6 row),
     * and the sheet is shifted so tile wallMap - 1 lands in it. For example, value 7 in
     * column 3 clips at x 27 and draws the sheet at -9, showing sheet columns 36..41. drawState
     * records the drawn value so it gets saved.
     */
    private void drawCell(int row, int column) {
        this.bufferGraphics.setClip(9 + (column * 6), 6 + (row * 6), 6, 6);
        this.bufferGraphics.drawImage(this.tileSet, (9 + (column * 6)) - ((this.wallMap[row][column] - 1) * 6), 6 + (row * 6), Graphics.TOP | Graphics.LEFT);
        drawState[row][column] = this.wallMap[row][column];
    }

    private void tick() {
        System.gc();
        switch (this.state) {
            case (byte) 1:
                // Vertical moves happen only while the player is between x 42 and 56. Key 2 asks
                // clampPosition for +12 and key 8 for -12, and an unchanged scrollPos[1] means the
                // move was blocked. At each stop, an opening on either side ends the move unless
                // up or down is still held.
                if (scrollDir != (byte) 0 && player.x > 42 && player.x < 56) {
                    int temp = scrollPos[1];
                    Sprite.clampPosition(0, scrollDir > 0 ? 12 : -12, this.cellStates, scrollPos);
                    if (temp == scrollPos[1]) {
                        scrollDir = (byte) 0;
                    } else if (scrollPos[1] % 96 == 0) {
                        // At a stop the row index is a multiple of 3. In every transitionTable
                        // entry only rows 0 and 3, the first of each triple, can hold 2 or -2, so
                        // those are the rows tested.
                        temp = (-scrollPos[1]) / 32;
                        if ((this.cellStates[temp][1] == 2 || this.cellStates[temp][3] == -2) && this.lastKey != 50 && this.lastKey != 56) {
                            scrollDir = (byte) 0;
                        }
                    }
                    // The map buffer cell for the row now under the view is redrawn on each tick.
                    drawCell((-scrollPos[1]) / 32 / 3 / 2, (cursorIndex * 2) + 1);
                } else {
                    scrollDir = (byte) 0;
                }
                // Walking repeats every tick while 4 or 6 is held, since keyReleased zeroes
                // lastKey.
                switch (this.lastKey) {
                    case 52:
                    case 54:
                        tryMove();
                        break;
                }
                System.gc();
                return;
            default:
                System.gc();
                return;
        }
    }

    private void tryMove() {
        int tempX;
        player.nextFrame();
        // Walking happens only at a stop. A 6-pixel step is taken if the new x stays between 42
        // and 56, or goes below 56 with the row open on the left, or above 42 with it open on the
        // right.
        if (scrollPos[1] % 96 == 0) {
            byte step = 6;
            if (player.mirrored) {
                step *= -1;
            }
            tempX = player.x + step;
            int y = (-scrollPos[1]) / 32;
            if (tempX < 56 && this.cellStates[y][1] == 2) {
                player.move(step, 0);
            } else if (tempX > 42 && this.cellStates[y][3] == -2) {
                player.move(step, 0);
            } else if (tempX > 42 && tempX < 56) {
                player.move(step, 0);
            }
            // Walking off either edge leads into the neighbouring room
            tempX = player.x;
            // Past x -12 or 108 the player leaves: currentRoom takes the map row, and changeLevel
            // gets side 0 for left and 1 for right. For cursorIndex 2 in row 1, left gives level 3
            // and right gives level 23.
            if (tempX + 12 < 0) {
                currentRoom = (-scrollPos[1]) / 32 / 3 / 2;
                this.lastKey = 0;
                IM.instance.changeLevel(this.roomIds[currentRoom][cursorIndex] - 1, 0);
            } else if (tempX > 108) {
                currentRoom = (-scrollPos[1]) / 32 / 3 / 2;
                this.lastKey = 0;
                IM.instance.changeLevel(this.roomIds[currentRoom][cursorIndex + 1] - 1, 1);
            }
        }
    }

    /**
     * Stores value big-endian, most significant byte first, in the eight bytes from index.
     */
    protected static void writeLong(byte[] data, int index, long value) {
        if (index + 7 > data.length) {
            return;
        }
        data[index] = (byte) ((value >> 56) & 255);
        data[index + 1] = (byte) ((value >> 48) & 255);
        data[index + 2] = (byte) ((value >> 40) & 255);
        data[index + 3] = (byte) ((value >> 32) & 255);
        data[index + 4] = (byte) ((value >> 24) & 255);
        data[index + 5] = (byte) ((value >> 16) & 255);
        data[index + 6] = (byte) ((value >> 8) & 255);
        data[index + 7] = (byte) (255 & value);
    }

    /**
     * Reads the eight bytes back in writeLong's order. Each byte is sign-extended by the cast, so
     * the masks keep only its own eight bits: a byte -1 at index + 7 adds 255, not -1.
     */
    protected static long readLong(byte[] data, int index) {
        if (index + 7 > data.length) {
            return 0;
        }
        return ~0xffffffffffffffL & (long) data[index] << 56 | 0xff000000000000L & (long) data[index + 1] << 48
                | 0xff0000000000L & (long) data[index + 2] << 40 | 0xff00000000L & (long) data[index + 3] << 32
                | 0xff000000L & (long) data[index + 4] << 24 | 0xff0000L & (long) data[index + 5] << 16
                | 0xff00L & (long) data[index + 6] << 8 | 0xffL & data[index + 7];
    }

    /**
     * Four-byte big-endian form; saveRecord uses it for ammo at header bytes 256 to 259.
     */
    protected static void writeInt(byte[] data, int index, int value) {
        if (index + 3 > data.length) {
            return;
        }
        data[index] = (byte) ((value >> 24) & 255);
        data[index + 1] = (byte) ((value >> 16) & 255);
        data[index + 2] = (byte) ((value >> 8) & 255);
        data[index + 3] = (byte) (255 & value);
    }

    /**
     * Same masking as readLong; bytes 0, 0, 1, 44 give 300.
     */
    protected static int readInt(byte[] data, int index) {
        if (index + 3 > data.length) {
            return 0;
        }
        return ~0xffffff & data[index] << 24 | 0xff0000 & data[index + 1] << 16 | 0xff00 & data[index + 2] << 8 | 0xff & data[index + 3];
    }

    /**
     * With load set, the store called name is loaded through states 55 and 56; otherwise play
     * resumes.
     */
    protected void setLoad(boolean load, String name) {
        this.loadName = name;
        if (load) {
            this.state = (byte) 55;
        } else {
            this.state = (byte) 1;
        }
    }

    /**
     * Saves only when select (5 or -6) triggered the call. It picks a slot through the IMM index
     * store, then replaces the store named IM plus that slot number with one record holding the
     * 262-byte header and the per-level bytes. If the index step fails, nothing is saved.
     */
    private void saveRecord() {
        if (this.lastKey == 53 || this.lastKey == -6) {
            int i;
            String recordName = "IM";
            RecordStore rs = null;
            try {
                // The index store holds name/timestamp pairs; pick this player's slot or the oldest one
                rs = RecordStore.openRecordStore("IMM", true);
                // Record ids start at 1, so pair n holds the name at id 2n + 1 and the time at 2n
                // + 2; with four pairs the loop checks names at ids 1, 3, 5 and 7.
                int len = rs.getNumRecords();
                int userRec = 0;
                for (i = 1; i < len; i += 2) {
                    String str = new String(rs.getRecord(i));
                    if (IM.playerName.equals(str)) {
                        userRec = i;
                        break;
                    }
                }
                if (userRec == 0) {
                    // Eight records means four pairs, the most kept; the pair with the smallest
                    // time is reused.
                    if (len >= 8) {
                        long[] times = new long[4];
                        for (i = 0; i < 4; i++) {
                            times[i] = readLong(rs.getRecord((i * 2) + 2), 0);
                        }
                        int oldest = 0;
                        for (int j = 0; j < 4; j++) {
                            if (times[oldest] > times[j]) {
                                oldest = j;
                            }
                        }
                        // Pair n uses record ids 2n+1 and 2n+2 and slot n+1. For example, oldest
                        // pair 2 writes ids 5 and 6 and saves to "IM3".
                        int nameId = (oldest * 2) + 1;
                        byte[] nameBytes = IM.playerName.getBytes();
                        rs.setRecord(nameId, nameBytes, 0, nameBytes.length);
                        byte[] stamp = new byte[8];
                        writeLong(stamp, 0, System.currentTimeMillis());
                        rs.setRecord(nameId + 1, stamp, 0, 8);
                        i = (nameId / 2) + 1;
                        recordName = new StringBuffer().append(recordName).append(i).toString();
                    } else {
                        // With fewer than four pairs, a new pair is appended; len 4 gives slot
                        // IM3.
                        byte[] nameBytes = IM.playerName.getBytes();
                        rs.addRecord(nameBytes, 0, nameBytes.length);
                        byte[] stamp = new byte[8];
                        writeLong(stamp, 0, System.currentTimeMillis());
                        rs.addRecord(stamp, 0, 8);
                        i = (len / 2) + 1;
                        recordName = new StringBuffer().append(recordName).append(i).toString();
                    }
                } else {
                    // A name already in the index keeps its slot: a name at id 3 gives IM2.
                    i = (userRec / 2) + 1;
                    recordName = new StringBuffer().append(recordName).append(i).toString();
                }
                rs.closeRecordStore();
            } catch (Exception e3) {
                // If opening failed, rs is still null, and the inner catch absorbs that close.
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                return;
            }
            try {
                try {
                    // Deleting first leaves the new store with only the record added below; a
                    // missing store throws, and that is ignored.
                    RecordStore.deleteRecordStore(recordName);
                } catch (Exception e) {
                }
                // Header: name, save time, play time, options, puzzle order, map state and counters
                byte[] header = new byte[262];
                byte[] nameBytes = IM.playerName.getBytes();
                System.arraycopy(nameBytes, 0, header, 0, nameBytes.length);
                // Names shorter than 8 bytes are padded with spaces (byte 32).
                for (i = nameBytes.length; i < 8; i++) {
                    header[i] = (byte) 32;
                }
                byte[] bytes = new byte[8];
                writeLong(bytes, 0, System.currentTimeMillis());
                System.arraycopy(bytes, 0, header, 8, 8);
                writeLong(bytes, 0, playTime);
                System.arraycopy(bytes, 0, header, 16, 8);
                header[24] = IM.options;
                System.arraycopy(shuffledOrder, 0, header, 25, 128);
                header[153] = (byte) savedCount;
                for (int j = 0; j < 6; j++) {
                    System.arraycopy(drawState[j], 0, header, (j * 17) + 154, 17);
                }
                bytes = new byte[4];
                writeInt(bytes, 0, LevelCanvas.ammo);
                System.arraycopy(bytes, 0, header, 256, 4);
                header[260] = LevelCanvas.hints;
                header[261] = LevelCanvas.shields;
                bytes = new byte[1024];
                int count = 0;
                // Each of the 30 levels writes its index, its pickup, block and enemy counts, and
                // then those bytes in that order. Levels never loaded write just four bytes with
                // zero counts.
                for (int j = 0; j < 30; j++) {
                    byte blockCount = 0;
                    byte enemyCount = 0;
                    byte pickupCount = 0;
                    if (pickupLeft[j] != null) {
                        pickupCount = (byte) pickupLeft[j].length;
                    }
                    if (blockSlots[j] != null) {
                        blockCount = (byte) blockSlots[j].length;
                    }
                    if (enemyHealth[j] != null) {
                        enemyCount = (byte) enemyHealth[j].length;
                    }
                    bytes[count++] = (byte) j;
                    bytes[count++] = pickupCount;
                    bytes[count++] = blockCount;
                    bytes[count++] = enemyCount;
                    for (int k = 0; k < pickupCount; k++) {
                        bytes[count++] = pickupLeft[j][k];
                    }
                    for (int k = 0; k < blockCount; k++) {
                        bytes[count++] = blockSlots[j][k];
                    }
                    for (int k = 0; k < enemyCount; k++) {
                        bytes[count++] = enemyHealth[j][k];
                    }
                }
                // The record is the header followed by count bytes; with all 30 levels never
                // loaded it is 262 + 120 = 382 bytes.
                byte[] outRecord = new byte[(header.length + count)];
                System.arraycopy(header, 0, outRecord, 0, header.length);
                System.arraycopy(bytes, 0, outRecord, header.length, count);
                rs = RecordStore.openRecordStore(recordName, true);
                try {
                    rs.addRecord(outRecord, 0, outRecord.length);
                } finally {
                    rs.closeRecordStore();
                }
                // After a save, the menu shows string 24 for 2 s through paint's check on
                // messageUntil.
                this.messageUntil = System.currentTimeMillis() + 2000;
            } catch (Exception e2) {
            }
        }
    }
}
