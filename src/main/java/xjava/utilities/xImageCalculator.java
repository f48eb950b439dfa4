/*
 * Applies a user-written Java expression or code snippet to one or more 2D images or 3D volumes,
 * then writes and/or displays the result. The expression or snippet is compiled at runtime with
 * Janino. main parses the options and builds an instance, then calls run. run loads the inputs
 * through readImaData into the instance fields. It then hands them to operationPixel when the
 * command text has no '[' and to operationFull otherwise. Both return the same three-slot array of
 * output size, gray data and color data, which run then writes with xImageVolIO and shows with
 * xDisplay.
 */
package xjava.utilities;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.ExpressionEvaluator;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;

/**
 * Instance fields hold the constructor settings plus the input and output data that run fills. run
 * also rewrites outPath and byteMode, so a second run call starts from the changed values.
 */
public class xImageCalculator {
	
	private String[] inImages = null;
	private String outPath = null;
	private String preamble = "x";
	private String[] byteModeNames = new String[] {
		"byte gray",
		"short gray",
		"float gray",
		"int color",
		"int color, per channel"
	};
	/**
	 * Output format selector matching the -b help text: 0 byte gray, 1 short gray, 2 float gray, 3
	 * packed int color, 4 int color computed per channel.
	 */
	private int byteMode = 0;
	/**
	 * Either the lines of a command file, each ended by a newline, or the command string with its
	 * literal backslash-n pairs turned into newlines.
	 */
	private String operations = "";
	private boolean do3D = false;
	private boolean doList = false;
	private boolean doDisp = false;
	private boolean doLog = false;

