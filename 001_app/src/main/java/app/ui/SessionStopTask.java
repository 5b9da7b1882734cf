package app.ui;

/**
 * Leaves the fields of a lookup grid's form instead of closing the window: the focus goes to the
 * grid's current line, from where the next close (ESC) goes back to the master table.
 */
class SessionStopTask implements Runnable {

    final FormWindow form;
    final BrowsePanel grid;

    SessionStopTask(FormWindow formwindow, BrowsePanel grid1) {
        form = formwindow;
        grid = grid1;
    }

    @Override
    public void run() {
        grid.focusCurrentCell();
    }
}
