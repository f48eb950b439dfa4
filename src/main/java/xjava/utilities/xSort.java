/*
 * Returns the index order that sorts an int, float or double array ascending, leaving the input
 * untouched. Each value is paired with its position in a Comparable holder, the holders are sorted
 * with Arrays.sort, and the positions are read back in sorted order.
 */
package xjava.utilities;

import java.util.Arrays;

public class xSort {

    /**
     * Arrays.sort on objects is stable, so equal values keep their input order; e.g. {30,10,20}
     * gives {1,2,0} and {5,5} gives {0,1}.
     */
    public static int[] sort(int[] data){
        xSortInt[] xsis=new xSortInt[data.length];
        for(int i=0;i<data.length;i++) xsis[i]=new xSortInt(data[i],i);
        Arrays.sort(xsis);
        int[] result=new int[data.length];
        for(int i=0;i<data.length;i++) result[i]=xsis[i].ind;
        return result;
    }
    public static int[] sort(float[] data){
        xSortFloat[] xsfs=new xSortFloat[data.length];
        for(int i=0;i<data.length;i++) xsfs[i]=new xSortFloat(data[i],i);
        Arrays.sort(xsfs);
        int[] result=new int[data.length];
        for(int i=0;i<data.length;i++) result[i]=xsfs[i].ind;
        return result;
    }
    public static int[] sort(double[] data){
        xSortDouble[] xsds=new xSortDouble[data.length];
        for(int i=0;i<data.length;i++) xsds[i]=new xSortDouble(data[i],i);
        Arrays.sort(xsds);
        int[] result=new int[data.length];
        for(int i=0;i<data.length;i++) result[i]=xsds[i].ind;
        return result;
    }

    private static class xSortInt implements Comparable{
        public int val; public int ind;
        public xSortInt(int val,int ind){ this.val=val; this.ind=ind;}
        public int compareTo(Object o){
            xSortInt xsi=(xSortInt)o;
            // Explicit comparisons avoid the overflow that subtracting two far-apart ints could
            // cause.
            if (this.val>xsi.val) return 1; else if (this.val==xsi.val) return 0; else return -1;
        }
    }
    // Neither greater nor equal means less, or a NaN on either side: Float.compare (Double.compare
    // below) puts NaN after every number, so NaN values come last.
    private static class xSortFloat implements Comparable{
        public float val; public int ind;
        public xSortFloat(float val,int ind){ this.val=val; this.ind=ind;}
        public int compareTo(Object o){
            xSortFloat xsf=(xSortFloat)o;
            // -0.0 and 0.0 are == here and so tie, keeping input order, whereas Float.compare
            // alone would put -0.0 first.
            if (this.val>xsf.val) return 1; else if (this.val==xsf.val) return 0; else return Float.compare(this.val,xsf.val);
        }
    }
    private static class xSortDouble implements Comparable{
        public double val; public int ind;
        public xSortDouble(double val,int ind){ this.val=val; this.ind=ind;}
        public int compareTo(Object o){
            xSortDouble xsd=(xSortDouble)o;
            if (this.val>xsd.val) return 1; else if (this.val==xsd.val) return 0; else return Double.compare(this.val,xsd.val);
        }
    }
}
