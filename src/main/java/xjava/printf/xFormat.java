package xjava.printf;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// C-style formatting: each % conversion takes the next value, converted to what it needs
public class xFormat
{ // %[flags][width][.precision]conversion, or %%
  private static final Pattern CONVERSION =
      Pattern.compile("%([-+ #0]*)(\\d*)(\\.\\d+)?([diuoxXeEfgGcs%])");

  public static String sprintf(String format, xParam values)
  { StringBuilder out = new StringBuilder();
    Matcher m = CONVERSION.matcher(format);
    int next = 0, end = 0;
    while (m.find())
    { out.append(format, end, m.start());
      end = m.end();
      char conversion = m.group(4).charAt(0);
      if (conversion == '%')
      { out.append('%');
        continue;
      }
      // Values are taken in order; a conversion with no value left makes List.get throw.
      Object value = values.values.get(next++);
      String precision = m.group(3) == null ? "" : m.group(3);
      Object converted;
      if ("eEfgG".indexOf(conversion) >= 0)
        converted = ((Number) value).doubleValue();
      else if ("diuoxX".indexOf(conversion) >= 0)
      { converted = ((Number) value).intValue();
        // Java knows only %d for decimals, and takes no precision on integers
        if (conversion != 'o' && conversion != 'x' && conversion != 'X') conversion = 'd';
        precision = "";
      }
      else if (conversion == 'c')
        converted = (char) ((Number) value).intValue();
      else
        converted = String.valueOf(value);
      // Locale.ROOT keeps the C locale's '.' as decimal point
      out.append(String.format(Locale.ROOT, "%" + m.group(1) + m.group(2) + precision + conversion, converted));
    }
    // Text after the last conversion.
    out.append(format.substring(end));
    return out.toString();
  }
}
