package app.ui;

/**
 * Brings the form's related view up to date after the record changes, when that view is shown.
 */
class RelatedViewRefresh implements Runnable {

    final DataForm form;

    RelatedViewRefresh(DataForm form) {
        this.form = form;
    }

    @Override
    public void run() {
        if (form.relatedView != null && form.relatedView.isVisible()) {
            form.relatedView.refresh();
        }
    }
}
