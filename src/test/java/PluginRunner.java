import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;

import java.util.ArrayList;
import java.util.List;

// Test helper: runs a plugin as ImageJ does under a batch-mode macro (macro options on a thread
// named Run$_..., the given images open in batch mode, the last one current) and returns the
// images the plugin opened.
public class PluginRunner {
  public static List<ImagePlus> run(String plugin, String options, ImagePlus... inputs) {
    Interpreter.batchMode = true;
    // Images left in batch mode by earlier runs are dropped, so only this run's outputs come back.
    for (int id : Interpreter.getBatchModeImageIDs())
      Interpreter.removeBatchModeImage(WindowManager.getImage(id));
    WindowManager.setTempCurrentImage(null);
    for (ImagePlus imp : inputs) {
      Interpreter.addBatchModeImage(imp);
      WindowManager.setTempCurrentImage(imp);
    }
    Thread thread = Thread.currentThread();
    String name = thread.getName();
    // Macro.getOptions hands the options only to a thread whose name starts with "Run$_".
    thread.setName("Run$_test");
    try {
      Macro.setOptions(options);
      IJ.runPlugIn(inputs.length > 0 ? inputs[inputs.length - 1] : null, plugin, "");
    } finally {
      // Cleared even when the plugin throws, so no later dialog reads these options.
      Macro.setOptions(null);
      thread.setName(name);
    }
    List<ImagePlus> opened = new ArrayList<ImagePlus>();
    for (int id : Interpreter.getBatchModeImageIDs()) {
      ImagePlus imp = WindowManager.getImage(id);
      // The inputs are in batch mode too; they are left out of the result.
      if (!java.util.Arrays.asList(inputs).contains(imp))
        opened.add(imp);
    }
    return opened;
  }
}
