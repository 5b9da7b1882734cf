package app.ui;

import java.awt.Component;

// ---------------------------------------------------------------------------------------------------------------------
// Runnable that requests the focus for a component within its window
// ---------------------------------------------------------------------------------------------------------------------
//
final class FocusRequester implements Runnable {
   /**
    * Constructor
    *
    * @param  comp - Component to receive the focus next
    */
   FocusRequester(Component comp) {
      component = comp;
   }
   @Override
   public void run() {
      // This runs on the event queue. requestFocusInWindow moves the focus within the window but
      // does not bring the window to the front.
      component.requestFocusInWindow();
   }
   private final Component component;
}
