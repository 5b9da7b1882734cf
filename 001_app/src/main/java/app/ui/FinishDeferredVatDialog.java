/*
 * Dialog that ends deferred VAT for the owner's current invoice. It asks for a target year,
 * series, number and registration date. It then calls the IVA_DIFERIDO procedure with the owner's
 * kind, the register flag, the current invoice key and those values. After that it points the
 * invoice form's key at the resulting record: year and series come from the dialog, and the number
 * comes from the procedure. The form reloads that record in init.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class FinishDeferredVatDialog extends DbDialog
{
  /**
   * These four fields are bound to ANYO, SERIE, NUMERO and FECHAREG in the dialog's values row.
   */
  private IntegerField yearField = new IntegerField(4);
  private CodeTextField seriesField = new CodeTextField(2);
  private CodeTextField seriesName = new CodeTextField(30);
  private IntegerField numberField = new IntegerField(6);
  private DateField dateField = new DateField();
  private BoundCheckBox registerButton = new BoundCheckBox("Registrar Asiento");
  final VatRegisterForm owner;
  
  FinishDeferredVatDialog(VatRegisterForm form)
  {
    super(form.getApplication(), form.getTitle()+" - Finalizar IVA Diferido");
    owner = form;
    Row record = getValues();
    record.addColumn("ANYO", yearField);
    record.addColumn("SERIE", seriesField);
    record.addColumn("NUMERO", numberField);
    record.addColumn("FECHAREG", dateField);
    FormPanel formPanel = new FormPanel();
    formPanel.addRow("Año:", yearField);
    formPanel.addSpacer();
    formPanel.addRow("Serie:", seriesField, seriesName);
    formPanel.addSpacer();
    formPanel.addRow("Número:", numberField);
    formPanel.addSpacer();
    formPanel.addRow("Fecha:", dateField);
    StackPanel stack = new StackPanel(true);
    stack.setBorder(new LabeledBorder());
    stack.add(formPanel);
    // The register check box is added only when accounting is enabled; the empty bottom border
    // then spaces the fields from it.
    if (AccountingParams.isEnabled())
    {
      formPanel.setBorder(new EmptyBorder(0,0,4,0));
      stack.add(registerButton);
    }
    getContentPane().add(stack);
    // Year and number are linked to the search dialog of the owner's table.
    addLinkedField("ANYO,NUMERO", record, form.getApplication().getSearchDialog(form.getTableName()), true);
    // The series code is paired with its name from the owner's ivaTable.
    addKeyPair(seriesField, seriesName, form.ivaTable, "Serie");
    // The year defaults to the exercise the company gives for a new XDate.
    addDefaultValue(yearField, form.invoiceForm.company.getExerciseFor(new XDate()));
    addRequiredCheck(seriesField, "Serie");
    addRequiredCheck(dateField, "Fecha");
    // The check box starts with the accounting flag's value, so when it is hidden it holds false
    // and that is what the procedure receives.
    setValue(registerButton, Boolean.valueOf(AccountingParams.isEnabled()));
  }

  @Override
  public void init() throws SQLException
  {
    super.init();
    // The form reloads the record its key now names (the target record) after the base init has
    // run.
    owner.reloadRecord();
  }
  
  @Override
  public void calculateTask() throws SQLException
  {
    // The nine placeholders are filled below in the procedure's parameter order: kind, register
    // flag, source year, series and number, target year, series and number, then date.
    PreparedStatement query = getConnection().prepareStatement("CALL IVA_DIFERIDO (?,?,?,?,?,?,?,?,?)");
    try
    {
      int argc = 1;
      query.setObject(argc++, owner.kind);
      query.setObject(argc++, registerButton.get());
      query.setObject(argc++, owner.invoiceForm.codeField.get());
      query.setObject(argc++, owner.invoiceForm.exchangeField.get());
      query.setObject(argc++, owner.invoiceForm.amountField.get());
      query.setObject(argc++, yearField.get());
      query.setObject(argc++, seriesField.get());
      query.setObject(argc++, numberField.get());
      query.setObject(argc++, dateField.get());
      ResultSet results = query.executeQuery();
      // Only the first result row is read, for its NUMERO column.
      results.next();
      // For example, with year Y and series A in the dialog and NUMERO 17 returned, the form's key
      // becomes Y, A, 17.
      owner.invoiceForm.codeField.set(yearField.get());
      owner.invoiceForm.exchangeField.set(seriesField.get());
      owner.invoiceForm.amountField.set(results.getObject("NUMERO"));
    }
    finally
    {
      // Closed in finally, so the statement is released even when the call or the read fails.
      query.close();
    }
  }
}
