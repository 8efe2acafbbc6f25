import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws LayoutItems into an off-screen buffer and scrolls by shifting it, painting only the
 * exposed strip. pageList is the cursor item; stickyList is the item currently activated.
 */
public final class ScrollView {

	private DoubleBuffer buffer;
	private ScrollBar scrollBar = null;
	private int scrollOffset;
	private int contentHeight;
	private int preloadDistance = 0;
	private ItemGroup context;
	private ListCursor pageList = null;
	private ListCursor stickyList = null;
	private int gap = 3; // gap between line items
	private int margin = 1; // vertical margin
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int innerWidth = 0;
	public static boolean fullRepaint = false;

	public ScrollView(ItemGroup context, int vertMargin, int gap, int width,
			int height) {
		this.context = context;
		buffer = new DoubleBuffer(width, height);

		// One scroll step is two line heights with margins, e.g. font height 12 and margin 1 give
		// 28 pixels.
		preloadDistance = 2 * (this.context.font.getHeight() + vertMargin * 2);
		this.pageList = new ListCursor(this.context);
		this.stickyList = new ListCursor(this.context);
		this.margin = vertMargin;
		this.gap = gap;
		viewWidth = width;
		viewHeight = height;
		innerWidth = 0;
	}

	public final void setContext(ItemGroup newContext) {
		this.context = newContext;
		this.pageList.setList(this.context);
		this.stickyList.setList(this.context);
		this.preloadDistance = 2 * (this.context.font.getHeight() + this.margin * 2);
		this.scrollOffset = 0;
	}

	public final LayoutItem getStickyItem() {
		return this.stickyList.current();
	}

	public final int getStickyOffset() {
		return this.stickyList.index;
	}

	public final void clearScrollBar() {
		scrollBar = null;
	}

	public final void releaseCache() {
		this.pageList.reset();
		this.stickyList.reset();
		System.gc();
	}

	public final void paint(Graphics g) {
		int bottom = viewHeight;
		if (bottom > contentHeight) {
			bottom = contentHeight;
		}

		// Clipped to innerWidth and the content height so buffer rows below short content are not
		// shown. scrollBar is non-null only after layout(), and clearScrollBar() resets it to
		// null.
		g.setClip(0, 0, innerWidth, bottom);
		g.drawImage(buffer.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, viewWidth, viewHeight);

		scrollBar.paint(g);
	}

	public final boolean scrollBackward() {

		boolean viewScrolled = false;
		LayoutItem bLine;
		if ((bLine = this.pageList.current()) == null) {
			return viewScrolled;
		}
		int lineDistance = 0;
		// A positive deltaY means the current item still has hidden rows above the view, so a
		// fixed step is scrolled.
		int deltaY = this.scrollOffset - bLine.start;
		boolean pageSwitch = false;
		ListCursor oldPageLine = new ListCursor(this.pageList);
		if (deltaY > 0) {
			lineDistance = this.preloadDistance;
		} else {
			// if current line doesnt reach view offset then we have to
			// search backwards
			while (!pageSwitch && (deltaY <= 0) && this.pageList.hasPrevious()) {
				bLine = this.pageList.previousItem();
				pageSwitch = bLine.isActive();
				if (pageSwitch) {
					lineDistance = 0;
					// Scrolls just far enough to keep the active item's bottom preloadDistance
					// below the view top. If it is already that far down, only the highlight
					// moves.
					int nto = bLine.getBottom() - this.preloadDistance;
					if (nto < this.scrollOffset) {
						lineDistance = this.scrollOffset - nto;
					}
				} else {
					lineDistance = this.preloadDistance;
				}
				deltaY = this.scrollOffset - bLine.start;
			}

			// no active line reached the view offset, so don't scroll
			if (!pageSwitch && (deltaY <= 0)) {
				lineDistance = 0;
			}
		}

		// Check if we can scroll back.
		if (this.scrollOffset - lineDistance < 0) {
			// The offset never goes below zero.
			lineDistance = this.scrollOffset;
		}

		if (lineDistance > 0) {

			viewScrolled = true;
			this.scrollOffset -= lineDistance;
			scrollBar.scrollPosition = this.scrollOffset;

			Graphics g = this.buffer.shiftDown(lineDistance, this.context.bgColor);
			ListCursor staticLine = null;
			if (pageSwitch) {
				// The old sticky position is copied before unstickLine moves stickyList, so both
				// the old and the new sticky line get a full repaint.
				staticLine = new ListCursor(this.stickyList);
				this.unstickLine(this.pageList);
			}
			boolean visibleTop = true;
			boolean visibleBottom = false;
			bLine = oldPageLine.current();
			// Walks upward from the old cursor item until it has passed the new cursor item and
			// reached an item starting at or above the view top.
			while ((visibleTop || !visibleBottom) && (bLine != null)) {

				if (!this.stickyList.sameAs(oldPageLine)
						&& (staticLine == null || !staticLine
								.sameAs(oldPageLine))) {
					// only draw at most lineDistance lines plus overpaint
					// required by fullRepaint
					this.paintItem(g, bLine, this.scrollOffset,
							ScrollView.fullRepaint ? this.viewHeight
									: lineDistance);
				} else {
					// re-paint sticky line
					this.paintItem(g, bLine, this.scrollOffset,
							this.viewHeight);
					if (staticLine != null && staticLine.sameAs(oldPageLine)) {
						staticLine = null;
					}
				}
				visibleTop = bLine.start >= this.scrollOffset;
				visibleBottom = visibleBottom
						|| oldPageLine.sameAs(this.pageList);
				bLine = oldPageLine.previousItem();
			}

		} else {

			// Nothing to scroll, but the highlight moves to the active item in view.
			if (pageSwitch) {

				viewScrolled = true;
				Graphics g = this.buffer.getGraphics();
				this.promoteLine(this.pageList, g);
			}
		}
		return viewScrolled;
	}

