/*
 * Enables the user editor's password field only while its access checkbox is selected, checking
 * again on each change event.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DosCheckListener implements ChangeListener {

    final UsersWindow panel;
    final UserEditor dialog;

    DosCheckListener(final UserEditor userEditor, final UsersWindow usersWindow) {
        this.dialog = userEditor;
        this.panel = usersWindow;
    }

    @Override
    public void stateChanged(final ChangeEvent changeEvent) {
        this.dialog.setComponentEnabled(this.dialog.passwordField, this.dialog.accessCheck.isSelected());
    }
}
