/*
 * Presents a base sheet's frames followed by this sheet's own frames as one numbered sequence.
 * Indexes below the base count go to the base sheet, and higher ones are shifted down by that
 * count and go to the superclass. A flag records which sheet the last successful setFrameIndex
 * picked, and getCurrentFrame and drawFrame follow that flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite sheet whose first frames come from a base sheet, followed by its
 * own frames.
 */
public final class CompositeSpriteSheet extends SpriteSheet {
   private SpriteSheet baseSheet;
   private boolean useBase;
   private int baseFrameCount;

   public CompositeSpriteSheet(Image sheet, Bounds[] frames,
         SpriteSheet base) {
      super(sheet, frames);
      this.baseSheet = base;
      this.useBase = true;
      // The split point is fixed here, while getFrameCount asks the base sheet for its count on
      // every call.
      this.baseFrameCount = base.getFrameCount();
   }

   public final int getFrameCount() {
      return (super.getFrameCount() + this.baseSheet.getFrameCount());
   }

   public final Bounds getCurrentFrame() {
      Bounds frame = null;
      if (this.useBase)
         frame = this.baseSheet.getCurrentFrame();
      else
         frame = super.getCurrentFrame();
      return frame;
   }

   public final boolean setFrameIndex(int index) {
      boolean result = false;
      if (index < this.baseFrameCount) {
         result = this.baseSheet.setFrameIndex(index);
         // A failed base lookup, such as a negative index, leaves the current choice unchanged
         // instead of switching away from the base.
         this.useBase = (this.useBase || result);
      } else {
         // With a four-frame base, index 6 selects this sheet's own frame 2.
         result = super.setFrameIndex(index - this.baseFrameCount);
         if (result)
            this.useBase = false;
      }
      return result;
   }

   public final void drawFrame(Graphics g, int x, int y, int dx, int dy,
         int w, int h) {
      if (this.useBase)
         this.baseSheet.drawFrame(g, x, y, dx, dy, w, h);
      else
         super.drawFrame(g, x, y, dx, dy, w, h);
   }

   /**
    * Rendering picks the sheet by index alone and does not touch useBase or either current frame.
    */
   public final Image renderFrame(int index) {
      Image result = null;
      if (index < this.baseFrameCount)
         result = this.baseSheet.renderFrame(index);
      else
         result = super.renderFrame(index - this.baseFrameCount);
      return result;
   }
}
