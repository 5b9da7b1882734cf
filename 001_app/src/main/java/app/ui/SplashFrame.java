/*
 * A single static current splash links display, dispose and displayFor: display sets it, disposing
 * that splash clears it, and displayFor reads it to choose a dialog owner.
 */
package app.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import lib.util.PlatformUtil;

// Undecorated frame that shows a panel with a wait cursor; while displayed it
// stands in as the owner of dialogs whose own frame is not yet visible.

public class SplashFrame extends JFrame
{
 public SplashFrame(JPanel splash)
  {
   super("Cont4...");
   setUndecorated(true);

   MatteBorder outer = new MatteBorder(12, 14, 14, 14, Color.white);

   CompoundBorder inner
     = new CompoundBorder
        (new MatteBorder(1, 1, 1, 1, Color.white),
         new MatteBorder(2, 2, 2, 2, Color.lightGray));

   splash.setBorder(new CompoundBorder(inner, outer));
   getContentPane().add(splash);
   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

 public void display()
  {
   pack();
   Rectangle frame = getBounds();
   Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
   setLocation(((screen.width - frame.x - frame.width) / 2), ((screen.height - frame.y - frame.height) / 2));
   setVisible(true);
   // The assertion allows only one displayed splash at a time.
   assert current == null;
   current = this;

   try
    {
     // Sleeps 250 ms on the calling thread after showing; an interrupt ends the wait early and is
     // dropped.
     Thread.sleep(250);
    }

   catch (InterruptedException exc)
    {
    }
  }

 public void dispose()
  {
   if (current == this)
      current = null;

   super.dispose();
  }

 private static SplashFrame current;

 public static Frame displayFor(Frame next)
  {
   if ((current != null) && (next != null))
    {
     // Copying the title and, except on macOS, the icon lets the splash present itself as the
     // frame it stands in for.
     current.setTitle(next.getTitle());

     if (!PlatformUtil.isMacOs)
       current.setIconImage(next.getIconImage());
    }

   // Example: with a splash up and next built but hidden, the splash is returned; once next is
   // visible, next is returned.
   if (current != null && (next == null || !next.isVisible()))
      return current;
   else
      return next;
  }
}
