import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts BeerNutz in MicroEmulator's Headless mode, in this JVM, and drives
 * its screens as a user does: keys and commands.
 */
final class Phone {

    /** Starts the MIDlet with BeerNutz.jad, each extra line added or replacing its key. */
    static void start(String... lines) throws Exception {
        // Each extra line drops the descriptor lines that start with its key, up to and including
        // the ':'. The extras then go at the end.
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("BeerNutz.jad"))) {
            boolean replaced = false;
            for (String extra : lines) {
                // For example, "Server-Count: 2" drops lines starting with "Server-Count:". An
                // extra with no ':' matches every line, leaving only the extras.
                replaced |= line.startsWith(extra.substring(0, extra.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.append(line).append('\n');
            }
        }
        for (String extra : lines) {
            jad.append(extra).append('\n');
        }
        File file = File.createTempFile("BeerNutz", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        // The system class loader lets the tests read the same static fields as the app. RMS in
        // memory keeps the stores of one login for the next within this JVM.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--propertiesjad", file.getPath(), "BeerNutz"});
    }

    /**
     * Starts a query server stand-in on a free port with the given records before
     * those of stubs/content.txt (the first version record counts). Returns its
     * Server-URL line.
     */
    static String serve(String... records) throws Exception {
        return serve(0, records);
    }

    /** As serve(records), on the given port (0 a free one). */
    static String serve(int port, String... records) throws Exception {
        List<String> content = new ArrayList<String>(Arrays.asList(records));
        // The given records come before those of the file.
        content.addAll(Files.readAllLines(Paths.get("stubs/content.txt")));
        File file = File.createTempFile("content", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        // Replaces the previous server in this field; tests stop and restart the current one
        // through it.
        server = new QueryServer(file.getPath());
        // start(0) binds a free port and returns the port it bound.
        return "Server-URL: http://localhost:" + server.start(port) + "/beernutz";
    }

    static QueryServer server;

    /** Back to the bottom of the screen stack: the main menu. */
    static void mainMenu() throws Exception {
        AppContext.getInstance().showNextScreen();
        waitFor("GameCanvas");
    }

    /** Opens a node that fails and waits for the Network dialog. */
    static void openFailing(String kind, String argument) throws Exception {
        AppContext.getInstance().openNode(argument, new RequestSpec(kind, argument, "main"));
        waitFor("Network");
    }

    /** Opens a node that fails: the details behind the Network dialog (# * #). */
    static String errorDetails(String kind, String argument) throws Exception {
        openFailing(kind, argument);
        keys("#*#");
        return lines();
    }

    /** The id of the page the animated menu shows. */
    static int page() throws Exception {
        // Animation pages have ids of page*10+n: the triggers run from page 1 through 11 and 12 to
        // page 2.
        return ((PageState) field(current(), "currentScreen")).id;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The title of the list on screen, or the class name of any other screen. */
    static String title() throws Exception {
        Displayable d = current();
        if (d instanceof MenuCanvas) {
            return ((ItemGroup) field(d, "model")).title;
        }
        // No displayable gives "", so a pending screen never matches a real title.
        return d == null ? "" : d.getClass().getName();
    }

    /** Waits until the screen's title is the one given; fails after 20 s. */
    static void waitFor(String title) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!title.equals(title())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + title + ", on screen: " + title() + " " + lines());
            }
            Thread.sleep(50);
        }
    }

    /** The texts of the list on screen, one a line (wrapped lines joined again). */
    static String lines() throws Exception {
        StringBuilder text = new StringBuilder();
        ItemGroup model = (ItemGroup) field(current(), "model");
        for (int i = 0; i < model.itemCount(); i++) {
            LayoutItem item = model.getItem(i);
            if (item instanceof TextBlock) {
                text.append(String.join(" ", (String[]) field(item, "lines")).trim()).append('\n');
            } else if (item instanceof PageIndicator) {
                text.append(field(item, "text")).append('\n');
            }
        }
        return text.toString();
    }

    /** Presses a key given by its game action (Canvas.UP ...). */
    static void action(int gameAction) throws Exception {
        // Only a press, with the key code the canvas maps to the game action. The current screen
        // must be a Canvas.
        device().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        settle();
    }

    /** Presses keys by their characters: 0-9, * and #. */
    static void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // The character serves as the key code, which matches MIDP's codes: '0' is 48, '*' is
            // 42, '#' is 35.
            device().keyPressed(c);
            settle();
        }
    }

    /** Waits until the phone's event thread has handled what was queued. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only after everything queued earlier on the event thread has run. A
        // timeout after 10 s returns without failing.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    private static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Back, after the 500 ms in which the screens ignore a second Back. */
    static void back() throws Exception {
        // 600 ms clears the 500 ms window, so this Back is not ignored as a second one.
        Thread.sleep(600);
        command("Back");
    }

    /** Chooses the command with this label on the screen shown. */
    static void command(String label) throws Exception {
        final Displayable d = current();
        // Reached by reflection because Displayable offers no public getter.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // Run on the event thread, as a real command would be; settle then waits for its
                // effects.
                Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(
                    () -> device().commandAction((Command) c, d));
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title());
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, so private fields of a base class are found too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
