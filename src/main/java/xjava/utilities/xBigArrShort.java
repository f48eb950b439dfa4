package xjava.utilities;

// extended big array, with dynamic size

public class xBigArrShort {   
	/**
	 * Chunk capacity: element k lives at arr[k / len0][k % len0].
	 */
	public final static int len0 = 2147483639;
	public long length;
	public short[][] arr;
	
	
	public static void main(String[] args) {
		// test
		long i, j;
		long n = 60;
		xBigArrShort xbas, xbas1;
		int[] m = {-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15};
		for (i = 0; i < n; i++) {
			for (j = -22; j < 22; j++) {
				if (i + j < 0) {
					continue;
				} 
				xbas = new xBigArrShort(i);
				for (int k = 0; k < xbas.length; k++) {
					xbas.set(i - 1 - k, (short) (k + 1));
				}
				xbas1 = (xBigArrShort) xbas.clone();
				xbas.redim(i + j);
				xbas1.redim0(i + j);
				if (xbas.isequal(xbas1)) {
					System.out.println("same array content");
				} else {
					System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
				}
				xbas.sort();
				}
		}
		}
	
	/**
	 * ceil(length / len0) chunks, with the last one holding length % len0 unless that remainder is
	 * 0.
	 */
	public xBigArrShort(long length) {
		// creates an instance with length elements
		int chunks = (int) Math.ceil((double) length / (double) len0);
		arr = new short[chunks][];
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < chunks; i++) {
				arr[i] = new short[len0];
			}
		} else {
			for (int i = 0; i < chunks - 1; i++) {
				arr[i] = new short[len0];
			}
			arr[chunks - 1] = new short[(int) (length % len0)];
		}
		this.length = length;
	}   // consutructor
	

	public void set(long index, short value) { 
        arr[(int) (index / len0)][(int) (index % len0)] = value;
		}   // set

	
	public short get(long index) {   
        return arr[(int) (index / len0)][(int) (index % len0)];
		}   // get

	
	/**
	 * Resizes in place, keeping the first min(old, new) values; surviving full chunks are shared
	 * by reference and new slots read 0.
	 */
	public void redim(long length) {
		if (length == this.length) {
			return;
		}
		// calc old and new chunks
		short[][] newArr;		// new array
		int oldChunks = arr.length, newChunks;
		int oldLastChunk = (int) (this.length / len0), newLastChunk = (int) (length / len0);
		int oldRem = (int) (this.length % len0), newRem = (int) (length % len0);
		// Same chunk count and remainder means the layout is unchanged.
		if (oldChunks == (newChunks = (int) Math.ceil((double) length / (double) len0)) && oldRem == newRem) {
			return;
		}
		newArr = new short[newChunks][];	
		int c;
		
		c = (newLastChunk < oldLastChunk)? newLastChunk: oldLastChunk;
		for (int i = 0; i < c; i++) {
			newArr[i] = arr[i];
		}
		if (newChunks > oldChunks) {
			for (int i = c; i < newLastChunk; i++) {
				newArr[i] = new short[len0];
			}
			if (newRem > 0) {
				newArr[newLastChunk] = new short[newRem];
			}
			// The old partial last chunk becomes a full one, so its values are copied across.
			if (oldRem > 0) {
				for (int i = 0; i < oldRem; i++) {
					newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
				}
			}
		} else if (newChunks == oldChunks) {
			if (newRem > 0) {
				newArr[newLastChunk] = new short[newRem];
			} else {
				// A remainder of 0 here means the last chunk is full.
				newArr[newChunks - 1] = new short[len0];
				newRem = len0;
			}
			if (oldRem == 0) {
				oldRem = len0;
			}
			// Copy the overlap of old and new last-chunk sizes only.
			c = (newRem < oldRem)? newRem: oldRem;
			for (int i = 0; i < c; i++) {
				newArr[oldChunks - 1][i] = arr[oldChunks - 1][i];
			}			
		} else {
			if (newRem > 0) {
				newArr[newLastChunk] = new short[newRem];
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
	 * Builds a fresh full layout and copies the surviving prefix element by element.
	 */
	public void redim0(long length) {
		if (length == this.length) {
			return;
		} 
		short[][] newArr;	// new array
		int newChunks = (int) Math.ceil((double) length / (double) len0);
		newArr = new short[newChunks][];
		if (length % len0 == 0) {		// special case
			for (int i = 0; i < newChunks; i++) {
				newArr[i] = new short[len0];
			}
		} else {
			for (int i = 0; i < newChunks - 1; i++) {
				newArr[i] = new short[len0];
			}
			newArr[newChunks - 1] = new short[(int) (length % len0)];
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

	
	public boolean isequal(xBigArrShort that) {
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
	

	public Object clone() {
		xBigArrShort xbas = new xBigArrShort(length);
		for (int i = 0; i < this.arr.length; i++) {
            for (int j = 0; j < this.arr[i].length; j++) {
                xbas.arr[i][j] = this.arr[i][j];
            }
		}
		return xbas;
		}   // clone
	
	
	/**
	 * Returns {min, max}; on an empty array this is {Short.MAX_VALUE, Short.MIN_VALUE}.
	 */
	public short[] minmax() {
		// returns an array with 2 elements, indicating the minimum and maximum values
		short min = Short.MAX_VALUE, max = Short.MIN_VALUE;
		for (int i = 0; i < this.arr.length; i++) {
            for (int j = 0; j < this.arr[i].length; j++) {
                max = (this.arr[i][j] > max) ? this.arr[i][j]: max;
                min = (this.arr[i][j] < min) ? this.arr[i][j]: min;
            }
		}
		return new short[] {min, max};
		}   // minmax
	

	public static xBigArrShort sort(xBigArrShort xbas) {
		// static method to sort a xBigArr object, returns a new sorted version of the input
		xBigArrShort xbas1 = (xBigArrShort) xbas.clone();
		xbas1.arr = xbas1.quicksort(xbas1.arr, 0, xbas.length - 1);
		return xbas1;		
		}   // sort
	
	
	public void sort() {
		// non-static method to sort a xBigArr object
		this.arr = this.quicksort(this.arr, 0, this.length - 1);
		}   // sort
	
	
	/**
	 * In-place ascending sort of flat range [l, r] with a random pivot.
	 */
	private short[][] quicksort(short[][] data, long l, long r) {
		// internal method to implement sort
		if (r > l) {
			long j = partition(data, l, r, (long) (l + Math.random()*(r-l)));
			quicksort(data, l, j - 1);
			quicksort(data, j + 1, r);
		}
		return data;
		}   // quicksort

	
	/**
	 * Lomuto partition walking chunk and offset pairs; clen is taken from chunk 0, the chunk size
	 * whenever there are two or more chunks.
	 */
	private long partition(short[][] data, long l, long r, long pivotIndex) {
		// internal method to assist quicksort
		int il, ir, ip, jl, jr, jp, kl, kr, kp;
		long clen;
		short pivot;
		clen = data[0].length;
		il = (int) (l % clen); ir = (int) (r % clen); ip = (int) (pivotIndex % clen);		// offsets within chunk
		jl = (int) (l / clen); jr = (int) (r / clen); jp = (int) (pivotIndex / clen);		// chunk indices
		kl = il; kr = il; kp = ip;		// running offsets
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
		// Moves the pivot from r to the boundary and returns its flat index.
		swap(data, kr, rj, ir, jr);
		return kr + rj * clen;		// returning index
		}   // partition

	
	private void swap(short[][] data, int il, int jl, int ir, int jr) {
		// swaps two elements
		short tmp = data[jl][il];
		data[jl][il] = data[jr][ir]; data[jr][ir] = tmp;
		}

}   // xBigArrShort
