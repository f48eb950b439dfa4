package xjava.utilities;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

// command-line options: put(...) declares them in order, getArgs(...) reads them from argv
public class xArgs {

  private final List<String> keys = new ArrayList<String>();
  private final List<String> names = new ArrayList<String>();
  private final List<Character> types = new ArrayList<Character>();
  private final List<String> helps = new ArrayList<String>();
  private final List<Integer> counts = new ArrayList<Integer>();

  // option with one value; type 's' text, 'i' int, 'd' double, 'b' flag without value
  public xArgs put(String key, char type, String help) {
    // A count of -1 marks an option with a single value.
    return put(key, type, help, -1);
  }

  // option with an array of values, all up to the next option (callers pass count 0)
  public xArgs put(String key, char type, String help, int count) {
    keys.add(key);
    // Only the first word of key is matched in argv; the full key is shown in the usage.
    names.add(key.trim().split("\\s+")[0]);
    types.add(type);
    helps.add(help);
    counts.add(count);
    return this;
  }

  // one entry per option in put order, null for an option not given;
  // -u prints the usage and exits with 0, a wrong argument prints it and exits with 1
  public static Object[] getArgs(String[] argv, String program, String description,
    xArgs options) {
    try {
      return options.parse(argv, program, description);
    } catch (IllegalArgumentException e) {
      System.out.println(e.getMessage());
      System.out.println(options.usage(program, description));
      System.exit(1);
      // Never reached after System.exit, but the compiler needs a return.
      return null;
    }
  }

  private Object[] parse(String[] argv, String program, String description) {
    Object[] values = new Object[names.size()];
    int k = 0;
    while (k < argv.length) {
      String arg = argv[k++];
      // -u works anywhere, even after other options.
      if (arg.equals("-u")) {
        System.out.println(usage(program, description));
        System.exit(0);
      }
      // An option given twice keeps its last value.
      int o = names.indexOf(arg);
      if (o < 0) throw new IllegalArgumentException((isOption(arg) ? "Unknown option: "
        : "Value without option: ") + arg);
      char type = types.get(o);
      int count = counts.get(o);
      // Flags take no value, single options one, and arrays everything up to the next option.
      int max = type == 'b' ? 0 : count < 0 ? 1 : Integer.MAX_VALUE;
      List<String> given = new ArrayList<String>();
      // Negative numbers pass as values, since isOption rejects them.
      while (k < argv.length && given.size() < max && !isOption(argv[k]))
        given.add(argv[k++]);
      if (type == 'b') values[o] = Boolean.TRUE;
      else if (count < 0) {
        if (given.isEmpty())
          throw new IllegalArgumentException("Value missing for option " + arg);
        values[o] = value(arg, type, given.get(0));
      } else {
        // Types other than 'i' and 'd' give a String array; with no values the array is empty.
        Object array = Array.newInstance(type == 'i' ? int.class : type == 'd' ?
          double.class : String.class, given.size());
        for (int ii = 0; ii < given.size(); ii++)
          Array.set(array, ii, value(arg, type, given.get(ii)));
        values[o] = array;
      }
    }
    return values;
  }

  private static Object value(String option, char type, String text) {
    try {
      if (type == 'i') return Integer.valueOf(text);
      if (type == 'd') return Double.valueOf(text);
      return text;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Option " + option + ": '" + text
        + "' is no " + (type == 'i' ? "integer" : "number"));
    }
  }

  // an option starts with '-' and is no number ("-5" is a value)
  private static boolean isOption(String arg) {
    // A lone "-" counts as a value.
    if (!arg.startsWith("-") || arg.length() < 2) return false;
    try {
      // e.g. "-5" and "-1e3" parse, so they are values.
      Double.parseDouble(arg);
      return false;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  private String usage(String program, String description) {
    StringBuilder sb = new StringBuilder("Usage: java " + program + " <options>\n\n"
      + description + "\n\nOptions:\n");
    for (int ii = 0; ii < keys.size(); ii++)
      sb.append(keys.get(ii)).append("\n    ")
        .append(helps.get(ii).replace("\n", "\n    ")).append("\n");
    return sb.append("-u\n    Print this usage.").toString();
  }
}
