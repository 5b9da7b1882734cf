/*
 * Key listener for MenuDialog's radio buttons: Enter selects the button that got the key and
 * confirms the dialog's choice, and other keys are ignored.
 */
package app.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JRadioButton;

class RadioKeySelector extends KeyAdapter {
   final MenuDialog dialog;

   RadioKeySelector(MenuDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void keyPressed(KeyEvent event) {
      // 10 is the Enter key
      if (event.getKeyCode() == KeyEvent.VK_ENTER) {
         JRadioButton button = (JRadioButton)event.getSource();
         button.setSelected(true);
         this.dialog.confirmSelection();
      }

   }
}
