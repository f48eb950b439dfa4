package xjava.utilities;

/**
 * Float version of the long-indexed row array; same layout, resize rules and sort as the double
 * version.
 */
public class xBigArrFloat
{
    public static final int len0 = Integer.MAX_VALUE - 8;

    public long length;
    public float arr[][];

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
                    xBigArrFloat ba = new xBigArrFloat(i);
                    for (long k=0; k<ba.length; k++)
                    {
                        ba.set((i-1L)-k, k+1);
                    }
                    xBigArrFloat ba1 = (xBigArrFloat)ba.clone();
                    // The two resize methods run on equal content and their results are compared.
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
    public xBigArrFloat(long len)
    {
        // Ceiling of len / len0 rows, and only the last row may be partial.
        int rows = (int)Math.ceil((double)len / (double)len0);
        arr = new float[rows][];
        if (len % len0 == 0L)
            for (int i=0; i<rows; i++)
                arr[i] = new float[len0];
        else
        {
            for (int i=0; i<rows-1; i++)
                arr[i] = new float[len0];
            arr[rows-1] = new float[(int)(len % (long)len0)];
        }
        length = len;
    }

    // Java arrays are int indexed. If we have a huge array, we can view it as long indexed
    // through 1st and 2nd indices to overcome this.
    public void set(long i, float val) { arr[(int)(i/len0)][(int)(i % len0)] = val; }
    public float get(long i) { return arr[(int)(i / len0)][(int)(i % len0)]; }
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
        float[][] a = new float[nrc][];
        // Rows below both full-row counts are shared by reference.
        for(i=0, j=(ni<oi ? ni : oi); i<j; i++) a[i] = arr[i];

        // if new rows are greater than old rows, initialize first class array of all new rows
        if(nrc>orc)
        {
            for(i=j; i<ni; i++) a[i] = new float[len0];
            // Also if the new length is not evenly dividable by int array capacity, i.e., if there is
            // some array entries that do not make a full row of Java integer indices, we create the last
            // a[] array for them.
            if(ng>0) a[ni] = new float[ng];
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
            if(ng>0) a[ni] = new float[ng];
            // else, create a class array with max capacity
            else { a[nrc-1] = new float[len0]; ng=len0; }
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
                a[ni] = new float[ng];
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
        if(len == length) return;

        // create a new array and copy the existing data to it
        int ni = (int)Math.ceil((double)len/(double)len0), i, j;
        float[][] a = new float[ni][];
        if (len % len0 == 0L)
            for (i=0; i<ni; i++)
                a[i] = new float[len0];
        else
        {
            for (i=0; i<ni-1; i++)
                a[i] = new float[len0];
            a[ni-1] = new float[(int)(len % (long)len0)];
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
    // contents are equal between two given xBigArrFloat implant arrays.
    public boolean isequal(xBigArrFloat a)
    {
        // len0 == len0 is always true, since it is a static constant compared with itself.
        if(length == a.length && len0 == len0 && arr.length == a.arr.length)
        {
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
        xBigArrFloat a = new xBigArrFloat(length);
        for (int i=0; i<arr.length; i++)
            for (int j=0; j<arr[i].length; j++)
                a.arr[i][j] = arr[i][j];
        return a;
    }

    // provide minimum and maximum of flat values
    public float[] minmax()
    {
        // On an empty array the result is {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY}.
        float min=Float.POSITIVE_INFINITY, max=Float.NEGATIVE_INFINITY;
        for(int i=0; i<arr.length; i++)
            for (int j = 0; j < arr[i].length; j++)
            {
                max = (arr[i][j] > max ? arr[i][j] : max);
                min = (arr[i][j] < min ? arr[i][j] : min);
            }
        return new float[] {min, max};
    }

    /**** sorting an implant array ****/
    public static xBigArrFloat sort(xBigArrFloat a)
    {
        xBigArrFloat b = (xBigArrFloat)a.clone();
        // Sorts the clone; the argument keeps its order.
        b.arr = b.quicksort(b.arr, 0, a.length-1);
        return b;
    }

    public void sort()
    {
        this.arr = quicksort(this.arr, 0, length-1);
    }
    // Quick sort, a better exchange sort (quick sort is actually an exchange sort)
    private float[][] quicksort(float[][] a, long lo, long hi)
    {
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
        quicksort(a, i + 1, hi);
        return a;
    }

    // partition the array around an item and return the position of that item after arrangement
    private long partition(float[][] g, long lo, long hi, long seed)
    {
        long s, gl ;
        int lor, lac, hir, hic, sr, sc, gir, gic, si, ir ;
        boolean eq = false ;
        gl = g[0].length ;
        lor = (int)(lo % gl) ; lac = (int)(lo / gl) ;
        hir = (int)(hi % gl) ; hic = (int)(hi / gl) ;
        sr = (int)(seed % gl) ; sc = (int)(seed / gl) ;
        float pivotValue = g[sc][sr] ;
        // The pivot is moved to hi during the scan and swapped into its final slot afterwards.
        swap(g, sr, sc, hir, hic);
        // gir/gic walk over the range, si/ir mark where the next smaller item goes; items equal to
        // the pivot go there every other time (eq), so a run of equal values splits in halves
        gir = lor ; gic = lac ;
        si = lor ; ir = lac ;
        for (s=lo; s<hi; s++)
        {
            if (g[gic][gir] < pivotValue || (g[gic][gir] == pivotValue && (eq = !eq)))
            {
                swap(g, gir, gic, si, ir);
                if (si < gl-1) si++;
                else { si=0 ; ir++ ; }
            }
            gir++;
            if (gir == gl) { gir = 0 ; gic++; }
        }
        swap(g, hir, hic, si, ir);
        // Flat index of the pivot's final slot: row ir times the row width, plus column si.
        return si + ir*gl ;
    }

    /**
     * Arguments come in (column, row) order, matching g[c][r].
     */
    private void swap(float[][] g, int r1, int c1, int r2, int c2)
    {
        float t;
        t = g[c1][r1] ;
        g[c1][r1] = g[c2][r2] ;
        g[c2][r2] = t ;
    }
}
