package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registered only when AccountingParams is enabled; toggling entry generation recalculates or clears
 * concept and counterpart.
 */
class PaymentGenerateEntryListener implements ChangeListener {
  final PaymentDialog parent;

  PaymentGenerateEntryListener(PaymentDialog parent) {
    this.parent = parent;
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    try {
      // lets the handler below catch an undeclared SQLException
      if (false) {
        throw (SQLException) null;
      }
      parent.commitTask();
    } catch (SQLException e) {
      parent.logError(e);
    }
  }
}
