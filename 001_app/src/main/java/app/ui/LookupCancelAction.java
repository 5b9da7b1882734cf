/*
 * Closes the lookup dialog without setting accepted, so search treats it as cancelled. It is bound
 * to Escape on the OK button.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LookupCancelAction extends AbstractAction
{
    final LookupDialog dialog;

    LookupCancelAction(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.closeDialog();
    }
}
