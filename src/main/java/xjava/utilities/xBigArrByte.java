package xjava.utilities;

// a variable length array of bytes, stored in blocks of len0 items
public class xBigArrByte 
{ static public final int len0 = 0x7ffffff7; // 2147483639 = 2^31 -9
  /**
   * Total item count; arr holds blocks of len0 bytes, the last possibly shorter.
   */
  public long length;
  public byte[][] arr;

  public static void main(String[] args)
  { int[] dt = {-15,-14,-13,-8,-7,-6,-1,0,1,6,7,8,13,14,15}; // test values
    long n = 60; // array length to test
    for (long i=0; i<n; i++)
    for (int j=-22; j<22; j++)
    { if (i+j < 0) continue;
      xBigArrByte a = new xBigArrByte(i); // array to test
      // Items get values idx+1 in reverse order, so a correct sort reverses them back.
      for (long idx=0; idx<a.length; idx++) // assigning
        a.set(i-1-idx, (byte)(idx+1));
      xBigArrByte b = (xBigArrByte)a.clone(); // clone to test
      a.redim(i+j); // redim array
      b.redim0(i+j);
      if (a.isequal(b))
        System.out.println("same array content");
      else
        System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
      // Exercises the in-place sort after each redim, including empty arrays.
      a.sort();
    }
  }  
  
  public xBigArrByte(long length) 
  { int len;
    // Block count rounds up; zero length yields no blocks.
    len = (int)Math.ceil((double)length/(double)len0);
    arr = new byte[len][];
    if (length%(long)len0 == 0)
    { for (int i=0; i<len; i++) 
        arr[i] = new byte[len0];
    }
    else
    { for (int i=0; i<len-1; i++) 
        arr[i] = new byte[len0];
      arr[len-1] = new byte[(int)(length%(long)len0)];
    } 
    this.length = length;
  }
  
  public void set(long idx, byte value) { arr[(int)(idx/len0)][(int)(idx%len0)] = value; }
  
  public byte get(long idx) { return arr[(int)(idx/len0)][(int)(idx%len0)]; }

  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // only if needed does memory is reallocated
  public void redim(long length) // numeration from 0
  { if (this.length == length)
      return;
    // Full block count, total block count and last-block fill of the old and new lengths drive the
    // three redim cases.
    int len0old = (int)(this.length / len0);
    int lenold  = arr.length;
    int lennold = (int)(this.length % len0);
    int len0new = (int)(length / len0);
    int lennew  = (int)Math.ceil((double)length / (double)len0);
    int lennnew = (int)(length % len0);    
    // Same block count and remainder means no reallocation.
    if (lenold == lennew && lennold == lennnew)
      return;
    byte[][] newarr = new byte[lennew][];
    int n = len0new < len0old ? len0new : len0old;
    for (int i=0; i<n; i++) // copy old non equal blocks    
      newarr[i] = arr[i];
    if (lennew > lenold) // expanding
    { for (int i=n; i<len0new; i++) // allocate whole new blocks
        newarr[i] = new byte[len0];  
      if (lennnew > 0)              // allocate new last non full block
        newarr[len0new] = new byte[lennnew];
      if (lennold > 0)              // copy old non equal items from last block
        for (int i=0; i<lennold; i++)
          newarr[lenold-1][i] = arr[lenold-1][i]; 
    }   
    else if (lennew == lenold) // shrinking
    { if (lennnew > 0) // only if last block is not full
        newarr[len0new] = new byte[lennnew];
      else // full last block
      { newarr[lennew-1] = new byte[len0]; 
        // A full last block counts as len0 items so the copy bound is correct.
        lennnew = len0;
      }     
      if (lennold == 0) // full lasts block is equal
        lennold = len0;
      n = lennnew < lennold ? lennnew : lennold;
      for (int i=0; i<n; i++) // copy old non equal items from last block    
        newarr[lennew-1][i] = arr[lennew-1][i];
    }
    else // lennew < lenold //  shrinking until last block is full or not
    { if (lennnew > 0) // how many items are needed for the last block?
      { newarr[len0new] = new byte[lennnew]; // new last non full block allocated
        // Only the leading lennnew bytes of the kept partial block are copied.
        for (int i=0; i<lennnew; i++) 
          newarr[len0new][i] = arr[len0new][i];
      }
    }
    this.length = length;
    arr = newarr;
    System.gc();    
  }
  
