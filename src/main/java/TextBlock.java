import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** TextBlock text-based fields in MenuCanvas screens and other containers.
  * Text fields consists of single or multiple lines of text with for a font and color.
  * TextBlocks are inserted into an ItemGroup structure by MenuCanvas.
  */
public class TextBlock extends LayoutItem {

  private int flags = 0;
  /**
   * Holds the unwrapped text as a single line until wrapText runs, and always for blocks with
   * wrapping off.
   */
  private String[] lines = new String[1];
  private String text;
  private boolean showPrefix = true;
  /**
   * Bits 0-1 hold alignment: 0 left, 1 centre, 2 right. Bit 2 is highlight, bit 3 wrap, bit 4
   * selectable. The top byte holds the indent.
   */
  private static final int FLAGS_ALIGN_CENTER = 0x00000001;
  private static final int FLAGS_ALIGN_RIGHT  = 0x00000002;
  private static final int FLAGS_ALIGNMENT    = 0x00000003;
  private static final int FLAGS_HIGHLIGHTED  = 0x00000004;
  private static final int FLAGS_WRAPPED      = 0x00000008;
  private static final int FLAGS_SELECTABLE   = 0x00000010;
  private static final int FLAGS_MASK_INDENT  = 0xFF000000;
  private static final int FLAGS_OFFSET_INDENT = 24;

  public
  TextBlock(String line) {
    // The original text is kept so every rewrap starts from the full string rather than from the
    // last split.
    lines[0] = text = line;
    // New blocks wrap and are not selectable. paintIfVisible and paintOverlay skip them until
    // setSelectable(true).
    setWrapped(true);
    setSelectable(false);
  }

  public
  TextBlock(String line, Font font, int foreground, int background) {
    super(font, foreground, background);
    lines[0] = text = line;
    setWrapped(true);
    setSelectable(false);
  }

  /** get the horizontal alignment for the text (either left, centered, or right justified). */
 public final int
  getAlignment() {
    return flags & FLAGS_ALIGNMENT;
  }

  /** determines whether rendering of text in this TextBlock will automatically wrap at container boundaries */
  public final void
  setWrapped(boolean onoff) {
    if (onoff) { flags |= FLAGS_WRAPPED; }
    else { flags &= ~FLAGS_WRAPPED; }
  }

  /** determines whether the text should automatically wrap at the container boundary */ 
  public final boolean
  isWrapped() {
    return (flags & FLAGS_WRAPPED) == FLAGS_WRAPPED;
  }

  /** sets whether the block can take the focus; only then is it painted as focused */
  public final void
  setSelectable(boolean onoff) {
    if (onoff) { flags |= FLAGS_SELECTABLE; }
    else { flags &= ~FLAGS_SELECTABLE; }
  }

  /** returns whether the block can take the focus */ 
  public final boolean
  isSelectable() {
    return (flags & FLAGS_SELECTABLE) == FLAGS_SELECTABLE;
  }

  /** determines whether the TextBlock is drawn with a line below its text. */
  public final boolean
  isHighlighted() {
    return (flags & FLAGS_HIGHLIGHTED) == FLAGS_HIGHLIGHTED;
  }

  /** get the horizontal justification indent (in pixels).
    * The indent moves the text item from the left or right,
    * depending on horizontal alignment.
    */
  public final int
  getIndent() { return (flags & FLAGS_MASK_INDENT) >>> FLAGS_OFFSET_INDENT; }

  /** set the horizontal justification indent (in pixels).
    * The indent moves the text item from the left or right,
    * depending on horizontal alignment.
    */
  public final void
  setIndent(int indent) {
    // Clamped to 0-255 to fit the top byte. 300 is stored as 255.
    if (indent > 255) {
      indent = 255;
    }
    else if (indent < 0) {
      indent = 0;
    }
    indent <<= FLAGS_OFFSET_INDENT;

    // Keep only the low flag bits and set the indent
    flags = (flags & 0xFF) | indent;
  }

