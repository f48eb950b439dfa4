package xjava.printf;

import java.util.ArrayList;
import java.util.List;

// the values for one formatted string, in the order the % conversions take them
public class xParam
{ List<Object> values = new ArrayList<Object>();

  /**
   * Adds the value and returns this, so puts can be chained.
   */
  public xParam put(int value)
  { values.add(value);
    return this;
  }
}
