/*
 * Keeps the application's global state in static fields: config slots, server URL, login and
 * session parameter strings, theme colours, fonts and images. Alongside that, one instance owns
 * the MIDlet, its Display, a stack of BaseScreens linked through their previous field, screen
 * factories keyed by request kind, and stored menu lines. The constructor must run before anything
 * else, because getProperty, setCurrent and getInstance all read the static instance it sets.
 * Navigation calls onHide on the screen being left and then onShow or goBack on the screen
 * reached. setConfig and onLoggedIn rebuild loginParams and sessionKey from the config slots, so a
 * write straight into config leaves loginParams stale.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The application's controller: its settings, theme, fonts and images, the
 * stack of screens, and the screens opened for each kind of node.
 */
public final class AppContext {
    /**
     * Stays null until the constructor runs; until then getProperty returns its default and
     * setCurrent fails on the null reference.
     */
    private static AppContext instance = null;
    /**
     * Created when the class loads, so it exists before any instance and is shared by all of them.
     */
    private static LicenseManager licenseManager = new LicenseManager();

    /**
     * Slots: 0 resource prefix (MIDlet-Name), 1 instance id, 2 content
     * version, 3 platform id, 4 product id, 5 session token.
     */
    public static String[] config = { "", "", "", "", "", "" };
    /**
     * Null when the JAD has no Server-URL; tests reassign it directly to point the next login at
     * another server.
     */
    public static String serverUrl = null;
    public static String loginParams = "";
    public static String sessionKey = "";
    /**
     * The number of bres-N stores that requestReload deletes, from bres-0 up to bres-(count-1);
     * with 0, only gres and dres go.
     */
    public static int binResourceCount = 1;

    // theme; tag 102 sets the first twelve
    public static int titleColor = 0xFFFFFF;
    public static int textColor = 0x000000;
    public static int linkColor = 0x0000C0;
    public static int barColor = 0xC0C0C0;
    public static int defaultFocusBgColor = 0x204080;
    public static int highlightColor = 0x606060;
    public static int footerColor = 0xE0E0E0;
    public static int accentColor = 0x000000;
    public static int labelColor = 0x000000;
    public static int valueColor = 0xFFFFFF;
    public static int labelBg = 0x000000;
    public static int labelFg = 0xD0D0D0;
    public static int bgColor = 0xFFFFFF;
    public static int altTextColor = 0x000000;
    public static int altBgColor = 0xE8E8E8;
    public static int defaultFgColor = 0x000000;
    public static int defaultBgColor = 0xFFFFFF;
    public static int defaultFocusColor = 0xFFFFFF;
    public static int defaultScreenColor = 0x000000;
    public static int backgroundColor = 0xFFFFFF;
    public static int progressTextColor = 0x000000;
    public static int titleBackground = 0x204080;
    // diagnostics rows: text and background of the two alternating rows
    public static int rowTextColor = 0x000000;
    public static int rowBgColor = 0xFFFFFF;
    public static int altRowTextColor = 0x000000;
    public static int altRowBgColor = 0xE0E0E0;

    public static int itemIndent = 12;
    public static int labelIndent = 2;
    public static boolean textSelectable = false;
    public static boolean infoSelectable = false;

    /**
     * scrollFont and emphasisFont take this same Font object now; assigning defaultFont later does
     * not change them.
     */
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font scrollFont = defaultFont;
    public static Font emphasisFont = defaultFont;
    public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font regularFont = menuFont;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldFont = smallBoldFont;
    public static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static Image titleImage = null;
    public static Image footerImage = null;

    private MIDlet midlet;
    private Display display;
    /**
     * The top of the screen stack; each screen's previous field links down to the bottom, whose
     * previous is null.
     */
    private BaseScreen current = null;
    /**
     * The last displayable given to setCurrent, kept so the one it replaces can be cleared.
     */
    private Displayable shown = null;
    /**
     * Maps a request kind such as "1" to the ScreenFactory that openNode uses.
     */
    private Hashtable factories = new Hashtable();
    /**
     * Maps a menu key, the first element of its lines, to the lines stored by addLines.
     */
    private Hashtable menus = new Hashtable();

