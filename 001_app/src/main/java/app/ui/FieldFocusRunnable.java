package app.ui;

/**
 * Fires the page and cursor events for a click handled by FieldMouseHandler.
 */
class FieldFocusRunnable implements Runnable {
    final FieldMouseHandler handler;

    FieldFocusRunnable(FieldMouseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // Runs after the pending events of the mouse press have been handled.
        handler.cell.owner.fireDataChanged();
        handler.cell.owner.fireCursorMoved();
    }
}
