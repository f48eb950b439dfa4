import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

public class xCanny_EdgeTest {

  private static ImagePlus find(List<ImagePlus> images, String title) {
    for (ImagePlus imp : images) if (imp.getTitle().equals(title)) return imp;
    return null;
  }

  // an image of the given type, black with a square of value v at 10..29
  private static ImagePlus square(String type, double v) {
    ImagePlus imp = IJ.createImage("src", type + " black", 40, 40, 1);
    imp.getProcessor().setValue(v);
    imp.getProcessor().fillRect(10, 10, 20, 20);
    return imp;
  }

  @Test
  public void squareGivesItsOutline() {
    ImagePlus imp = square("8-bit", 200);
    Object before = imp.getProcessor().getPixelsCopy();
    // Low and high threshold fractions, plus all four output switches.
    List<ImagePlus> out = PluginRunner.run("xCanny_Edge",
        "non-maxima connect low=0.2 high=0.6 magnitude angle connlow connhigh", imp);
    // Magnitudes, phi and the two threshold images.
    assertEquals(4, out.size());
    assertNotNull(find(out, "Canny phi"));
    assertNotNull(find(out, "Canny low threshold"));
    assertNotNull(find(out, "Canny high threshold"));
    ImageProcessor mag = find(out, "Canny magnitudes").getProcessor();
    // the 8-bit magnitudes are stretched to 255 at most, high on the outline, flat parts stay 0
    for (int y = 12; y < 28; ++y) {
      // The outline lies between pixels 9 and 10 (and between 29 and 30), so either side may carry
      // the peak.
      assertTrue(Math.max(mag.get(9, y), mag.get(10, y)) > 200);
      assertTrue(Math.max(mag.get(29, y), mag.get(30, y)) > 200);
      assertTrue(Math.max(mag.get(y, 9), mag.get(y, 10)) > 200);
    }
    // The square's centre and the black background have no gradient.
    assertEquals(0, mag.get(20, 20));
    assertEquals(0, mag.get(2, 2));
    assertEquals(0, mag.get(37, 20));
    // The source pixels are left as they were.
    assertArrayEquals((byte[]) before, (byte[]) imp.getProcessor().getPixels());
    // with ColorAngle checked too, the gray angles are produced
    out = PluginRunner.run("xCanny_Edge", "magnitude angle colorangle", square("8-bit", 200));
    assertNotNull(find(out, "Canny magnitudes"));
    assertEquals(ImagePlus.GRAY8, find(out, "Canny phi").getType());
  }

  @Test
  public void nonNumericEntryGivesNoImage() {
    // a NaN scaling factor, kept for later runs, acts as the default -1
    List<ImagePlus> out = PluginRunner.run("xCanny_Edge", "scaling=abc magnitude",
                                           square("8-bit", 200));
    assertEquals(0, out.size());
  }

  @Test
  public void rgbChannelsAreFilteredApart() {
    ImagePlus imp = IJ.createImage("src", "RGB black", 40, 40, 1);
    imp.getProcessor().setColor(new java.awt.Color(200, 0, 0));
    // The red square covers 5..14 and the green one 22..33, with far lower contrast.
    imp.getProcessor().fillRect(5, 5, 10, 10);
    imp.getProcessor().setColor(new java.awt.Color(0, 60, 0));
    imp.getProcessor().fillRect(22, 22, 12, 12);
    List<ImagePlus> out = PluginRunner.run("xCanny_Edge", "non-maxima magnitude angle", imp);
    ImagePlus mag = find(out, "Canny magnitudes");
    assertEquals(ImagePlus.COLOR_RGB, mag.getType());
    // One pixel left of each square, on a row of its outline.
    int[] redEdge = mag.getProcessor().getPixel(4, 10, null);
    int[] greenEdge = mag.getProcessor().getPixel(21, 28, null);
    // each channel reaches 255 on its own square's outline, whatever its contrast
    assertEquals(255, Math.max(redEdge[0], mag.getProcessor().getPixel(5, 10, null)[0]));
    assertEquals(0, redEdge[1]);
    assertEquals(255, Math.max(greenEdge[1], mag.getProcessor().getPixel(22, 28, null)[1]));
    assertEquals(0, greenEdge[0]);
    // Inside the green square, flat in all three channels.
    assertEquals(0, mag.getProcessor().get(28, 28) & 0xffffff);
    // phi 0 on the red square's left edge, pi (127 or 128) on its right edge
    ImageProcessor phi = find(out, "Canny phi").getProcessor();
    assertEquals(0, phi.getPixel(4, 10, null)[0]);
    assertEquals(127.5, phi.getPixel(15, 10, null)[0], 0.5);
  }