    public AppContext(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Can call getProperty here because instance was set just above; slots 1, 2 and 5 start
        // empty.
        config = new String[] { getProperty("MIDlet-Name", ""), "", "",
            getProperty("Platform-Id", ""), getProperty("Product-Id", ""), "" };
        // Builds loginParams for the first time from the freshly read platform and product ids.
        setConfig(1, "");
        serverUrl = getProperty("Server-URL", null);

        // Kind "1" builds a menu from lines stored under the node id by addLines; when no lines
        // are stored, it enqueues requests built from the spec instead.
        registerFactory("1", new ScreenFactory() {
            public final BaseScreen create(String id, RequestSpec spec) throws Exception {
                MenuScreen menu = new MenuScreen();
                String[] lines = (String[]) menus.get(id);
                if (lines != null) {
                    menu.load(lines);
                } else {
                    menu.enqueue(spec.buildRequests(MenuScreen.getQueryIds()));
                }
                return menu;
            }});
        // A single factory object serves kinds "2" and "3"; it ignores the id and builds the
        // document from the spec alone.
        ScreenFactory documents = new ScreenFactory() {
            public final BaseScreen create(String id, RequestSpec spec) throws Exception {
                return new DocumentScreen(spec);
            }};
        registerFactory("2", documents);
        registerFactory("3", documents);
    }

    public static final AppContext getInstance() {
        return instance;
    }

    public static final String getProperty(String key, String defaultValue) {
        String value = null;
        if (instance != null) {
            // A key missing from the JAD and manifest gives null, which becomes defaultValue
            // below.
            value = instance.midlet.getAppProperty(key);
        }
        return (value == null) ? defaultValue : value;
    }

