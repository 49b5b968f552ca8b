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
    static final Map<String, Integer> labels = new HashMap<>();
    static final Map<Integer, String> fixups = new HashMap<>();
    static final List<String> names = new ArrayList<>();
    static final List<String> nameLabels = new ArrayList<>();
    static int resources = 0;
    static final ByteArrayOutputStream chunk0 = new ByteArrayOutputStream();

    static void label(String name) {
        labels.put(name, words.size());
    }

    static void word(int value) {
        words.add(value & 0xFFFF);
    }

    static void ref(String name) {
        fixups.put(words.size(), name);
        words.add(0);
    }

    /** An instruction: the opcode in the low byte, the sub-operation in the high byte. */
    static void op(int opcode, int sub, Object... operands) {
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
        for (String e : entries) ref(e == null ? "end" : e);
    }

    static int color(int argb4444) {
        int a = (argb4444 >> 12 & 15) * 17, r = (argb4444 >> 8 & 15) * 17;
        int g = (argb4444 >> 4 & 15) * 17, b = (argb4444 & 15) * 17;
        return a << 24 | r << 16 | g << 8 | b;
    }

    static BufferedImage image(int w, int h, int argb4444) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, color(argb4444));
        return img;
    }

    static int png(BufferedImage img) throws IOException {
        int n = ++resources;
        ImageIO.write(img, "png", new File(OUT, "m." + n));
        return n;
    }

    /** An image entry [-1, n] under the label. */
    static void imageEntry(String label, BufferedImage img) throws IOException {
        label(label);
        word(-1);
        word(png(img));
    }

    /** A frame sheet entry [-1, n, 0, -1, 0]: count frames of w x h in one colour. */
    static void sheetEntry(String label, int count, int w, int h, int argb4444) throws IOException {
        int n = ++resources;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, 2);
        short16(out, 0);
        short16(out, 0);
        short16(out, count * 8);
        short16(out, 0);
        short16(out, 0);
        short16(out, argb4444);
        for (int i = 0; i < count; i++) out.write(new byte[] { 0, 0, (byte) w, (byte) h, 0, 0, 0, 0 });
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
            byte[] b = new byte[len + 2 + (len & 1)];
            b[0] = (byte) len;
            for (int i = 0; i < len; i++) b[i + 1] = (byte) line.charAt(i);
            for (int i = 0; i < b.length; i += 2) word((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
        }
        word(0);
        word(0);
    }

    /** An animation table in mode 1 that shows one frame. */
    static void anim(int frame) {
        op(11, 1, "anim" + frame);
    }

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        word(0);
        label("end");
        end();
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
        for (int i = 0; i < 8; i++) ref("marbleText");
        label("exclamTable");
        ref("signText");
        label("questTable");
        ref("questText");
        ref("questText");
        label("finishTable");
        ref("finishText");
        ref("finishText");
        for (int s = 0; s < 12; s++) {
            named("exclam" + s, "exclamTable");
            named("quest_a" + s, "questTable");
            named("quest_b" + s, "questTable");
            named("finish_a" + s, "finishTable");
            named("finish_b" + s, "finishTable");
        }

        level();

        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            Integer at = labels.get(f.getValue());
            if (at == null) throw new IllegalStateException("no label " + f.getValue());
            words.set(f.getKey(), at);
        }
        write("m.0", chunk0.toByteArray());
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        int32(dat, 0x43534C47);
        int32(dat, words.size());
        int32(dat, names.size());
        int32(dat, 0);
        for (int i = 0; i < names.size(); i++) {
            byte[] entry = new byte[16];
            byte[] name = names.get(i).getBytes("US-ASCII");
            System.arraycopy(name, 0, entry, 0, name.length);
            dat.write(entry);
            short16(dat, labels.get(nameLabels.get(i)));
        }
        for (int w : words) short16(dat, w);
        if ((words.size() & 1) != 0) short16(dat, 0);
        write("m.dat", dat.toByteArray());
        System.out.println(words.size() + " words, " + names.size() + " names, " + resources + " resources");
    }

    static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >>> 16);
    }

    static void level() throws IOException {
    }
}
