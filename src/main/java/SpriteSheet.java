/*
 * Holds one image and a table of frame rectangles, plus a current-frame index that setFrameIndex
 * changes only for valid indexes. drawFrame shows the current frame by clipping and shifting the
 * whole image, and renderFrame copies any frame into a new image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   private Image image;
   private Bounds[] frames;
   private int frameIndex;

   public SpriteSheet(Image sourceImage, Bounds[] frameList) {
      this.image = sourceImage;
      this.frames = frameList;
      this.frameIndex = 0;
   }

   public int getFrameCount() {
      return this.frames.length;
   }

   public Bounds getCurrentFrame() {
      return this.frames[this.frameIndex];
   }

   public boolean setFrameIndex(int index) {
      boolean success = false;
      // An out-of-range index returns false and keeps the current frame.
      if ((index >= 0) && (index < this.frames.length)) {
         this.frameIndex = index;
         success = true;
      }
      return success;
   }

   public void drawFrame(Graphics graphics, int originX, int originY,
         int offsetX, int offsetY, int clipWidth, int clipHeight) {
      Bounds frame = this.frames[this.frameIndex];
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();

      int x = offsetX + originX;
      int y = offsetY + originY;
      int width = frame.width;
      // The clip is the frame box at origin plus offset, cut to the area from offset to offset
      // plus clip size; offset 0, clip width 100, x 90 and frame width 20 give width 10.
      if (x + width > offsetX + clipWidth)
         width = offsetX + clipWidth - x;
      int height = frame.height;
      if (y + height > offsetY + clipHeight)
         height = offsetY + clipHeight - y;

      // A negative origin moves the left edge in; x of -5 with width 20 becomes x 0 with width 15.
      if (x < offsetX) {
         width = width - offsetX + x;
         x = offsetX;
      }

      if (y < offsetY) {
         height = height - offsetY + y;
         y = offsetY;
      }

      graphics.setClip(x, y, width, height);
      // Shifting by the frame position puts the frame's top-left corner at the draw point, and the
      // clip hides the rest of the image.
      graphics.translate(-frame.x, -frame.y);
      graphics.drawImage(this.image, offsetX + originX, offsetY + originY, Graphics.TOP | Graphics.LEFT);
      graphics.translate(frame.x, frame.y);
      // The caller's clip is restored so later drawing is not limited to this frame.
      graphics.setClip(clipX, clipY, savedWidth, savedHeight);
   }

   public Image renderFrame(int frameIndex) {
      Bounds frame = this.frames[frameIndex];
      Image targetImage = Image.createImage(frame.width, frame.height);
      Graphics targetGraphics = targetImage.getGraphics();
      // The new image is only frame-sized, so everything outside the frame falls off its edges.
      targetGraphics.translate(-frame.x, -frame.y);
      targetGraphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
      return targetImage;
   }
}
