/*
 * Runs Canny edge detection on an ImageJ image or stack and shows each selected result (gradient
 * magnitude, angles, low and high threshold maps) in its own new window. setup opens a dialog
 * whose listener copies every field into static settings, and ImageJ then calls run once per
 * processed plane. imageInput copies that plane into a double or int buffer, cannyEdgeDetection
 * passes the buffer to xCanny2D or xCanny3D and rescales the results, and imageOutput turns them
 * back into processors of the input's type. In volumetric mode the planes are gathered into one
 * buffer across run calls, and the 3D detector runs only when the last plane has arrived. stackID,
 * mxyz, data or idata, and nstack carry state from one run call to the next.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.canny.xCanny2D;
import xjava.canny.xCanny3D;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xMinMax;
import xjava.utilities.xNonBlockingGenericDialog;

//
// Implements the Canny 2D / 3D filter technique
// 1. Gaussian smoothing
// 2. Edge tangent calculation
// 3. Non-maxima suppression
// 4. Double thresholding
//

public class xCanny_Edge implements PlugInFilter, DialogListener {
  // Dialog variables
  private static double dx               = 1.0;
  /**
   * The dialog settings are static, so they keep the last values entered for the next use of the
   * plugin in the same session.
   */
  private static double dy               = 1.0;
  private static double dz               = 1.0;
  private static boolean doGaussOnly     = false;
  private static double sigmaX           = 1.0;
  private static double sigmaY           = 1.0;
  private static double sigmaZ           = 1.0;
  private static boolean doNonmax        = false;
  private static boolean doConnect       = false;
  private static double lowThresRel      = 0.2;
  private static double highThresRel     = 0.6;
  private static boolean doMagnitude     = true;
  private static boolean doAngle         = false;
  private static boolean doAngleCol      = false;
  private static boolean doConnLow       = false;
  private static boolean doConnHigh      = false;
  /**
   * A value above zero multiplies the magnitude and threshold maps by that value. Zero or a
   * negative value lets cannyEdgeDetection choose a factor that fills the 8 or 16 bit range.
   */
  private static double scl              = -1.0;
  private static boolean processStack    = false;
  private static String[] mode           = {"Slice-wise", "Volumetric"};
  /**
   * 0 runs the 2D detector on each plane, and 1 runs the 3D detector once over the whole stack. It
   * is read from the dialog only when the image has more than one plane.
   */
  private static int modeIndex           = 0;
  private static boolean doDispDouble    = false;
  private GenericDialog gd;
  private int stackSize                  = 1;
  /**
   * Counts run calls. imageInput increments it before use, so the first plane is 1, which matches
   * ImageStack's 1-based slice numbers.
   */
  private int stackID                    = 0;
  private ImagePlus ima                  = null;
  private ImageStack stack               = null;
  /**
   * One output stack per entry of title, indexed like the result array: 0 magnitude, 1 phi, 2
   * theta, 3 low, 4 high. When a stack is processed, each one is filled slice by slice across run
   * calls.
   */
  private ImageStack[] nstack            = new ImageStack[title.length];
  /**
   * Width, height and depth taken from the first imageInput call. Any later call must match them,
   * or it is refused with an error.
   */
  private int[] mxyz                     = null;
  /**
   * Grey-value pixels as doubles; RGB input uses idata instead. In volumetric mode this holds the
   * whole stack, one plane after another.
   */
  private double[] data                  = null;
  private int[] idata                    = null;
  private static String[] title          = {"Canny magnitudes",
                                            "Canny phi",
                                            "Canny theta",
                                            "Canny low threshold",
                                            "Canny high threshold"};
  private String imageTitle              = null;
  private xImageJhelp hlp;
  /**
   * Set by dialogItemChanged and checked by showDialog after the dialog closes.
   */
  private boolean invalidNumber          = false;
  private String hlpText                 =
  "This program provides Canny edge detection in 2D or 3D.  The edge \n"+
  "detector is connected to a foregoing Gauss filtering.  After the edge \n"+
  "detection, suppression of non-maxima image values is possible, also a \n"+
  "double thresholding by first thresholding the edges by a first threshold, \n"+
  "and then extending the remaining edges by eventual pixels with a \n"+
  "gradient satisfying a second threshold.\n\n"+
  "The following arguments are available:\n"+
  " 1 - Xsize: pixel / voxel size in x\n"+
  " 2 - Ysize: pixel / voxel size in y\n"+
  " 3 - Zsize: pixel / voxel size in z\n"+
  " 4 - Gauss filtering only?  If this flag is set, only a Gauss filtering \n"+
  "     is performed.\n"+
  " 5 - X-sigma, Gauss filter sigma x: sigma value of Gauss in x-direction.\n"+
  " 6 - Y-sigma, Gauss filter sigma y: sigma value of Gauss in y-direction.\n"+
  " 7 - Z-sigma, Gauss filter sigma z: sigma value of Gauss in z-direction.\n"+
  " 8 - Non-maxima suppression?  Perform non-maxima suppression on \n"+
  "     gradient values such that all gradients that are not on a local \n"+
  "     maximum are set to zero.\n"+
  " 9 - Connect regions? If this flag is set, a double thresholding is \n"+
  "     performed by first thresholding the edges by a first threshold, and \n"+
  "     then extending the remaining edges by eventual pixels with a \n"+
  "     gradient satisfying a second threshold.\n"+
  "10 - Low relative threshold: second gradient for connecting regions\n"+
  "11 - High relative threshold: first gradient for connecting regions\n"+
  "12 - Magnitude?  Output images containing the gradient magnitudes are \n"+
  "     created.  This is the usual Canny filter.\n"+
  "13 - Angle?  Output images containing the gradient angles are \n"+
  "     created.  In 2D, this is phi [0...2*Pi], in 3D, this is phi \n"+
  "     [0...2*Pi] and theta [0...Pi].  The angles are presented from black \n"+
  "     to white.\n"+
  "14 - ColorAngle?  Like the flag \"Angle\".  However, the angles are \n"+
  "     presented in a color lookup table from 0 to the maximal value with \n"+
  "     blue - cyan - green - yellow - red - magenta \n"+
  "15 - ConnLow?  If the regions are being connected (see flag \"Connect \n"+
  "     regions\"), the gradients thresholded with \"Low relative \n"+
  "     threshold\" can be visualized when setting this flag.\n"+
  "16 - ConnHigh?  If the regions are being connected (see flag \"Connect \n"+
  "     regions\"), the gradients thresholded with \"High relative \n"+
  "     threshold\" can be visualized when setting this flag.\n"+
  "17 - Scaling factor for image values.  If negative, the images are not \n"+
  "     scaled.  Only exception: the angle images are always scaled from \n"+
  "     0 to 255.\n"+
  "18 - Entire stack processing (only if operation was performed on an \n"+
  "     image stack)?\n"+
  "19 - Canny filtering mode: either each slice separately in 2D, or \n"+
  "     entire volume in 3D (only if operation was performed on an image \n"+
  "     stack).\n"+
  "     \n"+
  "     References:\n"+
  " 1 - Canny J., \"A Computational Approach to Edge Detection\", \n"+
  "     IEEE Transactions on Pattern Analysis and Machine Intelligence \n"+
  "     PAMI-8(6), pp.679-698, 1986.";

  /**
   * Returns DONE, so that run is never called, when there is no image or the dialog is cancelled
   * or holds a bad number.
   */
  public int setup(String arg, ImagePlus imp) {
    if (imp == null) {
      IJ.noImage();
      return DONE;
    }
    imageTitle = imp.getTitle();
    // The image the plugin was started on is kept; switching windows while the dialog is open
    // does not change it.
    ima = imp;
    stackSize = imp.getStackSize();
    if (!showDialog()) return DONE;
    // The source image is only read and every result goes to a new window, so NO_CHANGES and
    // NO_UNDO apply. DOES_STACKS makes ImageJ call run once for each plane instead of only the
    // current one.
    int base = PlugInFilter.NO_CHANGES | PlugInFilter.NO_UNDO |
               PlugInFilter.DOES_ALL;
    if (processStack) return base | PlugInFilter.DOES_STACKS;
    else return base;
  }

  /**
   * Each call first loads one plane through imageInput. Slice-wise mode then detects and outputs
   * that plane at once, while volumetric mode waits for the call that loads the last plane.
   */
  public void run(ImageProcessor ip) {
    IJ.showProgress(0, 100);
    IJ.showStatus("Canny edge detection, get slice No. "+(modeIndex+1));
    Object[] input = imageInput(ip);
    if (input == null) return;
    Object    vo  = input[0];
    if (vo == null) return;
    Object[] co = null;
    // The layout array from imageInput holds width, height, depth (1 unless the stack is
    // processed), plane count, ImagePlus type and bit depth, in that order.
    int xout     = ((int[]) input[1])[0];
    int yout     = ((int[]) input[1])[1];
    int zout     = ((int[]) input[1])[2];
    int nout     = ((int[]) input[1])[3];
    int type     = ((int[]) input[1])[4];
    int bits     = ((int[]) input[1])[5];
    // The 2D path is also taken for volumetric mode when only one plane is processed, because zout
    // is then 1.
    if ((modeIndex <= 0) || (zout <= 1)) {
      IJ.showStatus("Perform 2D Canny edge detection...");
      co = cannyEdgeDetection(xout, yout, 1, type, bits, vo);
      imageOutput(xout, yout, 1, nout, co, type);
      IJ.showProgress(stackID/zout, 100);
    } else {
      // Earlier calls only copied their plane into the shared buffer. This one sees the full
      // volume and produces every output slice at once.
      if (stackID == zout) {
        IJ.showProgress(50, 100);
        IJ.showStatus("Perform 3D Canny edge detection...");
        co = cannyEdgeDetection(xout, yout, zout, type, bits, vo);
        imageOutput(xout, yout, zout, nout, co, type);
        IJ.showProgress(100, 100);
      }
    }
    return;
  }

  /**
   * Returns five entries in the order magnitude, phi, theta, low, high. RGB input gives int arrays
   * that are passed through as they are. Grey input gives double arrays that are rescaled here
   * and, for ColorAngle, angle maps replaced by packed RGB int arrays. An entry may be null, such
   * as theta in 2D.
   */
  public Object[] cannyEdgeDetection(int xsiz, int ysiz, int zsiz,
                                     int type, int bits, Object vo) {
    Object[] co = new Object[5];
    double[] destmag = null, destphi = null, desttheta = null,
             destlow = null, desthigh = null;
    int[] idestmag = null, idestphi = null, idesttheta = null,
          idestlow = null, idesthigh = null;
    // Both angle options need the detector to compute angles. Which of them is set only decides
    // how the angles are shown.
    boolean angle = doAngle | doAngleCol;
    if (type == ImagePlus.COLOR_RGB) {
      int[] data = (int[]) vo;
      if (zsiz == 1) {
        int[][] res = xCanny2D.runCanny2DRGB(xsiz, ysiz, data,
                           dx, dy, doGaussOnly, doConnect,
                           angle, doNonmax,
                           sigmaX, sigmaY, lowThresRel, highThresRel);
        // The 2D detector returns four arrays with no theta, so the low and high maps sit at
        // indices 2 and 3 instead of 3 and 4.
        idestmag = res[0]; idestphi = res[1]; idesttheta = null;
        idestlow = res[2]; idesthigh = res[3];
      } else {
        int[][] res = xCanny3D.runCanny3DRGB(xsiz, ysiz, zsiz, data,
                           dx, dy, dz, doGaussOnly, doConnect,
                           angle, doNonmax,
                           sigmaX, sigmaY, sigmaZ, lowThresRel, highThresRel);
        idestmag = res[0]; idestphi = res[1]; idesttheta = res[2];
        idestlow = res[3]; idesthigh = res[4];
      }
      co = new Object[] {idestmag, idestphi, idesttheta, idestlow, idesthigh};
    } else {
      double[] data = (double[]) vo;
      if (zsiz == 1) {
        double[][] res = xCanny2D.runCanny2D(xsiz, ysiz, data, dx, dy,
                             doGaussOnly, doConnect,
                             angle, doNonmax,
                             sigmaX, sigmaY, lowThresRel, highThresRel);
        destmag = res[0]; destphi = res[1]; desttheta = null;
        destlow = res[2]; desthigh = res[3];
      } else {
        double[][] res = xCanny3D.runCanny3D(xsiz, ysiz, zsiz, data,
                             dx, dy, dz, doGaussOnly, doConnect,
                             angle, doNonmax,
                             sigmaX, sigmaY, sigmaZ, lowThresRel, highThresRel);
        destmag = res[0]; destphi = res[1]; desttheta = res[2];
        destlow = res[3]; desthigh = res[4];
      }
      // Only the magnitude's maximum sets the automatic factor. The low and high maps are
      // multiplied by the same factor further down, so they stay comparable with the magnitude.
      double[] minmax = xMinMax.minmax(destmag);
      double scale = 1.0;
      // Example: 8 bit input with a largest magnitude of 40 and scl at -1 gives 255 / 40 = 6.375,
      // so the strongest edge becomes 255. GRAY32 input keeps the factor 1.
      if (scl > 0.0) {
        scale = scl;
      } else {
        if ((type == ImagePlus.GRAY8) || (type == ImagePlus.COLOR_256)) {
          scale = 255.0 / minmax[1];
        } else if (type == ImagePlus.GRAY16) {
          scale = 65535.0 / minmax[1];
        }
      }
      // Multiplies in place every voxel of the buffer, which holds xsiz*ysiz*zsiz values.
      if (scale != 1.0) {
        for (int i = 0; i < xsiz*ysiz*zsiz; ++i) {
          destmag[i] *= scale;
        }
      }
      co[0] = destmag;
      co[1] = destphi;
      co[2] = desttheta;
      co[3] = destlow;
      co[4] = desthigh;
      // Phi in [0, 2*Pi] is mapped linearly to [0, 255]; for example Pi becomes 127.5. For
      // ColorAngle the double array in co is replaced by colour-packed ints, which makes
      // imageOutput build a ColorProcessor for it.
      if (destphi != null) {
        if (doAngle) {
          double scale2 = 1.0 / (2.0*Math.PI) * 255.0;
          for (int i = 0; i < xsiz*ysiz*zsiz; ++i) {
            destphi[i] *= scale2;
          }
        } else if (doAngleCol) {
          co[1] = colorizeAngles(destphi);
          destphi = null;
        }
      }
      if (desttheta != null) {
        if (doAngle) {
          // Theta covers only [0, Pi], so it uses 255 / Pi to reach the same 0 to 255 range as
          // phi.
          double scale2 = 1.0 / (Math.PI) * 255.0;
          for (int i = 0; i < xsiz*ysiz*zsiz; ++i) {
            desttheta[i] *= scale2;
          }
        } else if (doAngleCol) {
          co[2] = colorizeAngles(desttheta);
          desttheta = null;
        }
      }
      if (scale != 1.0) {
        if (destlow != null) {
          for (int i = 0; i < xsiz*ysiz*zsiz; ++i) {
            destlow[i] *= scale;
          }
        }
        if (desthigh != null) {
          for (int i = 0; i < xsiz*ysiz*zsiz; ++i) {
            desthigh[i] *= scale;
          }
        }
      }
    }
    return co;
  }

  /**
   * Maps each angle in radians to a hue on a six-band rainbow and returns packed RGB ints. Each
   * band is 42.5 units wide on a 0 to 255 scale, and in each band one channel ramps while the
   * other two stay fixed.
   */
  public static int[] colorizeAngles(double[] data) {
    int[] result = new int[data.length];
    for (int i = 0; i < data.length; ++i) {
      // Example: an angle of Pi/2 gives v = 63.75, which falls in the second band (42.5 to 85).
      // The offset 21.25 into that band gives alpha 127.5, so red becomes 128 and green stays 255.
      double v = data[i] * 255.0 / (Math.PI*2);
      double alpha;
      int r, g, b;
      // rainbow
      if (v < 255.0/6.0) {
        r = 255;
        alpha = 255.0*(v%(255.0/6.0))/(255.0/6.0);
        g = (int) Math.rint(alpha);
        b = 0;
      } else if (v < 2.0*255.0/6.0) {
        alpha = 255.0*(v%(255.0/6.0))/(255.0/6.0);
        r = (int) Math.rint(255.0 - alpha);
        g = 255;
        b = 0;
      } else if (v < 3.0*255.0/6.0) {
        g = 255;
        alpha = 255.0*(v%(255.0/6.0))/(255.0/6.0);
        b = (int) Math.rint(alpha);
        r = 0;
      } else if (v < 4.0*255.0/6.0) {
        g = (int) Math.rint(255.0 - 255.0*(v%(255.0/6.0))/(255.0/6.0));
        b = 255;
        r = 0;
      } else if (v < 5.0*255.0/6.0) {
        b = 255;
        alpha = 255.0*(v%(255.0/6.0))/(255.0/6.0);
        r = (int) Math.rint(alpha);
        g = 0;
      } else {
        b = (int) Math.rint(255.0 - 255.0*(v%(255.0/6.0))/(255.0/6.0));
        r = 255;
        g = 0;
      }
      // Color.getRGB packs the channels with full alpha into the int layout that ColorProcessor
      // expects.
      result[i] = new Color(r, g, b).getRGB();
    }
    return result;
  }

  /**
   * Reads the next plane and returns its pixels together with the layout array, or null when the
   * size differs from the first call. It must be called exactly once per run call, because it
   * advances stackID.
   */
  public Object[] imageInput(ImageProcessor ipin) {
    // The stack reference is taken once and reused for every later plane.
    if (processStack && stack == null) stack = ima.getStack();
    stackID++;
    ImageProcessor ipnew;
    if (processStack) ipnew = stack.getProcessor(stackID);
    else ipnew = ima.getProcessor();
    // The pixels are read from a copy of the whole processor (a selection does not crop it) and
    // then copied again, so the source image is not written to.
    ipnew = ipnew.duplicate();
    int xout = ima.getWidth(), yout = ima.getHeight();
    int kout = xout*yout;
    int type = ima.getType();
    // All planes of a hyperstack (channels x slices x frames) are handed over, one run call each.
    int nout = ima.getStackSize();
    int zout = nout;
    if (!processStack) zout = 1;
    int chan = ima.getProcessor().getNChannels();
    // Sizes already recorded are kept, so only the first call sets mxyz.
    if (mxyz == null) mxyz = new int[3];
    if (mxyz[0] == 0) mxyz[0] = xout;
    if (mxyz[1] == 0) mxyz[1] = yout;
    if (mxyz[2] == 0) mxyz[2] = zout;
    if ((mxyz[0] == xout) && (mxyz[1] == yout) && (mxyz[2] == zout)) {
      int count = 0;
      // In slice-wise mode a fresh buffer for one plane is allocated on every call. In volumetric
      // mode the buffer for the whole stack is allocated only on the first plane and then shared
      // by the following calls.
      if ((modeIndex <= 0) || (zout <= 1)) {
        if (type != ImagePlus.COLOR_RGB) data = new double[kout];
        else idata = new int[kout];
      } else {
        if (stackID == 1) {
          if (type != ImagePlus.COLOR_RGB) data = new double[kout*zout];
          else idata = new int[kout*zout];
        }
        // Example: with 100 x 100 planes, the third plane (stackID 3) starts at offset 2 * 10000 =
        // 20000 in the volume buffer.
        count = (stackID-1)*kout;
      }
      int bits = 0;
      switch (type) {
        case ImagePlus.GRAY8: {
          bits = 8;
          byte[] pixdata = (byte[]) ipnew.getPixelsCopy();
          for (int k = 0; k < kout; ++k) {
            // Java bytes are signed, so pixels above 127 come back negative. Adding 256 restores
            // the unsigned value; for example -1 becomes 255.
            if (pixdata[k] >= 0) data[k+count] = pixdata[k];
            else  data[k+count] = 256 + pixdata[k];
          }
          break;
        }
        case ImagePlus.GRAY16: {
          bits = 16;
          short[] pixdata = (short[]) ipnew.getPixelsCopy();
          for (int k = 0; k < kout; ++k) {
            // The same unsigned correction for 16 bit: -1 becomes 65535.
            if (pixdata[k] >= 0) data[k+count] = pixdata[k];
            else  data[k+count] = 65536 + pixdata[k];
          }
          break;
        }
        case ImagePlus.GRAY32: {
          bits = 32;
          float[] pixdata = (float[]) ipnew.getPixelsCopy();
          for (int k = 0; k < kout; ++k) {
            data[k+count] = pixdata[k];
          }
          break;
        }
        case ImagePlus.COLOR_256: {
          bits = 8;
          byte[] pixdata = (byte[]) ipnew.getPixelsCopy();
          for (int k = 0; k < kout; ++k) {
            if (pixdata[k] >= 0) data[k+count] = pixdata[k];
            else  data[k+count] = 256 + pixdata[k];
          }
          break;
        }
        // RGB pixels stay packed in ints, because the detector has separate RGB entry points.
        case ImagePlus.COLOR_RGB: {
          bits = 8;
          int[] pixdata = (int[]) ipnew.getPixelsCopy();
          for (int k = 0; k < kout; ++k) {
            idata[k+count] = pixdata[k];
          }
          break;
        }
      }
      // Bit depth is 8 for COLOR_256 and RGB as well, since each of their stored channels has 8
      // bits.
      int[] layout = new int[] {xout, yout, zout, nout, type, bits};
      if (type == ImagePlus.COLOR_RGB) {
        return new Object[] {idata, layout};
      } else {
        return new Object[] {data, layout};
      }
    } else {
      IJ.error("Error", "Image size "+xout+" x "+yout+" x "+zout+
                        " does not agree with "+
                        mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
      return null;
    }
  }

  /**
   * Builds one processor per plane for each result that exists and was selected, converting the
   * values back to the input's pixel type. It then either shows a single image or appends to
   * nstack[i] until the stack is complete.
   */
  public void imageOutput(int xout, int yout, int zout, int nout,
                          Object[] vo, int type) {
    double[] dv;
    int[] iv;
    boolean angle = doAngle | doAngleCol;
    // The angle flags guard both phi and theta, while the Magnitude, ConnLow and ConnHigh
    // checkboxes each guard one result.
    boolean[] create = {doMagnitude, angle, angle, doConnLow, doConnHigh};

    for (int i = 0; i < create.length; ++i) {

      // The 2D detector leaves theta null, and null results are skipped here.
      if ((vo[i] == null) || !create[i]) continue;

      // count walks through the result buffer one plane at a time, and it restarts at 0 for each
      // result.
      int count = 0;

      for (int z = 1; z <= zout; ++z) {

        ImageProcessor ipval = null;
        ColorModel cm = null;

        // In slice-wise mode only one plane is written per call, so its stack position is the
        // current stackID. In volumetric mode the loop itself runs over every plane.
        int zz = stackID;

        if (zout > 1) zz = z;

        // Colour angle arrays hold packed RGB ints even for grey input, so they take the
        // ColorProcessor branch whatever the source type is.
        boolean colAngle = ((i == 1) || (i == 2)) && doAngleCol && !doAngle;

        int kout = xout*yout;

        if (((type == ImagePlus.GRAY8) || (type == ImagePlus.COLOR_256)) && !colAngle)  {

          dv = (double[]) vo[i];
          byte[] pixdata = new byte[kout];

          for (int k = 0; k < kout; ++k) {
            // Values are rounded and clamped to 0..255, then values of 128 and above are shifted
            // down by 256 so that the byte cast keeps the unsigned bit pattern; for example 200
            // becomes -56, which is stored as 0xC8.
            double valout = Math.round(dv[k+count]);
            if (valout < 0) valout = 0;
            else if (valout > 255) valout = 255;
            if (valout >= 128) valout = valout - 256;
            pixdata[k] = (byte) valout;
          }

          cm = makeDefaultColorModel();
          ipval = new ByteProcessor(xout, yout, pixdata, cm);
          ipval.setPixels(pixdata);

        } else if ((type == ImagePlus.GRAY16) && !colAngle)  {

          dv = (double[]) vo[i];
          short[] pixdata = new short[kout];

          for (int k = 0; k < kout; ++k) {
            // The 16 bit counterpart uses a 0..65535 clamp, and values of 32768 and above are
            // shifted down by 65536 before the short cast.
            double valout = Math.round(dv[k+count]);
            if (valout < 0) valout = 0;
            else if (valout > 65535) valout = 65535;
            if (valout >= 32768) valout = valout - 65536;
            pixdata[k] = (short) valout;
          }

          cm = makeDefaultColorModel();
          ipval = new ShortProcessor(xout, yout, pixdata, cm);
          ipval.setPixels(pixdata);

        } else if ((type == ImagePlus.GRAY32) && !colAngle)  {

          dv = (double[]) vo[i];
          float[] pixdata = new float[kout];

          for (int k = 0; k < kout; ++k) {
            pixdata[k] = (float) dv[k+count];
          }

          cm = makeDefaultColorModel();
          ipval = new FloatProcessor(xout, yout, pixdata, cm);
          ipval.setPixels(pixdata);

        } else if ((type == ImagePlus.COLOR_RGB) || colAngle) {

          iv = (int[]) vo[i];
          int[] pixdata = new int[kout];
          // Copies just this plane's part of the packed int buffer, starting at the running
          // offset.
          System.arraycopy(iv, count, pixdata, 0, kout);
          ipval = new ColorProcessor(xout, yout, pixdata);
          ipval.setPixels(pixdata);

        }

        // Moves the offset to the next plane, so that in volumetric mode z reads consecutive
        // planes.
        count += kout;

        if (processStack) {

          // A new output stack starts at plane 1. For RGB and colour angles cm stays null, so the
          // stack gets no colour model.
          if (zz == 1) {
            nstack[i] = new ImageStack(xout, yout, cm);
          }

          // Output slices take their labels from the matching source slices.
          nstack[i].addSlice(stack.getSliceLabel(zz), ipval);

          // Once the plane count is reached, the finished stack is shown with the source's
          // channel, slice and frame dimensions, and as a composite image when the source is one.
          if (zz == nout) {
            ImagePlus imaout = ima.createImagePlus();
            imaout.setStack(title[i], nstack[i]);
            int[] dim = ima.getDimensions();
            imaout.setDimensions(dim[2], dim[3], dim[4]);
            if (ima.isHyperStack()) {
              imaout.setOpenAsHyperStack(true);
            }
            if (ima.isComposite()) {
              imaout = new CompositeImage(imaout,
                                          ((CompositeImage) ima).getMode());
            }
            imaout.show();
          }

        } else {

          // Without stack processing every result is shown at once as a single image.
          ImagePlus imaout = new ImagePlus(title[i], ipval);
          imaout.show();

        }

      }

    }

    return;
  }

  /**
   * Builds a linear grey lookup table, with index i mapping to (i, i, i).
   */
  private static ColorModel makeDefaultColorModel() {
    byte[] r = new byte[256];
    byte[] g = new byte[256];
    byte[] b = new byte[256];
    for (int i=0; i<256; i++) {
      r[i]=(byte)i;
      g[i]=(byte)i;
      b[i]=(byte)i;
    }
    return new IndexColorModel(8, 256, r, g, b);
  }

  private boolean showDialog() {
    // A modal GenericDialog is used while recording or running a macro, and a non-blocking one
    // otherwise.
    if (Recorder.record || IJ.macroRunning())
      gd = new GenericDialog(
                   "Canny edge detection of "+imageTitle);
    else
      gd = new xNonBlockingGenericDialog(
                   "Canny edge detection of "+imageTitle);
    gd.addNumericField("Xsize: pixel / voxel size in x", dx, 1, 8, "");
    gd.addNumericField("Ysize: pixel / voxel size in y", dy, 1, 8, "");
    gd.addNumericField("Zsize: pixel / voxel size in z", dz, 1, 8, "");
    gd.addCheckbox("Gauss filtering only?", doGaussOnly);
    gd.addNumericField("X-sigma, Gauss filter sigma x", sigmaX, 1, 8, "");
    gd.addNumericField("Y-sigma, Gauss filter sigma y", sigmaY, 1, 8, "");
    gd.addNumericField("Z-sigma, Gauss filter sigma z", sigmaZ, 1, 8, "");
    gd.addCheckbox("Non-maxima suppression?", doNonmax);
    gd.addCheckbox("Connect regions?", doConnect);
    gd.addNumericField("Low relative threshold", lowThresRel, 1, 8, "");
    gd.addNumericField("High relative threshold", highThresRel, 1, 8, "");
    gd.addMessage("Create output images from:");
    String[] clabels = {"Magnitude", "Angle", "ColorAngle"};
    boolean[] cstates = {doMagnitude, doAngle, doAngleCol};
    // These checkboxes take positions 3 to 5 in the dialog's checkbox list, and ConnLow and
    // ConnHigh take 6 and 7. The listener and EnableDisableThread find them by those positions.
    gd.addCheckboxGroup(1, 3, clabels, cstates);
    String[] clabels2 = {"ConnLow", "ConnHigh"};
    boolean[] cstates2 = {doConnLow, doConnHigh};
    gd.addCheckboxGroup(1, 2, clabels2, cstates2);
    gd.addNumericField("Scaling factor for output image", scl, 1, 8, "");
    // Stack controls exist only for multi-plane images. Both the reading in dialogItemChanged and
    // the Choice lookup in EnableDisableThread depend on this same condition.
    if (stackSize > 1) {
      gd.addCheckbox("Entire stack processing?", processStack);
      gd.addChoice("Canny edge detection mode", mode, mode[modeIndex]);
    }
    // Adds a Help button that shows hlpText.
    hlp = new xImageJhelp(gd, hlpText);
    hlp.createHelpButton();
    gd.addDialogListener(this);
    gd.showDialog();
    if (gd.wasCanceled()) return false;
    // GenericDialog clears its own flag after its last dialogItemChanged call, so the state kept
    // there is checked.
    if (invalidNumber) {
      IJ.error("Error", "Invalid input number");
      return false;
    }
    // Registering the class keeps ImageJ from unloading it, so the static settings survive between
    // runs.
    IJ.register(this.getClass());
    return true;
  }

  /**
   * Always returns true, so ImageJ accepts every change. It keeps Angle and ColorAngle mutually
   * exclusive and then starts a thread that enables or disables dependent fields.
   */
  public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
    // Checkboxes 4 and 5 are Angle and ColorAngle: ticking one clears the other. This is skipped
    // during a macro, so macro values are not overridden.
    if ((e != null) && (e.getID() == ItemEvent.ITEM_STATE_CHANGED)) {
      Vector cbs = gd.getCheckboxes();
      if (cbs.elementAt(5) == e.getSource() && !IJ.macroRunning()) {
        ((Checkbox) cbs.elementAt(4)).setState(false);
      } else if (cbs.elementAt(4) == e.getSource() && !IJ.macroRunning()) {
        ((Checkbox) cbs.elementAt(5)).setState(false);
      }
    }
    // All values are read back into the static settings on every change, so they hold the dialog's
    // latest state even before OK is pressed.
    // invalidNumber stays set when a non-numeric macro value aborts the reading.
    invalidNumber = true;
    // The getNext calls must follow exactly the order in which showDialog added the fields,
    // because GenericDialog hands out values by position.
    dx = gd.getNextNumber();
    dy = gd.getNextNumber();
    dz = gd.getNextNumber();
    doGaussOnly = gd.getNextBoolean();
    sigmaX = gd.getNextNumber();
    sigmaY = gd.getNextNumber();
    sigmaZ = gd.getNextNumber();
    doNonmax = gd.getNextBoolean();
    doConnect = gd.getNextBoolean();
    lowThresRel = gd.getNextNumber();
    highThresRel = gd.getNextNumber();
    doMagnitude = gd.getNextBoolean();
    doAngle = gd.getNextBoolean();
    doAngleCol = gd.getNextBoolean();
    doConnLow = gd.getNextBoolean();
    doConnHigh = gd.getNextBoolean();
    scl = gd.getNextNumber();
    if (stackSize > 1) {
      processStack = gd.getNextBoolean();
      modeIndex = gd.getNextChoiceIndex();
    }
    // Records the dialog's own report of a non-numeric entry for showDialog.
    invalidNumber = gd.invalidNumber();
    // The thread gets a copy of the current settings through its constructor rather than reading
    // the static fields later.
    EnableDisableThread edt = new EnableDisableThread(this, stackSize,
                                modeIndex, processStack, doConnect, this.gd);
    edt.start();
    return true;
  }

  /**
   * Updates which dialog controls are enabled, based on the settings passed in. Numeric fields are
   * indexed in the order they were added: 2 is Zsize, 5 is Z-sigma, and 6 and 7 are the
   * thresholds.
   */
  private static class EnableDisableThread extends Thread {
    private final xCanny_Edge owner;
    private int stackSize        = 0;
    private int modeIndex        = 0;
    private boolean processStack = false;
    private boolean doConnect    = false;
    private GenericDialog gd;

    public EnableDisableThread(xCanny_Edge owner, int stackSize,
                        int modeIndex, boolean processStack, boolean doConnect,
                        GenericDialog gd) {
      this.owner        = owner;
      this.stackSize    = stackSize;
      this.modeIndex    = modeIndex;
      this.processStack = processStack;
      this.doConnect    = doConnect;
      this.gd           = gd;
    }

    /**
     * Reads the dialog's control lists once and then changes their enabled state, and sometimes
     * their value, based on the copied flags.
     */
    public void run() {
      Vector nfs = gd.getNumericFields();
      Vector cbs = gd.getCheckboxes();
      // The thresholds and the ConnLow and ConnHigh outputs only have a meaning when regions are
      // connected. When connection is off, the outputs are also unticked, except while a macro
      // runs.
      if (doConnect) {
        ((TextField) nfs.elementAt(6)).setEnabled(true);
        ((TextField) nfs.elementAt(7)).setEnabled(true);
        ((Checkbox) cbs.elementAt(6)).setEnabled(true);
        ((Checkbox) cbs.elementAt(7)).setEnabled(true);
      } else {
        ((TextField) nfs.elementAt(6)).setEnabled(false);
        ((TextField) nfs.elementAt(7)).setEnabled(false);
        if (!IJ.macroRunning()) {
          ((Checkbox) cbs.elementAt(6)).setState(false);
          ((Checkbox) cbs.elementAt(7)).setState(false);
        }
        ((Checkbox) cbs.elementAt(6)).setEnabled(false);
        ((Checkbox) cbs.elementAt(7)).setEnabled(false);
      }
      Vector chs = gd.getChoices();
      // Z size and Z sigma are editable only for volumetric stack processing. Turning stack
      // processing off also resets the mode Choice to slice-wise, except during a macro.
      if (stackSize > 1) {
        if (processStack) {
          if (modeIndex == 1) {
            ((TextField) nfs.elementAt(2)).setEnabled(true);
            ((TextField) nfs.elementAt(5)).setEnabled(true);
          } else {
            ((TextField) nfs.elementAt(2)).setEnabled(false);
            ((TextField) nfs.elementAt(5)).setEnabled(false);
          }
          ((Choice) chs.elementAt(0)).setEnabled(true);
        } else {
          ((TextField) nfs.elementAt(2)).setEnabled(false);
          ((TextField) nfs.elementAt(5)).setEnabled(false);
          if (!IJ.macroRunning()) ((Choice) chs.elementAt(0)).select(0);
          ((Choice) chs.elementAt(0)).setEnabled(false);
        }
      }
    }
  }

} // public class xCanny_Edge
