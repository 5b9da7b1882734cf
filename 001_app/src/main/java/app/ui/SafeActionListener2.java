/*
 * Action listener that runs the binder's loadCode and reports any Throwable through the controller
 * owner's printError, so a failure does not propagate out of the event handler.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SafeActionListener2 implements ActionListener {
   final CodeNameHeader context;
   final CodeFieldBinder task;

   SafeActionListener2(CodeFieldBinder task, CodeNameHeader context) {
      this.task = task;
      this.context = context;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      try {
         this.task.loadCode();
      } catch (Throwable error) {
         this.task.controller.getOwner().printError(error);
      }

   }
}
