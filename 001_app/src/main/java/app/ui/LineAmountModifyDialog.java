/*
 * Changes the amount of the selected amortization line. The dialog opens prefilled with the line's
 * IMPORTE and, on confirm, calls AMORLIN_MODIFICAR. The call identifies the line by the record's
 * type and code plus the line's FECHAINI and FECHA.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class LineAmountModifyDialog extends DbDialog {

  private DecimalField amountField = new DecimalField(11, 2);

  final AmortizationList owner;

  LineAmountModifyDialog(AmortizationList parent) {
    super(parent.getOwnerWindow(), "Fichas de Amortización - Modificación");
    this.owner = parent;
    GridFormPanel form = new GridFormPanel();
    form.setBorder(new LabeledBorder());
    form.addLabeledRow("Nuevo Importe de la Línea:", amountField);
    getContentPane().add(form);
  }

  @Override
  public void showCentered() {
    amountField.set(owner.lineTable.getRecord().getValueByName("IMPORTE"));
    super.showCentered();
  }
  @Override
  public void init() throws SQLException {
    super.init();
    // The table refreshes after the update so it shows the new amount.
    owner.table.requery();
  }

  @Override
  public void calculateTask() throws SQLException {
    // The line's dates are read from the lines panel's current record at confirm time, not saved
    // when the dialog opened.
    Row selLine = owner.lineTable.getRecord();
    PreparedStatement ps = getConnection().prepareStatement("CALL AMORLIN_MODIFICAR (?,?,?,?,?)");
    try {
      int col = 1;
      ps.setObject(col++, owner.typeField.get());
      ps.setObject(col++, owner.codeField.get());
      ps.setObject(col++, selLine.getValueByName("FECHAINI"));
      ps.setObject(col++, selLine.getValueByName("FECHA"));
      ps.setObject(col++, amountField.get());
      ps.executeUpdate();
    } finally {
      ps.close();
    }
  }
}
