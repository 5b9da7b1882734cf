/*
 * Stops the ProgressTimer when its dialog closes; a timer that is not running is left alone.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TimerStopWindowListener extends WindowAdapter {
   final ProgressTimer timer;

   TimerStopWindowListener(ProgressTimer timer) {
      this.timer = timer;
   }

   @Override
   public void windowClosed(WindowEvent event) {
      if (this.timer.isRunning()) {
         this.timer.stop();
      }

   }
}
