/*
 * Runnable that makes CollectionsDialog refresh its management fields from the current grid row.
 */
package app.ui;

class ManagementRefresher implements Runnable {
  final CollectionsDialog owner;

  ManagementRefresher(CollectionsDialog app) {
    owner = app;
  }

  @Override
  public void run() {
    owner.showManagement();
  }
}
