package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

// a GenericDialog that leaves ImageJ usable while it is open
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog
{ public xNonBlockingGenericDialog(String title) { super(title); }
}
