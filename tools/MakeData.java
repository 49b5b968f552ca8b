import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data file, src/main/resources/data/m.dat, and its resources m.N: the scripts
 * in the bytecode that GameData.execute runs, the texts, the map, and flat single-colour
 * placeholder images and frame sheets. Run from the project root: java tools/MakeData.java
 */
public class MakeData {

    static final File OUT = new File("src/main/resources/data");

    // script words; word 0 holds no script
    static final List<Integer> words = new ArrayList<>();
    /**
     * Maps a label name to the word index it marks; a repeated name keeps the last index.
     */
    static final Map<String, Integer> labels = new HashMap<>();
    /**
     * Maps each placeholder's word index to the label it must hold. These are filled once every
     * label exists, so references may point forward.
     */
    static final Map<Integer, String> fixups = new HashMap<>();
    /**
     * Exported names and their labels are parallel lists, kept in the order they go into m.dat.
     */
    static final List<String> names = new ArrayList<>();
    static final List<String> nameLabels = new ArrayList<>();
    /**
     * The last resource number handed out; ++resources gives 1 first, because m.0 is chunk0.
     */
    static int resources = 0;
    /**
     * These raw bytes become m.0; entries point into them by byte offset.
     */
    static final ByteArrayOutputStream chunk0 = new ByteArrayOutputStream();

    static void label(String name) {
        labels.put(name, words.size());
    }

    static void word(int value) {
        // Words are 16-bit: -1 is stored as 0xFFFF, and -1536 as 0xFA00.
        words.add(value & 0xFFFF);
    }

    static void ref(String name) {
        fixups.put(words.size(), name);
        words.add(0);
    }

    /** An instruction: the opcode in the low byte, the sub-operation in the high byte. */
    static void op(int opcode, int sub, Object... operands) {
        // op(19, 1) gives the word 0x0113; both the opcode and the sub must fit in a byte.
        word(opcode | sub << 8);
        for (Object o : operands) {
            if (o instanceof String) ref((String) o);
            else word((Integer) o);
        }
    }

    static void end() {
        op(19, 1);
    }

    static void named(String name, String label) {
        names.add(name);
        nameLabels.add(label);
    }

    /** Starts a script: its entry table, each entry the label of its code (null: the end). */
    static void script(String name, String... entries) {
        label(name);
        // A null entry points at the shared "end" code.
        for (String e : entries) ref(e == null ? "end" : e);
    }

    static int color(int argb4444) {
        // Each 4-bit channel n becomes n * 17, so 0xF48F gives 0xFF4488FF.
        int a = (argb4444 >> 12 & 15) * 17, r = (argb4444 >> 8 & 15) * 17;
        int g = (argb4444 >> 4 & 15) * 17, b = (argb4444 & 15) * 17;
        return a << 24 | r << 16 | g << 8 | b;
    }

    static BufferedImage image(int w, int h, int argb4444) {
        return tiles(1, 1, w, h, argb4444);
    }

    static int png(BufferedImage img) throws IOException {
        int n = ++resources;
        ImageIO.write(img, "png", new File(OUT, "m." + n));
        return n;
    }

    /** An image entry [-1, n] under the label. */
    static void imageEntry(String label, BufferedImage img) throws IOException {
        label(label);
        // -1 is stored as 0xFFFF; n is the number of the file m.n.
        word(-1);
        word(png(img));
    }

