/*
 * Paints a progress bar anchored at the bottom center of the given area. It is built from three
 * images loaded from "/<prefix>-b.png", "-p.png" and "-c.png". Below the maximum, the background
 * is drawn and the progress image is clipped to the completed fraction; at or past the maximum,
 * only the end image is drawn. setMax chooses between a bounded bar and a looping bar that wraps
 * back to empty.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints an image-based progress bar with a text label.
 */
public final class ProgressBar {
    public String label;
    private Image background;
    private Image progress;
    private Image endCap;
    public int height;
    private int capWidth;
    private int progressWidth;
    private int xOffset;
    private int progressValue;
    private int maxValue;
    private boolean looping;
    private int textBaseline;

    public ProgressBar(String label, String prefix) throws Exception {
        this.label = label;
        this.xOffset = AppContext.getIntProperty("ProgressImageOffset", 0);
        try {
            String bmp = "/" + prefix;
            this.background = Image.createImage(bmp + "-b.png");
            // The bar height ends up as the tallest of the three images.
            this.height = background.getHeight();
            this.progress = Image.createImage(bmp + "-p.png");
            int pHeight = progress.getHeight();
            if (pHeight > height) {
                this.height = pHeight;
            }
            this.progressWidth = progress.getWidth();
            this.endCap = Image.createImage(bmp + "-c.png");
            int cHeight = endCap.getHeight();
            this.capWidth = endCap.getWidth();
            if (cHeight > height) {
                this.height = cHeight;
            }
        } catch (Exception ex) {
            throw ex;
        }
        Font f = AppContext.smallBoldFont;
        int fontHeight = f.getHeight();
        // Centers the text vertically: a height of 20 and a font of 12 give (20-12)/2+12 = 16.
        this.textBaseline = (height - fontHeight) / 2 + fontHeight;
        this.looping = true;
        this.maxValue = progress.getWidth();
        this.progressValue = 0;
    }

    public final void paint(Graphics g, int width, int height) {
        int centerX = width / 2;
        int top = height - this.height;
        if (progressValue >= maxValue) {
            g.drawImage(endCap, centerX, top, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(background, centerX, top, Graphics.TOP | Graphics.HCENTER);
            // Example: a progress width of 100, a max of 50 and a value of 20 give 40 visible
            // pixels.
            int progWidth = progressWidth * progressValue / maxValue;
            int left = centerX - capWidth / 2 + xOffset;
            g.setClip(0, 0, left + progWidth, height);
            g.drawImage(progress, left, top, Graphics.TOP | Graphics.LEFT);
            // The clip is left as the whole area, not as whatever clip was set before paint.
            g.setClip(0, 0, width, height);
        }

        g.setColor(AppContext.progressTextColor);
        g.setFont(AppContext.smallBoldFont);
        g.drawString(label, centerX, height - textBaseline, Graphics.TOP | Graphics.HCENTER);
    }

    public final void setMax(int max) {
        this.progressValue = 0;
        // A maximum of 0 or less selects looping mode, measured in progress-image pixels and
        // starting again from 0.
        if (max <= 0) {
            this.maxValue = progress.getWidth();
            this.looping = true;
        } else {
            this.maxValue = max;
            this.looping = false;
        }
    }

    public final void advance(int delta) {
        progressValue += delta;
        // In looping mode, reaching the maximum wraps the value to 0. In bounded mode the value
        // keeps growing and paint shows the end image.
        if (progressValue >= maxValue && looping) {
            progressValue = 0;
        }
    }

    public final void complete() {
        progressValue = maxValue;
    }
}
