/*
 * Records an asset disposal for the selected amortization record: date, reason and an optional
 * journal entry. Opening offers the journal entry only for records without an end date. Confirming
 * runs calculateTask, which may first amortize up to the disposal date, and init then re-queries
 * the owner's table.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

class DisposalDialog extends DbDialog {

  DateField disposalDateField = new DateField();
  private CodeTextField reasonField = new CodeTextField(40);
  private BoundCheckBox journalEntryCheck = new BoundCheckBox("Generar Asiento");

  final AmortizationList owner;

  DisposalDialog(AmortizationList owner) {
    super(owner.getOwnerWindow(), "Fichas de Amortización - Baja en Activo");
    this.owner = owner;
    Row rec = getValues();
    rec.addColumn("FECHA", disposalDateField);
    rec.addColumn("MOTIVO", reasonField);
    rec.addColumn("ASIENTO", journalEntryCheck);
    // The date starts from the company's default date and is checked against the company period by
    // DisposalDateValidator.
    addDefaultValue(disposalDateField, owner.company.getDefaultDateHolder());
    showResultFor(disposalDateField, new DisposalDateValidator(this, this, owner));
    GridFormPanel fp = new GridFormPanel();
    fp.setBorder(new LabeledBorder());
    fp.addLabeledRow("Fecha de Baja:", disposalDateField);
    fp.addLabeledRow("Motivo:", reasonField);
    fp.addLabeledRow("", journalEntryCheck);
    getContentPane().add(fp);
  }

  @Override
  public void showCentered() {
    // For a record that already has an end date, the checkbox is unticked and disabled; otherwise
    // it is ticked and enabled.
    boolean journalEntry = owner.table.endDate.get() == null;
    setValue(journalEntryCheck, Boolean.valueOf(journalEntry));
    journalEntryCheck.setEnabled(journalEntry);
    journalEntryCheck.setSelected(journalEntry);
    super.showCentered();
  }
  @Override
  public void init() throws SQLException {
    super.init();
    owner.table.requery();
  }

  @Override
  public void calculateTask() throws SQLException {
    PreparedStatement ps = getConnection().prepareStatement("UPDATE AMORTIZ WHERE TIPO=? AND CODIGO=?");
    int col = 1;
    ps.setObject(col++, owner.typeField.get());
    ps.setObject(col++, owner.codeField.get());
    ps.executeUpdate();
    ps.close();
    XDate lastAmortDate = null;
    XDate lastAmortFinDate = null;
    XDate newEndDate = null;
    // Only the first row in descending key order is read, giving the latest line's date with the
    // record's end date. With no lines, both stay null.
    ps = getConnection().prepareStatement("SELECT FECHA,A.FECHAFIN FROM AMORLIN,AMORTIZ A WHERE TIPO=A.TIPO AND CODIGO=A.CODIGO ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
    ps.setFetchSize(1);
    ps.setObject(1, owner.typeField.get());
    ps.setObject(2, owner.codeField.get());
    ResultSet rs = ps.executeQuery();
    if (rs.next()) {
      lastAmortDate = XDate.get(rs.getDate("FECHA"));
      lastAmortFinDate = XDate.get(rs.getDate("A.FECHAFIN"));
    }
    ps.close();
    if (lastAmortDate != null && lastAmortDate.compareTo(disposalDateField.getDate()) > 0)
      throw new SQLException("No se puede dar de baja en activo porque la ficha está amortizada hasta una fecha posterior.");
    // && binds tighter than ||. The procedure therefore runs when there are no lines, or when
    // there is no end date and the last line precedes the disposal date. A last line on the
    // disposal date itself, or any existing end date, instead makes that line's date the new end
    // date.
    if (lastAmortDate == null || lastAmortFinDate == null && lastAmortDate.compareTo(disposalDateField.getDate()) < 0) {
      ps = getConnection().prepareStatement("CALL AMORTIZ_REALIZAR (?,?,?,?,?)");
      col = 1;
      ps.setObject(col++, journalEntryCheck.get());
      ps.setObject(col++, owner.typeField.get());
      ps.setObject(col++, owner.codeField.get());
      ps.setObject(col++, disposalDateField.get());
      ps.setObject(col++, Boolean.TRUE);
      ps.executeUpdate();
      ps.close();
    }
    else
      newEndDate = lastAmortDate;
    // FECHAFIN is written only when no amortization was run, so the placeholder count depends on
    // newEndDate.
    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE AMORTIZ SET FECHABAJ=?,MOTIVOBAJ=?");
    if (newEndDate != null)
      sql.append(",FECHAFIN=?");
    sql.append(" WHERE TIPO=? AND CODIGO=?");
    ps = getConnection().prepareStatement(sql.toString());
    col = 1;
    ps.setObject(col++, disposalDateField.get());
    ps.setObject(col++, reasonField.get());
    if (newEndDate != null)
      ps.setObject(col++, newEndDate);
    ps.setObject(col++, owner.typeField.get());
    ps.setObject(col++, owner.codeField.get());
    int rows;
    try {
      rows = ps.executeUpdate();
    } finally {
      ps.close();
    }
    // Zero updated rows means no record matched the type and code.
    if (rows == 0)
      throw new SQLException("No se ha podido dar de baja.");
  }
}