  @Test
  public void volumetricDiffersFromSliceWise() {
    ImagePlus imp = IJ.createImage("stack", "32-bit black", 20, 20, 7);
    for (int z = 3; z <= 5; ++z) {
      imp.getStack().getProcessor(z).setValue(100);
      imp.getStack().getProcessor(z).fillRect(5, 5, 10, 10);
    }
    List<ImagePlus> slices = PluginRunner.run("xCanny_Edge",
        "magnitude angle entire canny=Slice-wise", imp);
    // Only the volumetric run gives a theta image.
    assertNull(find(slices, "Canny theta"));
    ImagePlus magS = find(slices, "Canny magnitudes");
    assertEquals(7, magS.getStackSize());
    List<ImagePlus> volume = PluginRunner.run("xCanny_Edge",
        "magnitude angle entire canny=Volumetric", imp);
    ImagePlus magV = find(volume, "Canny magnitudes");
    ImagePlus theta = find(volume, "Canny theta");
    assertEquals(7, magV.getStackSize());
    assertEquals(7, theta.getStackSize());
    // above the cube slice-wise sees nothing, volumetric sees the gradient in z
    assertEquals(0, magS.getStack().getProcessor(2).getf(10, 10), 0);
    assertTrue(magV.getStack().getProcessor(2).getf(10, 10) > 10);
    // theta 0 (pointing into the cube, +z) above it, pi (255) below it
    assertEquals(0, theta.getStack().getProcessor(2).getf(10, 10), 1e-9);
    assertEquals(255, theta.getStack().getProcessor(6).getf(10, 10), 1e-9);
  }

  @Test
  public void indexedColorImageGivesGrayOutline() {
    ImagePlus imp = IJ.createImage("src", "RGB black", 40, 40, 1);
    imp.getProcessor().setColor(new java.awt.Color(200, 50, 10));
    imp.getProcessor().fillRect(10, 10, 20, 20);
    new ImageConverter(imp).convertRGBtoIndexedColor(256);
    assertEquals(ImagePlus.COLOR_256, imp.getType());
    ImagePlus mag = find(PluginRunner.run("xCanny_Edge", "non-maxima magnitude", imp),
                         "Canny magnitudes");
    // the indices are filtered as 8-bit gray values and stretched to 255
    assertEquals(ImagePlus.GRAY8, mag.getType());
    assertEquals(255, mag.getProcessor().getStatistics().max, 0);
    assertTrue(Math.max(mag.getProcessor().get(9, 20), mag.getProcessor().get(10, 20)) > 200);
    assertEquals(0, mag.getProcessor().get(20, 20));
  }

  @Test
  public void selectionKeepsWholeImage() {
    // a two-slice stack, so that leaving out "entire" turns stack processing off
    ImagePlus imp = IJ.createImage("src", "8-bit black", 40, 40, 2);
    imp.getProcessor().setValue(200);
    imp.getProcessor().fillRect(10, 10, 20, 20);
    // The selection covers 5..24 and holds only the square's left edge.
    imp.setRoi(5, 5, 20, 20);
    ImagePlus mag = find(PluginRunner.run("xCanny_Edge", "magnitude", imp), "Canny magnitudes");
    assertEquals(40, mag.getWidth());
    // The right edge at 29 lies outside the selection and is still found.
    assertTrue(mag.getProcessor().get(29, 20) > 100);
  }

  @Test
  public void hyperstackKeepsAllPlanesAndLayout() {
    // 2 channels x 3 slices: 6 planes, each with the square
    ImagePlus imp = IJ.createImage("hs", "8-bit color-mode", 20, 20, 2, 3, 1);
    for (int n = 1; n <= 6; ++n) {
      ImageProcessor ip = imp.getStack().getProcessor(n);
      ip.setValue(100);
      ip.fillRect(5, 5, 10, 10);
    }
    ImagePlus magS = find(PluginRunner.run("xCanny_Edge", "magnitude entire canny=Slice-wise",
                                           imp), "Canny magnitudes");
    assertArrayEquals(new int[] {20, 20, 2, 3, 1}, magS.getDimensions());
    // Just left of the square, in the last plane.
    assertTrue(magS.getStack().getProcessor(6).get(4, 10) > 100);
    ImagePlus magV = find(PluginRunner.run("xCanny_Edge", "magnitude entire canny=Volumetric",
                                           imp), "Canny magnitudes");
    assertEquals(6, magV.getStackSize());
  }

  @Test
  public void filtersTheImageItWasStartedOn() {
    ImagePlus imp = square("8-bit", 200);
    ImagePlus other = IJ.createImage("other", "8-bit black", 40, 40, 1);
    // as ImageJ does: setup on the image, then run on its processor, while meanwhile another
    // window has been brought to the front
    Interpreter.batchMode = true;
    Thread thread = Thread.currentThread();
    String name = thread.getName();
    thread.setName("Run$_test");
    xCanny_Edge filter = new xCanny_Edge();
    try {
      Macro.setOptions("magnitude");
      WindowManager.setTempCurrentImage(imp);
      // setup reads the options now, while the thread carries the Run$_ name.
      filter.setup("", imp);
    } finally {
      Macro.setOptions(null);
      thread.setName(name);
    }
    // This image is black, so a run on it would find no edge at all.
    WindowManager.setTempCurrentImage(other);
    filter.run(imp.getProcessor());
    WindowManager.setTempCurrentImage(null);
    // The output is the last image put into batch mode.
    ImagePlus mag = Interpreter.getLastBatchModeImage();
    assertEquals("Canny magnitudes", mag.getTitle());
    assertTrue(Math.max(mag.getProcessor().get(9, 20), mag.getProcessor().get(10, 20)) > 200);
  }
}
