/*
 * Focus listener that selects a MenuDialog radio button as soon as it gains focus, so moving focus
 * also moves the selection.
 */
package app.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JRadioButton;

class RadioFocusSelector extends FocusAdapter {
   final MenuDialog dialog;

   RadioFocusSelector(MenuDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void focusGained(FocusEvent event) {
      JRadioButton button = (JRadioButton)event.getComponent();
      button.setSelected(true);
   }
}
