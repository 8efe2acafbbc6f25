import javax.microedition.lcdui.Command;

/**
 * Abstraction for a screen.
 */
public abstract class BaseScreen {
    /**
     * Link to the previous screen, if there is one.
     */
    public BaseScreen previous = null;

    /**
     * Callback before the screen is visible.
     *
     * @param fromOtherScreen Are we returning from a sub-screen?
     */
    public void onShow(boolean fromOtherScreen) {
    }

    /**
     * Callback before the screen is invisible.
     *
     * @param toOtherScreen Are we navigating to a sub-screen?
     */
    public void onHide(boolean toOtherScreen) {
    }

    /**
     * Request to a return to the screen.
     */
    public final void goBack() {
        // This only re-runs onShow with fromOtherScreen true, so a subclass can reuse what it
        // already built instead of rebuilding.
        this.onShow(true);
    }

    /**
     * Creates a Command for navigating back through the display
     * stack.
     *
     * @return the Command to add.
     */
    public final Command createBackCommand() {
        String label = "Back";
        // With no previous screen the label reads Exit; the type and priority stay BACK and 3
        // either way.
        if (previous == null) {
            label = "Exit";
        }
        return new Command(label, Command.BACK, 3);
    }

}
