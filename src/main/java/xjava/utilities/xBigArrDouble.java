package xjava.utilities;

/**
 * Long-indexed array of doubles split into rows of len0 cells, so the total length can exceed the
 * int range of a single Java array.
 */
public class xBigArrDouble
{
    /**
     * Row capacity for every full row; each long index i maps to row i / len0 and column i % len0.
     */
    public static final int len0 = Integer.MAX_VALUE - 8;

    /**
     * Logical element count; the cells in arr always sum to this value after construction and
     * after both resize methods.
     */
    public long length;
    public double arr[][];

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// test /////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args)
    {
        // Not read anywhere in this test.
        int[] skew = new int[] {-15,-14,-13,-8,-7,-6,-1,0,1,6,7,8,13,14,15};
        for (long i=0; i<60L; i++)
            for (int j=-22; j<22; j++)
                if (i + j >= 0L)
                {
                    // Fills cells in descending order, so the sort below has reversed input to
                    // work on.
                    xBigArrDouble ba = new xBigArrDouble(i);
                    for (long k=0; k<ba.length; k++)
                        ba.set((i-1L)-k, k+1);
                    xBigArrDouble ba1 = (xBigArrDouble)ba.clone();
                    // Both resize methods run on equal content, so any difference in the kept
                    // cells is reported.
                    ba.redim(i+j);
                    ba1.redim0(i+j);
                    if(ba.isequal(ba1))
                        System.out.println("same array content");
                    else
                        System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
                    ba.sort();
                }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// start main codes ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public xBigArrDouble(long len)
    {
        // Row count is the ceiling of len / len0; len 0 gives no rows, and len equal to len0 gives
        // exactly one full row.
        int rows = (int)Math.ceil((double)len / (double)len0);
        arr = new double[rows][];
        // Only the last row is partial, holding len % len0 cells; every row before it is full.
        if (len % len0 == 0L)
            for (int i=0; i<rows; i++)
                arr[i] = new double[len0];
        else
        {
            for (int i=0; i<rows-1; i++)
                arr[i] = new double[len0];
            arr[rows-1] = new double[(int)(len % (long)len0)];
        }
        length = len;
    }

    // Java arrays are int indexed. If we have a huge array, we can view it as long indexed
    // through 1st and 2nd indices to overcome this.
    public void set(long i, double val) { arr[(int)(i/len0)][(int)(i % len0)] = val; }
    /**
     * Needs 0 <= i < length; any other index throws from the row or column lookup.
     */
    public double get(long i) { return arr[(int)(i / len0)][(int)(i % len0)]; }
    // This is not shortening content of array, i.e., it is only changing the length and capacity. Existing array
    // cells hold on their old values. In the case of lengthening, the added cells are filled with default
    // value of the type, which is zero for ints, 0.0 for floats, false for boolean, and null for strings and classes.
    public void redim(long len)
    {
        // if no change in length, do nothing
        if(len == length) return;

        // calculate indices and row counts for old and new lengths. Note that indices are zero based
        int oi = (int)(length/len0), orc = arr.length, og = (int)(length % len0),
                ni = (int)(len/len0), nrc = (int)Math.ceil((double)len/(double)len0), ng = (int)(len % len0),
                i, j;

        // also, don't do anything if the rows and their capacities are the same
        if(orc == nrc && og == ng) return;

        // create supper 2D array and fill its existing columns with old data
        double[][] a = new double[nrc][];
        // Whole rows below both the old and new full-row counts are shared with the old array by
        // reference, not copied.
        for(i=0, j=(ni<oi ? ni : oi); i<j; i++) a[i] = arr[i];

        // if new rows are greater than old rows, initialize first class array of all new rows
        if(nrc>orc)
        {
            // Fresh full rows start at j, the number of rows shared above, and run up to the new
            // count of full rows.
            for(i=j; i<ni; i++) a[i] = new double[len0];
            // Also if the new length is not evenly dividable by int array capacity, i.e., if there is
            // some array entries that do not make a full row of Java integer indices, we create the last
            // a[] array for them.
            if(ng>0) a[ni] = new double[ng];
            // finally, if the old length is not evenly dividable by int array capacity (old array has some
            // cells in the last partial 2D array), copy the content of last partial 2D array to the new one.
            if(og>0)
                for(j=0; j<og; j++)
                    a[orc-1][j] = arr[orc-1][j];
        }
        // if the old and new row counts are the same, then only lengthening
        // (or shortening) the last 2D array, as preparing room for copying the old array data into it
        else if(nrc==orc)
        {
            // if the new length is not evenly dividable by int array capacity, create an array for partial data
            if(ng>0) a[ni] = new double[ng];
            // else, create a class array with max capacity
            else { a[nrc-1] = new double[len0]; ng=len0; }
            // for working on the last 2D partial array, set og to length of it (by default, it is len0)
            if(og==0) og=len0;
            // Now fill first the contents of the old last dimensional array into new last dimensional array
            // upto the capacity of the latter
            for(j=(ng<og ? ng : og),i=0; i<j; i++) a[orc-1][i] = arr[orc-1][i];
        }
        // else new rows are less than old rows, so ni < oi
        else
        {
            // create a member for new last partial array and fill it with data.
            if(ng>0)
            {
                // When shrinking to fewer rows, only the new partial row is copied; rows below ni
                // were already shared by reference.
                a[ni] = new double[ng];
                for(j=0; j<ng; j++)
                    a[ni][j] = arr[ni][j];
            }
        }

        // update length and array
        length = len;
        arr = a;

        // call gc to free the old member
        System.gc();
    }

    // This is a redim method similar to above but it shorten the arrays content.
    public void redim0(long len)
    {
        // Unlike redim, this always builds every row fresh, so no row is shared with the old
        // array.
        if(len == length) return;

        // create a new array and copy the existing data to it
        int ni = (int)Math.ceil((double)len/(double)len0), i, j;
        // Row layout here matches the constructor, so the result lines up with a newly constructed
        // instance of the same length.
        double[][] a = new double[ni][];
        if (len % len0 == 0L)
            for (i=0; i<ni; i++)
                a[i] = new double[len0];
        else
        {
            for (i=0; i<ni-1; i++)
                a[i] = new double[len0];
            a[ni-1] = new double[(int)(len % (long)len0)];
        }
        // if len > length then lengthening, else shortening
        if(len>length)
            for (i=0; i<arr.length; i++)
                for (j=0; j<arr[i].length; j++)
                    a[i][j] = arr[i][j];
        else if(len<length)
            for (i=0; i<a.length; i++)
                for (j=0; j<a[i].length; j++)
                    a[i][j] = arr[i][j];
        // replace arr with new one
        length = len;
        arr = a;

        // call gc to free the old member
        System.gc();
    }

    // Comparator. Checks to see if length, row count and cells
    // contents are equal between two given xBigArrDouble implant arrays.
    public boolean isequal(xBigArrDouble a)
    {
        // The len0 term compares the static constant with itself; only length, row count and cell
        // values decide the result.
        if(length == a.length && len0 == len0 && arr.length == a.arr.length)
        {
            // Cells are compared with !=, so NaN never equals NaN, and 0.0 equals -0.0.
            for (int i=0; i<arr.length; i++)
                for (int j=0; j<arr[i].length; j++)
                    if(arr[i][j] != a.arr[i][j]) return false;
            return true;
        }
        else
            return false;
    }

    // Clone this array to other vector
    public Object clone()
    {
        // Gives a deep copy: the new instance has its own rows with the same values and no shared
        // row arrays.
        xBigArrDouble a = new xBigArrDouble(length);
        for (int i=0; i<arr.length; i++)
            for (int j=0; j<arr[i].length; j++)
                a.arr[i][j] = arr[i][j];
        return a;
    }

    // provide minimum and maximum of flat values
    public double[] minmax()
    {
        // On an empty array this returns {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}; NaN
        // cells never pass either comparison.
        double min=Double.POSITIVE_INFINITY, max=Double.NEGATIVE_INFINITY;
        for(int i=0; i<arr.length; i++)
            for (int j = 0; j < arr[i].length; j++)
            {
                max = (arr[i][j] > max ? arr[i][j] : max);
                min = (arr[i][j] < min ? arr[i][j] : min);
            }
        return new double[] {min, max};
    }

    /**** sorting an implant array ****/
    public static xBigArrDouble sort(xBigArrDouble a)
    {
        xBigArrDouble b = (xBigArrDouble)a.clone();
        // Sorts the copy in place and leaves a unchanged.
        b.arr = b.quicksort(b.arr, 0, a.length-1);
        return b;
    }

    public void sort()
    {
        // Sorts ascending in place; length 0 or 1 returns at once.
        this.arr = quicksort(this.arr, 0, length-1);
    }
    // Quick sort, a better exchange sort (quick sort is actually an exchange sort)
    private double[][] quicksort(double[][] a, long lo, long hi)
    {
        // The pivot index falls in [lo, hi); hi itself is never chosen. For lo 0 and hi 9 it is
        // drawn from 0 to 8.
        long i, seed;
        // check for simplest base cases of no items or one item in the given range
        if (hi > lo)
            // choose an item. For fighting worst case time complexity in degenerate cases, choose it randomly.
            seed = (long)(Math.random() * (hi-lo) + lo);
        else return a;
        // now use this item to partition the array and get its position in the array
        i = partition(a, lo, hi, seed);
        // and sort other items before and after the current item
        quicksort(a, lo, i-1);
        // Recursion depth grows with the number of partitions, so heavily skewed splits can go
        // deep on large ranges.
        quicksort(a, i + 1, hi);
        return a;
    }

    // partition the array around an item and return the position of that item after arrangement
    private long partition(double[][] g, long lo, long hi, long seed)
    {
        // In this method the "r" names hold column offsets, value % gl, and the "c" names hold row
        // numbers, value / gl.
        long s, gl ;
        int lor, lac, hir, hic, sr, sc, gir, gic, si, ir ;
        boolean eq = false ;
        // Row width is taken from row 0, so this assumes every row but the last has that same
        // width, as the constructor and resize methods build.
        gl = g[0].length ;
        lor = (int)(lo % gl) ; lac = (int)(lo / gl) ;
        hir = (int)(hi % gl) ; hic = (int)(hi / gl) ;
        sr = (int)(seed % gl) ; sc = (int)(seed / gl) ;
        double pivotValue = g[sc][sr] ;
        // The pivot is parked at hi while the scan runs, then moved to its final slot at the end.
        swap(g, sr, sc, hir, hic);
        // gir/gic walk over the range, si/ir mark where the next smaller item goes
        gir = lor ; gic = lac ;
        si = lor ; ir = lac ;
        // Lomuto scheme: cells before (ir, si) are below the pivot or, every other time (eq), equal
        // to it, so a run of equal values splits in halves; the scan cursor steps across row edges.
        for (s=lo; s<hi; s++)
        {
            if (g[gic][gir] < pivotValue || (g[gic][gir] == pivotValue && (eq = !eq)))
            {
                swap(g, gir, gic, si, ir);
                // When the insert position reaches the last column it moves to column 0 of the
                // next row.
                if (si < gl-1) si++;
                else { si=0 ; ir++ ; }
            }
            gir++;
            if (gir == gl) { gir = 0 ; gic++; }
        }
        swap(g, hir, hic, si, ir);
        // Turns the (row, column) pair back into a flat long index; for gl 10, row 1 and column 3
        // give 13.
        return si + ir*gl ;
    }

    /**
     * Arguments come in (column, row) order, so g is indexed as g[c][r].
     */
    private void swap(double[][] g, int r1, int c1, int r2, int c2)
    {
        double t;
        t = g[c1][r1] ;
        g[c1][r1] = g[c2][r2] ;
        g[c2][r2] = t ;
    }
}
