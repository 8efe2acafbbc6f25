/**
 * Lets a menu key press be handled, given group and selected index.
 */
public interface PaintFilter {

  public abstract boolean
  handleKey(MenuCanvas canvas, ItemGroup itemGroup, int selectedIndex, int keyNumber, int action);

}
