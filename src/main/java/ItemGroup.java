/*
 * Holds a titled, ordered list of LayoutItem entries along with the font and the normal and focus
 * colours shared by those items. A new group takes the plain medium proportional font and the
 * AppContext default colours.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ItemGroup {

  public String title;
  private Vector items;// LayoutItem
  public int fgColor;
  public int bgColor;
  public int focusColor;
  public int focusBgColor;
  public Font font;

  public
  ItemGroup(String title) {
    this.title = title;
    this.items = new Vector();

    this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    this.fgColor = AppContext.defaultFgColor;
    this.bgColor = AppContext.defaultBgColor;
    this.focusColor = AppContext.defaultFocusColor;
    this.focusBgColor = AppContext.defaultFocusBgColor;
  }

  public final int
  itemCount() { return items.size(); }

  /**
   * The index must be in 0 to itemCount() - 1.
   */
  public final LayoutItem
  getItem(int index) { return (LayoutItem)items.elementAt(index); }

  public final void
  addItem(LayoutItem i) {
    items.addElement(i);
  }

}
