// scrolling map made of 176x176 cells, each an 8x8 grid of 22x22 tiles;
// draws the cells around the camera and the objects placed in them
public class TileMap {

    public static SpriteSheet tileSheet;

    /**
     * Each 64-byte block is one cell's 8x8 tile grid. Tile values of 0 or below are empty.
     */
    public static byte[] tileData = new byte[0x1000]; // 4096-byte grid array

    /**
     * Fixed at 64 entries, so mapWidth times mapHeight, after the rowShift packing, must fit
     * within 64.
     */
    public static byte[] tileIndex = new byte[8 << 3]; // cell -> block index, -1 if empty

    // first object index of each block, followed by the object count
    public static byte[] cellObjects = new byte[150];

    public static int dataStart;

    public static int rowShift;

    public static int mapWidth;

    public static int mapHeight;

    public static int tileColumns;

    public static int tileRows;
    public static int worldWidth;
    public static int worldHeight;

    public static int objectCount;

    public static byte[] visibleList = new byte[128];

    public static int camX;

    public static int camY;

    public static int drawnTiles;
    public static int visibleCount;

    // places object at a tile position

    public static final void placeObject(GameObject obj, int tx, int ty) {
        // Positions are fixed-point with 7 fraction bits. The 1408 offset equals 11 shl 7, the
        // center of a 22-pixel tile horizontally, and y is placed at the bottom edge of the tile.
        obj.x = (tx * 22 << 7) + 1408;
        obj.y = ty * 22 + 22 << 7;
        if (obj.params != null) {
            obj.params[0] = obj.x;
            obj.params[1] = obj.y;
        }
    }

    public static final void loadMap(int mapId) {
        short[] data = GameData.scriptData;
        GameScreen.collectGarbage();
        mapWidth = data[mapId];
        mapHeight = data[mapId + 1];
        // Rows are packed as a power of two; the cell id is ty shl rowShift plus tx.
        rowShift = GameScreen2.log2(mapWidth);

        short tileCount = data[mapId + 4];
        objectCount = data[mapId + 5];
        tileColumns = mapWidth << 3;
        tileRows = mapHeight << 3;
        worldWidth = 176 * mapWidth << 7;
        worldHeight = 176 * mapHeight << 7;

        // Every cell is marked empty (-1) before the listed cells fill in their block numbers.
        for (int i = 0; i < 0x40; i++)
            tileIndex[i] = (byte) 0xff;

        int offset = mapId + 6;
        int loadedCount = 0;

        while (loadedCount < tileCount) {
            short type = data[offset];
            tileIndex[type] = (byte) loadedCount;
            cellObjects[loadedCount] = (byte) data[offset + 2];
            loadedCount++;
            offset += 3;
        }
        cellObjects[loadedCount] = (byte) objectCount;

        // Masked because a byte length above 32767 is stored as a negative short.
        int startOffset = data[offset + 1] & 0xFFFF;

        GameData.loadChunk(data[offset]);
        GameData.readBytesRange(tileData, 0, startOffset);
        GameData.closeResource();
        offset += 2;
        dataStart = offset;
        // Must run after tileData is read but before any objects are allocated, since it clears
        // every slot and the draw order.
        SpritePool.resetAll();

        int count = 0;
        while (count < objectCount) {
            // This relies on resetAll having just run, so the slots come out as 0, 1, 2, and so
            // on, matching the object ranges in cellObjects.
            GameObject obj = SpritePool.allocObject();
            short tx = data[offset + 1];
            short ty = data[offset + 2];
            obj.scriptBase = data[offset] & 0xFFFF;
            obj.setPcAndRun(0, obj);
            obj.setPcAndRun(1, obj);
            obj.update();
            placeObject(obj, tx, ty);
            if (obj.params != null) {
                // Bounds cover one 8-column band widened by 8 on each side and clamped to the map.
                // For example, tx 13 gives 0 to 16.
                int band = tx & ~7;
                int left = band - 8;
                int right = left + 24;
                obj.params[4] = Math.max(left, 0);
                obj.params[5] = Math.min(right, tileColumns);
            }
            count++;
            offset += 3;
        }
        // The map draws at this point in the draw order, after every object created so far.
        SpritePool.pushIndex(-127);
    }

    // clamps camera offset to 0 or the far edge of the map
    public static final void clampCamera() {
        if (camX < 0)
            camX = 0;
        else
            camX = Math.min((worldWidth) - (22 << 8) * 4, camX);

        if (camY < 0)
            camY = 0;
        else
            camY = Math.min((worldHeight) - (22 << 8) * 4, camY);
    }

