/*
 * Swing timer that animates a busy bar in the title of a dialog or internal frame. Every 200 ms it
 * appends the next FRAMES entry to the base title. It holds the owner only through a weak
 * reference, and a close listener added to the owner stops it.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.Timer;

public class ProgressTimer extends Timer implements ActionListener {
   private WeakReference owner;
   private String baseTitle;
   private int frame = 0;
   /**
    * The 18 frames sweep the bar right and then back, each ending frame repeated once at the turn.
    */
   private static final String[] FRAMES = new String[]{"||||     ", "||| |    ", "|| | |   ", "| | | |  ", " | | | | ", "  | | | |", "   | | ||", "    | |||", "     ||||", "     ||||", "    | |||", "   | | ||", "  | | | |", " | | | | ", "| | | |  ", "|| | |   ", "||| |    ", "||||     "};

   public ProgressTimer(JDialog dialog, String title) {
      super(200, (ActionListener)null);
      this.attach(dialog, title);
      dialog.addWindowListener(new TimerStopWindowListener(this));
   }

   public ProgressTimer(JInternalFrame internalFrame, String title) {
      super(200, (ActionListener)null);
      this.attach(internalFrame, title);
      internalFrame.addInternalFrameListener(new TimerStopFrameListener(this));
   }

   private void attach(Component component, String title) {
      this.owner = new WeakReference(component);
      this.baseTitle = title;
      this.setRepeats(true);
      this.addActionListener(this);
   }

   public void setBaseTitle(String title) {
      this.baseTitle = title;
   }

   @Override
   public void start() {
      // Each start shows the base title with ".." and restarts the sweep, so the first tick shows
      // FRAMES[1].
      this.frame = 0;
      this.setOwnerTitle(this.baseTitle + "..");
      super.start();
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // The index wraps modulo the frame count, so after index 17 it returns to 0.
      this.frame = (this.frame + 1) % FRAMES.length;
      this.setOwnerTitle(this.baseTitle + "    " + FRAMES[this.frame]);
   }

   private void setOwnerTitle(String title) {
      Component component = (Component)this.owner.get();
      // Once the owner has been collected, ticks change nothing.
      if (component == null) {
         return;
      }

      // Hidden owners keep their title. The cast relies on the owner being a JDialog or
      // JInternalFrame, the only two types the constructors accept.
      if (component.isVisible()) {
         if (component instanceof JDialog) {
            ((JDialog)component).setTitle(title);
         } else {
            ((JInternalFrame)component).setTitle(title);
         }
      }

   }
}
