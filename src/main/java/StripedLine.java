/*
 * A filler layout item whose height runs from its start down to a fixed limit, painted as
 * horizontal bands that alternate between two colours. Each band is one font line tall plus two
 * margins.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * a filler line that fills its height with stripes of two alternating colors
 */
public final class StripedLine extends LayoutItem {

	private int[] stripeColors = new int[2];
	private Font font;
	private int limit;
	
	public StripedLine(Font font, int color1, int color2, int limit) {
		super();
		this.font = font;
		this.stripeColors[0] = color1;
		this.stripeColors[1] = color2;
		this.limit = limit;
	}

	public final int measureHeight(Font font, int width, int margin, int lineSpacing) {
		// With limit 300 and start 280 the height is 20; an item starting below its limit gets 0.
		int h = this.limit - this.start;
		if(h < 0) {
			h = 0;
		}
		return h;
	}

	public final int paintText(Graphics g, ItemGroup context, int width, int margin, int lineSpacing) {
		int ih = (this.font.getHeight()) + margin + margin;
		
		int h = this.height;
		int ci = 0;
		int ni = 1;
		// The last band may extend past the item height; clipping bounds it.
		for(int i=0;i<h;i+=ih) {
			int c = this.stripeColors[ci];
			int prev = ci;
			ci = ni;
			ni = prev;
			g.setColor(c);
			g.fillRect(0, i, width, ih);
		}
		
		return h;
	}
	

	
}
