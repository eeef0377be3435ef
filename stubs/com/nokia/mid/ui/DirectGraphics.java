/*
 * Stand-in for the com.nokia.mid.ui API (not served by any registry), written from the calls
 * that Sprite2 makes: 16-bit 4444 ARGB pixels read from an image and drawn with transparency,
 * flips and rotations, on plain MIDP 2.0 (Image.getRGB, Image.createRGBImage).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;
    private final Image image;

    DirectGraphics(Graphics graphics, Image image) {
        this.graphics = graphics;
        this.image = image;
    }

    /** Reads a width x height area at (x, y) of the image as 4444 ARGB shorts. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((argb >>> 28) << 12) | (((argb >> 20) & 15) << 8)
                        | (((argb >> 12) & 15) << 4) | ((argb >> 4) & 15));
            }
        }
    }

    /**
     * Draws 4444 ARGB shorts at (x, y). The flips are applied first, then the rotation (degrees
     * counter-clockwise); a rotation of 90 or 270 swaps the drawn width and height.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
            int manipulation, int format) {
        int rotation = manipulation & 0x1ff;
        boolean swap = rotation == ROTATE_90 || rotation == ROTATE_270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int alpha = transparency ? (pixel >> 12) & 15 : 15;
                int argb = (alpha * 17 << 24) | (((pixel >> 8) & 15) * 17 << 16) | (((pixel >> 4) & 15) * 17 << 8) | ((pixel & 15) * 17);
                int flippedX = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int flippedY = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                int targetX, targetY;
                if (rotation == ROTATE_90) {
                    targetX = flippedY;
                    targetY = width - 1 - flippedX;
                } else if (rotation == ROTATE_180) {
                    targetX = width - 1 - flippedX;
                    targetY = height - 1 - flippedY;
                } else if (rotation == ROTATE_270) {
                    targetX = height - 1 - flippedY;
                    targetY = flippedX;
                } else {
                    targetX = flippedX;
                    targetY = flippedY;
                }
                rgb[targetY * outWidth + targetX] = argb;
            }
        }
        // Drawn as an image, so that the alpha blends and the clip applies as on a device.
        graphics.drawImage(Image.createRGBImage(rgb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
