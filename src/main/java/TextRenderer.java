public class TextRenderer {

    public static boolean wobble = false;
    public static final byte[] WOBBLE_OFFSETS = { -2, -1, 0, 1, 2, 1, 0, -1 };

    public static StringBuffer textBuffer = new StringBuffer(64);
    public static char[] charBuffer = new char[64];
    public static int textLength;
    public static int charsetMode;

    public static SpriteSheet fontPrimary;
    public static SpriteSheet fontSecondary;

    /**
     * In byte mode a character's glyph index is 27 plus its position in this table, so the order
     * must match the glyph strip that follows the letters.
     */
    public static final byte[] charTable = {
            -57,-48,-35,-42,-34,-36,36,48,49,50,
            51,52,53,54,55,56,57,46,44,58,
            59,33,63,40,41,60,62,47,42,45,
            43,92,95,34,39 };

    /** Stores a string as the text to draw. */
    public static final StringBuffer setText(String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
        textLength = 0;
        charsetMode = 0;
        return textBuffer;
    }

    /** Copies a zero-terminated byte string into the character buffer. */
    public static final void setTextBytes(byte[] data) {
        textLength = 0;
        charsetMode = 1;
        // The source must hold a zero byte within its first 64 bytes, and at most 63 characters
        // come before it, because charBuffer also needs room for the terminator.
        while (data[textLength] != 0) {
            charBuffer[textLength] = (char) data[textLength];
            textLength++;
        }
        charBuffer[textLength] = '\0';
    }

    private static final void prepareChars() {
        // Byte mode means setTextBytes already filled charBuffer, even with no characters. Only
        // setText selects mode 0, and that makes this copy the string in.
        if (charsetMode == 0) {
            textLength = textBuffer.length();
            textBuffer.getChars(0, textLength, charBuffer, 0);
            charBuffer[textLength] = '\0';
        }
    }

    /** Maps a character to its glyph index: 0 for blanks, -1 if it has no glyph. */
    private static final int charIndex(char c) {
        // Control characters and space return 0, so they draw nothing but still advance; A to Z
        // map to 1 to 26.
        if (c >= 0 && c <= 32) return 0;
        if (c >= 65 && c <= 90) return 1 + (c - 65);
        if (charsetMode == 0) {
            int i = "\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\"'".indexOf(c);
            return i < 0 ? -1 : 27 + i;
        }
        byte code = (byte) c;
        for (int i = 0; i < charTable.length; i++) {
            if (code == charTable[i]) return 27 + i;
        }
        return -1;
    }

    /** Draws a zero-terminated byte string. */
    public static final void drawBytes(byte[] data, int x, int y, int row, int flags) {
        setTextBytes(data);
        drawText(x, y, row, flags);
    }

    /** Draws a string. */
    public static final void drawText(String text, int x, int y, int row, int flags) {
        setText(text);
        drawText(x, y, row, flags);
    }

    /**
     * Draws the stored text. Flags 1/4 align right/center, 2/8 align bottom/middle;
     * "~NN" draws frame NN of the primary font sheet inline.
     */
    public static final void drawText(int x, int y, int row, int flags) {
        prepareChars();
        int len = textLength;
        int py = y;
        int sy = row * 6;
        if ((flags & 0x1) != 0) {
            // Alignment counts every stored character as 6 pixels, including the three characters
            // of each "~NN" code; for example, 10 characters right-aligned at x 100 start at x 40.
            x -= len * 6;
        } else if ((flags & 0x4) != 0) {
            x -= (len * 6) / 2;
        }
        if ((flags & 0x2) != 0) {
            py -= 8;
        } else if ((flags & 0x8) != 0) {
            py -= 4;
        }
        int baseY = py;
        for (int k = 0; k < len; k++) {
            if (TextRenderer.wobble) {
                // Each character reads the 8-entry offset cycle one step further on, so the wave
                // moves along the line as frameCounter advances.
                py = baseY + WOBBLE_OFFSETS[(GameScreen2.frameCounter + k) & 7];
            }
            char c = charBuffer[k];
            if (c == '~') {
                k++;
                // Two ASCII digits follow '~', so "~07" gives frame 7. The k++ above and below,
                // plus the loop's own, step past both digits.
                int frame = (charBuffer[k] - 48) * 10 + (charBuffer[k + 1] - 48);
                fontPrimary.drawFrame(frame, x, py + 8, false, 2);
                // Advances by two thirds of entry 2 of the frame record; for example, 12 advances
                // 8.
                x += (fontPrimary.frames[frame][2] * 2) / 3;
                k++;
            } else {
                int index = charIndex(c);
                // Negative indexes draw nothing but still advance 6, leaving a gap; the decrement
                // turns 1-based indexes into strip positions.
                if (index > 0) {
                    index--;
                    fontSecondary.drawRegion(x, py, sy, 8 * index, 6, 8);
                }
                x += 6;
            }
        }
        GameData.graphics.setClip(0, 0, 176, 208); 
    }
}
