/*
 * Stops the ProgressTimer when its internal frame closes, so the title animation stops there; a
 * stopped timer is left alone.
 */
package app.ui;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class TimerStopFrameListener extends InternalFrameAdapter {
   final ProgressTimer timer;

   TimerStopFrameListener(ProgressTimer timer) {
      this.timer = timer;
   }

   @Override
   public void internalFrameClosed(InternalFrameEvent event) {
      if (this.timer.isRunning()) {
         this.timer.stop();
      }

   }
}
