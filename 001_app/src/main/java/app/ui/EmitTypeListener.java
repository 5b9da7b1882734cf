/*
 * Change listener on PaymentDialog's emission choice. It first resets the enabled state and values
 * of the dependent fields through applyForeignKeys, then lets commitTask recompute the default
 * concept and counterpart, and logs any SQLException.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EmitTypeListener implements ChangeListener {
  final PaymentDialog parent;

  EmitTypeListener(PaymentDialog parent) {
    this.parent = parent;
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    parent.applyForeignKeys();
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
