package app.ui;

/**
 * Clicks the toolbar's save button for the window, when it is enabled. Queued by
 * FormWindow.scheduleToolbarClick so the click runs after the current key event.
 */
class ToolbarClickTask implements Runnable {

    final FormWindow form;

    ToolbarClickTask(FormWindow formwindow) {
        form = formwindow;
    }

    @Override
    public void run() {
        MaintenanceToolBar mainttoolbar = form.getToolbar();
        if (mainttoolbar.save.isEnabled()) {
            mainttoolbar.save.doClick();
        }
    }
}
