import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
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
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.matrix.xMatrix;
import xjava.polyfit.xPolyfit2D;
import xjava.polyfit.xPolyfit3D;
import xjava.polyfit.xTransformFunc;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 *  plugin for ImageJ: image transform
 */
public class xTransform_2D_3D implements PlugInFilter, DialogListener {

	/* local variables */
	private static int anzpnt      = 3, anzkoeff = 3;
	private static boolean doMaxgrad = false;  // constrict polynomial degree to "anzkoeffT" ?
	private static String snmxyz   = "";       // string array holding the resample array sizes
	private static int[] nmxyz     = null;     // array holding the resample array sizes
	private static String scentrum = "";       // string array holding origin coordinates
	private static double[] centrum = null;    // origin coordinates
	private static String[] type   = new String[] {
		"Translation / rotation / scaling",
		"Matrix multiplication",
		"Cartesian to cylindrical coordinates",
		"Cartesian to spherical coordinates" };
	private static int typeIndex   = 0;        // selection of transform type
	private static boolean doInverse = false;  // perform inverse instead of forward transform?
	private static String sopsTrans;           // translation / rotation / scaling operation string
	private static xMatrix opsTrans = null;    // matrix with translation / rotation / scaling operations
	private static String smatrixOps;          // String holding the 4x4 matrix containting the transformation
	private static boolean processStack = false;  // process entire stack in slice-wise mode or volumetrically?
	private static String[] mode = { "Slice-wise",
		                             "Volumetric" };
	private static int modeIndex = 0;
	private GenericDialog gd;                  // generic dialog
	private int stackSize = 1;                 // number of slices in stack
	private	int stackID = 0;                   // ID of actual image from stack
	private ImagePlus ima = null;              // actual image, the one handed to setup
	private ImageStack stack = null;           // actual stack
	private ImageStack nstack = null;          // stack containing transformed images
	private int[] mxyz = null;                 // dimension of actual data
	private double[] data = null;              // data of inputimage
	private int[] idata = null;                // data of inputimage
	private String imageTitle = null;
	private xImageJhelp hlp;                   // the help button
	private String hlpText =
		"This program provides image transforms for 2D images and for 3D image \n" +
		"volumes.  \n" +
		"\n" +
		"The following arguments are available:\n" +
		" 1 - Array size for resampling polynom fit: size of array that is being \n" +
		"     considered for the polynomial fit around each pixel.\n" +
		" 2 - Polynom degree for resampling polynomial fit: degree for polynomial \n" +
		"     fit around each pixel.\n" +
		" 3 - Constrict polynom degree to 'anzkoeffT' for resampling polynomial \n" +
		"     fit? constrict polynomial degree also at mixed polynom terms to \n" +
		"     the number given in option 2.\n" +
		" 4 - Resample new image to this pixel size: the newly created \n" +
		"     transformed image is being resampled to this pixel size \n" +
		"     (provide comma-separated numbers).\n" +
		" 5 - Centrum coordinates: for some operations (e.g. rotation, scaling, \n" +
		"     cartesian to cylindrical or spherical coordinates), the location \n" +
		"     of the origin is required (provide comma-separated coordinate \n" +
		"     numbers).\n" +
		" 6 - Type of transformation: select between translation, rotation \n" +
		"     and scaling; matrix multiplication (4x4); cartesian to \n" +
		"     cylindrical coordinates, cartesian to spherical coordinates.\n" +
		" 7 - Inverse transform? perform inverse instead of forward transform.\n" +
		" 8 - Operations string containing translation ('t'), rotation ('r') \n" +
		"     and / or scaling ('s') operation(s): Each operation is followed \n" +
		"     by its comma separated translation, rotation or scaling values.  \n" +
		"     Thus, an operation\n" +
		"\n" +
		"     \"t10,-20r30\"\n" +
		"\n" +
		"     defines a translation by (10, -20) followed by a rotation by 30 \n" +
		"     in degrees in 2D around the original center point.  Or\n" +
		"\n" +
		"     \"s0.5,0.8,1.5p0,0,0r-10,20,30t11,-22,33\"\n" +
		"\n" +
		"     defines a scaling by (0.5, 0.8, 1.5) followed by a rotation by \n" +
		"     (-10, 20, 30) in degrees around (0, 0, 0), followd by a \n" +
		"     translation by (11, -22, 33) in 3D.\n" +
		" 9 - Transform operations: .\n" +
		"10 - Matrix operation (4x4):: homogeneous matrix holding the \n" +
		"     transformation.\n" +
		"11 - Entire stack processing? process entire image stack either in \n" +
		"     slice-wise mode or volumetrically.\n" +
		"12 - Processing mode: if stack of image is being provided as input, \n" +
		"     operate either in slice-wise mode or volumetrically.\n";


