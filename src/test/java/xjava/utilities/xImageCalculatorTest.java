/*
 * Runs the image calculator's main on small TIFFs written into a temporary folder, then reads the
 * results back with ImageJ and checks bit depth, file names and pixel values. ramp writes a 4 x 3
 * image of known pixel values at 8, 16 or 32 bits, and save places any processor under a path in
 * the folder, making parent folders. Expressions name the inputs i0, i1 and so on. Separate tests
 * cover xArgs.getArgs and the xImageVolIO readers, whose results carry pixels, dimensions, and
 * then bits and bands.
 */
package xjava.utilities;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.file.xImageVolIO;

public class xImageCalculatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // 4 x 3 image whose pixel k holds start + step * k
  private String ramp(String path, int bits, float start, float step) {
    FloatProcessor fp = new FloatProcessor(4, 3);
    // Pixels run row by row, so pixel 5 is at column 1, row 1.
    for (int k = 0; k < 12; k++) fp.setf(k, start + step * k);
    // Converted without scaling, so the ramp values are stored as they are while they fit the
    // type.
    ImageProcessor ip = bits == 8 ? fp.convertToByteProcessor(false)
      : bits == 16 ? fp.convertToShortProcessor(false) : fp;
    return save(path, ip);
  }

  private String save(String path, ImageProcessor ip) {
    File f = new File(tmp.getRoot(), path);
    // Needed for nested names such as "va/s0.tif".
    f.getParentFile().mkdirs();
    new FileSaver(new ImagePlus("t", ip)).saveAsTiff(f.getPath());
    return f.getPath();
  }

  /**
   * Only builds a path inside the temporary folder; nothing is written.
   */
  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  @Test
  public void meanOfTwoImagesIntoFloatFile() {
    // a holds 0, 10, ..., 110 and b holds 5, 6, ..., 16.
    String a = ramp("a.tif", 8, 0, 10), b = ramp("b.tif", 8, 5, 1);
    String out = path("out.tif");
    xImageCalculator.main(new String[] { "-i", a, b, "-c", "(i0 + i1) / 2", "-b", "2",
      "-o", out });
    ImagePlus imp = IJ.openImage(out);
    assertEquals(32, imp.getBitDepth());
    for (int k = 0; k < 12; k++)
      assertEquals((10 * k + 5 + k) / 2., imp.getProcessor().getf(k), 1e-6);
  }

  @Test
  public void volumesInFolderOfSlicesOut() {
    for (int z = 0; z < 3; z++) {
      // Folder va holds 8-bit slices with slice z at 10z + k; folder vb holds 16-bit slices that
      // are all 1000.
      ramp("va/s" + z + ".tif", 8, 10 * z, 1);
      ramp("vb/t" + z + ".tif", 16, 1000, 0);
    }
    String out = path("vout");
    xImageCalculator.main(new String[] { "-i", path("va"), path("vb"), "-c", "i0 + i1 + z",
      "-b", "1", "-o", out, "-p", "v" });
    String[] files = new File(out).list();
    java.util.Arrays.sort(files);
    // The -p value becomes the prefix of each output slice, followed by a four-digit slice number.
    assertArrayEquals(new String[] { "v0000.tif", "v0001.tif", "v0002.tif" }, files);
    ImagePlus last = IJ.openImage(new File(out, "v0002.tif").getPath());
    assertEquals(16, last.getBitDepth());
    // Pixel 5 of slice 2 is 20 + 5 from va, plus 1000 from vb, plus z = 2, giving 1027; it is
    // written at 16 bits.
    assertEquals(20 + 5 + 1000 + 2, last.getProcessor().getf(5), 0);
    // -z: the folder's slices become single images i0, i1, i2
    String single = path("single.tif");
    xImageCalculator.main(new String[] { "-z", "-i", path("va"), "-c", "i2 - i1", "-o",
      single });
    // With -z, i2 - i1 is (20 + k) - (10 + k) = 10 for every pixel.
    assertEquals(10, IJ.openImage(single).getProcessor().getf(0), 0);
  }

  @Test
  public void rgbPerChannelAndAsColourValue() {
    ColorProcessor cp = new ColorProcessor(4, 3);
    cp.setColor(new java.awt.Color(200, 40, 10));
    // Every pixel is set to red 200, green 40 and blue 10.
    cp.fill();
    String rgb = save("rgb.tif", cp), gray = ramp("g.tif", 8, 0, 1);
    String out = path("rgb4.tif");
    xImageCalculator.main(new String[] { "-i", rgb, gray, "-c", "i0 / 2 + i1", "-b", "4",
      "-o", out });
    ImagePlus imp = IJ.openImage(out);
    assertEquals(24, imp.getBitDepth());
    int[] c = imp.getProcessor().getPixel(3, 2, null); // gray value 11
    // Each channel is worked separately: 200 / 2 + 11 = 111, 40 / 2 + 11 = 31, and 10 / 2 + 11 =
    // 16.
    assertArrayEquals(new int[] { 111, 31, 16 }, c);
    // gray output modes take the brightness of a colour pixel
    xImageCalculator.main(new String[] { "-i", rgb, "-c", "i0", "-o", out });
    // 200 is the largest of the pixel's three channels.
    assertEquals(200, IJ.openImage(out).getProcessor().getf(0), 0);
  }

  @Test
  public void snippetGetsColourImageAsIntArray() {
    ColorProcessor cp = new ColorProcessor(4, 3);
    cp.set(0x102030);
    String rgb = save("rgb.tif", cp), out = path("full.tif");
    // In this form the expression is Java code that receives i0 as packed RGB ints. XOR with
    // 0xffffff flips each 8-bit channel, so 0x102030 becomes 0xefdfcf.
    xImageCalculator.main(new String[] { "-i", rgb, "-c", "int[] out = new int[i0.length]; "
      + "for (int k = 0; k < out.length; k++) out[k] = i0[k] ^ 0xffffff; "
      + "return new Object[] { m0, out };", "-b", "3", "-o", out });
    // The mask drops the top byte, so only the three colour channels are compared.
    assertEquals(0xefdfcf, IJ.openImage(out).getProcessor().get(11) & 0xffffff);
  }

  @Test
  public void argumentParsing() {
    // Values come back in the order the options were put. Here -n takes -7 as its value rather
    // than as an option, -f is a flag with no value, -sc reads two ints, -x reads a list, and -a
    // is not given.
    Object[] v = xArgs.getArgs(new String[] { "-s", "text", "-n", "-7", "-sc", "-5", "3",
      "-f", "-x", "1e2" }, "p", "d", new xArgs()
      .put("-s  <text>", 's', "s")
      .put("-n  <n>", 'i', "n")
      .put("-sc  <x y>", 'i', "sc", 0)
      .put("-f", 'b', "f")
      .put("-a  <a b>", 'd', "a", 0)
      .put("-x  <x...>", 'd', "x", 0));
    assertEquals("text", v[0]);
    assertEquals(Integer.valueOf(-7), v[1]);
    assertArrayEquals(new int[] { -5, 3 }, (int[])v[2]);
    assertEquals(Boolean.TRUE, v[3]);
    // An option missing from the command line yields null.
    assertNull(v[4]);
    assertArrayEquals(new double[] { 100 }, (double[])v[5], 0);
  }

  @Test
  public void readImagesAndVolumesWithBitsAndBands() {
    // r8 is 3, 5, 7, ..., so pixel 3 is 9; in r32, pixel 3 is -1.5 + 3 x 0.25 = -0.75.
    Object[] r8 = xImageVolIO.readImaX(ramp("r8.tif", 8, 3, 2));
    Object[] r16 = xImageVolIO.readImaX(save("r16.tif", new ShortProcessor(4, 3)));
    Object[] r32 = xImageVolIO.readImaX(ramp("r32.tif", 32, -1.5f, 0.25f));
    ColorProcessor cp = new ColorProcessor(4, 3);
    cp.set(0x102030);
    Object[] rgb = xImageVolIO.readImaX(save("c.tif", cp));
    assertEquals(9f, ((float[])r8[0])[3], 0);
    assertEquals(-0.75f, ((float[])r32[0])[3], 0);
    // Grey images come back as float arrays and RGB images as packed int arrays, masked here to
    // the colour bytes.
    assertEquals(0x102030, ((int[])rgb[0])[11] & 0xffffff);
    assertArrayEquals(new int[] { 4, 3 }, (int[])rgb[1]);
    assertArrayEquals(new int[] { 8, 1 }, (int[])r8[2]);
    assertArrayEquals(new int[] { 16, 1 }, (int[])r16[2]);
    assertArrayEquals(new int[] { 32, 1 }, (int[])r32[2]);
    assertArrayEquals(new int[] { 8, 3 }, (int[])rgb[2]);
    // slices sorted by name; other files in the folder are left out
    ramp("vol/b.tif", 16, 2, 0);
    ramp("vol/a.tif", 16, 1, 0);
    IJ.saveString("no image", path("vol/notes.txt"));
    Object[] vol = xImageVolIO.readVolX(path("vol"));
    assertArrayEquals(new int[] { 4, 3, 2 }, (int[])vol[1]);
    assertArrayEquals(new int[] { 16, 1 }, (int[])vol[2]);
    // Index 11 is the last pixel of slice a (value 1) and index 12 the first pixel of slice b
    // (value 2).
    assertEquals(1f, ((float[])vol[0])[11], 0);
    assertEquals(2f, ((float[])vol[0])[12], 0);
    save("cvol/a.tif", cp);
    Object[] cvol = xImageVolIO.readVolX(path("cvol"));
    assertArrayEquals(new int[] { 8, 3 }, (int[])cvol[2]);
    // One 4 x 3 RGB slice gives 12 packed ints, one per pixel rather than one per channel.
    assertEquals(12, ((int[])cvol[0]).length);
  }

  @Test
  public void outputIntoFolderAndNoneOnFailedOperation() {
    String a = ramp("a.tif", 8, 0, 1);
    File folder = tmp.getRoot();
    // When -o names a folder, the output goes into it as xImageCalculator.tif.
    xImageCalculator.main(new String[] { "-i", a, "-c", "255 - i0", "-o", folder.getPath() });
    ImagePlus imp = IJ.openImage(new File(folder, "xImageCalculator.tif").getPath());
    assertEquals(8, imp.getBitDepth());
    // Without -b the 8-bit input gives 8-bit output; pixel 1 is 255 - 1 = 254.
    assertEquals(254, imp.getProcessor().getf(1), 0);
    xImageCalculator.main(new String[] { "-i", a, "-c", "i0 +* 1", "-o", path("bad.tif") });
    // An expression that cannot be parsed leaves no output file behind.
    assertFalse(new File(path("bad.tif")).exists());
    // an error while computing the pixels (integer division by x = 0) writes nothing either
    xImageCalculator.main(new String[] { "-i", a, "-c", "100 / x // i0", "-o", path("bad.tif") });
    assertFalse(new File(path("bad.tif")).exists());
  }
}
