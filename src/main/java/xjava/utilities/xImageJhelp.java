package xjava.utilities;

import ij.gui.GenericDialog;

// adds a Help button to a dialog that shows a plugin's plain-text help
public class xImageJhelp
{ private GenericDialog gd;
  private String helpText;

  public xImageJhelp(GenericDialog gd, String helpText)
  { this.gd = gd;
    this.helpText = helpText;
  }

  // GenericDialog shows the help as HTML only when it starts with "<html>", so the text is
  // escaped and kept as it is laid out
  public void createHelpButton()
  { String s = helpText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    gd.addHelp("<html><pre>" + s + "</pre></html>");
  }
}
