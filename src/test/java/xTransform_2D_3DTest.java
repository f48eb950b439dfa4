/*
 * Tests the xTransform_2D_3D plugin under macro options and through its non-blocking dialog, and
 * the library parts behind it: the operation strings of xMatrix.calcMatOp with its inverse,
 * xPolyfit2D and xPolyfit3D interpolation, polar, spherical and resampling transforms, and range
 * parsing in xInputArgs. Each plugin run must open exactly one image titled Transformed. The
 * dialog tests run the plugin on a second thread and drive the dialog from the test thread on the
 * AWT event queue, then wait for the plugin thread to end.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;

import xjava.matrix.xMatrix;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xPolyfit3D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xInputArgs;

public class xTransform_2D_3DTest {
  /**
   * Shared options: a 40 x 30 output with its centre at (20, 15), the middle of a 40 x 30 input.
   */
  private static final String OPTS = "array=3 polynom=3 resample=[40, 30] centrum=[20.0, 15.0] ";

  /**
   * Runs the plugin and requires exactly one output image, titled Transformed.
   */
  private static ImagePlus transformed(String options, ImagePlus imp) {
    List<ImagePlus> out = PluginRunner.run("xTransform_2D_3D", options, imp);
    assertEquals(1, out.size());
    assertEquals("Transformed", out.get(0).getTitle());
    return out.get(0);
  }

  @Test
  public void pluginMovesSpotUnderMacro() {
    ImagePlus imp = IJ.createImage("spot", "8-bit black", 40, 30, 1);
    imp.getProcessor().set(10, 12, 200);
    ImagePlus out = transformed(OPTS + "type=[Translation / rotation / scaling] transform=t5,-3", imp);
    // t5,-3 moves the spot from (10,12) to (15,9).
    assertEquals(200, out.getProcessor().get(15, 9));
    assertEquals(0, out.getProcessor().get(10, 12));
    assertEquals(200, imp.getProcessor().get(10, 12));   // source unchanged
    // a selection does not crop it: the whole image is moved
    imp.setRoi(5, 5, 20, 15);
    assertEquals(200, transformed(OPTS + "type=[Translation / rotation / scaling] transform=t5,-3", imp)
      .getProcessor().get(15, 9));

    // typed matrix, inverted, on RGB: the content moves by (-5, +3), each channel kept
    ImagePlus rgb = IJ.createImage("rgb", "RGB black", 40, 30, 1);
    rgb.getProcessor().set(10, 12, 0xc86432);
    // Inverting a matrix that translates by (5,-3) moves (10,12) to (5,15); the mask drops the
    // alpha byte.
    out = transformed(OPTS + "type=[Matrix multiplication] inverse transform=[] text1=[1 0 5\n0 1 -3\n0 0 1]", rgb);
    assertEquals(0xc86432, out.getProcessor().get(5, 15) & 0xffffff);

    // volume: cylinder resampled to another slice count
    ImagePlus vol = IJ.createImage("vol", "8-bit ramp", 16, 12, 6);
    out = transformed("array=3 polynom=3 resample=[10, 36, 3] centrum=[8.0, 6.0, 3.0] "
      + "type=[Cartesian to cylindrical coordinates] transform=[] entire distance=Volumetric", vol);
    // resample=[10, 36, 3] gives width 10, height 36 and 3 slices in one channel and frame.
    assertArrayEquals(new int[] { 10, 36, 1, 3, 1 }, out.getDimensions());
    // equal slices: the resampled cylinder is the polar image of a slice
    byte[] b = (byte[])vol.getStack().getPixels(6);
    double[] slice = new double[b.length];
    for (int i = 0; i < b.length; i++) slice[i] = b[i] & 0xff;
    // Same output size, centre and polynomial settings as the plugin run, applied to the last
    // input slice.
    double[] pol = xTransformFunc.cart2pol(16, 12, 10, 36, 8, 6, slice, null, new xPolyfit2D(3, 3, false));
    for (int i = 0; i < pol.length; i++)
      assertEquals(Math.max(0, Math.min(255, pol[i])), out.getStack().getProcessor(2).getf(i), 0.5);

    // stack in slice-wise mode: each slice is moved in 2D
    ImagePlus st = IJ.createImage("in", "8-bit black", 24, 20, 3);
    // Slice z holds its spot at (5+z, 8); t4,2 moves it to (9+z, 10).
    for (int z = 1; z <= 3; z++) st.getStack().getProcessor(z).set(5 + z, 8, 200);
    out = transformed("array=3 polynom=3 resample=[24, 20, 3] centrum=[12.0, 10.0, 1.5] "
      + "type=[Translation / rotation / scaling] transform=t4,2 entire distance=Slice-wise", st);
    assertEquals(3, out.getStackSize());
    for (int z = 1; z <= 3; z++) assertEquals(200, out.getStack().getProcessor(z).get(9 + z, 10));

    // a hyperstack, 2 channels and 3 slices, at its default size: all its planes, in its layout
    ImagePlus hs = IJ.createHyperStack("hs", 24, 20, 2, 3, 1, 8);
    for (int z = 1; z <= 6; z++) hs.getStack().getProcessor(z).set(5 + z, 8, 200);
    // Slice-wise takes a 2D translation, volumetric a 3D one with 0 in z; both must keep the
    // layout and move every plane.
    for (String[] mode : new String[][] { { "Slice-wise", "t4,2" }, { "Volumetric", "t4,2,0" } }) {
      out = transformed("array=3 polynom=3 type=[Translation / rotation / scaling] transform=" + mode[1]
        + " entire distance=" + mode[0], hs);
      assertArrayEquals(new int[] { 24, 20, 2, 3, 1 }, out.getDimensions());
      for (int z = 1; z <= 6; z++) assertEquals(200, out.getStack().getProcessor(z).get(9 + z, 10));
    }
  }

  // the non-blocking dialog as its user works it: edits (a text set fires its event as typing
  // does), another image made current while it is open, then OK
  private static ImagePlus byDialog(ImagePlus imp, Consumer<GenericDialog> edit) throws Exception {
    Interpreter.batchMode = true;
    // Clears earlier batch-mode images so that the output is the only one left at the end.
    for (int id : Interpreter.getBatchModeImageIDs())
      Interpreter.removeBatchModeImage(WindowManager.getImage(id));
    // The plugin waits on its dialog, so it runs on its own thread while this one works the
    // dialog.
    Thread run = new Thread(() -> IJ.runPlugIn(imp, "xTransform_2D_3D", ""));
    run.start();
    GenericDialog gd0;
    while ((gd0 = GenericDialog.getInstance()) == null || !gd0.isVisible()) Thread.sleep(10);
    GenericDialog gd = gd0;
    EventQueue.invokeAndWait(() -> edit.accept(gd));
    // The event queue is first in, first out, so this empty task returns only after the events
    // queued by the edits have run.
    EventQueue.invokeAndWait(() -> { });   // the events of the edits
    // Makes another image current for the plugin thread while the dialog is open; the assertions
    // then show the plugin still transforms its own image.
    WindowManager.setTempCurrentImage(run, IJ.createImage("other", "8-bit white", 20, 20, 1));
    EventQueue.invokeAndWait(() ->
      gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK")));
    // Waits up to 20 s for the plugin thread; the test itself times out at 60 s.
    run.join(20000);
    assertEquals(1, Interpreter.getBatchModeImageIDs().length);
    return WindowManager.getImage(Interpreter.getBatchModeImageIDs()[0]);
  }

  private static void chooseType(GenericDialog gd, int index) {
    // The first choice is the transform type; Choice.select fires no ItemEvent, so the listener is
    // called by hand.
    Choice type = (Choice)gd.getChoices().get(0);
    type.select(index);
    gd.itemStateChanged(new ItemEvent(type, ItemEvent.ITEM_STATE_CHANGED, type.getSelectedItem(), ItemEvent.SELECTED));
  }

  @Test(timeout = 60000)
  public void dialogOkTransformsItsImageAsShown() throws Exception {
    ImagePlus imp = IJ.createImage("spot", "8-bit black", 30, 30, 1);
    imp.getProcessor().set(10, 12, 200);
    // a translation string, then a typed matrix; OK with the first type chosen again and its
    // string left as it was does the translation
    ImagePlus a = IJ.createImage("a", "8-bit black", 40, 30, 1);
    // These runs leave the translation string and then a typed matrix as the remembered entries
    // the dialog opens with.
    transformed(OPTS + "type=[Translation / rotation / scaling] transform=t5,-3", a);
    transformed(OPTS + "type=[Matrix multiplication] text1=[1 0 0\n0 1 7\n0 0 1]", a);
    ImagePlus out = byDialog(imp, gd -> chooseType(gd, 0));
    // Choosing the first type again uses the kept string t5,-3: (10,12) goes to (15,9).
    assertEquals(200, out.getProcessor().get(15, 9));
    // a typed matrix stays as typed when the centre is edited after it
    out = byDialog(imp, gd -> {
      chooseType(gd, 1);
      gd.getTextArea1().setText("1 0 5\n0 1 -3\n0 0 1");
      ((TextField)gd.getStringFields().get(1)).setText("14.0, 15.0");
    });
    // The typed matrix still translates by (5,-3) after the centre field is changed.
    assertEquals(200, out.getProcessor().get(15, 9));
  }

  /**
   * Applies an affine matrix: the first n columns are the linear part, column n the translation,
   * so q = A p + t.
   */
  private static double[] apply(xMatrix m, double... p) {
    double[] q = new double[p.length];
    for (int i = 0; i < p.length; i++) {
      q[i] = m.get(i, p.length);
      for (int k = 0; k < p.length; k++) q[i] += m.get(i, k) * p[k];
    }
    return q;
  }

  @Test
  public void calcMatOpOrderPivotInverse() {
    double[] c = { 10, 10 };
    // order: translate then rotate, or rotate then translate (relative to the centre)
    assertArrayEquals(new double[] { 0, 10 }, apply(xMatrix.calcMatOp("t10,0r90", c, false, false), 0, 0), 1e-9);
    assertArrayEquals(new double[] { 10, 0 }, apply(xMatrix.calcMatOp("r90t10,0", c, false, false), 0, 0), 1e-9);
    // (14, 10) turned by 90 degrees about p = (12, 10) lands on (12, 12)
    assertArrayEquals(new double[] { 2, 2 }, apply(xMatrix.calcMatOp("p12,10r90", c, false, false), 4, 0), 1e-9);
    // With the last flag set the angle is read in radians: pi/2 turns (1,0) to (0,1).
    assertArrayEquals(new double[] { 0, 1 },
      apply(xMatrix.calcMatOp("r" + Math.PI / 2, c, false, true), 1, 0), 1e-9);
    // 3D: angles about x, y, z; scaling about p
    double[] c3 = { 0, 0, 0 };
    // About x, (0,1,0) turns to (0,0,1); about y, (1,0,0) turns to (0,0,-1).
    assertArrayEquals(new double[] { 0, 0, 1 }, apply(xMatrix.calcMatOp("r90,0,0", c3, false, false), 0, 1, 0), 1e-9);
    assertArrayEquals(new double[] { 0, 0, -1 }, apply(xMatrix.calcMatOp("r0,90,0", c3, false, false), 1, 0, 0), 1e-9);
    // Scaling x by 2 about (1,1,1): (2,1,1) is 1 from p in x, becomes 2, giving (3,1,1).
    assertArrayEquals(new double[] { 3, 1, 1 },
      apply(xMatrix.calcMatOp("p1,1,1s2,1,1", c3, false, false), 2, 1, 1), 1e-9);
    String ops = "s0.5,0.8,1.5p0,0,0r-10,20,30t11,-22,33";
    xMatrix m = xMatrix.calcMatOp(ops, new double[] { 3, 4, 5 }, false, false);
    // The third argument set gives the inverse, so the round trip returns (7,-2,9).
    double[] back = apply(xMatrix.calcMatOp(ops, new double[] { 3, 4, 5 }, true, false), apply(m, 7, -2, 9));
    assertArrayEquals(new double[] { 7, -2, 9 }, back, 1e-9);
    // An empty operation string gives null.
    assertNull(xMatrix.calcMatOp("", c, false, false));
    try {
      // The determinant 1*4 - 2*2 is 0, so inversion must throw.
      new xMatrix(2, 2, new double[] { 1, 2, 2, 4 }).inv();
      fail("singular");
    } catch (ArithmeticException expected) { }
  }

  @Test
  public void fitReproducesPixelsAndPlanes() {
    int nx = 7, ny = 5, nz = 4;
    double[] d = new double[nx * ny * nz], plane = new double[d.length];
    for (int i = 0; i < d.length; i++) {
      // i*37 mod 11 gives irregular values 0..10, so exact reproduction at pixels is a real check.
      d[i] = (i * 37) % 11;
      plane[i] = 2 * (i % nx) - 3 * (i / nx % ny) + 0.5 * (i / (nx * ny)) + 1;
    }
    // the first slice as a 2D image
    double[] d2 = java.util.Arrays.copyOf(d, nx * ny), plane2d = java.util.Arrays.copyOf(plane, nx * ny);
    xPolyfit2D pf = new xPolyfit2D(3, 3, false);
    xPolyfit3D pf3 = new xPolyfit3D(3, 3, false);
    for (int i = 0; i < d.length; i++) {
      int x = i % nx, y = i / nx % ny, z = i / (nx * ny);
      // At integer pixel positions both interpolators must return the stored value.
      if (z == 0) assertEquals(d[i], pf.funcVal(d2, nx, x, y), 1e-9);
      assertEquals(d[i], pf3.funcVal(d, nx, ny, x, y, z), 1e-9);
    }
    // least squares (4 points, degree 1, mixed terms left out) through a plane, also at the border
    xPolyfit2D plane2 = new xPolyfit2D(4, 2, true);
    xPolyfit3D plane3 = new xPolyfit3D(4, 2, true);
    // The last point, x = 6 = nx-1 with y and z 0, lies on the border.
    double[][] at = { { 2.3, 1.6, 1.5 }, { 0.2, 3.9, 2.8 }, { 6, 0, 0 } };
    for (double[] p : at) {
      assertEquals(2 * p[0] - 3 * p[1] + 1, plane2.funcVal(plane2d, nx, p[0], p[1]), 1e-9);
      assertEquals(2 * p[0] - 3 * p[1] + 0.5 * p[2] + 1, plane3.funcVal(plane, nx, ny, p[0], p[1], p[2]), 1e-9);
    }
  }

  /**
   * Gaussian spot, peak 100 at the origin, exp(-r^2/30).
   */
  private static double spot(double... d) {
    double s = 0;
    for (double v : d) s += v * v;
    return 100 * Math.exp(-s / 30);
  }

  @Test
  public void polarSphericalRoundTripAndResample() {
    int nx = 40, ny = 30, nz = 20;
    double cx = 20, cy = 15, cz = 10;
    double[] img = new double[nx * ny], vol = new double[nx * ny * nz];
    for (int i = 0; i < vol.length; i++) {
      int x = i % nx, y = i / nx % ny, z = i / (nx * ny);
      // Pixel centres are at x+0.5; the spot sits at (28,10,8), away from the transform centre
      // (20,15,10).
      if (z == 0) img[i] = spot(x + 0.5 - 28, y + 0.5 - 10);
      vol[i] = spot(x + 0.5 - 28, y + 0.5 - 10, z + 0.5 - 8);
    }
    xPolyfit2D pf = new xPolyfit2D(3, 3, false);
    xPolyfit3D pf3 = new xPolyfit3D(3, 3, false);
    double[] pol = xTransformFunc.cart2pol(nx, ny, 60, 180, cx, cy, img, null, pf);
    double[] img2 = xTransformFunc.pol2cart(60, 180, nx, ny, cx, cy, pol, null, pf);
    double[] sph = xTransformFunc.cart2spher(nx, ny, nz, 60, 120, 91, cx, cy, cz, vol, null, pf3);
    double[] vol2 = xTransformFunc.spher2cart(60, 120, 91, nx, ny, nz, cx, cy, cz, sph, null, pf3);
    // A 2-pixel border is skipped; tolerance 1 is 1% of the peak.
    for (int z = 2; z < nz - 2; z++)
      for (int y = 2; y < ny - 2; y++)
        for (int x = 2; x < nx - 2; x++) {
          int i = x + (y + z * ny) * nx;
          if (z == 2) assertEquals(img[x + y * nx], img2[x + y * nx], 1);
          assertEquals(vol[i], vol2[i], 1);
        }
    // a linear ramp stays linear, new pixel i at source position (i + 0.5) * 10 / 25 - 0.5
    double[] ramp = new double[10 * 3];
    for (int i = 0; i < ramp.length; i++) ramp[i] = 4 * (i % 10) + 7;
    double[] r = xTransformFunc.resample(10, 3, ramp, 25, 2, pf);
    // The ramp depends only on x and x scales by 10/25 = 0.4: i=0 reads source -0.3, 4*(-0.3)+7 =
    // 5.8; i=24 reads 9.3, giving 44.2.
    for (int i = 0; i < r.length; i++) assertEquals(4 * ((i % 25 + 0.5) * 0.4 - 0.5) + 7, r[i], 1e-9);
  }

  @Test
  public void parseRanges() throws Exception {
    // a:b lists a to b inclusive.
    assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, xInputArgs.parseNvariablesInt("0:9"));
    // start:step:end: 5:3:14 gives 5, 8, 11, 14 and 1:2:4 gives 1, 3; parts join in order.
    assertArrayEquals(new int[] { 5, 8, 11, 14, 1, 3, 10 }, xInputArgs.parseNvariablesInt("5:3:14,1:2:4,10"));
    // Commas and spaces both separate; leading blanks are ignored.
    assertArrayEquals(new int[] { 512, 256, 5 }, xInputArgs.parseNvariablesInt(" 512, 256 5"));
    assertArrayEquals(new double[] { 256, 128.5 }, xInputArgs.parseNvariables("256.0, 128.5"), 0);
    // 0:0.1:0.3 yields 4 values, its end included despite the decimal step.
    assertEquals(4, xInputArgs.parseNvariables("0:0.1:0.3").length);
    try {
      // A part that is not a number throws NumberFormatException.
      xInputArgs.parseNvariablesInt("1,a");
      fail("no number");
    } catch (NumberFormatException expected) { }
  }
}
