package xjava.polyfit;

import java.util.function.IntToDoubleFunction;

// 2D least-squares polynomial fit over the anzpnt x anzpnt pixels around a point (see xPolyfit)
public class xPolyfit2D extends xPolyfit
{ public xPolyfit2D(int anzpnt, int anzkoeff, boolean doMaxgrad)
  { super(anzpnt, anzkoeff, doMaxgrad, 2);
  }

  // fitted value at pixel position (x, y) of an image nx pixels wide, row after row
  public double funcVal(double[] data, int nx, double x, double y)
  { return funcVal(i -> data[i], nx, data.length / nx, x, y);
  }

  // the same for any pixel source (pixel i is value.applyAsDouble(i)), e.g. float pixels
  protected double funcVal(IntToDoubleFunction value, int nx, int ny, double x, double y)
  { return fit(value, new int[] { nx, ny }, x, y);
  }
}
