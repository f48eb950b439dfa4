package xjava.utilities;

// a variable length array of length: len * len0 + lenn (size of an int limited) (huge lengths with few memory consumption)
// items are counted starting from 0
public class xBigArrBoolean 
{ 
  /**
   * Block length in items; an index idx lives in block idx / len0 at offset idx % len0.
   */
  static public final int len0 = 0x7ffffff7; // 2147483639 = 2^31 -9
  public long length;
  public boolean[][] arr; // blocks of len0 items, the last block may be shorter
  public static void main(String[] args)
  { int[] dt = {-15,-14,-13,-8,-7,-6,-1,0,1,6,7,8,13,14,15}; // test values
    long n = 60; // array length to test
    for (long i = 0; i < n; i++)
    for (int j = -22; j < 22; j++)
    { if (i + j < 0) 
        continue;
      xBigArrBoolean a = new xBigArrBoolean(i); // array to test
      for (long idx = 0; idx < a.length; idx++) // assigning
        a.set(i - 1 - idx, idx % 2 == 0);
      xBigArrBoolean b = (xBigArrBoolean) a.clone(); // clone to test
      a.redim(i + j); // redim array
      b.redim0(i + j);
      if (a.isequal(b))
        System.out.println("same array content");
      else
        System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
    }
  }  
  
  public xBigArrBoolean(long length) 
  { int len;
    // Block count rounds up, so a length of zero gives no blocks and any remainder gets its own
    // short block.
    len = (int) Math.ceil((double) length / (double) len0);
    arr = new boolean[len][];
    // When length is an exact multiple of len0 every block is full; otherwise the last block holds
    // only the remainder.
    if (length % len0 == 0)
    { for (int i = 0; i < len; i++) 
        arr[i] = new boolean[len0];
    } else
    { for (int i = 0; i < len - 1; i++) 
        arr[i] = new boolean[len0];
      arr[len - 1] = new boolean[(int) (length % len0)];
    } 
    this.length = length;
  }

  /**
   * Index must lie in 0..length-1; the division picks the block and the remainder the offset
   * inside it.
   */
  public void set(long idx, boolean value) { arr[(int) (idx / len0)][(int) (idx % len0)] = value; }
  
  public boolean get(long idx) { return arr[(int) (idx / len0)][(int) (idx % len0)]; }

  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // only if needed does memory is reallocated
  public void redim(long length) // numeration from 0
  { if (length == this.length)
      return;
    // len0old counts full blocks, lenold counts all blocks, lennold is the fill of a partial last
    // block (0 when the last block is full).
    int len0old = (int) (this.length / len0);
    int lenold  = arr.length;
    int lennold = (int) (this.length % len0);
    int len0new = (int) (length / len0);
    int lennew  = (int) Math.ceil((double) length / (double) len0);
    int lennnew = (int) (length % len0);    
    // Same block count and same remainder means the layout already matches, so nothing is
    // reallocated.
    if (lenold == lennew && lennold == lennnew)
      return;
    boolean[][] newarr = new boolean[lennew][];
    // Full blocks shared by old and new layouts are reused by reference, not copied.
    int n = len0new < len0old ? len0new : len0old;
    for (int i = 0; i < n; i++) // copy old non equal blocks    
      newarr[i] = arr[i];
    if (lennew > lenold) // expanding
    { for (int i = n; i < len0new; i++) // allocate whole new blocks
        newarr[i] = new boolean[len0];  
      if (lennnew > 0)              // allocate new last non full block
        newarr[len0new] = new boolean[lennnew];
      if (lennold > 0)              // copy old non equal items from last block
        for (int i = 0; i < lennold; i++)
          newarr[lenold-1][i] = arr[lenold-1][i]; 
    }   
    else if (lennew == lenold) // shrinking
    { if (lennnew > 0) // only if last block is not full
        newarr[len0new] = new boolean[lennnew];
      else // full last block
      { newarr[lennew-1] = new boolean[len0]; 
        // A full last block is treated as holding len0 items so the copy bound below covers it.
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
      { newarr[len0new] = new boolean[lennnew]; // new last non full block allocated
        // Only the first lennnew items of the old block at len0new survive the shrink.
        for (int i = 0; i < lennnew; i++) 
          newarr[len0new][i] = arr[len0new][i];
      }
    }
    this.length = length;
    arr = newarr;
    // Requests a collection so dropped blocks can be reclaimed before further large allocations.
    System.gc();    
  }
  
  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // memory is always reallocated
  public void redim0(long length) // numeration from 0
  { if (length == this.length)
      return;
    // Unlike redim, every block is freshly allocated and items are copied one by one.
    int lennew = (int) Math.ceil((double) length / (double) len0);
    boolean[][] newarr = new boolean[lennew][];
    if (length % len0 == 0)
    { for (int i = 0; i < lennew; i++) 
        newarr[i] = new boolean[len0];
    } else
    { for (int i = 0; i < lennew - 1; i++) 
        newarr[i] = new boolean[len0];
      newarr[lennew - 1] = new boolean[(int) (length % len0)];
    }
    // Old blocks fit inside the new layout when expanding; when shrinking the new layout bounds
    // the copy.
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
  public boolean isequal(xBigArrBoolean b)
  { if (   this.length == b.length
        && this.len0 == len0
        && this.arr.length == b.arr.length
       )
    { for (int i = 0; i < arr.length; i++)
        for (int j = 0; j < arr[i].length; j++)
          if (this.arr[i][j] != b.arr[i][j])
            return false;
      // Equal lengths with equal block counts imply equal block sizes, so indexing b.arr by this
      // array's bounds stays in range.
      return true;
    }
    else
      return false;
  }
  
  // make a full exact replica
  public Object clone()
  { xBigArrBoolean b = new xBigArrBoolean(this.length);
    // Items are copied into freshly allocated blocks, so the replica shares no block with this
    // array.
    for (int i = 0; i < arr.length; i++)
      for (int j = 0; j < arr[i].length; j++)
        b.arr[i][j] = this.arr[i][j];
    return b;
  }
  
} // class
