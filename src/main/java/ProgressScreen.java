/*
 * A single shared canvas, set up through createInstance and reached through getInstance, shows an
 * image centred above a progress bar and can offer a Cancel command. showProgress and
 * showCancelable reset the bar to a new heading and maximum, choose the footer image or the
 * default one, and put the shared instance on the display. advance and hideProgress move or
 * complete the bar and then repaint. Every access to the bar, including paint, is synchronized on
 * the bar object, so updates and drawing do not interleave. Cancel runs the supplied ActionHandler
 * and shows any exception it throws in an error dialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a progress bar below an image.  Send a callback when they hit
 * cancel.
 */
public final class ProgressScreen extends Canvas
                                  implements Refreshable, CommandListener {
    /**
     * Set by createInstance; showCancelable displays this shared instance, not necessarily the
     * object the call was made on.
     */
    private static ProgressScreen instance;
    private Image defaultImage;
    private Image currentImage;
    private ProgressBar bar;
    private ActionHandler cancelAction = null;
    /**
     * One Command object is reused so that removeCommand finds the one added earlier.
     */
    private Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    private int verticalWhitespace = 0;
    private int barHeight = 0;

    public static final void createInstance(String text, Image icon)
                                                 throws Exception {
        instance = new ProgressScreen(text, icon);
    }

    public static final ProgressScreen getInstance() {
        return instance;
    }

    public ProgressScreen(String text, Image icon) throws Exception {
        this.bar = new ProgressBar("", text);
        // The bar height is read once here, and paint uses it to reserve the space below the
        // image.
        this.barHeight = this.bar.height;
        this.defaultImage = icon;
        this.setCommandListener(this);

        // Pixels kept free at the bottom of the screen; defaults to 0.
        this.verticalWhitespace = AppContext.getIntProperty("ProgressVerticalWhitespace",
                                                   0);
    }

    /**
     * Shows the progress screen on the AppContext's
     * display.
     *
     * @param heading title text
     */
    public final void showProgress(String heading, int max) {
        this.showCancelable(heading, max, null);
    }

    /**
     * Shows a progress bar, but also a Cancel command that will
     * invoke some ActionHandler.
     *
     * @param heading
     * @param max
     * @param action
     */
    public final void showCancelable(String heading,
                                     int max,
                                     ActionHandler action) {
        this.cancelAction = action;
        // Cancel appears only when an action is given; otherwise it is removed, so a showProgress
        // after a cancelable call does not leave a stale Cancel on screen.
        if (this.cancelAction != null) {
            this.addCommand(this.cancelCommand);
        } else {
            this.removeCommand(this.cancelCommand);
        }
        this.setProgress(heading, max);
        AppContext.setCurrent(instance);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only Cancel on this canvas counts, and it does nothing while no action is set, for
        // example after clearProgress.
        if ((d == this) && (c == this.cancelCommand)) {
            if (this.cancelAction != null) {
                try {
                    this.cancelAction.perform();
                } catch (Exception ex) {
                    ErrorDialog.showExceptionDetails(ex,
                                                     "Cancel",
                                                     "-2",
                                                     false, true);
                }
            }
        }
    }

    public final void clearProgress() {
        this.currentImage = null;
        // The Cancel command stays on the canvas, but with the action cleared commandAction
        // ignores it.
        this.cancelAction = null;
    }

    public final void setImage(Image image) {
        this.defaultImage = image;
        // Also replaces the current image at once; the next setProgress may still swap in a footer
        // image.
        this.currentImage = this.defaultImage;
    }

    /**
     * Picks the footer image (or the default image) and resets the bar.
     *
     * @param heading Progress dialog text.
     * @param max Maximum progress
     */
    public final void setProgress(String heading, int max) {
        FooterProvider provider = FooterProvider.getInstance();
        this.currentImage = provider.getImage();
        // The footer image takes precedence; the default is used only when the provider returns
        // null.
        if (this.currentImage == null) {
            this.currentImage = this.defaultImage;
        }
        synchronized (this.bar) {
            this.bar.setMax(max);
            this.bar.label = heading;
        }
        this.repaint();
    }

    /**
     * Marks the progress as complete.
     */
    public final void hideProgress() {
        synchronized (this.bar) {
            this.bar.complete();
        }
        this.repaint();
    }

    public final void advance(int amount) {
        synchronized (this.bar) {
            this.bar.advance(amount);
        }
        this.repaint();
    }

    public final void paint(Graphics g) {
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        // Clear the screen
        g.setColor(AppContext.backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Center the image in the space above the bar
        int y = 0;
        if (this.currentImage != null) {
            // With a screen height of 320, a bar of 40 and a whitespace of 20, space is 260, and
            // an image 100 high gets y = 80; an image taller than the space is drawn from y = 0.
            int space = screenHeight - this.barHeight - this.verticalWhitespace;
            int imageHeight = this.currentImage.getHeight();
            if (space > imageHeight) {
                y = (space - imageHeight) / 2;
            }
            g.drawImage(this.currentImage,
                        screenWidth / 2,
                        y,
                        Graphics.HCENTER | Graphics.TOP);
        }

        synchronized (this.bar) {
            // The bar is given the screen height minus the whitespace as its drawing height.
            this.bar.paint(g,
                           screenWidth,
                           screenHeight - this.verticalWhitespace);
        }
    }

}
