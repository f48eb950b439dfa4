package xjava.utilities;

// a variable length array of length: len * len0 + lenn (size of an int limited) (huge lengths with few memory consumption)
// items are counted starting from 0
public class xBigArrBoolean2 
{ 
  /**
   * Unlike xBigArrBoolean this block length is an instance field, so isequal also compares it
   * between arrays.
   */
  public int len0 = 0x7ffffff7; // 2147483639 = 2^31 -9
  public long length;
  /**
   * Each item is a boolean[] reference; unset items stay null.
   */
  public boolean[][][] arr; // blocks of len0 items, the last block may be shorter
  public static void main(String[] args)
  { long n = 50; // array length to test
      xBigArrBoolean2 a = new xBigArrBoolean2(n); // array to test
      for (long idx = 0; idx < a.length; idx++) // assigning
        a.set(n - 1 - idx, new boolean[] {idx % 2 == 0});
      a.redim(n + 5); // redim array
      xBigArrBoolean2 b = (xBigArrBoolean2) a.clone(); // clone to test
      for (long idx = 0; idx < b.length; idx++)
        if (b.get(idx) != null)
          System.out.println(idx + ", " + b.get(idx)[0]);
        else
          System.out.println(idx + ", " + b.get(idx));
  }  
  
  /**
   * Blocks hold references only; the boolean[] items are not allocated here.
   */
  public xBigArrBoolean2(long length) 
  { int len;
    len = (int) Math.ceil((double) length / (double) len0);
    arr = new boolean[len][][];
    // An exact multiple of len0 gives only full blocks; otherwise the last block holds the
    // remainder.
    if (length % (long) len0 == 0)
    { for (int i = 0; i < len; i++) 
        arr[i] = new boolean[len0][];
    } else
    { for (int i = 0; i < len - 1; i++) 
        arr[i] = new boolean[len0][];
      arr[len - 1] = new boolean[(int) (length % (long) len0)][];
    } 
    this.length = length;
  }

  public void set(long idx, boolean[] value) 
  { arr[(int) (idx / (long) len0)][(int) (idx % (long) len0)] = value; }
  
  public boolean[] get(long idx) 
  { return arr[(int) (idx / (long) len0)][(int) (idx % (long) len0)]; }

  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // only if needed does memory is reallocated
  public void redim(long length) // numeration from 0
  { if (length == this.length)
      return;
    // Same block arithmetic as in xBigArrBoolean, but division is done in long before narrowing to
    // int.
    int len0old = (int) (this.length / (long) len0);
    int lenold  = arr.length;
    int lennold = (int) (this.length % (long) len0);
    int len0new = (int) (length / (long) len0);
    int lennew  = (int) Math.ceil((double) length / (double) len0);
    int lennnew = (int) (length % (long) len0);    
    // Matching block count and remainder mean the layout is unchanged, so the method returns
    // early.
    if (lenold == lennew && lennold == lennnew)
      return;
    boolean[][][] newarr = new boolean[lennew][][];
    // Whole blocks common to both layouts are moved over by reference.
    int n = len0new < len0old ? len0new : len0old;
    for (int i = 0; i < n; i++) // copy old non equal blocks    
      newarr[i] = arr[i];
    if (lennew > lenold) // expanding
    { for (int i = n; i < len0new; i++) // allocate whole new blocks
        newarr[i] = new boolean[len0][];  
      if (lennnew > 0)              // allocate new last non full block
        newarr[len0new] = new boolean[lennnew][];
      if (lennold > 0)              // copy old non equal items from last block
        for (int i = 0; i < lennold; i++)
          newarr[lenold-1][i] = arr[lenold-1][i]; 
    }   
    else if (lennew == lenold) // shrinking
    { if (lennnew > 0) // only if last block is not full
        newarr[len0new] = new boolean[lennnew][];
      else // full last block
      { newarr[lennew-1] = new boolean[len0][]; 
        // A full last block counts as len0 items for the copy bound.
        lennnew = len0;
      }     
      if (lennold == 0) // full lasts block is equal
        lennold = len0;
      n = lennnew < lennold ? lennnew : lennold;
      for (int i = 0; i < n; i++) // copy old non equal items from last block    
        newarr[lennew-1][i] = arr[lennew-1][i];
    }
    else // lennew < lenold //  shrinking until last block is full or not
    { if (lennnew > 0) // how many items are needed for the last block?
      { newarr[len0new] = new boolean[lennnew][]; // new last non full block allocated
        for (int i = 0; i < lennnew; i++) 
          newarr[len0new][i] = arr[len0new][i];
      }
    }
    this.length = length;
    arr = newarr;
    // Requests a collection after dropping references to old blocks.
    System.gc();    
  }
  
  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // memory is always reallocated
  public void redim0(long length) // numeration from 0
  { if (length == this.length)
      return;
    // Every block is newly allocated; items are copied as references.
    int lennew = (int) Math.ceil((double) length / (double) len0);
    boolean[][][] newarr = new boolean[lennew][][];
    if (length % (long) len0 == 0)
    { for (int i = 0; i < lennew; i++) 
        newarr[i] = new boolean[len0][];
    } else
    { for (int i = 0; i < lennew - 1; i++) 
        newarr[i] = new boolean[len0][];
      newarr[lennew - 1] = new boolean[(int) (length % len0)][];
    }
    if (length > this.length) // expanding
    { for (int i = 0; i < arr.length; i++)
        for (int j = 0; j < arr[i].length; j++)
          newarr[i][j] = arr[i][j];
    }   
    else if (length < this.length) // shrinking
    { for (int i = 0; i < newarr.length; i++)
        for (int j = 0; j < newarr[i].length; j++)
          newarr[i][j] = arr[i][j];
    }
    this.length = length;
    arr = newarr;
    System.gc();    
  }  
  
  // equality comparison
  public boolean isequal(xBigArrBoolean2 b)
  { if (   this.length == b.length
        && this.len0 == b.len0
        && this.arr.length == b.arr.length
       )
    { for (int i = 0; i < arr.length; i++)
        for (int j = 0; j < arr[i].length; j++)
          if (this.arr[i][j] != b.arr[i][j])
            return false;
      // Items are compared by reference, so two distinct boolean[] with equal contents count as
      // different.
      return true;
    }
    else
      return false;
  }
  
  // make a full exact replica
  public Object clone()
  { xBigArrBoolean2 b = new xBigArrBoolean2(this.length);
    // Only the outer structure is new; the replica's items are the same boolean[] objects as this
    // array's.
    for (int i = 0; i < arr.length; i++)
      for (int j = 0; j < arr[i].length; j++)
        b.arr[i][j] = this.arr[i][j];
    return b;
  }
  
} // class
