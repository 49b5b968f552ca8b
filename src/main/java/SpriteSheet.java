import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// images and sprite sheets held in a 64-slot pool; sprite frames are decoded
// into 16-bit ARGB pixels and drawn through DirectGraphics, plain images
// can be cut into tiles
public class SpriteSheet {

    public static int allocCount = 0;

    public int width;
    public int height;

    // resource index this slot was loaded from
    public int resourceId;

    private static final int findFreeSlot() {
        int i = 0;
        while (i < 64 && pool[i].resourceId > 0) {
            i++;
        }
        if (i == 64) {
            // With all 64 slots in use the game shuts down, but index 64 is still returned.
            GameScreen.shutdown();
        }
        allocCount++;
        return i;
    }

    public static final SpriteSheet loadImage(int idx) {
        // scriptData[idx] holds the pool slot (-1 if not loaded), scriptData[idx + 1] the image number
        if (GameData.scriptData[idx] == -1) {

            int slot = findFreeSlot();
            SpriteSheet s = pool[slot];

            // Stored before loading so later calls find the cached slot through getSheet.
            GameData.scriptData[idx] = (short) slot;

            short resourceId = GameData.scriptData[idx + 1];


            // load the image from the JAR
            try {
                s.image = Image.createImage("/data/m." + resourceId);
            } catch (Exception e) {
            }
            s.width = s.image.getWidth();
            s.height = s.image.getHeight();

            s.pixelData = null;
            s.tempImage = null;

            // Holds the type-table index rather than the image number, so the slot reads as in use
            // whenever idx is above 0.
            s.resourceId = idx;


            // track memory at 2 bytes per pixel
            memUsed += s.width * s.height * 2;
            return s;
        }
        // already loaded - return cached slot
        return getSheet(idx);
    }

    public static final short[] scratch = new short[0x100];

    // loads a shared palette into the scratch buffer
    // returns false if there is none (the sprite block then carries its own colors)
    private static final boolean loadPalette(int resId) {
        int idx = GameData.scriptData[resId];
        if (idx < 0)
            return false;
        GameData.loadChunk(0);
        GameData.skipBytes(idx);
        // The entry holds a byte length; it is halved to get the number of 16-bit colors.
        int payloadSize = GameData.scriptData[resId + 1] / 2;
        for (int i = 0; i < payloadSize; i++) {
            scratch[i] = GameData.readShort();
        }
        GameData.closeResource();
        return true;
    }

    // loads a sprite sheet - builds the frame table and maps pixel indices to colors

    public static final SpriteSheet loadFrames(int idx) {
        if (GameData.scriptData[idx] == -1) {
            int slot = findFreeSlot();
            SpriteSheet s = pool[slot];
            GameData.scriptData[idx] = (short) slot;
            s.resourceId = idx;
            s.pixelData = null;
            s.image = null;

            s.frames = null;
            s.frameOffsets = null;

            // read the shared palette into the scratch buffer, if any
            boolean hasSharedPalette = loadPalette(idx + 3);

            GameData.loadChunk(GameData.scriptData[idx + 1]);

            int paletteSize = GameData.readUnsignedShort();
            GameData.readUnsignedShort();
            int srcBase = GameData.readUnsignedShort();
            int srcEnd = GameData.readUnsignedShort();
            GameData.readUnsignedShort();
            // Each frame record is 8 bytes, so the span between the two offsets gives the frame
            // count.
            int totalFrames = (srcEnd - srcBase) / 8;

            if (hasSharedPalette) {
                // With a shared palette already in scratch, the block's own colors are skipped but
                // must still be read past.
                GameData.skipBytes(paletteSize * 2);
            } else {
                for (int i = 0; i < paletteSize; i++) {
                    scratch[i] = GameData.readShort();
                }
            }
            // Color index 0 is forced to 0, fully transparent in ARGB 4444.
            scratch[0] = 0;

            // step 1: build frame metadata
            s.frames = new byte[totalFrames][8];
            s.frameOffsets = new short[totalFrames];
            int pixOff = 0;
            for (int i = 0; i < totalFrames; i++) {
                GameData.readBytes(s.frames[i]);
                // Frame offsets are kept as unsigned 16-bit values, so the total pixel count must
                // stay within 65535.
                s.frameOffsets[i] = (short) (pixOff & 65535);

                int fw = s.frames[i][2] & 255;
                int fh = s.frames[i][3] & 255;
                pixOff += fw * fh;
            }

            // step 2: read pixel indices, map them through the scratch palette
            s.pixelData = new short[pixOff];
            for (int i = 0; i < pixOff; i++) {
                int ci = GameData.readUnsignedByte();
                s.pixelData[i] = scratch[ci];
            }
            GameData.closeResource();

            return s;
        }
        // already loaded - return slot from ref table
        return getSheet(idx);
    }