	/**
	 * One {mx, my, mz} array per input, always padded to length 3 by readImaData. operationPixel
	 * sets entries of this same array to null for images the expression does not use.
	 */
	private int[][] sizes = null;
	/**
	 * Per input: 0, 1, 2 for one-band 8, 16, 32 bit data, and 3 for multi-band color data; values
	 * below 3 mean grayImages holds the pixels.
	 */
	private int[] bitTypes = null;
	/**
	 * For each readable input, after run's conversion step, exactly one of grayImages[ii] and
	 * colorImages[ii] is non-null.
	 */
	private float[][] grayImages;
	private int[][] colorImages;
	/**
	 * Output size, gray data and color data as returned by the selected operation method; at most
	 * one of outGray and outColor is set.
	 */
	private int[] outSizes = null;
	private float[] outGray = null;
	private int[] outColor = null;

/**
 * Main routine for image calculator.
 * 
 * @param args main arguments
 */
	public static void main (String[] args) {
		// Defaults for the options; they are also spliced into the help text below, so the printed
		// defaults come from these values.
		String[] xi = null;
		String xo = null;
		String xprefix = "x";
		int bm = 0;
		String xc = "";
		boolean do3D = true;
		boolean dolist = false;
		boolean display = false;
		boolean dolog = false;
		// With no arguments a single "-u" is passed instead, so xArgs never receives an empty
		// array.
		if (args.length == 0) args = new String[] { "-u" };
		// The returned array has one slot per option in the order of the put calls, and a null
		// slot means the option was not given.
		Object[] xp = xArgs.getArgs(args,
			"xjava.utilities.xImageCalculator",
			"This program provides an extended image calculator for 2D or 3D "
			+ "images.  Instead of a few restricted operations, this program "
			+ "allows an unlimited number of numerical expressions on a set of "
			+ "images or image volumes.  Regular java expressions can be provided "
			+ "as expressions for calculation of the resulting pixel values from "
			+ "the original pixel valuse.  Alternatively, java program snippets "
			+ "can be specified for assessing and changing the full image variables."
			+ "  The advantage of this mode is that the pixel values can be "
			+ "optionally combined at arbitrary positions.\n"
			+ "\nThe following arguments are available:\n"
			+ "1 - Operations for the image calculator (java syntax): this field "
			+ "specifies the operations to be performed on the image(s).  Regular "
			+ "java expressions must be specified.  A variable is assigned for "
			+ "each open image or image volumes.  The valid variable names i0, i1,"
			+ "... are listed above the field provided for the operations.  The "
			+ "variables i0, i1,...  possess \"float\" format for gray level "
			+ "images and \"int\" format for color images.  In addition, the "
			+ "voxel position at (x, y, z) is given by integer variables named x, "
			+ "y, z.\n"
			+ "\nFor instance, the operation \n"
			+ "\n(i0 + i1) / 2\n"
			+ "\nyields the mean value of image i0 and image i1.  The operation "
			+ "\n"
			+ "\n(i0==255)? -16711936 : \n((i1==255)? -16776961 : "
			+ "((i2==255)? -16777216 : -65536))\n"
			+ "\ntakes three binary images i0, i1, i2 and creates a colored mask "
			+ "out of it.  The operation \n"
			+ "\nMath.pow(i0, 2.)\n"
			+ "\nyields the power of two of the image i0.  Or the operation \n"
			+ "\ni0 + x\n"
			+ "\ncreates a copy of the image i0 overlayed by a ramp.  And \n"
			+ "\nx // i0\n"
			+ "\ncreates the ramp only.  In this case, instead of a simple command "
			+ "\"x\" (which would create no image), a comment \"i0\" is attached "
			+ "to the command (\"//\" means a comment in java).  The reason for "
			+ "why this is necessary is to provide a clue about the size of the "
			+ "resulting image which now turns out to be equal to the size of "
			+ "image i0.\n"
			+ "\nMath.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0\n"
			+ "\ncreates an image of the same size as i0 containing a halo with the "
			+ "center of (100, 200).  Finally, \n"
			+ "\n(Math.sqrt(Math.pow(150 - x, 2) + \n"
			+ "Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0\n"
			+ "\ncreates an image of the same size as i0 containing a circular "
			+ "mask around point (100, 200).  The comment \"// i0\" is necessary "
			+ "for the definition of the image size to the size of i0.\n"
			+ "\n(Math.sqrt(Math.pow(mx / 2 - x, 2) + Math.pow(my / 2 - y, 2)) "
			+ "< mx / 2)? i3 : 0\n"
			+ "\ntakes the content of the image and uses the variables mx and my "
			+ "holding the image size.\n"
			+ "\nInstead of working pixelwise, the full images can also be modified "
			+ "by java program snippets.  Full image mode is assumed as soon as "
			+ "square brackets can be found in the command lines.  In this case in "
			+ "addition to the variable names i0, i1,..., the image sizes are "
			+ "given by int[] variables m0, m1,... of length 3 containing the "
			+ "number of voxels of the open images x, y, z.  As return value, an "
			+ "array of objects must be provided containing an int[] array with "
			+ "the size of the output image and either a float[] (for gray level "
			+ "images) or an int[] (for color images) array containing the output "
			+ "image itself.  For instance, \n"
			+ "\nfloat[] out = new float[i0.length];\n"
			+ "for (int ii = 0; ii < out.length; ii++) \n"
			+ "    out[ii] = (i0[ii] + i1[ii]) / 2f;\n"
			+ "return new Object[] { m0, out };\n"
			+ "\nperforms the same operation as the pixelwise operation (i0 + i1) "
			+ "/ 2 above.\n"
			+ "\nint offx = (m3[0] - m5[0]) / 2;\n"
			+ "int offy = (m3[1] - m5[1]) / 2;\n"
			+ "float[] out = (float[])i3.clone();\n"
			+ "for (int jj = 0; jj < m5[1]; jj++) \n"
			+ "    for (int ii = 0; ii < m5[0]; ii++) \n"
			+ "\tout[ii + offx + (jj + offy) * m3[0]] = \n"
			+ "\t    (i3[ii+offx + (jj+offy) * m3[0]] + \n"
			+ "\t     i5[ii + jj * m5[0]]) / 2f;\n"
			+ "return new Object[] { m3, out };\n"
			+ "\nOr takes the smaller image i5 and puts it into the center of the "
			+ "larger image i3.\n + "
			+ "\nOr it is even possible to create your own images:"
			+ "\n"
			+ "\nint mx = 256;\n"
			+ "int my = 200;\n"
			+ "float[] out = new float[mx * my];\n"
			+ "for (int jj = 0; jj < my; jj++) \n"
			+ "    for (int ii = 0; ii < mx; ii++) \n"
			+ "        out[ii + jj * mx] = ii;\n"
			+ "return new Object[] { new int[] { mx, my }, out };\n"
			+ "\ncreates an image containing a ramp, or"
			+ "\n"
			+ "\nint mx = 256;\n"
			+ "int my = 200;\n"
			+ "float[] out = new float[mx * my];\n"
			+ "for (int jj = 0; jj < my; jj++) \n"
			+ "    for (int ii = 0; ii < mx; ii++) {\n"
			+ "        if (Math.sqrt(Math.pow(ii - mx / 2, 2) + \n"
			+ "                      Math.pow(jj - my / 2, 2)) < 80) \n"
			+ "            out[ii + jj * mx] = 255;\n"
			+ "    }\n"
			+ "return new Object[] { new int[] { mx, my }, out };\n"
			+ "\ncreates an image containing a circle mask in the center, or"
			+ "\n"
			+ "\nint max = 255;\n"
			+ "int mx = 256;\n"
			+ "int my = 200;\n"
			+ "float[] out = new float[mx * my];\n"
			+ "for (int jj = 0; jj < my; jj++) \n"
			+ "    for (int ii = 0; ii < mx; ii++) {\n"
			+ "        double px = -2. + (double)ii / 100.;\n"
			+ "        double py = -1. + (double)jj / 100.;\n"
			+ "        double zx = 0.0, zy = 0.0;\n"
			+ "        double zx2 = 0.0, zy2 = 0.0;\n"
			+ "        int value = 0;\n"
			+ "        while (value < max && zx2 + zy2 < 4.0) {\n"
			+ "            zy = 2.0 * zx * zy + py;\n"
			+ "            zx = zx2 - zy2 + px;\n"
			+ "            zx2 = zx * zx;\n"
			+ "            zy2 = zy * zy;\n"
			+ "            value++;\n"
			+ "        }\n"
			+ "        out[ii + jj * mx] = 50f * \n"
			+ "            (float)Math.log(value);\n"
			+ "    }\n"
			+ "return new Object[] { new int[] { mx, my }, out };\n"
			+ "\ncreates the famous Mandelbrot fractal!",
			new xArgs()
			.put("-i  <inputPath>", 's', "Input image path (more than one is "
				+ "possible).  (Default: '" + xi + "')", 0)
			.put("-o  <outPath>", 's', "Path for output image (folder, or file "
				+ "name if multiple image mode is selected).  (Default: '" + xo
				+ "')")
			.put("-p  <preamble>", 's', "Preamble for the output image name.  "
				+ "(Default: '" + xprefix + "')")
			.put("-b  <byteMode>", 'i', "Bytes mode of output image: \n0: byte "
				+ "gray\n 1: short gray\n 2: float gray\n  3: int color\n  4: int "
				+ "color, per channel\n  (Default: '" + bm + "')")
			.put("-c  <commands>", 's', "Either operating commands themself, or "
				+ "text file holding the operating commands for the image "
				+ "calculator.  (Default: '" + xc + "')")
			.put("-z", 'b', "Volumetric mode: treat each directory as a 3D data "
				+ "volume.\n  (Default: '" + do3D + "')")
			.put("-l", 'b', "List images only?  This option is useful for "
				+ "checking the variable names that are attached to the images "
				+ "for constructing the commands."
				+ "(Default: '" + dolist + "')")
			.put("-d", 'b', "Display images?  (Default: '" + display + "')")
			.put("-v", 'b', "Verbose?  (Default: '" + dolog + "')")
		);
		// c is post-incremented in each test, so xp[c - 1] is the slot just checked, and the tests
		// must stay in the same order as the put calls.
		int c = 0;
		if (xp[c++] != null) {
			xi = (String[])xp[c - 1];
			for (int ii = 0; ii < xi.length; ii++)
				xi[ii] = xi[ii].replace('\\', '/');
		}
		if (xp[c++] != null) xo = ((String)xp[c - 1]).replace('\\', '/');
		if (xp[c++] != null) xprefix = (String)xp[c - 1];
		if (xp[c++] != null) bm = ((Integer)xp[c - 1]).intValue();
		if (xp[c++] != null) xc = (String)xp[c - 1];
		// Boolean options flip their defaults, so -z turns volume mode off because do3D starts as
		// true.
		if (xp[c++] != null) do3D = !do3D;
		if (xp[c++] != null) dolist = !dolist;
		if (xp[c++] != null) display = !display;
		if (xp[c++] != null) dolog = !dolog;
		// In 2D mode the given paths are replaced by what xList.listFiles returns for them under
		// an image filter. The variable numbering i0, i1, ... then follows this expanded list.
		if (!do3D) xi = xList.listFiles(xi, new xListImageFilter(), false);
		if (dolist || dolog) {
			System.out.println();
			System.out.println("Variable names attached to the images:");
			System.out.println("--------------------------------------");
			for (int ii = 0; ii < xi.length; ii++)
				System.out.println("i" + ii + " --> " + xi[ii]);
			System.out.println();
			// -l only prints the mapping of variable names to paths and stops before any image is
			// read.
			if (dolist) return;
		}
		long t0 = System.currentTimeMillis();
		if (dolog) {
			System.out.println("Start at " + Calendar.getInstance().getTime());
			System.out.println();
		}
		new xImageCalculator (xi, xo, xprefix, bm, xc, do3D, dolist, display,
			dolog).run();
		if (dolog) {
			System.out.println();
			System.out.println("total processing time: " +
				xTimer.calcDHMS(System.currentTimeMillis() - t0));
		}
	}

/**
 * Constructor.
 * 
 * @param ximages images to be processed
 * @param xoutpath output path
 * @param xprefix prefix to be attached to the output filenames
 * @param xbytemode new image is saved in byte, short, float, or int color
 * @param xcommands commands for the image calculator
 * @param xdo3d treat directories as volumes?
 * @param xdolist list images?
 * @param xdisp display images?
 * @param xdolog verbose?
 */
	public xImageCalculator (String[] ximages, String xoutpath, String xprefix, 
		int xbytemode, String xcommands, boolean xdo3d, boolean xdolist,
		boolean xdisp, boolean xdolog) {
		inImages = ximages;
		outPath = xoutpath;
		preamble = xprefix;
		byteMode = xbytemode;
		// An existing file name is read as a command file; any other string is taken as the
		// commands themselves.
		if (new File(xcommands).isFile()) {
			operations = "";
			xFile xf = new xFile("R", xcommands);
			String line = null;
			// Keeping the newline after each line matters because a "//" comment in the commands
			// must end at its line, or it would swallow the rest of the code.
			while ((line = xf.read()) != null)
				operations += line + "\n";
			xf.close();
		} else {
			int oi = 0;
			// Each two-character sequence backslash-n is replaced by a real newline, searching
			// from the start again each time. For example, the argument text a\nb becomes the two
			// lines "a" and "b".
			while ((oi = xcommands.indexOf("\\n")) >= 0) xcommands =
				xcommands.substring(0, oi) + "\n" + xcommands.substring(oi + 2);
			operations = xcommands;
		}
		if (xdolog) {
			System.out.println("Operations:");
			System.out.println("-----------");
			System.out.println(operations);
			System.out.println();
		}
		// The flags are stored only after logging, which uses the xdolog parameter directly.
		do3D = xdo3d;
		doList = xdolist;
		doDisp = xdisp;
		doLog = xdolog;
	}

