/**
 * A sprite frame drawn at a position on a page.
 */
public final class Placement {
    /**
     * frameIndex picks the frame; x and y place it on the page.
     */
    public int frameIndex;
    public int x;
    public int y;

    public Placement(int frameIndex, int x, int y) {
        this.frameIndex = frameIndex;
        this.x = x;
        this.y = y;
    }
}
