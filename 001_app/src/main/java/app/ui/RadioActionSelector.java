/*
 * Action listener for MenuDialog's radio buttons: it selects the button that fired and then has
 * the dialog confirm its choice.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class RadioActionSelector implements ActionListener {
   final MenuDialog dialog;

   RadioActionSelector(MenuDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      JRadioButton button = (JRadioButton)event.getSource();
      button.setSelected(true);
      this.dialog.confirmSelection();
   }
}
