/*
 * Converts float, double, boolean and packed RGB arrays into an ImageJ stack and shows it in a
 * window. The image methods pass one slice and unlimited window sizes to the volume methods. The
 * volume methods cut the data into slices of mx*my values and hand the stack to show, which sets
 * the display range, opens the window and zooms it out when it is too large.
 */
package xjava.display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Zoom;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;
import ij.process.StackStatistics;

import java.util.Arrays;

// shows data as ImageJ image windows; type 0 byte, 1 short, 2 float (8 and 16 bits rounded and
// clamped); autoscale sets the display range to the data's min..max; volumes are shown in the
// order they are stored, slices along z (axis 2, the one used); a window larger than
// maxWidth x maxHeight is zoomed out to fit
public class xDisplay {

  public static void DispIma(int mx, int my, float[] data, String title, boolean autoscale,
    int type) {
    // Integer.MAX_VALUE for both limits keeps the zoom ratio at least 1, so a single image is
    // never zoomed out.
    DispVol(mx, my, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 2, data, title, autoscale, type);
  }

  public static void DispIma(int mx, int my, double[] data, String title, boolean autoscale,
    int type) {
    float[] floats = new float[data.length];
    // Narrowed to float, so values beyond float precision are rounded before display.
    for (int ii = 0; ii < data.length; ii++) floats[ii] = (float)data[ii];
    DispIma(mx, my, floats, title, autoscale, type);
  }

  // a mask shows as 0 / 255
  public static void DispIma(int mx, int my, boolean[] mask, String title, boolean autoscale) {
    DispVol(mx, my, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 2, title, autoscale, mask);
  }

  public static void DispRgbIma(int mx, int my, int[] rgb, String title, boolean autoscale) {
    DispRgbVol(mx, my, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, 2, rgb, title, autoscale);
  }

  public static void DispVol(int mx, int my, int mz, int maxWidth, int maxHeight, int axis,
    float[] data, String title, boolean autoscale) {
    // Type 2 keeps the float values unconverted.
    DispVol(mx, my, mz, maxWidth, maxHeight, axis, data, title, autoscale, 2);
  }

  public static void DispVol(int mx, int my, int mz, int maxWidth, int maxHeight, int axis,
    float[] data, String title, boolean autoscale, int type) {
    ImageStack stack = new ImageStack(mx, my);
    for (int z = 0; z < mz; z++) {
      // Slice z is copied from values z*mx*my up to (z+1)*mx*my; for mx = my = 4 and z = 2 that is
      // values 32 to 47.
      FloatProcessor fp = new FloatProcessor(mx, my,
        Arrays.copyOfRange(data, z * mx * my, (z + 1) * mx * my));
      stack.addSlice(type == 0 ? fp.convertToByteProcessor(false)
        : type == 1 ? fp.convertToShortProcessor(false) : fp);
    }
    show(stack, title, autoscale, maxWidth, maxHeight);
  }

  public static void DispVol(int mx, int my, int mz, int maxWidth, int maxHeight, int axis,
    String title, boolean autoscale, boolean[] mask) {
    float[] data = new float[mask.length];
    // True becomes 255 and false stays 0, shown as 8-bit type 0.
    for (int ii = 0; ii < mask.length; ii++) if (mask[ii]) data[ii] = 255;
    DispVol(mx, my, mz, maxWidth, maxHeight, axis, data, title, autoscale, 0);
  }

  public static void DispRgbVol(int mx, int my, int mz, int maxWidth, int maxHeight, int axis,
    int[] rgb, String title, boolean autoscale) {
    ImageStack stack = new ImageStack(mx, my);
    for (int z = 0; z < mz; z++)
      stack.addSlice(new ColorProcessor(mx, my,
        Arrays.copyOfRange(rgb, z * mx * my, (z + 1) * mx * my)));
    show(stack, title, autoscale, maxWidth, maxHeight);
  }

  private static void show(ImageStack stack, String title, boolean autoscale, int maxWidth,
    int maxHeight) {
    ImagePlus imp = new ImagePlus(title, stack);
    if (autoscale) {
      // StackStatistics covers all slices, so every slice shares one display range.
      ImageStatistics stats = new StackStatistics(imp);
      imp.setDisplayRange(stats.min, stats.max);
    }
    imp.show();
    // The smaller of the two ratios, capped at 1: 2000 x 1000 pixels in a 1000 x 1000 limit gives
    // 0.5.
    double zoom = Math.min(1, Math.min((double)maxWidth / stack.getWidth(),
      (double)maxHeight / stack.getHeight()));
    if (zoom < 1) Zoom.set(imp, zoom);
  }
}
