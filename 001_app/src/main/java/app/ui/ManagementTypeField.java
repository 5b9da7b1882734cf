/*
 * Read-only text field that turns a management type code into its label. null shows Caja, "B"
 * Banco, "R" Cobrador, "A" Reembolso, and anything else a placeholder. It writes through the
 * owner's managementTypeField, which syncBorder sets to this instance.
 */
package app.ui;

class ManagementTypeField extends CodeTextField {
  final CollectionsDialog owner;

  ManagementTypeField(CollectionsDialog app, int columns) {
    super(columns);
    owner = app;
  }

  @Override
  public void set(Object value) {
    if (value == null) {
      owner.managementTypeField.setText("Caja");
    }
    else if (value.equals("B")) {
      owner.managementTypeField.setText("Banco");
    }
    else if (value.equals("R")) {
      owner.managementTypeField.setText("Cobrador");
    }
    else if (value.equals("A")) {
      owner.managementTypeField.setText("Reembolso");
    }
    else {
      owner.managementTypeField.setText("?????????");
    }
  }
}
