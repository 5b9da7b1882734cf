/*
 * Reacts to the cash or bank choice in PaymentDialog by resetting dependent fields, then refreshes
 * field states and default concept and counterpart as EmitTypeListener does.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GestionTypeListener implements ChangeListener {
  final PaymentDialog parent;

  GestionTypeListener(PaymentDialog parent) {
    this.parent = parent;
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    if (parent.gestionType.get() == null) {
      // Cash has no gestión, so the code, name and emission type are cleared and the code is
      // locked.
      parent.gestionCode.set((Object) null);
      parent.gestionName.set((Object) null);
      parent.emitType.set((Object) null);
      parent.gestionCode.setEnabled(false);
    } else {
      parent.gestionCode.setEnabled(true);
      // For a bank the counterpart is cleared, because commitTask refills it only for cash.
      parent.counterpart.set((Object) null);
    }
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