  /** wrapText sets up line wrapping for a TextBlock for the given font and pixelWidth.
    * The return value is the number of lines that're needed to render the text given the current settings.
    */
  public final int
  wrapText(Font font, int pixelWidth) {
    // With wrapping off, lines is left as it was.
    if (!isWrapped()) {
      return lines.length;
    }
    Vector wordSet = new Vector();
    String remainder = text;
    int current;
    int indent = getIndent();
    // The indent is taken off only when it is under a third of the width. With width 120, indent
    // 30 leaves 90, while indent 40 leaves 120.
    if (indent * 3 < pixelWidth) {
      pixelWidth -= indent;
    }
    // The block's own font wins over the argument, matching what paintText draws with.
    if (textFont != null) { font = textFont; }
    current = 0;
    int remainderSize = remainder.length();
    int wordSegmentCount = 0;
    while(current < remainderSize) {
      // Only ' ' separates words, and runs of spaces collapse. Leading, trailing or repeated
      // spaces never yield empty words. Tabs and newlines stay inside words.
      while (current < remainderSize && remainder.charAt(current) == ' ') { ++current; }
      if (current >= remainderSize) { break; }
      int delimiterIndex;
      if ((delimiterIndex = remainder.indexOf(' ', current)) < 0) {
        // NOTE: do not trim white space, this is the end of the string!
        wordSet.addElement( remainder.substring(current, remainderSize) );
        current = remainderSize;
      }
      else {
        wordSet.addElement( remainder.substring(current, delimiterIndex) );
        current = delimiterIndex + 1;// for ' ';
      }
      while (current < remainderSize && remainder.charAt(current) == ' ') { ++current; }
    }
    // End parse word set ///////////////////////////////////////////////

    Vector justified = new Vector();
    // Create a flow for the words; process all of them
    Enumeration e = wordSet.elements();
    StringBuffer textBuffer = new StringBuffer();
    int accumulateWidth = 0;
    int spaceWidth = font.charWidth(' ');
    while (e.hasMoreElements()) {
      // Determine combined length; is there room for them all?
      String s = (String)e.nextElement();
      int sw = font.stringWidth(s);
      int combined = accumulateWidth + sw;
      // Don't forget space needed between items
      if (accumulateWidth > 0) {
        combined += spaceWidth;
      }
      // Determine if all words fit on a line; if so, concatenate them
      if (combined > pixelWidth) {
        // Item won't fit, is it too long?
        if (sw < pixelWidth) {
          // First, place current line in the list of justified lines
          justified.addElement( textBuffer.toString() );
          // Now, start the new line
          textBuffer.delete(0, textBuffer.length());
          textBuffer.append(s);
          accumulateWidth = sw;
        }
        else {
          // Word is wider than a line; break it up with dashes
          int dashWidth = font.charWidth('-');
          // If two wide characters plus a dash cannot follow the current text, that line is
          // flushed and the long word starts fresh. Otherwise it continues the line after a space.
          if (accumulateWidth + spaceWidth + font.charWidth('W') * 2 + dashWidth > pixelWidth) {
            // append/fill with line breaks...
            justified.addElement( textBuffer.toString() );
            textBuffer.delete(0, textBuffer.length());
            accumulateWidth = 0;
          }
          else if (textBuffer.length() > 0) {
            textBuffer.append(' ');
            accumulateWidth += spaceWidth;
          }
          int swLen = s.length();
          for (int i = 0; i < swLen; ++i) {
            char c = s.charAt(i);
            int cw = font.charWidth(c);
            // Each piece leaves room for its trailing dash, so no line holding a broken piece
            // exceeds the width unless one character alone is wider.
            if (accumulateWidth + cw + dashWidth > pixelWidth) {
              textBuffer.append('-');
              justified.addElement( textBuffer.toString() );
              textBuffer.delete(0, textBuffer.length());
              accumulateWidth = 0;
            }
            textBuffer.append(c);
            accumulateWidth += cw;
          }
          // The tail of a broken word always ends its own line, so the next word starts on a fresh
          // line.
          if (accumulateWidth > 0) {
            justified.addElement( textBuffer.toString() );
            textBuffer.delete(0, textBuffer.length());
            accumulateWidth = 0;
          }
        }
      }
      else {
        if (accumulateWidth > 0) { textBuffer.append(' '); }
        textBuffer.append(s);
        accumulateWidth = combined;
      }
    }

    // One last chance...
    if (textBuffer.length() > 0) {
      justified.addElement( textBuffer.toString() );
    }
    // Empty or all-space text still yields one empty line, so the block keeps one line of height.
    if (justified.size() == 0) {
      justified.addElement("");
    }
    lines = new String[justified.size()];
    Enumeration je = justified.elements();
    int index = 0;
    while (je.hasMoreElements()) {
      lines[index++] = (String)je.nextElement();
    }
    return lines.length;
  }

  /** measure computes the height of the text block (in pixels).
    * The height calculation does not include any indentation / left / right justification indents.
    */
  public final int
  measureHeight(Font defaultFont, int pixelWidth, int itemPadding, int alignmentIndent) {
    // Rewraps on every measure and replaces lines, so a later paintText draws this wrap.
    wrapText(defaultFont, pixelWidth - (alignmentIndent + getIndent()));
    return computeHeight(defaultFont, itemPadding);
  }

  /** computeHeight measures the height of the text block's lines given the current font. */
  private final int
  computeHeight(Font defaultFont, int itemPadding) {
    int itemSpan = lines.length;
    Font f = textFont != null ? textFont : defaultFont;
    int edgeHeight = f.getHeight();
    // Each line gets padding above and below. A highlight adds the 1 pixel underline plus one
    // padding. For example, 3 lines, font height 12 and padding 2 give 48, or 51 highlighted.
    itemSpan *= (edgeHeight + 2 * itemPadding);
    if (isHighlighted()) {
      itemSpan += 1 + itemPadding;
    }
    return itemSpan;
  }

