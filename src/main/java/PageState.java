import java.util.Vector;

/**
 * Holds key settings and placements of a page.
 */
public final class PageState {
    public int softLeft = -1;
    public int softRight = -1;
    public boolean selected = false;
    public int up = -1;
    public int down = -1;
    public int left = -1;
    public int right = -1;
    public int fire = -1;
    public int back = -1;
    public Vector items = new Vector();
    public int pending = -1;

    public final boolean hasNext() {
        return this.pending != 0;
    }
    
    public final void addItem(Placement item) {
        this.items.addElement(item);
    }

    /**
     * Maps a single key character to its code; -2 if it is not known.
     */
    public static final int parseKey(String code) {
        int keyCode = -2;
        if (code.length() == 1) {
            char c = code.charAt(0);
            if ((c >= '0') && (c <= '9')) {
                keyCode = 110 + (c - '0');
            } else if (c == '#') {
                keyCode = 126;
            } else if (c == '*') {
                keyCode = 125;
            } else if (c == 'X') {
                keyCode = -1;
            }
        }
        return keyCode;
    }

}
