/*
 * On activation after a search, clears needsLoad and schedules LookupActivationTask through
 * UiHelper.invokeLaterAfter. This makes the sort and load run once per search rather than on every
 * activation.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LookupWindowListener extends WindowAdapter
{
    final LookupDialog dialog;

    LookupWindowListener(LookupDialog dialog)
    {
        this.dialog = dialog;
    }

    public void windowActivated(WindowEvent e)
    {
        if (dialog.needsLoad)
        {
            dialog.needsLoad = false;
            UiHelper.invokeLaterAfter(2, new LookupActivationTask(this));
        }
    }
}
