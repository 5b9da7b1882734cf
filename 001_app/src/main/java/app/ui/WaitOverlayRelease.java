/*
 * Event-thread task that drops one WaitOverlay count for a glass pane, hiding the pane and
 * removing its entry when the count falls from one.
 */
package app.ui;

import java.awt.Component;

class WaitOverlayRelease implements Runnable
{
 final Component component;
 final WaitOverlay owner;

 WaitOverlayRelease(WaitOverlay _owner, Component _component)
  {
   owner = _owner;
   component = _component;
  }

 public void run()
  {
   synchronized (WaitOverlay.counts)
    {
     Integer count = (Integer) WaitOverlay.counts.get(component);

     // A missing entry is ignored, and counts above one are decremented, so 3 becomes 2.
     if (count != null)
         if (count.intValue() == 1)
          {
           WaitOverlay.counts.remove(component);
           component.setVisible(false);
          }
         else
          {
           assert count.intValue() > 0;
           WaitOverlay.counts.put(component, count.intValue() - 1);
          }
    }
  }
}
