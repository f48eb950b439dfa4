/*
 * Keeps a resizable sequence of long[] references, indexed by a long, split into chunks of len0
 * slots each so it can exceed one Java array's size. The constructor lays out full chunks plus a
 * shorter last one, and set and get map an index to a chunk and an offset. redim and redim0 change
 * the length and keep the existing entries up to the smaller of the two lengths; new slots start
 * as null. clone and isequal work on the stored references, not on the contents of the long[]
 * values.
 */
package xjava.utilities;

// extended big array, with dynamic size

public class xBigArrLong2 {   
	/**
	 * Every chunk and all index math depend on this value, so changing it after construction
	 * breaks get, set and redim.
	 */
	public int len0 = 2147483639;
	public long length;
	/**
	 * The outer level holds chunks, the middle level holds slots, and each slot holds one long[]
	 * or null.
	 */
	public long[][][] arr;
	
	
	public static void main(String[] args) {
		// testing
		long i;
		long n = 50;
		xBigArrLong2 xbal = new xBigArrLong2(n);
		for (i = 0; i < xbal.length; i++) {
			// Fills the array in reverse, so index 0 holds {50} and index 49 holds {1}.
			xbal.set(n - 1 - i, new long[] {i + 1});
		}
		
		xbal.redim(n + 5);
		
		xBigArrLong2 xbal1 = (xBigArrLong2) xbal.clone();
		for (i = 0; i < xbal1.length; i++) {
			// After growing to 55, slots 50 to 54 were never set and hold null.
			if (xbal1.get(i) != null) {
				System.out.println(i + ", " + xbal1.get(i)[0]);
			} else {
				System.out.println(i + ", " + xbal1.get(i));
			}
		}
		
		}
	
	public xBigArrLong2(long length) {
		// creates an instance with length elements
		int chunks = (int) Math.ceil((double) length / (double) len0);
		arr = new long[chunks][][];
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < chunks; i++) {
				arr[i] = new long[len0][];
			}
		} else {
			for (int i = 0; i < chunks - 1; i++) {
				arr[i] = new long[len0][];
			}
			arr[chunks - 1] = new long[(int) (length % len0)][];
		}
		this.length = length;
	}   // consutructor
	

	public void set(long index, long[] value) { 
        // With chunk size len0, index len0 + 3 maps to chunk 1, offset 3.
        arr[(int) (index / len0)][(int) (index % len0)] = value;
		}   // set

	
	public long[] get(long index) {   
        return arr[(int) (index / len0)][(int) (index % len0)];
		}   // get

	
	public void redim(long length) {
		if (length == this.length) {
			return;
		}
		// calc old and new chunks
		long[][][] newArr;		// new array
		int oldChunks = arr.length, newChunks;
		int oldLastChunk = (int) (this.length / len0), newLastChunk = (int) (length / len0);
		int oldRem = (int) (this.length % len0), newRem = (int) (length % len0);
		if (oldChunks == (newChunks = (int) Math.ceil((double) length / (double) len0)) && oldRem == newRem) {
			return;
		}
		newArr = new long[newChunks][][];	
		int c;
		
		// Full chunks below both last-chunk positions are reused by reference rather than copied.
		c = (newLastChunk < oldLastChunk)? newLastChunk: oldLastChunk;
		for (int i = 0; i < c; i++) {
			newArr[i] = arr[i];
		}
		if (newChunks > oldChunks) {
			for (int i = c; i < newLastChunk; i++) {
				newArr[i] = new long[len0][];
			}
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem][];
			}
			if (oldRem > 0) {
				for (int i = 0; i < oldRem; i++) {
					newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
				}
			}
		} else if (newChunks == oldChunks) {
			// From 50 to 55 there is one chunk both times, so a 55-slot chunk is allocated and
			// min(55, 50) = 50 entries are copied.
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem][];
			} else {
				newArr[newChunks - 1] = new long[len0][];
				newRem = len0;
			}
			if (oldRem == 0) {
				oldRem = len0;
			}
			c = (newRem < oldRem)? newRem: oldRem;
			for (int i = 0; i < c; i++) {
				newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
			}			
		} else {
			// When shrinking, whole chunks come from the earlier loop, and only a partial last
			// chunk needs a fresh, shorter copy.
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem][];
				for (int i = 0; i < newRem; i++) {
					newArr[newLastChunk][i] = arr[newLastChunk][i];
				}
			}
		}
		// lacking case where oldChunks == newChunks && oldRem == 0 && newRem == 0, but already checked
		this.length = length;
		arr = newArr;
		System.gc();		// garbage collection
		}   // redim
	
	public void redim0(long length) {
		if (length == this.length) {
			return;
		} 
		long[][][] newArr;	// new array
		int newChunks = (int) Math.ceil((double) length / (double) len0);
		newArr = new long[newChunks][][];
		// A length of zero gives zero chunks.
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < newChunks; i++) {
				newArr[i] = new long[len0][];
			}
		} else {
			for (int i = 0; i < newChunks - 1; i++) {
				newArr[i] = new long[len0][];
			}
			newArr[newChunks - 1] = new long[(int) (length % len0)][];
		}		
		// Unlike redim, this copies every kept entry into freshly allocated chunks.
		if (length > this.length) {
			// increased array size
			for (int i = 0; i < arr.length; i++) {
				for (int j = 0; j < arr[i].length; j++) {
					newArr[i][j] = arr[i][j];
				}
			}
		} else if (length < this.length) {
			// decreased array size
			for (int i = 0; i < newArr.length; i++) {
				for (int j = 0; j < newArr[i].length; j++) {
					newArr[i][j] = arr[i][j];
				}
			}
		}
		this.length = length;
		arr = newArr;		
		System.gc();		// garbage collection
		}   // redim0

	
	public boolean isequal(xBigArrLong2 that) {
		// verifies if arrays in this and that are equal
		if (this.length == that.length && this.len0 == that.len0 && this.arr.length == that.arr.length) {
			for (int i = 0; i < this.arr.length; i++) {
                for (int j = 0; j < this.arr[i].length; j++) {
                    // Compares references, so two different arrays with equal contents count as
                    // different.
                    if (this.arr[i][j] != that.arr[i][j]) {
                        return false;
                    }
                }
			}
		} else {
			return false;
		}
		return true;
		}   // isequal
	

	public Object clone() {
		xBigArrLong2 xbal = new xBigArrLong2(length);
		for (int i = 0; i < this.arr.length; i++) {
            for (int j = 0; j < this.arr[i].length; j++) {
                // Only the references are copied, so both instances share the same long[]
                // elements.
                xbal.arr[i][j] = this.arr[i][j];
            }
		}
		return xbal;
		}   // clone

}   // xBigArrLong2