    // draws the 5x2 cells around the camera, then the objects in them
    public static final void renderView() {
        drawnTiles = 0;
        visibleCount = 0;

        SpritePool.viewX = camX;
        SpritePool.viewY = camY;
        // camX and camY are fixed-point with 7 fraction bits; dividing by 176 gives the cell
        // index.
        int tx = (camX >> 7) / 176;
        int ty = (camY >> 7) / 176;
        GameData.graphics.setClip(0, 0, 176, 208);
        drawTile(tx - 2, ty);
        drawTile(tx - 1, ty);
        drawTile(tx, ty);
        drawTile(tx + 1, ty);
        drawTile(tx + 2, ty);
        drawTile(tx - 2, ty + 1);
        drawTile(tx - 1, ty + 1);
        drawTile(tx, ty + 1);
        drawTile(tx + 1, ty + 1);
        drawTile(tx + 2, ty + 1);
        drawList();
        GameData.graphics.setClip(0, 0, 176, 208);
    }

    // updates and draws the visible objects collected by drawTile
    public static final void drawList() {
        int n = visibleCount;
        int idx = 0;
        while (n-- > 0) {
            // The mask reads ids 128 to 255 as unsigned rather than negative.
            int id = visibleList[idx++] & 255;
            GameObject obj = SpritePool.objects[id];
            if ((obj.flags & 1) != 0) {
                obj.execute(obj);
                obj.update();
                GameScreen2.updateEntity(obj);
                obj.draw();
            }
        }
    }

    // draws the on-screen tiles of one cell and queues its objects
    // returns the cell's block id, or -1 if out of range or empty

    public static final int drawTile(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight
        )
            return -1;

        byte cellId = tileIndex[(ty << rowShift) + tx];
        if (cellId < 0)
            return -1;

        // Screen position of the cell's top-left corner relative to the camera.
        int px = tx * 176 - (camX >> 7);
        int py = ty * 176 - (camY >> 7);

        int x1 = px, x2 = px + 176, y2 = py + 176;
        int i = cellId << 6;

        // Skips whole tile columns left of the screen and advances the start index to match. The
        // bottom and right ends are trimmed at 198, one tile past the 176-pixel width.
        while (x1 + 22 < 0) {
            x1 += 22;
            i++;
        }
        while (x2 > 198)
            x2 -= 22;
        // Skips tile rows above the screen, advancing 8 indices per row.
        while (py + 22 < 0) {
            py += 22;
            i += 8;
        }
        while (y2 > 198)
            y2 -= 22;

        x1 = x1 + SpritePool.drawOffsetX;
        x2 = x2 + SpritePool.drawOffsetX;
        py = py + SpritePool.drawOffsetY;
        y2 = y2 + SpritePool.drawOffsetY;

        for (; py < y2; py += 22, i += 8) {
            int off = i;
            for (int x = x1; x < x2; x += 22, off++) {
                byte tile = tileData[off];
                if (tile <= 0)
                    continue;
                // Stored tile values are 1-based. Tile n is read from an 8-column sheet at column
                // n and 7, row n shr 3.
                tile--;
                GameData.graphics.setClip(0, 0, 176, 208);
                // Clipping to a single tile lets the whole sheet be drawn with only that tile
                // visible.
                GameData.graphics.clipRect(x, py, 22, 22);
                GameData.graphics.drawImage(tileSheet.image, x - (tile & 7) * 22,
                        py - (tile >> 3) * 22, 0);
                drawnTiles++;
            }
        }
        GameData.graphics.setClip(0, 0, 176, 208);

        int offs = cellObjects[cellId];
        // This relies on cellObjects[cellId + 1] being the start of the next block, or the total
        // count for the last block.
        int max = cellObjects[cellId + 1];
        while (offs < max) {
            visibleList[visibleCount++] = (byte) offs++;
        }
        return cellId;
    }


    public static final int tileAt(int tx, int ty) {
        if (tx < 0 || tx >= tileColumns || ty < 0 || ty >= tileRows)
            return 0;

        byte cell = tileIndex[((ty >> 3) << rowShift) + (tx >> 3)];
        if (cell < 0)
            return 0;

        // 64 bytes per block; the index is the row within the cell times 8, plus the column.
        return tileData[(cell << 6) + ((ty & 7) << 3) + (tx & 7)];
    }
}
