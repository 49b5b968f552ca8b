package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which the phone provides. Its DirectGraphics draws
 * 16-bit ARGB 4444 pixels onto the Graphics through an RGB Image, so the Graphics' clip applies.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                // Only FLIP_HORIZONTAL is applied and format is ignored; the Nokia DirectGraphics
                // honours both.
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        // Each 4-bit channel n becomes the 8-bit n * 17.
                        int argb = ((p >> 12 & 15) * 17 << 24) | ((p >> 8 & 15) * 17 << 16)
                                | ((p >> 4 & 15) * 17 << 8) | ((p & 15) * 17);
                        if (!transparency)
                            argb |= 0xFF000000;
                        rgb[row * width + (flip ? width - 1 - col : col)] = argb;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
