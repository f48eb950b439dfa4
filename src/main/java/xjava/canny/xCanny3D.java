package xjava.canny;

import java.util.Arrays;

//
// Canny edge detection of a volume, mx*my*mz values, x fastest, slice after slice:
// 1. Gauss smoothing per axis, 2. gradient by central differences,
// 3. non-maxima suppression, 4. double thresholding.
// xCanny2D runs an image as a volume of one slice.
//

public class xCanny3D {

  // returns {magnitude, phi, theta, low, high}; with gaussOnly {smoothed, null, null, null, null}
  public static double[][] runCanny3D(int mx, int my, int mz, double[] data,
                                      double dx, double dy, double dz,
                                      boolean gaussOnly, boolean connect,
                                      boolean angle, boolean nonmax,
                                      double sigmaX, double sigmaY, double sigmaZ,
                                      double lowRel, double highRel) {
    int[] size = {mx, my, mz};
    // sigmas are given in the units of the pixel sizes
    double[] v = gauss(data, size, 0, sigmaX/dx);
    v = gauss(v, size, 1, sigmaY/dy);
    v = gauss(v, size, 2, sigmaZ/dz);
    // without any smoothing v is still the caller's array
    if (gaussOnly) return new double[][] {(v == data) ? v.clone() : v, null, null, null, null};
    double[] gx = gradient(v, size, 0, dx);
    double[] gy = gradient(v, size, 1, dy);
    double[] gz = gradient(v, size, 2, dz);
    int n = v.length;
    double[] mag = new double[n];
    for (int i = 0; i < n; ++i)
      mag[i] = Math.sqrt(gx[i]*gx[i] + gy[i]*gy[i] + gz[i]*gz[i]);
    double[] phi = null, theta = null;
    if (angle) {
      phi = new double[n];
      theta = new double[n];
      for (int i = 0; i < n; ++i) {
        phi[i] = Math.atan2(gy[i], gx[i]);
        // atan2 gives -pi..pi; moving it to 0..2pi matches the fixed 2*pi scaling in
        // runCanny3DRGB. For example, -pi/2 becomes 3*pi/2.
        if (phi[i] < 0) phi[i] += 2.0*Math.PI;
        // A zero gradient gets theta 0 instead of the NaN of 0/0. Otherwise theta lies in 0..pi.
        theta[i] = (mag[i] > 0) ? Math.acos(gz[i]/mag[i]) : 0.0;
      }
    }
    // Suppression works from gx, gy and gz, which stay unchanged, so the angles above still belong
    // to the unsuppressed gradient.
    if (nonmax) mag = nonMaxima(mag, gx, gy, gz, size);
    if (!connect) return new double[][] {mag, phi, theta, null, null};
    // Thresholds are relative to the largest magnitude left after suppression. For example, a max
    // of 100 with lowRel 0.1 and highRel 0.3 gives lowT 10 and highT 30.
    double max = 0.0;
    for (int i = 0; i < n; ++i) max = Math.max(max, mag[i]);
    double lowT = lowRel*max, highT = highRel*max;
    // low and high are plain thresholded copies of mag and do not depend on the connectivity.
    return new double[][] {connect(mag, lowT, highT, size), phi, theta,
                           threshold(mag, lowT), threshold(mag, highT)};
  }

  // each colour channel through runCanny3D; results scaled so their largest value
  // (angles: 2*pi for phi, pi for theta) becomes 255, packed back into RGB
  public static int[][] runCanny3DRGB(int mx, int my, int mz, int[] data,
                                      double dx, double dy, double dz,
                                      boolean gaussOnly, boolean connect,
                                      boolean angle, boolean nonmax,
                                      double sigmaX, double sigmaY, double sigmaZ,
                                      double lowRel, double highRel) {
    int[][] out = new int[5][];
    // Shifts 16, 8 and 0 take red, green and blue in turn.
    for (int shift = 16; shift >= 0; shift -= 8) {
      double[] channel = new double[data.length];
      for (int i = 0; i < data.length; ++i) channel[i] = (data[i] >> shift) & 0xff;
      double[][] res = runCanny3D(mx, my, mz, channel, dx, dy, dz, gaussOnly, connect,
                                  angle, nonmax, sigmaX, sigmaY, sigmaZ, lowRel, highRel);
      for (int r = 0; r < 5; ++r) {
        if (res[r] == null) continue;
        // Angles use their fixed full range, so a grey level means the same angle in every
        // channel. The other results use their own largest value.
        double max = (r == 1) ? 2.0*Math.PI : (r == 2) ? Math.PI : 0.0;
        if (max == 0.0) for (double value : res[r]) max = Math.max(max, value);
        // An all-zero result gives scale 0, so the channel stays 0 instead of dividing by zero.
        double scale = (max > 0.0) ? 255.0/max : 0.0;
        if (out[r] == null) {
          out[r] = new int[data.length];
          // The alpha byte is set once; the three channels are then ORed in at their shifts.
          Arrays.fill(out[r], 0xff000000);
        }
        for (int i = 0; i < data.length; ++i) {
          long c = Math.round(res[r][i]*scale);
          out[r][i] |= (int) Math.max(0, Math.min(255, c)) << shift;
        }
      }
    }
    return out;
  }

  // step between neighbours along an axis
  private static int stride(int[] size, int axis) {
    // Example for 10 x 20 x 5: x steps 1, y steps 10, z steps 200.
    return (axis == 0) ? 1 : (axis == 1) ? size[0] : size[0]*size[1];
  }

