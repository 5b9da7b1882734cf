package app.ui;

import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Refreshes the payment dialog's lookups after AccountSelectionListener sets the counterpart.
 */
class AccountRefreshTask extends ActionBase2 {
  final AccountSelectionListener parent;

  AccountRefreshTask(AccountSelectionListener parent, PrintStream output) {
    super(output);
    this.parent = parent;
  }

  @Override
  public void close3() throws SQLException {
    parent.parent.runForeignKeys();
  }
}