    /** A frame sheet entry [-1, n, 0, -1, 0]: count frames of w x h in one colour. */
    static void sheetEntry(String label, int count, int w, int h, int argb4444) throws IOException {
        // The file is seven little-endian header shorts, then count 8-byte frame records, then one
        // byte per pixel. For 46 icons of 9 x 8 that is 368 bytes of records and 3312 of pixels.
        int n = ++resources;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, 2);
        short16(out, 0);
        short16(out, 0);
        // This is the byte length of the frame records, 8 per frame.
        short16(out, count * 8);
        short16(out, 0);
        short16(out, 0);
        short16(out, argb4444);
        // w and h each go in one byte, so neither may exceed 255.
        for (int i = 0; i < count; i++) out.write(new byte[] { 0, 0, (byte) w, (byte) h, 0, 0, 0, 0 });
        // Every pixel byte is 1.
        for (int i = 0; i < count * w * h; i++) out.write(1);
        write("m." + n, out.toByteArray());
        label(label);
        word(-1);
        word(n);
        word(0);
        word(-1);
        word(0);
    }

    static void short16(ByteArrayOutputStream out, int v) {
        // Little-endian, low 16 bits only: 0x0113 writes 0x13, then 0x01.
        out.write(v & 0xFF);
        out.write(v >> 8 & 0xFF);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }

    /** A text track: lines packed two bytes a word, low byte first; "" ends a page. */
    static void track(String label, String... lines) {
        label(label);
        for (String line : lines) {
            int len = line.length();
            // A length byte, then the characters, then one or two zero bytes, so each line ends on
            // a zero and fills whole words. 11 characters take 14 bytes and 4 take 6. Characters
            // above 255 and lengths above 255 do not survive the byte casts.
            byte[] b = new byte[len + 2 + (len & 1)];
            b[0] = (byte) len;
            for (int i = 0; i < len; i++) b[i + 1] = (byte) line.charAt(i);
            for (int i = 0; i < b.length; i += 2) word((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
        }
        // An empty line is a single zero word; these two further zero words end the track.
        word(0);
        word(0);
    }

    /** An animation table in mode 1 that shows one frame. */
    static void anim(int frame) {
        // Only frames 0 to 7 get a table in main; any other frame fails at fixup with "no label".
        op(11, 1, "anim" + frame);
    }

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        word(0);
        // The shared "end" code is the single word 0x0113 at index 1.
        label("end");
        end();
        // anim0 to anim7 follow at words 2 to 17, two words each.
        for (int f = 0; f < 8; f++) {
            label("anim" + f);
            word(2 | f << 8);
            word(8);
        }

        // front end
        imageEntry("introImage", image(120, 60, 0xF48F));
        named("intro", "intro");
        script("intro", "introCode");
        label("introCode");
        op(1, 1, "introImage");
        op(1, 7, 0);
        end();

        // fonts: 26 letters and 35 other glyphs of 6x8 in two font rows; 46 icon frames
        BufferedImage font = new BufferedImage(12, 61 * 8, BufferedImage.TYPE_INT_ARGB);
        // Glyph g fills a 5 x 7 block at y = g * 8 in both 6-pixel columns, white on the left and
        // yellow on the right, leaving a clear row and column between glyphs.
        for (int g = 0; g < 61; g++)
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 5; x++) {
                    font.setRGB(x, g * 8 + y, color(0xFFFF));
                    font.setRGB(6 + x, g * 8 + y, color(0xFFF0));
                }
        imageEntry("fontImage", font);
        sheetEntry("iconSheet", 46, 9, 8, 0xFF80);
        named("init", "init");
        script("init", "initCode");
        label("initCode");
        op(1, 1, "fontImage");
        op(24, 0, "fontImage");
        op(1, 0, "iconSheet");
        op(24, 1, "iconSheet");
        end();

        imageEntry("titleImage", image(176, 208, 0xF236));
        label("music");
        word(-1);
        // The entry is [-1, offset, length]. The offset is chunk0's size before the music is
        // added, which is 0 here.
        word(chunk0.size());
        byte[] music = { 2, 74, 58, 64, 4, 0, 17, 0 };
        word(music.length);
        chunk0.write(music);
        named("title", "title");
        script("title", "titleCode");
        label("titleCode");
        op(1, 1, "titleImage");
        op(1, 7, 0);
        op(25, 0, "music");
        op(25, 2, "music");
        end();

        imageEntry("helpImage", image(176, 208, 0xF324));
        track("helpText", "HOW TO PLAY", "", "4 AND 6 WALK, 2 AND 8 CLIMB", "5 JUMPS UP, 1 AND 3 JUMP",
                "7 AND 9 THROW A FIREBALL", "", "COLLECT EVERY QUEST ITEM", "AND EVERY MARBLE, THEN",
                "FIND THE EXIT.", "");
        named("help", "help");
        script("help", "helpCode");
        label("helpCode");
        op(1, 1, "helpImage");
        op(1, 7, 0);
        op(15, 1, "helpText");
        end();

        imageEntry("endingImage", image(176, 208, 0xF263));
        imageEntry("endingTiles", image(44, 22, 0xFFD0));
        track("endingText", "WELL DONE!", "EVERY STAGE IS CLEAR.", "", "THANK YOU FOR PLAYING.", "");
        named("ending", "ending");
        script("ending", "endingCode");
        label("endingCode");
        op(1, 1, "endingImage");
        op(1, 7, 0);
        op(1, 2, "endingTiles", 2 | 1 << 8);
        op(1, 7, 1);
        op(15, 1, "endingText");
        end();

        imageEntry("dialogImage", image(154, 88, 0xF448));
        imageEntry("portraitA", image(44, 22, 0xFF99));
        imageEntry("portraitB", image(44, 22, 0xF9F9));
        named("dialog", "dialog");
        script("dialog", "dialogCode");
        label("dialogCode");
        op(1, 1, "dialogImage");
        op(1, 7, 2);
        op(1, 2, "portraitA", 2 | 1 << 8);
        op(1, 7, 3);
        op(1, 2, "portraitB", 2 | 1 << 8);
        op(1, 7, 4);
        end();

        // dialog texts and the tables that point at them, shared by every stage
        track("marbleText", "A MARBLE!", "");
        track("signText", "CLIMB THE LADDER WITH 2.", "");
        track("questText", "BRING ME THE QUEST ITEM", "AND THE MARBLE.", "", "TAKE THIS FOR THE ROAD.",
                "");
        track("finishText", "YOU HAVE FOUND THEM ALL!", "", "HERE IS YOUR REWARD.", "");
        named("bilye_texts", "bilyeTable");
        label("bilyeTable");
        // Eight entries, all pointing at the same marble text.
        for (int i = 0; i < 8; i++) ref("marbleText");
        label("exclamTable");
        ref("signText");
        label("questTable");
        ref("questText");
        ref("questText");
        label("finishTable");
        ref("finishText");
        ref("finishText");
        // Twelve stages, each with its own names, all pointing at the same tables.
        for (int s = 0; s < 12; s++) {
            named("exclam" + s, "exclamTable");
            named("quest_a" + s, "questTable");
            named("quest_b" + s, "questTable");
            named("finish_a" + s, "finishTable");
            named("finish_b" + s, "finishTable");
        }

        level();
        // the interpreter reads two operand words ahead of every instruction
        word(0);
        word(0);

        // References are filled only here, once every label is known; a missing label stops the
        // build.
        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            Integer at = labels.get(f.getValue());
            if (at == null) throw new IllegalStateException("no label " + f.getValue());
            words.set(f.getKey(), at);
        }
        write("m.0", chunk0.toByteArray());
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        // The header is four little-endian 32-bit values: the magic, the word count, the name
        // count and 0.
        int32(dat, 0x43534C47);
        int32(dat, words.size());
        int32(dat, names.size());
        int32(dat, 0);
        for (int i = 0; i < names.size(); i++) {
            byte[] entry = new byte[16];
            // Each name takes 16 zero-padded bytes; a name longer than 16 makes arraycopy throw.
            byte[] name = names.get(i).getBytes("US-ASCII");
            System.arraycopy(name, 0, entry, 0, name.length);
            dat.write(entry);
            // Each entry is the name plus the word index of its label, 18 bytes in all.
            short16(dat, labels.get(nameLabels.get(i)));
        }
        for (int w : words) short16(dat, w);
        // An odd word count gets one zero word so the words fill whole 32-bit units; the header
        // does not count this word.
        if ((words.size() & 1) != 0) short16(dat, 0);
        write("m.dat", dat.toByteArray());
        System.out.println(words.size() + " words, " + names.size() + " names, " + resources + " resources");
    }

    static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >>> 16);
    }

    /** A flat image cut into tiles of w x h, each tile one colour of the list (0: clear). */
    static BufferedImage tiles(int cols, int rows, int w, int h, int... colours) {
        // Tile t sits at column t % cols, row t / cols. Tiles without a colour, and colour 0, stay
        // clear; more colours than cols * rows make setRGB throw.
        BufferedImage img = new BufferedImage(cols * w, rows * h, BufferedImage.TYPE_INT_ARGB);
        for (int t = 0; t < colours.length; t++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) img.setRGB(t % cols * w + x, t / cols * h + y, color(colours[t]));
        return img;
    }

    /** A pickup, switch, door, marble, sign or quest giver: entry 2 is what touching it does. */
    static void thing(String name, int type, int w, int h, int argb4444, String entry2) throws IOException {
        // Two frames. Entry 1 points at the end code, as entry 2 does when entry2 is null.
        sheetEntry(name + "Sheet", 2, w, h, argb4444);
        script(name, name + "0", null, entry2);
        label(name + "0");
        op(14, 0, type);
        op(1, 0, name + "Sheet");
        anim(0);
        end();
    }

    /** An enemy of type 8 (chase), 9 (patrol), 10 (wander) or 11 (aim and shoot). */
    static void enemy(String name, int type, int flagBit, int argb4444) throws IOException {
        sheetEntry(name + "Sheet", 3, 20, 18, argb4444);
        // Entries 4, 5, 6 and 8 point at the end code, and so does 7 unless type is 11; entries 9
        // and 10 share code.
        script(name, name + "0", name + "1", name + "2", name + "3", null, null, null, type == 11 ? name + "7" : null,
                null, name + "9", name + "9", name + "11");
        label(name + "0");
        op(14, 0, type);
        op(1, 0, name + "Sheet");
        op(13, 3, 2);
        // A flagBit of 0 adds no flag instruction.
        if (flagBit > 0) op(5, flagBit);
        anim(0);
        end();
        label(name + "1");
        op(13, 3, 2);
        op(17, 2);
        label(name + "2");
        if (type == 9) {
            // patrol: walks ahead, turns round, and again
            op(5, 1);
            op(14, 1, 256);
            anim(1);
            op(12, 22);
            op(10, 0);
            op(17, 2);
        } else {
            // GameScreen2 decides at each goto to 2 (wander, aim) or 3 (chase)
            anim(0);
            op(12, 10);
            op(17, type == 8 ? 3 : 2);
        }
        label(name + "3");
        op(5, 1);
        op(14, 1, 320);
        anim(1);
        op(12, 16);
        op(17, type == 8 ? 3 : 2);
        label(name + "7");
        anim(2);
        op(3, 2, "shot", 0, 0);
        op(12, 10);
        op(17, 2);
        label(name + "9");
        anim(2);
        op(12, 16);
        op(17, 2);
        label(name + "11");
        op(14, 2, -1024);
        op(14, 4, 128);
        op(5, 1);
        anim(2);
        op(12, 12);
        op(6, 0);
        end();
    }

    static void level() throws IOException {
        imageEntry("background", image(88, 176, 0xF58B));
        sheetEntry("decorations", 2, 22, 22, 0xF3A5);
        imageEntry("hud", image(66, 22, 0xFF44));
        named("mapInit", "mapInit");
        script("mapInit", "mapInitCode");
        label("mapInitCode");
        op(1, 1, "background");
        op(1, 7, 0);
        op(1, 0, "decorations");
        op(1, 7, 1);
        op(1, 2, "hud", 3 | 1 << 8);
        op(1, 7, 5);
        end();

        // tile n of the 8-column sheet is value n + 1: floor 1, wall 7, ladder top 31, ladder 39
        int[] sheet = new int[39];
        // Entries left at 0 give clear tiles.
        sheet[0] = 0xF840;
        sheet[6] = 0xF888;
        sheet[30] = 0xFF80;
        sheet[38] = 0xFFF0;
        imageEntry("tileSheet", tiles(8, 5, 22, 22, sheet));

        // one map of 5 x 1 cells (40 x 8 tiles) shared by every stage: floor at row 6 on fill,
        // a pit at columns 30 and 31, walls at 16 and 24, a platform at row 3 from 20 to 23 with
        // a ladder at 21
        byte[] cells = new byte[5 * 64];
        // Each 8 x 8 cell is 64 bytes, row by row. Tile column x in row r sits at x / 8 * 64 + r *
        // 8 + x % 8.
        for (int x = 0; x < 40; x++) {
            if (x == 30 || x == 31) continue;
            cells[x / 8 * 64 + 6 * 8 + x % 8] = 1;
            cells[x / 8 * 64 + 7 * 8 + x % 8] = 1;
        }
        for (int x = 20; x < 24; x++) cells[x / 8 * 64 + 3 * 8 + x % 8] = 1;
        // Column 21 is cell 2, column 5: byte 157, which overwrites the platform floor there with
        // the ladder top.
        cells[2 * 64 + 3 * 8 + 5] = 31;
        cells[2 * 64 + 4 * 8 + 5] = 39;
        cells[2 * 64 + 5 * 8 + 5] = 39;
        for (int x : new int[] { 16, 24 }) {
            cells[x / 8 * 64 + 4 * 8 + x % 8] = 7;
            cells[x / 8 * 64 + 5 * 8 + x % 8] = 7;
        }
        int tileRes = ++resources;
        // These are the raw cell bytes, with no header; the map entry gives their length.
        write("m." + tileRes, cells);

        sheetEntry("playerSheet", 6, 14, 22, 0xFFA7);
        // Entry 10 points at end. "player" has no exported name and is reached only through the
        // map's references.
        script("player", "p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", null, "p11", "p12", "p13");
        label("p0");
        op(14, 0, 1);
        op(1, 0, "playerSheet");
        op(13, 0, 0);
        anim(0);
        end();
        label("p1");
        // Entry 1 goes straight to entry 2.
        op(17, 2);
        label("p2");
        op(5, 1);
        anim(0);
        end();
        // walking speeds up to the 640 that GameScreen2 holds it at
        label("p3");
        op(5, 1);
        op(14, 3, 128);
        anim(1);
        end();
        label("p4");
        op(14, 2, -1536);
        op(14, 4, 128);
        op(5, 1);
        anim(2);
        end();
        label("p5");
        op(14, 4, 128);
        op(5, 1);
        anim(2);
        end();
        label("p6");
        anim(3);
        end();
        // throwing waits so that the delay passes 4, when GameScreen2 lets the fireball go
        label("p7");
        anim(4);
        op(12, 6);
        op(17, 2);
        label("p8");
        anim(4);
        op(12, 6);
        op(17, 5);
        label("p9");
        op(14, 1, -512);
        op(14, 2, -1024);
        op(14, 4, 128);
        op(5, 1);
        anim(5);
        end();
        label("p11");
        op(14, 2, -1536);
        op(14, 4, 128);
        op(5, 1);
        anim(5);
        end();
        // at a door: flag 0x80 (which every goto leaves set) tells the door to carry the player
        // to its pair, once it is set again
        label("p12");
        op(6, 7);
        anim(0);
        op(12, 5);
        op(5, 7);
        op(12, 5);
        op(17, 2);
        label("p13");
        anim(0);
        end();

        sheetEntry("fireSheet", 1, 8, 8, 0xFF40);
        named("FireBall", "FireBall");
        script("FireBall", "f0", null, "f2");
        label("f0");
        op(14, 0, 2);
        op(1, 0, "fireSheet");
        anim(0);
        end();
        // a low arc that stays within an enemy's reach until it lands and bounces
        label("f2");
        op(14, 1, 1024);
        op(14, 2, -384);
        op(14, 4, 64);
        op(5, 1);
        anim(0);
        op(12, 40);
        op(6, 0);
        end();

        sheetEntry("shotSheet", 1, 8, 6, 0xFF0F);
        script("shot", "s0", "s1", null, null, null, null, null, null, null, "s9", "s9", "s9");
        label("s0");
        op(14, 0, 12);
        op(1, 0, "shotSheet");
        anim(0);
        end();
        label("s1");
        op(14, 1, 768);
        op(5, 1);
        op(12, 25);
        // s1 has no end, so after its wait it runs on into s9.
        label("s9");
        op(19, 2);

        // a collected thing leaves play for good: type 0, hidden, inactive
        label("gone");
        op(14, 0, 0);
        op(6, 4);
        op(6, 0);
        end();
        // a used switch or a read sign stays in view but does nothing more
        label("used");
        op(14, 0, 0);
        anim(1);
        end();
        label("open");
        anim(1);
        end();
        thing("key", 16, 12, 12, 0xFFF0, "gone");
        thing("energy", 17, 12, 12, 0xFF08, "gone");
        thing("fullEnergy", 18, 12, 12, 0xFF0A, "gone");
        thing("questItem", 19, 12, 12, 0xF0FF, "gone");
        thing("lifeUp", 21, 12, 12, 0xF0F0, "gone");
        thing("checkpoint", 22, 10, 22, 0xF0AF, "gone");
        thing("exit", 23, 22, 22, 0xFFFF, null);
        thing("switch", 24, 12, 10, 0xFA0A, "used");
        thing("door", 32, 18, 22, 0xF740, "open");
        thing("marble", 40, 10, 10, 0xF8F8, "gone");
        thing("sign", 48, 14, 16, 0xFDDA, "used");
        thing("giverA", 56, 14, 22, 0xF6CF, null);
        thing("giverB", 57, 14, 22, 0xFC6F, null);
        thing("PickSp", 21, 12, 12, 0xF0F8, "gone");
        // PickSp is the only thing that is also exported by name.
        named("PickSp", "PickSp");
        enemy("chaser", 8, 3, 0xFF00);
        enemy("patrol", 9, 6, 0xFC00);
        enemy("wanderer", 10, 0, 0xFA50);
        enemy("aimer", 11, 0, 0xF905);

        // the map: objects ordered by cell, each at a tile it stands above
        Object[][] objects = { { "door", 6, 5 }, { "key", 9, 5 }, { "energy", 10, 5 },
                { "switch", 11, 5 }, { "sign", 12, 5 }, { "marble", 14, 5 }, { "player", 18, 5 },
                { "player", 19, 5 }, { "fullEnergy", 20, 2 }, { "questItem", 22, 2 }, { "door", 23, 2 },
                { "checkpoint", 25, 5 }, { "giverA", 26, 5 }, { "wanderer", 27, 5 }, { "chaser", 28, 5 }, { "patrol", 35, 5 },
                { "lifeUp", 36, 5 }, { "aimer", 37, 5 }, { "giverB", 38, 5 }, { "exit", 39, 5 } };
        label("map");
        // 5 x 1 cells, as the test's TileMap.mapWidth of 5 expects.
        word(5);
        word(1);
        word(0);
        word(0);
        word(5);
        word(objects.length);
        // Each cell gets its number, 0, and the index of its first object, which requires objects
        // sorted by cell. Here the first indexes come out 0, 1, 6, 11 and 15.
        for (int c = 0, first = 0; c < 5; c++) {
            word(c);
            word(0);
            word(first);
            for (Object[] o : objects)
                if ((Integer) o[1] / 8 == c) first++;
        }
        word(tileRes);
        word(cells.length);
        // Each object is a reference to its script, then its tile x and y.
        for (Object[] o : objects) {
            ref((String) o[0]);
            word((Integer) o[1]);
            word((Integer) o[2]);
        }
        named("maps", "maps");
        // Twelve entries, one per stage, all loading the same tile sheet and map.
        script("maps", "mapsCode", "mapsCode", "mapsCode", "mapsCode", "mapsCode", "mapsCode", "mapsCode",
                "mapsCode", "mapsCode", "mapsCode", "mapsCode", "mapsCode");
        label("mapsCode");
        op(1, 1, "tileSheet");
        op(1, 6, "map");
        end();
    }
}