  // separable Gauss along one axis, sigma in pixels; the border pixel is repeated
  private static double[] gauss(double[] src, int[] size, int axis, double sigma) {
    // Radius 3 sigma, e.g. sigma 0.5 gives 2. A sigma of 0 or below returns src itself, which is
    // why runCanny3D clones it for gaussOnly.
    int r = (int) Math.ceil(3.0*sigma);
    if (r < 1) return src;
    double[] w = new double[2*r+1];
    double sum = 0.0;
    for (int k = -r; k <= r; ++k) {
      w[k+r] = Math.exp(-k*k/(2.0*sigma*sigma));
      sum += w[k+r];
    }
    int st = stride(size, axis), len = size[axis];
    double[] dst = new double[src.length];
    for (int i = 0; i < src.length; ++i) {
      int c = (i/st) % len;
      double s = 0.0;
      for (int k = -r; k <= r; ++k) {
        int ck = Math.max(0, Math.min(len-1, c+k));
        s += w[k+r]*src[i + (ck-c)*st];
      }
      // Dividing by the weight sum keeps a constant image constant.
      dst[i] = s/sum;
    }
    return dst;
  }

  // central differences divided by the pixel size; the border pixel is repeated
  private static double[] gradient(double[] src, int[] size, int axis, double d) {
    int st = stride(size, axis), len = size[axis];
    double[] g = new double[src.length];
    for (int i = 0; i < src.length; ++i) {
      int c = (i/st) % len;
      // At the border one side is the pixel itself, but the difference is still divided by 2d. For
      // a single pixel along the axis the gradient is 0.
      int plus = (c < len-1) ? st : 0, minus = (c > 0) ? st : 0;
      g[i] = (src[i+plus] - src[i-minus])/(2.0*d);
    }
    return g;
  }

  // a magnitude stays where it is not smaller than its two neighbours along plus and minus
  // the gradient; the neighbour is the one of the 26 (in one slice: of the 8) whose direction
  // is nearest to the gradient's; neighbours outside the volume are not compared
  private static double[] nonMaxima(double[] mag, double[] gx, double[] gy, double[] gz,
                                    int[] size) {
    double[] out = new double[mag.length];
    for (int i = 0; i < mag.length; ++i) {
      // Zero magnitudes, and NaN, stay 0 without a direction search.
      if (!(mag[i] > 0)) continue;
      int[] xyz = coordinates(i, size);
      // The products are cosines times the gradient magnitude, which gives the same order because
      // mag > 0. Of n and -n one product is never negative, so o is always set.
      double best = -2.0;
      int[] o = null;
      for (int[] n : neighbours) {
        double cos = (n[0]*gx[i] + n[1]*gy[i] + n[2]*gz[i]) /
                     Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
        if (cos > best) { best = cos; o = n; }
      }
      boolean keep = true;
      for (int sign = -1; sign <= 1; sign += 2) {
        int j = neighbour(xyz, o, sign, size);
        // Only a strictly larger neighbour suppresses, so equal neighbours along a plateau are all
        // kept.
        if (j >= 0 && mag[j] > mag[i]) keep = false;
      }
      if (keep) out[i] = mag[i];
    }
    return out;
  }

  // the values >= t, 0 elsewhere
  private static double[] threshold(double[] mag, double t) {
    double[] out = new double[mag.length];
    for (int i = 0; i < mag.length; ++i) if (mag[i] >= t) out[i] = mag[i];
    return out;
  }

  // the pixels of low joined to a pixel of high through pixels of low (26-, in one slice
  // 8-neighbourhood) keep their magnitude, all others become 0
  private static double[] connect(double[] mag, double lowT, double highT, int[] size) {
    int n = mag.length;
    double[] out = new double[n];
    boolean[] seen = new boolean[n];
    // Each pixel enters at most once, because seen is set before queuing, so n places suffice.
    int[] queue = new int[n];
    int tail = 0;
    for (int i = 0; i < n; ++i)
      if (mag[i] >= highT && mag[i] >= lowT) { seen[i] = true; queue[tail++] = i; }
    for (int head = 0; head < tail; ++head) {
      int i = queue[head];
      out[i] = mag[i];
      int[] xyz = coordinates(i, size);
      for (int[] o : neighbours) {
        // Sign 1 is enough, because the table already holds every offset and its opposite.
        int j = neighbour(xyz, o, 1, size);
        if (j >= 0 && mag[j] >= lowT && !seen[j]) { seen[j] = true; queue[tail++] = j; }
      }
    }
    return out;
  }

  // the 26 offsets around a voxel
  private static final int[][] neighbours = new int[26][];
  static {
    // Order: z outermost, x innermost, the centre left out.
    int k = 0;
    for (int z = -1; z <= 1; ++z)
      for (int y = -1; y <= 1; ++y)
        for (int x = -1; x <= 1; ++x)
          if (x != 0 || y != 0 || z != 0) neighbours[k++] = new int[] {x, y, z};
  }

  private static int[] coordinates(int i, int[] size) {
    return new int[] {i % size[0], (i/size[0]) % size[1], i/(size[0]*size[1])};
  }

  // index of xyz + sign*o, -1 outside the volume
  private static int neighbour(int[] xyz, int[] o, int sign, int[] size) {
    int index = 0;
    // Builds (z*my + y)*mx + x, the inverse of coordinates.
    for (int a = 2; a >= 0; --a) {
      int c = xyz[a] + sign*o[a];
      if (c < 0 || c >= size[a]) return -1;
      index = index*size[a] + c;
    }
    return index;
  }
}
