/*
 * Keeps the contact code field in step with the contact type choice: when index 0 or nothing is
 * selected, code and name are cleared and code entry is disabled; otherwise entry is enabled.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class LetterContactTypeListener implements ChangeListener {
  final LetterParamsDialog dialog;


  LetterContactTypeListener (LetterParamsDialog dialog) {
    this.dialog = dialog;
  }


  @Override
  public void stateChanged (ChangeEvent ev) {
    if ((dialog.contactTypeChoice.getSelectedIndex() == 0) || (dialog.contactTypeChoice.get() == null)) {
      dialog.contactCodeField.set ((Object) null);
      dialog.contactNameField.set ((Object) null);
      dialog.contactCodeField.setEnabled (false);
      return;
    }
    dialog.contactCodeField.setEnabled (true);
  }

}
