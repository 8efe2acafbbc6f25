/*
 * Builds and shows an error screen from an exception, a single message or a titled list of lines.
 * Every static entry point ends in showErrors or showMessages, which wrap each line in a wrapped
 * TextBlock followed by a blank spacer. They then push the dialog, or, when fatal, replace the
 * current screen with it. showErrors also replaces the raw lines with a summary chosen by the
 * source tag and keeps them as details; one key sequence swaps the details in and another opens an
 * info screen. OK restarts the application when retry was requested and goes back otherwise.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorDialog extends BaseScreen implements CommandListener, PaintFilter {
    private MenuCanvas screen;
    /**
     * Raw error lines kept behind the summary; null when there are none or once they have been
     * swapped in, so the detail sequence takes effect at most once.
     */
    private ItemGroup details;
    /**
     * Set by the static factories after construction; commandAction reads it to choose between
     * restarting and going back.
     */
    private boolean retry = false;
    private Command okCommand = new Command("OK", Command.SCREEN, 1);
    /**
     * Both matchers are fed every key in handleKey; the first opens the info screen, the second
     * swaps in the details.
     */
    private SequenceMatcher infoKeys = new SequenceMatcher(new int[] {
        14, 11, 11 });
    private SequenceMatcher detailKeys = new SequenceMatcher(new int[] {
        21, 20, 21 });

    /**
     * The canvas gets this dialog as its callback and sends its commands, including OK, to
     * commandAction.
     */
    private ErrorDialog(ItemGroup model, ItemGroup details) {
        screen = new MenuCanvas(model);
        this.details = details;
        screen.callback = this;
        screen.inputEnabled = true;

        screen.addCommand(okCommand);
        screen.setCommandListener(this);
    }

    public void onShow(boolean asPane) {
        // Both matchers restart on every show, so keys typed during an earlier showing cannot
        // complete a sequence now.
        infoKeys.reset();
        detailKeys.reset();

        AppContext.setCurrent(screen);
    }

    /**
     * With asPane false the dialog drops its canvas, details and command and requests a
     * collection, so the instance cannot be shown again afterwards; a pane hide keeps everything.
     */
    public void onHide(boolean asPane) {
        if (!asPane) {
            // this is the end of life
            screen = null;
            details = null;
            okCommand = null;
            System.gc();
        }
    }

    public static final void showException(Exception ex, String where,
                                           boolean retry) {
        // Source "-2" reaches the generic branch of showErrors, so the summary reads "Please try
        // again. We apologize for the inconvenience (-2)."
        showExceptionWith(ex, where, "-2", retry);
    }

    public static final void showExceptionWith(Exception ex, String where,
                                               String source, boolean retry) {
        showExceptionDetails(ex, where, source, retry, false);
    }

    public static final void showExceptionDetails(Exception ex, String where,
                                                  String source, boolean retry,
                                                  boolean fatal) {
        String[] message = new String[3];
        // Three lines: the exception's toString, the caller's context and getMessage, which prints
        // as "null" when the exception has no message.
        message[0] = "Exception: " + ex.toString();
        message[1] = "Context: " + where;
        message[2] = "Message: " + ex.getMessage();

        showErrors(message, source, retry, fatal);
    }

    public static final void showError(String message, boolean retry) {
        // A null source selects the generic network summary ending in a plain period.
        showNetworkError(message, null, retry);
    }

    public static final void showErrorDialog(String message, boolean retry,
                                             boolean fatal) {
        showErrorMessage(message, null, retry, fatal);
    }

    public static final void showErrorMessage(String message, String source,
                                              boolean retry, boolean fatal) {
        String[] errors = new String[1];
        errors[0] = message;
        showErrors(errors, source, retry, fatal);
    }

    public static final void showNetworkError(String msgs, String displayText,
                                              boolean retry) {
        showErrorMessage(msgs, displayText, retry, false);
    }

    public static final void showErrors(String[] errors, String source,
                                        boolean retry, boolean fatal) {
        // Holds the raw lines; it becomes the dialog's details unless the source is "detail".
        ItemGroup itemList = new ItemGroup("Error");

        // A blank TextBlock follows each line, so three lines give six items.
        for (int i = 0; i < errors.length; i++) {
            TextBlock errorText = new TextBlock(errors[i]);
            errorText.setWrapped(true);
            itemList.addItem(errorText);
            itemList.addItem(new TextBlock(" "));
        }

        ItemGroup displayList;

        // Source "detail" shows the raw lines at once and leaves no details, so the detail
        // sequence then does nothing.
        if ((source != null) && source.equals("detail")) {
            displayList = itemList;
            itemList = null;
        }
        else {
            // "startup" and "slideshow" get fixed explanations; the startup one names the
            // MIDlet-Name descriptor property, falling back to "the application".
            if ((source != null) && source.equals("startup")) {
                displayList = new ItemGroup("Error");
                TextBlock tb = new TextBlock("Unable to initialize " +
                                             AppContext.getProperty("MIDlet-Name",
                                                          "the application") +
                                             ".  We apologize for the inconvenience.  Please ensure " +
                                             "that you have adequate signal strength and try again.");
                tb.setWrapped(true);
                displayList.addItem(tb);
            }
            else if ((source != null) && source.equals("slideshow")) {
                displayList = new ItemGroup("Slideshow");
                TextBlock tb = new TextBlock("There was an error playing the slideshow.  We apologize for the inconvenience.  Please ensure " +
                                             "that you have adequate signal strength and try again.");
                tb.setWrapped(true);
                displayList.addItem(tb);
            }
            else {
                displayList = new ItemGroup("Network");
                StringBuffer text = new StringBuffer("Please try again. We apologize for the inconvenience");

                // Any other non-null source is appended in parentheses, for example "error" gives
                // "... inconvenience (error)."
                if (source != null) {
                    text.append(" (");
                    text.append(source);
                    text.append(").");
                }
                else {
                    text.append(".");
                }

                TextBlock tb = new TextBlock(text.toString());
                tb.setWrapped(true);
                displayList.addItem(tb);
            }
        }

        // the error details can be brought up from the dialog
        ErrorDialog d = new ErrorDialog(displayList, itemList);
        d.retry = retry;

        // A fatal dialog replaces the current screen; otherwise it is pushed on top of the current
        // one.
        if (fatal) {
            AppContext.getInstance().showScreen(d);
        }
        else {
            AppContext.getInstance().pushScreen(d);
        }
    }

    public static final void showSingleError(String title, String lines,
                                             boolean retry, boolean fatal) {
        String[] singleError = new String[1];
        singleError[0] = lines;
        showMessages(title, singleError, retry, fatal);
    }

    public static final void showMessages(String title, String[] errors,
                                          boolean retry, boolean fatal) {
        // Unlike showErrors, the lines are shown as given under the caller's title and no details
        // are kept.
        ItemGroup model = new ItemGroup(title);

        for (int i = 0; i < errors.length; i++) {
            TextBlock tb = new TextBlock(errors[i]);
            tb.setWrapped(true);
            model.addItem(tb);
            model.addItem(new TextBlock(" "));
        }

        ErrorDialog d = new ErrorDialog(model, null);
        d.retry = retry;

        if (fatal) {
            AppContext.getInstance().showScreen(d);
        }
        else {
            AppContext.getInstance().pushScreen(d);
        }
    }

    public boolean handleKey(MenuCanvas canvas, ItemGroup model, int selectedIndex,
                               int key, int action) {
        // The two checks are independent, so one key advances both matchers.
        if (infoKeys.matchNext(key)) {
            // open the info screen
            AppContext.getInstance().showScreen(new InfoScreen());
        }

        // details is cleared before the model swap so a repeated sequence finds nothing to show.
        if (detailKeys.matchNext(key) && (details != null)) {
            ItemGroup next = details;
            details = null;
            screen.setModel(next);
        }

        return false;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // With retry set, the whole application restarts instead of returning.
            if (retry) {
                AppContext.getInstance().restart();
            }
            else {
                AppContext.getInstance().goBack();
            }
        }
    }
}
