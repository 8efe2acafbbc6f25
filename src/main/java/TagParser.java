/*
 * Dispatches tags from ResponseParser by their numeric name. It checks attribute counts, then
 * applies each tag either to global state in AppContext or to a target object. Each constructor
 * stores one target (an instance-id buffer, a game canvas, an animated menu, a list or a document)
 * in the attributes table. getHandler fails when a tag needs a target that is absent. The same
 * table also receives results such as "startup_message", "reload" and "BinResourceCount" for
 * callers to read. handleCommonTag runs first for every tag; anything it does not handle goes to
 * the chain in handleResponse, where an unknown name throws.
 */
import java.util.Hashtable;

/**
 * Parses query server tags and their attributes into UI actions.
 */
public class TagParser implements ResponseHandler {

    public TagParser() {
    }

    /**
     * Tag "100" overwrites this buffer with the reported instance id.
     */
    public TagParser(StringBuffer iid) {
        attributes.put("iid", iid);
    }

    public TagParser(GameCanvas canvas) {
        attributes.put("animation", canvas);
    }

    public TagParser(AnimatedMenuScreen menu) {
        attributes.put("animated_menu", menu);
    }

    public TagParser(MenuScreen list) {
        attributes.put("list", list);
    }

    public TagParser(DocumentScreen doc) {
        attributes.put("text", doc);
    }

    public final boolean handleCommonTag(String tagName, String[] attrs) throws Exception, ProtocolException {
        boolean handled = false;
        if (tagName.equals("0")) {
            checkExactAttributes(tagName, attrs, 2);
            // Tag "0" always aborts parsing with a ProtocolException built from its two
            // attributes, with the second attribute passed first.
            throw new ProtocolException(attrs[1], attrs[0]);
        } else if (tagName.equals("1")) {
            checkExactAttributes(tagName, attrs, 1);
            handled = true;
        } else if (tagName.equals("202")) {
            checkExactAttributes(tagName, attrs, 1);
            AppContext.setConfig(5, attrs[0]);
            handled = true;
        }
        // A true result stops handleResponse from looking further.
        return handled;
    }

    public final void checkExactAttributes(String tagName, String[] attrs, int expected) throws Exception {
        // Example: tag "29" with 3 attributes fails with "...29: 3, expected 4".
        if (attrs.length != expected) {
            StringBuffer msg = new StringBuffer("Invalid # of attributes for element ");
            msg.append(tagName).append(": ").append(attrs.length);
            msg.append(", expected ");
            msg.append(expected);
            throw new Exception(msg.toString());
        }
    }

    public final void checkMinAttributes(String tagName, String[] attrs, int min) throws Exception {
        if (attrs.length < min) {
            StringBuffer msg = new StringBuffer("Invalid # of attributes for element ");
            msg.append(tagName).append(": ").append(attrs.length);
            msg.append(", expected at least ");
            msg.append(min);
            throw new Exception(msg.toString());
        }
    }

