/*
 * Shared key listener that runs a KeyboardComboBox's validators on a plain Enter press.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ComboBoxEnterValidator extends KeyAdapter
{
 public void keyPressed(KeyEvent event)
  {
   if ((event.getKeyCode() == KeyEvent.VK_ENTER) && (event.getModifiers() == 0))
    {
     try
      {
       // Consuming the event on failure stops the combo's Enter key binding, which runs after
       // listeners, from moving focus.
       if (!event.isConsumed()
        && !((KeyboardComboBox) event.getSource()).validateFocusLeave(true))
           event.consume();
      }

     finally
      {
       UiHelper.clearFocusRecord();
      }
    }
  }
}
