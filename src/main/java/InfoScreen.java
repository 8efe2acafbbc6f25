import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoScreen extends BaseScreen implements PaintFilter, CommandListener {
    private ItemGroup infoList;
    private MenuCanvas screen = null;
    private Command backCommand;
    private SequenceMatcher diagnosticsKeys = new SequenceMatcher(new int[] {14, 11, 11});
    private SequenceMatcher menuKeys = new SequenceMatcher(new int[] {11, 19, 13, 17, 15});

    public InfoScreen() {
        infoList = new ItemGroup("Info");
        int labelBg = AppContext.labelBg;
        int labelFg = AppContext.labelFg;
        int valueBg = AppContext.labelColor;
        int valueFg = AppContext.valueColor;
        int key;
        String[][] pairs = {
                {"Application", AppContext.getProperty("MIDlet-Name", "<unknown>")},
                {"Version", AppContext.getProperty("MIDlet-Version", "<unknown>")},
                {"Copyright", AppContext.getProperty("Application-Copyright", getCopyright())},
                {"Platform-Id", AppContext.config[3]},
                {"Instance-Id", AppContext.config[1]},
        };
        for (key = 0; key < pairs.length; key++) {
            TextBlock block = new TextBlock(pairs[key][0], null, labelBg, labelFg);
            infoList.addItem(block);

            // Values are indented by four spaces under their label and use the value colors, and
            // only the value rows may be made selectable.
            StringBuffer sb = new StringBuffer("    ");
            sb.append(pairs[key][1]);
            block = new TextBlock(sb.toString(), null, valueBg, valueFg);
            block.setSelectable(AppContext.infoSelectable);
            infoList.addItem(block);
        }
    }

    public final void onShow(boolean isResume) {
        menuKeys.reset();
        diagnosticsKeys.reset();
        if (!isResume) {
            screen = new MenuCanvas(infoList);
            screen.setCommandListener(this);
            screen.callback = this;
            screen.inputEnabled = true;
            // A new back command is made with each new canvas, so commandAction compares against
            // the one attached to the current canvas.
            backCommand = createBackCommand();
            screen.addCommand(backCommand);
        }
        AppContext.setCurrent(screen);
    }
    
    public final void onHide(boolean toOtherScreen) {
        // no-op
    }

    private final String getCopyright() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        StringBuffer sb = new StringBuffer("2003-");
        sb.append(year);
        sb.append(" Acme Mobile Corp.");
        return sb.toString();
    }

    public final void commandAction(Command command, Displayable screen) {
        if (screen == this.screen && command == backCommand) {
            AppContext.getInstance().goBack();
        }
    }

    public final boolean handleKey(MenuCanvas list, ItemGroup model, int selectedIndex, int keyNumber, int action) {
        // Both matchers see every key, so a single key can advance both sequences.
        if (diagnosticsKeys.matchNext(keyNumber)) {
            DiagnosticsScreen next = new DiagnosticsScreen();
            AppContext.getInstance().showScreen(next);
        }
        if (menuKeys.matchNext(keyNumber)) {
            AppContext.getInstance().showNextScreen();
        }
        return false;
    }
}
