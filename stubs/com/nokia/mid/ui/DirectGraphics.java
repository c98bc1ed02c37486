// Stand-in for the handset maker's DirectGraphics API, for running under MicroEmulator.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws 0xARGB 4444 pixels; rotation (counter-clockwise) first, then the vertical flip, then the horizontal one. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    /** Reads pixels as 0xARGB 4444, row-major. */
    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);
}
