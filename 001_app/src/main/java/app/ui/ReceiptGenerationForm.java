/*
 * Form that collects a year, a series and a range of numbers. On load it runs RECIBOS_GENERAR with
 * those four values in that order. The year defaults to the exercise for today taken from the
 * parent's accounting parameters. The series is required and looked up in IVASREP. The first and
 * last numbers each get a warning lookup against IVAREP for the same year and series.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XDate;

class ReceiptGenerationForm extends DbActionDialog {
  private CodeTextField yearField = new IntegerField(4);
  private CodeTextField seriesField = new CodeTextField(2);
  private CodeTextField seriesNameField = new CodeTextField(30);
  private CodeTextField firstNumberField = new IntegerField(6);
  private CodeTextField lastNumberField = new IntegerField(6);

  final ReceiptGenerationDialog parent;

  ReceiptGenerationForm(ReceiptGenerationDialog parent) {
    super(parent);
    this.parent = parent;

    // Closes once the receipts are generated.
    setRefreshOnLoad(true);
    Row params = getBindings();
    params.addColumn("ANYO", yearField);
    params.addColumn("SERIE", seriesField);
    params.addColumn("NUMINI", firstNumberField);
    params.addColumn("NUMFIN", lastNumberField);
    // The two key rows share year and series but differ in the number field, so the start and end
    // numbers are checked separately.
    Row keys = new Row();
    keys.addColumn("ANYO", yearField);
    keys.addColumn("SERIE", seriesField);
    keys.addColumn("NUMERO", firstNumberField);
    showWarning("ANYO,NUMERO", keys, "IVAREP");
    Row numbers = new Row();
    numbers.addColumn("ANYO", yearField);
    numbers.addColumn("SERIE", seriesField);
    numbers.addColumn("NUMERO", lastNumberField);
    showWarning("NUMERO", numbers, "IVAREP");
    addUniqueKey(seriesField, seriesNameField, "IVASREP", "Serie");

    // The default is computed once, from the date at which the form is built.
    addDefault(yearField, parent.options.getExerciseFor(new XDate()));
    addRequired(seriesField, "Serie");

    FormPanel form = new FormPanel();
    form.addLabeledRow("Año:", yearField);
    form.addLabeledPair("Serie:", seriesField, seriesNameField);
    form.addLabeledText("Número Inicio:", firstNumberField, "  Fin:");
    form.addComponent(lastNumberField);
    getContentPane().add(form);
  }

  @Override
  public void onLoad() throws SQLException {
    // try-with-resources closes the statement even when the update fails.
    try (PreparedStatement statement =
        getConnection().prepareStatement(
            "CALL RECIBOS_GENERAR (?,?,?,?)")) {
      int index = 1;
      statement.setObject(index++, yearField.get());
      statement.setObject(index++, seriesField.get());
      statement.setObject(index++, firstNumberField.get());
      statement.setObject(index++, lastNumberField.get());
      statement.executeUpdate();
    }
  }
}
