/*
 * Static helpers that show JOptionPane message and yes/no dialogs centred on the screen rather
 * than over their parent component.
 */
package com.evvodex.admin.guitool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogUtils {

  DialogUtils() {
  }

  /**
   * Uses integer halves of the screen and window sizes. For a 1280x1024 screen and a 400x300
   * window, the top-left corner lands at (440, 362). The window must already have its size, which
   * createDialog gives it by packing; otherwise it is placed as if its size were zero.
   */
  public static void centerWindow(Window win) {
    final Toolkit tk = Toolkit.getDefaultToolkit();

    final Dimension scr = tk.getScreenSize();

    final Dimension w = win.getSize();

    win.setLocation(new Point(scr.width / 2 - w.width / 2,
        scr.height / 2 - w.height / 2));

  }

  /**
   * JOptionPane.createDialog returns a modal dialog, so setVisible blocks here until the user
   * dismisses it.
   */
  private static void showDialog(Component parent, String title,
      String msg, int msgType) {

    JOptionPane pane = new JOptionPane(msg, msgType);
    JDialog dialog = pane.createDialog(parent, title);
    centerWindow(dialog);
    dialog.setVisible(true);
  }

  public static void showError(Component parent, String title,
      String msg) {
    showDialog(parent, title, msg, JOptionPane.ERROR_MESSAGE);
  }

  public static void showWarning(Component parent, String title,
      String msg) {
    showDialog(parent, title, msg, JOptionPane.WARNING_MESSAGE);
  }

  public static void showInformation(Component parent, String title,
      String msg) {
    showDialog(parent, title, msg, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Returns true only when Yes was chosen; choosing No or closing the window both give false.
   */
  public static boolean confirm(Component parent, String title,
      String msg) {
    JOptionPane pane = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE,JOptionPane.YES_NO_OPTION);    
    JDialog dialog = pane.createDialog(parent, title);
    centerWindow(dialog);
    dialog.setVisible(true);
    Object value = pane.getValue();
    // the value is null when the dialog is closed without choosing an option
    return value instanceof Integer && ((Integer)value).intValue()==JOptionPane.YES_OPTION;
  }

}
