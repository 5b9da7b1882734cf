/*
 * Parameter form for the imputation totals report. It lays out the imputation, account range,
 * level and date range fields with a destination chooser. It then binds them under the argument
 * names read by ImputationTotalsData and AccountSumsPage, adding lookups, defaults and date
 * checks.
 */
package app.ui;

class ImputationTotalsForm extends ReportFrame
{
  private CodeTextField imputationField = new CodeTextField(4), imputationNameField = new CodeTextField(30),
    startAccountNameField, endAccountNameField;
  private CodeTextField startAccountField, endAccountField;
  private IntegerField levelField;
  private DateField startDateField, endDateField;

  final ImputationTotalsReport owner;
  ImputationTotalsForm(ImputationTotalsReport owner)
  {
    super(owner);
    this.owner = owner;
    // Account fields are zero-padded to the configured movement level, the same level
    // AccountSumsPage passes to its code formatter.
    startAccountField = new ZeroPaddedField(owner.config.getMovementLevel());
    startAccountNameField = new CodeTextField(40);
    endAccountField = new ZeroPaddedField(owner.config.getMovementLevel());
    endAccountNameField = new CodeTextField(40);
    levelField = new IntegerField(2);
    startDateField = new DateField();
    endDateField = new DateField();
    syncBorder();
    applyLinks();
  }


  /** Create the main form.
  */
  private void syncBorder()
  {
    GridFormPanel panel = new GridFormPanel();
    panel.addLabeledPair("Imputación:", imputationField, imputationNameField);
    panel.addLabeledPair("Cuenta Inicio:", startAccountField, startAccountNameField);
    panel.addLabeledPair("Fin:", endAccountField, endAccountNameField);
    panel.addLabeledRow("Nivel:", levelField);
    panel.addLabeledRow("Fecha Inicio:", startDateField);
    panel.addText(" Fin:");
    panel.addComponent(endDateField);
    panel.addLabeledRow("Destino:", owner.buildDestinationChooser(true));
    getContentPane().add(panel);
  }


  /** Add all of the links between the table and the view.
  */
  private void applyLinks()
  {
    // These names must match the keys ImputationTotalsData.createQuery packs, and the FECHAINI and
    // FECHAFIN that AccountSumsPage reads.
    Row row = getBindings();
    row.addColumn("IMPUTACION", imputationField);
    row.addColumn("CUENTAINI", startAccountField);
    row.addColumn("CUENTAFIN", endAccountField);
    row.addColumn("NIVEL", levelField);
    row.addColumn("FECHAINI", startDateField);
    row.addColumn("FECHAFIN", endDateField);

    addUniqueKey(imputationField, imputationNameField, "IMPUTACIONES", "Imputación");
    addUniqueKey(startAccountField, startAccountNameField, "CUENTAS");
    addUniqueKey(endAccountField, endAccountNameField, "CUENTAS");


    // The start date gets no default and may stay empty, which AccountSumsPage allows for; the end
    // date always gets one.
    addDefault(levelField, owner.config.getMovementLevel());
    addDefault(endDateField, owner.config.getDefaultDateHolder());

    owner.config.bindDateCheck(this, startDateField);
    owner.config.bindDateCheck(this, endDateField);
  }
}
