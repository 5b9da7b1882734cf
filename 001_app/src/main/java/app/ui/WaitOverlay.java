/*
 * Shows a wait cursor over the glass pane of a component's visible top-level JFrame or JDialog.
 * Each construction counts its glass pane in the shared counts map, and reveal shows the pane.
 * release hands the decrement to WaitOverlayRelease on the event thread, which hides the pane when
 * the last holder releases.
 */
package app.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.util.IdentityHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class WaitOverlay
{
 private volatile Component target;
 /**
  * Keyed by identity and guarded by synchronizing on the map itself; each value is the number of
  * unreleased overlays for a glass pane.
  */
 static final IdentityHashMap counts = new IdentityHashMap();

 private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

 public WaitOverlay(Component component)
  {
   target = topLevelContainer(component);

   // With no visible top-level window, nothing is counted, and reveal and release do nothing.
   if (target == null)
      return;

   synchronized (counts)
    {
     Integer count = (Integer) counts.get(target);

     if (count == null)
         counts.put(target, 1);
     else
         counts.put(target, 1 + count.intValue());
    }
  }

 public void reveal()
  {
   Component component = target;

   if ((component != null) && !component.isVisible())
    {
     component.setVisible(true);
     component.setCursor(waitCursor);
    }
  }

 public void release()
  {
   Component component = target;
   // Clearing target first means a second release on the same overlay finds null and does nothing.
   target = null;

   if (component != null)
      EventQueue.invokeLater(new WaitOverlayRelease(this, component));
  }

 /**
  * Return the glass pane of the enclosing JFrame or JDialog, or null
  * if that window is not visible.
  */
 private Component topLevelContainer(Component context)
  {
   if (!(context instanceof JFrame) && !(context instanceof JDialog))
    {
     Component parent = SwingUtilities.windowForComponent(context);

     if (parent != null)
         context = parent;

     while ((context != null) && !(context instanceof JFrame) && !(context instanceof JDialog))
      {
       // An internal frame is left through its desktop pane rather than its parent.
       if (context instanceof JInternalFrame)
           context = ((JInternalFrame) context).getDesktopPane();
       else
           context = context.getParent();
      }
    }

   return ((context != null) && context.isVisible()) ? ((RootPaneContainer) context).getGlassPane() : null;
  }
}
