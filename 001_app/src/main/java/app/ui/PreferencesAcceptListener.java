/*
 * The preferences dialog's accept action. It validates the seven function-key fields in order and
 * stops at the first that fails. Only when all pass does it mark the dialog changed and close it,
 * which makes showCentered save the values.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreferencesAcceptListener implements ActionListener {
    final PreferencesDialog owner;

    PreferencesAcceptListener(PreferencesDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        if (owner.helpField.runValidators(true) && owner.saveField.runValidators(true) && owner.clearField.runValidators(true) && owner.deleteField.runValidators(true) && owner.undoField.runValidators(true) && owner.findField.runValidators(true) && owner.searchAgainField.runValidators(true)) {
            owner.changed = true;
            owner.closeDialog();
        }
    }
}
