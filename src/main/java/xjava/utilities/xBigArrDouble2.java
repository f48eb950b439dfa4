package xjava.utilities;

/**
 * Long-indexed array of double[] references; cells hold references and default to null.
 */
public class xBigArrDouble2
{
    /**
     * A per-instance field, not static, so isequal below compares it between the two objects.
     */
    public int len0 = Integer.MAX_VALUE - 8;

    public long length;
    public double arr[][][];

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// test /////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args)
    {
        long len = 50L;

        xBigArrDouble2 a = new xBigArrDouble2(len);
        for(long i=0; i<a.length; i++)
        {
            // Each element is a fresh one-cell array; set stores the reference and does not copy
            // it.
            a.set((len-1L)-i, (new double[] {i+1}));
        }
        // The five cells added past the old length stay null, which the print loop below checks
        // for.
        a.redim(len+5L);

        xBigArrDouble2 a1 = (xBigArrDouble2)a.clone();
        for(long j=0; j<a1.length; j++)
        {
            if(a1.get(j)!=null)
                System.out.println(j + ", " + a1.get(j)[0]);
            else
                System.out.println(j + ", " + a1.get(j));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// start main codes ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public xBigArrDouble2(long len)
    {
        // Row count is ceil(len / len0); len 0 gives no rows.
        int rows = (int)Math.ceil((double)len / (double)len0);
        arr = new double[rows][][];
        if (len % len0 == 0L)
            for (int i=0; i<rows; i++)
                arr[i] = new double[len0][];
        else
        {
            for (int i=0; i<rows-1; i++)
                arr[i] = new double[len0][];
            arr[rows-1] = new double[(int)(len % (long)len0)][];
        }
        length = len;
    }

    // Java arrays are int indexed. If we have a huge array, we can view it as long indexed
    // through 1st and 2nd indices to overcome this.
    public void set(long i, double[] val) { arr[(int)(i/len0)][(int)(i % len0)] = val; }
    /**
     * Returns the stored reference, which may be null for cells never set.
     */
    public double[] get(long i) { return arr[(int)(i / len0)][(int)(i % len0)]; }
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
        double[][][] a = new double[nrc][][];
        // Whole rows below both full-row counts are shared with the old array by reference.
        for(i=0, j=(ni<oi ? ni : oi); i<j; i++) a[i] = arr[i];

        // if new rows are greater than old rows, initialize first class array of all new rows
        if(nrc>orc)
        {
            for(i=j; i<ni; i++) a[i] = new double[len0][];
            // Also if the new length is not evenly dividable by int array capacity, i.e., if there is
            // some array entries that do not make a full row of Java integer indices, we create the last
            // a[] array for them.
            if(ng>0) a[ni] = new double[ng][];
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
            if(ng>0) a[ni] = new double[ng][];
                // else, create a class array with max capacity
            else { a[nrc-1] = new double[len0][]; ng=len0; }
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
                // Only the references are copied into the new partial row; the element arrays are
                // shared.
                a[ni] = new double[ng][];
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
        // Every row is newly built; the element arrays stay shared with the old array.
        if(len == length) return;

        // create a new array and copy the existing data to it
        int ni = (int)Math.ceil((double)len/(double)len0), i, j;
        double[][][] a = new double[ni][][];
        if (len % len0 == 0L)
            for (i=0; i<ni; i++)
                a[i] = new double[len0][];
        else
        {
            for (i=0; i<ni-1; i++)
                a[i] = new double[len0][];
            a[ni-1] = new double[(int)(len % (long)len0)][];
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

    // Comparator. Checks to see if length, capacity, row count and cells
    // contents are equal between two given xBigArrDouble2 implant arrays.
    public boolean isequal(xBigArrDouble2 a)
    {
        // Cells are compared by reference, so separate arrays with equal contents count as
        // different.
        if(length == a.length && len0 == a.len0 && arr.length == a.arr.length)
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
        // Shallow copy: the rows are new, but each cell still points to the same double[] as the
        // source.
        xBigArrDouble2 a = new xBigArrDouble2(length);
        for (int i=0; i<arr.length; i++)
            for (int j=0; j<arr[i].length; j++)
                a.arr[i][j] = arr[i][j];
        return a;
    }
}
