/*
 * Edits an existing amortization record and submits the change through the AMORTIZ_MODIFICAR
 * stored procedure. When the dialog opens, it copies the owning AmortizationList's current record
 * into the fields. It disables most inputs when the record's method is 5, then applies the method
 * rules and recomputes the useful life and end date. Field changes trigger background tasks that
 * re-run these rules and calculations. On confirm, calculateTask sends the values and init
 * re-queries the owner's table.
 */
package app.ui;

import apl.cont.call.AMORTIZ_SELECT;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.Holder;
import lib.util.XDate;

class AmortRecordModifyDialog extends DbDialog {

  DateField startDateField = new DateField();
  /**
   * Display-only and not bound to a column. It is filled from the record's put-in-service date on
   * open and still sent as the third procedure argument.
   */
  private DateField putInServiceDateField = new DateField();
  /**
   * Derived by recalcDerived from the put-in-service date and the coefficient. For a
   * non-amortizable record it is copied from the modification date.
   */
  DateField endDateField = new DateField();
  IntegerField methodField = new IntegerField(1);
  private CodeTextField methodNameField = new CodeTextField(40);
  private BoundCheckBox journalCheck = new BoundCheckBox("Generar Asiento");
  private DecimalField costField = new DecimalField(9, 2);
  private DecimalField residualField = new DecimalField(9, 2);
  DecimalField coefField = new DecimalField(5, 2);
  DecimalField lifeField = new DecimalField(5, 2);
  DecimalField percentField = new DecimalField(5, 2);

  /**
   * False when the record's method is 5. It is set on each showCentered before the fields are
   * filled, and read by applyMethodRules and recalcDerived.
   */
  boolean amortizable;

  final AmortizationList owner;

  AmortRecordModifyDialog(AmortizationList parent) {
    super(parent.getOwnerWindow(), "Fichas de Amortización - Modificación");
    this.owner = parent;
    initLayout();
    applyForeignKeys();
  }

  private void initLayout() {
    Row rec = getValues();
    rec.addColumn("METODO", methodField);
    rec.addColumn("ASIENTO", journalCheck);
    rec.addColumn("FECHAINI", startDateField);
    rec.addColumn("COSTEINI", costField);
    rec.addColumn("RESIDUAL", residualField);
    rec.addColumn("COEF", coefField);
    rec.addColumn("PORCENT", percentField);
    addKeyPair(methodField, methodNameField, "AMORMET", "Método");
    putInServiceDateField.setEnabled(false);
    endDateField.setEnabled(false);
    addPending((Holder)startDateField);
    addRequiredCheck(methodField, "Método Amortización");
    showResultFor(methodField, new MethodChangeHandler(this, this));
    setValue(journalCheck, Boolean.TRUE);
    addRequiredCheck(startDateField, "Fecha Modificación");
    addRequiredCheck(costField, "Coste Inicial");
    addRequiredCheck(residualField, "Valor Residual");
    addRequiredCheck(coefField, "Coeficiente");
    addRequiredCheck(lifeField, "Vida Útil");
    showResultFor(startDateField, new ModifyDateValidator(this, this));
    RecalcDerivedTask ra = new RecalcDerivedTask(this, this);
    // Cost, residual and coefficient changes share one RecalcDerivedTask.
    showResultFor(costField, ra);
    showResultFor(residualField, ra);
    showResultFor(coefField, ra);
    showResultFor(lifeField, new RecalcAmountsAction(this, this));
    showResultFor(percentField, new ValidatePercentAction(this, this));
  }
  private void applyForeignKeys() {
    GridFormPanel panel1 = new GridFormPanel();
    panel1.setBorder(new LabeledBorder());
    panel1.addLabeledPair("Método Amortización:", methodField, methodNameField);
    panel1.addLabeledRow("F. Puesta en Marcha:", putInServiceDateField);
    panel1.addText("  F. Prevista Finalización:");
    panel1.addComponent(endDateField);
    GridFormPanel panel2 = new GridFormPanel();
    panel2.setBorder(new LabeledBorder());
    panel2.addLabeledRow("Fecha Modificación:", startDateField);
    panel2.addLabeledRow("Coste Inicial:", costField);
    panel2.addLabeledRow("Valor Residual:", residualField);
    panel2.addLabeledRow("", journalCheck);
    GridFormPanel panel3 = new GridFormPanel();
    panel3.setBorder(new LabeledBorder());
    panel3.addLabeledRow("Coeficiente:", coefField);
    panel3.addLabeledText("Vida Útil:", lifeField, "años");
    panel3.addLabeledRow("Porcentaje:", percentField);
    JPanel panelSouth = new JPanel(new BorderLayout());
    panelSouth.add(panel2, BorderLayout.WEST);
    panelSouth.add(panel3, BorderLayout.CENTER);
    getContentPane().add(panel1, BorderLayout.CENTER);
    getContentPane().add(panelSouth, BorderLayout.SOUTH);
  }

