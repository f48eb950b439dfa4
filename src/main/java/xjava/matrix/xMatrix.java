package xjava.matrix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xjava.utilities.xInputArgs;

// dense matrix of doubles, and the homogeneous matrices of image transforms
public class xMatrix
{ private final int rows, cols;
  private final double[] values;   // row after row

  public xMatrix(int rows, int cols, double[] values)
  { this.rows = rows;
    this.cols = cols;
    // The copy keeps the matrix apart from the caller's array.
    this.values = values.clone();
  }

  public double get(int row, int col)
  { return values[row * cols + col];
  }

  public xMatrix times(xMatrix b)
  { double[] c = new double[rows * b.cols];
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < b.cols; j++)
        for (int k = 0; k < cols; k++) c[i * b.cols + j] += get(i, k) * b.get(k, j);
    return new xMatrix(rows, b.cols, c);
  }

  public xMatrix transpose()
  { double[] t = new double[values.length];
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < cols; j++) t[j * rows + i] = get(i, j);
    return new xMatrix(cols, rows, t);
  }

  // inverse by Gauss-Jordan elimination with partial pivoting; throws when singular
  public xMatrix inv()
  { int n = rows;
    double[] a = values.clone();
    double[] b = identity(n).values;
    // The singularity test is relative to the largest entry. For example, with 1000 the limit is
    // 1e-9.
    double scale = 0;
    for (double v : a) scale = Math.max(scale, Math.abs(v));
    for (int col = 0; col < n; col++)
    { int pivot = col;
      for (int r = col + 1; r < n; r++)
        if (Math.abs(a[r * n + col]) > Math.abs(a[pivot * n + col])) pivot = r;
      if (Math.abs(a[pivot * n + col]) <= 1e-12 * scale) throw new ArithmeticException("singular matrix");
      // The same row operations go to b, so b turns into the inverse as a turns into the identity.
      swapRows(a, n, col, pivot);
      swapRows(b, n, col, pivot);
      double p = a[col * n + col];
      for (int k = 0; k < n; k++)
      { a[col * n + k] /= p;
        b[col * n + k] /= p;
      }
      for (int r = 0; r < n; r++)
      { double f = a[r * n + col];
        if (r == col || f == 0) continue;
        for (int k = 0; k < n; k++)
        { a[r * n + k] -= f * a[col * n + k];
          b[r * n + k] -= f * b[col * n + k];
        }
      }
    }
    return new xMatrix(n, n, b);
  }

  private static void swapRows(double[] a, int n, int r1, int r2)
  { for (int k = 0; k < n; k++)
    { double t = a[r1 * n + k];
      a[r1 * n + k] = a[r2 * n + k];
      a[r2 * n + k] = t;
    }
  }

  // one row a line, values separated by ", "
  public String toString()
  { StringBuilder s = new StringBuilder();
    for (int i = 0; i < rows; i++)
    { for (int j = 0; j < cols; j++) s.append(j > 0 ? ", " : "").append(get(i, j));
      s.append("\n");
    }
    return s.toString();
  }

  private static xMatrix identity(int n)
  { double[] v = new double[n * n];
    for (int i = 0; i < n; i++) v[i * n + i] = 1;
    return new xMatrix(n, n, v);
  }

  // homogeneous translation by sign * v (2 or 3 values)
  private static xMatrix translation(double[] v, double sign)
  { xMatrix m = identity(v.length + 1);
    for (int i = 0; i < v.length; i++) m.values[i * m.cols + v.length] = sign * v[i];
    return m;
  }

  // homogeneous rotation: one angle in 2D, in 3D angles about x, y, then z (applied in this order)
  private static xMatrix rotation(int dim, double[] angle)
  { if (dim == 2)
    { double c = Math.cos(angle[0]), s = Math.sin(angle[0]);
      return new xMatrix(3, 3, new double[] { c, -s, 0, s, c, 0, 0, 0, 1 });
    }
    xMatrix m = identity(4);
    for (int axis = 0; axis < 3; axis++)
    { double c = Math.cos(angle[axis]), s = Math.sin(angle[axis]);
      // the two axes turned into each other
      int a = (axis + 1) % 3, b = (axis + 2) % 3;
      xMatrix r = identity(4);
      r.values[a * 4 + a] = c;
      r.values[a * 4 + b] = -s;
      r.values[b * 4 + a] = s;
      r.values[b * 4 + b] = c;
      // Multiplying from the left applies each later axis after the earlier ones: Rz*Ry*Rx.
      m = r.times(m);
    }
    return m;
  }

  // Homogeneous matrix of an operations string: 't' translation, 'r' rotation, 's' scaling,
  // 'p' the point that the following rotations and scalings turn around, each followed by its
  // comma-separated values, applied in the order written. Two values (one for 'r') give a 2D
  // 3x3 matrix, three a 3D 4x4 one. The matrix works relative to centrum, so 'p' (given in image
  // coordinates) becomes p - centrum. Angles in degrees unless radians. Null or empty ops give null.
  public static xMatrix calcMatOp(String ops, double[] centrum, boolean inverse, boolean radians)
  { if (ops == null || ops.trim().length() == 0) return null;
    xMatrix m = null;
    double[] pivot = null;
    // Each letter takes everything up to the next letter; anything before the first letter is
    // ignored.
    Matcher op = Pattern.compile("([trsp])([^trsp]*)").matcher(ops);
    while (op.find())
    { char letter = op.group(1).charAt(0);
      double[] v = xInputArgs.parseNvariables(op.group(2));
      if (m == null)
      { // the first operation tells 2D or 3D
        // One value for 'r' means 2D and three mean 3D; for the other letters the count is the
        // dimension.
        int dim = letter == 'r' ? (v.length == 1 ? 2 : 3) : v.length;
        m = identity(dim + 1);
        pivot = new double[dim];
      }
      int dim = pivot.length;
      // Every later operation must match the dimension set by the first.
      if (v.length != (letter == 'r' && dim == 2 ? 1 : dim))
        throw new IllegalArgumentException("operations string " + ops);
      if (letter == 'p')
      { for (int k = 0; k < dim; k++) pivot[k] = v[k] - centrum[k];
        continue;
      }
      xMatrix step = translation(v, 1);
      if (letter == 'r')
      { if (!radians) for (int k = 0; k < v.length; k++) v[k] = Math.toRadians(v[k]);
        step = rotation(dim, v);
      }
      else if (letter == 's')
      { step = identity(dim + 1);
        // k*(dim+2) is the diagonal of a (dim+1)-wide matrix. For example, dim 3 and k 1 give 5,
        // row 1 column 1.
        for (int k = 0; k < dim; k++) step.values[k * (dim + 2)] = v[k];
      }
      // rotations and scalings turn around the pivot
      if (letter != 't') step = translation(pivot, 1).times(step).times(translation(pivot, -1));
      // Multiplying from the left applies operations in the order written.
      m = step.times(m);
    }
    if (m == null) throw new IllegalArgumentException("operations string " + ops);
    // Throws ArithmeticException when the matrix is singular, e.g. after a scaling by 0.
    return inverse ? m.inv() : m;
  }
}
