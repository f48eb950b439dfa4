package xjava.morph;

import xjava.region.xRegGrow2D;

// morphological operations on a 2D mask
public class xMorphOps {

  int mx, my;
  boolean[] mask;
  // structuring element as offsets {dx, dy}
  int[][] strel;

  public xMorphOps(int mx, int my, boolean[] mask){
    this.mx = mx; this.my = my; this.mask = mask;
  }

  // new mask without the islands (connectivity 4 or 8) of fewer than minSize pixels
  public boolean[] bwareaopen(int minSize, int connectivity){
    boolean[] result = new boolean[mx*my];
    boolean[] done = new boolean[mx*my];
    int[] found = new int[mx*my];
    // done is shared by all grow calls, so each island is grown only once; found is reused because
    // grow writes it from index 0.
    for(int i=0; i<mask.length; i++){
      if(!mask[i] || done[i]) continue;
      int cnt = xRegGrow2D.grow(mx, my, i, connectivity, mask, done, found);
      // Pixels of smaller islands stay false in result; the mask itself is never changed.
      if(cnt>=minSize) for(int j=0; j<cnt; j++) result[found[j]] = true;
    }
    return result;
  }

  // disk of the given radius as structuring element
  public void strelBa(double radius){
    // Offsets beyond the whole part of the radius cannot pass the test, e.g. radius 1.5 gives r 1
    // and all 9 offsets (1+1 <= 2.25).
    int r = (int)radius;
    java.util.ArrayList<int[]> offsets = new java.util.ArrayList<int[]>();
    for(int dy=-r; dy<=r; dy++){
      for(int dx=-r; dx<=r; dx++){
        if(dx*dx+dy*dy<=radius*radius) offsets.add(new int[] {dx, dy});
      }
    }
    strel = offsets.toArray(new int[0][]);
  }

  // indices of the mask pixels an erosion with the structuring element clears
  // (outside the image counts as background)
  public int[] erode(){
    int[] cleared = new int[mx*my];
    int cnt = 0;
    for(int i=0; i<mask.length; i++){
      if(!mask[i]) continue;
      int x = i%mx, y = i/mx;
      for(int[] o : strel){
        int xn = x+o[0], yn = y+o[1];
        // One offset off the mask is enough; the break keeps the pixel from being listed twice.
        if(xn<0 || xn>=mx || yn<0 || yn>=my || !mask[xn+yn*mx]){ cleared[cnt++] = i; break; }
      }
    }
    // Only the cleared indices are returned; the mask is left as it is.
    return java.util.Arrays.copyOf(cleared, cnt);
  }
}
