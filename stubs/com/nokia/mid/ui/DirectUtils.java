// Stand-in for the handset maker's DirectUtils API, for running under MicroEmulator.
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    // MicroEmulator's mutable images are opaque, so the decoded ARGB of each image
    // made by createImage is kept here for getPixels.
    private static final Map<Image, int[]> ARGB = new WeakHashMap<Image, int[]>();

    private DirectUtils() {
    }

    /** Decodes a PNG into a mutable image that remembers the PNG's alpha. */
    public static Image createImage(byte[] data, int off, int len) {
        Image decoded;
        try {
            decoded = Image.createImage(data, off, len);
        } catch (RuntimeException e) {
            throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException(e.toString());
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] argb = new int[w * h];
        decoded.getRGB(argb, 0, w, 0, 0, w, h);
        Image image = Image.createImage(w, h);
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        synchronized (ARGB) {
            ARGB.put(image, argb);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void getPixels(short[] pixels, int offset, int scanlength,
                int x, int y, int width, int height, int format) {
            // This stub accepts only 4444 ARGB, while the handset API also defines other pixel
            // formats.
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            Image image = g instanceof DisplayGraphics ? ((DisplayGraphics) g).getImage() : null;
            if (image == null) {
                throw new IllegalArgumentException("no image behind this Graphics");
            }
            int iw = image.getWidth();
            int[] argb;
            synchronized (ARGB) {
                argb = ARGB.get(image);
            }
            // Pixels of an image made by createImage come from the snapshot taken there, so later
            // drawing into it is not seen, unlike on a handset, where getPixels reads the current
            // pixels; only other images are read live.
            if (argb == null) {
                argb = new int[iw * image.getHeight()];
                image.getRGB(argb, 0, iw, 0, 0, iw, image.getHeight());
            }
            x += g.getTranslateX();
            y += g.getTranslateY();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[(y + row) * iw + x + col];
                    pixels[offset + row * scanlength + col] = (short) ((p >>> 16 & 0xF000)
                            | (p >>> 12 & 0x0F00) | (p >>> 8 & 0x00F0) | (p >>> 4 & 0x000F));
                }
            }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            int rot = manipulation & 0x1FF;
            boolean turned = rot == ROTATE_90 || rot == ROTATE_270;
            int dw = turned ? height : width;
            int dh = turned ? width : height;
            int[] out = new int[dw * dh];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int dx = sx;
                    int dy = sy;
                    if (rot == ROTATE_90) {
                        dx = sy;
                        dy = width - 1 - sx;
                    } else if (rot == ROTATE_180) {
                        dx = width - 1 - sx;
                        dy = height - 1 - sy;
                    } else if (rot == ROTATE_270) {
                        dx = height - 1 - sy;
                        dy = sx;
                    }
                    if ((manipulation & FLIP_VERTICAL) != 0) {
                        dy = dh - 1 - dy;
                    }
                    if ((manipulation & FLIP_HORIZONTAL) != 0) {
                        dx = dw - 1 - dx;
                    }
                    int p = pixels[offset + sy * scanlength + sx];
                    int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                    int r = (p >> 8 & 0xF) * 0x11;
                    int gr = (p >> 4 & 0xF) * 0x11;
                    int b = (p & 0xF) * 0x11;
                    out[dy * dw + dx] = a << 24 | r << 16 | gr << 8 | b;
                }
            }
            // MicroEmulator's drawRGB ignores translation, clip and alpha, so go through an image.
            Image block = Image.createRGBImage(out, dw, dh, true);
            g.drawImage(block, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