	public final boolean scrollForward() {

		boolean viewScrolled = false;
		LayoutItem bLine;
		if ((bLine = this.pageList.current()) == null) {
			return viewScrolled;
		}
		int lineDistance = 0;
		// offset of the bottom edge of the view
		int distFromBottomView = this.scrollOffset + this.viewHeight;
		// A positive nto means the current item extends below the view bottom.
		int nto = bLine.getBottom() - distFromBottomView;
		boolean pageSwitch = false;
		ListCursor oldPageLine = new ListCursor(this.pageList);
		if (nto > 0) {
			lineDistance = this.preloadDistance;
		} else {
			while (!pageSwitch && (nto <= 0) && this.pageList.hasNextItem()) {
				bLine = this.pageList.nextItem();
				pageSwitch = bLine.isActive();
				if (pageSwitch) {
					lineDistance = 0;
					// Scrolls just far enough to show preloadDistance of the active item below its
					// top.
					int nbo = bLine.start + this.preloadDistance;
					if (nbo > distFromBottomView) {
						lineDistance = nbo - distFromBottomView;
					}
				} else {
					lineDistance = this.preloadDistance;
				}
				nto = bLine.getBottom() - distFromBottomView;
			}
			if (!pageSwitch && (nto <= 0)) {
				lineDistance = 0;
			}

		}
		// check we are not at end of content already
		int maxTop = this.contentHeight - this.viewHeight;
		// Content shorter than the view cannot scroll at all.
		if (maxTop < 0) {
			maxTop = 0;
		}
		// check we can scroll that far
		if (this.scrollOffset + lineDistance > maxTop) {
			lineDistance = maxTop - this.scrollOffset;
		}

		if (lineDistance > 0) {

			viewScrolled = true;
			this.scrollOffset += lineDistance;

			scrollBar.scrollPosition = this.scrollOffset;

			Graphics g = buffer.shiftUp(lineDistance, context.bgColor);

			ListCursor staticLine = null;
			if (pageSwitch) {
				staticLine = new ListCursor(this.stickyList);
				this.unstickLine(this.pageList);
			}
			int viewEndOffset = this.scrollOffset + this.viewHeight;
			boolean visibleBottom = false;
			boolean lineInView = false;
			bLine = oldPageLine.current();
			while (!(lineInView && visibleBottom) && oldPageLine.isValid()) {

				if (!this.stickyList.sameAs(oldPageLine)
						&& (staticLine == null || !staticLine
								.sameAs(oldPageLine))) {
					// paint only the newly exposed strip at the bottom
					this.paintItem(g, bLine, viewEndOffset
							- lineDistance, lineDistance);

				} else {
					// re-paint sticky line
					this.paintItem(g, bLine, this.scrollOffset,
							this.viewHeight);
					if (staticLine != null && staticLine.sameAs(oldPageLine)) {
						staticLine = null;
					}

				}
				visibleBottom = bLine.getBottom() >= viewEndOffset;
				lineInView = lineInView
						|| oldPageLine.sameAs(this.pageList);
				bLine = oldPageLine.nextItem();

			}

		} else {

			if (pageSwitch) {

				viewScrolled = true;
				Graphics g = this.buffer.getGraphics();
				this.promoteLine(this.pageList, g);
			}

		}
		return viewScrolled;
	}

