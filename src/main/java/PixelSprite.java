/*
 * Decodes image bytes into a row-major array of 4444 ARGB shorts, cuts sub-rectangles and frame
 * grids out of that array, and draws the stored pixels through DirectGraphics with transparency
 * on. The drawing methods shift position by an anchor through alignedPosition. drawWithTransform
 * also looks up flip or rotate flags in TRANSFORM_TABLE. The private transform field stays 0, so
 * draw and drawAligned draw without manipulation.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelSprite {

    public short width;
    public short height;
    private int transform;
    private int pixelFormat = DirectGraphics.TYPE_USHORT_4444_ARGB;
    // Pairs of (transform id, DirectGraphics manipulation flags)
    public static final int[] TRANSFORM_TABLE = new int[]{
            0x00000001, DirectGraphics.FLIP_VERTICAL,
            0x00000002, DirectGraphics.FLIP_HORIZONTAL,
            0x00000003, DirectGraphics.ROTATE_270,
            0x00000004, DirectGraphics.ROTATE_180,
            0x00000005, DirectGraphics.ROTATE_90,
            0x00000008, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270
    };
    private short[] pixels;

    public PixelSprite(int resourceId) {
        decode(Game.loadResource(resourceId));
    }

    public PixelSprite(byte[] data) {
        this.decode(data);
    }

    /**
     * Reads the decoded image's pixels once into an array of width*height with row stride width.
     * The region constructor and every drawPixels call rely on that layout.
     */
    private void decode(byte[] data) {
        Image image = DirectUtils.createImage(data, 0, data.length);
        this.width = (short) image.getWidth();
        this.height = (short) image.getHeight();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        this.pixels = new short[this.width * this.height];
        directGraphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Copies one row per arraycopy, because source rows lie source.width apart. For a source 32
     * wide and a region at (8,4), row 0 starts at index 4*32+8 = 136. The region must fit inside
     * the source, or arraycopy throws.
     */
    public PixelSprite(PixelSprite source, int left, int top, int regionWidth, int regionHeight) {
        this.width = (short) regionWidth;
        this.height = (short) regionHeight;
        short srcX = (short) left;
        short srcY = (short) top;
        this.pixels = new short[regionWidth * regionHeight];

        for (int row = 0; row < regionHeight; ++row) {
            System.arraycopy(source.pixels, (srcY + row) * source.width + srcX, this.pixels, row * regionWidth, regionWidth);
        }

    }

    /**
     * Counts use integer division, so leftover pixels on the right and bottom are dropped, and
     * frames come out row by row. For example, a 50x20 sheet cut into 16x16 frames gives 3 frames
     * from the top 16 rows. A zero frame size throws ArithmeticException.
     */
    public final PixelSprite[] split(int frameWidth, int frameHeight) {
        int columns = this.width / frameWidth;
        int rows;
        PixelSprite[] frames = new PixelSprite[(rows = this.height / frameHeight) * columns];
        int index = 0;

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                frames[index++] = new PixelSprite(this, column * frameWidth, row * frameHeight, frameWidth, frameHeight);
            }
        }

        return frames;
    }

    /**
     * Cuts count frames of full height. If width is not a multiple of count, the last few columns
     * are dropped.
     */
    public final PixelSprite[] splitColumns(int count) {
        return this.split(this.width / count, this.height);
    }

    public final void draw(javax.microedition.lcdui.Graphics graphics, int x, int y) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, this.transform, this.pixelFormat);
    }

    public final void drawAligned(javax.microedition.lcdui.Graphics graphics, int x, int y, int anchor) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int[] position = this.alignedPosition(x, y, anchor);
        directGraphics.drawPixels(this.pixels, true, 0, this.width, position[0], position[1], this.width, this.height, this.transform, this.pixelFormat);
    }

    public final void drawTransformed(javax.microedition.lcdui.Graphics graphics, int x, int y, int transformId) {
        // Anchor 20 (TOP | LEFT) sets none of the bits alignedPosition tests, so x and y pass
        // through unchanged.
        this.drawWithTransform(graphics, x, y, transformId, 20);
    }

    public final void drawWithTransform(javax.microedition.lcdui.Graphics graphics, int x, int y, int transformId, int anchor) {
        // Any negative lookup result becomes 0, so the sprite is then drawn without manipulation.
        // Anchor offsets use the stored width and height whatever the manipulation.
        int manipulation = Math.max(0, Game.lookupInt(TRANSFORM_TABLE, transformId));
        int[] position = this.alignedPosition(x, y, anchor);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixels, true, 0, this.width, position[0], position[1], this.width, this.height, manipulation, this.pixelFormat);
    }

    /**
     * HCENTER takes precedence over RIGHT, and VCENTER over BOTTOM and BASELINE. For example, with
     * HCENTER set and width 17, x moves left by 8 because the shift rounds down.
     */
    public final int[] alignedPosition(int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= this.width >> 1;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            x -= this.width;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            y -= this.height >> 1;
        } else if ((anchor & Graphics.BOTTOM) > 0 || (anchor & Graphics.BASELINE) > 0) {
            y -= this.height;
        }

        return new int[]{x, y};
    }
}
