import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet management helper class.
 */
public final class MidletHelper {

    public MidletHelper(MIDlet midlet) {
    }

    /**
     * Checks whether the canvas can be used.  Always succeeds.
     */
    public final boolean check(Canvas canvas) {
        // The canvas is ignored and the answer is always true; the constructor keeps nothing.
        return true;
    }

}
