/*
 * Marks the lookup dialog as accepted before closing it, so search copies the chosen row back into
 * the caller's criteria.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LookupOkListener implements ActionListener
{
    final LookupDialog dialog;

    LookupOkListener(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.accepted = true;
        dialog.closeDialog();
    }
}