  @Override
  public void showCentered() {
    // typeNameField carries the record's method, which is also copied into methodField below. Cost
    // is left enabled here, and the percentage's state is decided by applyMethodRules.
    amortizable = owner.typeNameField.getValue().intValue() != 5;
    methodField.setEnabled(amortizable);
    startDateField.setEnabled(amortizable);
    residualField.setEnabled(amortizable);
    journalCheck.setEnabled(amortizable);
    coefField.setEnabled(amortizable);
    lifeField.setEnabled(amortizable);
    XDate putInServiceDate = (XDate)owner.table.startDate.get();
    XDate startDate = (XDate)owner.table.startDateValue.get();
    // The modification date may not precede the company's date at index 0. A stored start on or
    // after that bound is kept; an earlier one is replaced by the bound.
    if (startDate.compareTo(owner.company.getDate(0)) < 0)
      startDate = owner.company.getDate(0);
    putInServiceDateField.set((Object)putInServiceDate);
    // A non-amortizable record shows its put-in-service date as the modification date instead of
    // the clamped start.
    startDateField.set(amortizable ? (Object)startDate : (Object)putInServiceDate);
    setFieldValue(methodField, owner.typeNameField.get());
    setFieldValue(costField, owner.table.initialCost.get());
    setFieldValue(residualField, owner.table.residualValue.get());
    setFieldValue(coefField, owner.table.coefficient.get());
    setFieldValue(percentField, owner.table.percentage.get());
    // Method rules may empty and disable the percentage before the derived values are recomputed,
    // so this order matters. A failure is only logged, and the dialog still opens with whatever
    // values were set by then.
    try {
      new ClosePanelAction(this, this).perform();
      applyMethodRules();
      recalcDerived();
      owner.table.recalcFromPercent(lifeField, coefField, endDateField);
    }
    catch (Throwable ex) {
      logError(ex);
    }
    super.showCentered();
  }
  private void setFieldValue(Holder field, Object value) {
    field.set(value);
    setValue(field, value);
  }
  @Override
  public void init() throws SQLException {
    super.init();
    owner.table.requery();
  }

  @Override
  public void calculateTask() throws SQLException {
    // The ten placeholders follow the procedure's order: type, code, put-in-service date, method,
    // modification date, cost, residual, coefficient, percentage, journal flag. The statement is
    // closed even when execution fails.
    PreparedStatement ps = getConnection().prepareStatement("CALL AMORTIZ_MODIFICAR (?,?,?,?,?,?,?,?,?,?)");
    try {
      int col = 1;
      ps.setObject(col++, owner.typeField.get());
      ps.setObject(col++, owner.codeField.get());
      ps.setObject(col++, putInServiceDateField.getDate());
      ps.setObject(col++, methodField.get());
      ps.setObject(col++, startDateField.get());
      ps.setObject(col++, costField.get());
      ps.setObject(col++, residualField.get());
      ps.setObject(col++, coefField.get());
      ps.setObject(col++, percentField.get());
      ps.setObject(col++, journalCheck.get());
      ps.executeUpdate();
    }
    finally {
      ps.close();
    }
  }

  /**
   * A null method passes. Method 0 clears the method name and fails. Method 5 fails only while the
   * record is amortizable. Only method 2 enables the percentage; any other or null method empties
   * and disables it. A thrown error leaves the percentage untouched.
   */
  final void applyMethodRules() throws SQLException {
    Integer method = (Integer)methodField.get();
    if (method != null) {
      if (method.intValue() == 0) {
        methodNameField.set((Object)null);
        throw new SQLException("El método de amortización 0 no es válido");
      }
      if (method.intValue() == 5 && amortizable)
        throw new SQLException("No se puede indicar el método 5 (bien no amortizable) en una ficha de amortización en curso.");
    }
    if (method != null && method.intValue() == 2)
      percentField.setEnabled(true);
    else {
      percentField.set((Object)null);
      percentField.setEnabled(false);
    }
  }
  /**
   * For an amortizable record, life and planned end date both come from the coefficient through
   * AMORTIZ_SELECT, with the end counted from the put-in-service date. Otherwise residual equals
   * cost, life is zero and the end date is the modification date.
   */
  final void recalcDerived() {
    if (amortizable) {
      lifeField.set((Object)AmortizationList.computeUsefulLife(coefField.getDecimal()));
      endDateField.setDate(AMORTIZ_SELECT.calcularFechaFin(putInServiceDateField.getDate(), coefField.getDecimal()));
    }
    else {
      residualField.set(costField.get());
      lifeField.set((Object)AppConstants.CERO);
      endDateField.setDate(startDateField.getDate());
    }
  }
}
