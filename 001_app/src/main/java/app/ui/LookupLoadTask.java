/*
 * Cursor listener of a lookup grid: it loads the grid's current row into the form, and an SQL
 * failure cancels the form with that error.
 */
package app.ui;

import java.sql.SQLException;

class LookupLoadTask implements Runnable {
  final TableLookupForm owner;

  LookupLoadTask(TableLookupForm owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      owner.applyParams(owner.lookupTable.copyCurrentRow());
    }
    catch (SQLException x) {
      owner.cancelWith(x);
    }
  }
}
