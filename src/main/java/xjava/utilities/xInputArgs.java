package xjava.utilities;

import java.util.ArrayList;
import java.util.List;

// parses lists of numbers typed as program or dialog input
public class xInputArgs
{ // numbers separated by commas and/or spaces, with Matlab ranges a:b and a:step:b,
  // e.g. "5:3:14,1:2:4,10" gives 5,8,11,14,1,3,10; a text that is no number throws
  public static double[] parseNvariables(String s)
  { List<Double> values = new ArrayList<Double>();
    // trim keeps leading or trailing spaces from giving an empty token.
    for (String token : s.trim().split("[,\\s]+"))
    { String[] part = token.split(":");
      double first = Double.parseDouble(part[0]);
      // For "a:b", last is b and step is 1.
      double last = Double.parseDouble(part[part.length - 1]);
      double step = part.length == 3 ? Double.parseDouble(part[1]) : 1;
      if (part.length > 3) throw new NumberFormatException("range " + token);
      // count of range values; the small margin keeps "0:0.1:1" from losing its last value
      int n = part.length == 1 ? 1 : (int)Math.floor((last - first) / step + 1e-9) + 1;
      for (int i = 0; i < n; i++) values.add(first + i * step);
    }
    double[] result = new double[values.size()];
    for (int i = 0; i < result.length; i++) result[i] = values.get(i);
    return result;
  }

  // the same as whole numbers, e.g. "0:9" gives 0..9
  public static int[] parseNvariablesInt(String s)
  { double[] values = parseNvariables(s);
    int[] result = new int[values.length];
    // Rounds to the nearest whole number.
    for (int i = 0; i < values.length; i++) result[i] = (int)Math.round(values[i]);
    return result;
  }
}
