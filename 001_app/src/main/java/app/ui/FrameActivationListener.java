/*
 * Ties frame focus to the shared toolbar. Activation refreshes the current table and always
 * rebinds the toolbar, even when the refresh fails. Deactivation clears the status filler and
 * unbinds the listeners that updateToolbar bound.
 */
package app.ui;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class FrameActivationListener extends InternalFrameAdapter {

    final FormWindow form;

    FrameActivationListener(FormWindow formwindow) {
        form = formwindow;
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent internalframeevent) {
        try {
            form.refreshCurrentTable();
        } catch (Throwable throwable) {
            form.printError(throwable);
        } finally {
            // In finally, so the toolbar follows the active frame even after a failed refresh.
            form.updateToolbar();
        }
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent internalframeevent) {
        MaintenanceToolBar mainttoolbar = form.getToolbar();
        mainttoolbar.filler.setText(null);
        // Each clear passes the same listener that updateToolbar chose, including the window-level
        // menu and print overrides, so the same objects are handed back for removal.
        mainttoolbar.save.clearActionListener((form).currentTable.getSaveListener());
        mainttoolbar.clear.clearActionListener((form).currentTable.getClearListener());
        mainttoolbar.delete.clearActionListener((form).currentTable.getDeleteListener());
        mainttoolbar.undo.clearActionListener((form).currentTable.getUndoListener());
        mainttoolbar.changePassword.clearActionListener((form).currentTable.getChangePasswordListener());
        mainttoolbar.help.clearActionListener(form.reloadListener);
        mainttoolbar.menu.clearActionListener((form).menuListener != null ? (form).menuListener : (form).currentTable.getMenuListener());
        mainttoolbar.print.clearActionListener((form).exportListener != null ? (form).exportListener : (form).currentTable.getPrintListener());
    }
}