	/**
	 * measures all items for the given view size and repaints the visible
	 * part of the content
	 */
	public final void layout(int viewWidth, int viewHeight) {
		// Measures twice if needed. The first pass leaves room for the bar; if everything fits, it
		// measures again at full width because the bar is hidden.
		buffer.initBuffers();
		int bgColor = context.bgColor;
		Font measurer = context.font;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		innerWidth = viewWidth - ScrollBar.getBarWidth();
		buffer.resize(innerWidth, viewHeight);
		this.contentHeight = 0;

		// /////////////////////// Measure Content ///////////////////////////

		ListCursor renderCursor = new ListCursor(context);
		ListCursor tempTop = null;
		while (renderCursor.hasNextItem()) {
			LayoutItem bItem = renderCursor.nextItem();
			bItem.start = this.contentHeight;
			int h = bItem.measureHeight(measurer, innerWidth, margin, gap);
			bItem.height = h;
			this.contentHeight += h;
			// tempTop marks the first item that ends below scrollOffset; painting starts there.
			if ((tempTop == null) && this.contentHeight > this.scrollOffset) {
				tempTop = new ListCursor(context);
				tempTop.copyFrom(renderCursor);
			}
		}

		scrollBar = new ScrollBar(0, viewWidth, viewHeight, this.contentHeight);

		if (contentHeight <= viewHeight) { // all content visible, might not
											// wrap as narrow
			scrollBar.visible = false;
			// remeasure the draw height of the content
			innerWidth = this.viewWidth;

			contentHeight = 0;
			ListCursor rdCursor = new ListCursor(context);
			tempTop = null;
			while (rdCursor.hasNextItem()) {
				LayoutItem bItem = rdCursor.nextItem();
				bItem.start = this.contentHeight;
				// fill height
				int h = bItem.measureHeight(measurer, innerWidth, margin,
						gap);
				bItem.height = h;
				contentHeight += h;
				if ((tempTop == null) && this.contentHeight > this.scrollOffset) {
					tempTop = new ListCursor(context);
					tempTop.copyFrom(rdCursor);
				}
			}

			scrollBar.totalLength = this.contentHeight;
		}

		// ///////////////////////// Draw initial viewport
		// ///////////////////////////

		if (tempTop != null) {
			this.paintLines(tempTop);
		} else {
			buffer.clear(bgColor);
		}

		// reset all the pointers in list
		// check for sticky live lines
		if (!this.pageList.isValid() && !this.stickyList.isValid()) {
			this.scrollOffset = 0;
			this.pageList.reset();
			this.stickyList.reset();
			if (this.pageList.hasNextItem()) {
				this.pageList.nextItem();
				Graphics g = this.buffer.getGraphics();
				boolean active = this.promoteLine(this.pageList, g);
				if (!active) {
					int eov = this.scrollOffset + this.viewHeight;

					int distFromBottomView = this.pageList.current().getBottom()
							- eov;
					if (distFromBottomView > 0) {
						this.stickyList.setEnd();
					} else {
						boolean pageSwitch = false;
						while (!pageSwitch && (distFromBottomView <= 0)
								&& this.pageList.hasNextItem()) {
							LayoutItem lItem = this.pageList.nextItem();
							pageSwitch = this.promoteLine(this.pageList, g);
							distFromBottomView = lItem.getBottom() - eov;
						}
					}
				}
			} else {
				this.pageList.reset();
				this.stickyList.reset();
			}
		}
		this.scrollBar.scrollPosition = this.scrollOffset;
	}

	private final void paintLines(ListCursor topItem) {

		int bgColor = context.bgColor;
		int textColor = context.fgColor;

		buffer.clear(bgColor);
		Graphics g = buffer.getGraphics();
		g.setColor(textColor);

		boolean fits = true;
		// Stops after the first item that does not end inside the view; that item is painted only
		// partly.
		while (fits && topItem.isValid()) {
			fits = this.paintItem(g, topItem.current(), this.scrollOffset,
					this.viewHeight);
			topItem.nextItem();
		}

	}

