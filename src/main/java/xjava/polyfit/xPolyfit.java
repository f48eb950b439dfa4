package xjava.polyfit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import xjava.matrix.xMatrix;

// Least-squares polynomial fit over the anzpnt^dims pixels around a point, with anzkoeff
// coefficients per axis (powers 0..anzkoeff-1); with doMaxgrad only the terms whose powers add up
// to at most anzkoeff-1. The fit matrix of the regular window does not depend on the point, so it
// is built once; near the border the window moves inside the image.
abstract class xPolyfit
{ private final int anzpnt;
  private final int[][] powers;    // powers of each polynomial term, per axis
  private final int[][] window;    // pixel offsets of the window, per axis
  private final double[][] fitmat; // coefficients = fitmat * window values

  xPolyfit(int anzpnt, int anzkoeff, boolean doMaxgrad, int dims)
  { this.anzpnt = anzpnt;
    window = tuples(anzpnt, dims);
    List<int[]> terms = new ArrayList<int[]>();
    for (int[] t : tuples(anzkoeff, dims))
    { int degree = 0;
      for (int p : t) degree += p;
      // With doMaxgrad, e.g. anzkoeff 3 in 2D keeps 6 of the 9 terms (total power at most 2).
      if (!doMaxgrad || degree <= anzkoeff - 1) terms.add(t);
    }
    powers = terms.toArray(new int[0][]);
    // design matrix, in coordinates relative to the window centre
    double[] a = new double[window.length * powers.length];
    for (int j = 0; j < window.length; j++)
    { double[] local = new double[dims];
      // Centred offsets, e.g. anzpnt 5 gives -2..2, keep the powers of the fit small.
      for (int d = 0; d < dims; d++) local[d] = window[j][d] - (anzpnt - 1) / 2.0;
      for (int k = 0; k < powers.length; k++) a[j * powers.length + k] = term(powers[k], local);
    }
    xMatrix am = new xMatrix(window.length, powers.length, a);
    // Least-squares solution (A^T A)^-1 A^T; the window needs at least as many pixels as there are
    // terms.
    xMatrix f = am.transpose().times(am).inv().times(am.transpose());
    fitmat = new double[powers.length][window.length];
    for (int k = 0; k < powers.length; k++)
      for (int j = 0; j < window.length; j++) fitmat[k][j] = f.get(k, j);
  }

  // all tuples of dims numbers 0..m-1, the first axis running fastest
  private static int[][] tuples(int m, int dims)
  { int count = (int)Math.pow(m, dims);
    int[][] t = new int[count][dims];
    for (int i = 0; i < count; i++)
      for (int d = 0, rest = i; d < dims; d++, rest /= m) t[i][d] = rest % m;
    return t;
  }

  private static double term(int[] power, double[] pos)
  { double v = 1;
    for (int d = 0; d < power.length; d++)
      for (int p = 0; p < power[d]; p++) v *= pos[d];
    return v;
  }

  // fitted value at pixel position pos of an image of size n (per axis, first axis running
  // fastest) whose pixel i is value.applyAsDouble(i)
  protected double fit(IntToDoubleFunction value, int[] n, double... pos)
  { int dims = n.length;
    int[] start = new int[dims];
    double[] local = new double[dims];
    for (int d = 0; d < dims; d++)
    { start[d] = (int)Math.floor(pos[d] + 0.5 - (anzpnt - 1) / 2.0);
      // At the border the window is shifted inside, which needs n[d] >= anzpnt; local then lies
      // off the centre.
      start[d] = Math.max(0, Math.min(n[d] - anzpnt, start[d]));
      local[d] = pos[d] - start[d] - (anzpnt - 1) / 2.0;
    }
    double[] v = new double[window.length];
    for (int j = 0; j < window.length; j++)
    { int index = 0;
      // The last axis is outermost, so the first axis runs fastest, as in tuples.
      for (int d = dims - 1; d >= 0; d--) index = index * n[d] + start[d] + window[j][d];
      v[j] = value.applyAsDouble(index);
    }
    double result = 0;
    for (int k = 0; k < powers.length; k++)
    { double c = 0;
      for (int j = 0; j < window.length; j++) c += fitmat[k][j] * v[j];
      result += c * term(powers[k], local);
    }
    return result;
  }
}
