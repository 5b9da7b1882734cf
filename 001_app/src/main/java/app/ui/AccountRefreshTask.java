/*
 * Background task that, when executed, makes the payment dialog that owns the given account
 * listener run its foreign-key lookups again.
 */
package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

class AccountRefreshTask extends BackgroundTask {
  final AccountSelectionListener parent;

  AccountRefreshTask(AccountSelectionListener parent, PrintStream output) {
    super(output);
    this.parent = parent;
  }

  @Override
  public void perform() throws SQLException {
    parent.parent.runForeignKeys();
  }
}