	/**
	 *  Setup method of the xTransform_2D_3D object for ImageJ
	 *
	 *  @param imp   the active image
	 *  @param arg   argument string given by ImageJ
	 *  @return      the plugin filter flags
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}

		// initialize nmxyz and determine center of image
		nmxyz = new int[] { imp.getWidth(), imp.getHeight(), imp.getStackSize() };
		snmxyz = "" + nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2];
		// The default origin is the geometric centre, e.g. 5 slices give 2.5 in z.
		centrum = new double[] { nmxyz[0] / 2.0, nmxyz[1] / 2.0, nmxyz[2] / 2.0 };
		scentrum = "" + centrum[0] + ", " + centrum[1] + ", " + centrum[2];

		imageTitle = imp.getTitle();
		ima = imp;
		stackSize = imp.getStackSize();

		if(showDialog() == false )
		return DONE;

		// NO_CHANGES because results always go to a new window; stacks are only handed over slice
		// by slice when stack processing was chosen.
		int flags = NO_CHANGES+NO_UNDO;
		if (processStack) return flags+DOES_ALL+DOES_STACKS;
		else return flags+DOES_ALL;
	}


	/**
	 *  Main processing method of the xTransform_2D_3D object for ImageJ
	 *
	 *  @param ip   the actual ImageProcessor
	 */
	public void run(ImageProcessor ip) {
		IJ.showProgress(0, 100);
		IJ.showStatus("Image transform, get slice No. "+(modeIndex+1));

		// get image data
		Object[] obdata = imageInput(ip);   // get data of actual image slice or stack
		if (obdata == null) return;
		Object inobj = obdata[0];
		if (inobj == null) return;
		int nx = ((int[])obdata[1])[0];
		int ny = ((int[])obdata[1])[1];
		int nz = ((int[])obdata[1])[2];
		int stackSize0 = ((int[])obdata[1])[3];
		int imType = ((int[])obdata[1])[4];
		int bitPix = ((int[])obdata[1])[5];
		int nChannels  = ((int[])obdata[1])[6];

		Object outobj  = null;

		if (nz > 1)   {   // 3-d data set
			// do calculation only when last slice is reached
			if(stackID == nz)   {
				// calculate transform
				IJ.showProgress(50, 100);
				IJ.showStatus("Perform 3D image transform...");
				outobj = transform(nx, ny, nz, imType, bitPix, nChannels, inobj);
				imageOutput(nmxyz[0], nmxyz[1], nmxyz[2], stackSize0, imType, outobj, ip);
				IJ.showProgress(100, 100);
			}
		}
		else   {   // 2-d image
			// calculate transform
			IJ.showStatus("Perform 2D image transform...");
			outobj = transform(nx, ny, 1, imType, bitPix, nChannels, inobj);
			imageOutput(nmxyz[0], nmxyz[1], 1, stackSize0, imType, outobj, ip);
			// Integer division makes this 0 except when stackID equals nz.
			IJ.showProgress(stackID/nz, 100);
		}
	}


