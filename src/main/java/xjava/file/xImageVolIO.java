package xjava.file;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;

import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

// reads and writes images, and volumes as folders of slice images, through ImageJ;
// the format follows the file's extension, TIFF by default
public class xImageVolIO {

  // {pixels, {mx, my}, {bits, bands}}: float[] for gray, packed RGB int[] for colour (8 bits, 3 bands)
  public static Object[] readImaX(String file) {
    // null when ImageJ cannot open the file.
    return read(file, false);
  }

  // as readImaX, the pixels always float[]
  public static Object[] readImaF(String file) {
    return read(file, true);
  }

  // as readImaX for the folder's image files, sorted by name, as slices; sizes {mx, my, mz}
  public static Object[] readVolX(String folder) {
    // Drops the fourth entry, the list of slice files.
    return Arrays.copyOf(readSlices(folder, false), 3);
  }

  // {mx, my, mz, float[] volume, slice file names, min, max, bits, bands} (type 'f', the one used)
  public static Object[] readVol(String folder, char type, boolean verbose) {
    Object[] slices = readSlices(folder, true);
    int[] sizes = (int[])slices[1];
    int[] infos = (int[])slices[2];
    String[] files = (String[])slices[3];
    String[] names = new String[files.length];
    // Names without the folder, so writeVol can reuse them for another folder.
    for (int z = 0; z < files.length; z++) names[z] = new File(files[z]).getName();
    float[] volume = (float[])slices[0];
    // One row over the whole volume gives min and max across all slices.
    FloatProcessor fp = new FloatProcessor(volume.length, 1, volume);
    if (verbose) System.out.println("read " + sizes[2] + " slices of " + sizes[0] + " x "
      + sizes[1] + " from " + folder);
    return new Object[] { sizes[0], sizes[1], sizes[2], volume, names, (float)fp.getMin(),
      (float)fp.getMax(), infos[0], infos[1] };
  }

  private static Object[] read(String file, boolean asFloat) {
    ImagePlus imp = IJ.openImage(file);
    if (imp == null) return null;
    ImageProcessor ip = imp.getProcessor();
    // Indexed colour is read as RGB too, and is reported as 8 bits, 3 bands.
    boolean colour = imp.getType() == ImagePlus.COLOR_RGB
      || imp.getType() == ImagePlus.COLOR_256;
    Object pixels = (colour && !asFloat) ? ip.convertToRGB().getPixels()
      : ip.convertToFloat().getPixels();
    return new Object[] { pixels, new int[] { ip.getWidth(), ip.getHeight() },
      new int[] { colour ? 8 : imp.getBitDepth(), colour ? 3 : 1 } };
  }

  // {pixels of all slices, {mx, my, mz}, {bits, bands} of the first slice, slice files}
  private static Object[] readSlices(String folder, boolean asFloat) {
    // The folder must hold at least one image. Every slice is taken to have the first slice's
    // size.
    String[] files = xList.listFiles(new String[] { folder }, new xListImageFilter(), false);
    Object[] first = read(files[0], asFloat);
    int[] size = (int[])first[1];
    int n = size[0] * size[1];
    // The array type follows the first slice (float[] or int[]), so without asFloat a folder
    // mixing grey and colour fails in arraycopy.
    Object volume = Array.newInstance(first[0].getClass().getComponentType(),
      n * files.length);
    for (int z = 0; z < files.length; z++)
      System.arraycopy(z == 0 ? first[0] : read(files[z], asFloat)[0], 0, volume, z * n, n);
    return new Object[] { volume, new int[] { size[0], size[1], files.length }, first[2],
      files };
  }

  // 8 bits, rounded and clamped to 0..255
  public static void writeIma(String file, float[] data, int mx, int my) {
    save(file, gray(data, mx, my, 8));
  }

  // 16 bits, rounded and clamped to 0..65535
  public static void writeIma16(String file, float[] data, int mx, int my) {
    save(file, gray(data, mx, my, 16));
  }

