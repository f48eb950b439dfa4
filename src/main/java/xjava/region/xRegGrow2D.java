package xjava.region;

// region growing in a 2D mask
public class xRegGrow2D {

  // indices of the pixels joined to seed through set pixels of region (connectivity 4 or 8),
  // the seed first; empty when the seed is not set
  public static int[] reggro2D(int mx, int my, int seed, int connectivity, boolean[] region){
    // An unset seed gives an empty result.
    if(!region[seed]) return new int[0];
    // The whole image is the largest possible region.
    int[] found = new int[mx*my];
    int cnt = grow(mx, my, seed, connectivity, region, new boolean[mx*my], found);
    return java.util.Arrays.copyOf(found, cnt);
  }

  // grows from the set seed over set pixels of region not yet done, marks them done, writes their
  // indices into found and returns their number (done can be shared by several calls)
  public static int grow(int mx, int my, int seed, int connectivity, boolean[] region, boolean[] done, int[] found){
    int cnt = 0;
    // The seed is marked done first, so it is never queued again.
    found[cnt++] = seed; done[seed] = true;
    // found doubles as the queue: pixels before next are expanded
    for(int next=0; next<cnt; next++){
      int x = found[next]%mx, y = found[next]/mx;
      for(int dy=-1; dy<=1; dy++){
        for(int dx=-1; dx<=1; dx++){
          // Connectivity 4 skips the diagonals; any other value gives 8.
          if(dx==0 && dy==0 || connectivity==4 && dx!=0 && dy!=0) continue;
          int xn = x+dx, yn = y+dy;
          if(xn<0 || xn>=mx || yn<0 || yn>=my) continue;
          int i = xn+yn*mx;
          // Pixels are marked when queued, so each enters once and cnt never exceeds mx*my.
          if(region[i] && !done[i]){ done[i] = true; found[cnt++] = i; }
        }
      }
    }
    return cnt;
  }
}
