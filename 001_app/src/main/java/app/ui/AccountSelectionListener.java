/*
 * Holder for the CUENTA column of PaymentDialog's gestión key row. A non-null account is stored,
 * copied into the dialog's counterpart, and followed by a background foreign-key refresh.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.SimpleHolder;

class AccountSelectionListener extends SimpleHolder {
  final PaymentDialog parent;

  AccountSelectionListener(PaymentDialog parent) {
    this.parent = parent;
  }

  @Override
  public void set(Object value) {
    super.set(value);
    // A null value is stored but leaves the counterpart and the lookups untouched.
    if (value != null) {
      try {
        // lets the handler below catch an undeclared SQLException
        if (false) {
          throw (SQLException) null;
        }
        parent.counterpart.set(value);
        new AccountRefreshTask(this, parent.getOutput()).execute();
      } catch (SQLException e) {
        parent.logError(e);
      }
    }
  }
}
