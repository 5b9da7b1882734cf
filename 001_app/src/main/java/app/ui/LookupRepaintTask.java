/*
 * Refresh listener of a lookup grid: it redraws the owning form and prints any SQL error instead
 * of throwing it.
 */
package app.ui;

class LookupRepaintTask implements Runnable {
  final TableLookupForm owner;

  LookupRepaintTask(TableLookupForm owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      owner.refreshView();
    } catch (java.sql.SQLException ex) {
      owner.printError(ex);
    }
  }
}
