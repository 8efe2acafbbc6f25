/*
 * Draws a menu screen: a background in the model's colour, a title bar from AppContext's title
 * image and colours, an optional footer image at the bottom centre, and the ScrollView list below
 * the title. Layout is lazy: setModel, refresh and invalidateLayout clear layoutValid, and the
 * next paint calls updateLayout to choose the footer and size the list. Up and down scroll the
 * list. Left, right, fire and the number, star and pound keys become codes passed with the sticky
 * item's offset to the PaintFilter callback, whose answer decides whether to repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Canvas that draws a title bar, a scrollable list of items and an optional
 * footer image.
 */
public final class MenuCanvas extends Canvas implements Refreshable {
   private ItemGroup model;
   private ScrollView layout;
   private Image activeFooter;
   private Image footerImage;
   public PaintFilter callback;
   public boolean inputEnabled = false;
   /**
    * While false, the next paint recomputes the footer and list layout before drawing.
    */
   private boolean layoutValid = false;
   private static int spacing = 3;
   private static int padding = 1;
   private boolean footerEnabled = false;
   private Font font = AppContext.defaultFont;

   private boolean scrolling = false;
   private int scrollOffset = 0;

   public MenuCanvas(ItemGroup itemgroup) {
      this(itemgroup, null);
   }

   public MenuCanvas(ItemGroup itemgroup, PaintFilter filter) {
      this.callback = filter;
      this.model = itemgroup;
      // The size is the canvas size at construction; updateLayout later lays out again with the
      // current width.
      this.layout = new ScrollView(itemgroup, padding, spacing, getWidth(),
            getHeight());
   }

   public final void setFooterEnabled(boolean enabled) {
      // A null image makes updateLayout fall back to the FooterProvider image when the footer is
      // enabled.
      setFooter(enabled, null);
   }

   public final void setFooter(boolean enabled, Image image) {
      this.footerEnabled = enabled;
      this.footerImage = image;
   }

   public final void setModel(ItemGroup itemgroup) {
      this.layoutValid = false;
      this.model = itemgroup;
      this.layout.setContext(itemgroup);
      refresh();
   }

   /**
    * The offset is how many pixels the title is shifted left. Only turning scrolling on repaints,
    * so turning it off shows on the next repaint.
    */
   public final synchronized void setScroll(boolean scrolling, int offset) {
      this.scrolling = scrolling;
      this.scrollOffset = offset;
      if (scrolling)
         repaint();
   }

   public final void clearProgress() {
      this.layoutValid = false;
      this.layout.clearScrollBar();
      System.gc();
   }

   public final int getTitleHeight() {
      // With a 14-pixel font and padding 1 this gives 16, and a 20-pixel title image raises it to
      // 20.
      int titleHeight = this.font.getHeight() + padding + padding;
      Image titleImage = AppContext.titleImage;
      if ((titleImage != null) && (titleImage.getHeight() > titleHeight))
         titleHeight = titleImage.getHeight();
      return titleHeight;
   }

   public final void invalidateLayout(boolean repaint) {
      this.layoutValid = false;
      this.layout.releaseCache();
      System.gc();
      if ((repaint) && (isShown()))
         repaint();
   }

   public final LayoutItem getSelectedItem() {
      return this.layout.getStickyItem();
   }

   public final int getSelectedIndex() {
      return this.layout.getStickyOffset();
   }

   public final void refresh() {
      invalidateLayout(true);
   }

   public final int computeListHeight() {
      // After a layout the footer actually drawn is subtracted, and before the first layout the
      // configured image is used; height 320, title 16 and a 30-pixel footer leave 273.
      int result = getHeight() - getTitleHeight();
      if (this.footerEnabled) {
         if (this.activeFooter != null)
            result -= (this.activeFooter.getHeight() + padding);
         else if (this.footerImage != null)
            result -= (this.footerImage.getHeight() + padding);
      }
      return result;
   }

   public final void updateLayout() {
      // The footer is resolved before computeListHeight so the list height leaves room for the
      // image that will be drawn.
      this.activeFooter = null;
      if (this.footerEnabled) {
         if (this.footerImage != null)
            this.activeFooter = this.footerImage;
         else
            this.activeFooter = FooterProvider.getInstance().getFooterImage();
      }
      int height = computeListHeight();
      this.layout.layout(getWidth(), height);
      this.layoutValid = true;
   }

