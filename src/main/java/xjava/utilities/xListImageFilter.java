/*
 * Accepts a file when its lower-cased name ends in a dot plus one of the listed extensions; only
 * the name is checked.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

// accepts the image files ImageJ reads, by their extension
public class xListImageFilter implements FileFilter {

  private static final String[] EXTENSIONS = { "tif", "tiff", "png", "gif", "jpg", "jpeg",
    "bmp", "pgm", "pbm", "ppm", "fits", "fit", "fts", "dcm" };

  public boolean accept(File f) {
    // Lower-casing lets "SCAN.TIF" match "tif".
    String name = f.getName().toLowerCase();
    for (String extension : EXTENSIONS)
      if (name.endsWith("." + extension)) return true;
    return false;
  }
}
