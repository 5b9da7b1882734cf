package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

// ---------------------------------------------------------------------------------------------------------------------
// Listener to move the focus with the keyboard
// ---------------------------------------------------------------------------------------------------------------------
//
class EnterFocusAdapter extends KeyAdapter {
   /**
    * Constructor that takes one or more alternative JComponent that receive the focus on enter.
    *
    * @param  component - the JComponent to monitor
    * @param  alternatives - alternative JComponents to set the focus to
    */
   EnterFocusAdapter(JComponent component, JComponent... alternatives) {
      this.component = component;
      this.alternatives = alternatives;
   }

   /**
    * Implementation of KeyListener interface.
    *
    * @param  event - a KeyEvent
    */
   @Override
   public void keyPressed(KeyEvent event) {
      // Only unmodified key presses count. The event is not consumed, so other listeners still
      // receive the ENTER.
      if (event.isConsumed() || (event.getModifiers() != 0))
         return;

      switch (event.getKeyCode()) {
         case KeyEvent.VK_ENTER:
            // The first enabled alternative, in the given order, gets the focus. If none is
            // enabled or none were given, the focus moves on to the next component.
            for (int i=0; i < alternatives.length; ++i) {
               if (alternatives[i].isEnabled()) {
                  UiHelper.requestFocus(alternatives[i]);
                  return;
               }
            }
            component.transferFocus();
            break;
      }
   }


   /** the JComponent to monitor */
   private JComponent component;

   /** alternative JComponents to receive the focus on enter, in order of preference */
   private JComponent[] alternatives;
}
