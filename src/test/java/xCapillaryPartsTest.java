/*
 * Checks, on small built-in data, the helpers the capillary stripe removal uses: wavelet filtering
 * of vertical stripes, removal of small islands, region growing and erosion on boolean masks, the
 * Cartesian-to-cylindrical resampling and its inverse, and the straightening map of a slanted
 * capillary. Inputs are made in place from fixed values or a Random with a fixed seed, so each run
 * sees the same numbers. Two helpers, rms and columnSpread, turn arrays into single numbers for
 * the assertions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import xjava.filter.xStripes;
import xjava.morph.xMorphOps;
import xjava.polyfit.xPolyfit2Df;
import xjava.polyfit.xTransformFuncF;
import xjava.reko.xznCapillary;
import xjava.region.xRegGrow2D;

// the pieces the capillary stripe removal rests on
public class xCapillaryPartsTest {

  /**
   * Root mean square of the difference of two arrays of the same length; an empty a gives NaN
   * (0/0).
   */
  static double rms(double[] a, double[] b){
    double e = 0;
    for(int i=0; i<a.length; i++) e += (a[i]-b[i])*(a[i]-b[i]);
    return Math.sqrt(e/a.length);
  }

  // spread (standard deviation) of the column means of an mx wide image
  static double columnSpread(int mx, double[] ima){
    double[] mean = new double[mx];
    // Since ima holds mx*my values, the factor mx/ima.length is 1/my, so each mean[x] ends as the
    // average of column x (e.g. 120 x 90: each value adds ima[i]/90).
    for(int i=0; i<ima.length; i++) mean[i%mx] += ima[i]*mx/ima.length;
    // Population variance of the column means: mean of the means, then mean squared deviation.
    double m = 0, s = 0;
    for(double v : mean) m += v/mx;
    for(double v : mean) s += (v-m)*(v-m)/mx;
    return Math.sqrt(s);
  }

  @Test
  public void waveletFiltRemovesVerticalStripesOnly(){
    int mx = 120, my = 90;
    java.util.Random random = new java.util.Random(5);
    double[] stripes = new double[mx*my], blob = new double[mx*my], rows = new double[mx*my];
    double[] column = new double[mx];
    // About 30% of the columns get a Gaussian offset with standard deviation 20, the rest 0; the
    // offset is the same on every row, which makes vertical stripes.
    for(int x=0; x<mx; x++) column[x] = (random.nextDouble()<0.3)?20*random.nextGaussian():0;
    for(int y=0; y<my; y++){
      for(int x=0; x<mx; x++){
        stripes[x+y*mx] = column[x];
        blob[x+y*mx] = 100*Math.exp(-((x-50)*(x-50)+(y-40)*(y-40))/300.0);
        rows[x+y*mx] = 10*Math.sin(y*0.5);
      }
    }
    double before = columnSpread(mx, stripes);
    // Passes when the spread of the column means falls below a tenth of its value before
    // filtering; the message carries both numbers.
    double after = columnSpread(mx, xStripes.waveletFilt(mx, my, stripes, "db15", new int[] {0,1,2,3,4,5,6,7,8,9}, 2, 'f', "sym", false, false, 0));
    assertTrue(before+" -> "+after, after<before/10);
    // an image without stripes keeps its values (within 1% of its peak)
    assertEquals(0, rms(xStripes.waveletFilt(mx, my, blob, "sym8", new int[] {0,1,2,3}, 2, 'f', "sym", false, false, 0), blob), 1);
    // horizontal stripes stay (jwave keeps bior2.4's filters in another order)
    assertEquals(0, rms(xStripes.waveletFilt(mx, my, rows, "bior2.4", new int[] {0,1,2,3,4,5,6,7,8,9}, 2, 'f', "sym", false, false, 0), rows), 1e-9);
    // An unknown wavelet name must raise IllegalArgumentException whose message names it.
    try{
      xStripes.waveletFilt(mx, my, blob, "xyz3", new int[] {0}, 2, 'f', "sym", false, false, 0);
      fail("unknown wavelet");
    }
    catch(IllegalArgumentException e){ assertTrue(e.getMessage().contains("xyz3")); }
  }

  @Test
  public void islandsRegionsAndErosion(){
    // 7 x 5: a 2 x 3 block, a single pixel, a diagonal pair
    String rows = "11....." + "11...1." + "11....." + "....1.." + ".....1.";
    boolean[] mask = new boolean[rows.length()];
    // Mask index is x + 7*y; '1' is set. Index 25 (4,3) and 33 (5,4) touch only diagonally, 12 is
    // the lone pixel, 0 and 15 lie in the block.
    for(int i=0; i<mask.length; i++) mask[i] = rows.charAt(i)=='1';
    boolean[] open4 = new xMorphOps(7, 5, mask).bwareaopen(2, 4);
    boolean[] open8 = new xMorphOps(7, 5, mask).bwareaopen(2, 8);
    // With 4-connectivity the diagonal pair counts as two single pixels and is removed; with
    // 8-connectivity it is one region of 2 and stays.
    assertTrue(open4[0] && open4[15] && !open4[12] && !open4[25] && !open4[33]);
    assertTrue(open8[25] && open8[33] && !open8[12]);
    // Seed 25 grows to 2 pixels with 8-connectivity, 1 with 4; seed 8 lies in the block and gives
    // its 6 pixels; seed 2 is background and gives none.
    assertEquals(2, xRegGrow2D.reggro2D(7, 5, 25, 8, mask).length);
    assertEquals(1, xRegGrow2D.reggro2D(7, 5, 25, 4, mask).length);
    assertEquals(6, xRegGrow2D.reggro2D(7, 5, 8, 4, mask).length);
    assertEquals(0, xRegGrow2D.reggro2D(7, 5, 2, 8, mask).length);
    // a full 5 x 5 mask eroded by a disk of radius 1 loses its border (outside is background)
    boolean[] full = new boolean[25];
    java.util.Arrays.fill(full, true);
    xMorphOps mop = new xMorphOps(5, 5, full);
    mop.strelBa(1);
    int[] cleared = mop.erode();
    // 25 pixels minus the 3 x 3 interior leaves 16 border pixels cleared; the loop checks that
    // none of them is interior.
    assertEquals(16, cleared.length);
    for(int i : cleared) assertFalse(i%5>0 && i%5<4 && i/5>0 && i/5<4);
  }

  @Test
  public void sagittalPlanesAndBack(){
    int mx = 40, my = 30, mz = 3;
    float[] vol = new float[mx*my*mz];
    for(int i=0; i<vol.length; i++){
      int x = i%mx, y = i/mx%my, z = i/(mx*my);
      vol[i] = (float)(100+50*Math.sin(x*0.3)*Math.cos(y*0.2)+10*z);
    }
    xPolyfit2Df df = new xPolyfit2Df(5, 5, false);
    // As the assertions show, column 40 lies on the centre, so column 45 is 5 pixels out: x 25 on
    // plane 0, y 20 on plane 20; column 0 lies 20 left of the centre, outside the image, and gets
    // the fill -1. Index is column + 80*row + 80*mz*plane.
    float[] cyl = xTransformFuncF.xcart2cyl2(mx, my, mz, 80, 40, 20, 15, vol, -1, df);
    // plane 0 runs along +x, plane 20 (pi/2) along +y; row z is the slice; fill beyond the slice
    assertEquals(vol[25+15*mx+2*mx*my], cyl[45+2*80], 1e-3);
    assertEquals(vol[20+20*mx+mx*my], cyl[45+80+20*80*mz], 1e-3);
    assertEquals(-1, cyl[0], 0);
    float[] back = xTransformFuncF.xcyl2cart2(80, 40, mx, my, mz, 20, 15, cyl, -1, df);
    for(int i=0; i<vol.length; i++){
      // Only pixels within 12 of the centre are compared, with tolerance 2.
      if(Math.hypot(i%mx-20, i/mx%my-15)<12) assertEquals(vol[i], back[i], 2);
    }
  }

  @Test
  public void straigthenAndInverse(){
    // Wall ends of a capillary: one wall from (10,0) to (14,99), the other from (50,0) to (47,99).
    double[] p11 = {10, 0}, p12 = {50, 0}, p21 = {14, 99}, p22 = {47, 99};
    double[] p = {23.5, 61};
    double[] q = xznCapillary.straigthen(p11, p12, p21, p22, p, false);
    // The flag picks the direction; mapping p one way and back returns it within 1e-9.
    assertArrayEquals(p, xznCapillary.straigthen(p11, p12, p21, p22, q, true), 1e-9);
    // the slanted walls become columns
    assertEquals(xznCapillary.straigthen(p11, p12, p21, p22, p11, true)[0], xznCapillary.straigthen(p11, p12, p21, p22, p21, true)[0], 1e-9);
    assertEquals(xznCapillary.straigthen(p11, p12, p21, p22, p12, true)[0], xznCapillary.straigthen(p11, p12, p21, p22, p22, true)[0], 1e-9);
  }
}
