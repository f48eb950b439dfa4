/*
 * Stores a long-indexed sequence of short[] references in blocks of at most len0 entries, so the
 * total can exceed one Java array's limit. Every block is full except the last, which holds
 * length%len0 entries when that is nonzero. Index i lives in block i/len0 at offset i%len0. Both
 * resize methods build a new block table and then swap it into arr.
 */
package xjava.utilities;

public class xBigArrShort2 {
    public static void main(String[] args){
        long size=50;
        xBigArrShort2 xbas=new xBigArrShort2(size);
        for(long idx=0;idx<xbas.length;idx++) xbas.set(size-1-idx,new short[]{(short)(idx+1)});
        xbas.redim(size+5);
        xBigArrShort2 xbas1=(xBigArrShort2)xbas.clone();
        for(long idx=0;idx<xbas1.length;idx++) {
            if (xbas1.get(idx)!=null) {
                System.out.println(idx+", "+xbas1.get(idx)[0]);
            }else{
                System.out.println(idx+", "+xbas1.get(idx));
            }
        }
    }

    public int len0=Integer.MAX_VALUE-8; //max elements per block
    public long length; //total number of elements
    public short[][][] arr;
    public xBigArrShort2(long length){
        // Length 0 gives an empty table; a multiple of len0 fills every block, otherwise only the
        // last block is shortened.
        int blocks=(int)Math.ceil((double)length/len0);
        arr=new short[blocks][][];
        if (length%len0==0) for(int row=0;row<blocks;row++) arr[row]=new short[len0][];
        else {
            for(int row=0;row<blocks-1;row++) arr[row]=new short[len0][];
            arr[blocks-1]=new short[(int)(length%len0)][];
        }
        this.length=length;
    }
    /**
     * A negative index or one at or past length throws ArrayIndexOutOfBoundsException from the
     * block arrays; get behaves the same.
     */
    public void set(long index, short[] value){
        arr[(int)(index/len0)][(int)(index%len0)]=value;
    }
    public short[] get(long index){
        return arr[(int)(index/len0)][(int)(index%len0)];
    }

    public void redim(long length){
        if (length==this.length) return;
        //in block:
        int oldLastBlock=(int)(this.length/len0);
        int oldBlocks=arr.length;
        int oldRem=(int)(this.length%len0);
        int newLastBlock=(int)(length/len0);
        int newBlocks=(int)Math.ceil((double)length/len0);
        int newRem=(int)(length%len0);
        if (oldBlocks==newBlocks && oldRem==newRem) return;
        //New arr:
        short[][][] arr2=new short[newBlocks][][];
        // Blocks below the smaller last-block index are full in both layouts and are reused by
        // reference, not copied.
        int shared=(newLastBlock<oldLastBlock)?newLastBlock:oldLastBlock;
        for(int row=0;row<shared;row++) arr2[row]=arr[row];
        if (newBlocks>oldBlocks) {
            for(int row=shared;row<newLastBlock;row++) arr2[row]=new short[len0][];
            if (newRem>0) arr2[newLastBlock]=new short[newRem][];
            // When growing, the old tail becomes a full block, so its oldRem entries are moved
            // into the new array at the same row.
            if (oldRem>0) for(int col=0; col<oldRem;col++) arr2[oldBlocks-1][col]=arr[oldBlocks-1][col];
        }else if (newBlocks==oldBlocks){
            if (newRem>0) arr2[newLastBlock]=new short[newRem][];
            else {
                // A zero remainder means the last block is full, so it is treated as len0; e.g.
                // the demo's 50 to 55 keeps one block, copies min(55,50)=50 entries and leaves
                // slots 50 to 54 null.
                arr2[newBlocks-1]=new short[len0][];
                newRem=len0;
            }
            if (oldRem==0) oldRem=len0;
            int kept=(newRem<oldRem)?newRem:oldRem;
            for(int col=0;col<kept;col++) arr2[oldBlocks-1][col]=arr[oldBlocks-1][col];
        }else{
            if (newRem>0) {
                arr2[newLastBlock]=new short[newRem][];
                // When shrinking, blocks past newLastBlock are dropped and only the first newRem
                // tail entries are kept.
                for(int col=0; col<newRem;col++) arr2[newLastBlock][col]=arr[newLastBlock][col];
            }
        }
        this.length=length;
        arr=arr2; System.gc();
    }
    public void redim0(long length){
        if (length==this.length) return;
        int blocks=(int)Math.ceil((double)length/len0);
        short[][][] arr2=new short[blocks][][];
        if (length%len0==0) for(int row=0;row<blocks;row++) arr2[row]=new short[len0][];
        else {
            for(int row=0;row<blocks-1;row++) arr2[row]=new short[len0][];
            arr2[blocks-1]=new short[(int)(length%len0)][];
        }
        if (length>this.length) {
            for(int row=0;row<arr.length;row++) for(int col=0;col<arr[row].length;col++) arr2[row][col]=arr[row][col];
        }else if (length<this.length){
            // Each loop walks the smaller table, so every row and column stays in range for both.
            for(int row=0;row<arr2.length;row++) for(int col=0;col<arr2[row].length;col++) arr2[row][col]=arr[row][col];
        }
        this.length=length;
        arr=arr2; System.gc();
    }
    public boolean isequal(xBigArrShort2 xbas){
        if (this.length!=xbas.length || this.len0!=xbas.len0 || this.arr.length!=xbas.arr.length) return false;
        for(int row=0;row<arr.length;row++) for(int col=0;col<arr[row].length;col++) {
            // This compares references, not contents, so distinct arrays with equal values count
            // as different.
            if (this.arr[row][col]!=xbas.arr[row][col]) return false;
        }
        return true;
    }
    public Object clone(){
        xBigArrShort2 xbas=new xBigArrShort2(length);
        // The clone shares the original's short[] element arrays.
        for(int row=0;row<arr.length;row++) for(int col=0;col<arr[row].length;col++) xbas.arr[row][col]=arr[row][col];
        return xbas;
    }
}
