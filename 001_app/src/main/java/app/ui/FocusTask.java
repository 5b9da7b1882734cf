package app.ui;

import java.awt.Component;

// ---------------------------------------------------------------------------------------------------------------------
// delay runnable to focus a specific component
// ---------------------------------------------------------------------------------------------------------------------
//
final class FocusTask implements Runnable {
   /**
    * Constructor
    *
    * @param  comp - Component to receive the focus next
    */
   FocusTask(Component comp) {
      component = comp;
   }
   @Override
   public void run() {
      // This goes through UiHelper.requestFocus, so hidden tabs get selected and the actual
      // request is queued once more.
      UiHelper.requestFocus(component);
   }
   private final Component component;
}