	/**
	 * paints the clipped part of an item and returns whether the item ends
	 * within the view
	 */
	private final boolean paintItem(Graphics g, LayoutItem line, int offset,
			int length) {
		// shift the origin to the start of the line (may be above canvas)
		int origT = this.translateToItem(g, line);
		if (this.clipItem(line, g, offset, length)) {
			line.paintText(g,context,this.innerWidth,this.margin,this.gap);
		}
		// reset the translation, absoluteTop is now 0
		g.translate(0, -origT);
		g.setClip(0, 0, this.innerWidth, this.viewHeight);

		// check that you didnt get all of this line in
		int viewEnd = this.scrollOffset + this.viewHeight;
		boolean alltheway = line.getBottom() <= viewEnd;
		return alltheway;
	}

	/**
	 * repaints the current sticky item and the active item under the cursor,
	 * then makes the cursor's item the sticky one
	 */
	private final boolean promoteLine(ListCursor opLine, Graphics g) {
		// Returns false and paints nothing unless the cursor item is active.
		boolean retVal = false;
		LayoutItem lItem = opLine.current();
		if ((lItem != null) && lItem.isActive()) {

			LayoutItem aLine;

			if (this.stickyList.isValid()) {
				aLine = this.stickyList.current();
				int tOffset = this.translateToItem(g, aLine);
				if (this.clipItem(aLine, g, aLine.start, aLine.height)) {
					aLine.paintDeactivate(g,context,innerWidth,margin,gap);
				}

				// reset the translation, absoluteTop is now 0
				g.translate(0, -tOffset);
				g.setClip(0, 0, this.innerWidth, this.viewHeight);

			}

			int tOffset = this.translateToItem(g, lItem);
			if (this.clipItem(lItem, g, lItem.start, lItem.height)) {
				lItem.paintActivate(g,context,innerWidth,margin,gap);
			}
			// reset the translation, absoluteTop is now 0
			g.translate(0, -tOffset);
			g.setClip(0, 0, this.innerWidth, this.viewHeight);
			// stickyList now points at the same item as opLine.
			this.stickyList.copyFrom(opLine);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * deactivates the current sticky item, activates the active item under
	 * the cursor and makes it the sticky one, without painting
	 */
	private final boolean unstickLine(ListCursor opLine) {
		// Changes only the active flags; the caller's scroll loop does the repainting.
		boolean retVal = false;
		LayoutItem lItem = opLine.current();
		if ((lItem != null) && lItem.isActive()) {
			LayoutItem aLine;
			if (this.stickyList.isValid()) {
				// clear active flag
				aLine = this.stickyList.current();
				aLine.deactivate();
			}
			lItem.activate();
			this.stickyList.copyFrom(opLine);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Returns the shift so the caller can undo it. The shift is negative when the item starts
	 * above the view.
	 */
	private final int translateToItem(Graphics g, LayoutItem item) {
		int absTop = item.start;
		int dist = absTop - this.scrollOffset;

		// shift the origin to the start of the line (may be above canvas)
		g.translate(0, dist);

		return dist;
	}

	/**
	 * Clips to the rows of [offset, offset + length) inside the item, in item-local coordinates,
	 * e.g. start 100, height 50, offset 120, length 40 and scrollOffset 100 give a clip of rows 20
	 * to 50.
	 */
	private final boolean clipItem(LayoutItem item, Graphics g, int offset,
			int length) {
		boolean retVal = false;
		int top = item.start;
		int bottom = item.getBottom();

		// check that the offset is above the bottom of the item
		if (offset < item.getBottom()) {

			int lt = offset - top;
			int ll = length;
			if (lt < 0) {
				ll = length + lt;
				lt = 0;
			}
			int lb = offset + ll;
			if (lb > bottom) {
				ll -= (lb - bottom);
			}
			int hh = item.height;
			if (ll < hh) {
				hh = ll;
			}
			int cb = this.scrollOffset + this.viewHeight;
			int cbh = (cb - (lt + hh));
			if (cbh < 0) {
				hh = hh - cbh;
			}
			// only clip to a non-empty area inside the item
			if (lt < item.getBottom() && hh > 0) {
				g.setClip(0, lt, this.innerWidth, hh);
				retVal = true;
			}
		}
		return retVal;
	}

}