  public static void writeIma32(String file, float[] data, int mx, int my) {
    save(file, gray(data, mx, my, 32));
  }

  public static void writeRgbIma(String file, int[] rgb, int mx, int my) {
    save(file, new ColorProcessor(mx, my, rgb));
  }

  // one file per slice: names[z], or preamble + zero-padded slice number + ".tif" without names
  public static void writeVol(String folder, String preamble, float[] data, int[] sizes,
    String[] names) {
    writeSlices(folder, preamble, data, sizes, names, 8);
  }

  public static void writeVol16(String folder, String preamble, float[] data, int[] sizes,
    String[] names) {
    writeSlices(folder, preamble, data, sizes, names, 16);
  }

  public static void writeVol32(String folder, String preamble, float[] data, int[] sizes,
    String[] names) {
    writeSlices(folder, preamble, data, sizes, names, 32);
  }

  public static void writeVolRGB(String folder, String preamble, int[] data, int[] sizes,
    String[] names) {
    writeSlices(folder, preamble, data, sizes, names, 24);
  }

  // 16 or 8 bits; scale stretches min..max of the data over the type's range first
  public static void writeVol(String folder, String preamble, boolean scale,
    boolean sixteenBits, float[] data, int[] sizes, String[] names) {
    if (scale) {
      // The copy keeps the caller's data unchanged.
      FloatProcessor fp = new FloatProcessor(data.length, 1, data.clone());
      double min = fp.getMin(), max = fp.getMax();
      fp.subtract(min);
      // Constant data becomes all 0 instead of a division by zero. For example, min 10, max 20 at
      // 8 bits maps 15 to 127.5, rounded on writing.
      if (max > min) fp.multiply((sixteenBits ? 65535 : 255) / (max - min));
      data = (float[])fp.getPixels();
    }
    writeSlices(folder, preamble, data, sizes, names, sixteenBits ? 16 : 8);
  }

  // data: float[] for 8, 16, 32 bits, int[] for 24 (RGB)
  private static void writeSlices(String folder, String preamble, Object data, int[] sizes,
    String[] names, int bits) {
    int n = sizes[0] * sizes[1];
    // At least four digits, more when mz-1 needs them: 12000 slices give 5 digits, so slice 42 is
    // "00042".
    String number = "%0" + Math.max(4, String.valueOf(sizes[2] - 1).length()) + "d";
    for (int z = 0; z < sizes[2]; z++) {
      String file = new File(folder, names != null ? names[z]
        : preamble + String.format(number, z) + ".tif").getPath();
      if (bits == 24)
        save(file, new ColorProcessor(sizes[0], sizes[1],
          Arrays.copyOfRange((int[])data, z * n, z * n + n)));
      else
        save(file, gray(Arrays.copyOfRange((float[])data, z * n, z * n + n), sizes[0],
          sizes[1], bits));
    }
  }

  // 8 and 16 bits rounded and clamped to the type's range, 32 bits as is
  private static ImageProcessor gray(float[] data, int mx, int my, int bits) {
    FloatProcessor fp = new FloatProcessor(mx, my, data);
    return bits == 8 ? fp.convertToByteProcessor(false)
      : bits == 16 ? fp.convertToShortProcessor(false) : fp;
  }

  // by the file's extension, TIFF by default; missing parent folders are made
  private static void save(String file, ImageProcessor ip) {
    File f = new File(file).getAbsoluteFile();
    // The absolute path gives a parent even for a bare file name.
    f.getParentFile().mkdirs();
    FileSaver saver = new FileSaver(new ImagePlus(f.getName(), ip));
    // A name without a dot yields the whole name as extension and is saved as TIFF.
    String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
    if (extension.equals("png")) saver.saveAsPng(file);
    else if (extension.equals("jpg") || extension.equals("jpeg")) saver.saveAsJpeg(file);
    else if (extension.equals("gif")) saver.saveAsGif(file);
    else if (extension.equals("bmp")) saver.saveAsBmp(file);
    else saver.saveAsTiff(file);
  }
}
