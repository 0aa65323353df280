/*
 * Animates and draws sprites cut from a shared sheet image, and draws scrolling tile maps, using
 * the Nokia DirectGraphics extension for horizontally flipped drawing. packFrameData packs each
 * frame's geometry into two ints, and setFrame unpacks the current one whenever the sequence
 * moves. paint then clips to that frame and draws the whole sheet shifted so only the frame shows.
 * Tile maps share an int view array: clampPosition keeps its scroll offset inside the map, and
 * drawTileMap reads it to draw only the tiles in view. Collision checks compare rectangles built
 * from position, frame offsets and frame size.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    protected boolean visible = true;
    
   
    /**
     * setSequence shows entry 0 at once, so frameData must already be assigned before it runs, as
     * it is here.
     */
    protected Sprite(int imageWidth, Image image, byte[] sequence, int[][] frameData, int x, int y) {
        this.imageWidth = imageWidth;
        this.image = image;
        this.frameData = frameData;
        this.x = x;
        this.y = y;
        frameIndex = 0;
        setSequence(sequence);
    }
	
	   /**
	    * The result feeds setFrame: [0] holds originX in the top 16 bits and originY in the low 16;
	    * [1] holds frameWidth, frameHeight, offsetX, offsetY as four bytes from the top.
	    */
	   protected static int[] packFrameData(int originX, int originY, int frameWidth, int frameHeight, int offsetX, int offsetY) {
        int[] frameData = new int[2];
        int data = 0;
        data = insertBits(data, 0, 16, originX);
        data = insertBits(data, 16, 16, originY);
        frameData[0] = data;
        data = 0;
        data = insertBits(data, 0, 8, frameWidth);
        data = insertBits(data, 8, 8, frameHeight);
        data = insertBits(data, 16, 8, offsetX);
        data = insertBits(data, 24, 8, offsetY);
        frameData[1] = data;
        return frameData;
    }

    // Bit fields are counted from the most significant bit.
    protected static int extractBits(int data, int start, int length, boolean signed) {
        // The field is shifted down to the low bits and masked to length bits; for example, start
        // 16 and length 8 shift right by 8 and mask with 0xFF.
        int bits = data >> 32 - start - length & -1 >>> 32 - length;
        // Signed fields use sign and magnitude, not two's complement: the field's top bit is the
        // sign, so an 8-bit 0x85 reads as -5.
        if (signed && (data & 1 << 32 - start - 1) != 0) {
            bits = (bits & ~(1 << length - 1)) * -1;
        }
        return bits;
    }

    /**
     * Writes the magnitude of bits into the field and, for a negative value, sets the field's top
     * bit, matching extractBits; a signed magnitude must stay below 2 to the power length-1 or it
     * is read back with the wrong sign.
     */
    protected static int insertBits(int num, int start, int length, int bits) {
        int sign = 0;
        if (bits < 0) {
            sign = 1 << 32 - start - 1;
            bits *= -1;
        }
        // The two masks on num keep its bits above and below the field, and the masked value is
        // shifted into the field's place.
        return sign | -1 << 32 - start & num | (bits & -1 >>> 32 - length) << 32 - start - length | -1 >>> start + length & num;
    }

    protected void setSequence(byte[] sequence) {
        // The copy keeps later changes to the caller's array from altering the animation.
        this.sequence = new byte[sequence.length];
        System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
        setFrame((byte) 0);
    }

    protected void prevFrame() {
        setFrame((byte) (frameIndex - 1));
    }

    protected void nextFrame() {
        setFrame((byte) (frameIndex + 1));
    }

    protected void reset() {
        mirrored = false;
        nextFrame();
    }

    protected synchronized void setFrame(byte index) {
        // Negative indexes, such as prevFrame from entry 0, wrap round by adding the length.
        for (; index < 0; index += sequence.length) {
        }
        // nextFrame from the last entry gives an index equal to the length, and length % length
        // wraps it to 0.
        if (index >= sequence.length) {
            index = (byte) (sequence.length % index);
        }
        this.frameIndex = index;
        int frame = sequence[index];
        // Negative sequence entries refer to a horizontally mirrored frame
        if (frame < 0) {
            mirrored = true;
            frame = -sequence[frameIndex] - 1;
        }
        // Width and height are read unsigned, offsets and origins as sign and magnitude, following
        // the layout packFrameData writes.
        this.frameWidth = extractBits(frameData[frame][1], 0, 8, false);
        this.frameHeight = extractBits(frameData[frame][1], 8, 8, false);
        this.offsetX = extractBits(frameData[frame][1], 16, 8, true);
        this.offsetY = extractBits(frameData[frame][1], 24, 8, true);
        this.originX = extractBits(frameData[frame][0], 0, 16, true);
        this.originY = extractBits(frameData[frame][0], 16, 16, true);
    }

    protected void paint(Graphics graphics, int x, int y) {        
        // A hidden sprite draws nothing, but its frame and position can still change.
        if (!visible) {
            return;
        }
        // When mirrored, offsetX counts from the right edge of an imageWidth-wide box, so the
        // frame is drawn flipped within the sprite's own width.
        if (mirrored) {
            graphics.setClip(1 + this.x + imageWidth - offsetX - frameWidth + x - 1, this.y + offsetY + y, frameWidth - 1, frameHeight);
            graphics.clipRect(1 + this.x + imageWidth - offsetX - frameWidth + x - 1, this.y + offsetY + y, frameWidth - 1, frameHeight);
            DirectUtils.getDirectGraphics(graphics).drawImage(image, this.x + imageWidth - offsetX  + originX  + x - 1, this.y + offsetY - originY  + y, 
                    Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        } else {            
            // The clip shows only the frame rectangle, and the sheet is drawn shifted back by
            // originX and originY so the frame's source area lands inside it.
            graphics.setClip(this.x + offsetX + x, this.y + offsetY + y, frameWidth, frameHeight);
            graphics.drawImage(image, this.x + offsetX - originX  +  x,this.y + offsetY - originY   + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image image;
    /**
     * Frame numbers in play order; a negative entry n plays frame -n-1 mirrored.
     */
    private byte[] sequence;
    /**
     * Each entry is an int pair as built by packFrameData, indexed by sequence values.
     */
    private int[][] frameData;
    protected byte frameIndex;
    private int imageWidth;
    protected int x;
    protected int y;
    private int offsetX;
    private int offsetY;
    private int originX;
    private int originY;
    protected int frameWidth;
    protected int frameHeight;
    private static boolean hasDirectGraphics = true;

    protected boolean mirrored = false;

      /**
       * Draws the width by height area at sourceX, sourceY of image to x, y; when mirrored, the
       * sheet is flipped and right-anchored so that area appears reversed in place.
       */
      protected static void drawClipped(Graphics graphics, Image image, boolean mirrored, int sourceX, int sourceY, int width, int height, int x, int y) {
        if(mirrored) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
            DirectUtils.getDirectGraphics(graphics).drawImage(image, width + sourceX + x - 1, -sourceY + y, Graphics.RIGHT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        }
        else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, -sourceX + x, -sourceY + y, Graphics.LEFT | Graphics.TOP);
        }
    } 
    
    
    // view: [0..1] scroll offset, [2..3] tile size, [6..7] visible size, optional [8] extra height
    protected static void clampPosition(int dx, int dy, byte[][] map, int[] view) {
        int extraHeight = 0;
        int columns = map[0].length;
        int rows = map.length;
        if(view.length > 8) {
            extraHeight += view[8];
        }

        int newX = view[0] + dx;
        int newY = view[1] + dy;
        // The scroll offset is kept at or below 0 and never lets the map's far edge pass the
        // visible edge: 20 columns of 16 pixels with 240 visible clamp view[0] to between -80 and
        // 0.
        if(newX > 0) {
            view[0] = 0;
        }
        else if(columns * view[2] + newX - view[6] < 0) {
            view[0] = view[6] - columns * view[2];
        }
        else {
            view[0] = newX;
        }

        // Vertical clamping works the same way, with extraHeight added to the map height.
        if(newY > 0) {
            view[1] = 0;
        }
        else if(rows * view[3] + extraHeight + newY - view[7] < 0) {
            view[1] = view[7] - rows * view[3] - extraHeight;
        }
        else {
            view[1] = newY;
        }
    }

    // view: [0..1] scroll offset, [2..3] tile size, [4..5] screen origin, [6..7] visible size
    protected static void drawTileMap(Graphics graphics, Image tiles, byte[][] map, int[] view) {
        int columns = map[0].length;
        int rows = map.length;
        // This relies on offsets already clamped by clampPosition, so the first row and column are
        // never negative; the extra 2 rows and columns cover partly visible tiles, and the ends
        // are cut to the map size.
        int firstRow = -view[1] / view[3];
        int firstColumn = -view[0] / view[2];
        int lastRow = 2 + firstRow + view[7] / view[3];
        int lastColumn = 2 + firstColumn + view[6] / view[2];
        int endRow;
        int endColumn;
        if(lastRow > rows) {
            endRow = rows;
        }
        else {
            endRow = lastRow;
        }

        if(lastColumn > columns) {
            endColumn = columns;
        }
        else {
            endColumn = lastColumn;
        }

        int tilesWidth = tiles.getWidth();
        // Tiles are numbered from 1 across the sheet row by row; 0 means empty, and numbers beyond
        // what the sheet holds are skipped.
        int tileCount = tilesWidth / view[2] * tiles.getHeight() / view[3];
        for(int row = firstRow; row < endRow; row++) {
            for(int column = firstColumn; column < endColumn; column++) {
                byte tile = map[row][column];
                if(tile != 0 && tile <= tileCount) {
                    int tileX = view[4] + view[0] + column * view[2];
                    int tileY = view[5] + view[1] + row * view[3];
                    int clipX = tileX < view[4] ? view[4] : tileX;
                    int clipY = tileY < view[5] ? view[5] : tileY;
                    int clipWidth = clipX + view[2] > view[4] + view[6] ? view[4] + view[6] - clipX : view[2];
                    int clipHeight = clipY + view[3] > view[5] + view[7] ? view[5] + view[7] - clipY : view[3];
                    int tilesPerRow = tilesWidth / view[2];
                    // The clip starts as the whole tile, then clipRect narrows it to the part
                    // inside the screen area given by view[4..7].
                    graphics.setClip(tileX, tileY, clipWidth, clipHeight);
                    graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
                    // Negative tile numbers are drawn mirrored
                    if(tile < 0) {
                        byte source = (byte) (tile * -1 - 1);
                        // On the flipped sheet, source column c appears at column tilesPerRow-1-c,
                        // hence the reversed column count.
                        DirectUtils.getDirectGraphics(graphics).drawImage(tiles, tileX - (tilesPerRow - 1 - source % tilesPerRow) * view[2], tileY - source / tilesPerRow * view[3], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    else {
                        byte source = (byte) (tile - 1);
                        // With a 64-pixel-wide sheet of 16-pixel tiles, tilesPerRow is 4 and tile
                        // 6 gives source 5, which is column 1 of row 1, so the sheet is drawn 16
                        // pixels left of and above the tile.
                        graphics.drawImage(tiles, tileX - source % tilesPerRow * view[2], tileY - source / tilesPerRow * view[3], Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    protected final boolean collidesWith(Sprite other) {
        // This sprite's rectangle includes its offsets, but the other's uses its raw position and
        // frame size.
        return this.intersects(other.x, other.y, other.frameWidth, other.frameHeight);
    }
    
    /**
     * Moves relative to the current position, unlike setPosition, which sets it outright.
     */
    protected void move(int x, int y) {
        this.x += x;
        this.y += y;
    }

    protected final boolean intersects(int otherX, int otherY, int otherWidth, int otherHeight) {
        // The other rectangle is trimmed by 5 pixels at top and bottom, so a vertical overlap must
        // be deeper than a horizontal one to count.
        otherHeight -= 10;
        otherY += 5;
        return this.x + this.offsetX + this.frameWidth > otherX && this.x + this.offsetX < otherX + otherWidth
                && this.y + this.offsetY + this.frameHeight > otherY && this.y + this.offsetY < otherY + otherHeight;
    }

    protected void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
