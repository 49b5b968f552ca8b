package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone provides: draws raw pixel
 * arrays. Only the members the game calls.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