    public void handleResponse(String tagName, String[] attrs) throws Exception, ProtocolException {
        if (handleCommonTag(tagName, attrs)) {
            return;
        }
        if (tagName.equals("203")) {
            checkMinAttributes(tagName, attrs, 2);
            AppContext app = AppContext.getInstance();
            // The attributes go to AppContext and, when present, to the animated menu and the
            // list. The menu gets a placeholder link under attrs[0], which a later "204" tag for
            // the same key replaces.
            app.addLines(attrs);

            AnimatedMenuScreen menu = (AnimatedMenuScreen) getOptionalHandler("animated_menu");
            if (menu != null) {
                RequestSpec defaultLink = new RequestSpec("1", "-1", "-1");
                menu.addLink(attrs[0], defaultLink);
            }

            MenuScreen list = (MenuScreen) getOptionalHandler("list");
            if (list != null) {
                list.load(attrs);
            }
        } else if (tagName.equals("50")) {
            checkMinAttributes(tagName, attrs, 2);
            // Unlike the optional targets above, the document target is required; without it,
            // getHandler throws.
            DocumentScreen doc = (DocumentScreen) getHandler("text");
            doc.addSectionLines(attrs);
        } else if (tagName.equals("100")) {
            checkExactAttributes(tagName, attrs, 1);
            // An existing instance id is kept, because config slot 1 is only filled when it is
            // empty. The buffer target is overwritten every time.
            if (AppContext.config[1].equals("")) {
                AppContext.setConfig(1, attrs[0]);
            }

            StringBuffer iid = (StringBuffer) getOptionalHandler("iid");
            if (iid != null) {
                iid.setLength(0);
                iid.append(attrs[0]);
            }
        } else if (tagName.equals("102")) {
            checkExactAttributes(tagName, attrs, 16);
            int i = 0;
            AppContext.titleColor = AppContext.parseColor(attrs[i++]);
            AppContext.textColor = AppContext.parseColor(attrs[i++]);
            AppContext.linkColor = AppContext.parseColor(attrs[i++]);
            AppContext.barColor = AppContext.parseColor(attrs[i++]);
            AppContext.defaultFocusBgColor = AppContext.parseColor(attrs[i++]);
            AppContext.highlightColor = AppContext.parseColor(attrs[i++]);
            AppContext.footerColor = AppContext.parseColor(attrs[i++]);
            AppContext.accentColor = AppContext.parseColor(attrs[i++]);
            AppContext.labelColor = AppContext.parseColor(attrs[i++]);
            AppContext.valueColor = AppContext.parseColor(attrs[i++]);
            AppContext.labelBg = AppContext.parseColor(attrs[i++]);
            AppContext.labelFg = AppContext.parseColor(attrs[i++]);
            // attributes 12 and 13 are not used; 14 is only validated as a color
            AppContext.parseColor(attrs[14]);
            // The last attribute is a count, stored both in the table and in AppContext.
            int binResources = Integer.parseInt(attrs[15]);
            attributes.put("BinResourceCount", new Integer(binResources));
            AppContext.binResourceCount = binResources;
        } else if (tagName.equals("110")) {
            checkMinAttributes(tagName, attrs, 9);
            PageState state = new PageState();
            int i = 0;
            state.id = Integer.parseInt(attrs[i++]);
            state.backgroundFrame = Integer.parseInt(attrs[i++]);
            // With ParseBGColor enabled, an extra hexadecimal color follows the frame number,
            // which shifts every later attribute by one.
            if (parseBgColor) {
                state.backgroundColor = Integer.parseInt(attrs[i++], 16);
            }
            state.slot = PageState.parseKey(attrs[i++]);
            state.initial = (Integer.parseInt(attrs[i++]) == 1);
            state.action = Integer.parseInt(attrs[i++]);
            state.upTarget = Integer.parseInt(attrs[i++]);
            state.downTarget = Integer.parseInt(attrs[i++]);
            state.leftTarget = Integer.parseInt(attrs[i++]);
            state.rightTarget = Integer.parseInt(attrs[i++]);

            String[] op = null;
            String element = "SubImage";
            // Each remaining attribute is a comma-separated triple, e.g. "4,10,20" becomes a
            // Placement of 4, 10 and 20; any other count throws.
            for ( ; i < attrs.length; i++) {
                op = ResponseParser.split(attrs[i], ',');
                checkExactAttributes(element, op, 3);
                state.addItem(new Placement(Integer.parseInt(op[0]),
                Integer.parseInt(op[1]), Integer.parseInt(op[2])));
            }
            GameCanvas vc = (GameCanvas) getHandler("animation");
            vc.registerScreen(state);
        } else if (tagName.equals("111")) {
            checkMinAttributes(tagName, attrs, 2);
            IndexedList indexes = new IndexedList(Integer.parseInt(attrs[0]));
            String[] op = null;
            String element = "FrameDefinition";
            int maxLength = attrs.length;
            // The attributes after the first are comma-separated pairs, added to the list built
            // from attrs[0].
            for (int i = 1; i < maxLength; i++) {
                op = ResponseParser.split(attrs[i], ',');
                checkExactAttributes(element, op, 2);
                indexes.addEntry(Integer.parseInt(op[0]), Integer.parseInt(op[1]));
            }
            GameCanvas vc = (GameCanvas) getHandler("animation");
            vc.registerTrigger(indexes);
        } else if (tagName.equals("112")) {
            checkMinAttributes(tagName, attrs, 2);
            GameCanvas vc = (GameCanvas) getHandler("animation");
            vc.setViewSize(Integer.parseInt(attrs[0]), Integer.parseInt(attrs[1]));
        } else if (tagName.equals("29")) {
            checkExactAttributes(tagName, attrs, 4);
            // The four attributes are stored unchanged for the caller.
            attributes.put("startup_message", attrs);
        } else if (tagName.equals("200")) {
            checkMinAttributes(tagName, attrs, 5);
            AppContext.setConfig(2, attrs[0]);
            // Only attrs[0], attrs[1] and attrs[3] are read. A "1" in the second sets the reload
            // flag, and a "1" in the fourth requests a reload.
            if (attrs[1].equals("1")) {
                attributes.put("reload", new Boolean(true));
            }
            if (attrs[3].equals("1")) {
                AppContext.requestReload(true);
            }
        } else if (tagName.equals("204")) {
            checkExactAttributes(tagName, attrs, 5);
            // attrs[1] is not read. The link under attrs[0] replaces any earlier link for that
            // key, including a "203" placeholder.
            String type = attrs[2];
            String arg = attrs[3];
            String host = attrs[4];
            AnimatedMenuScreen menu = (AnimatedMenuScreen) getHandler("animated_menu");
            menu.addLink(attrs[0], new RequestSpec(type, arg, host));
        } else if (tagName.equals("28")) {
            // accepted and ignored
        } else {
            throw new Exception("Unknown tag: " + tagName);
        }
    }

    public final Object getHandler(String key) throws Exception {
        Object handler = attributes.get(key);
        if (handler == null) {
            // A required target fails with a message naming the key, whereas getOptionalHandler
            // returns null.
            throw new Exception("No handler registered for " + key);
        }
        return handler;
    }

    public final Object getOptionalHandler(String key) {
        return attributes.get(key);
    }

    public final void registerHandler(String key, Object value) {
        attributes.put(key, value);
    }

    private Hashtable attributes = new Hashtable();
    /**
     * Read once when the class is initialized, so the property's value at that moment governs all
     * later parsing.
     */
    private static boolean parseBgColor = AppContext.getIntProperty("ParseBGColor", 0) == 1;
}
