package app.ui;

/**
 * Leaves the rows of a lookup grid instead of closing the window: the grid loses its current
 * line and the focus goes back to the first field of the current table.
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
        grid.clearFocus();
        form.getCurrentTable().focusFirst();
    }
}
