/*
 * Lets the user pick open collections (COBROS) or payments (PAGOS) of the current counterpart that
 * no VAT record uses yet, and links them to the current invoice. initLayout builds the browse
 * table once in the constructor. applyForeignKeys reloads it at the owner's counterpart whenever
 * the dialog is shown or cleared. calculateTask turns the selected rows into one MULTI_INSERT call
 * on the owner's ivaRecordsTable, so every selection shares the invoice's year, series and number.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

class LinkCollectionsDialog extends DbDialog
{
  /**
   * Created by initLayout, which must run before the constructor adds it to the content pane.
   */
  private BrowsePanel table;
  final VatRegisterForm owner;
  
  LinkCollectionsDialog(VatRegisterForm form)
  {
    super(form.getApplication(), form.getTitle()+" - Vincular "+form.counterpartLabel);
    owner = form;
    setResizable(true);
    initLayout();
    getContentPane().add(table);
  }
  
  private void initLayout()
  {
    String fullIndex, labelText;
    int keyColumns;
    // Collections are keyed by one client column and payments by contact type plus code, hence one
    // or two key columns and the label used for status '1'.
    if (owner.recordsTable.equals("COBROS"))
    {
      fullIndex = "CLIENTE,FECHAVEN,CODIGO";
      keyColumns = 1;
      labelText = "Remesado";
    }
    else
    {
      assert owner.recordsTable.equals("PAGOS");
      fullIndex = "CONTIP,CONCOD,FECHAVEN,CODIGO";
      keyColumns = 2;
      labelText = "Emitido";
    }
    // CODIGO is the row key, and keyColumns equals the count of counterpart columns that lead
    // fullIndex.
    table = new BrowsePanel(9, getConnection(), owner.recordsTable, "CODIGO", keyColumns, true);
    table.addBooleanField("FECHAVEN", "Vencimiento", fullIndex);
    table.addChoiceField("DOCUMENTO", "Documento", 20);
    table.addColumn("SITUACION");
    table.addLookupField("Situación", 9, new SituationLabeler(this, labelText));
    table.addField("FORMAPAGO", "", 2);
    table.addFilter("FORMAPAGO", "CODIGO", "FORMASPAGO");
    table.addWideField("FORMASPAGO.NOMBRE", "Forma de Pago", 22);
    table.addRangeField("IMPORTE", "Importe", 9, 2);
    // Joins the VAT link table on its record-name column equal to CODIGO; its ANYO column is added
    // next so the clause below can test it.
    table.addFilter("CODIGO", owner.recordName, owner.ivaRecordsTable);
    table.addColumn(owner.ivaRecordsTable+".ANYO");
    // Only unsettled items that are not yet linked to a VAT record
    StringBuilder clause = new StringBuilder();
    // Only statuses '0' to '2' pass; any other code, such as '3', is left out.
    clause.append("(SITUACION='0' OR SITUACION='1' OR SITUACION='2')");
    clause.append(" AND "+owner.ivaRecordsTable+".ANYO=NULL");
    // The group condition applies only to collections.
    if (owner.recordsTable.equals("COBROS")) clause.append(" AND GRUPO=NULL");
    table.setOrderClause(clause.toString());
    table.buildRows();
  }
  
  @Override
  public void showCentered()
  {
    // Reloads at the current counterpart before focusing and showing, so the list matches the
    // owner's record each time.
    applyForeignKeys();
    table.initialFocus();
    super.showCentered();
  }
  
  @Override
  public void clearAll()
  {
    applyForeignKeys();
  }
  
  private void applyForeignKeys()
  {
    Row joinFields;
    if (owner.recordsTable.equals("COBROS"))
    {
      // The counterpart columns come from the owner's holders; copyFrom then brings in values from
      // the owner's record before the table reloads at this row.
      joinFields = new Row("CLIENTE","FECHAVEN","CODIGO");
      joinFields.setValueByName("CLIENTE", owner.conceptCode.get());
    }
    else
    {
      assert owner.recordsTable.equals("PAGOS");
      joinFields = new Row("CONTIP","CONCOD","FECHAVEN","CODIGO");
      joinFields.setValueByName("CONTIP", owner.contipHolder.get());
      joinFields.setValueByName("CONCOD", owner.conceptCode.get());
    }
    joinFields.copyFrom(owner.getRecord());
    table.reloadAt(joinFields);
  }
  
  @Override
  public void calculateTask() throws SQLException
  {
    // An empty selection fails with an SQLException that names the counterpart in lower case.
    ArrayList selections = table.getSelections();
    if (selections.isEmpty())
      throw new SQLException("No ha seleccionado "+owner.counterpartLabel.toLowerCase()+".");
    // Each selection becomes a tuple of CODIGO, year, series and number, in the column order
    // passed as the second argument; for example codes 5 and 9 on invoice Y, A, 17 give (5,Y,A,17)
    // and (9,Y,A,17).
    XArray codes = new XArray(selections.size());
    Integer year = owner.invoiceForm.codeField.getValue();
    String series = owner.invoiceForm.exchangeField.getStringValue();
    Integer number = owner.invoiceForm.amountField.getValue();
    for (Iterator it = selections.iterator(); it.hasNext(); )
    {
      Row record = (Row)it.next();
      XArray row = new XArray(4);
      row.add(record.getValueByName("CODIGO"));
      row.add(year);
      row.add(series);
      row.add(number);
      codes.add(row);
    }
    PreparedStatement statement = getConnection().prepareStatement("CALL MULTI_INSERT (?,?,?)");
    try
    {
      int argc = 1;
      statement.setObject(argc++, owner.ivaRecordsTable);
      statement.setObject(argc++, owner.recordName+",ANYO,SERIE,NUMERO");
      statement.setObject(argc++, codes);
      statement.executeUpdate();
    }
    finally
    {
      // Closed in finally, so a failed insert still releases the statement.
      statement.close();
    }
  }
}
