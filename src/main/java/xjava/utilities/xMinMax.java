package xjava.utilities;

// minimum and maximum of an array
public class xMinMax
{ // returns {min, max}
  public static double[] minmax(double[] data)
  { double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (double v : data)
    { if (v < min) min = v;
      if (v > max) max = v;
    }
    return new double[] {min, max};
  }
}
