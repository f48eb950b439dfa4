package xjava.polyfit;

// 2D polynomial fit of float images: the fit of xPolyfit2D
public class xPolyfit2Df extends xPolyfit2D
{ public xPolyfit2Df(int anzpnt, int anzkoeff, boolean doMaxgrad)
  { super(anzpnt, anzkoeff, doMaxgrad);
  }

  // fitted value at pixel position (x, y) of an image mx pixels wide, its height ima.length / mx
  public double funcVal(float[] ima, int mx, double x, double y)
  { return funcVal(i -> ima[i], mx, ima.length / mx, x, y);
  }
}
