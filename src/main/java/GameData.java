/*
 * Runs a bytecode interpreter over a table of 16-bit script words loaded from a resource, and
 * provides little-endian stream readers and a 16-slot sound cache. loadData must run before
 * anything else, because it fills scriptData, nameTable and idTable, which lookupIndex, findIndex,
 * readHeader and execute all index. Each instance holds a scriptBase (the start of an entry-point
 * table) and a pc. setPcAndRun picks an entry point, and execute then decodes words until an
 * opcode returns. The static buffer, currentImage, variables, graphics and sound slots are shared
 * by every instance, including nested interpreters started by opcode 4.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameData {

    /**
     * Index in scriptData of a table of entry-point words, where entry n holds the pc for entry
     * point n, as used by setPcAndRun and goto.
     */
    public int scriptBase;
    /**
     * Index of the current instruction word. execute returns at once for values below 1, so 0
     * (from setScript) and -1 (from opcode 19 sub 1) leave the script idle.
     */
    public int pc;

    /**
     * Shared destination of readHeader, so each unpacked block overwrites the previous one.
     */
    public static byte[] buffer = new byte[256];
    public static int currentLength = 0;
    /**
     * Sheet most recently loaded by opcode 1. The later sub-ops of opcode 1 act on it.
     */
    public static SpriteSheet currentImage;

    public static Graphics graphics;
    public static DirectGraphics directGraphics;

    public static short[] scriptData;
    public static int dataSize;
    public static byte[][] nameTable;
    public static short[] idTable;

    public static InputStream resourceStream;
    /**
     * Script registers, written by opcode 15 and read by the jump table of opcode 20.
     */
    public static final short[] variables = new short[16];
    /**
     * Single interpreter shared by both runScript overloads, so each call overwrites its
     * scriptBase and pc.
     */
    public static GameData instance = new GameData();

    /**
     * Slot word of the music last started by opcode 25 sub 2. It is reset to -1 by stop-all, so
     * the next request plays even if it names the same music.
     */
    public static int lastSound = -1;
    public static Sound[] sounds = new Sound[16];

    /** Finds the entry among the 256 following scriptBase that holds the value. */
    public final int findIndex(int value) {
        int index;
        // Linear scan of the entry table. For example, if scriptData[scriptBase + 3] equals value,
        // the result is 3.
        for (index = 0; index < 256 && scriptData[this.scriptBase + index] != value; index++) {
        }
        if (index == 256) {
            GameScreen.shutdown();
            return -1;
        }
        return index;
    }

    /** Unpacks a length-prefixed block into the byte buffer; returns the offset after it. */
    public static final int readHeader(int offset) {
        // The low byte of the first word is the length. The block spans length + 2 + (length & 1)
        // bytes, so length 5 gives 8 bytes, copied as 4 words, and the offset advances by 4.
        currentLength = scriptData[offset] & 0x00FF;
        int size = currentLength + 2 + (currentLength & 1);
        int k = 0;
        while (k < size) {
            GameData.buffer[k] = (byte) (scriptData[offset] & 0x00FF);
            GameData.buffer[k + 1] = (byte) ((scriptData[offset] >> 8) & 0x00FF);
            k += 2;
            offset++;
        }
        // Zero-terminates the copy so TextRenderer.setTextBytes stops there. buffer[0] still holds
        // the length byte itself.
        GameData.buffer[k] = 0;
        return offset;
    }

    /** Skips a number of length-prefixed blocks and unpacks the next one. */
    public static final int skipBlocks(int offset, int count) {
        int i = count;
        while (i-- > 0) {
            currentLength = scriptData[offset] & 0x00FF;
            // Advances by the same word count readHeader would copy, so count 2 skips two blocks
            // and unpacks the third.
            offset += (currentLength + 2 + (currentLength & 1)) / 2;
        }
        return readHeader(offset);
    }

    /** Jumps to the given entry point and runs the script. */
    public final void setPcAndRun(int offset, GameObject obj) {
        this.pc = scriptData[this.scriptBase + offset];
        // Clears any pending wait so the script runs in this same call instead of counting down
        // first.
        if (obj != null) obj.delay = 0;
        execute(obj);
    }

    /** Main script bytecode interpreter. */
    public final void execute(GameObject obj) {
        if (this.pc < 1) return;
        // Each call during a wait consumes one tick of delay and returns without running.
        if (obj != null && obj.delay > 0) {
            obj.delay--;
            return;
        }
        while (true) {
            short word = scriptData[this.pc];
            int opcode = word & 0x00FF;
            int sub = (word >> 8) & 0x00FF;
            // Operands are read ahead. Each case moves pc past the operands it uses, and the
            // trailing pc++ then steps past the opcode word, so an opcode with one operand
            // advances 2 words in all.
            short p1 = scriptData[this.pc + 1];
            short p2 = scriptData[this.pc + 2];
            switch (opcode) {
            case 1:
                switch (sub) {
                case 0:
                    this.pc++;
                    currentImage = SpriteSheet.loadFrames(p1);
                    break;
                case 1:
                    this.pc++;
                    currentImage = SpriteSheet.loadImage(p1);
                    break;
                case 2:
                    currentImage = SpriteSheet.loadImage(p1);
                    currentImage.setTileSize(p2 & 0x00FF, p2 >> 8);
                    this.pc += 2;
                    break;
                case 3:
                    // Sub-ops 3 and 4 take no operands. They set SpriteSheet.firstFree to 0 or to
                    // allocCount.
                    SpriteSheet.firstFree = 0;
                    SpriteSheet.flushPending();
                    break;
                case 4:
                    SpriteSheet.firstFree = SpriteSheet.allocCount;
                    break;
                case 5:
                    SpriteSheet.getSheet(p1).draw(p2, scriptData[this.pc + 3], 0);
                    this.pc += 3;
                    break;
                case 6:
                    TileMap.tileSheet = currentImage;
                    TileMap.loadMap(p1);
                    this.pc++;
                    break;
                case 7:
                    SpriteSheet.pendingPool[p1] = currentImage;
                    this.pc++;
                    break;
                case 8:
                    currentImage.makeTiles();
                    break;
                case 9:
                    currentImage.usage = (currentImage.cols * currentImage.rows) / 2;
                    break;
                }
                // Only the load sub-ops 0 to 2 attach the sheet to the running object. With a null
                // object they just set currentImage.
                if (sub < 3 && obj != null) obj.sheet = currentImage;
                break;

            /* Object control */
            case 3:
                // Spawns a child whose script table is at p1 and runs the child's entry 0 at once,
                // with the child as its own object. Sub 1 also reads x and y words, scales them by
                // 2816 (2 becomes 5632) and runs entry 1. Sub 2 makes that offset relative to the
                // parent, mirrored when the parent faces left.
                this.pc++;
                if (sub < 3) {
                    GameObject child = SpritePool.allocObject();
                    SpritePool.pushDepth();
                    child.scriptBase = p1;
                    child.params = new int[8];
                    child.setPcAndRun(0, child);
                    if (sub > 0) {
                        int x, y;
                        // Pre-increments leave pc on the y word, so the trailing pc++ lands after
                        // it.
                        x = scriptData[++this.pc];
                        y = scriptData[++this.pc];
                        x *= 2816;
                        y *= 2816;
                        child.setPcAndRun(1, child);
                        if (sub == 2) {
                            if (obj.facingLeft) x = -x;
                            child.facingLeft = obj.facingLeft;
                            x += obj.x;
                            y += obj.y;
                        }
                        // The position is set only after entry 1 has run. params[0] and params[1]
                        // keep the spawn point.
                        child.x = x;
                        child.y = y;
                        child.params[0] = x;
                        child.params[1] = y;
                    }
                }
                break;

            /* sub-VM */
            case 4:
                this.pc++;
                GameData nested = new GameData();
                nested.scriptBase = p1;
                // The nested interpreter runs synchronously with no object and starts from the
                // first word of its table.
                nested.pc = scriptData[p1] & 0xFFFF;
                nested.execute(null);
                nested = null;
                break;

            /* set / clear object flag bits */
            case 5:
                // Opcodes 5 and 6 set or clear bit sub of flags. For example, sub 1 is the movement
                // flag (2), sub 2 the animation flag (4) and sub 4 the visible flag (0x10).
                obj.flags |= 1 << sub;
                break;
            case 6:
                obj.flags &= ~(1 << sub);
                break;

            case 8:
                // The low byte of packedState is the per-frame duration that GameObject.update
                // uses in animation mode 0.
                obj.packedState &= ~0xFF;
                obj.packedState |= sub;
                break;
            case 9:
                // Bits 16 to 23 of flags are the flags that draw passes on.
                obj.flags &= ~(0xFF << 16);
                obj.flags |= sub << 16;
                break;

            case 10:
                switch (sub) {
                case 0:
                    // Sub 0 toggles the facing, 1 faces left and 2 faces right. Other values
                    // change nothing.
                    obj.facingLeft = !obj.facingLeft;
                    break;
                case 1:
                    obj.facingLeft = true;
                    break;
                case 2:
                    obj.facingLeft = false;
                    break;
                }
                break;

            case 11:
                // Puts the animation mode in the high half of frameInfo and the table address (p1)
                // in the low half. Clearing bits 16 to 31 of packedState zeroes step and remaining
                // ticks, so the next update starts at step 1.
                obj.frameInfo = sub << 16;
                if (sub < 2) {
                    obj.frameInfo |= p1;
                    obj.packedState &= 0x00FFFF;
                    this.pc++;
                } else {
                    // Modes of 2 and above take no operand and stop the animation by clearing flag
                    // 4.
                    obj.flags &= ~4;
                }
                break;

            case 12:
                // Waits without consuming an operand. Sub 3 sets delay 2, so the next two calls
                // only count down and the third resumes at the following word.
                obj.delay = sub - 1;
                this.pc++;
                return;

            case 13:
                this.pc++;
                // The params array is created on first write. A non-null array also makes goto set
                // the 0x80 flag.
                if (obj.params == null) obj.params = new int[8];
                obj.params[sub] = p1;
                break;

            case 14:
                this.pc++;
                switch (sub) {
                case 0:
                    // Sub 0 replaces bits 24 to 31 of flags with p1. Subs 1 to 4 set the velocity
                    // and acceleration that update applies while flag 2 is set.
                    obj.flags &= 0xFFFFFF;
                    obj.flags |= p1 << 24;
                    break;
                case 1:
                    obj.velX = p1;
                    break;
                case 2:
                    obj.velY = p1;
                    break;
                case 3:
                    obj.accelX = p1;
                    break;
                case 4:
                    obj.accelY = p1;
                    break;
                }
                break;

            case 15:
                this.pc++;
                variables[sub] = p1;
                break;

            /* goto */
            case 17:
                int index;
                // A sub of 255 means the index is found by searching the entry table for the extra
                // operand p1, through findIndex.
                if (sub < 255) {
                    index = sub;
                } else {
                    index = findIndex(p1);
                    this.pc++;
                }
                // The minus one offsets the loop's pc++. The index is recorded in bits 8 to 15 of
                // flags, the field setAction compares.
                this.pc = scriptData[this.scriptBase + index] - 1;
                obj.flags &= ~0xFF00;
                obj.flags |= index << 8;
                if (obj.params != null) obj.flags |= 0x80;
                break;

            case 18:
                // Absolute jump. The minus one offsets the loop's pc++.
                this.pc = p1 - 1;
                break;

            case 19:
                switch (sub) {
                // Sub 0 yields and resumes at the next word on the next call. Sub 1 halts for
                // good. Sub 2 frees and resets the object, leaving it with pc 0. Any other sub
                // returns without advancing, so the same word runs again.
                case 0:
                    this.pc++;
                    return;
                case 1:
                    this.pc = -1;
                    return;
                case 2:
                    SpritePool.remove(obj);
                    obj.reset();
                    return;
                }
                return;

            /* jump table indexed by a variable */
            case 20:
                // The words after the opcode are jump targets chosen by variables[sub]. For
                // example, a value of 2 jumps to the address stored at scriptData[pc + 3].
                this.pc = scriptData[1 + (this.pc + variables[sub])] - 1;
                break;

            case 21:
                // pc advances by the count that the handler returns.
                this.pc = (this.pc + GameScreen2.emptyHandler(this, sub, p1, p2));
                break;

            case 22:
                // Red comes from sub, green from p1's low byte and blue from its high byte. For
                // example, p1 = 0x4020 gives green 0x20 and blue 0x40.
                graphics.setColor(sub & 0x00FF, p1 & 0x00FF, (p1 >> 8) & 0x00FF);
                this.pc++;
                break;

            case 23:
                switch (sub) {
                case 0:
                    graphics.fillRect(p1, p2, scriptData[this.pc + 3], scriptData[this.pc + 4]);
                    this.pc += 4;
                    break;
                case 1:
                    TextRenderer.drawText(p1, p2, scriptData[this.pc + 3], scriptData[this.pc + 4]);
                    this.pc += 4;
                    break;
                }
                break;

            case 24:
                this.pc++;
                switch (sub) {
                case 0:
                    TextRenderer.fontSecondary = SpriteSheet.getSheet(p1);
                    break;
                case 1:
                    TextRenderer.fontPrimary = SpriteSheet.getSheet(p1);
                    break;
                case 2:
                    // p1 addresses a length-prefixed block. It is unpacked into buffer, which the
                    // renderer then copies.
                    readHeader(p1);
                    TextRenderer.setTextBytes(GameData.buffer);
                    break;
                case 3:
                    TextRenderer.wobble = true;
                    // Subs 3 and 4 take no operand, so they undo the pc++ above.
                    this.pc--;
                    break;
                case 4:
                    TextRenderer.wobble = false;
                    this.pc--;
                    break;
                }
                break;

            case 25:
                switch (sub) {
                case 0:
                    loadSound(p1);
                    break;
                case 1:
                    playSoundId(p1, 1);
                    break;
                case 2:
                    // After loadSound, scriptData[p1] holds the slot. A repeated request for the
                    // current music is ignored, so it does not restart.
                    short sound = scriptData[p1];
                    if (sound != lastSound) {
                        stopAllSounds();
                        playSoundId(p1, 0);
                        lastSound = sound;
                    }
                    break;
                case 3:
                    stopAllSounds();
                    lastSound = -1;
                    // Stop-all has no operand, so the decrement cancels the shared pc++ that skips
                    // p1 for the other sub-ops.
                    this.pc--;
                    break;
                }
                this.pc++;
                break;

            default:
                // Unknown opcodes are treated as one word with no operands.
                break;
            }
            this.pc++;
        }
    }

    /** Runs the named script from its first entry point. */
    public static final void runScript(String name) {
        runScript(0, name);
    }

    /** Runs the named script from the given entry point. */
    public static final void runScript(int offset, String name) {
        instance.scriptBase = lookupIndex(name);
        instance.setPcAndRun(offset, null);
    }

    /** Selects the named script without running it. */
    public final void setScript(String name) {
        // With pc 0, execute does nothing until setPcAndRun or GameObject.setAction picks an entry
        // point.
        this.scriptBase = lookupIndex(name);
        this.pc = 0;
    }

    public static int lookupIndex(String name) {
        for (int i = 0; i < nameTable.length; i++) {
            byte[] entry = nameTable[i];
            int pos = 0;
            byte ch;
            // Only the low byte of each name character is compared against the zero-terminated
            // entry, up to the end of the name.
            while ((ch = entry[pos]) != 0 && pos < name.length() && ch == (byte) name.charAt(pos)) {
                pos++;
            }
            if (ch == 0 && pos == name.length()) {
                return idTable[i] & 0x00FFFF;
            }
        }
        // When no name matches, the result is 0.
        return 0;
    }

    /** Opens the numbered data resource. */
    public static final void loadChunk(int id) {
        // Builds names such as "/data/m.0" for id 0, the resource loadSound reads from.
        openResource(new StringBuffer().append("/data/m.").append(id).toString());
    }

    public static final void openResource(String name) {
        resourceStream = GameScreen2.midlet.getClass().getResourceAsStream(name);
    }

    public static final void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
            // Failures are ignored. The stream is dropped and collection is requested to free its
            // buffers.
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final void skipBytes(int count) {
        try {
            resourceStream.skip(count);
        } catch (Exception ex) {
        }
    }

    public static final int readUnsignedByte() {
        try {
            return resourceStream.read() & 0x00FF;
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Reads a little-endian 16-bit value. */
    public static final int readUnsignedShort() {
        try {
            // Low byte first: the bytes 0x34 then 0x12 give 0x1234.
            return (resourceStream.read() | (resourceStream.read() << 8));
        } catch (Exception ex) {
            return -1;
        }
    }

    public static final short readShort() {
        // Sign-extends, so the bytes 0xFF and 0xFF give -1.
        return (short) readUnsignedShort();
    }

    /** Reads a little-endian 32-bit value. */
    public static final int readInt() {
        try {
            // Four bytes, lowest first: 0x78, 0x56, 0x34, 0x12 give 0x12345678.
            return (resourceStream.read() | (resourceStream.read() << 8) | (resourceStream.read() << 16) | (resourceStream.read() << 24));
        } catch (Exception ex) {
            return -1;
        }
    }

    public static final void readBytes(byte[] data) {
        try {
            resourceStream.read(data);
        } catch (Exception ex) {
        }
    }

    public static final void readBytesRange(byte[] data, int offset, int length) {
        try {
            resourceStream.read(data, offset, length);
        } catch (Exception ex) {
        }
    }

    /** Loads the script table, name table and script words from /data/m.dat. */
    public static final void loadData() {
        openResource("/data/m.dat");
        try {
            // The header is four ints: a signature checked against a fixed value, the script word
            // count, the name count and one value that is skipped.
            if (readInt() != 0x43534C47) GameScreen.shutdown();
            int size = readInt();
            int names = readInt();
            readInt();
            // Rounds the word count up to even, for example 99 to 100.
            int padded = size + (size & 1);
            scriptData = new short[padded];
            nameTable = new byte[names][16];
            idTable = new short[names];
            // Total file bytes: a 16-byte header, then 18 per name (16 name bytes and a 2-byte
            // id), then 2 per word. Three names and 100 words give 16 + 54 + 200 = 270.
            dataSize = 16 + (names * 18) + (padded * 2);
            for (int k = 0; k < names; k++) {
                resourceStream.read(nameTable[k]);
                idTable[k] = (short) readUnsignedShort();
            }
            for (int k = 0; k < padded; k++) {
                int read = resourceStream.read();
                // Words are stored low byte first.
                scriptData[k] = (short) (read | (resourceStream.read() << 8));
            }
        } catch (Exception ex) {
        }
        // Runs even after an exception, which ends loading silently.
        closeResource();
    }

    /** Loads a sound into a free slot and records the slot in the script data. */
    public static final void loadSound(int index) {
        int slot;
        // Takes the first empty slot and does nothing when all 16 are used.
        for (slot = 0; slot < 16 && sounds[slot] != null; slot++) {
        }
        if (slot == 16) return;
        // The word at index is -1 until the sound is loaded. It then holds the slot, so each sound
        // loads only once.
        if (scriptData[index] != -1) return;
        scriptData[index] = (short) slot;
        // The next two words give the byte offset and the length of the sound data within resource
        // 0.
        short length = scriptData[index + 2];
        short offset = scriptData[index + 1];
        byte[] data = new byte[length];
        loadChunk(0);
        skipBytes(offset);
        readBytes(data);
        closeResource();
        try {
            // The slot number was stored before this point, so if construction throws, the word
            // names an empty slot and playClip skips it.
            sounds[slot] = new Sound(data, 1);
        } catch (Exception ex) {
        }
    }

    public static final void playSoundId(int id, int loops) {
        // id is the address of the script word that holds the slot. A value of -1 (not loaded) is
        // rejected by playClip.
        playClip(scriptData[id], loops);
    }

    /** Plays a loaded sound slot if sound is enabled. */
    public static final void playClip(int soundIndex, int loops) {
        // A zero in the first settings entry mutes all playback.
        if (GameScreen.settings[0] == 0) return;
        if (soundIndex < 0) return;
        if (sounds[soundIndex] != null) {
            try {
                sounds[soundIndex].play(loops);
            } catch (Exception ex) {
            }
            return;
        }
    }

    public static final void stopSound(int index) {
        try {
            // Empty slots throw here, and the exception is swallowed.
            sounds[index].stop();
        } catch (Exception ex) {
        }
    }

    public static final void stopAllSounds() {
        for (int i = 0; i < 16; i++) {
            stopSound(i);
        }
    }
}