  // expanding/shrinking, filling new items with default value (null, 0...)
  // new length computation depends on dividing the old length by the block length
  // memory is always reallocated
  public void redim0(long length) // numeration from 0
  { if (this.length == length)
      return;
    // Always reallocates every block and copies item by item.
    int lennew  = (int)Math.ceil((double)length / (double)len0);
    byte[][] newarr = new byte[lennew][];
    if (length%(long)len0 == 0)
    { for (int i=0; i<lennew; i++) 
        newarr[i] = new byte[len0];
    }
    else
    { for (int i=0; i<lennew-1; i++) 
        newarr[i] = new byte[len0];
      newarr[lennew-1] = new byte[(int)(length%(long)len0)];
    }
    if (length > this.length) // expanding
    { for (int i=0; i<arr.length; i++)
        for (int j=0; j<arr[i].length; j++)
          newarr[i][j] = arr[i][j];
    }   
    else if (length < this.length) // shrinking
    { for (int i=0; i<newarr.length; i++)
        for (int j=0; j<newarr[i].length; j++)
          newarr[i][j] = arr[i][j];
    }
    this.length = length;
    arr = newarr;
    System.gc();    
  }  
  
  // equality comparison
  public boolean isequal(xBigArrByte b)
  { if (   this.length == b.length
        && this.len0 == len0
        && this.arr.length == b.arr.length
       )
    { for (int i=0; i<arr.length; i++)
        for (int j=0; j<arr[i].length; j++)
          if (this.arr[i][j] != b.arr[i][j])
            return false;
      return true;
    }
    else
      return false;
  }
  
  // make a full exact replica
  public Object clone()
  { xBigArrByte b = new xBigArrByte(this.length);
    for (int i=0; i<arr.length; i++)
      for (int j=0; j<arr[i].length; j++)
        b.arr[i][j] = this.arr[i][j];
    return b;
  }
  
  // return array min and max values
  public byte[] minmax()
  { byte max = Byte.MIN_VALUE, min = Byte.MAX_VALUE;
    for (int i=0; i<arr.length; i++)
      for (int j=0; j<arr[i].length; j++)
      { max = arr[i][j] > max ? arr[i][j] : max;
        min = arr[i][j] < min ? arr[i][j] : min;
      }
    return new byte[] {min,max};
  }
  
  // sorted copy, the given array is left unchanged
  public static xBigArrByte sort(xBigArrByte bigArr)
  { xBigArrByte b = (xBigArrByte)bigArr.clone(); 
    // Sorts items 0..length-1 of the clone; the source array keeps its order.
    b.arr = b.quicksort(b.arr, 0, b.length-1);
    return b;
  }

  // sort in place
  public void sort()
  { arr = quicksort(arr, 0, length-1);
  }  

  /**
   * Random pivot between leftmark and rightmark; a range of one item or less returns unchanged.
   */
  private byte[][] quicksort(byte[][] a, long leftmark, long rightmark)
  { if ( rightmark > leftmark ) 
    { long pivotIndex = partition(a, leftmark, rightmark, (long) (Math.random() * (rightmark-leftmark) + leftmark));
      quicksort(a, leftmark, pivotIndex-1);
      quicksort(a, pivotIndex+1, rightmark);
    }
    return a;
  }

  // the first block's length is taken as the block length
  private long partition(byte[][] a, long leftmark, long rightmark, long pivotIndex)
  { long blockLen    = a[0].length;
    int leftmarki   = (int)(leftmark  % blockLen);
    int leftmarkj   = (int)(leftmark  / blockLen);
    int rightmarki  = (int)(rightmark % blockLen);
    int rightmarkj  = (int)(rightmark / blockLen);
    int pivotIndexi = (int)(pivotIndex % blockLen);
    int pivotIndexj = (int)(pivotIndex / blockLen);
    byte pivotValue = a[pivotIndexj][pivotIndexi];
    // The pivot is parked at rightmark so the scan can move smaller items to storeIndex, and
    // equal items every other time (equal), so a run of equal values splits in halves.
    swap(a,pivotIndexi,pivotIndexj,rightmarki,rightmarkj);
    int idxi, idxj, storeIndexi = leftmarki, storeIndexj = leftmarkj; 
    boolean equal = false;
    idxi = leftmarki; 
    idxj = leftmarkj;
    for (long idx=leftmark; idx<rightmark; idx++)
    { if ( a[idxj][idxi] < pivotValue || (a[idxj][idxi] == pivotValue && (equal = !equal)) ) 
      { swap(a,idxi,idxj,storeIndexi,storeIndexj);
        // storeIndex advances across a block boundary by wrapping to offset 0 of the next block.
        if (storeIndexi < blockLen-1)
          storeIndexi++;
        else
        { storeIndexi = 0;
          storeIndexj++;
        }
      }
      if (idxi < blockLen-1)
        idxi++;
      else
      { idxi = 0;
        idxj++;
      }
    }
    swap(a,rightmarki,rightmarkj,storeIndexi,storeIndexj);
    // Rebuilds the flat index of the pivot's final position from block and offset, e.g. offset 3
    // in block 1 with length 10 gives 13.
    return storeIndexi + storeIndexj*blockLen;
  }

  /**
   * Parameters are offset then block for each of the two positions.
   */
  private void swap(byte[][] a, int i1, int j1, int i2, int j2)
  { byte temp = a[j1][i1];
    a[j1][i1] = a[j2][i2]; 
    a[j2][i2] = temp;
  }

} // class
