import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for items in a layout.
 */
public abstract class LayoutItem {
    /**
     * Colours are -1 unless a constructor supplies them.
     */
    public int fg = -1, bg = -1;
    public int focusFg = -1, focusBg = -1;
    public Font textFont = null;
    public int height;
    public boolean focused;
    public int start;

    public LayoutItem() {
        // Height is -1 until measured. The other constructor leaves it at 0.
        this.height = -1;
        this.focused = false;
        this.start = -1;
    }

    public LayoutItem(Font f, int fg, int bg) {
        this.fg = fg;
        this.bg = bg;
        this.textFont = f;
        this.focused = false;
        this.start = -1;
    }

    /**
     * The lowest point used by the item, taking into account any
     * arbitrary extra height.
     */
    public final int getBottom() {
        // For example, start 40 and height 12 give 52. Before layout, both are -1, which gives -2.
        return (this.height + this.start);
    }

    /**
     * Does this item accept activation?
     */
    public final boolean isActive() {
        return this.isActive(true);
    }

    /**
     * The base item is never active. Subclasses may answer differently depending on whether the
     * check comes from scrolling.
     */
    public boolean isActive(boolean scrolling) {
        return false;
    }

    /**
     * Is the item visually currently active (ie has the user's
     * focus?).
     */
    public final void activate() {
        // This only sets the flag; paintActivate also repaints.
        this.focused = true;
    }

    public final void deactivate() {
        this.focused = false;
    }

    /**
     * Paints the activation/deactivation effect.
     */
    public final void paintActivate(Graphics g, ItemGroup l,
                                    int width, int margin,
                                    int gap) {
        // It paints only on a change, so repeated calls do not redraw. The flag is set first so
        // paintIfVisible draws the focused look.
        if (!this.focused) {
            this.focused = true;
            this.paintIfVisible(g, l, width, margin, gap);
        }
    }

    public final void paintDeactivate(Graphics g, ItemGroup l,
                                      int width, int margin,
                                      int gap) {
        // The flag is cleared before paintOverlay so the overlay draws the unfocused look.
        if (this.focused) {
            this.focused = false;
            this.paintOverlay(g, l, width, margin, gap);
        }
    }

    /* (non-Javadoc)
     * Called when the item becomes active.
     */
    public void paintIfVisible(Graphics g, ItemGroup l,
                               int width, int margin,
                               int gap) {
    }

    /* (non-Javadoc)
     * Called when the item becomes inactive.
     */
    public void paintOverlay(Graphics g, ItemGroup l,
                             int width, int margin,
                             int gap) {
    }

    /* (non-Javadoc)
     * Computes the dimensions of the item.
     *
     * @param f Font we're rendering.
     */
    public abstract int measureHeight(Font f,
                                     int width,
                                     int margin,
                                     int gap);

    /**
     * Callback for rendering the item.
     */
    public abstract int paintText(Graphics g, ItemGroup l,
                              int width,
                              int margin,
                              int gap);

}
