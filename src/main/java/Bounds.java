/**
 * A frame of a sprite sheet: its rectangle in the sheet and its id.
 */
public final class Bounds {
    /**
     * The frame's corner in the sheet; width and height give its size.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public Bounds(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
