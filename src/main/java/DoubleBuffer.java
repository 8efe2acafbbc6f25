/*
 * Keeps two off-screen images with their Graphics, and the one indexed by current is the back
 * buffer that callers draw into. shiftDown and shiftUp switch current to the other image, fill the
 * strip that the move leaves uncovered with a background colour, and copy the previous image in at
 * the given offset, then return the Graphics so drawing can continue. The arrays are static, so
 * all instances share one pair of buffers sized by whichever instance created them. Every accessor
 * creates them lazily through initBuffers. resize discards them only when growing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Easy double buffering for games that scroll the display.
 */
public final class DoubleBuffer {
    /**
     * Shared by every instance; null until initBuffers runs, and null again after resize grows
     * past the current size.
     */
    private static Image[] imageBuffers = null;
    private static Graphics[] graphicsBuffers = null;
    private int width;
    private int height;
    private int current = 0;
    /**
     * False until initBuffers runs on this instance, and reset when resize discards the images;
     * each accessor checks it before touching the arrays.
     */
    private boolean ready = false;

    public DoubleBuffer(int width, int height) {
        current = 0;
        this.width = width;
        this.height = height;
    }

    /**
     * Changes the buffer dimensions.
     *
     * @param width
     * @param height
     */
    public final void resize(int width, int height) {
        // Buffers at least as large as the new size are kept, since they still hold the smaller
        // area; only a larger width or height discards them, so the next access reallocates at the
        // new size.
        if ((imageBuffers != null) && ((width > imageBuffers[0].getWidth()) || (height > imageBuffers[0].getHeight()))) {
            imageBuffers = null;
            this.ready = false;
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Gets the back end buffer.
     */
    public final Image getImage() {
        if (!this.ready) {
            this.initBuffers();
        }
        return imageBuffers[this.current];
    }

    public final Graphics getGraphics() {
        if (!this.ready) {
            this.initBuffers();
        }
        return graphicsBuffers[this.current];
    }

    /**
     * Clear the buffer with the given color.
     *
     * @param background
     */
    public final void clear(int background) {
        if (!this.ready) {
            this.initBuffers();
        }
        Graphics gc = graphicsBuffers[this.current];
        int fg = gc.getColor();
        gc.setColor(background);
        // Resets the clip to the whole buffer so a clip left on this shared Graphics does not
        // limit the fill.
        gc.setClip(0, 0, this.width, this.height);
        gc.fillRect(0, 0, this.width, this.height);
        // Restores the caller's drawing colour after the fill.
        gc.setColor(fg);
    }

    /**
     * Swap the buffers.
     *
     * @param offset distance to move down
     * @param background color for the uncovered area
     * @return Graphics context for the new back end buffer
     */
    public final Graphics shiftDown(int offset, int background) {
        // A zero offset needs no copy, so the current back buffer is returned without swapping.
        if (offset == 0) {
            return this.getGraphics();
        }
        if (!this.ready) {
            this.initBuffers();
        }

        // Swap the buffer and apply the delta (rectangle moving down)
        int frontBuffer = this.current;
        // Toggles between indexes 0 and 1, while frontBuffer keeps the image that was just drawn.
        this.current = (this.current == 0) ? 1 : 0;
        Graphics gc = graphicsBuffers[this.current];
        Image image = imageBuffers[frontBuffer];
        int fg = gc.getColor();
        gc.setColor(background);
        // Fills the top offset rows, which the copied image will not cover.
        gc.fillRect(0, 0, this.width, offset);

        gc.setColor(fg);
        int newHeight = this.height - offset;

        // Front end to back
        gc.translate(0, offset);
        // The clip is in translated coordinates, so with a height of 100 and an offset of 10 the
        // old image lands on rows 10 to 99 and its last 10 rows are cut off.
        gc.setClip(0, 0, this.width, newHeight);
        gc.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Undoes the translation and clip so the returned Graphics works in plain buffer
        // coordinates.
        gc.translate(0, -offset);
        gc.setClip(0, 0, this.width, this.height);
        return gc;
    }

    public final Graphics shiftUp(int offset, int background) {
        if (offset == 0) {
            return this.getGraphics();
        }
        if (!this.ready) {
            this.initBuffers();
        }
        int frontBuffer = this.current;
        this.current = (this.current == 0) ? 1 : 0;
        Graphics gc = graphicsBuffers[this.current];
        Image image = imageBuffers[frontBuffer];
        int fg = gc.getColor();
        gc.setColor(background);
        // Fills the bottom offset rows, which the upward copy leaves empty.
        gc.fillRect(0, this.height - offset, this.width, offset);

        gc.setColor(fg);

        // With a height of 100 and an offset of 10, old rows 10 to 99 land on rows 0 to 89; the
        // clip, set after translating, ends at row 89, so the filled strip stays intact.
        gc.translate(0, -offset);
        gc.setClip(0, 0, this.width, this.height);
        gc.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        gc.translate(0, offset);
        gc.setClip(0, 0, this.width, this.height);
        return gc;
    }


    /**
     * Sets up the back end buffer.
     *
     * @return the back end buffer's Graphics object.
     */
    public final Graphics initBuffers() {
        // Allocates only when no shared pair exists, and both new images start white; otherwise
        // the existing pair is reused, even if it is larger than this instance.
        if (imageBuffers == null) {
            imageBuffers = new Image[2];
            graphicsBuffers = new Graphics[2];

            imageBuffers[0] = Image.createImage(this.width, this.height);
            graphicsBuffers[0] = imageBuffers[0].getGraphics();
            graphicsBuffers[0].setColor(0xFFFFFF);
            graphicsBuffers[0].fillRect(0, 0, this.width, this.height);

            imageBuffers[1] = Image.createImage(this.width, this.height);
            graphicsBuffers[1] = imageBuffers[1].getGraphics();
            graphicsBuffers[1].setColor(0xFFFFFF);
            graphicsBuffers[1].fillRect(0, 0, this.width, this.height);
        }
        // Every call points current back to buffer 0.
        this.current = 0;
        this.ready = true;
        return graphicsBuffers[this.current];
    }

}