	/**
	 *  Calculate the image transform
	 *
	 *
	 *  @return  transformed image array
	 */
	public Object transform(int nx, int ny, int nz, int imType, int bitPix, int nChannels, Object inobj) {
		Object outobj = inobj;

		// RGB images are carried as packed int pixels and use the RGB variants of the transforms;
		// all other types are converted to double.
		if (imType == ImagePlus.COLOR_RGB)   {
			// decode imgindexT information
			int[] imgindexT = (int[])inobj;

			if (nz == 1)   {  // 2D data set
				// initialize xPolyfit2D class
				xPolyfit2D polyfit = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);

				switch (typeIndex) {
				case 0:
				case 1:
					// perform the twoD transform
					if (opsTrans != null)   {
						imgindexT = xTransformFunc.matmulRGB(
							nx, ny, imgindexT, opsTrans, centrum[0], centrum[1], null, polyfit);
					}
					// resample?
					if (nmxyz[0] != nx || nmxyz[1] != ny)   {
						imgindexT = xTransformFunc.resampleRGB(nx, ny, imgindexT, nmxyz[0], nmxyz[1], polyfit);
					}
					outobj = imgindexT;
					break;
				case 2:
				case 3:
					if (doInverse == false)   {
						outobj = xTransformFunc.cart2polRGB(
							nx, ny, nmxyz[0], nmxyz[1], centrum[0], centrum[1], imgindexT, null, polyfit);
					}
					else   {
						outobj = xTransformFunc.pol2cartRGB(
							nx, ny, nmxyz[0], nmxyz[1], centrum[0], centrum[1], imgindexT, null, polyfit);
					}
					break;
				}
			}
			else   {   // 3D volume
				// intialize xPolyfit3D class
				xPolyfit3D polyfit3D = new xPolyfit3D(anzpnt, anzkoeff, doMaxgrad);
				xPolyfit2D polyfit = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);

				// 3D colour volumes are reported and the input is returned unchanged.
				IJ.showMessage("Operation Error", "Plugin does not support transform of 3D " +
					       "color volumes\n");

				switch (typeIndex) {
				case 0:
				case 1:
					/* not yet implemented */
					break;
				case 2:
					/* not yet implemented */
					break;
				case 3:
					/* not yet implemented */
					break;
				}
			}

