import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for items in a layout.
 */
public abstract class LayoutItem {
    public int x = -1, y = -1;
    public int anchorX = -1, anchorY = -1;
    public Font font = null;
    public int height;
    public boolean active;
    public int extraHeight;

    public LayoutItem() {
        this.height = -1;
        this.active = false;
        this.extraHeight = -1;
    }

    public LayoutItem(Font f, int x, int y) {
        this.x = x;
        this.y = y;
        this.font = f;
        this.active = false;
        this.extraHeight = -1;
    }

    /**
     * The lowest point used by the item, taking into account any
     * arbitrary extra height.
     */
    public final int getBottom() {
        return (this.height + this.extraHeight);
    }

    /**
     * Does this item accept activation?
     */
    public final boolean isActive() {
        return this.isActive(true);
    }

    public boolean isActive(boolean scrolling) {
        return false;
    }

    /**
     * Is the item visually currently active (ie has the user's
     * focus?).
     */
    public final void activate() {
        this.active = true;
    }

    public final void deactivate() {
        this.active = false;
    }

    /**
     * Paints the activation/deactivation effect.
     */
    public final void paintActivate(Graphics g, ItemGroup l,
                                    int screenY, int screenHeight,
                                    int yOffset) {
        if (!this.active) {
            this.active = true;
            this.paintIfVisible(g, l, screenY, screenHeight, yOffset);
        }
    }

    public final void paintDeactivate(Graphics g, ItemGroup l,
                                      int screenY, int screenHeight,
                                      int yOffset) {
        if (this.active) {
            this.active = false;
            this.paintOverlay(g, l, screenY, screenHeight, yOffset);
        }
    }

    /* (non-Javadoc)
     * Called when the item becomes active.
     */
    public void paintIfVisible(Graphics g, ItemGroup l,
                               int screenY, int screenHeight,
                               int yOffset) {
    }

    /* (non-Javadoc)
     * Called when the item becomes inactive.
     */
    public void paintOverlay(Graphics g, ItemGroup l,
                             int screenY, int screenHeight,
                             int yOffset) {
    }

    /* (non-Javadoc)
     * Computes the dimensions of the item.
     *
     * @param f Font we're rendering.
     */
    public abstract int measureHeight(Font f,
                                     int indent,
                                     int screenWidth,
                                     int screenHeight);

    /**
     * Callback for rendering the item.
     */
    public abstract int paintText(Graphics g, ItemGroup l,
                              int screenY,
                              int screenHeight,
                              int yOffset);

}
