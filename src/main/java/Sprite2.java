/*
 * Decodes an image into a flat array of 16-bit pixels through the Nokia DirectGraphics API and
 * draws it back, either whole or cut into equal cells. The pixels are stored row by row, width
 * pixels per row, and the cell-copying constructor and both draw methods depend on that layout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    public short width;
    public short height;
    private int transform;
    /**
     * Passed as the last argument of drawPixels, which is the pixel-format position, matching the
     * 4444 format used when reading pixels.
     */
    private int transparentColor;
    /**
     * Row-major, so pixel (x, y) is at index y * width + x.
     */
    private short[] pixels;
    public static final char[] transformMap = {};

    public Sprite2(String resource) {
        this.transparentColor = 4444;
        // A path from the root is a loose file; other names are entries of the open pak.
        if (resource.startsWith("/")) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                InputStream in = MainMidlet.instance.getClass().getResourceAsStream(resource);
                int nextByte;
                while ((nextByte = in.read()) != -1) {
                    buffer.write(nextByte);
                }
                in.close();
                loadImage(buffer.toByteArray());
            } catch (Exception exception) {
            }
        } else {
            loadImage(ResourceArchive.readResource(resource));
        }
        if (resource.startsWith("/")) {
            // Turn each pixel's low nibble into an inverted alpha value with no color bits.
            for (int i = 0; i < this.pixels.length; i++) {
                int nibble = this.pixels[i] & 15;
                // 15 - nibble is computed before the shift, so a low nibble of 3 gives 12 << 12,
                // which is 0xC000, and a nibble of 0 gives 0xF000.
                this.pixels[i] = (short) (nibble = 15 - nibble << 12);
            }
        }
    }

    public Sprite2(byte[] data, String resource) {
        this.transparentColor = 4444;
        loadImage(data);
    }

    public Sprite2(byte[] data) {
        this.transparentColor = 4444;
        loadImage(data);
    }

    private void loadImage(byte[] data) {
        Image image = DirectUtils.createImage(data, 0, data.length);
        this.width = (short) image.getWidth();
        this.height = (short) image.getHeight();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        this.pixels = new short[this.width * this.height];
        directGraphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, 4444);
    }

    /**
     * Copies one cell. Cell (column, row) starts at x = column * width, y = row * height in the
     * source; for example, cell (1, 1) of 16-pixel cells starts at (16, 16). The source must be
     * large enough to hold the whole cell.
     */
    private Sprite2(Sprite2 source, int column, int row, int width, int height) {
        this.transparentColor = 4444;
        this.width = (short) width;
        this.height = (short) height;
        int srcX = (short) (column * width);
        int srcY = (short) (row * height);
        this.pixels = new short[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(source.pixels, (y + srcY) * source.width + srcX, this.pixels, y * width, width);
        }
    }

    /**
     * Cells come out row by row, and pixels left over past whole cells are dropped. For example, a
     * 50x32 sheet cut into 16x16 cells gives 3 columns, 2 rows and 6 cells.
     */
    public final Sprite2[] splitGrid(int cellWidth, int cellHeight) {
        int columns = this.width / cellWidth;
        int rows = this.height / cellHeight;
        Sprite2[] cells = new Sprite2[rows * columns];
        int index = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cells[index++] = new Sprite2(this, x, y, cellWidth, cellHeight);
            }
        }
        return cells;
    }

    /**
     * Cuts the image into that many equal strips of full height.
     */
    public final Sprite2[] splitColumns(int columns) {
        return splitGrid(this.width / columns, this.height);
    }

    public final void draw(Graphics graphics, int x, int y) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, this.transform, this.transparentColor);
    }

    /**
     * Unlike draw, the manipulation comes from the caller rather than from the transform field.
     */
    public final void drawTinted(Graphics graphics, int x, int y, int manipulation) {
        // Map the requested value through the lookup table when it has an entry.
        int mapped;
        if ((mapped = GameCanvas2.lookupChar(transformMap, manipulation)) != -1) {
            manipulation = mapped;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, manipulation, this.transparentColor);
    }

    public final void drawAt(Graphics graphics, int x, int y) {
        draw(graphics, x, y);
    }
}
