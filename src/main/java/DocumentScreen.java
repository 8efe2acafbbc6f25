/*
 * Loads a paged text document and shows one section at a time in a MenuCanvas. The constructor
 * queues one or two queries from the RequestSpec. A binary reply becomes an image kept until the
 * next parsed line, and a text reply is parsed through ResponseParser and TagParser, which call
 * addSectionLines for each section. Each section ends with a PageIndicator whose total is filled
 * in by refresh, and canvas actions step between sections through scrollTo. Replies are handled
 * only while the active flag is true; onShow sets it and onHide clears it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class DocumentScreen extends QueryLoader implements CommandListener, PaintFilter {
    /**
     * True unless the ScrollTitles property is set to something other than 1; it decides whether a
     * title scroller is created.
     */
    private static final boolean scrollTitles = (AppContext.getIntProperty("ScrollTitles", 1) == 1);
    private MenuCanvas screen;
    private Vector items = new Vector();
    /**
     * -1 means no section has been chosen yet; refresh then picks section 0.
     */
    private int selectedIndex = -1;
    /**
     * Set whenever a section is added, so that page totals are recomputed before the next display
     * or scroll.
     */
    private boolean dirty = true;
    private boolean active = false;
    private Image pendingImage;
    private Command backCommand = null;
    private boolean keepData = false;
    private static PageIndicator emptyIndicator = new PageIndicator(0, 0, 0);
    private PageIndicator pageIndicator = emptyIndicator;
    private TextScroller scroller = null;

    private static final String[] singleFetchTags = { "302" };
    private static final String[] multiFetchTags = { "304", "303" };
    
    public DocumentScreen() {
        this(null, scrollTitles);
    }

    public DocumentScreen(RequestSpec source) {
        this(source, scrollTitles);
    }

    public DocumentScreen(RequestSpec source, boolean needsScroll) {
        screen = new MenuCanvas(new ItemGroup("(Error)"));
        screen.setCommandListener(this);
        screen.setFooterEnabled(false);
        screen.inputEnabled = true;
        screen.callback = this;
        if (needsScroll) {
            scroller = new TextScroller(screen);
        }
        if (source != null) {
            ParamBuilder[] paramSpecs = null;
            // Kind "2" fetches a single text reply. Any other kind fetches two, and the first of
            // those is marked binary.
            if (source.kind.equals("2")) {
                paramSpecs = source.buildRequests(singleFetchTags);
            } else {
                paramSpecs = source.buildRequests(multiFetchTags);
                paramSpecs[0].setBinary(true);
            }
            enqueue(paramSpecs);
        }
    }

    public final void addSectionLines(String[] records) {
        ItemGroup doc = new ItemGroup(records[0]);
        TextBlock block;
        for (int i = 1; i < records.length; i++) {
            // A pending image is attached after the first line parsed after the image arrived.
            // With lines a and b and an image pending, the section holds a, the banner, b, then
            // the page indicator.
            block = parseLine(records[i]);
            doc.addItem(block);
            if (pendingImage != null) {
                ImageBanner banner = new ImageBanner(pendingImage);
                doc.addItem(banner);
                pendingImage = null;
            }
        }
        addSection(doc);
    }

    public final void addSection(ItemGroup doc) {
        items.addElement(doc);
        dirty = true;
        // The indicator's page number is the section's 1-based position, e.g. 3 for the third
        // section added. Its total starts at 0 until refresh sets it, and its minimum height is
        // the title height.
        doc.addItem(pageIndicator.copyWith(items.size(), 0, screen.getTitleHeight()));
    }

    public final boolean handleKey(MenuCanvas list, ItemGroup model, int itemIndex, int keyNumber, int action) {
        // Action 25 moves to the next section and 24 to the previous one; the method always
        // returns false.
        if (action == 25) {
            scrollTo(selectedIndex + 1);
        } else if (action == 24) {
            scrollTo(selectedIndex - 1);
        }
        return false;
    }

    public final void parsePage(String response) throws Exception {
        TagParser parser = new TagParser(this);
        ResponseParser reader = new ResponseParser(parser);
        reader.parseResponse(response);
    }

    public final void handleText(int index, String response) throws Exception {
        if (active) {
            parsePage(response);
            scrollTo(0);
            if (scroller != null) {
                scroller.startScroll();
            }
        }
    }

    public final void handleBinary(int index, byte[] response) throws Exception {
        if (active) {
            // The first byte is a status. 0 means the rest is image data; any other value means
            // the rest is an error message, which is thrown as an exception.
            if (response[0] != 0) {
                throw new Exception(new String(response, 1, response.length - 1));
            }
            pendingImage = Image.createImage(response, 1, response.length - 1);
        }
    }

    private final ItemGroup currentSection() {
        ItemGroup result = null;
        if (selectedIndex < items.size()) {
            result = (ItemGroup) items.elementAt(selectedIndex);
        }
        return result;
    }
    
    public final void handleError(int index, String message) throws Exception {
        if (active) {
            ErrorDialog.showErrorDialog("Text Document Query #" + index + " failed: " + message, false, true);
        }
    }

    public final synchronized void onShow(boolean isResume) {
        if (backCommand == null) {
            backCommand = createBackCommand();
            screen.addCommand(backCommand);
        }
        // The canvas is displayed here only when startLoading returns false; otherwise handleText
        // later displays it through scrollTo.
        if (!startLoading()) {
            if (dirty) {
                refresh();
            }
            if (scroller != null) {
                scroller.startScroll();
            }
            AppContext.setCurrent(screen);
        }
        active = true;
    }

    public final synchronized void onHide(boolean toOtherScreen) {
        active = false;
        reset();
        if (scroller != null) {
            scroller.stopScroll();
        }
        // Leaving for good without keepData drops all sections, resets the selection and requests
        // garbage collection. Moving to another screen keeps the sections for a return.
        if (!toOtherScreen && !keepData) {
            items = null;
            selectedIndex = -1;
            System.gc();
        }
    }

    public final synchronized void commandAction(Command command, Displayable screen) {
        if (active) {
            // Back is ignored while the shared QueryLoader throttle is closed.
            if (QueryLoader.isThrottleOpen()) {
                if (screen == this.screen && command == backCommand) {
                    active = false;
                    AppContext.getInstance().goBack();
                }
            }
        }
    }

    public final TextBlock parseLine(String line) {
        Font f = AppContext.smallFont;
        int textColor = 0;
        int linkColor = 16777215;

        // A styled line is '[', then a style digit (1 bold, 2 italic, 3 large, any other small),
        // then colors in characters 2-7 and 8-13; character 14 is skipped. For example, a
        // 20-character styled line with '2' at index 1 shows its last five characters in italics.
        if (line.length() >= 15 && line.charAt(0) == '[') {
            char code = line.charAt(1);
            if (code == '1') {
                f = AppContext.boldFont;
            } else if (code == '2') {
                f = AppContext.italicFont;
            } else if (code == '3') {
                f = AppContext.largeFont;
            }
            textColor = AppContext.parseColor(line.substring(2, 8));
            linkColor = AppContext.parseColor(line.substring(8, 14));
            // the text follows the 15-character style prefix
            if (line.length() > 15) {
                line = line.substring(15);
            } else {
                line = "";
            }
        }
        // Unstyled lines and lines shorter than 15 characters keep the small font and the default
        // colors, and are shown in full.
        TextBlock block = new TextBlock(line, f, textColor, linkColor);
        block.setWrapped(true);
        block.setSelectable(AppContext.textSelectable);
        return block;
    }

    private final void refresh() {
        int count;
        LayoutItem item;
        // Only the first refresh picks section 0 and shows it; later refreshes keep the current
        // section.
        if (selectedIndex < 0) {
            selectedIndex = 0;
            ItemGroup doc = currentSection();
            screen.setModel(doc);
            if (scroller != null) {
                scroller.setText(doc.title);
            }
        }
        Enumeration e = items.elements();
        int sectionCount = items.size();
        while (e.hasMoreElements()) {
            ItemGroup doc = (ItemGroup) e.nextElement();
            count = doc.itemCount();
            if (count > 0) {
                item = doc.getItem(count - 1);
                // Only the last item is checked because addSection appends the indicator after a
                // section's lines. Each indicator's total becomes the current section count.
                if (item instanceof PageIndicator) {
                    PageIndicator indicator = (PageIndicator) item;
                    indicator.setPageCount(sectionCount);
                }
            }
        }
        dirty = false;
        screen.invalidateLayout(false);
    }

    private final synchronized void scrollTo(int sectionIndex) {
        if (dirty) {
            refresh();
        }
        // Indices outside the sections are ignored, so stepping past the first or last section
        // leaves the view unchanged.
        if (items == null || sectionIndex < 0 || sectionIndex >= items.size()) {
            return;
        }
        selectedIndex = sectionIndex;
        screen.setModel(currentSection());
        AppContext.setCurrent(screen);
    }
}