   public final void paint(Graphics g) {
      if (!(this.layoutValid))
         updateLayout();

      g.setColor(this.model.bgColor);
      int w = getWidth();
      int h = getHeight();

      g.fillRect(0, 0, w, h);
      int titleHeight = drawTitleBar(g, w);
      if (this.activeFooter != null)
         g.drawImage(this.activeFooter, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
      // The list paints in its own coordinates starting just below the title, and the shift is
      // undone afterwards.
      g.translate(0, titleHeight);
      this.layout.paint(g);
      g.translate(0, -titleHeight);
   }

   private final synchronized int drawTitleBar(Graphics g, int width) {
      int fontHeight = this.font.getHeight();
      int titleHeight = fontHeight + padding + padding;

      Image titleImage = AppContext.titleImage;
      int imageHeight = 0;

      int textY = padding;
      if (titleImage != null)
         imageHeight = titleImage.getHeight();
      // A title image at least as tall as the text band replaces the filled background, and the
      // text is centred on it; an image of 24 with a 14-pixel font gives textY 5.
      if (imageHeight >= titleHeight) {
         titleHeight = imageHeight;
         textY = (imageHeight - fontHeight) / 2;
      } else {
         g.setColor(AppContext.titleBackground);
         g.fillRect(0, 0, width, titleHeight);
      }

      if (titleImage != null)
         g.drawImage(titleImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);

      int centerX = width / 2;
      g.setFont(this.font);

      int baseline = textY + this.font.getBaselinePosition();
      g.setColor(AppContext.titleColor);
      // While scrolling the title is left-aligned at minus the offset, so growing offsets move it
      // left.
      if (this.scrolling)
         g.drawString(this.model.title, -this.scrollOffset, baseline, Graphics.BASELINE | Graphics.LEFT);
      else
         g.drawString(this.model.title, centerX, baseline, Graphics.BASELINE | Graphics.HCENTER);
      return titleHeight;
   }

   private final void scrollUp() {
      if (this.layout.scrollBackward())
         repaint();
   }

   private final void scrollDown() {
      if (this.layout.scrollForward())
         repaint();
   }

   public final void keyPressed(int key) {
      int action = getGameAction(key);
      if (action == UP) {
         scrollUp();
         return;
      }
      if (action == DOWN) {
         scrollDown();
         return;
      }
      // done records whether the key matched either switch; -1 and -2 are what is passed for
      // whichever part did not match.
      boolean done = false;
      int index = -1;
      int act = -2;
      switch (action) {
      case LEFT:
         done = true;
         act = 24;
         break;
      case FIRE:
         done = true;
         act = 26;
         break;
      case RIGHT:
         done = true;
         act = 25;
      }

      // number keys, '*' and '#' select an item shortcut
      switch (key) {
      // Codes run from 10 for 0 through 19 for 9, then 20 for star and 21 for pound. A key that
      // also reports FIRE sends both its code and 26.
      case KEY_NUM0:
         done = true;
         index = 10;
         break;
      case KEY_NUM1:
         done = true;
         index = 11;
         break;
      case KEY_NUM2:
         done = true;
         index = 12;
         break;
      case KEY_NUM3:
         done = true;
         index = 13;
         break;
      case KEY_NUM4:
         done = true;
         index = 14;
         break;
      case KEY_NUM5:
         done = true;
         index = 15;
         break;
      case KEY_NUM6:
         done = true;
         index = 16;
         break;
      case KEY_NUM7:
         done = true;
         index = 17;
         break;
      case KEY_NUM8:
         done = true;
         index = 18;
         break;
      case KEY_NUM9:
         done = true;
         index = 19;
         break;
      case KEY_STAR:
         done = true;
         index = 20;
         break;
      case KEY_POUND:
         done = true;
         index = 21;
      }
      if (done)
         handleKey(index, act);
   }

   private final void handleKey(int number, int type) {
      boolean shouldRepaint = false;
      LayoutItem item = getSelectedItem();
      // The callback is asked only when an item is selected or inputEnabled is set, so screens
      // with nothing selectable can still get keys by setting inputEnabled.
      if ((item != null) || (this.inputEnabled))
         if (this.callback != null)
            shouldRepaint = this.callback.handleKey(this, this.model,
                  getSelectedIndex(), number, type);
      if (shouldRepaint)
         repaint();
   }
}
