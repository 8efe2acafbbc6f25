public interface PaintFilter {

  public abstract boolean
  shouldPaint(MenuCanvas canvas, ItemGroup itemGroup, int itemIndex, int y, int itemAdvance);

}
