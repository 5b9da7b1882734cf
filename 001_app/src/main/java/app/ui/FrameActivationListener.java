package app.ui;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Binds the toolbar to the form while its frame is active and releases it on deactivation.
 */
class FrameActivationListener extends InternalFrameAdapter {

    final FormWindow form;

    FrameActivationListener(FormWindow formwindow) {
        form = formwindow;
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent internalframeevent) {
        // The toolbar is rebound even when the refresh fails; errors are printed, not rethrown.
        try {
            form.refreshCurrentTable();
        } catch (Throwable throwable) {
            form.printError(throwable);
        } finally {
            form.updateToolbar();
        }
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent internalframeevent) {
        // Must unbind exactly what updateToolbar bound, so the window's menu and export listeners
        // are preferred here in the same way.
        MaintenanceToolBar mainttoolbar = form.getToolbar();
        mainttoolbar.filler.setText(null);
        mainttoolbar.save.unbind((form).currentTable.getSaveListener());
        mainttoolbar.clear.unbind((form).currentTable.getClearListener());
        mainttoolbar.delete.unbind((form).currentTable.getDeleteListener());
        mainttoolbar.undo.unbind((form).currentTable.getUndoListener());
        mainttoolbar.changePassword.unbind((form).currentTable.getChangePasswordListener());
        mainttoolbar.help.unbind(form.reloadListener);
        mainttoolbar.menu.unbind((form).menuListener != null ? (form).menuListener : (form).currentTable.getMenuListener());
        mainttoolbar.print.unbind((form).exportListener != null ? (form).exportListener : (form).currentTable.getPrintListener());
    }
}
