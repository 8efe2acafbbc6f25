/*
 * Draws one image as a layout row whose height is the image height plus padding above and below,
 * filling the row with the parent's background colour first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBanner extends LayoutItem {
    private Image image;
    private boolean centered;

    public ImageBanner(Image image) {
        this.image = image;
    }

    public int measureHeight(Font font, int width, int padding, int gap) {
        return getRowHeight(padding);
    }

    public int paintText(Graphics g, ItemGroup parent, int width, int padding,
                        int gap) {
        int result = getRowHeight(padding);

        // override the background color
        int override = parent.bgColor;

        // A negative bgColor means no fill; the previous colour is restored after filling.
        if (override >= 0) {
            int old = g.getColor();
            g.setColor(override);
            g.fillRect(0, 0, width, result);
            g.setColor(old);
        }

        int left = 0;

        if (centered) {
            // Two gaps and the image width are taken from the row width and half the rest is used,
            // clamped at zero: width 240, gap 4, image 100 gives 66.
            int avail = width - ((gap + gap) + image.getWidth());
            left = avail / 2;

            if (left < 0) {
                left = 0;
            }
        }

        g.drawImage(image, left, padding, Graphics.TOP | Graphics.LEFT);

        return result;
    }

    public int getRowHeight(int padding) {
        // For padding 3 and a 40-pixel image the row is 46 high.
        return padding + padding + image.getHeight();
    }
}
