/*
 * Action for grouping pending collections. It builds one CollectionsDialog at construction, and
 * each execute restores that same frame instead of creating another.
 */
package app.ui;

public class PendingGroupingDialog extends DbAction {
    AccountingParams year;
    CollectionsDialog grouping;

    public PendingGroupingDialog(Application application,AccountingParams year) {
        super(application,"Agrupación de Cobros Pendientes");
        this.year = year;
        grouping = new CollectionsDialog(this);
    }

    @Override
    public void execute() {
        grouping.restoreFrame();
    }

}