			return outobj;
		} // if (imType == ImagePlus.COLOR_RGB)
		else {
		// decode dataT information
		double[] dataT = (double[])inobj;

		if (nz == 1)   {  // 2D data set
			// initialize xPolyfit2D class
			xPolyfit2D polyfit = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);

			switch (typeIndex) {
			case 0:
			case 1:
				// perform the twoD transform
				if (opsTrans != null)   {
					dataT = xTransformFunc.matmul(
						nx, ny, dataT, opsTrans, centrum[0], centrum[1], null, polyfit);
				}
				// resample?
				if (nmxyz[0] != nx || nmxyz[1] != ny)   {
					dataT = xTransformFunc.resample(nx, ny, dataT, nmxyz[0], nmxyz[1], polyfit);
				}
				outobj = dataT;
				break;
			case 2:
			case 3:
				if (doInverse == false)   {
					outobj = xTransformFunc.cart2pol(
						nx, ny, nmxyz[0], nmxyz[1], centrum[0], centrum[1], dataT, null, polyfit);
				}
				else   {
					outobj = xTransformFunc.pol2cart(
						nx, ny, nmxyz[0], nmxyz[1], centrum[0], centrum[1], dataT, null, polyfit);
				}
				break;
			}
		}
		else   {   // 3D volume
			// intialize xPolyfit3D class
			xPolyfit3D polyfit3D = new xPolyfit3D(anzpnt, anzkoeff, doMaxgrad);
			xPolyfit2D polyfit = new xPolyfit2D(anzpnt, anzkoeff, doMaxgrad);

			switch (typeIndex) {
			case 0:
			case 1:
				// perform the 3D transform
				if (opsTrans != null)   {
					dataT = xTransformFunc.matmul(
						nx, ny, nz, dataT, opsTrans, centrum[0], centrum[1], centrum[2], null, polyfit3D);
				}
				// resample?
				if (nmxyz[0] != nx || nmxyz[1] != ny || nmxyz[2] != nz)   {
					dataT = xTransformFunc.resample(nx, ny, nz, dataT, nmxyz[0], nmxyz[1], nmxyz[2],
						polyfit3D);
				}
				outobj = dataT;
				break;
			case 2:
				// The cylindrical transform only maps within each xy plane, so a separate 3D
				// resample is needed when the requested slice count differs.
				if (doInverse == false)   {
					dataT = xTransformFunc.cart2cyl(nx, ny, nz, nmxyz[0], nmxyz[1], centrum[0],
						centrum[1], dataT, null, polyfit);
				}
				else   {
					dataT = xTransformFunc.cyl2cart(nx, ny, nmxyz[0], nmxyz[1], nz, centrum[0],
						centrum[1], dataT, null, polyfit);
				}
				// resample?
				if (nmxyz[2] != nz)   {
					dataT = xTransformFunc.resample(nmxyz[0], nmxyz[1], nz, dataT, nmxyz[0], nmxyz[1], nmxyz[2],
							polyfit3D);
				}
				outobj = dataT;
				break;
			case 3:
				if (doInverse == false)   {
					outobj = xTransformFunc.cart2spher(nx, ny, nz, nmxyz[0], nmxyz[1], nmxyz[2],
						centrum[0], centrum[1], centrum[2], dataT, null, polyfit3D);
				}
				else   {
					outobj = xTransformFunc.spher2cart(nx, ny, nz, nmxyz[0], nmxyz[1], nmxyz[2],
						centrum[0], centrum[1], centrum[2], dataT, null, polyfit3D);
				}
				break;
			}
			}

		return outobj;
		} // end else
	}


	/**
	 *  Retrieve the image data from the ImageProcessor
	 *
	 *  @param ip   the actual ImageProcessor
	 *  @return     an Object array holding the image and size information
	 */
	public Object[] imageInput(ImageProcessor ip) {
		// The stack of the image from setup is fetched once and reused for all later slice calls,
		// because run gets one processor at a time.
		if (processStack) {
			if (stack == null)   {
				stack = ima.getStack();
			}
		}

		// stackID is 1-based and counts calls; it selects the slice and marks when the last slice
		// arrives.
		stackID++;
		ImageProcessor ipSlice;
		if (processStack) ipSlice = stack.getProcessor(stackID);
		else ipSlice = ima.getProcessor();

		// work on a copy of the whole slice (a selection is not cropped)
		ipSlice = ipSlice.duplicate();
		int nxi = ima.getWidth();
		int nyi = ima.getHeight();
		int nxyi = nxi*nyi;
		int imType = ima.getType();
		int nz = ima.getStackSize();   // run is handed every plane of a hyperstack
		int stackSize0 = nz;
		// Without stack processing, or in slice-wise mode, each call is handled as a separate 2D image.
		if (processStack == false || modeIndex == 0) nz = 1;
		int nchannels = ima.getProcessor().getNChannels();
		
		// The first call fixes the expected dimensions; later calls with a different size are
		// rejected.
		if(mxyz == null)
		mxyz = new int[3];
		if(mxyz[0] == 0)
		mxyz[0] = nxi;
		if(mxyz[1] == 0)
		mxyz[1] = nyi;
		if(mxyz[2] == 0)
		mxyz[2] = nz;

		if (mxyz[0] != nxi || mxyz[1] != nyi || mxyz[2] != nz)  {
			IJ.error("Error", "Image size "+nxi+" x "+nyi+" x "+nz+
				 " does not agree with "+mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
			return null;
		}

		// create one-dim. array of appropriate length in the first call
		// of imageInput
		int xyz = 0;
		if(nz > 1)   {
			// The volume array is allocated only on the first slice, and each slice is written at
			// offset (stackID-1)*width*height.
			if(stackID == 1)   {
				if (imType != ImagePlus.COLOR_RGB)
				data = new double[nxyi*nz];
				else
				idata = new int[nxyi*nz];
			}
			xyz = (stackID-1)*nxyi;
		}
		else   {
			if (imType != ImagePlus.COLOR_RGB)
			data = new double[nxyi];
			else
			idata = new int[nxyi];
		}

		int bitPix = 0;
		switch (imType)   {
		case ImagePlus.GRAY8:
		case ImagePlus.COLOR_256:
			bitPix = 8;
			byte[] imageBytes = (byte[])ipSlice.getPixelsCopy();
			for(int i = 0; i < nxyi; i++)   {
				// Bytes are signed in Java; adding 256 restores 0..255, e.g. -1 becomes 255.
				if(imageBytes[i] >= 0)
				data[i+xyz] = imageBytes[i];
				else
				data[i+xyz] = 256+imageBytes[i];
			}
			break;
		case ImagePlus.GRAY16:
			bitPix = 16;
			short[] imageShorts = (short[])ipSlice.getPixelsCopy();
			for(int i = 0; i < nxyi; i++)   {
				data[i+xyz] = imageShorts[i];
				// Shorts are signed; adding 65536 restores 0..65535, e.g. -1 becomes 65535.
				if(imageShorts[i] < 0)
				data[i+xyz] = 65536+imageShorts[i];
			}
			break;
		case ImagePlus.GRAY32:
			bitPix = 32;
			float[] imageFloats = (float[])ipSlice.getPixelsCopy();
			for(int i = 0; i < nxyi; i++)   {
				data[i+xyz] = imageFloats[i];
			}
			break;
		case ImagePlus.COLOR_RGB:
			bitPix = 8;   // store max. color value in each channel
			int[] imageInts = (int[])ipSlice.getPixelsCopy();
			for(int i = 0; i < nxyi; i++)   {
				idata[i+xyz] = imageInts[i];
			}
			break;
		}        

		// Layout read back by run: width, height, depth, slice count, image type, bits per
		// channel, channels.
		int[] mxyzT = new int[] { nxi, nyi, nz, stackSize0, imType, bitPix, nchannels };

		if (imType!= ImagePlus.COLOR_RGB)
		return new Object[] { data, mxyzT };
		else
		return new Object[] { idata, mxyzT };
	}


	/**
	 *  Output post calculation image as an ImageProcessor object
	 *
	 *  @param ip   the actual ImageProcessor
	 *
	 */
	public void imageOutput(int nxo, int nyo, int nzo, int stackSize0, int imType, Object outobj, ImageProcessor ip) {

		// get either color indices "iout" or data output "dataTT"
		double[] dataTT = null;
		int[] iout = null;
		if (imType!= ImagePlus.COLOR_RGB)   {
			dataTT = (double[])outobj;
		}
		else   {
			iout = (int[])outobj;
		}

		int xyz = 0;
		for(int iz = 1; iz <= nzo; iz++)   {
			// In slice-wise mode each call outputs one slice whose number is the current stackID;
			// a volume output numbers its slices from 1.
			int slice = stackID;
			if(nzo > 1)
			slice = iz;

			ImageProcessor ipnew = null;

			int nxyo = nxo*nyo;
			byte[] ib = null;
			short[] is = null;
			float[] fs = null;
			int[] isRGB = null;
			double d;

			switch (imType) {
			case ImagePlus.GRAY8:
			case ImagePlus.COLOR_256:
				ib = new byte[nxyo];
				for(int i = 0; i < nxo*nyo; i++)   {
					// Values are rounded and clamped to 0..255, then shifted into the signed byte
					// range, e.g. 200 is stored as -56, which reads back as 200 unsigned.
					d = Math.round(dataTT[i+xyz]);
					if(d < 0) d = 0;
					else if(d > 255) d = 255;
					if(d >= 128) d = d-256;
					ib[i] = (byte)d;
				}
				ColorModel cm = makeDefaultColorModel();
				ipnew = new ByteProcessor(nxo, nyo, ib, cm);
				ipnew.setPixels(ib);
				break;
			case ImagePlus.GRAY16:
				is = new short[nxyo];
				for(int i = 0; i < nxo*nyo; i++)   {
					d = Math.round(dataTT[i+xyz]);
					if(d < 0) d = 0;
					else if(d > 65535) d = 65535;
					// Same shift for 16 bits: 40000 is stored as -25536.
					if(d >= 32768) d = d-65536;
					is[i] = (short)d;
				}
				cm = makeDefaultColorModel();
				ipnew = new ShortProcessor(nxo, nyo, is, cm);
				ipnew.setPixels(is);
				break;
			case ImagePlus.GRAY32:
				fs = new float[nxyo];
				for(int i = 0; i < nxo*nyo; i++)   {
					fs[i] = (float)dataTT[i+xyz];
				}
				cm = makeDefaultColorModel();
				ipnew = new FloatProcessor(nxo, nyo, fs, cm);
				ipnew.setPixels(fs);
				break;
			case ImagePlus.COLOR_RGB:
				isRGB = new int[nxyo];
				System.arraycopy(iout,xyz,isRGB,0,nxyo);
				ipnew = new ColorProcessor(nxo, nyo, isRGB);
				ipnew.setPixels(isRGB);
				break;
			}

			xyz = xyz+nxyo;    // increment counter

			// display result or open a new window
			if(processStack)   {
				// The output stack is created on slice 1 and shown only after the last slice, so
				// slices must arrive in order starting at 1.
				if(slice == 1) 
				nstack = new ImageStack(nxo, nyo, ip.getColorModel());
				nstack.addSlice(stack.getSliceLabel(slice), ipnew);
				if(slice == (nzo > 1 ? nzo : stackSize0))   {   // a volume may be resampled to nzo slices
					// create the transformed image and display it
					ImagePlus ima0 = ima.createImagePlus();
					ima0.setStack("Transformed", nstack);
					int[] dim = ima.getDimensions();
					// The channel, slice and frame layout of the source is copied so hyperstacks
					// and composites keep their structure.
					ima0.setDimensions(dim[2], dim[3], dim[4]);
					if (ima.isHyperStack()) ima0.setOpenAsHyperStack(true);
					if (ima.isComposite()) ima0 = new CompositeImage(ima0, ((CompositeImage)ima).getMode());
					ima0.show();
				}
			}
			else   {
				ImagePlus ima0 = new ImagePlus("Transformed", ipnew);
				ima0.show();
			}
		}
	} // imageOutput


	/**
	 * Make the default ColorModel for image display.
	 */
	private static ColorModel makeDefaultColorModel() {
		byte[] rLut = new byte[256];
		byte[] gLut = new byte[256];
		byte[] bLut = new byte[256];
		for (int i=0; i<256; i++) {
			rLut[i] = (byte)i;
			gLut[i] = (byte)i;
			bLut[i] = (byte)i;
		}
		// A linear grey lookup table: index i maps to grey level i.
		return new IndexColorModel(8, 256, rLut, gLut, bLut);
	}



	/** shows the plugin dialog with input options.
	 *  @return "true" if user clicked "OK", "false" if user clicked "CANCEL"
	 */
	private boolean showDialog() {
		// A blocking GenericDialog is used while recording or running a macro so that macro
		// options are read and recorded; otherwise a non-blocking dialog lets the image stay
		// usable.
		if (Recorder.record || IJ.macroRunning()) {
			gd = new GenericDialog( "Image transform of " + imageTitle);
		} else {
			gd = new xNonBlockingGenericDialog("Image transform of " + imageTitle);
		}
		gd.addNumericField("Array size for resampling polynom fit", anzpnt, 0, 4, "");
		gd.addNumericField("Polynom degree for resampling polynomial fit", anzkoeff, 0, 4, "");
		gd.addCheckbox("Constrict polynom degree to 'anzkoeffT' for resampling polynomial fit?", doMaxgrad);
		gd.addStringField("Resample new image to this pixel size", snmxyz, 64);
		gd.addStringField("Centrum coordinates", scentrum, 64);
		// initialize empty size and origin strings to image size and centrum
		Vector stringFields = gd.getStringFields();
		// Empty fields are filled with the image size and centre, three values for stack
		// processing and two otherwise; for a 512 x 256 image the centre reads "256.0, 128.0".
		if ( ((TextField)(stringFields.elementAt(0))).getText() == null ||
		     ((TextField)(stringFields.elementAt(0))).getText().trim().length() == 0) {
			if (processStack) {
				((TextField)(stringFields.elementAt(0))).setText(nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2]);
			}
			else   ((TextField)(stringFields.elementAt(0))).setText(nmxyz[0] + ", " + nmxyz[1]);
		}
		if ( ((TextField)(stringFields.elementAt(1))).getText() == null ||
		     ((TextField)(stringFields.elementAt(1))).getText().trim().length() == 0) {
			if (processStack) {
				((TextField)(stringFields.elementAt(1))).setText(centrum[0] + ", " +
				centrum[1] + ", " + centrum[2]);
			}
			else   ((TextField)(stringFields.elementAt(1))).setText(centrum[0] + ", " + centrum[1]);
		}
		gd.addChoice("Type of transformation", type, type[typeIndex]);
		gd.addCheckbox("Inverse transform?", doInverse);
		gd.addMessage("Operations string containing translation ('t'), rotation ('r') and / " +
		              "or scaling ('s') operation(s)");
		gd.addStringField("Transform operations", sopsTrans, 64);
		gd.addMessage("Matrix operation (4x4):");
		gd.addTextAreas(smatrixOps, null, 10, 96);
		// The matrix area starts disabled; the enabling thread turns it on only for the matrix
		// multiplication type.
		gd.getTextArea1().setEnabled(false);
		if (stackSize > 1)   {
			gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("Distance map mode", mode, mode[modeIndex]);
		}

		// prepare help and add it
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
		// allow dynamic changes of gd dialog
		gd.addDialogListener(this);
		gd.showDialog();

		if( gd.wasCanceled() )
		return false;
		if( gd.invalidNumber() ) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		IJ.register(this.getClass());

		return true;
	}


	/** dynamic changes of gd dialog
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		// standard parameter
		anzpnt = (int)gd.getNextNumber();
		anzkoeff = (int)gd.getNextNumber();
		doMaxgrad = gd.getNextBoolean();
		// decode input string
		snmxyz = gd.getNextString();
		if(snmxyz != null && snmxyz.length() > 0)   {
			try {
				int[] inp = xInputArgs.parseNvariablesInt(snmxyz);
				// Three or more values replace the array outright; fewer values overwrite only the
				// leading entries, so entering "200, 100" for a stack keeps the current slice
				// count.
				if(inp.length >= 3)
				nmxyz = inp;
				else
				for(int i = 0; i < inp.length; i++)
				nmxyz[i] = inp[i];
			} catch(Exception ex) { }
		}
		scentrum = gd.getNextString();
		if(scentrum != null && scentrum.length() > 0)   {
			try {
				double[] inp = xInputArgs.parseNvariables(scentrum);
				// Same rule as the sizes: fewer than three coordinates overwrite only the leading
				// entries of the origin.
				if(inp.length >= 3)
				centrum = inp;
				else
				for(int i = 0; i < inp.length; i++)
				centrum[i] = inp[i];
			} catch(Exception ex) { }
		}
		typeIndex = gd.getNextChoiceIndex();
		doInverse = gd.getNextBoolean();
		sopsTrans = gd.getNextString();

		// perform operation on string after throwing "OK"
		boolean opsString = false;
		// On OK, and under a macro, ImageJ calls here once with e == null: build opsTrans from the
		// strings then; only a macro's matrix text is not yet inverted.
		boolean fromMacro = e == null && Macro.getOptions() != null;
		// Event ID 900 is a text value change and 701 an item state change, so only edits and
		// checkbox toggles (or OK) rebuild the matrix, and only for the translation/rotation/scaling and
		// matrix types.
		if ( e == null && typeIndex == 0 || e != null && typeIndex <= 1 && (e.getID() == TextEvent.TEXT_VALUE_CHANGED || e.getID() == ItemEvent.ITEM_STATE_CHANGED)) {
			// read checkbox and stringFields info of dialog as Vector
			Vector cbs = gd.getCheckboxes();
			Vector stringFields = gd.getStringFields();

			// check if string is valid and translation string is actual; update xmatrix
			if ( e == null || ((TextField)(stringFields.elementAt(1))) == e.getSource() ||
			     ((TextField)(stringFields.elementAt(2))) == e.getSource() ||
			     ((Checkbox)(cbs.elementAt(1))) == e.getSource() ) {
				opsString = true;
				if (typeIndex == 0)  {
					// translation, rotation, scaling option
					try { opsTrans = xMatrix.calcMatOp(sopsTrans, centrum, doInverse, false); }
					catch (Exception ex) { }
				}
				else if (typeIndex == 1 && ((Checkbox)(cbs.elementAt(1))) == e.getSource())  {
					// matrix multiplication option; invert the matrix of "Matrix operation (4x4):"
					try { opsTrans = opsTrans.inv(); }
					catch (Exception ex) { }
				}
				// write out opsTrans
				if (opsTrans != null)   {
					gd.getTextArea1().setText(opsTrans.toString());
				}
			}
		}

		smatrixOps = gd.getNextText();
		// try to decode the input string
		if (!opsString && typeIndex == 1 && (e == null || e.getID() == TextEvent.TEXT_VALUE_CHANGED))   {
			TextArea ta = gd.getTextArea1();
			// read stringFields info of dialog as Vector
			Vector stringFields = gd.getStringFields();

			// check if string is modified and update xmatrix
			if (e == null || ta == e.getSource() &&
			    ((TextField)(stringFields.elementAt(0))) != e.getSource() &&
			    ((TextField)(stringFields.elementAt(1))) != e.getSource() &&
			    ((TextField)(stringFields.elementAt(2))) != e.getSource()) {
				try {
					// Sized for a 3x3 matrix; grown to 16 entries once a tenth number is read, so
					// up to nine values give a 3x3 matrix and ten to sixteen give a 4x4 one.
					double[] matop = new double[9];
					// Commas and line breaks become spaces so the values can be split on single
					// spaces; trim after each value absorbs repeated spaces.
					String remaining = smatrixOps.replace(',', ' ').replace('\n', ' ').replace('\r', ' ');
					for (int k = 0; k < 16; k++) {
						if (remaining.length() <= 0) break;
						// On reaching the tenth value the nine parsed entries are copied into a
						// 16-element array before parsing continues, for example "1 0 0 0 1 0 0 0
						// 1 5" becomes a 4x4 matrix whose first ten entries are these values and
						// the rest zero.
						if (k == 9) {
							double[] matop4 = new double[16];
							System.arraycopy(matop, 0, matop4, 0, k);
							matop = matop4;
						}
						if (remaining.indexOf(' ') >= 0) {
							matop[k] = Double.parseDouble(remaining.substring(0, remaining.indexOf(' ')));
							remaining = remaining.substring(remaining.indexOf(' ')).trim();
						}
						else {
							matop[k] = Double.parseDouble(remaining);
							remaining = "";
						}
					}
					// create and check the matrix for correctness
					if (matop.length <= 9)  opsTrans = new xMatrix(3, 3, matop);
					else opsTrans = new xMatrix(4, 4, matop);
					if (fromMacro && doInverse) opsTrans = opsTrans.inv();
				}
				catch (java.lang.Exception exc) { }
			}
		}
		// The stack checkbox and mode choice are only added for stacks, so they are read only then
		// to keep the sequence aligned.
		if (stackSize > 1)   {
			processStack = gd.getNextBoolean();
			modeIndex = gd.getNextChoiceIndex();
		}

		if (e != null && e.getID() == ItemEvent.ITEM_STATE_CHANGED)   {
			// read checkboxes
			Vector cbs = gd.getCheckboxes();
			// The third checkbox only exists when the image has more than one slice; toggling it
			// rewrites size and origin fields with two or three values to match slice-wise or
			// volumetric processing.
			if (cbs.size() > 2 && ((Checkbox)(cbs.elementAt(2))) == e.getSource()) {
				// reset size and origin strings to image size and centrum
				Vector stringFields = gd.getStringFields();
				if (processStack) {
					((TextField)(stringFields.elementAt(0))).setText(nmxyz[0] + ", " + nmxyz[1] + ", " + nmxyz[2]);
					((TextField)(stringFields.elementAt(1))).setText(centrum[0] + ", " +
					centrum[1] + ", " + centrum[2]);
				}
				else   {
					((TextField)(stringFields.elementAt(0))).setText(nmxyz[0] + ", " + nmxyz[1]);
					((TextField)(stringFields.elementAt(1))).setText(centrum[0] + ", " + centrum[1]);
				}
			}
		}
		// Enabling and disabling fields runs later on the event thread, in the order of the events,
		// with values copied now, so the listener returns without waiting on the dialog components.
		EnableDisableThread edThread = new EnableDisableThread(stackSize, typeIndex, processStack, gd);
		EventQueue.invokeLater(edThread);

		return true;
	}


	/** Thread class to enable and disable dialog input fields
	 */
	private static class EnableDisableThread extends Thread   {
		private int stackSize = 0, typeIndex = 0;
		private GenericDialog gd;
		private boolean processStack = false;

		public EnableDisableThread(int stackSize, int typeIndex, boolean processStack,
					   GenericDialog gd) {
			this.stackSize = stackSize;
			this.typeIndex = typeIndex;
			this.processStack = processStack;
			this.gd = gd;
		}

		public void run()   {
			Vector stringFields = gd.getStringFields();
			TextArea ta = gd.getTextArea1();
			if (typeIndex == 0)  {
				((TextField)(stringFields.elementAt(2))).setEnabled(true);
				ta.setEnabled(false);
			}
			else if (typeIndex == 1)  {
				((TextField)(stringFields.elementAt(2))).setEnabled(false);
				ta.setEnabled(true);
			}
			else  {
				((TextField)(stringFields.elementAt(2))).setEnabled(false);
				ta.setEnabled(false);
			}
			// enable or disable the processing mode choice
			Vector choices = gd.getChoices();   // all pull-down menus
			if (stackSize > 1) {
				if (processStack) {
					((Choice)(choices.elementAt(1))).setEnabled(true);
				}
				else {
					// select slice-wise mode if no macro is running
					if (!IJ.macroRunning())  ((Choice)(choices.elementAt(1))).select(0);
					((Choice)(choices.elementAt(1))).setEnabled(false);
				}
			}
		}
	}

}
