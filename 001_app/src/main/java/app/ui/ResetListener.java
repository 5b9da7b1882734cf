/*
 * After the user confirms, deletes the saved rectangles and preferences nodes under bd4 and closes
 * the preferences dialog.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lib.util.PlatformUtil;

class ResetListener implements ActionListener {
    final PreferencesDialog owner;

    ResetListener(PreferencesDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        if (Dialogs.confirm(owner, owner.getTitle(), "¿Desea restaurar los valores por defecto?\n\nLos cambios no tendrán efecto hasta la próxima ejecución del programa.", "Sí", "No", Dialogs.QUESTION)) {
            try {
                Preferences preferences = Preferences.userRoot().node("bd4");
                preferences.node("rectangles").removeNode();
                preferences.node("preferences").removeNode();
                // changed stays false so that showCentered does not write the dialog's values back
                // after the removal.
                owner.changed = false;
                owner.closeDialog();
            } catch (BackingStoreException error) {
                // If a removal fails, the error is reported and the dialog stays open; the
                // rectangles node may already be gone by then.
                PlatformUtil.reportError(error);
            }
        }
    }
}
