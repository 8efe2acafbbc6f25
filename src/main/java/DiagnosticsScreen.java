import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Shows a bunch of useful debugging information.
 */
public final class DiagnosticsScreen extends BaseScreen implements CommandListener {
    private MenuCanvas canvas = null;
    private Command backCommand;
    private ItemGroup form;

    public DiagnosticsScreen() {
        form = new ItemGroup("Diagnostics");
        int bg = AppContext.rowBg;
        int bgAlt = AppContext.rowBgAlt;
        int fg = AppContext.rowFg;
        int fgAlt = AppContext.rowFgAlt;

        canvas = new MenuCanvas(form);
        StringBuffer buff = new StringBuffer("Width: ");
        buff.append(canvas.getWidth());
        form.addItem(new TextBlock(buff.toString(), null, bg, bgAlt));

        buff = new StringBuffer("Height: ");
        buff.append(canvas.getHeight());
        form.addItem(new TextBlock(buff.toString(), null, fg, fgAlt));

        addFontLine("Small font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    bg, bgAlt);
        addFontLine("Small bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                    fg, fgAlt);
        addFontLine("Med font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                    bg, bgAlt);
        addFontLine("Med bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                    fg, fgAlt);
        addFontLine("Large font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE),
                    bg, bgAlt);
        addFontLine("Large bold font: ",
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                    fg, fgAlt);
        addFontLine("Regular: ", AppContext.regularFont,
                    bg, bgAlt);
        addFontLine("Bold Font: ", AppContext.boldFont, fg, fgAlt);

        buff = new StringBuffer("Network Retries: ");
        buff.append(HttpRetriever.getTotalRetries());
        form.addItem(new TextBlock(buff.toString(), null, bg, bgAlt));

        buff = new StringBuffer("Server: ");
        // Skip the http://
        int subsetStart = 7;
        int subsetEnd = AppContext.serverUrl.indexOf("/", subsetStart);
        buff.append(AppContext.serverUrl.substring(subsetStart, subsetEnd));
        form.addItem(new TextBlock(buff.toString(), null, fg, fgAlt));

        buff = new StringBuffer("Build: ");
        buff.append(AppContext.getProperty("Build", "N/A"));
        form.addItem(new TextBlock(buff.toString(), null, bg, bgAlt));

        boolean flipFlop = false;
        for (Enumeration e = StartupLoader.log.elements();
             e.hasMoreElements(); ) {
            int cbg = (flipFlop) ? bg : fg;
            int cbgAlt = (flipFlop) ? bgAlt : fgAlt;
            flipFlop = !flipFlop;
            form.addItem(new TextBlock(e.nextElement().toString(),
                                       null, cbg, cbgAlt));
        }
        canvas = null;
    }

    public final void onShow(boolean fromOtherScreen) {
        if (!fromOtherScreen) {
            canvas = new MenuCanvas(form);
            canvas.setCommandListener(this);
            backCommand = this.createBackCommand();
            canvas.addCommand(backCommand);
        }
        AppContext.setCurrent(canvas);
    }

    public final void onHide(boolean toOtherScreen) {
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == canvas && c == backCommand) {
            AppContext.getInstance().goBack();
        }
    }

    private final void addFontLine(String label, Font f, int bg, int bgAlt) {
        if (f != null) {
            StringBuffer buff = new StringBuffer(label);
            buff.append(f.getHeight());
            form.addItem(new TextBlock(buff.toString(), f, bg, bgAlt));
        } else {
            StringBuffer buff = new StringBuffer(label);
            buff.append("(null)");
            form.addItem(new TextBlock(buff.toString(), f, bg, bgAlt));
        }
    }

}
