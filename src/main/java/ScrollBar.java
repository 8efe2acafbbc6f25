/*
 * Draws a vertical scroll bar whose right edge sits at x, spanning barWidth+1 pixels from top over
 * height. When the content fits, a visible bar is only a footer-coloured strip; otherwise it
 * paints the track, arrow caps cut from a shared image and a thumb sized and placed in proportion
 * to the view. The arrow image, thumbBorder and thumbMargin are static, shared by all instances
 * and built on the first paint that scrolls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * basic scroll bar, distances take into account the height and width of the
 * scroll bar
 */
public final class ScrollBar {
	
	private int top; // top edge of the scroll bar
	private int height; // the height of the view
	private int x;
	public int totalLength; // total length of the content
	public boolean visible = true;
	/**
	 * Set by the owner and clamped only while painting.
	 */
	public int scrollPosition;

	private static int barWidth = 6;
	private static Image thumbImage = null;
	private static int thumbBorder = 0;
	private static int thumbMargin = 0;
	
	public ScrollBar(int top, int x, int height, int totalLength) {
		this.top = top;
		this.height = height;
		this.x = x;
		this.scrollPosition = 0;
		this.totalLength = totalLength;
	}

	public static final int getBarWidth() {
		return barWidth;
	}
	
	public final void paint(Graphics g) {
		int viewHeight = this.height;
		int thumbLength = this.totalLength;

		if (thumbLength <= viewHeight) { // content fits, nothing to scroll
			if (visible) {
				int x = this.x - barWidth - 1;
				int y = top;
				int h = viewHeight;
				
				g.setColor(AppContext.footerColor);
				g.fillRect(x, y, barWidth+1, h);

				g.setColor(AppContext.footerColor);
			}
			return;
		}

		int scrollPosition = this.scrollPosition;

		// With totalLength 500, height 200 and position 400, the thumb is drawn for position 300.
		if (scrollPosition + viewHeight > totalLength) {
			scrollPosition = totalLength - viewHeight;
		}

		int w = barWidth;
		int h = viewHeight;
		
		int x = this.x - w - 1;
		int y = top;
		g.translate(x, y);
		
		// track background
		g.setColor(AppContext.barColor);
		g.fillRect(0, 0, w+1, h);

		g.setColor(AppContext.accentColor);
		
		// arrows

		Image arrowPatch = getThumbImage();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		// Shows only the top thumbBorder rows of the image as the upper arrow.
		g.setClip(0, 0, cw, thumbBorder);
		g.drawImage(arrowPatch, 0, 0, Graphics.LEFT | Graphics.TOP);

		int arrowY = h - barWidth - 1;
		g.translate(0, arrowY);

		// The lower arrow shows the bottom thumbBorder rows of the image, placed at the foot of
		// the track.
		g.setClip(0, barWidth - thumbBorder + 1, cw, thumbBorder);
		g.drawImage(arrowPatch, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		g.translate(0, -arrowY);
		g.setClip(0, 0, cw, ch);

		int drawHeight = viewHeight - thumbMargin - 2;
		// With height 200, thumbMargin 4, totalLength 500 and position 300: drawHeight 194, start
		// 194*300/500 = 116, height 200*194/500 = 77, and start becomes 119 when thumbBorder is 2.
		int scrollStart = (drawHeight * scrollPosition) / (totalLength);
		int scrollHeight = (viewHeight * drawHeight) / (totalLength);
		scrollStart += thumbBorder + 1;

		int endy = h - thumbBorder - 2;
		// Shortens the thumb so it stays above the lower arrow.
		if (scrollStart + scrollHeight > endy) {
			if (scrollPosition > 0) {
				// scrolled away from the top
				scrollStart ++;
				scrollHeight = endy - scrollStart;
			} else {
				scrollHeight = endy - scrollStart - 1;
			}
		}

		// handle
		g.setColor(AppContext.highlightColor);
		g.fillRect(0, scrollStart, w, scrollHeight);
		g.setColor(AppContext.accentColor);
		g.drawRect(0, scrollStart, w, scrollHeight);
		
		g.translate(-x, -y);
	}
	
	/**
	 * Built once and cached; until then thumbBorder and thumbMargin are 0.
	 */
	private final static Image getThumbImage() {
		if(thumbImage == null) {
			int sz = barWidth + 1;
			thumbImage = Image.createImage(sz,sz);
			Graphics pg = thumbImage.getGraphics();
			pg.setColor(AppContext.barColor);
			pg.fillRect(0, 0, sz, sz);
			pg.setColor(AppContext.accentColor);
			LineDrawer.drawTriangle(pg, 0, 0, sz, LineDrawer.POINT_UP);
			// The value returned by the down-pointing draw becomes thumbBorder, and twice it
			// becomes thumbMargin.
			thumbBorder = LineDrawer.drawTriangle(pg, 0, 0, sz, LineDrawer.POINT_DOWN);
			thumbMargin = thumbBorder * 2;
		}
		return thumbImage;
	}
}
