import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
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
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import org.codehaus.janino.ExpressionEvaluator;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * This program provides an extended image calculator for 2D or 3D images.  
 * Instead of a few restricted operations, this program allows an unlimited 
 * number of numerical expressions on a subset of the open images or 
 * stacks.  Regular java expressions can be provided as expressions for 
 * calculation of the resulting pixel values from the original pixel 
 * valuse.  Alternatively, java program snippets can be specified for 
 * assessing and changing the full image variables.  The advantage of this 
 * mode is that the pixel values can be optionally combined at arbitrary 
 * positions.  
 * 
 * The following arguments are available:
 * 1 - Operations for the image calculator (java syntax): this field 
 *     specifies the operations to be performed on the image(s).  Regular 
 *     java expressions must be specified.  A variable is assigned for each 
 *     open image or image stack.  The valid variable names i0, i1,... are 
 *     listed above the field provided for the operations.  The variables 
 *     i0, i1,...  possess "float" format for gray level images and 
 *     "int" format for color images.  In addition, the voxel position 
 *     at (x, y, z) is given by integer variables named x, y, z.
 *     
 *     For instance, the operation 
 *     
 *         (i0 + i1) / 2
 *     
 *     yields the mean value of image i0 and image i1.  The operation 
 *     
 *         (i0 > 170)? 
 *             java.awt.Color.red.getRGB() : java.awt.Color.black.getRGB()
 *     
 *     displays a mask where regions higher than 170 are red.  The operation 
 *     
 *         (i0==255)? -16711936 : 
 *             ((i1==255)? -16776961 : ((i2==255)? -16777216 : -65536))
 *     
 *     takes three binary images i0, i1, i2 and creates a colored mask 
 *     out of it.  The operation 
 *     
 *         Math.pow(i0, 2.)
 *     
 *     yields the power of two of the image i0.  Or the operation 
 *     
 *         i0 + x
 *     
 *     creates a copy of the image i0 overlayed by a ramp.  And 
 *     
 *         x // i0
 *     
 *     creates the ramp only.  In this case, instead of a simple command 
 *     "x" (which would create no image), a comment "i0" is attached 
 *     to the command ("//" means a comment in java).  The reason for 
 *     why this is necessary is to provide a clue about the size of the 
 *     resulting image which now turns out to be equal to the size of 
 *     image i0.
 *     
 *         Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0
 *     
 *     creates an image of the same size as i0 containing a halo with 
 *     the center of (100, 200).
 *     
 *         (Math.sqrt(Math.pow(150 - x, 2) + 
 *          Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0
 *     
 *     creates an image of the same size as i0 containing a circular mask 
 *     around point (100, 200).  The comment "// i0" is necessary for the 
 *     definition of the image size to the size of i0.
 *     
 *         (Math.sqrt(Math.pow(mx / 2 - x, 2) + 
 *          Math.pow(my / 2 - y, 2)) < mx / 2)? i3 : 0
 *     
 *     takes the content of the image and uses the variables mx and my 
 *     holding the image size.  Finally, 
 *     
 *         (((int)i0 ^ (int)i1) > 0)? 255 : 0
 *     
 *     performs an exclusive OR operation of image i0 and image i1. 
 *     
 *     
 *     Instead of working pixelwise, the full images can also be modified 
 *     by java program snippets.  Full image mode is assumed as soon as 
 *     square brackets can be found in the command lines.  In this case 
 *     in addition to the variable names i0, i1,..., the image sizes are 
 *     given by int[] variables m0, m1,... of length 3 containing the 
 *     number of voxels of the open images x, y, z.  As return value, an 
 *     array of objects must be provided containing an int[] array with 
 *     the size of the output image and either a float[] (for gray level 
 *     images) or an int[] (for color images) array containing the output 
 *     image itself.  For instance, 
 *     
 *         float[] out = new float[i0.length];
 *         for (int ii = 0; ii < out.length; ii++) 
 *             out[ii] = (i0[ii] + i1[ii]) / 2f;
 *         return new Object[] { m0, out };
 *     
 *     performs the same operation as the pixelwise operation (i0 + i1) / 2 
 *     above.
 *     
 *         float value = 10f;
 *         int[] mm = m0;
 *         int anz = 0;
 *         for (int ii = 0; ii < i0.length; ii++) 
 *             if (i0[ii] >= value) anz++;
 *         IJ.showMessage(" ", "Number of pixels: " + anz);
 *         return new Object[] { mm, null };
 *     
 *     Counts all pixels (or voxels) in the image (or volume) with a value 
 *     larger or equal 10.  Or
 *     
 *         int offx = (m3[0] - m5[0]) / 2;
 *         int offy = (m3[1] - m5[1]) / 2;
 *         float[] out = (float[])i3.clone();
 *         for (int jj = 0; jj < m5[1]; jj++) 
 *             for (int ii = 0; ii < m5[0]; ii++) 
 *         	out[ii + offx + (jj + offy) * m3[0]] = 
 *         	    (i3[ii+offx + (jj+offy) * m3[0]] + 
 *         	     i5[ii + jj * m5[0]]) / 2f;
 *         return new Object[] { m3, out };
 *     
 *     takes the smaller image i5 and puts it into the center of the 
 *     larger image i3.
 *     
 *     Or it is even possible to create your own images:
 *     
 *         int mx = 256;
 *         int my = 200;
 *         float[] out = new float[mx * my];
 *         for (int jj = 0; jj < my; jj++) 
 *             for (int ii = 0; ii < mx; ii++) out[ii + jj * mx] = ii;
 *         return new Object[] { new int[] { mx, my }, out };
 *     
 *     creates an image containing a ramp, or
 *     
 *         int mx = 256;
 *         int my = 200;
 *         float[] out = new float[mx * my];
 *         for (int jj = 0; jj < my; jj++) 
 *             for (int ii = 0; ii < mx; ii++) {
 *                 if (Math.sqrt(Math.pow(ii - mx / 2, 2) + 
 *                               Math.pow(jj - my / 2, 2)) < 80) 
 *                     out[ii + jj * mx] = 255;
 *             }
 *         return new Object[] { new int[] { mx, my }, out };
 *     
 *     creates an image containing a circle mask in the center, or
 *     
 *         int max = 255;
 *         int mx = 256;
 *         int my = 200;
 *         float[] out = new float[mx * my];
 *         for (int jj = 0; jj < my; jj++) 
 *             for (int ii = 0; ii < mx; ii++) {
 *                 double px = -2. + (double)ii / 100.;
 *                 double py = -1. + (double)jj / 100.;
 *     
 *                 double zx = 0.0, zy = 0.0;
 *                 double zx2 = 0.0, zy2 = 0.0;
 *                 int value = 0;
 *                 while (value < max && zx2 + zy2 < 4.0) {
 *                     zy = 2.0 * zx * zy + py;
 *                     zx = zx2 - zy2 + px;
 *                     zx2 = zx * zx;
 *                     zy2 = zy * zy;
 *                     value++;
 *                 }
 *                 out[ii + jj * mx] = 50f * (float)Math.log(value);
 *             }
 *         return new Object[] { new int[] { mx, my }, out };
 *     
 *     creates the famous Mandelbrot fractal!
 *     
 * 2 - Format for output image: the format of the output image(s) can be 
 *     selected here.
 * 3 - Entire stack processing? valid if operation is to be performed on one 
 *     or more image stacks.
 * </pre>
 */
public class xImage_Calculator implements PlugInFilter, DialogListener, ActionListener {

	/**
	 * These settings are static, so the last operations, format and stack choice are offered again
	 * on the next run.
	 */
	private static boolean processStack = false;
	private static String[] sourcesList = new String[0];
	private static String operations = "";
	private static String[] numbitsBid = {"byte gray", "short gray", "float gray", "int color", "int color, per channel"};
	/**
	 * Maps each format choice to the ImagePlus type constant used for output: GRAY8, GRAY16,
	 * GRAY32 and COLOR_RGB. Both color choices map to 4, so operationPixel tells them apart by
	 * numbitsBidIndex itself.
	 */
	private static int[] numbitsBidI = {ImagePlus.GRAY8, ImagePlus.GRAY16, ImagePlus.GRAY32, ImagePlus.COLOR_RGB, ImagePlus.COLOR_RGB};
	private static int numbitsBidIndex = 0;
	
	private GenericDialog gd;
	private boolean stackAvailable;
	private int stackID = 0;
	private ImageStack nstack = null;
	private int[] openImaList;
	private String[] selectedLabels = null;
	private int[][] mxyz = null;
	private int[] typs = null;
	private float[][] gmas;
	private int[][] imas;
	private boolean abbruch = false;
	private int[] omxyz = null;
	private float[] ogima = null;
	private int[] oiima = null;
	private String title = "Image Calculator";
	private javax.swing.Timer monitor;
	private String imageTitle = null;
	
	private xImageJhelp hlp;
	private String hlpText = 
		"This program provides an extended image calculator for 2D or 3D images.  \n" + 
		"Instead of a few restricted operations, this program allows an unlimited \n" + 
		"number of numerical expressions on a subset of the open images or \n" + 
		"stacks.  Regular java expressions can be provided as expressions for \n" + 
		"calculation of the resulting pixel values from the original pixel \n" + 
		"valuse.  Alternatively, java program snippets can be specified for \n" + 
		"assessing and changing the full image variables.  The advantage of this \n" + 
		"mode is that the pixel values can be optionally combined at arbitrary \n" + 
		"positions.\n" + 
		"\n" + 
		"The following arguments are available:\n" + 
		"1 - Operations for the image calculator (java syntax): this field \n" + 
		"    specifies the operations to be performed on the image(s).  Regular \n" + 
		"    java expressions must be specified.  A variable is assigned for each \n" + 
		"    open image or image stack.  The valid variable names i0, i1,... are \n" + 
		"    listed above the field provided for the operations.  The variables \n" + 
		"    i0, i1,...  possess \"float\" format for gray level images and \n" + 
		"    \"int\" format for color images.  In addition, the voxel position \n" + 
		"    at (x, y, z) is given by integer variables named x, y, z.\n" + 
		"    \n" + 
		"    For instance, the operation \n" + 
		"    \n" + 
		"        (i0 + i1) / 2\n" + 
		"    \n" + 
		"    yields the mean value of image i0 and image i1.  The operation \n" + 
		"    \n" + 
		"        (i0 > 170)? \n" + 
		"            java.awt.Color.red.getRGB() : java.awt.Color.black.getRGB()\n" + 
		"    \n" + 
		"    displays a mask where regions higher than 170 are red.  The operation \n" + 
		"    \n" + 
		"        (i0==255)? -16711936 : \n" + 
		"            ((i1==255)? -16776961 : ((i2==255)? -16777216 : -65536))\n" + 
		"    \n" + 
		"    takes three binary images i0, i1, i2 and creates a colored mask \n" + 
		"    out of it.  The operation \n" + 
		"    \n" + 
		"        Math.pow(i0, 2.)\n" + 
		"    \n" + 
		"    yields the power of two of the image i0.  Or the operation \n" + 
		"    \n" + 
		"        i0 + x\n" + 
		"    \n" + 
		"    creates a copy of the image i0 overlayed by a ramp.  And \n" + 
		"    \n" + 
		"        x // i0\n" + 
		"    \n" + 
		"    creates the ramp only.  In this case, instead of a simple command \n" + 
		"    \"x\" (which would create no image), a comment \"i0\" is attached \n" + 
		"    to the command (\"//\" means a comment in java).  The reason for \n" + 
		"    why this is necessary is to provide a clue about the size of the \n" + 
		"    resulting image which now turns out to be equal to the size of \n" + 
		"    image i0.\n" + 
		"    \n" + 
		"        Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0\n" + 
		"    \n" + 
		"    creates an image of the same size as i0 containing a halo with \n" + 
		"    the center of (100, 200).\n" + 
		"    \n" + 
		"        (Math.sqrt(Math.pow(150 - x, 2) + \n" + 
		"         Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0\n" + 
		"    \n" + 
		"    creates an image of the same size as i0 containing a circular mask \n" + 
		"    around point (100, 200).  The comment \"// i0\" is necessary for the \n" + 
		"    definition of the image size to the size of i0.\n" + 
		"    \n" + 
		"        (Math.sqrt(Math.pow(mx / 2 - x, 2) + \n" + 
		"         Math.pow(my / 2 - y, 2)) < mx / 2)? i3 : 0\n" + 
		"    \n" + 
		"    takes the content of the image and uses the variables mx and my \n" + 
		"    holding the image size.  Finally, \n" + 
		"    \n" + 
		"        (((int)i0 ^ (int)i1) > 0)? 255 : 0\n" + 
		"    \n" + 
		"    performs an exclusive OR operation of image i0 and image i1. \n" + 
		"    \n" + 
		"    \n" + 
		"    Instead of working pixelwise, the full images can also be modified \n" + 
		"    by java program snippets.  Full image mode is assumed as soon as \n" + 
		"    square brackets can be found in the command lines.  In this case \n" + 
		"    in addition to the variable names i0, i1,..., the image sizes are \n" + 
		"    given by int[] variables m0, m1,... of length 3 containing the \n" + 
		"    number of voxels of the open images x, y, z.  As return value, an \n" + 
		"    array of objects must be provided containing an int[] array with \n" + 
		"    the size of the output image and either a float[] (for gray level \n" + 
		"    images) or an int[] (for color images) array containing the output \n" + 
		"    image itself.  For instance, \n" + 
		"    \n" + 
		"        float[] out = new float[i0.length];\n" + 
		"        for (int ii = 0; ii < out.length; ii++) \n" + 
		"            out[ii] = (i0[ii] + i1[ii]) / 2f;\n" + 
		"        return new Object[] { m0, out };\n" + 
		"    \n" + 
		"    performs the same operation as the pixelwise operation (i0 + i1) / 2 \n" + 
		"    above.\n" + 
		"    \n" + 
		"        float value = 10f;\n" + 
		"        int[] mm = m0;\n" + 
		"        int anz = 0;\n" + 
		"        for (int ii = 0; ii < i0.length; ii++) \n" + 
		"            if (i0[ii] >= value) anz++;\n" + 
		"        IJ.showMessage(\" \", \"Number of pixels: \" + anz);\n" + 
		"        return new Object[] { mm, null };\n" + 
		"    \n" + 
		"    Counts all pixels (or voxels) in the image (or volume) with a value \n" + 
		"    larger or equal 10.  Or\n" + 
		"    \n" + 
		"        int offx = (m3[0] - m5[0]) / 2;\n" + 
		"        int offy = (m3[1] - m5[1]) / 2;\n" + 
		"        float[] out = (float[])i3.clone();\n" + 
		"        for (int jj = 0; jj < m5[1]; jj++) \n" + 
		"            for (int ii = 0; ii < m5[0]; ii++) \n" + 
		"        \tout[ii + offx + (jj + offy) * m3[0]] = \n" + 
		"        \t    (i3[ii+offx + (jj+offy) * m3[0]] + \n" + 
		"        \t     i5[ii + jj * m5[0]]) / 2f;\n" + 
		"        return new Object[] { m3, out };\n" + 
		"    \n" + 
		"    takes the smaller image i5 and puts it into the center of the \n" + 
		"    larger image i3.\n" + 
		"    \n" + 
		"    Or it is even possible to create your own images:\n" + 
		"    \n" + 
		"        int mx = 256;\n" + 
		"        int my = 200;\n" + 
		"        float[] out = new float[mx * my];\n" + 
		"        for (int jj = 0; jj < my; jj++) \n" + 
		"            for (int ii = 0; ii < mx; ii++) out[ii + jj * mx] = ii;\n" + 
		"        return new Object[] { new int[] { mx, my }, out };\n" + 
		"    \n" + 
		"    creates an image containing a ramp, or\n" + 
		"    \n" + 
		"        int mx = 256;\n" + 
		"        int my = 200;\n" + 
		"        float[] out = new float[mx * my];\n" + 
		"        for (int jj = 0; jj < my; jj++) \n" + 
		"            for (int ii = 0; ii < mx; ii++) {\n" + 
		"                if (Math.sqrt(Math.pow(ii - mx / 2, 2) + \n" + 
		"                              Math.pow(jj - my / 2, 2)) < 80) \n" + 
		"                    out[ii + jj * mx] = 255;\n" + 
		"            }\n" + 
		"        return new Object[] { new int[] { mx, my }, out };\n" + 
		"    \n" + 
		"    creates an image containing a circle mask in the center, or\n" + 
		"    \n" + 
		"        int max = 255;\n" + 
		"        int mx = 256;\n" + 
		"        int my = 200;\n" + 
		"        float[] out = new float[mx * my];\n" + 
		"        for (int jj = 0; jj < my; jj++) \n" + 
		"            for (int ii = 0; ii < mx; ii++) {\n" + 
		"                double px = -2. + (double)ii / 100.;\n" + 
		"                double py = -1. + (double)jj / 100.;\n" + 
		"    \n" + 
		"                double zx = 0.0, zy = 0.0;\n" + 
		"                double zx2 = 0.0, zy2 = 0.0;\n" + 
		"                int value = 0;\n" + 
		"                while (value < max && zx2 + zy2 < 4.0) {\n" + 
		"                    zy = 2.0 * zx * zy + py;\n" + 
		"                    zx = zx2 - zy2 + px;\n" + 
		"                    zx2 = zx * zx;\n" + 
		"                    zy2 = zy * zy;\n" + 
		"                    value++;\n" + 
		"                }\n" + 
		"                out[ii + jj * mx] = 50f * (float)Math.log(value);\n" + 
		"            }\n" + 
		"        return new Object[] { new int[] { mx, my }, out };\n" + 
		"    \n" + 
		"    creates the famous Mandelbrot fractal!\n" + 
		"    \n" + 
		"2 - Format for output image: the format of the output image(s) can be \n" + 
		"    selected here.\n" + 
		"3 - Entire stack processing? valid if operation is to be performed on one \n" + 
		"    or more image stacks.\n";

/**
 * Method implementation of interface PlugInFilter.
 */
	public int setup(String arguments, ImagePlus imagePlus) {
		if (imagePlus != null) imageTitle = imagePlus.getTitle();
		openImaList = WindowManager.getIDList();
		if (openImaList == null) openImaList = new int[0];
		sourcesList = new String[openImaList.length];
		mxyz = new int[openImaList.length][];
		typs = new int[openImaList.length];
		gmas = new float[openImaList.length][];
		imas = new int[openImaList.length][];
		stackAvailable = false;
		int pi = 0;
		for (int ii = 0; ii < openImaList.length; ii++) {
			ImagePlus ipi = WindowManager.getImage(openImaList[ii]);
			if (ipi == null) continue;
			// Labels are packed by pi over the images still open, while mxyz and typs keep the
			// window-list index ii. Entries for windows that closed in between stay null.
			sourcesList[pi++] = getLabel(ipi);
			mxyz[ii] = new int[3];
			mxyz[ii][0] = ipi.getWidth();
			mxyz[ii][1] = ipi.getHeight();
			// Depth is the plane count, channels x slices x frames of a hyperstack in stack order.
			mxyz[ii][2] = ipi.getStackSize();
			typs[ii] = ipi.getType();
			if (mxyz[ii][2] > 1) stackAvailable = true;
		}
		if (sourcesList.length == 0) sourcesList = new String[0];
		if (!showDialog(imagePlus)) return DONE;
		// Open images are never written by this filter. Results always go to new windows, hence
		// NO_CHANGES and NO_UNDO.
		int ret = PlugInFilter.NO_CHANGES + PlugInFilter.NO_UNDO;
		if (processStack)
			ret += PlugInFilter.DOES_ALL + PlugInFilter.DOES_STACKS;
		else
			ret += PlugInFilter.DOES_ALL;
		return ret;
	} // public int setup(String arguments, ImagePlus imagePlus)

	private static String getLabel(ImagePlus imagePlus) {
		if (imagePlus == null) return null;
		String retVal = "";
		if (imagePlus.getOriginalFileInfo() != null) {
			if (imagePlus.getOriginalFileInfo() != null) {
				if (imagePlus.getOriginalFileInfo().directory != null)
					retVal += imagePlus.getOriginalFileInfo().directory.replace('\\', '/');
			}
			// A file-backed image is labelled by its directory. The title is appended only for
			// single images or when there is no directory.
			if (imagePlus.getNSlices() == 1 || retVal.trim().length() == 0)
				retVal += imagePlus.getTitle();
		} else if ((imagePlus.getImage() != null) && (imagePlus.getFileInfo() != null)) {
			if (imagePlus.getOriginalFileInfo() != null) {
				if (imagePlus.getOriginalFileInfo().directory != null)
					retVal += imagePlus.getFileInfo().directory.replace('\\', '/');
			}
			if (imagePlus.getNSlices() == 1 || retVal.trim().length() == 0)
				retVal += imagePlus.getTitle();
		} else {
			// An image without file info is described by its title, width x height x slices, type
			// code, channels and frames.
			retVal += imagePlus.getTitle() + " " + imagePlus.getWidth() +
					" x " + imagePlus.getHeight() +
					" x " + imagePlus.getNSlices() +
					", " + imagePlus.getType() +
					", " + imagePlus.getNChannels() +
					", " + imagePlus.getNFrames();
		}
		return retVal;
	} // private static String getLabel(ImagePlus imagePlus)

/**
 * Method implementation of interface PlugInFilter.
 */
@SuppressWarnings("unused")
	public void run(ImageProcessor ip) {
		// abbruch is set after a failed evaluation, so the remaining per-slice calls return at
		// once.
		if (abbruch) return;
		// The timer reports progress every 2000 ms through actionPerformed. It is stopped on both
		// exit paths below.
		monitor = new javax.swing.Timer(2000, this);
		monitor.start();
		
		// Stack processing or not
		if (!processStack) for (int ii = 0; ii < mxyz.length; ii++)
			mxyz[ii][2] = 1;

		// Initializing
		if (stackID == 0) {
			IJ.showStatus("Image calculator...");
			IJ.showProgress(0, 100);
			// Without stack processing every depth was set to 1 above, so only the current slice
			// is read and the output has one slice.
			omxyz = new int[3];
			for (int ii = 0; ii < mxyz.length; ii++) {
				// An image counts as used when its whole name occurs anywhere in the operation text,
				// so a name inside a Java comment also counts. This is what lets "x // i0" size the
				// output by i0. The name "i1" is not found inside "i12".
				// Unused images get a null size entry and are then skipped in input and in the
				// argument lists.
				if (!operations.matches("(?s).*\\bi" + ii + "\\b.*")) mxyz[ii] = null;
				else for (int jj = 0; jj < 3; jj++) {
					// The output size is the per-axis maximum over all used images. For example,
					// 512x256x1 and 300x400x5 give 512x400x5.
					if (mxyz[ii][jj] > omxyz[jj])
						omxyz[jj] = mxyz[ii][jj];
				}
			}
			
			///////////////////////////////////////////////////////
			// Input ///////////////////////////////////////////////
			///////////////////////////////////////////////////////
			imageInput();
			IJ.showProgress(10, 100);
			
			///////////////////////////////////////////////////////
			// Operations //////////////////////////////////////////
			///////////////////////////////////////////////////////
			boolean returnFlag = false;
			// Full mode is chosen as soon as a '[' appears anywhere in the operation text,
			// including inside comments.
			if (operations.indexOf('[') < 0) returnFlag = operationPixel();
			else returnFlag = operationFull();
			// Stops on a compile or runtime error. It also stops when no output array was
			// produced, as with a snippet returning null for the image.
			if (returnFlag || (ogima == null && oiima == null)) {
				monitor.stop();
				IJ.showProgress(100, 100);
				abbruch = true;
				return;
			}
			
			///////////////////////////////////////////////////////
			// Output //////////////////////////////////////////////
			///////////////////////////////////////////////////////
			try {
				imageOutput();
			} finally {
				monitor.stop();
			}
			IJ.showStatus("");
			IJ.showProgress(100, 100);
		} // if (stackID == 0)
		stackID++;

		// Finishing off
		monitor.stop();
	} // public void run(ImageProcessor ip)

	public void imageInput() {
		for (int ii = 0; ii < openImaList.length; ii++) {
			ImagePlus ipi = WindowManager.getImage(openImaList[ii]);
			if (ipi == null || mxyz[ii] == null) continue;
			int typ = ipi.getType();
			ipi.getProcessor().getNChannels();
			int slici = ipi.getCurrentSlice();
			int offi = 0;
			// Buffers hold one slice after another in row order, so voxel (x, y, z) is at x + y*mx
			// + z*mx*my. offi advances by one slice per pass.
			int mslic = mxyz[ii][0] * mxyz[ii][1];
			if (typ != ImagePlus.COLOR_RGB) gmas[ii] = new float[mslic * mxyz[ii][2]];
			else imas[ii] = new int[mslic * mxyz[ii][2]];
			for (int jj = 0; jj < mxyz[ii][2]; jj++) {
				ImageProcessor ipp = null;
				if (processStack) {
					ipp = ipi.getStack().getProcessor(jj + 1);
				}
				else {
					ipp = ipi.getStack().getProcessor(slici);
				}
				ImageProcessor ipc = ipp.crop();
				switch (typ) {
					case ImagePlus.GRAY8:
					case ImagePlus.COLOR_256: {
						byte[] bpix = (byte[])ipc.getPixelsCopy();
						for (int kk = 0; kk < mslic; ++kk) {
							float fval = 0.f;
							// Java bytes are signed, so negative values are shifted up by 256. For
							// example, -56 becomes 200.
							if (bpix[kk] >= 0) fval = bpix[kk];
							else fval = 256 + bpix[kk];
							gmas[ii][offi + kk] = fval;
						}
					} break;
					case ImagePlus.GRAY16: {
						short[] bpix = (short[])ipc.getPixelsCopy();
						for (int kk = 0; kk < mslic; ++kk) {
							float fval = 0.f;
							fval = bpix[kk];
							// Shorts are corrected the same way, so -25536 becomes 40000.
							if (fval < 0.f) fval = 65536 + fval;
							gmas[ii][offi + kk] = fval;
						}
					} break; 
					case ImagePlus.GRAY32: {
						float[] bpix = (float[])ipc.getPixelsCopy();
						for (int kk = 0; kk < mslic; ++kk) {
							gmas[ii][offi + kk] = bpix[kk];
						}
					} break;
					case ImagePlus.COLOR_RGB: {
						int[] bpix = (int[])ipc.getPixelsCopy();
						for (int kk = 0; kk < mslic; ++kk) {
							imas[ii][offi + kk] = bpix[kk];
						}
					} break;
				} // switch (typ)
				offi += mslic;
			} // for jj
		} // for ii
	} // public void imageInput()
	private boolean operationPixel() {
		// Arguments are the used image names in window-list order, followed by x, y, z and the
		// output size mx, my, mz. Images are passed as double and the rest as int.
		String[] args0 = new String[mxyz.length];
		int anz = 0;
		for (int ii = 0; ii < mxyz.length; ii++)
			if (mxyz[ii] != null)
				args0[anz++] = "i" + ii;
		String[] args = new String[anz + 6];
		System.arraycopy(args0, 0, args, 0, anz);
		args[anz + 0] = "x";
		args[anz + 1] = "y";
		args[anz + 2] = "z";
		args[anz + 3] = "mx";
		args[anz + 4] = "my";
		args[anz + 5] = "mz";
		Object[] argo = null;
		Class[] argc = new Class[anz + 6];
		for (int ii = 0; ii < anz; ii++)
			argc[ii] = double.class;
		for (int ii = anz; ii < anz + 6; ii++)
			argc[ii] = int.class;
		ExpressionEvaluator ee = null;
		try {

			// Compiles the text once as a Java expression of type double. A compile error is
			// reported and counts as failure.
			ee = new ExpressionEvaluator(
					operations,
					double.class,
					args,
					argc);
		} catch (Exception ex) {
			IJ.showMessage(
					"Operation Error",
					"Problem in operation string\n" + 
					operations + "\n" + 
					ex);
			return true;
		}
		
		try {
			int iio = 0;
			// Any gray format computes floats into ogima. The two color formats fill oiima
			// instead.
			if (numbitsBidI[numbitsBidIndex] != ImagePlus.COLOR_RGB) {
				argo = new Object[anz + 6];
				ogima = new float[omxyz[0] * omxyz[1] * omxyz[2]];
				argo[anz + 3] = new Integer(omxyz[0]);
				argo[anz + 4] = new Integer(omxyz[1]);
				argo[anz + 5] = new Integer(omxyz[2]);
				for (int zz = 0; zz < omxyz[2]; zz++) {
					argo[anz + 2] = new Integer(zz);
					for (int yy = 0; yy < omxyz[1]; yy++) {
						argo[anz + 1] = new Integer(yy);
						for (int xx = 0; xx < omxyz[0]; xx++) {
							argo[anz + 0] = new Integer(xx);
							// anz is reused here as the cursor for the image arguments. After the
							// inner loop it is back at the image count, so the x, y, z slots at
							// anz+0..2 stay where they were placed before the reset.
							anz = 0;
							for (int ii = 0; ii < mxyz.length; ii++) {
								if (mxyz[ii] != null) {
									double val = 0;
									// A position outside a smaller image passes 0 for that image,
									// so images of different sizes can be combined.
									if (xx >= mxyz[ii][0] ||
											yy >= mxyz[ii][1] ||
											zz >= mxyz[ii][2])
										argo[anz++] = new Double(val);
									else {	
										int ooz = xx + yy * mxyz[ii][0] + zz * mxyz[ii][0] * mxyz[ii][1];
										if (typs[ii] != ImagePlus.COLOR_RGB)
											val = gmas[ii][ooz];
										else {
											int cval = imas[ii][ooz];
											Color coli = new Color(cval);
											float[] hsbvals = new float[3];
											hsbvals = Color.RGBtoHSB(coli.getRed(), coli.getGreen(), coli.getBlue(), hsbvals);
											// A color input becomes its HSB brightness scaled to
											// 0..255. This equals the largest of its three
											// channels, so (200, 50, 10) gives 200.
											val = 255. * hsbvals[2];
										}
										argo[anz++] = new Double(val);
									}
								}
							}
							// The loops run x fastest, then y, then z, so iio follows the same
							// layout as the input buffers.
							double oVal = ((Double)ee.evaluate(argo)).doubleValue();
							ogima[iio++] = (float)oVal;
						}
					}
				}
			} else if (numbitsBidIndex == 3) {
				argo = new Object[anz + 6];
				oiima = new int[omxyz[0] * omxyz[1] * omxyz[2]];
				argo[anz + 3] = new Integer(omxyz[0]);
				argo[anz + 4] = new Integer(omxyz[1]);
				argo[anz + 5] = new Integer(omxyz[2]);
				for (int zz = 0; zz < omxyz[2]; zz++) {
					argo[anz + 2] = new Integer(zz);
					for (int yy = 0; yy < omxyz[1]; yy++) {
						argo[anz + 1] = new Integer(yy);
						for (int xx = 0; xx < omxyz[0]; xx++) {
							argo[anz + 0] = new Integer(xx);
							anz = 0;
							for (int ii = 0; ii < mxyz.length; ii++) {
								if (mxyz[ii] != null) {
									double val = 0;
									if (xx >= mxyz[ii][0] ||
											yy >= mxyz[ii][1] ||
											zz >= mxyz[ii][2])
										;
									else {	
										int ooz = xx + yy * mxyz[ii][0] + zz * mxyz[ii][0] * mxyz[ii][1];
										if (typs[ii] != ImagePlus.COLOR_RGB) {
											val = Math.round(gmas[ii][ooz]);
										} else
											val = imas[ii][ooz];
									}
									argo[anz++] = new Double(val);
								} // if (mxyz[ii] != null)
							} // for (ii)
							double oVal = ((Double)ee.evaluate(argo)).doubleValue();
							// The rounded result is stored unchanged and later read as a packed
							// RGB value.
							oiima[iio++] = (int)Math.round(oVal);
						}
					}
				}
			} else if (numbitsBidIndex == 4) {
				argo = new Object[anz + 6];
				Object[] argo1 = new Object[anz + 6];
				Object[] argo2 = new Object[anz + 6];
				oiima = new int[omxyz[0] * omxyz[1] * omxyz[2]];
				argo[anz + 3] = new Integer(omxyz[0]);
				argo[anz + 4] = new Integer(omxyz[1]);
				argo[anz + 5] = new Integer(omxyz[2]);
				argo1[anz + 3] = new Integer(omxyz[0]);
				argo1[anz + 4] = new Integer(omxyz[1]);
				argo1[anz + 5] = new Integer(omxyz[2]);
				argo2[anz + 3] = new Integer(omxyz[0]);
				argo2[anz + 4] = new Integer(omxyz[1]);
				argo2[anz + 5] = new Integer(omxyz[2]);
				for (int zz = 0; zz < omxyz[2]; zz++) {
					// The same compiled expression is evaluated three times per voxel, once each
					// with the red, green and blue values of every input.
					argo[anz + 2] = argo1[anz + 2] = argo2[anz + 2] = new Integer(zz);
					for (int yy = 0; yy < omxyz[1]; yy++) {
						argo[anz + 1] = argo1[anz + 1] = argo2[anz + 1] = new Integer(yy);
						for (int xx = 0; xx < omxyz[0]; xx++) {
							argo[anz + 0] = argo1[anz + 0] = argo2[anz + 0] = new Integer(xx);
							anz = 0;
							for (int ii = 0; ii < mxyz.length; ii++) {
								if (mxyz[ii] != null) {
									double rval = 0.;
									double gval = 0.;
									double bval = 0.;
									if (xx >= mxyz[ii][0] ||
											yy >= mxyz[ii][1] ||
											zz >= mxyz[ii][2])
										;
									else {	
										int ooz = xx + yy * mxyz[ii][0] + zz * mxyz[ii][0] * mxyz[ii][1];
										if (typs[ii] != ImagePlus.COLOR_RGB) {
											// A gray input feeds the same rounded value to all
											// three channels.
											rval = gval = bval = Math.round(gmas[ii][ooz]);
										} else  {
											int cval = imas[ii][ooz];
											Color coli = new Color(cval);
											rval = coli.getRed();
											gval = coli.getGreen();
											bval = coli.getBlue();
										}
									}
									argo[anz] = new Double(rval);
									argo1[anz] = new Double(gval);
									argo2[anz] = new Double(bval);
									anz++;
								} // if (mxyz[ii] != null)
							} // for (ii)
							double oVal = ((Double)ee.evaluate(argo)).doubleValue();
							int ooVal = (int)Math.round(oVal);
							// Each channel result is rounded and clamped to 0..255. For example,
							// 300.4 becomes 255 and -3 becomes 0.
							if (ooVal < 0) ooVal = 0;
							if (ooVal > 255) ooVal = 255;
							oVal = ((Double)ee.evaluate(argo1)).doubleValue();
							int ooVal1 = (int)Math.round(oVal);
							if (ooVal1 < 0) ooVal1 = 0;
							if (ooVal1 > 255) ooVal1 = 255;
							oVal = ((Double)ee.evaluate(argo2)).doubleValue();
							int ooVal2 = (int)Math.round(oVal);
							if (ooVal2 < 0) ooVal2 = 0;
							if (ooVal2 > 255) ooVal2 = 255;
							Color colo = new Color(ooVal, ooVal1, ooVal2);
							oiima[iio++] = colo.getRGB();
						}
					}
				}
			}
		} catch (Exception ex) {
			IJ.showMessage(
					"Operation Error",
					"Problem in operation string\n" + 
					operations + ":\n" + 
					ex);
			return true;
		} // try/catch
		return false;
	} // private boolean operationPixel()
	private boolean operationFull() {
		
		Object[] argo0 = new Object[2 * mxyz.length];
		Class[] argc0 = new Class[2 * mxyz.length];
		
		String params = "";
		int anz = 0;
		for (int ii = 0; ii < mxyz.length; ii++)
			if (mxyz[ii] != null) {
				// Each used image contributes an int[] size m<ii> followed by its pixels: float[]
				// for gray, int[] for color. The parameter text and the class array are built in
				// the same order, so getMethod finds eval.
				argo0[anz] = mxyz[ii];
				argc0[anz++] = int[].class;
				params += "int[] m" + ii + ", ";
				if (gmas[ii] != null) {
					// The buffers are passed as they are, so a snippet writing into i<ii> changes
					// these copies and not the open images.
					argo0[anz] = gmas[ii];
					argc0[anz++] = float[].class;
					params += "float[] i" + ii + ", ";
				} else if (imas[ii] != null) {
					argo0[anz] = imas[ii];
					argc0[anz++] = int[].class;
					params += "int[] i" + ii + ", ";
				}
			}
		Object[] argo = new Object[anz];
		System.arraycopy(argo0, 0, argo, 0, anz);
		Class[] argc = new Class[anz];
		System.arraycopy(argc0, 0, argc, 0, anz);		
		// Drops the trailing ", " after the last parameter.
		if (params.length() > 2)
			params = params.substring(0, params.length() - 2);

		// The operation text becomes the body of a static method eval in a generated class, with
		// Color and IJ imported.
		String function = 
			"import java.awt.Color;\n" + 
			"import ij.IJ;\n" + 
			"public static Object[] eval(" + params.trim() + ") {\n" + 
			operations + 
			"} // eval";

		// Describes the processing stage for the error message
		String stage = "";
		try {
			stage = "instanciating ClassBodyEvaluator";
			org.codehaus.janino.ClassBodyEvaluator cbe = new org.codehaus.janino.ClassBodyEvaluator(
					function);
			Class cls = cbe.getClazz();
			stage = "in getMethod(...)";
			java.lang.reflect.Method m = cls.getMethod("eval", argc);
			stage = "in invoking method with invoke(...)";
			Object[] result = (Object[])m.invoke(null, argo);
			stage = "in evaluating function output";
			if (result != null) {
				// Element 0 of the returned array must be the output size and element 1 the
				// pixels. A float[] gives gray output and an int[] gives color output; with
				// element 1 null, nothing is shown.
				if (result[0] != null) omxyz = (int[])result[0];
				if (result[1] != null) {
					if (result[1] instanceof float[]) {
						ogima = (float[])result[1];
					} else if (result[1] instanceof int[]) {
						oiima = (int[])result[1];
					}
				}
			}
		} catch (Exception ex) {
			// Numbers the operation lines for the message, starting at 2. When the text ends in a
			// newline, the number left over for the empty last line is cut off. For example,
			// "a;\nb;\n" gets only the prefixes 2 and 3.
			int kk = 2;
			String numbered = kk++ + "        ";
			String rest = operations;
			while (rest.indexOf("\n") >= 0) {
				numbered += rest.substring(0, rest.indexOf("\n") + 1) + (kk++ + "        ");
				rest = rest.substring(rest.indexOf("\n") + 1);
			}
			if (rest.trim().length() > 0)
				numbered += rest;
			else numbered = numbered.substring(0, numbered.length() - ((kk-1) + "        ").length());
			IJ.showMessage(
					"Operation Error",
					"Problem " + stage + "\nfor operation string\n \n" + 
					numbered + 
					"\n \nMessage:\n" + 
					ex);
			return true;
		} // try/catch
		return false;
	} // private boolean operationFull()
	public void imageOutput() {
		int[] iio = null;
		float[] gio = null;
		int leng = 0;
		// Only the buffer that matches the chosen format is used. If the operation filled the
		// other one, leng stays 0 and no window opens.
		if (numbitsBidI[numbitsBidIndex] != ImagePlus.COLOR_RGB) {
			gio = ogima;
			if (gio != null) leng = gio.length;
		}
		else {
			iio = oiima;
			if (iio != null) leng = iio.length;
		}
		ColorModel defaultCM = makeDefaultColorModel();
		int mslic = omxyz[0] * omxyz[1];
		// One processor is built per slice of omxyz[0] x omxyz[1] values until the buffer is used
		// up.
		for (int jj = 0; mslic * jj < leng; ++jj) {
			ImageProcessor ipp = null;
			switch (numbitsBidI[numbitsBidIndex]) {
				case ImagePlus.GRAY8: {
					byte[] bpix = new byte[mslic];
					for (int kk = 0; kk < mslic; ++kk) {
						// Values are rounded, clamped to 0..255 and moved into signed byte range.
						// For example, 200 is stored as -56, which ImageJ reads back as 200.
						double fval = Math.round(gio[kk + jj * mslic]);
						if (fval < 0.) fval = 0.;
						else if (fval > 255.) fval = 255.;
						if (fval >= 128.) fval -= 256.;
						bpix[kk] = (byte)fval;
					}
					ipp = new ByteProcessor(omxyz[0], omxyz[1], bpix, defaultCM);
				} break;
				case ImagePlus.GRAY16: {
					short[] bpix = new short[mslic];
					for (int kk = 0; kk < mslic; ++kk) {
						double fval = Math.round(gio[kk + jj * mslic]);
						// Values are clamped to 0..65535, and those above 32767 wrap to negative so
						// that they read back unsigned; 40000 is stored as -25536.
						if (fval < 0.) fval = 0.;
						else if (fval > 65535.) fval = 65535.;
						if (fval > 32767.) 
							fval -= 65536.;
						bpix[kk] = (short)fval;
					}
					ipp = new ShortProcessor(omxyz[0], omxyz[1], bpix, defaultCM);
				} break; 
				case ImagePlus.GRAY32: {
					float[] bpix = new float[mslic];
					for (int kk = 0; kk < mslic; ++kk) {
						bpix[kk] = gio[kk + jj * mslic];
					}
					ipp = new FloatProcessor(omxyz[0], omxyz[1], bpix, defaultCM);
				} break;
				case ImagePlus.COLOR_RGB: {
					int[] bpix = new int[mslic];
					for (int kk = 0; kk < mslic; ++kk) {
						bpix[kk] = iio[kk + jj * mslic];
					}
					ipp = new ColorProcessor(omxyz[0], omxyz[1], bpix);
				} break;
			} // switch (numbitsBidIndex)
			ImagePlus current = WindowManager.getCurrentImage();
			// In stack mode the slices are gathered into one stack, and a single window opens
			// after the last slice. Its channel, slice and frame layout and its hyperstack or
			// composite mode are taken from the current image.
			if (processStack) {
				if (nstack == null) {
					nstack = new ImageStack(omxyz[0], omxyz[1], ipp.getColorModel());
				}
				nstack.addSlice("calc" + jj, ipp);
				if ((jj+1) * mslic == leng) {
					ImagePlus iout = current.createImagePlus();
					iout.setStack(title, nstack);
					int[] dims = current.getDimensions();
					iout.setDimensions(dims[2], dims[3], dims[4]);
					if (current.isHyperStack()) iout.setOpenAsHyperStack(true);
					if (current.isComposite()) iout = new CompositeImage(iout, ((CompositeImage)current).getMode()); 
					iout.show();
				}
			}
			else {
				// Without stack mode, each slice opens its own window.
				ImagePlus iout = new ImagePlus(title, ipp);
				iout.show();
			}
		}
	} // public void imageOutput()
	
	/**
	 * Builds a gray lookup table that maps index i to (i, i, i).
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) i;
			g[i] = (byte) i;
			b[i] = (byte) i;
		}
		return new IndexColorModel(8, 256, r, g, b);
	} // private static ColorModel makeDefaultColorModel()

	private boolean showDialog(ImagePlus imagePlus) {
		String convTitel = "Image calculator";
		// A blocking dialog is used while recording or inside a macro. Otherwise the non-blocking
		// variant is used.
		if (Recorder.record || IJ.macroRunning()) {
			gd = new GenericDialog(convTitel);
		} else {
			gd = new xNonBlockingGenericDialog(convTitel);
		}
		
		gd.addMessage("Possible variables for operations on any open images:");
		String variables = "";
		for (int ii = 0; ii < sourcesList.length; ii++)
			variables += "i" + ii + "    " + sourcesList[ii] + "\n";
		gd.addMessage(variables);

		gd.addMessage("Operations for the image calculator (java syntax):");
		gd.addTextAreas(operations, null, 10, 50);
		
		gd.addChoice("Format for output image", numbitsBid, numbitsBid[numbitsBidIndex]); 
		gd.getCheckboxes();
		gd.getNumericFields();
		
		if (stackAvailable) {
			gd.addCheckbox("Entire stack processing?", processStack);
		}
		
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();

		gd.addDialogListener(this);
		gd.showDialog();
		
		if (gd.wasCanceled()) return false;
		else if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		} // else if
		// Registering the class keeps its static fields alive between runs.
		IJ.register(this.getClass());
		
		// With no open image there is nothing for the filter to run on, so run is called here
		// directly. This lets a snippet create an image from nothing. Returning false then ends
		// setup with DONE.
		if (openImaList.length == 0) {
			this.run(null);
			return false;
		}
		return true;
		
	} // private boolean showDialog(ImagePlus imagePlus)

	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		// GenericDialog keeps a separate cursor per kind of field, so the checkbox can be read
		// before the text. The checkbox exists only when some open image has more than one slice;
		// without it stack processing is off.
		processStack = stackAvailable && gd.getNextBoolean();
		operations = gd.getNextText();
		numbitsBidIndex = gd.getNextChoiceIndex();
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		// Fired every 2000 ms by the timer started in run, to update the status line and progress
		// bar.
		if (e.getSource() == monitor) {
			String actText = "";
			int actVal = 0;
			actText = xFormat.sprintf("calculator %6.2f%% done", new xParam().put(111));
			double monPercent = 70. + 100.*actVal/256.;
			if (monPercent > 100.) monPercent = 100.;
			IJ.showStatus(actText);
			IJ.showProgress((int)Math.round(monPercent), 100);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static class EnableDisableThread extends Thread {
		private boolean stackAvailable = false;
		private boolean processStack = false;
		private GenericDialog gd;
		
		public EnableDisableThread(
				xImage_Calculator xImaCal,				
				boolean par_stackAvailable, 
				boolean par_processStack, 
				GenericDialog par_gd
		) {
			super();
			this.stackAvailable = par_stackAvailable;
			this.processStack = par_processStack;
			this.gd = par_gd;
		}
		/**
		 * The first checkbox is enabled only when stack processing is on. Otherwise it is disabled
		 * and also unchecked, unless a macro is running.
		 */
		public void run() {
			Vector cbs = gd.getCheckboxes();
			if (stackAvailable) {
				if (processStack)
					((Checkbox)cbs.elementAt(0)).setEnabled(true);
				else {
					if (!IJ.macroRunning())
						((Checkbox)cbs.elementAt(0)).setState(false);
					((Checkbox)cbs.elementAt(0)).setEnabled(false);
				} // else
			} // if (stackAvailable)
		} // public void run()
	} // private static class EnableDisableThread extends Thread
	
} // public class xImage_Calculator implements PlugInFilter, DialogListener, ActionListener
