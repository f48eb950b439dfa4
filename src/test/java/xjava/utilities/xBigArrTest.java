/*
 * Tests the big-array classes only through reflection, so no test names a concrete class. type
 * builds the class from its name suffix, call runs a public method chosen by name and argument
 * count, and itemType reads the item type from get(long). value and filled then create and store
 * the expected items. The last two tests check xSort.sort, which returns the original indices of
 * an array in ascending order of value.
 */
package xjava.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

// The eleven big-array classes share one set of members, so each test runs over all of them by name.
public class xBigArrTest {
  private static final String[] ALL = {"Boolean", "Boolean2", "Byte", "Byte2", "Double", "Double2",
                                       "Float", "Long", "Long2", "Short", "Short2"};
  private static final String[] SORTABLE = {"Byte", "Double", "Float", "Long", "Short"};

  private static Class<?> type(String name) throws Exception {
    return Class.forName("xjava.utilities.xBigArr" + name);
  }

  private static Object call(Object o, String method, Object... args) throws Exception {
    // Takes the first public method whose name and parameter count match; the argument types are
    // not checked.
    for (Method m : o.getClass().getMethods())
      if (m.getName().equals(method) && m.getParameterCount() == args.length)
        return m.invoke(o, args);
    throw new NoSuchMethodException(method);
  }

  private static Class<?> itemType(Class<?> c) throws Exception {
    // The item type comes from what get(long) returns, so it may be a primitive or an array type.
    return c.getMethod("get", long.class).getReturnType();
  }

  // item k's value: arrays are items by reference, numbers k+1
  private static Object value(Class<?> t, int k) {
    if (t.isArray()) {
      // For an array item type, the item is a one-element array around the component value.
      // Equality on it then passes only when get returns the stored array object itself.
      Object a = Array.newInstance(t.getComponentType(), 1);
      Array.set(a, 0, value(t.getComponentType(), k));
      return a;
    }
    // Booleans are true for k = 0, 3, 6, ...; numbers start at 1, so item 0 never equals the zero
    // default.
    if (t == boolean.class) return k % 3 == 0;
    if (t == byte.class) return (byte) (k + 1);
    if (t == short.class) return (short) (k + 1);
    if (t == long.class) return (long) (k + 1);
    if (t == float.class) return (float) (k + 1);
    // Reached for double and any other remaining type, as a boxed k + 1.
    return (double) (k + 1);
  }

  private static Object filled(Class<?> c, int n, Object[] items) throws Exception {
    // Creates the array through its constructor that takes a long length, then sets items 0 to n -
    // 1 in turn.
    Object a = c.getConstructor(long.class).newInstance((long) n);
    for (int k = 0; k < n; k++)
      call(a, "set", (long) k, items[k]);
    return a;
  }

  @Test
  public void redimAndRedim0KeepTheContentAndCloneCopiesIt() throws Exception {
    for (String name : ALL) {
      Class<?> c = type(name);
      Class<?> t = itemType(c);
      Object[] items = new Object[9];
      for (int k = 0; k < items.length; k++) items[k] = value(t, k);
      // The default of the item type (0, false or null), read from a fresh Java array. Any slot
      // gained by growing must read as this value.
      Object empty = Array.get(Array.newInstance(t, 1), 0);
      // redim calls System.gc(), so a few lengths around the old one: 0, shorter, equal, longer
      for (int n : new int[] {0, 3, 6})
        for (int m : new int[] {0, 1, 3, 5, 6, 9}) {
          // A fresh array for each length pair, so one resize cannot leak into the next case.
          Object a = filled(c, n, items);
          // Cloned before resizing, so a (grown with redim) and b (grown with redim0) start equal
          // and must end equal.
          Object b = call(a, "clone");
          call(a, "redim", (long) m);
          call(b, "redim0", (long) m);
          assertTrue(name + " " + n + "->" + m, (Boolean) call(a, "isequal", b));
          for (int k = 0; k < m; k++) {
            // For example, n = 3 and m = 5 keeps items 0 to 2 and expects the default at items 3
            // and 4.
            Object expected = k < n ? items[k] : empty;
            assertEquals(name + " " + n + "->" + m + " item " + k, expected, call(a, "get", (long) k));
            assertEquals(name + " " + n + "->" + m + " item " + k, expected, call(b, "get", (long) k));
          }
        }
      Object a = filled(c, 5, items);
      Object copy = call(a, "clone");
      assertTrue(name, (Boolean) call(a, "isequal", copy));
      // The public arr field of the clone must be a different object from the original's.
      assertNotSame(name, c.getField("arr").get(a), c.getField("arr").get(copy));
      // Changing item 0 of the copy must leave the original's item 0 as it was, and make the two
      // unequal.
      call(copy, "set", 0L, items[1]);
      assertEquals(name, items[0], call(a, "get", 0L));
      assertFalse(name, (Boolean) call(a, "isequal", copy));
    }
  }