    // resolve type-table entry to pool slot
    public static final SpriteSheet getSheet(int typeId) {
        return pool[GameData.scriptData[typeId]];
    }

    // releases every pool slot from firstFree on

    public static final void flushPending() {
        for (int i = firstFree; i < 64; i++) {
            pool[i].freeInstance();
        }
        GameScreen.collectGarbage();
    }

    // does nothing
    public static final void freeSheet(int id) {
    }

    public final void freeInstance() {
        freeSheet(resourceId);
    }

    // sets up tiling: stores grid and tile dims

    public final void setTileSize(int w, int h) {
        this.cols = w;
        this.rows = h;
        // Integer division drops any leftover pixels at the right and bottom edges.
        this.tileW = width / this.cols;
        this.tileH = height / this.rows;
        this.tileCount = this.cols * this.rows;
    }

    // cuts the image into separate tile images, then frees it

    public final void makeTiles() {
        if (tiles != null)
            return;
        tiles = new Image[tileCount];
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Image tile = Image.createImage(tileW, tileH);
                Graphics tg = tile.getGraphics();
                tg.drawImage(image, -c * tileW, -r * tileH,
                        Graphics.TOP | Graphics.LEFT);
                tiles[idx++] = tile;
            }
        }
        // The source image is released, so later draws that use image fail on this sheet.
        image = null;
        GameScreen.collectGarbage();
    }

    public final void drawFrame(int frameIdx, int x, int y, boolean flipped,
                         int anchor) {
        byte[] fr = frames[frameIdx];
        int w = fr[2] & 255;
        int h = fr[3] & 255;
        // Byte 0 is the horizontal origin offset and is mirrored when the frame is flipped.
        int xOff = flipped ? fr[0] : -fr[0];
        // Anchor bits: 4 centers x, 1 right-aligns, 8 centers y, 2 bottom-aligns. Frame byte 1
        // shifts y in both of the y cases.
        if ((anchor & 4) != 0) {
            x -= w / 2 + xOff;
        } else if ((anchor & 1) != 0) {
            x -= w + xOff;
        }
        if ((anchor & 8) != 0) {
            y += fr[1] - h / 2;
        } else if ((anchor & 2) != 0) {
            y += fr[1] - h;
        }
        // Frames that lie entirely off the 176x208 area are skipped.
        if (x < 176 && x + w > 0 &&
                y < 208 && y + h > 0) {
            GameData.directGraphics.drawPixels(
                    pixelData,
                    true,
                    frameOffsets[frameIdx] & 65535,
                    w,
                    x, y,
                    w, h,
                    flipped ? DirectGraphics.FLIP_HORIZONTAL : 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    // draws grid tile idx of the image at (x, y)

    public final void drawTile(int idx, int x, int y) {
        GameData.graphics.setClip(x, y, tileW, tileH);
        // The grid is row-major: tile idx is at column idx % cols and row idx / cols.
        GameData.graphics.drawImage(image, x - idx % cols * tileW, y - idx / cols * tileH, 0);
    }

    public final void drawRegion(int x, int y, int regX, int regY, int panelW, int panelH) {
        GameData.graphics.setClip(x, y, panelW, panelH);
        GameData.graphics.drawImage(image, x - regX, y - regY, 0);
    }

    public final void drawAt(int x, int y) {
        GameData.graphics.setClip(0, 0, 176, 208);
        GameData.graphics.drawImage(image, x, y, 0);
    }

    public final void drawClipped(int x, int y, int regX, int regY, int panelW, int panelH, int anchor) {
        // Uses the same anchor bits as drawFrame, but without any frame origin offsets.
        if ((anchor & 1) != 0) {
            x -= panelW;
        } else if ((anchor & 4) != 0) {
            x -= panelW / 2;
        }
        if ((anchor & 2) != 0) {
            y -= panelH;
        } else if ((anchor & 8) != 0) {
            y -= panelH / 2;
        }
        if (x < 176 && x + panelW > 0 && y < 208 && y + panelH > 0) {
            drawRegion(x, y, regX, regY, panelW, panelH);
        }
    }


    public final void draw(int x, int y, int anchor) {

        drawClipped(x, y, 0, 0, width, height, anchor);
    }


    public int cols, rows;
    public int tileW, tileH, tileCount;

    public Image image;

    public int usage;

    public Image tempImage;

    // images cut by makeTiles
    public Image[] tiles;

    public short[] pixelData;
    public byte[][] frames;
    public short[] frameOffsets;

    public static SpriteSheet[] pool = new SpriteSheet[64];

    static {
        for (int i = 0; i < 64; i++) {
            pool[i] = new SpriteSheet();
        }
    }

    // first slot released by flushPending
    public static int firstFree;

    public static SpriteSheet[] pendingPool = new SpriteSheet[8];

    // approximate memory used by loaded images
    public static int memUsed;

    public static boolean ready = true;

}