    public static final int getIntProperty(String key, int defaultValue) {
        int result = defaultValue;
        String value = getProperty(key, null);
        if (value != null) {
            try {
                // Trims before parsing, so " 2 " gives 2; a non-numeric value such as "two" leaves
                // the default in place.
                result = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Stores a config slot and keeps the login parameters current.
     */
    public static final void setConfig(int slot, String value) {
        // The slot must be 0 to 5, or this throws ArrayIndexOutOfBoundsException before
        // loginParams changes. Whatever the slot, loginParams is rebuilt: tag 22 carries slots 3
        // and 4, and tag 23 carries slot 1.
        config[slot] = value;
        ParamBuilder params = new ParamBuilder();
        params.addArray("22", new String[] { config[3], config[4] });
        params.addPair("23", config[1]);
        loginParams = params.toString();
    }

    public static final int parseColor(String hex) {
        // Takes bare hex digits, so "802000" gives 0x802000; a "#" or "0x" prefix throws
        // NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Shows a displayable; once it is shown, the one it replaced clears what
     * it holds.
     */
    public static final void setCurrent(Displayable screen) {
        final Display display = instance.display;
        final Displayable replaced = instance.shown;
        instance.shown = screen;
        display.setCurrent(screen);
        // Only a different, Refreshable displayable is cleared. callSerially runs after the queued
        // display events, so the check sees whether the switch really happened; if replaced is
        // back on screen by then, its progress is kept.
        if ((replaced != screen) && (replaced instanceof Refreshable)) {
            display.callSerially(new Runnable() {
                public void run() {
                    if (display.getCurrent() != replaced) {
                        ((Refreshable) replaced).clearProgress();
                    }
                }
            });
        }
    }

    public static final LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public static final boolean volumeSupported() {
        // Always false, as is canAdjustVolume below.
        return false;
    }

    public final boolean canAdjustVolume(RequestSpec spec) {
        return false;
    }

    public final boolean canRun() {
        // Delegates the check to MidletHelper, passing the progress screen; that screen exists
        // only once start has created it.
        return new MidletHelper(midlet).check(ProgressScreen.getInstance());
    }

    /**
     * Creates the progress screen and shows the server chooser, which goes
     * on to the login.
     */
    public final boolean start() {
        boolean started = false;
        try {
            // The progress screen must exist before any screen that loads data is shown.
            ProgressScreen.createInstance("progress", null);
            // With no Server-Count property, the chooser gets 0 servers.
            showScreen(new ServerChooser(getIntProperty("Server-Count", 0)));
            started = true;
        } catch (Exception e) {
            // Any startup failure is shown in a dialog, and start then returns false.
            ErrorDialog.showExceptionDetails(e, "Startup", "startup", false, true);
        }
        return started;
    }

    public final void proceed() {
        showScreen(new StartupLoader(true));
    }

    public final void resume() {
        // Sets the already-current displayable again, so the platform shows it once more after a
        // pause.
        display.setCurrent(display.getCurrent());
    }

    /**
     * Drops all screens and logs in again.
     */
    public final void restart() {
        // Only the top screen gets onHide; screens below it are dropped without one. Because
        // current is null, the StartupLoader shown next has no previous and becomes the bottom of
        // the stack.
        if (current != null) {
            current.onHide(false);
        }
        current = null;
        proceed();
    }

    public final void exit() {
        midlet.notifyDestroyed();
    }

    /**
     * Shows a screen on top of the current one, which Back returns to.
     */
    public final void pushScreen(BaseScreen screen) {
        if (current != null) {
            // Passes true only here, where the hidden screen stays on the stack for Back; every
            // other caller passes false.
            current.onHide(true);
        }
        screen.previous = current;
        current = screen;
        screen.onShow(false);
    }

    /**
     * Shows a screen in place of the current one.
     */
    public final void showScreen(BaseScreen screen) {
        BaseScreen previous = null;
        if (current != null) {
            current.onHide(false);
            previous = current.previous;
        }
        // The new screen takes over the old top's previous, so Back skips the replaced screen:
        // with A under B, showScreen(C) leaves A under C.
        screen.previous = previous;
        current = screen;
        screen.onShow(false);
    }

    /**
     * Returns to the previous screen; from the bottom of the stack it exits.
     */
    public final void goBack() {
        BaseScreen screen = current;
        // Throws NullPointerException if no screen is current. The screen returned to gets goBack,
        // not onShow.
        if (screen.previous == null) {
            exit();
        } else {
            screen.onHide(false);
            current = screen.previous;
            current.goBack();
        }
    }

    /**
     * Returns to the bottom of the stack (after login, the main menu).
     */
    public final void showNextScreen() {
        BaseScreen bottom = current;
        // Walks down the previous links; when the top is already the bottom, only its goBack runs.
        while (bottom.previous != null) {
            bottom = bottom.previous;
        }
        if (bottom != current) {
            // Only the top gets onHide; the screens between it and the bottom are skipped without
            // one.
            current.onHide(false);
            current = bottom;
        }
        bottom.goBack();
    }

    public final void registerFactory(String kind, ScreenFactory factory) {
        factories.put(kind, factory);
    }

    /**
     * Opens the screen for a node, by the kind of its request.
     */
    public final void openNode(String label, RequestSpec spec) throws Exception {
        // An unregistered kind gives a null factory and a NullPointerException. A factory that
        // throws leaves the stack unchanged, because the push happens only after create returns.
        ScreenFactory factory = (ScreenFactory) factories.get(spec.kind);
        pushScreen(factory.create(label, spec));
    }

    /**
     * Keeps the lines of a menu (tag 203) by its key.
     */
    public final void addLines(String[] lines) {
        // The first element is the key; storing a later menu with the same key replaces the
        // earlier one, and an empty array throws.
        menus.put(lines[0], lines);
    }

    /**
     * The registration is done: queries go with the new session token.
     */
    public final void onLoggedIn() {
        ParamBuilder key = new ParamBuilder();
        // Tag 24 carries the session token from slot 5; that slot must be set before this call.
        key.addPair("24", config[5]);
        sessionKey = key.toString();
    }

    /**
     * Drops the cached resource stores so the next login fetches them again.
     */
    public static final void requestReload(boolean dropCaches) {
        if (dropCaches) {
            // With MIDlet-Name "App" and binResourceCount 2, this deletes App-gres, App-dres,
            // App-bres-0 and App-bres-1.
            String prefix = config[0] + "-";
            RecordStorage.delete(prefix + "gres");
            RecordStorage.delete(prefix + "dres");
            for (int i = 0; i < binResourceCount; i++) {
                RecordStorage.delete(prefix + "bres-" + i);
            }
        }
    }
}
