package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// lists the files of paths and folders
public class xList {

  // each path that is no folder stays; a folder gives its files the filter accepts, sorted by
  // name, and those of its subfolders when recursive
  public static String[] listFiles(String[] paths, FileFilter filter, boolean recursive) {
    List<String> files = new ArrayList<String>();
    for (String path : paths) {
      File f = new File(path);
      // A path that is no folder is kept even when the filter would reject it.
      if (f.isDirectory()) addFiles(f, filter, recursive, files);
      else files.add(path);
    }
    return files.toArray(new String[0]);
  }

  private static void addFiles(File folder, FileFilter filter, boolean recursive,
    List<String> files) {
    File[] entries = folder.listFiles();
    // File sorts by path, so a folder's entries come in name order.
    Arrays.sort(entries);
    for (File f : entries) {
      if (f.isDirectory()) {
        if (recursive) addFiles(f, filter, true, files);
      } else if (filter.accept(f)) files.add(f.getPath());
    }
  }
}
