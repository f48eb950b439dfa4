package xjava.polyfit;

import java.util.function.UnaryOperator;

import xjava.matrix.xMatrix;

// Image transforms whose new pixels come from local polynomial fits of the source. Pixel i lies
// at coordinate i + 0.5 (as in ImageJ), so a centre of nx / 2 is the middle of the image; the
// polar and spherical grids are sampled at their indices. Data run row after row, slice after
// slice; an out array of null means a new one.
public class xTransformFunc
{ private static double[] output(double[] out, int n)
  { return out != null ? out : new double[n];
  }

  // homogeneous (affine) matrix m applied to the point d
  private static double[] apply(xMatrix m, double... d)
  { int n = d.length;
    // m holds n+1 columns; column n is the translation.
    double[] r = new double[n];
    for (int i = 0; i < n; i++)
    { r[i] = m.get(i, n);
      for (int k = 0; k < n; k++) r[i] += m.get(i, k) * d[k];
    }
    return r;
  }

  // largest distance from the centre c to a corner of an image of size n
  private static double rmax(double[] c, int... n)
  { double max = 0;
    // Bit d of corner picks 0 or n[d], giving all 2^dims corners.
    for (int corner = 0; corner < 1 << n.length; corner++)
    { double sum = 0;
      for (int d = 0; d < n.length; d++)
      { double e = ((corner >> d & 1) == 0 ? 0 : n[d]) - c[d];
        sum += e * e;
      }
      max = Math.max(max, Math.sqrt(sum));
    }
    return max;
  }

  // fitted value at coordinate (x, y), 0 outside the image
  private static double value(xPolyfit2D pf, double[] data, int nx, int ny, double x, double y)
  { return x < 0 || y < 0 || x > nx || y > ny ? 0 : pf.funcVal(data, nx, x - 0.5, y - 0.5);
  }

  /**
   * The same as the 2D value: coordinates from 0 to n are inside, and 0.5 is taken off to get the
   * pixel position.
   */
  private static double value(xPolyfit3D pf, double[] data, int nx, int ny, int nz, double x, double y, double z)
  { return x < 0 || y < 0 || z < 0 || x > nx || y > ny || z > nz ? 0
      : pf.funcVal(data, nx, ny, x - 0.5, y - 0.5, z - 0.5);
  }

  // the content at p moves to q = m(p - c) + c: pixel q takes the value at p = m^-1(q - c) + c
  public static double[] matmul(int nx, int ny, double[] data, xMatrix m, double cx, double cy, double[] out,
    xPolyfit2D pf)
  { xMatrix mi = m.inv();
    // A given out is overwritten and has to hold nx * ny values.
    out = output(out, nx * ny);
    for (int y = 0; y < ny; y++)
      for (int x = 0; x < nx; x++)
      { double[] p = apply(mi, x + 0.5 - cx, y + 0.5 - cy);
        out[x + y * nx] = value(pf, data, nx, ny, p[0] + cx, p[1] + cy);
      }
    return out;
  }

  public static double[] matmul(int nx, int ny, int nz, double[] data, xMatrix m, double cx, double cy, double cz,
    double[] out, xPolyfit3D pf)
  { xMatrix mi = m.inv();
    out = output(out, nx * ny * nz);
    for (int z = 0; z < nz; z++)
      for (int y = 0; y < ny; y++)
        for (int x = 0; x < nx; x++)
        { double[] p = apply(mi, x + 0.5 - cx, y + 0.5 - cy, z + 0.5 - cz);
          out[x + (y + z * ny) * nx] = value(pf, data, nx, ny, nz, p[0] + cx, p[1] + cy, p[2] + cz);
        }
    return out;
  }

  // pixel position in a source of n pixels of the new pixel i of nn
  private static double resamplePos(int i, int n, int nn)
  { return (i + 0.5) * n / nn - 0.5;
  }

  // the same picture on an nnx x nny grid
  public static double[] resample(int nx, int ny, double[] data, int nnx, int nny, xPolyfit2D pf)
  { double[] out = new double[nnx * nny];
    // The pixel centres of both grids line up, e.g. n 4 to nn 8 samples -0.25, 0.25 .. 3.25.
    // Without an outside test, the edges come from the shifted border window.
    for (int y = 0; y < nny; y++)
      for (int x = 0; x < nnx; x++)
        out[x + y * nnx] = pf.funcVal(data, nx, resamplePos(x, nx, nnx), resamplePos(y, ny, nny));
    return out;
  }

