/*
 * Checks a 2D Canny edge run on 40 x 40 test images built from rectangles of constant value. Every
 * run goes through canny, which passes the edge-joining, angle and non-maximum flags, one sigma
 * for both axes, and thresholds 0.2 and 0.6. The asserts use slot 0 of the result as the
 * magnitude, slot 1 as the angle, and slots 2 and 3 as the low and high threshold images. Slot 1
 * is null without the angle flag, and slot 2 is null without joining.
 */
package xjava.canny;

import static org.junit.Assert.*;

import org.junit.Test;

public class xCanny2DTest {

  private static final int M = 40;

  // M x M image holding v in the rectangle x0 <= x < x1, y0 <= y < y1 (added to what is there)
  private static double[] rect(double[] d, int x0, int y0, int x1, int y1, double v) {
    for (int y = y0; y < y1; ++y) for (int x = x0; x < x1; ++x) d[y*M+x] += v;
    return d;
  }

  private static double[][] canny(double[] d, boolean connect, boolean angle, boolean nonmax,
                                  double sigma) {
    // The two 1s and the false are the same in every test; only the three flags and sigma change
    // between runs.
    return xCanny2D.runCanny2D(M, M, d, 1, 1, false, connect, angle, nonmax, sigma, sigma,
                               0.2, 0.6);
  }

  private static int width(double[] mag, int y) {
    int n = 0;
    // Counts the columns of row y with a positive magnitude, which is the edge's width in that
    // row.
    for (int x = 0; x < M; ++x) if (mag[y*M+x] > 0) ++n;
    return n;
  }

  @Test
  public void nonMaximaLeavesThinEdge() {
    // a vertical step at x = 20, smoothed with sigma 2
    double[] step = rect(new double[M*M], 20, 0, M, M, 100);
    double[] wide = canny(step, false, false, false, 2)[0];
    double[] thin = canny(step, false, false, true, 2)[0];
    // Without suppression, the sigma-2 smoothing spreads the step's magnitude over more than four
    // columns.
    assertTrue(width(wide, 20) > 4);
    for (int y = 0; y < M; ++y) {
      // With suppression, each row keeps one or two pixels, and one of them is at column 19 or 20,
      // where the step lies.
      assertTrue(width(thin, y) >= 1 && width(thin, y) <= 2);
      assertTrue(thin[y*M+19] > 0 || thin[y*M+20] > 0);
    }
  }

  @Test
  public void doubleThresholdKeepsWeakEdgesJoinedToStrongOnes() {
    double[] d = rect(new double[M*M], 4, 4, 14, 14, 100);  // strong
    rect(d, 14, 4, 34, 14, 25);                             // weak, joined to the strong
    rect(d, 4, 26, 34, 36, 25);                             // weak, alone
    double[][] r = canny(d, true, false, false, 1);
    double[] mag = r[0], low = r[2], high = r[3];
    // The three test points: row 3, column 25 is just above the top of the joined weak rectangle;
    // row 25, column 20 is just above the lone weak one; row 9, column 3 is just left of the
    // strong one.
    int joined = 3*M+25, alone = 25*M+20, strong = 9*M+3;
    assertTrue(high[strong] > 0 && mag[strong] == high[strong]);
    assertTrue(low[joined] > 0 && high[joined] == 0 && mag[joined] == low[joined]);
    assertTrue(low[alone] > 0 && mag[alone] == 0);
    // Row 20 lies between the rectangles, several pixels from any edge, so nothing survives there.
    assertEquals(0, mag[20*M+20], 0);
    // without connect there are no threshold images
    assertNull(canny(d, false, false, false, 1)[2]);
  }

  @Test
  public void phiPointsFromDarkToBright() {
    double[] up = rect(new double[M*M], 20, 0, M, M, 100);
    double[] down = rect(new double[M*M], 0, 0, 20, M, 100);
    // The angle is 0 when the bright side lies toward +x and pi when it lies toward -x.
    assertEquals(0.0, canny(up, false, true, false, 1)[1][10*M+20], 1e-12);
    assertEquals(Math.PI, canny(down, false, true, false, 1)[1][10*M+20], 1e-12);
    // dark above, bright below: +y, pi/2
    double[] below = rect(new double[M*M], 0, 20, M, M, 100);
    assertEquals(Math.PI/2, canny(below, false, true, false, 1)[1][20*M+10], 1e-12);
    assertNull(canny(up, false, false, false, 1)[1]);
  }
}
