/*
 * Runnable that makes CollectionsDialog recompute its total from the selected receipts.
 */
package app.ui;

class TotalUpdater implements Runnable {
  final CollectionsDialog owner;

  TotalUpdater(CollectionsDialog app) {
    owner = app;
  }

  @Override
  public void run() {
    owner.updateTotal();
  }
}
