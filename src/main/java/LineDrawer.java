import javax.microedition.lcdui.Graphics;

public final class LineDrawer {

  /**
   * Angle values 0-3 index the tables below. Any other angle draws nothing and returns 0.
   */
  public static int POINT_RIGHT = 0; // triangle pointing right
  public static int POINT_LEFT = 1; // triangle pointing left
  public static int POINT_UP = 2; // triangle pointing up
  public static int POINT_DOWN = 3; // triangle pointing down

  // Indexes into the endpoint table for x0, y0, x1, y1 of the first line
  private static int[][] endpointIndex = {
    { 2, 0, 2, 3 }, // angle 0   vertical line through the center
    { 2, 0, 2, 3 }, // angle 1   vertical line through the center
    { 0, 2, 3, 2 }, // angle 2   horizontal line through the center
    { 0, 2, 3, 2 }  // angle 3   horizontal line through the center
  };

  // Per-line step for x0, y0, x1, y1
  private static int[][] stepDelta = {
    { 1, 1, 1, -1 },  // angle 0   moves right
    { -1, 1, -1, -1 },// angle 1   moves left
    { 1, -1, -1, -1 },// angle 2   moves up
    { 1, 1, -1, 1 }   // angle 3   moves down
  };

  public static final int
  drawTriangle(Graphics g, int x, int y, int size, int angle) {
    int segment = 0;
    if (angle >= POINT_RIGHT && angle <= POINT_DOWN) {
      // An even size is reduced to odd so there is a single centre line. Size 8 gives 7, and
      // segment is then 4.
      if ((size & 0x1) == 0) { --size; }
      segment = (size + 1) / 2;
      // Offsets from the corner. For size 7 they are {0, 4, 3, 6}, so angle 0 starts with the
      // vertical line at x+3 from y to y+6.
      int[] ep = new int[4]; // endpoint coordinates
	    ep[0] = 0;
	    ep[1] = segment;
	    ep[2] = segment - 1;
	    ep[3] = size - 1;

      int x0, y0, x1, y1;
      int dx0, dy0, dx1, dy1;
      x0 = x + ep[endpointIndex[angle][0]];
      y0 = y + ep[endpointIndex[angle][1]];
      x1 = x + ep[endpointIndex[angle][2]];
      y1 = y + ep[endpointIndex[angle][3]];
      dx0 = stepDelta[angle][0];
      dy0 = stepDelta[angle][1];
      dx1 = stepDelta[angle][2];
      dy1 = stepDelta[angle][3];
      // Draws segment lines, each two pixels shorter than the last. For size 7 at angle 0: lines
      // at x+3..x+6, the last a dot at y+3.
      for (int iter = 0; iter < segment; ++iter) {
        g.drawLine(x0, y0, x1, y1);
        x0 += dx0; y0 += dy0;
        x1 += dx1; y1 += dy1;
      }
    }
    // Number of lines drawn; 0 when the angle is out of range.
    return segment;
  }
}