  public static double[] resample(int nx, int ny, int nz, double[] data, int nnx, int nny, int nnz, xPolyfit3D pf)
  { double[] out = new double[nnx * nny * nnz];
    for (int z = 0; z < nnz; z++)
      for (int y = 0; y < nny; y++)
        for (int x = 0; x < nnx; x++)
          out[x + (y + z * nny) * nnx] = pf.funcVal(data, nx, ny, resamplePos(x, nx, nnx), resamplePos(y, ny, nny),
            resamplePos(z, nz, nnz));
    return out;
  }

  // column i is the radius i * rmax / (nr - 1), row j the angle 2 pi j / nphi around (cx, cy);
  // rmax is the distance to the farthest image corner
  public static double[] cart2pol(int nx, int ny, int nr, int nphi, double cx, double cy, double[] data, double[] out,
    xPolyfit2D pf)
  { double rmax = rmax(new double[] { cx, cy }, nx, ny);
    out = output(out, nr * nphi);
    for (int j = 0; j < nphi; j++)
    { double phi = 2 * Math.PI * j / nphi;
      for (int i = 0; i < nr; i++)
      { double r = i * rmax / (nr - 1);
        out[i + j * nr] = value(pf, data, nx, ny, cx + r * Math.cos(phi), cy + r * Math.sin(phi));
      }
    }
    return out;
  }

  // the inverse of cart2pol onto an nx x ny image (rmax from that image and centre)
  public static double[] pol2cart(int nr, int nphi, int nx, int ny, double cx, double cy, double[] data, double[] out,
    xPolyfit2D pf)
  { double rmax = rmax(new double[] { cx, cy }, nx, ny);
    out = output(out, nx * ny);
    for (int y = 0; y < ny; y++)
      for (int x = 0; x < nx; x++)
      { double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
        double phi = Math.atan2(dy, dx);
        // atan2 gives -pi..pi; shifting to 0..2 pi matches the rows of cart2pol.
        if (phi < 0) phi += 2 * Math.PI;
        // The polar grid is sampled at its indices: column r (nr-1) / rmax, row phi nphi / 2 pi,
        // without the 0.5 offset.
        out[x + y * nx] = pf.funcVal(data, nr, Math.hypot(dx, dy) * (nr - 1) / rmax, phi * nphi / (2 * Math.PI));
      }
    return out;
  }

  // transform applied to each slice of size nin, giving slices of size nout
  private static double[] eachSlice(double[] data, int nin, int nout, int nz, double[] out,
    UnaryOperator<double[]> transform)
  { out = output(out, nout * nz);
    // The slice buffer is reused; each transform gets null as out and returns a new array, so the
    // next copy cannot change an earlier result.
    double[] slice = new double[nin];
    for (int z = 0; z < nz; z++)
    { System.arraycopy(data, z * nin, slice, 0, nin);
      System.arraycopy(transform.apply(slice), 0, out, z * nout, nout);
    }
    return out;
  }

  // cart2pol on each slice
  public static double[] cart2cyl(int nx, int ny, int nz, int nr, int nphi, double cx, double cy, double[] data,
    double[] out, xPolyfit2D pf)
  { return eachSlice(data, nx * ny, nr * nphi, nz, out, s -> cart2pol(nx, ny, nr, nphi, cx, cy, s, null, pf));
  }

  // pol2cart on each slice
  public static double[] cyl2cart(int nr, int nphi, int nx, int ny, int nz, double cx, double cy, double[] data,
    double[] out, xPolyfit2D pf)
  { return eachSlice(data, nr * nphi, nx * ny, nz, out, s -> pol2cart(nr, nphi, nx, ny, cx, cy, s, null, pf));
  }

