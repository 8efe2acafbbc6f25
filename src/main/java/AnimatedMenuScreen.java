/*
 * Connects a GameCanvas to navigation. Links are stored per key string through addLink, and when
 * the canvas reports a numeric action, handleResult opens the matching link through AppContext.
 * The constructor installs the screen as the canvas's key listener and command listener, and it
 * adds an Exit command that quits the application.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows an animation canvas and follows the link registered for a pressed key.
 */
public final class AnimatedMenuScreen extends BaseScreen implements ResultListener, CommandListener {
    private Hashtable links;
    private GameCanvas canvas;
    private Command exitCommand = new Command("Exit", Command.SCREEN, 1);

    public AnimatedMenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.links = new Hashtable();
        this.canvas.keyListener = this;
        this.canvas.setCommandListener(this);
        this.canvas.addCommand(exitCommand);
    }

    /**
     * A later link for the same key replaces the earlier one.
     */
    public final void addLink(String key, RequestSpec link) {
        links.put(key, link);
    }

    public final void onShow(boolean isResume) {
        if (!isResume) {
            // Only a first show advances the canvas to its next screen; a resume keeps the
            // canvas's current state.
            canvas.showNextScreen();
        }
        AppContext.setCurrent(canvas);
        canvas.repaint();
    }
    
    public final void onHide(boolean toOtherScreen) {
    }

    public final void commandAction(Command command, Displayable screen) {
        if (screen == canvas && command == exitCommand) {
            AppContext.getInstance().exit();
        }
    }

    public final void handleResult(GameCanvas canvas, int action) {
        // Actions are matched by their decimal text, so action 4 finds the link added under "4".
        // When there is no link, the canvas is only repainted.
        String key = String.valueOf(action);
        try {
            RequestSpec link = (RequestSpec) links.get(key);
            canvas.repaint();
            if (link != null) {
                AppContext.getInstance().openNode(key, link);
            }
        } catch (Exception ex) {
            ErrorDialog.showException(ex, new StringBuffer("Error traversing AnimatedMenu link #").append(action).toString(), true);
        }
    }
}