  @Test
  public void minmaxAndSortWithNegativeValues() throws Exception {
    // Holds negatives and a repeated -3; sorted it reads -8, -3, -3, 0, 1, 2, 5, 7.
    double[] values = {5, -3, 0, 7, -3, 2, -8, 1};
    double[] sorted = values.clone();
    Arrays.sort(sorted);
    for (String name : SORTABLE) {
      Class<?> c = type(name);
      Class<?> t = itemType(c);
      Object[] items = new Object[values.length];
      // value returns k + 1, so passing v - 1 stores v itself; for example, -3 goes in as value(t,
      // -4).
      for (int k = 0; k < values.length; k++) items[k] = value(t, (int) values[k] - 1);
      Object a = filled(c, values.length, items);
      // minmax returns an array with the minimum at index 0 and the maximum at index 1.
      Object mm = call(a, "minmax");
      assertEquals(name, -8.0, ((Number) Array.get(mm, 0)).doubleValue(), 0);
      assertEquals(name, 7.0, ((Number) Array.get(mm, 1)).doubleValue(), 0);
      Object copy = c.getMethod("sort", c).invoke(null, a);
      assertArrayEquals(name, sorted, numbers(copy, values.length), 0);
      assertArrayEquals(name + " source unchanged", values, numbers(a, values.length), 0);
      call(a, "sort");
      assertArrayEquals(name + " in place", sorted, numbers(a, values.length), 0);
    }
  }

  @Test
  public void sortOfManyEqualValuesKeepsTheStack() throws Exception {
    // all zeros after a grow, one 1 first: each partition once peeled off a single item
    int n = 50000;
    for (String name : SORTABLE) {
      Class<?> c = type(name);
      // One item holding 1; growing to 50000 fills the rest with zeros, so after sorting the 1
      // must be the last item.
      Object a = filled(c, 1, new Object[] {value(itemType(c), 0)});
      call(a, "redim", (long) n);
      call(a, "sort");
      assertEquals(name, 0.0, ((Number) call(a, "get", 0L)).doubleValue(), 0);
      assertEquals(name, 0.0, ((Number) call(a, "get", (long) n - 2)).doubleValue(), 0);
      assertEquals(name, 1.0, ((Number) call(a, "get", (long) n - 1)).doubleValue(), 0);
    }
  }

  /**
   * Reads the first n items as doubles, so one expected double array fits every numeric type.
   */
  private static double[] numbers(Object a, int n) throws Exception {
    double[] d = new double[n];
    for (int k = 0; k < n; k++) d[k] = ((Number) call(a, "get", (long) k)).doubleValue();
    return d;
  }

  @Test
  public void xSortGivesOriginalIndicesInAscendingOrderStably() {
    // The indices of -7, -2, 0, 4 and 9 in the input are 3, 1, 4, 0 and 2.
    int[] expected = {3, 1, 4, 0, 2};
    assertArrayEquals(expected, xSort.sort(new int[] {4, -2, 9, -7, 0}));
    assertArrayEquals(expected, xSort.sort(new float[] {4f, -2f, 9f, -7f, 0f}));
    assertArrayEquals(expected, xSort.sort(new double[] {4, -2, 9, -7, 0}));
    // The three 5s keep their input order 0, 2, 3 after the 1 at index 1, so equal values keep
    // their order.
    assertArrayEquals(new int[] {1, 0, 2, 3}, xSort.sort(new int[] {5, 1, 5, 5}));
    assertArrayEquals(new int[] {1, 0, 2, 3}, xSort.sort(new float[] {5f, 1f, 5f, 5f}));
    assertArrayEquals(new int[] {1, 0, 2, 3}, xSort.sort(new double[] {5, 1, 5, 5}));
  }

  @Test
  public void xSortPutsNaNLast() {
    // The values 0, 1, 2 and 3 sit at indices 5, 2, 3 and 0; the two NaNs follow in index order, 1
    // then 4.
    int[] expected = {5, 2, 3, 0, 1, 4};
    assertArrayEquals(expected, xSort.sort(new float[] {3f, Float.NaN, 1f, 2f, Float.NaN, 0f}));
    assertArrayEquals(expected, xSort.sort(new double[] {3, Double.NaN, 1, 2, Double.NaN, 0}));
  }
}
