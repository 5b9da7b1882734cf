/*
 * Background task that runs the payment dialog's foreign-key lookups again; commitTask starts one
 * after setting the defaults.
 */
package app.ui;

import java.sql.SQLException;

class PaymentUpdateTask extends BackgroundTask {
  final PaymentDialog parent;

  PaymentUpdateTask(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws SQLException {
    parent.runForeignKeys();
  }
}