  /** paintText draws a TextBlock and returns the height that was painted.
    */
  public final int
  paintText(Graphics g, ItemGroup itemGroup, int pixelWidth, int itemPadding, int alignmentIndent) {
    int savedColor = -1;

    // Fill the background
    int bgColor = getBackground(itemGroup);
    // A negative colour, whether the block's own or the group's fallback, skips the fill.
    if (bgColor >= 0) {
      savedColor = g.getColor();
      g.setColor(bgColor);
      g.fillRect(0, 0, pixelWidth, computeHeight(itemGroup.font, itemPadding));
      g.setColor(savedColor);
    }
    int foreground = getForeground(itemGroup);
    if (foreground >= 0) {
      // The colour is saved so the shared Graphics gets it back at the end.
      savedColor = g.getColor();
      g.setColor(foreground);
    }

    // Set text font
    Font savedFont = null;
    int baseline, fontHeight;
    if (textFont != null) {
      // If text font is not null, it overrides all menu item font settings
      savedFont = g.getFont();
      baseline = textFont.getBaselinePosition();
      fontHeight = textFont.getHeight();
      g.setFont(textFont);
    }
    else {
      // Use the item group's font
      baseline = itemGroup.font.getBaselinePosition();
      fontHeight = itemGroup.font.getHeight();
    }

    // Paint the text block based on alignment
    int txt_x, txt_anchor; 
    int alignment = getAlignment();
    txt_x = alignmentIndent + getIndent();
    txt_anchor = Graphics.BASELINE | Graphics.LEFT;
    // Centre ignores both indents. Right measures from the right edge. With width 120,
    // alignmentIndent 4 and indent 6, left gives x 10 and right gives x 110.
    if (alignment == FLAGS_ALIGN_CENTER) {
      txt_x = pixelWidth / 2;
      txt_anchor = Graphics.BASELINE | Graphics.HCENTER;
    }
    else if (alignment == FLAGS_ALIGN_RIGHT) {
      txt_x = pixelWidth - alignmentIndent - getIndent();
      txt_anchor = Graphics.BASELINE | Graphics.RIGHT;
    } 

    // Mark the line if focused
    if (showPrefix && focused) {
      g.drawString("> ", alignmentIndent, baseline + itemPadding, Graphics.BASELINE | Graphics.LEFT);
    }

    // Paint the lines
    int top = 0;
    int lineCount = lines.length;
    for (int i = 0; i < lineCount; ++i) {
      // The per-line step matches computeHeight, so the painted lines fill the measured height.
      top += itemPadding;
      g.drawString(lines[i], txt_x, top + baseline, txt_anchor);
      top += fontHeight + itemPadding;
    }

    // Draw bottom line if selected
    if (isHighlighted()) {
      int lineColor = g.getColor();
      // The underline uses the block's own fg field, not the focus or group fallback colour.
      g.setColor(fg);
      g.drawLine(0, top, pixelWidth, top);
      top += itemPadding;
      g.setColor(lineColor);
    }

    // Restore the previous font
    if (savedFont != null) {
      g.setFont(savedFont);
    }
    if (foreground >= 0) {
      g.setColor(savedColor);
    }

    // Height painted, including the padding below the underline.
    return top;
  }

  public final boolean
  isActive(boolean scrolling) {
    // The scrolling argument is ignored. Only selectable blocks count as active.
    return isSelectable();
  }

  public final void
  paintIfVisible(Graphics g, ItemGroup activeGroup, int pixelWidth, int itemPadding, int alignmentIndent) {
    if (isSelectable()) {
      paintText(g, activeGroup, pixelWidth, itemPadding, alignmentIndent);
    }
  }

  public final void
  paintOverlay(Graphics g, ItemGroup itemGroup, int pixelWidth, int itemPadding, int alignmentIndent) {
    if (isSelectable()) {
      paintText(g, itemGroup, pixelWidth, itemPadding, alignmentIndent);
    }
  }

  public final int
  getForeground(ItemGroup itemGroup) {
    int foreground = 0;
    // Focus colours apply only to selectable blocks. The block's colour wins unless negative, then
    // the group's colour is used.
    if (focused && isSelectable()) {
      foreground = focusFg;
      if(foreground < 0) { foreground = itemGroup.focusColor; }
    }
    else {
      foreground = fg;
      if(foreground < 0) { foreground = itemGroup.fgColor; }
    }
    return foreground;
  }

  public final int
  getBackground(ItemGroup itemGroup) {
    // Same fallback as getForeground: the focus background only for a selectable focused block,
    // and the group's colour when the block's own is negative.
    int bgColor = 0;
    if (focused && isSelectable()) {
      bgColor = focusBg;
      if (bgColor < 0) { bgColor = itemGroup.focusBgColor; }
    }
    else {
      bgColor = bg;
      if (bgColor < 0) { bgColor = itemGroup.bgColor; }
    }
    return bgColor;
  }
}
