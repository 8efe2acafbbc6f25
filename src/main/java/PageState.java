/*
 * Holds a page's key bindings, navigation targets, background and the placements drawn on it, with
 * -1 marking an unset value. isInteractive counts any action other than 0 as interactive,
 * including the default -1. parseKey maps a one-character key name to a code and returns -2 for
 * anything else, including longer strings.
 */
import java.util.Vector;

/**
 * Holds key settings and placements of a page.
 */
public final class PageState {
    public int softLeft = -1;
    public int softRight = -1;
    public boolean initial = false;
    public int upTarget = -1;
    public int downTarget = -1;
    public int leftTarget = -1;
    public int rightTarget = -1;
    public int fire = -1;
    public int back = -1;
    public Vector placements = new Vector();
    public int action = -1;
    public int id;
    public int backgroundFrame;
    public int backgroundColor = -1;
    public int slot;

    public final boolean isInteractive() {
        return this.action != 0;
    }
    
    public final void addItem(Placement item) {
        this.placements.addElement(item);
    }

    /**
     * Maps a single key character to its code; -2 if it is not known.
     */
    public static final int parseKey(String code) {
        int keyCode = -2;
        if (code.length() == 1) {
            char c = code.charAt(0);
            if ((c >= '0') && (c <= '9')) {
                // Digits map to 110 through 119, so '7' gives 110 + 7 = 117.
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
