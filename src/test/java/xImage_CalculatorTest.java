/*
 * Runs the xImage_Calculator plugin through PluginRunner with macro options: text1 holds an
 * expression in i0, i1 and z, or a Java snippet, and format picks the output type. The tests check
 * output type, size and pixel values for two inputs, inputs of different sizes, RGB inputs, stacks
 * and hyperstacks, and that a snippet that fails to compile opens no image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.List;

import org.junit.Test;

public class xImage_CalculatorTest {

  /**
   * A ByteProcessor image of the given size with every pixel set to value.
   */
  private static ImagePlus gray(String title, int width, int height, int value) {
    ImageProcessor ip = new ByteProcessor(width, height);
    ip.setValue(value);
    ip.fill();
    return new ImagePlus(title, ip);
  }

  /**
   * Each run here must open exactly one image, which is returned.
   */
  private static ImagePlus single(List<ImagePlus> opened) {
    assertEquals(1, opened.size());
    return opened.get(0);
  }

  @Test
  public void meanOfTwoImages() {
    ImagePlus a = gray("a", 4, 3, 0);
    a.getProcessor().putPixel(1, 2, 200);
    ImagePlus b = gray("b", 4, 3, 100);
    ImagePlus out = single(PluginRunner.run("xImage_Calculator",
        "text1=[(i0 + i1) / 2] format=[byte gray]", a, b));
    assertEquals(ImagePlus.GRAY8, out.getType());
    // (200 + 100) / 2 = 150 where a was set, (0 + 100) / 2 = 50 elsewhere.
    assertEquals(150, out.getProcessor().getPixel(1, 2));
    assertEquals(50, out.getProcessor().getPixel(0, 0));
  }

  @Test
  public void sizesAndColorInputs() {
    // output size is the per-axis largest; outside a smaller image the value is 0
    ImageProcessor out = single(PluginRunner.run("xImage_Calculator",
        "text1=[i0 + i1] format=[float gray]", gray("wide", 6, 2, 10), gray("tall", 3, 5, 50)))
        .getProcessor();
    // 6 x 2 and 3 x 5 give 6 x 5. (0,0) lies in both, 10 + 50 = 60; (5,0) only in wide, 10; (0,4)
    // only in tall, 50; (5,4) in neither, 0.
    assertEquals(6, out.getWidth());
    assertEquals(5, out.getHeight());
    assertEquals(60f, out.getf(0, 0), 0f);
    assertEquals(10f, out.getf(5, 0), 0f);
    assertEquals(50f, out.getf(0, 4), 0f);
    assertEquals(0f, out.getf(5, 4), 0f);

    // RGB in a gray format is its HSB brightness, 0..255
    ColorProcessor cp = new ColorProcessor(2, 2);
    cp.setColor(new java.awt.Color(200, 50, 10));
    cp.fill();
    ImagePlus rgb = new ImagePlus("rgb", cp);
    out = single(PluginRunner.run("xImage_Calculator", "text1=[i0] format=[byte gray]", rgb))
        .getProcessor();
    // Brightness of (200, 50, 10) is its largest channel, 200.
    assertEquals(200, out.getPixel(0, 0));

    // per channel: one result per channel, each clamped to 0..255
    out = single(PluginRunner.run("xImage_Calculator",
        "text1=[i0 * 2 - 30] format=[int color, per channel]", rgb)).getProcessor();
    // 200*2-30 = 370 clamps to 255, 50*2-30 = 70, 10*2-30 = -10 clamps to 0.
    assertEquals(new java.awt.Color(255, 70, 0).getRGB(), out.getPixel(1, 1));
  }

  @Test
  public void fullImageModeAndStacks() {
    // a snippet returns {size, float[]}
    ImagePlus out = single(PluginRunner.run("xImage_Calculator",
        "text1=[float[] out = new float[6];\nfor (int ii = 0; ii < 6; ii++) out[ii] = i0[ii] + ii;\n"
        + "return new Object[] { new int[] { 3, 2, 1 }, out };] format=[float gray]",
        gray("a", 2, 3, 7)));
    assertEquals(3, out.getWidth());
    assertEquals(2, out.getHeight());
    // Input value 7 everywhere; flat index 5 is (2,1) in a 3 x 2 output, so 7 + 5 = 12.
    assertEquals(12f, out.getProcessor().getf(2, 1), 0f);

    // a stack with entire stack processing gives one output stack
    out = single(PluginRunner.run("xImage_Calculator",
        "text1=[i0 + z] format=[short gray] entire", IJ.createImage("s", "8-bit black", 2, 2, 3)));
    assertEquals(3, out.getStackSize());
    // The stack is all zeros, so slice 3 giving 2 shows z counts slices from 0.
    assertEquals(2, out.getStack().getProcessor(3).getPixel(0, 0));

    // with no image open (after a stack run) a snippet opens its own image
    out = single(PluginRunner.run("xImage_Calculator",
        "text1=[return new Object[] { new int[] { 4, 2 }, new float[8] };] format=[float gray]"));
    assertEquals(4, out.getWidth());
  }

  @Test
  public void compileErrorOpensNoImage() {
    // A syntax error in the expression; the next case is a snippet with a missing semicolon.
    assertTrue(PluginRunner.run("xImage_Calculator", "text1=[i0 +* 2] format=[float gray]",
        gray("a", 2, 2, 1)).isEmpty());
    assertTrue(PluginRunner.run("xImage_Calculator",
        "text1=[float[] out = new float[4]\nreturn new Object[] { m0, out };] format=[float gray]",
        gray("a", 2, 2, 1)).isEmpty());
  }

  @Test
  public void hyperstackKeepsItsPlanesAndLayout() {
    // 2 channels x 3 slices, plane n holding 10 * n
    ImagePlus hs = IJ.createImage("hs", "8-bit color-mode", 2, 2, 2, 3, 1);
    for (int n = 1; n <= 6; ++n) {
      ImageProcessor ip = hs.getStack().getProcessor(n);
      ip.setValue(10 * n);
      ip.fill();
    }
    ImagePlus out = single(PluginRunner.run("xImage_Calculator",
        "text1=[i0 + 1] format=[float gray] entire", hs));
    // getDimensions is width, height, channels, slices, frames.
    assertArrayEquals(new int[] {2, 2, 2, 3, 1}, out.getDimensions());
    for (int n = 1; n <= 6; ++n)
      assertEquals(10 * n + 1, out.getStack().getProcessor(n).getf(1, 1), 0f);
  }
}
