package app.ui;

import java.sql.SQLException;

/**
 * Refreshes the payment dialog's foreign-key lookups after codes change.
 */
class PaymentUpdateTask extends ActionBase2 {
  final PaymentDialog parent;

  PaymentUpdateTask(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws SQLException {
    parent.runForeignKeys();
  }
}