  // x is the radius i * rmax / (nr - 1), y the angle phi = 2 pi j / nphi, z theta = pi k / (ntheta - 1);
  // the source point is c + r (sin theta cos phi, sin theta sin phi, cos theta)
  public static double[] cart2spher(int nx, int ny, int nz, int nr, int nphi, int ntheta, double cx, double cy,
    double cz, double[] data, double[] out, xPolyfit3D pf)
  { double rmax = rmax(new double[] { cx, cy, cz }, nx, ny, nz);
    out = output(out, nr * nphi * ntheta);
    for (int k = 0; k < ntheta; k++)
    { double theta = Math.PI * k / (ntheta - 1);
      for (int j = 0; j < nphi; j++)
      { double phi = 2 * Math.PI * j / nphi;
        for (int i = 0; i < nr; i++)
        { double r = i * rmax / (nr - 1);
          out[i + (j + k * nphi) * nr] = value(pf, data, nx, ny, nz, cx + r * Math.sin(theta) * Math.cos(phi),
            cy + r * Math.sin(theta) * Math.sin(phi), cz + r * Math.cos(theta));
        }
      }
    }
    return out;
  }

  // the inverse of cart2spher onto an nx x ny x nz volume
  public static double[] spher2cart(int nr, int nphi, int ntheta, int nx, int ny, int nz, double cx, double cy,
    double cz, double[] data, double[] out, xPolyfit3D pf)
  { double rmax = rmax(new double[] { cx, cy, cz }, nx, ny, nz);
    out = output(out, nx * ny * nz);
    for (int z = 0; z < nz; z++)
      for (int y = 0; y < ny; y++)
        for (int x = 0; x < nx; x++)
        { double dx = x + 0.5 - cx, dy = y + 0.5 - cy, dz = z + 0.5 - cz;
          double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
          double phi = Math.atan2(dy, dx);
          if (phi < 0) phi += 2 * Math.PI;
          // At the centre r is 0, so theta is set to 0 instead of taking acos of 0/0.
          double theta = r == 0 ? 0 : Math.acos(dz / r);
          out[x + (y + z * ny) * nx] = pf.funcVal(data, nr, nphi, r * (nr - 1) / rmax, phi * nphi / (2 * Math.PI),
            theta * (ntheta - 1) / Math.PI);
        }
    return out;
  }

  // a transform of doubles applied to each channel of packed RGB pixels, rounded and clamped to 0..255
  private static int[] eachChannel(int[] data, int[] out, UnaryOperator<double[]> transform)
  { double[] channel = new double[data.length];
    for (int c = 0; c < 3; c++)
    { int shift = 16 - 8 * c;
      for (int i = 0; i < data.length; i++) channel[i] = data[i] >> shift & 0xff;
      double[] result = transform.apply(channel);
      // out takes its size from the result, so a given out has to hold that many pixels.
      if (out == null) out = new int[result.length];
      for (int i = 0; i < result.length; i++)
      { long v = Math.max(0, Math.min(255, Math.round(result[i])));
        // The first channel starts each pixel anew with opaque alpha, replacing what out held; the
        // later channels are ORed in.
        out[i] = (c == 0 ? 0xff000000 : out[i]) | (int)v << shift;
      }
    }
    return out;
  }

  public static int[] matmulRGB(int nx, int ny, int[] data, xMatrix m, double cx, double cy, int[] out, xPolyfit2D pf)
  { return eachChannel(data, out, ch -> matmul(nx, ny, ch, m, cx, cy, null, pf));
  }

  public static int[] resampleRGB(int nx, int ny, int[] data, int nnx, int nny, xPolyfit2D pf)
  { return eachChannel(data, null, ch -> resample(nx, ny, ch, nnx, nny, pf));
  }

  public static int[] cart2polRGB(int nx, int ny, int nr, int nphi, double cx, double cy, int[] data, int[] out,
    xPolyfit2D pf)
  { return eachChannel(data, out, ch -> cart2pol(nx, ny, nr, nphi, cx, cy, ch, null, pf));
  }

  public static int[] pol2cartRGB(int nr, int nphi, int nx, int ny, double cx, double cy, int[] data, int[] out,
    xPolyfit2D pf)
  { return eachChannel(data, out, ch -> pol2cart(nr, nphi, nx, ny, cx, cy, ch, null, pf));
  }
}
