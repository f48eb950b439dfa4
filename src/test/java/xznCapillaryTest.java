/*
 * Builds synthetic images with known artefacts, runs xznCapillary on them, and measures how much
 * of each artefact is left. sagittal makes a 200 x 120 image whose stripes follow slanted walls;
 * stripeSpread measures column-to-column jitter and rowProfiles keeps what changes down each
 * column. volume writes 16-bit slices of a ring with alternating ring artefacts, and ringSpread
 * measures jitter in the mean radial profile. A test passes when the spread drops below a third,
 * when the grey values, bit depth or size survive, or, for xnCapillary1, when only the inside
 * keeps its values.
 */
import static org.junit.Assert.*;

import java.io.File;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.FloatProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;
import xjava.reko.xznCapillary;

// the capillary stripe removal program as main runs it, on images the test writes
public class xznCapillaryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Stripe centres as fractions of the wall-to-wall width, each with its own amplitude; the signs
   * alternate.
   */
  static final double[] STRIPE_AT = {0.1, 0.23, 0.3, 0.47, 0.55, 0.71, 0.86}, STRIPE_AMP = {30, -25, 35, -30, 25, 40, -35};

  // 200 x 120 sagittal image: slanted walls (inner edges x = 52..48 and 148..152 from top to bottom),
  // a blob and horizontal bands inside, and stripes that follow the walls
  static float[] sagittal(boolean stripes){
    float[] ima = new float[200*120];
    for(int y=0; y<120; y++){
      // The inner edges move outward by 4 pixels from the top row to the bottom row, so the
      // stripes slant with them.
      double left = 52-4.0*y/119, right = 148+4.0*y/119;
      for(int x=0; x<200; x++){
        double v = 20;
        // A 6-pixel wall at 220 lies just outside each inner edge; everything outside the walls is
        // 20.
        if(x>=left-6 && x<left || x>right && x<=right+6) v = 220;
        else if(x>=left && x<=right){
          // A blob at (90, 50) and bands of period about 31 rows; both change down each column,
          // and the removal must keep them.
          v = 90+60*Math.exp(-((x-90)*(x-90)+(y-50)*(y-50))/200.0)+15*Math.sin(y*0.2);
          for(int s=0; stripes && s<STRIPE_AT.length; s++){
            // d is the distance to a stripe centre. For stripe 0 in row 0 the centre is at 52 +
            // 0.1 x 96 = 61.6, and exp(-d²/1.28) makes each stripe about a pixel wide.
            double d = x-left-STRIPE_AT[s]*(right-left);
            v += STRIPE_AMP[s]*Math.exp(-d*d/1.28);
          }
        }
        ima[x+y*200] = (float)v;
      }
    }
    return ima;
  }

  // spread of the column means about their 9-column running mean, columns x0..x1
  static double stripeSpread(float[] ima, int mx, int x0, int x1){
    double[] mean = new double[mx];
    // Adds each pixel divided by the row count to its column, giving column means.
    for(int i=0; i<ima.length; i++) mean[i%mx] += ima[i]*mx/ima.length;
    double s = 0;
    for(int x=x0; x<=x1; x++){
      double local = 0;
      // The 9-column window reads x - 4 to x + 4, so x0 must be at least 4 and x1 at most mx - 5;
      // the tests use 60 to 140.
      for(int k=-4; k<=4; k++) local += mean[x+k]/9;
      // Root mean square, over columns x0 to x1, of each column mean minus its local mean. Narrow
      // stripes raise it, while smooth content barely does.
      s += (mean[x]-local)*(mean[x]-local)/(x1-x0+1);
    }
    return Math.sqrt(s);
  }

  // columns x0..x1 less their column means
  static double[] rowProfiles(float[] ima, int mx, int x0, int x1){
    double[] mean = new double[mx];
    for(int i=0; i<ima.length; i++) mean[i%mx] += ima[i]*mx/ima.length;
    double[] p = new double[(x1-x0+1)*(ima.length/mx)];
    // Subtracting the column means removes what is constant down each column and leaves the
    // row-to-row variation, stored row by row.
    for(int i=0, k=0; i<ima.length; i++) if(i%mx>=x0 && i%mx<=x1) p[k++] = ima[i]-mean[i%mx];
    return p;
  }

  @Test
  public void sagittalImageLosesItsStripes() throws Exception{
    File in = new File(tmp.newFolder("data", "in"), "sag.tif");
    FloatProcessor fp = new FloatProcessor(200, 120, sagittal(true));
    // Saved at 8 bits without scaling.
    new FileSaver(new ImagePlus("sag", fp.convertToByteProcessor(false))).saveAsTiff(in.getPath());
    // The input spread is measured on the values read back from the saved file, which are the
    // values the program sees.
    float[] input = (float[])xImageVolIO.readImaF(in.getPath())[0];
    String out = tmp.getRoot()+"/out";
    // Output goes into the folder out; the wall value 220 lies inside the -tc range 180 to 255.
    xznCapillary.main(new String[] {"-i", in.getPath(), "-o", out, "-tc", "180", "255", "-n", "-wd", "0:3"});
    // written under the file name alone
    ImagePlus result = IJ.openImage(out+"/sag.tif");
    assertEquals(200, result.getWidth());
    float[] output = (float[])result.getProcessor().convertToFloat().getPixels();
    double before = stripeSpread(input, 200, 60, 140), after = stripeSpread(output, 200, 60, 140);
    assertTrue(before+" -> "+after, after<before/3);
    // what varies along the rows is kept
    double[] kept = rowProfiles(output, 200, 60, 140), truth = rowProfiles(sagittal(false), 200, 60, 140);
    double e = 0, t = 0;
    // e is the squared error of the output's profiles against those of the stripe-free image, and
    // t is the energy of those profiles.
    for(int i=0; i<truth.length; i++){ e += (kept[i]-truth[i])*(kept[i]-truth[i]); t += truth[i]*truth[i]; }
    // e < t / 25 means the RMS error stays below a fifth of the true profile's RMS.
    assertTrue(e+" "+t, e<t/25);
  }

  @Test
  public void sixteenBitSagittalImageKeepsItsValues() throws Exception{
    File in = new File(tmp.newFolder("in16"), "sag16.tif");
    FloatProcessor fp = new FloatProcessor(200, 120, sagittal(true));
    fp.multiply(10);
    // Scaled to 16-bit values: background 700 and wall 2200 + 500 = 2700, the top of the -tc range
    // used below.
    fp.add(500);
    new FileSaver(new ImagePlus("sag16", fp.convertToShortProcessor(false))).saveAsTiff(in.getPath());
    String out = tmp.getRoot()+"/out16";
    xznCapillary.main(new String[] {"-i", in.getPath(), "-o", out, "-tc", "2300", "2700", "-n", "-wd", "0:3"});
    ImagePlus result = IJ.openImage(out+"/sag16.tif");
    assertEquals(16, result.getBitDepth());
    // the grey values (mean about 1180) are kept, not clamped to 255
    assertEquals(fp.getStatistics().mean, result.getStatistics().mean, 60);
  }

  @Test
  public void borderOptionTaken() throws Exception{
    File in = new File(tmp.newFolder("inb"), "sag.tif");
    new FileSaver(new ImagePlus("sag", new FloatProcessor(200, 120, sagittal(true)).convertToByteProcessor(false))).saveAsTiff(in.getPath());
    String out = tmp.getRoot()+"/outb";
    // Runs with -b 40 in place of -n; the check is only that the full 200-pixel width comes out.
    xznCapillary.main(new String[] {"-i", in.getPath(), "-o", out, "-tc", "180", "255", "-b", "40", "-wd", "0:3"});
    assertEquals(200, IJ.openImage(out+"/sag.tif").getWidth());
  }

  /**
   * A missing input file must surface from main as FileNotFoundException.
   */
  @Test(expected = java.io.FileNotFoundException.class)
  public void missingInputReported() throws Exception{
    xznCapillary.main(new String[] {"-i", tmp.getRoot()+"/nosuch.tif", "-o", tmp.getRoot()+"/outm", "-tc", "180", "255"});
  }

  // 64 x 64 x 24 volume (16 bit) of a capillary ring (radius 24..27 around the centre) with a blob
  // inside and, with rings, ring artefacts at radii 6, 11, 15 and 19
  static File volume(File folder, boolean rings){
    folder.mkdirs();
    for(int z=0; z<24; z++){
      FloatProcessor fp = new FloatProcessor(64, 64);
      for(int y=0; y<64; y++){
        for(int x=0; x<64; x++){
          // d is the distance from the centre (32, 32); pixels beyond the ring stay at 300.
          double d = Math.hypot(x-32, y-32), v = 300;
          if(d>=24 && d<27) v = 2500;
          else if(d<24){
            // A blob of height 500 centred at (26, 36) in slice 12, on an inside level of 1000.
            v = 1000+500*Math.exp(-((x-26)*(x-26)+(y-36)*(y-36)+(z-12)*(z-12))/20.0);
            // The artefacts are centred at radius 6 + 4.4r, that is 6, 10.4, 14.8 and 19.2, adding
            // +200 and -200 in turn.
            for(int r=0; rings && r<4; r++) v += ((r%2==0)?200:-200)*Math.exp(-Math.pow(d-6-4.4*r, 2)/2);
          }
          fp.setf(x, y, (float)v);
        }
      }
      // Two-digit slice names s00 to s23 sort by name in slice order.
      new FileSaver(new ImagePlus("", fp.convertToShortProcessor(false))).saveAsTiff(String.format("%s/s%02d.tif", folder, z));
    }
    return folder;
  }

  // spread of the mean radial profile (radius 3..21) about its 5-bin running mean
  static double ringSpread(float[] vol){
    double[] sum = new double[32], cnt = new double[32];
    for(int i=0; i<vol.length; i++){
      // Each voxel goes into the bin of its rounded radius in its own slice, so all 24 slices
      // share the same bins.
      int d = (int)Math.round(Math.hypot(i%64-32, i/64%64-32));
      if(d<32){ sum[d] += vol[i]; cnt[d]++; }
    }
    double s = 0;
    for(int d=3; d<=21; d++){
      double local = 0;
      // Bins d - 2 to d + 2; for d from 3 to 21 these stay within radii 1 to 23, inside the ring
      // at 24, and the 19 values average the squared deviations.
      for(int k=-2; k<=2; k++) local += sum[d+k]/cnt[d+k]/5;
      s += Math.pow(sum[d]/cnt[d]-local, 2)/19;
    }
    return Math.sqrt(s);
  }

  @Test
  public void volumeLosesItsRings() throws Exception{
    File in = volume(tmp.newFolder("slices"), true);
    String out = tmp.getRoot()+"/outslices";
    xznCapillary.main(new String[] {"-i", in.getPath(), "-o", out, "-tc", "2000", "-n", "-wd", "0:3"});
    // The result holds the width, height and depth in slots 0 to 2, the float voxels in slot 3 and
    // the bit depth in slot 7.
    Object[] result = xImageVolIO.readVol(out, 'f', false);
    assertArrayEquals(new Object[] {64, 64, 24, 16}, new Object[] {result[0], result[1], result[2], result[7]});
    float[] input = (float[])xImageVolIO.readVol(in.getPath(), 'f', false)[3];
    double before = ringSpread(input), after = ringSpread((float[])result[3]);
    // The ring spread must drop below a third, as the stripe spread does.
    assertTrue(before+" -> "+after, after<before/3);
  }

  @Test
  public void insideVolumeWritten() throws Exception{
    File in = volume(tmp.newFolder("capillary"), false);
    String out = tmp.getRoot()+"/inside";
    // The ring's 2500 is above the threshold 2000, while the inside reaches at most about 1500.
    xznCapillary.xnCapillary1(new String[] {"-i", in.getPath(), "-o", out, "-tc", "2000"});
    float[] input = (float[])xImageVolIO.readVol(in.getPath(), 'f', false)[3];
    float[] inside = (float[])xImageVolIO.readVol(out, 'f', false)[3];
    assertEquals(input.length, inside.length);
    // the inside keeps its values, the capillary and the outside become the minimum, 300
    for(int i=0; i<input.length; i++) assertEquals((Math.hypot(i%64-32, i/64%64-32)<24)?input[i]:300, inside[i], 0);
  }

  @Test
  public void insideOfLargeSliceFound() throws Exception{
    // one 2048 x 2048 slice: capillary ring (radius 900..930) around the centre, 1000 inside, 300 outside
    File folder = tmp.newFolder("large");
    FloatProcessor fp = new FloatProcessor(2048, 2048);
    for(int i=0; i<2048*2048; i++){
      double d = Math.hypot(i%2048-1024, i/2048-1024);
      // The ring is 2500, the inside 1000 and the outside 300; the threshold of 2000 falls between
      // the ring and the inside.
      fp.setf(i, (d>=900 && d<930)?2500:(d<900)?1000:300);
    }
    new FileSaver(new ImagePlus("", fp.convertToShortProcessor(false))).saveAsTiff(folder+"/s00.tif");
    String out = tmp.getRoot()+"/insidelarge";
    xznCapillary.xnCapillary1(new String[] {"-i", folder.getPath(), "-o", out, "-tc", "2000"});
    // The single output slice is named x0000.tif.
    ImagePlus inside = IJ.openImage(out+"/x0000.tif");
    assertEquals(1000, inside.getProcessor().getf(1024, 1024), 0);
    // (1024, 2000) lies at radius 976, beyond the ring, so it must read 300, as does the corner at
    // (5, 5).
    assertEquals(300, inside.getProcessor().getf(1024, 2000), 0);
    assertEquals(300, inside.getProcessor().getf(5, 5), 0);
  }
}