	public void run () {

/*
 * read image data
 *
 */
		if (doLog) System.out.println("read image data...");
		// The five returned arrays are parallel to inImages: sizes, {bits, bands} infos, bit
		// types, gray pixels and color pixels.
		Object[] xi = readImaData(inImages);
		sizes = (int[][])xi[0];			// size of each image
		int[][] infos = (int[][])xi[1];			// bands and bit depth for all images
		bitTypes = (int[])xi[2];		// 0 for byte, 1 for short, 2 for float, 3 for int
		grayImages = (float[][])xi[3];	// float arrays holding single gray value images
		colorImages = (int[][])xi[4];	// int arrays holding RGB images
		for (int ii = 0; ii < inImages.length; ii++) {
			// A null info means the path was neither a readable file nor a directory, and the
			// whole run stops at the first such input.
			if (infos[ii] == null) {
				System.out.println("Error: cannot read image " + inImages[ii]);
				return;
			}
			// One-band data delivered as int[] is copied into a float array. Its bit type is
			// already below 3, so operationPixel and operationFull will read grayImages for it and
			// would otherwise find null there.
			if (infos[ii][1] == 1 && grayImages[ii] == null) {
				grayImages[ii] = new float[colorImages[ii].length];
				for (int kk = 0; kk < colorImages[ii].length; kk++)
					grayImages[ii][kk] = colorImages[ii][kk];
				colorImages[ii] = null;
			}
		}
		if (doLog) {
			for (int ii = 0; ii < inImages.length; ii++) {
				System.out.println("i" + ii + ": mx = " + sizes[ii][0] +
					", my = " + sizes[ii][1] + ", mz = " + sizes[ii][2] +
					", " + infos[ii][1] + " bands, " + infos[ii][0] + " bits");
			}
		}

/*
 * display input images
 *
 */
		if (doDisp) {
			if (doLog) System.out.println("display input images");
			for (int ii = 0; ii < inImages.length; ii++) {
				// A plain file is shown as a 2D image and a directory as a volume, matching how
				// readImaData loaded it.
				File xf = new File(inImages[ii]);
				if (xf.isFile()) {
					if (infos[ii][1] == 1)
						xDisplay.DispIma(sizes[ii][0], sizes[ii][1],
							grayImages[ii], "image i" + ii, false, 2);
					else
						xDisplay.DispRgbIma(sizes[ii][0], sizes[ii][1],
							colorImages[ii], "image i" + ii, false);
				} else if (xf.isDirectory()) {
					if (infos[ii][1] == 1)
						xDisplay.DispVol(sizes[ii][0], sizes[ii][1], sizes[ii][2],
							1024, 1024, 2, grayImages[ii], "volume i" + ii,
							false);
					else
						xDisplay.DispRgbVol(sizes[ii][0], sizes[ii][1],
							sizes[ii][2], 1024, 1024, 2, colorImages[ii],
							"volume i" + ii, false);
				}
			}
		}

/*
 * perform java operations on images
 * if no full images are called, operate pixel-wise
 * if at least one image is called as full image [], operate image wise
 *
 */
		Object[] xd;
		if (doLog) System.out.println("perform java operations on images...");
		// Any '[' anywhere in the text selects full-image mode, including one inside a comment or
		// string literal.
		if (operations.indexOf('[') < 0) {
			if (doLog) System.out.println("java code contains no '[': apply "
				+ "operations pixel-wise");
			// This call nulls entries of the sizes field for images the expression does not
			// mention.
			xd = operationPixel(operations, sizes, grayImages, colorImages,
				bitTypes, byteMode);
		} else {
			if (doLog) System.out.println("java code contains '[': apply "
				+ "operations image-wise");
			xd = operationFull(operations, sizes, grayImages, colorImages,
				bitTypes);
		}
		// Both operation methods answer {outSizes, gray, color}; on a compile or evaluation error
		// the two data slots are null.
		outSizes = (int[])xd[0];
		outGray = (float[])xd[1];
		outColor = (int[])xd[2];
		// a snippet's int[] or float[] decides between colour and gray output
		if (outColor != null && byteMode < 3) byteMode = 3;
		else if (outGray != null && byteMode > 2) byteMode = 2;
		// Both data arrays are null after a failed compile or evaluation, or when a snippet's
		// second element was neither float[] nor int[].
		if ((outGray == null) && (outColor == null)) {
			System.out.println("Error: output image generation failed...");
			return;
		}

/*
 * write new images to disk, if required
 *
 */
		if (outPath != null) {
			if (doLog) System.out.println("write images to files " + outPath);
			// Only a third size above 1 gives a volume. Output sized {256, 200, 1}, or a
			// two-element size array from a snippet, is written as a single image.
			if (outSizes.length >= 3 && outSizes[2] > 1) {
				File xf = new File(outPath);
				if (!xf.exists()) xf.mkdirs();
				// The mode adjustment above guarantees that the gray writers get non-null outGray
				// and the color writer non-null outColor.
				switch (byteMode) {
					case 0:
						xImageVolIO.writeVol(outPath, preamble, outGray,
							outSizes, null);
						break;
					case 1:
						xImageVolIO.writeVol16(outPath, preamble, outGray,
							outSizes, null);
						break;
					case 2:
						xImageVolIO.writeVol32(outPath, preamble, outGray,
							outSizes, null);
						break;
					case 3:
					case 4:
						xImageVolIO.writeVolRGB(outPath, preamble, outColor,
							outSizes, null);
						break;
				}
			} else {
				// A path ending in a slash or naming an existing directory gets the file name
				// xImageCalculator.tif appended, and the outPath field is changed to it.
				if (outPath.replace('\\', '/').endsWith("/") ||
					new File(outPath).isDirectory()) {
					outPath = new File(outPath, "xImageCalculator.tif").getPath();
				}
				switch (byteMode) {
					case 0:
						xImageVolIO.writeIma(outPath, outGray, outSizes[0],
							outSizes[1]);
						break;
					case 1:
						xImageVolIO.writeIma16(outPath, outGray, outSizes[0],
							outSizes[1]);
						break;
					case 2:
						xImageVolIO.writeIma32(outPath, outGray, outSizes[0],
							outSizes[1]);
						break;
					case 3:
					case 4:
						xImageVolIO.writeRgbIma(outPath, outColor, outSizes[0],
							outSizes[1]);
						break;
				}
			}
		}

/*
 * display resulting images
 *
 */
		if (doDisp) {
			if (doLog) System.out.println(
				"display output images if required");
			// Display treats any depth other than 1 as a volume.
			if (outSizes.length >= 3 && outSizes[2] != 1) {
				if (outGray != null) xDisplay.DispVol(outSizes[0],
					outSizes[1], outSizes[2], 1024, 1024, 2, outGray,
					"output volume", false);
				else if (outColor != null) xDisplay.DispRgbVol(outSizes[0],
					outSizes[1], outSizes[2], 1024, 1024, 2, outColor,
					"output volume", false);
			} else {
				if (outGray != null) xDisplay.DispIma(outSizes[0],
					outSizes[1], outGray, "output image", false, 2);
				else if (outColor != null) xDisplay.DispRgbIma(outSizes[0],
					outSizes[1], outColor, "output image", false);
			}
		}
	}

/**
 * Reads images or volumes and returns their sizes, band and bit information,
 * types and pixel data.
 * 
 * @param files files or directories to read
 * @return data array
 */
	public static Object[] readImaData (String[] files) {
		// Entries for paths that cannot be read stay null in sizes, infos and both pixel arrays,
		// and their bit type stays 0.
		int[][] sizes = new int[files.length][];
		int[][] infos = new int[files.length][];
		int[] bitTypes = new int[files.length];
		float[][] grayImages = new float[files.length][];
		int[][] colorImages = new int[files.length][];
		for (int ii = 0; ii < files.length; ii++) {
			File xf = new File(files[ii]);
			Object[] xi = null;
			// Files go through readImaX and directories through readVolX; a path that is neither
			// leaves xi null.
			if (xf.isFile()) xi = xImageVolIO.readImaX(files[ii]);
			else if (xf.isDirectory()) xi = xImageVolIO.readVolX(files[ii]);
			if (xi != null) {
				// An int[] pixel array marks color data, and anything else is cast to float[] as
				// gray.
				if (xi[0] instanceof int[]) {
					colorImages[ii] = (int[])xi[0];
					grayImages[ii] = null;
				} else {
					colorImages[ii] = null;
					grayImages[ii] = (float[])xi[0];
				}
				sizes[ii] = (int[])xi[1];
				// Short size arrays are padded with 1s, for example {512, 512} becomes {512, 512,
				// 1}, so callers can always index [2].
				if (sizes[ii].length < 3) {
					int[] newsizes = new int[3];
					Arrays.fill(newsizes, 1);
					System.arraycopy(sizes[ii], 0, newsizes, 0, sizes[ii].length);
					sizes[ii] = newsizes;
				}
				// infos[ii][0] is the bit depth and infos[ii][1] the band count, the same order
				// run uses when logging.
				infos[ii] = (int[])xi[2];
				// One-band depths 8, 16 and 32 map to 0, 1 and 2, other depths leave 0, and any
				// multi-band image is type 3.
				if (infos[ii][1] == 1) {
					switch (infos[ii][0]) {
						case 8:
							bitTypes[ii] = 0;
							break;
						case 16:
							bitTypes[ii] = 1;
							break;
						case 32:
							bitTypes[ii] = 2;
							break;
					}
				} else bitTypes[ii] = 3;
			}
		}
		return new Object[] { sizes, infos, bitTypes, grayImages, colorImages };
	}

/**
 * Performs a java operation.
 * 
 * @param operations operations
 * @param sizes sizes
 * @param grayImages single gray images
 * @param colorImages RGB images
 * @param typeImages type images
 * @param byteMode output mode: gray, color, or color per channel
 * @return resulting images
 */
	private static Object[] operationPixel (String operations, int[][] sizes,
		float[][] grayImages, int[][] colorImages, int[] typeImages,
		int byteMode) {
		// Output size starts at {1, 1, 1} and grows to the per-axis maximum over the images used.
		// For example, 100x80 and 120x60 inputs give 120x80x1.
		int[] outSizes = new int[3];
		Arrays.fill(outSizes, 1);
		for (int ii = 0; ii < sizes.length; ii++) {									// remove unused image
			// (?s) lets the pattern cross newlines, and the word boundaries stop i1 from matching
			// inside i10. A name in a trailing comment, as in "x // i0", still counts, which is
			// how such a comment fixes the output size.
			if (!operations.matches("(?s).*\\bi" + ii + "\\b.*")) sizes[ii] = null;
			else for (int jj = 0; jj < sizes[ii].length; jj++)						// detect largest size
				if (sizes[ii][jj] > outSizes[jj]) outSizes[jj] = sizes[ii][jj];
		}

	// generate function input
		float[] outGray = null;
		int[] outColor = null;
		// Names of the used images, compacted in index order; useii counts them.
		String[] useiivar = new String[sizes.length];
		int useii = 0;
		for (int ii = 0; ii < sizes.length; ii++)
			if (sizes[ii] != null) useiivar[useii++] = "i" + ii;
		// Parameter names are the used image names followed by x, y, z, mx, my, mz. For example,
		// using i0 and i2 gives {i0, i2, x, y, z, mx, my, mz}, and xo arrays below fill the same
		// slots.
		String[] iivars = new String[useii + 6];
		System.arraycopy(useiivar, 0, iivars, 0, useii);
		iivars[useii + 0] = "x";
		iivars[useii + 1] = "y";
		iivars[useii + 2] = "z";
		iivars[useii + 3] = "mx";
		iivars[useii + 4] = "my";
		iivars[useii + 5] = "mz";
		// Image values are passed as double and coordinates and sizes as int, so the types must
		// line up with iivars slot by slot.
		Class[] argTypes = new Class[useii + 6];
		for (int ii = 0; ii < useii; ii++)
			argTypes[ii] = double.class;
		for (int ii = useii; ii < useii + 6; ii++)
			argTypes[ii] = int.class;
		ExpressionEvaluator ee = null;
		try {
			// The expression is compiled once with a double result and then evaluated for every
			// output pixel.
			ee = new ExpressionEvaluator(operations, double.class, iivars,
				argTypes);
		} catch (Exception e) {
			System.out.println("Operation Error: Problem in operation string" +
				"\n" + operations + "\n" + e);
			// A compile error yields sizes but no pixel data, which run reports as a failed
			// output.
			return new Object[] { outSizes, null, null };
		}

	// enter loop and generate new image
		try {
			// pos advances with x fastest, then y, then z, matching the layout index jx + jy * mx
			// + jz * mx * my of the output.
			int pos = 0;		// index of the output pixel
			if (byteMode < 3) {
				Object[] xo = new Object[useii + 6];
				outGray = new float[outSizes[0] * outSizes[1] * outSizes[2]];
				// Size slots never change during the loops, so they are filled once.
				xo[useii + 3] = new Integer(outSizes[0]);
				xo[useii + 4] = new Integer(outSizes[1]);
				xo[useii + 5] = new Integer(outSizes[2]);
				for (int jz = 0; jz < outSizes[2]; jz++) {
					xo[useii + 2] = new Integer(jz);
					for (int jy = 0; jy < outSizes[1]; jy++) {
						xo[useii + 1] = new Integer(jy);
						for (int jx = 0; jx < outSizes[0]; jx++) {
							xo[useii + 0] = new Integer(jx);
							int usej = 0;
							for (int ji = 0; ji < sizes.length; ji++) {
								if (sizes[ji] == null) continue;
								// An output position outside a smaller input gives that input the
								// value 0.
								if ((jx < sizes[ji][0])  && (jy < sizes[ji][1]) &&
									(jz < sizes[ji][2])) {
									// The offset uses the input's own width and height, not the
									// output's, so differently sized inputs align at their origin.
									int off = jx + jy * sizes[ji][0] + jz *
										sizes[ji][0] * sizes[ji][1];
									if (typeImages[ji] < 3) xo[usej++] =
										new Double(grayImages[ji][off]);
									else {
										// In gray output modes a color input is reduced to its HSB
										// brightness times 255. For example, pure red (255, 0, 0)
										// has brightness 1 and gives 255.
										Color xc = new Color(
											colorImages[ji][off]);
										float[] hsb = java.awt.Color.RGBtoHSB
											(xc.getRed(), xc.getGreen(),
											xc.getBlue(), null);
										xo[usej++] =	// value of HSV is returned
											new Double(255. * hsb[2]);
									}
								} else xo[usej++] = new Double(0.);
							}
							// The evaluator returns the double result boxed as a Double.
							Double res = (Double)ee.evaluate(xo);
							outGray[pos++] = (float)res.doubleValue();
						}
					}
				}
			} else if (byteMode == 3) {
				// In packed color mode, gray inputs enter as their rounded value and color inputs
				// as their packed int. The rounded result is stored directly as the output pixel
				// int.
				Object[] xo = new Object[useii + 6];
				outColor = new int[outSizes[0] * outSizes[1] * outSizes[2]];
				xo[useii + 3] = new Integer(outSizes[0]);
				xo[useii + 4] = new Integer(outSizes[1]);
				xo[useii + 5] = new Integer(outSizes[2]);
				for (int jz = 0; jz < outSizes[2]; jz++) {
					xo[useii + 2] = new Integer(jz);
					for (int jy = 0; jy < outSizes[1]; jy++) {
						xo[useii + 1] = new Integer(jy);
						for (int jx = 0; jx < outSizes[0]; jx++) {
							xo[useii + 0] = new Integer(jx);
							int usej = 0;
							for (int ji = 0; ji < sizes.length; ji++) {
								if (sizes[ji] == null) continue;
								double xd = 0.;
								if ((jx < sizes[ji][0]) && (jy < sizes[ji][1]) &&
									(jz < sizes[ji][2])) {
									int off = jx + jy * sizes[ji][0] +	jz *
										sizes[ji][0] *	sizes[ji][1];
									if (typeImages[ji] < 3) xd =
										Math.round(grayImages[ji][off]);
									else xd = colorImages[ji][off];
								}
								xo[usej++] = new Double(xd);
							}
							Double res = (Double)ee.evaluate(xo);
							outColor[pos++] = (int)Math.round(res.doubleValue());
						}
					}
				}
			} else if (byteMode == 4) {
				// Per-channel mode evaluates the expression three times per pixel, with separate
				// argument arrays for red, green and blue. Gray inputs give the same rounded value
				// to all three channels.
				Object[] xo = new Object[useii + 6];
				Object[] xog = new Object[useii + 6];
				Object[] xob = new Object[useii + 6];
				outColor = new int[outSizes[0] * outSizes[1] * outSizes[2]];
				xo[useii + 3] = new Integer(outSizes[0]);
				xo[useii + 4] = new Integer(outSizes[1]);
				xo[useii + 5] = new Integer(outSizes[2]);
				xog[useii + 3] = new Integer(outSizes[0]);
				xog[useii + 4] = new Integer(outSizes[1]);
				xog[useii + 5] = new Integer(outSizes[2]);
				xob[useii + 3] = new Integer(outSizes[0]);
				xob[useii + 4] = new Integer(outSizes[1]);
				xob[useii + 5] = new Integer(outSizes[2]);
				for (int jz = 0; jz < outSizes[2]; jz++) {
					// The coordinate Integers are shared by the three argument arrays, since only
					// the image slots differ between channels.
					Integer xiz = new Integer(jz);
					xob[useii + 2] = xiz;
					xog[useii + 2] = xiz;
					xo[useii + 2] = xiz;
					for (int jy = 0; jy < outSizes[1]; jy++) {
						Integer xiy = new Integer(jy);
						xob[useii + 1] = xiy;
						xog[useii + 1] = xiy;
						xo[useii + 1] = xiy;
						for (int jx = 0; jx < outSizes[0]; jx++) {
							Integer xix = new Integer(jx);
							xob[useii + 0] = xix;
							xog[useii + 0] = xix;
							xo[useii + 0] = xix;
							int usej = 0;
							for (int ji = 0; ji < sizes.length; ji++) {
								if (sizes[ji] == null) continue;
								double xdr = 0.;
								double xdg = 0.;
								double xdb = 0.;
								if ((jx < sizes[ji][0]) && (jy < sizes[ji][1]) &&
									(jz < sizes[ji][2])) {
									int off = jx + jy * sizes[ji][0] +	jz *
										sizes[ji][0] * sizes[ji][1];
									if (typeImages[ji] < 3) {
										xdr = Math.round(grayImages[ji][off]);
										xdg = xdb = xdr;
									} else {
										Color xc = new Color(
											colorImages[ji][off]);
										xdr = xc.getRed();
										xdg = xc.getGreen();
										xdb = xc.getBlue();
									}
								}
								xo[usej] = new Double(xdr);
								xog[usej] = new Double(xdg);
								xob[usej++] = new Double(xdb);
							}
							// Each channel result is rounded and clamped to 0..255, so 300 becomes
							// 255 and -4 becomes 0 before packing.
							int red = (int)Math.round(((Double)ee.evaluate(xo)).
								doubleValue());
							if (red < 0) red = 0;
							if (red > 255) red = 255;
							int green = (int)Math.round(((Double)ee.evaluate(xog)).
								doubleValue());
							if (green < 0) green = 0;
							if (green > 255) green = 255;
							int blue = (int)Math.round(((Double)ee.evaluate(xob)).
								doubleValue());
							if (blue < 0) blue = 0;
							if (blue > 255) blue = 255;
							// Color(r, g, b).getRGB packs the channels with full alpha.
							outColor[pos++] = (new Color(red, green, blue)).getRGB();
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Operation Error: Problem in operation string" +
				"\n" + operations + ":\n" + e);
			return new Object[] { outSizes, null, null };
		}
		return new Object[] { outSizes, outGray, outColor };
	}

/**
 * Performs a java operation.
 * 
 * @param operations operations
 * @param sizes sizes
 * @param grayImages single gray images
 * @param colorImages RGB images
 * @param typeImages type images
 * @return resulting images
 */
	private static Object[] operationFull (String operations, int[][] sizes,
		float[][] grayImages, int[][] colorImages, int[] typeImages) {
		int[] outSizes = null;
		float[] outGray = null;
		int[] outColor = null;

	// set up argument array for java compilation
		Object[] ximas = new Object[2 * sizes.length];
		String defs = "";
		int usej = 0;
		for (int ii = 0; ii < sizes.length; ii++) {
			if (sizes[ii] == null) continue;
			ximas[usej++] = sizes[ii];
			ximas[usej++] = (typeImages[ii] < 3) ? (Object)grayImages[ii] :
				colorImages[ii];
			// Builds the parameter list; a gray i0 and a color i1 give "int[] m0, float[] i0,
			// int[] m1, int[] i1, ".
			defs += "int[] m" + ii + ", " + ((typeImages[ii] < 3) ? "float" :
				"int") + "[] i" + ii + ", ";
		}
		// Drops the trailing ", "; with no images defs stays empty and eval takes no parameters.
		if (defs.length() > 2) defs = defs.substring(0, defs.length() - 2);
		Object[] inputData = new Object[usej];
		System.arraycopy(ximas, 0, inputData, 0, usej);
		Class[] argTypes = new Class[usej];
		// Parameter classes alternate int[] and the data array's runtime type, and must equal the
		// declared list for getMethod to find eval.
		for (int ii = 0; ii < usej / 2; ii++) {
			argTypes[2 * ii] = int[].class;
			argTypes[2 * ii + 1] = (inputData[2 * ii + 1] instanceof int[]) ?
				int[].class : float[].class;
		}
		// The user code becomes the body of a static eval method, so it must return an Object[]
		// holding the size array first and the pixel array second.
		String javaCode = "public static Object[] eval(" + defs.trim() + ") {\n"
			+ operations + "} // eval";
		String errString = "";

	// execute compilation and check for errors
		try {
			// errString records the current stage so the error message can say where the failure
			// happened.
			errString = "instanciating ClassBodyEvaluator";
			Class c = new ClassBodyEvaluator(javaCode).getClazz();
			errString = "in getMethod(...)";
			Method m = c.getMethod("eval", argTypes);
			errString = "in invoking method with invoke(...)";
			// eval is static, so invoke gets a null receiver.
			Object[] res = (Object[])m.invoke(null, inputData);
			errString = "in evaluating function output";
			// A float[] second element gives gray output and an int[] gives color; any other type
			// leaves both null.
			outSizes = (int[])res[0];
			if (res[1] instanceof float[]) outGray = (float[])res[1];
			else if (res[1] instanceof int[]) outColor = (int[])res[1];
		} catch (Exception e) {
			int oi = 0;
			int osi = 2;
			String os = "" + (osi++) + "        ";
			String of = operations;
			while ((oi = of.indexOf("\n")) >= 0) {
				os += of.substring(0, oi + 1) + (osi++) + "        ";
				of = of.substring(oi + 1);
			}
			// When the text ends with a newline, the number prefix already added for the empty
			// last line is cut off again.
			if (of.trim().length() > 0) os = os + of;
			else os = os.substring(0, os.length() -
				("" + (osi - 1) + "        ").length());
			System.out.println("Operation Error: Problem " + errString +
				"\nfor operation string\n \n" + os + "\n \nMessage:\n" + e);
		}
		// After an error all three slots are null, and run stops at its null-data check before it
		// touches outSizes.
		return new Object[] { outSizes, outGray, outColor };
	}
}
