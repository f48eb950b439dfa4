package xjava.file;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

// text file read line by line (mode "R", the one mode used)
public class xFile {

  private final BufferedReader reader;

  /**
   * The mode is not looked at; the file is always opened for reading. I/O errors are rethrown
   * unchecked.
   */
  public xFile(String mode, String path) {
    try {
      reader = new BufferedReader(new FileReader(path));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // next line, null at the end
  public String read() {
    try {
      return reader.readLine();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * After close, read throws.
   */
  public void close() {
    try {
      reader.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
