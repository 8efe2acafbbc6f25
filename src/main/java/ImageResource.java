/*
 * Turns a byte payload into either an image with frame bounds or a message, reporting the outcome
 * through public fields. A leading zero byte selects the binary layout: the type byte, an int
 * image size, an int frame count, twenty bytes (five ints) per frame, then exactly size bytes of
 * image data. Any other leading byte makes the rest a text message and sets failed. Parse errors
 * also set failed and leave a diagnostic in text instead of throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/*
 * Parses either an image with its frame bounds (first byte 0) or a text
 * message (any other first byte).
 */
public final class ImageResource {
   public boolean failed;
   public String text;
   public Image image = null;
   public Bounds[] frames = null;

   public ImageResource(byte[] data) {
      // An empty array throws here, before either parser runs.
      if (data[0] == 0) {
         parseImage(data);
      } else {
         parseText(data);
      }
   }

   private final void parseText(byte[] buffer) {
      this.failed = true;
      // The bytes after the type byte are decoded with the platform default charset.
      this.text = new String(buffer, 1, buffer.length - 1);
   }

   private final void parseImage(byte[] data) {
      int parsedCount = 0;
      int index = 0;
      int count = 0;
      int size = 0;
      try {
         DataInputStream input = new DataInputStream(
               new ByteArrayInputStream(data));
         input.readByte();
         size = input.readInt();
         count = input.readInt();
         // header: one type byte and two ints
         index = 9;
         // Counts whose frame records cannot fit in the remaining bytes are rejected before
         // allocating; with 49 bytes, (49 - 9) / 20 = 2, so a count of 3 fails.
         if ((count < 0) || (count > (data.length - index) / 20)) {
            throw new Exception("Frame count out of range: " + count);
         }
         this.frames = new Bounds[count];
         for (int i = 0; i < count; ++i) {
            this.frames[i] = new Bounds(input.readInt(), input.readInt(),
                  input.readInt(), input.readInt(), input.readInt());
            index += 20;
            ++parsedCount;
         }

         // With two frames the records end at offset 49, so size must equal data.length minus 49.
         if (index + size != data.length) {
            throw new Exception("Data size mismatch: " + index + "+" + size
                  + "!=" + data.length);
         }
         this.image = Image.createImage(data, index, size);
      } catch (Exception e) {
         this.failed = true;
         System.gc();
         StringBuffer buffer = new StringBuffer("Error parsing image data: imgs=");
         // parsedCount and index show how far the frame loop got before the failure.
         buffer.append(parsedCount);
         buffer.append(", tread=");
         buffer.append(index);
         buffer.append(", imageSize=");
         buffer.append(size);
         buffer.append(", data.length=");
         buffer.append(data.length);
         buffer.append(", Exception (");
         buffer.append(e.getClass().getName());
         buffer.append("): ");
         buffer.append(e.getMessage());
         this.text = buffer.toString();
      }
   }
}
