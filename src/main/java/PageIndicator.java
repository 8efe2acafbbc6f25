/*
 * Draws a page label such as "Page 2 of 5" centered in a filled box. An arrow triangle appears on
 * the left when an earlier page exists and on the right when a later page is known. The label and
 * separator come from the PageText and PageSeparator properties and are cached statically. The
 * arrow icon is built once and shared by all indicators. The item's height is padded up to a
 * minimum height.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A "page N of M" indicator displayed at the end of a DocumentScreen.
 */
public final class PageIndicator extends LayoutItem {

    public PageIndicator(int page, int total, int minSize) {
        this.pageIndex = page;
        this.pageCount = total;
        this.minHeight = minSize;
        updateText();
    }

    /**
     * Only the arguments are used; the receiver's own fields play no part in the copy.
     */
    public final PageIndicator copyWith(int page, int total, int minSize) {
        PageIndicator result = new PageIndicator(page, total, minSize);
        return result;
    }

    public final void setPageCount(int total) {
        this.pageCount = total;
        updateText();
    }

    public final int measureHeight(Font font, int width, int leading, int gap) {
        return computeHeight(leading);
    }
    
    private final int computeHeight(int leading) {
        // Example: a small font of 12 and a leading of 2 give 16. With start 0 and minHeight 30,
        // the result is padded to 30.
        int result = AppContext.smallFont.getHeight() + leading + leading;
        int adjusted = start + result;
        if (adjusted < minHeight) {
            result += (minHeight - adjusted);
        }
        return result;
    }

    private final int computeOffset(int leading) {
        int result = 0;
        // The text is shifted down by however much the item is taller than one padded text line,
        // so in a padded item it sits at the bottom.
        int adjusted = AppContext.smallFont.getHeight() + leading + leading;
        if (adjusted < height) {
            result = height - adjusted;
        }
        return result;
    }

    public final int paintText(Graphics g, ItemGroup group, int width, int y, int indent) {
        int itemHeight;
        g.setColor(AppContext.valueColor);
        g.fillRect(0, 0, width, height);
        int offset = computeOffset(y);
        if (offset != 0) {
            g.translate(0, offset);
        }

        Font f = AppContext.smallFont;
        Font savedFont = g.getFont();
        g.setFont(f);
        g.setColor(AppContext.labelColor);
        g.drawString(text, width / 2, y + f.getBaselinePosition(), Graphics.HCENTER | Graphics.BASELINE);
        g.setFont(savedFont);
        Image img = getIcon();

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipHeight = g.getClipHeight();
        int savedClipWidth = g.getClipWidth();

        // The left arrow needs an earlier page, meaning pageIndex 2 or more. The clip exposes only
        // the leftmost iconWidth columns of the shared icon.
        if (pageIndex > 1) {
            g.setClip(indent, y, iconWidth, iconSize);
            g.drawImage(img, indent, y, Graphics.TOP | Graphics.LEFT);
        }
        // The right arrow needs a known later page, so with pageCount 0 it never shows. Its clip
        // exposes the rightmost iconWidth columns of the icon.
        if (pageIndex > 0 && pageIndex < pageCount) {
            g.setClip(width - indent - iconWidth - 1, y, iconWidth, iconSize);
            g.drawImage(img, width - indent - iconSize - 1, y, Graphics.TOP | Graphics.LEFT);
        }

        // The clip and the translation are restored, so that later items paint unaffected.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

        if (offset != 0) {
            g.translate(0, -offset);
        }
        itemHeight = y + f.getHeight() + y;
        return itemHeight;
    }

    private final void updateText() {
        StringBuffer sb = new StringBuffer(getPageLabel());
        sb.append(pageIndex);
        // With a total of 0, only the page number is shown, e.g. "Page 3".
        if (pageCount > 0) {
            String sep = getSeparator();
            if (sep != null) {
                sb.append(getSeparator());
                sb.append(pageCount);
            }
        }
        text = sb.toString();
    }

    private static final Image getIcon() {
        if (pageIcon == null) {
            // The icon size is forced to be odd: a font height of 14 gives 13, and a height of 13
            // gives 12 and then 11.
            iconSize = AppContext.smallFont.getHeight() - 1;
            if ((iconSize & 0x1) == 0) {
                iconSize--;
            }
            pageIcon = Image.createImage(iconSize, iconSize);
            Graphics g = pageIcon.getGraphics();
            g.setColor(AppContext.valueColor);
            g.fillRect(0, 0, iconSize, iconSize);
            g.setColor(AppContext.labelColor);
            // Both triangles are drawn into the same square. The width returned by the
            // right-pointing one is what paintText uses to clip each arrow.
            LineDrawer.drawTriangle(g, 0, 0, iconSize, LineDrawer.POINT_LEFT);
            iconWidth = LineDrawer.drawTriangle(g, 0, 0, iconSize, LineDrawer.POINT_RIGHT);
        }
        return pageIcon;
    }

    public final String getPageLabel() {
        if (pageLabelText == null) {
            pageLabelText = AppContext.getProperty("PageText", "Page ");
        }
        return pageLabelText;
    }

    public final String getSeparator() {
        if (pageSeparatorText == null) {
            pageSeparatorText = AppContext.getProperty("PageSeparator", " of ");
        }
        return pageSeparatorText;
    }

    private String text = null;
    private int pageIndex;
    private int pageCount;
    private int minHeight;
    private static Image pageIcon = null;
    private static int iconWidth = 0;
    private static int iconSize = 0;
    private static String pageLabelText = null;
    private static String pageSeparatorText = null;
}
