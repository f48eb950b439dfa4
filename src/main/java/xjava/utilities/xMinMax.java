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
  // returns {min, max}
  public static float[] minmax(float[] data)
  { float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
    // Same as the double version, with the same empty and NaN results.
    for (float v : data)
    { if (v < min) min = v;
      if (v > max) max = v;
    }
    return new float[] {min, max};
  }
  // clips data in place into minmax[0]..minmax[1]
  public static void ciminmax(float[] minmax, float[] data)
  { for (int i = 0; i < data.length; i++)
    { if (data[i] < minmax[0]) data[i] = minmax[0];
      else if (data[i] > minmax[1]) data[i] = minmax[1];
    }
  }
}
