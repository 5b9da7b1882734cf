/*
 * Background task registered after changes to the group field; it reruns
 * InventoryParamWindow.refreshAmountField to show the matching group code.
 */
package app.ui;

class InventoryRefreshAction extends BackgroundTask {
    final InventoryParamWindow owner;
    
    InventoryRefreshAction(InventoryParamWindow owner, FormWindow window) {
        super(window);
        this.owner = owner;
    }
    
    @Override
    public void perform() {
        owner.refreshAmountField();
    }
}
