/*
 * Stand-in for the com.nokia.mid.ui API (not served by any registry), written from the calls
 * that Sprite2 makes. It does the real pixel work on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /** The decoded image, with its alpha, behind the mutable copy that createImage returns last. */
    static Image source;

    /**
     * Decodes an image into a mutable image. Mutable MIDP images are opaque, so getPixels reads
     * the decoded image with its alpha.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        source = Image.createImage(data, offset, length);
        Image image = Image.createImage(source.getWidth(), source.getHeight());
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics, source);
    }
}
