/*
 * Runnable that DragAwareDesktopManager.closeFrame queues on the event thread; it activates the
 * first visible frame in getAllFrames order, skipping the frame just closed.
 */
package app.ui;

import javax.swing.JInternalFrame;

class ActivateNextFrameTask implements Runnable
{
 final JInternalFrame closedFrame;
 final DragAwareDesktopManager manager;

 ActivateNextFrameTask(DragAwareDesktopManager desktopManager, JInternalFrame frame)
  {
   manager = desktopManager;
   closedFrame = frame;
  }

 public void run()
  {
   for (JInternalFrame frame : manager.desktop.getAllFrames())
      if ((frame != closedFrame) && frame.isVisible())
       {
        manager.activateFrame(frame);
        break;
       }
  }
}
