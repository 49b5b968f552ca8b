// base of the game objects: a fixed pool of 128 objects and the order
// in which they are drawn
public abstract class SpritePool extends GameData {

    // draw offsets added to the map tile positions
    public static int drawOffsetX = 0;
    public static int drawOffsetY;

    public int x;
    public int y;
    // bit 0 = visible, bit 5 = slot in use, top byte = layer
    public int flags;

    /**
     * All 128 objects are built once in the static block below, so slots are reused and never
     * null.
     */
    public static GameObject[] objects = new GameObject[128];
    /**
     * One past the highest slot ever handed out; scans over live objects stop here instead of at
     * 128.
     */
    public static int liveCount = 0;

    // 1-based object slot numbers in draw order, read unsigned (slot 128 is stored as -128);
    // -127 marks the map
    public static byte[] order = new byte[128];


    /**
     * Entries of order at or after this index are ignored by updateAll.
     */
    public static int orderLength = 0;

    /**
     * Holds the 1-based slot number, so 0 can mean an empty draw entry.
     */
    public static int lastSlot = 0;

    // camera position at the last map draw
    public static int viewX = 0;
    public static int viewY = 0;

    public SpriteSheet sheet;

    static {
        for (int i = 0; i < 128; i++)
            objects[i] = new GameObject();
    }

    // clears camera position
    public static final void resetView() {
        viewY = 0;
        viewX = 0;
    }

    // grabs a free slot, preps it with a name, puts it at (x,y)
    public static final GameObject createObject(String name, int x, int y) {
        // Can return null when all 128 slots are in use; the calls below would then throw.
        GameObject obj = allocObject();
        // Must follow allocObject, since it pushes the lastSlot that allocObject just set.
        pushDepth();
        obj.setScript(name);
        obj.setPcAndRun(0, obj);
        obj.params = new int[8];
        obj.x = x;
        obj.y = y;
        obj.params[0] = x;
        obj.params[1] = y;
        return obj;
    }

    // pulls a free slot from the pool (no in-use flag = available)
    public static final GameObject allocObject() {
        int i;
        // A slot is free when bit 5 of its flags is clear.
        for (i = 0; i < 128 && (objects[i].flags & 0x20) != 0; i++) {
        }
        if (i == 128)
            return null;
        GameObject obj = objects[i];
        obj.reset();
        obj.flags |= 0x20;
        obj.params = null;
        lastSlot = i + 1;
        // liveCount grows only when the first gap is at the current end, so freed slots below it
        // are reused first.
        if (i == liveCount)
            liveCount++;
        return obj;
    }

    // collects objects of the first liveCount slots whose layer (top byte of flags)
    // lies in [minLayer, maxLayer]; with a null array it only counts them
    public static final int collectObjects(GameObject[] out, int minLayer, int maxLayer) {
        int count = 0;
        for (int i = 0; i < liveCount; i++) {
            GameObject obj = objects[i];
            int layer = obj.flags >>> 24;
            if (layer >= minLayer && layer <= maxLayer) {
                if (out == null) {
                    count++;
                } else {
                    // When the array fills up, the count so far is returned and further matches
                    // are dropped.
                    if (count >= out.length)
                        return count;
                    out[count++] = obj;
                }
            }
        }
        return count;
    }

    // resets all slots + camera and empties the draw order
    public static final void resetAll() {
        for (int i = 0; i < 128; i++)
            objects[i].reset();
        resetView();
        GameScreen.collectGarbage();
        // Entries are not zeroed; only the length is reset, so stale bytes past it are never read.
        orderLength = 0;
    }

    // appends an entry to the draw order
    public static final void pushIndex(int id) {
        order[orderLength++] = (byte) id;
    }

    // puts the last allocated slot in the first cleared entry of the draw order, or appends it
    public static final void pushDepth() {
        int i = 0;
        while (i < orderLength && order[i] != 0)
            i++;
        order[i] = (byte) lastSlot;
        if (i == orderLength)
            orderLength++;
    }

    // clears obj's entry in the draw order; removing the last entry
    // also trims the emptied entries before it
    public static final void remove(GameObject obj) {
        int n = orderLength - 1;
        // The draw order holds 1-based slot numbers, hence the -1; this assumes the order is not
        // empty.
        if (objects[(order[n] & 0xFF) - 1] != obj) {
            // The loop checks order[n - 1] down to order[0], passing over cleared entries and the map.
            for (int i = n; i > 0; i--) {
                if (order[i - 1] != 0 && order[i - 1] != -127 && objects[(order[i - 1] & 0xFF) - 1] == obj) {
                    order[i - 1] = 0;
                    break;
                }
            }
        } else {
            order[n--] = 0;
            // Trailing zeros are trimmed so orderLength always ends on a live entry. For example,
            // [3,0,0,5] with 5 removed becomes length 1.
            while (n >= 0 && order[n] == 0)
                n--;
            orderLength = n + 1;
        }
    }

    // walks the draw order, updating and drawing each visible object;
    // the map marker draws the tile map
    public static final void updateAll() {
        for (int i = 0; i < orderLength; i++) {
            byte ptr = order[i];
            if (ptr == 0)
                continue;
            // Other bytes are objects, 0 is a cleared entry, and -127 is the map marker pushed
            // by loadMap.
            if (ptr != -127) {
                GameObject obj = objects[(ptr & 0xFF) - 1];
                if ((obj.flags & 1) != 0) {
                    obj.execute(obj);
                    obj.update();
                    GameScreen2.updateEntity(obj);
                    obj.draw();
                }
            } else {
                TileMap.renderView();
            }
        }
        // Drawing code narrows the clip, so it is restored to the full 176x208 play area
        // afterwards.
        GameScreen2.graphics.setClip(0, 0, 176, 208);
    }
}
