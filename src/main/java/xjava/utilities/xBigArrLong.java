package xjava.utilities;

// extended big array, with dynamic size

public class xBigArrLong {   
	/**
	 * Chunk capacity: every chunk except the last holds exactly this many elements, so element k
	 * lives at arr[k / len0][k % len0].
	 */
	public final static int len0 = 2147483639;
	public long length;
	public long[][] arr;
	
	
	public static void main(String[] args) {
		// test
		long i, j;
		long n = 60;
		xBigArrLong xbal, xbal1;
		int[] m = {-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15};
		for (i = 0; i < n; i++) {
			for (j = -22; j < 22; j++) {
				if (i + j < 0) {
					continue;
				} 
				xbal = new xBigArrLong(i);
				for (long k = 0; k < xbal.length; k++) {
					xbal.set(i - 1 - k, k + 1);
				}
				xbal1 = (xBigArrLong) xbal.clone();
				xbal.redim(i + j);
				xbal1.redim0(i + j);
				if (xbal.isequal(xbal1)) {
					System.out.println("same array content");
				} else {
					System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
				}
				xbal.sort();
				}
		}
		}
	
	/**
	 * Splits length into ceil(length / len0) chunks; a length of 0 gives zero chunks, and a
	 * negative length fails when the outer array is allocated.
	 */
	public xBigArrLong(long length) {
		// creates an instance with length elements
		int chunks = (int) Math.ceil((double) length / (double) len0);
		arr = new long[chunks][];
		// When length is an exact multiple of len0 every chunk is full; otherwise the remainder
		// would be 0 and the last chunk would be sized wrongly.
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < chunks; i++) {
				arr[i] = new long[len0];
			}
		} else {
			for (int i = 0; i < chunks - 1; i++) {
				arr[i] = new long[len0];
			}
			// Last chunk holds the remainder, e.g. length = len0 + 5 gives chunks of len0 and 5.
			arr[chunks - 1] = new long[(int) (length % len0)];
		}
		this.length = length;
	}   // consutructor
	

	public void set(long index, long value) { 
        // The index is not range-checked here; an index past length or below 0 fails with the
        // array bounds exception of the chunk it maps to.
        arr[(int) (index / len0)][(int) (index % len0)] = value;
		}   // set

	
	public long get(long index) {   
        return arr[(int) (index / len0)][(int) (index % len0)];
		}   // get

	
	/**
	 * Resizes in place, keeping the first min(old, new) values and reusing whole chunks by
	 * reference where they survive; new slots read 0.
	 */
	public void redim(long length) {
		if (length == this.length) {
			return;
		}
		// calc old and new chunks
		long[][] newArr;		// new array
		int oldChunks = arr.length, newChunks;
		int oldLastChunk = (int) (this.length / len0), newLastChunk = (int) (length / len0);
		int oldRem = (int) (this.length % len0), newRem = (int) (length % len0);
		// Same chunk count and same remainder means the same layout, so there is nothing to
		// reallocate.
		if (oldChunks == (newChunks = (int) Math.ceil((double) length / (double) len0)) && oldRem == newRem) {
			return;
		}
		newArr = new long[newChunks][];	
		int c;
		
		// Chunks below both last-chunk indices are full in the old and new layout and can be
		// shared rather than copied.
		c = (newLastChunk < oldLastChunk)? newLastChunk: oldLastChunk;
		for (int i = 0; i < c; i++) {
			newArr[i] = arr[i];
		}
		if (newChunks > oldChunks) {
			for (int i = c; i < newLastChunk; i++) {
				newArr[i] = new long[len0];
			}
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem];
			}
			// The old partial last chunk is replaced by a fresh full chunk, so its values are
			// copied across element by element.
			if (oldRem > 0) {
				for (int i = 0; i < oldRem; i++) {
					newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
				}
			}
		} else if (newChunks == oldChunks) {
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem];
			} else {
				newArr[newChunks - 1] = new long[len0];
				newRem = len0;
			}
			if (oldRem == 0) {
				oldRem = len0;
			}
			// Copy only the overlap of old and new last-chunk sizes, e.g. old 7 and new 3 copies
			// 3.
			c = (newRem < oldRem)? newRem: oldRem;
			for (int i = 0; i < c; i++) {
				newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
			}			
		} else {
			// When shrinking, a remainder of 0 leaves the shared full chunks as the whole array
			// and nothing else is copied.
			if (newRem > 0) {
				newArr[newLastChunk] = new long[newRem];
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
	
	/**
	 * Resizes by building a complete new layout and copying element by element; redim gives the
	 * same contents while reusing chunks.
	 */
	public void redim0(long length) {
		if (length == this.length) {
			return;
		} 
		long[][] newArr;	// new array
		int newChunks = (int) Math.ceil((double) length / (double) len0);
		newArr = new long[newChunks][];
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < newChunks; i++) {
				newArr[i] = new long[len0];
			}
		} else {
			for (int i = 0; i < newChunks - 1; i++) {
				newArr[i] = new long[len0];
			}
			newArr[newChunks - 1] = new long[(int) (length % len0)];
		}		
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

	
	/**
	 * Equal means same length, same chunk count and identical values at every position.
	 */
	public boolean isequal(xBigArrLong that) {
		// verifies if arrays in this and that are equal
		if (this.length == that.length && len0 == len0 && this.arr.length == that.arr.length) {
			for (int i = 0; i < this.arr.length; i++) {
                for (int j = 0; j < this.arr[i].length; j++) {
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
	

	/**
	 * Deep copy of the values into a freshly allocated layout of the same length; the returned
	 * object shares no chunk with this one.
	 */
	public Object clone() {
		xBigArrLong xbal = new xBigArrLong(length);
		for (int i = 0; i < this.arr.length; i++) {
            for (int j = 0; j < this.arr[i].length; j++) {
                xbal.arr[i][j] = this.arr[i][j];
            }
		}
		return xbal;
		}   // clone
	
	
	/**
	 * Returns {min, max}; on an empty array this is {Long.MAX_VALUE, Long.MIN_VALUE}.
	 */
	public long[] minmax() {
		// returns an array with 2 elements, indicating the minimum and maximum values
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (int i = 0; i < this.arr.length; i++) {
            for (int j = 0; j < this.arr[i].length; j++) {
                max = (this.arr[i][j] > max) ? this.arr[i][j]: max;
                min = (this.arr[i][j] < min) ? this.arr[i][j]: min;
            }
		}
		return new long[] {min, max};
		}   // minmax
	

	public static xBigArrLong sort(xBigArrLong xbal) {
		// static method to sort a xBigArr object, returns a new sorted version of the input
		xBigArrLong xbal1 = (xBigArrLong) xbal.clone();
		xbal1.arr = xbal1.quicksort(xbal1.arr, 0, xbal.length - 1);
		return xbal1;		
		}   // sort
	
	
	public void sort() {
		// non-static method to sort a xBigArr object
		this.arr = this.quicksort(this.arr, 0, this.length - 1);
		}   // sort
	
	
	/**
	 * Sorts ascending in place between the flat indices l and r inclusive, with a random pivot
	 * drawn from [l, r].
	 */
	private long[][] quicksort(long[][] data, long l, long r) {
		// internal method to implement sort
		if (r > l) {
			long j = partition(data, l, r, (long) (l + Math.random()*(r-l)));
			quicksort(data, l, j - 1);
			quicksort(data, j + 1, r);
		}
		return data;
		}   // quicksort

	
	/**
	 * Lomuto partition over flat indices, walking chunk and offset pairs instead of dividing on
	 * every step; clen is the first chunk's length, which is the chunk size whenever there are two
	 * or more chunks.
	 */
	private long partition(long[][] data, long l, long r, long pivotIndex) {
		// internal method to assist quicksort
		int il, ir, ip, jl, jr, jp, kl, kr, kp;
		long clen, pivot;
		clen = data[0].length;
		il = (int) (l % clen); ir = (int) (r % clen); ip = (int) (pivotIndex % clen);		// offsets within chunk
		jl = (int) (l / clen); jr = (int) (r / clen); jp = (int) (pivotIndex / clen);		// chunk indices
		kl = il; kr = il; kp = ip;		// running offsets
		// kr/rj marks the next slot for an element smaller than (or equal to) the pivot; it starts at l,
		// alongside the scan position kl/lj.
		int lj = jl, rj = jl, pj = jp;							// running chunk indices
		boolean eq = false;		// flips on each element equal to the pivot, which goes left when it is true,
								// so a run of equal values splits in halves
		
		pivot = data[pj][kp];
		swap(data, kp, pj, ir, jr);	// initial swap, moves pivot to r
		
		kl = il;	// left chunk starts at l
		kr = il;	// right chunk starts as l, i.e., right at i=l
		
		for (long i = l; i < r; i++) {
			if (data[lj][kl] < pivot || (data[lj][kl] == pivot && (eq = !eq))) {
				swap(data, kl, lj, kr, rj);
				if (kr < clen - 1) {
					kr++;
				} else {
					kr = 0; rj++;
				}
			}
			kl++;
			if (kl == clen) {
				kl = 0; lj++;
				}
			}   // for
		// Places the pivot, parked at r, just after the smaller elements and returns its flat
		// index.
		swap(data, kr, rj, ir, jr);
		return kr + rj * clen;		// returning index
		}   // partition

	
	private void swap(long[][] data, int il, int jl, int ir, int jr) {
		// swaps two elements
		long tmp = data[jl][il];
		data[jl][il] = data[jr][ir]; data[jr][ir] = tmp;
		}

}   // xBigArrLong
