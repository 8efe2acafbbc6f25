/*
 * Builds, once in the constructor, a read-only list of diagnostic rows: canvas width and height,
 * the line height of six system fonts and two app fonts, the network retry total, the server host,
 * the build property, and then one row per startup log entry. Rows alternate between the normal
 * and the alternate row colours. The canvas made in the constructor only measures the screen and
 * is then dropped. onShow builds the displayed canvas and its back command on first entry and
 * reuses them when returning from a sub-screen. The back command hands control to
 * AppContext.goBack.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Shows a bunch of useful debugging information.
 */
public final class DiagnosticsScreen extends BaseScreen implements CommandListener {
    /**
     * Canvas currently shown by this screen; null between construction and the first
     * onShow(false), and compared with the Displayable in commandAction.
     */
    private MenuCanvas canvas = null;
    private Command backCommand;
    private ItemGroup form;

    public DiagnosticsScreen() {
        form = new ItemGroup("Diagnostics");
        int text = AppContext.rowTextColor;
        int background = AppContext.rowBgColor;
        int altText = AppContext.altRowTextColor;
        int altBackground = AppContext.altRowBgColor;

        // This canvas exists only so the first two rows can read the screen size; it is discarded
        // at the end of the constructor.
        canvas = new MenuCanvas(form);
        StringBuffer buff = new StringBuffer("Width: ");
        buff.append(canvas.getWidth());
        form.addItem(new TextBlock(buff.toString(), null, text, background));

        buff = new StringBuffer("Height: ");
        buff.append(canvas.getHeight());
        form.addItem(new TextBlock(buff.toString(), null, altText, altBackground));

        addFontLine("Small font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    text, background);
        addFontLine("Small bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    altText, altBackground);
        addFontLine("Med font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                    text, background);
        addFontLine("Med bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                    altText, altBackground);
        addFontLine("Large font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE),
                    text, background);
        addFontLine("Large bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                    altText, altBackground);
        addFontLine("Regular: ", AppContext.regularFont,
                    text, background);
        addFontLine("Bold Font: ", AppContext.boldFont, altText, altBackground);

        buff = new StringBuffer("Network Retries: ");
        buff.append(HttpRetriever.getTotalRetries());
        form.addItem(new TextBlock(buff.toString(), null, text, background));

        buff = new StringBuffer("Server: ");
        // Skip the http://
        int subsetStart = 7;
        int subsetEnd = AppContext.serverUrl.indexOf("/", subsetStart);
        buff.append(AppContext.serverUrl.substring(subsetStart, subsetEnd));
        form.addItem(new TextBlock(buff.toString(), null, altText, altBackground));

        buff = new StringBuffer("Build: ");
        // Shows "N/A" when the Build property is absent.
        buff.append(AppContext.getProperty("Build", "N/A"));
        form.addItem(new TextBlock(buff.toString(), null, text, background));

        // Starts false so the first log row takes the alternate colours, continuing the
        // alternation after the Build row, which used the normal ones.
        boolean flipFlop = false;
        for (Enumeration e = StartupLoader.log.elements();
             e.hasMoreElements(); ) {
            int rowText = (flipFlop) ? text : altText;
            int rowBackground = (flipFlop) ? background : altBackground;
            flipFlop = !flipFlop;
            form.addItem(new TextBlock(e.nextElement().toString(),
                                       null, rowText, rowBackground));
        }
        // Drops the measuring canvas so that onShow(false) creates the one that is displayed.
        canvas = null;
    }

    public final void onShow(boolean fromOtherScreen) {
        // Only a first entry builds the canvas and back command; a return from a sub-screen reuses
        // them, so onShow(false) must have run before onShow(true).
        if (!fromOtherScreen) {
            canvas = new MenuCanvas(form);
            canvas.setCommandListener(this);
            // The label is "Exit" when previous is null and "Back" otherwise.
            backCommand = this.createBackCommand();
            canvas.addCommand(backCommand);
        }
        AppContext.setCurrent(canvas);
    }

    public final void onHide(boolean toOtherScreen) {
    }

    public final void commandAction(Command c, Displayable d) {
        // Reacts only to this screen's back command coming from its current canvas; any other
        // command is ignored.
        if (d == canvas && c == backCommand) {
            AppContext.getInstance().goBack();
        }
    }

    /**
     * Adds one row drawn in the given font and labelled with its pixel height, e.g. "Med font: "
     * and a height of 15 give "Med font: 15"; a null font gives "Med font: (null)", and that row
     * is still built with the null font.
     */
    private final void addFontLine(String label, Font f, int text, int background) {
        if (f != null) {
            StringBuffer buff = new StringBuffer(label);
            buff.append(f.getHeight());
            form.addItem(new TextBlock(buff.toString(), f, text, background));
        } else {
            StringBuffer buff = new StringBuffer(label);
            buff.append("(null)");
            form.addItem(new TextBlock(buff.toString(), f, text, background));
        }
    }

}
