package app.ui;

import java.awt.EventQueue;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * Starts each drag in live mode and switches to outline mode once per drag after a fast, large
 * jump. Closing activates another visible frame.
 */
public class DragAwareDesktopManager extends DefaultDesktopManager
{
 private long lastDragTime;
 /**
  * 0 is live dragging and 1 is outline dragging, as passed to JDesktopPane.setDragMode.
  */
 private int dragMode = 0;
 private int lastX;
 private int lastY;

 final CascadingDesktopPane desktop;

 public DragAwareDesktopManager(CascadingDesktopPane _desktop)
  {
   desktop = _desktop;
  }

 // Bring the activated frame to the front and select it.

 public void activateFrame(JInternalFrame frame)
  {
   if (frame != null)
    {
     super.activateFrame(frame);
     frame.toFront();

     try
      {
       // A veto is ignored, and the frame stays unselected.
       frame.setSelected(true);
      }

     catch (PropertyVetoException exc)
      {
      }
    }
  }

 // After closing or hiding the frame, activate the next visible frame
 // later on the event dispatch thread.

 public void closeFrame(JInternalFrame frame)
  {
   try
    {
     frame.setSelected(false);
    }

   catch (PropertyVetoException exc)
    {
    }

   // Frames not set to dispose on close are only hidden, so they can be shown again.
   if (frame.getDefaultCloseOperation() == JInternalFrame.DISPOSE_ON_CLOSE)
       super.closeFrame(frame);
   else
       frame.setVisible(false);

   // Deferred so the next frame is activated after the close has finished.
   EventQueue.invokeLater(new ActivateNextFrameTask(this, frame));
  }

 // Start each drag in live mode and switch to outline mode once a fast,
 // large drag movement occurs.

 public void beginDraggingFrame(JComponent frame)
  {
   resetDrag();
   super.beginDraggingFrame(frame);
  }

 public void dragFrame(JComponent frame, int newX, int newY)
  {
   if (exceedsDragThreshold(newX, newY))
    {
     dragMode = 1;
     // The drag is ended and restarted around the mode change so the new mode takes effect
     // mid-drag.
     super.endDraggingFrame(frame);
     desktop.setDragMode(dragMode);
     super.beginDraggingFrame(frame);
    }

   super.dragFrame(frame, newX, newY);
  }

 public void endDraggingFrame(JComponent frame)
  {
   super.endDraggingFrame(frame);
   resetDrag();
  }

 private void resetDrag()
  {
   // MAX_VALUE marks "no previous position", so the first dragFrame call of a drag never switches
   // modes.
   lastX = lastY = Integer.MAX_VALUE;
   lastDragTime = System.currentTimeMillis();
   dragMode = 0;
   desktop.setDragMode(dragMode);
  }

 private boolean exceedsDragThreshold(int x, int y)
  {
   long now = System.currentTimeMillis();
   long delta = now - lastDragTime;
   int oldX = lastX;
   int oldY = lastY;
   lastDragTime = now;
   lastX = x;
   lastY = y;

   // Requires live mode, a known previous position, more than 100 ms since the last event and more
   // than 32 px on either axis. For example, (10,10) to (50,12) after 150 ms switches, since 40 >
   // 32.
   return (dragMode == 0) && (oldX != Integer.MAX_VALUE) && (delta > 100) && ((Math.abs(oldX - x) > 32) || (Math.abs(oldY - y) > 32));
  }
}
