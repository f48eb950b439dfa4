package xjava.canny;

// Canny edge detection of an image, mx*my values, x fastest: xCanny3D on a volume of one
// slice, whose z gradient is 0; the results are the same, without theta.

public class xCanny2D {

  // returns {magnitude, phi, low, high}
  public static double[][] runCanny2D(int mx, int my, double[] data, double dx, double dy,
                                      boolean gaussOnly, boolean connect,
                                      boolean angle, boolean nonmax,
                                      double sigmaX, double sigmaY,
                                      double lowRel, double highRel) {
    // With one slice the z differences see the same pixel on both sides, so gz is 0 everywhere. A
    // sigmaZ of 0 gives a radius of 0, so there is no smoothing along z.
    double[][] res = xCanny3D.runCanny3D(mx, my, 1, data, dx, dy, 1.0, gaussOnly, connect,
                                         angle, nonmax, sigmaX, sigmaY, 0.0, lowRel, highRel);
    // Index 2 holds theta and is left out here. With gaussOnly, entries 1 to 3 are null.
    return new double[][] {res[0], res[1], res[3], res[4]};
  }

  // packed RGB in and out, {magnitude, phi, low, high}
  public static int[][] runCanny2DRGB(int mx, int my, int[] data, double dx, double dy,
                                      boolean gaussOnly, boolean connect,
                                      boolean angle, boolean nonmax,
                                      double sigmaX, double sigmaY,
                                      double lowRel, double highRel) {
    int[][] res = xCanny3D.runCanny3DRGB(mx, my, 1, data, dx, dy, 1.0, gaussOnly, connect,
                                         angle, nonmax, sigmaX, sigmaY, 0.0, lowRel, highRel);
    // Index 2 holds the theta channel and is dropped, as in runCanny2D.
    return new int[][] {res[0], res[1], res[3], res[4]};
  }
}
