/*
 * Dialog that asks for a charge date and calls the TALONARIO_CARGAR procedure for the rows
 * selected in the owning window's results table. The date field is bound to column FCARGO, is
 * required and defaults to today. Each selected row's TIPO, SERIE and NUMERO are packed into a
 * nested array, which is passed with the bank code and the date. init runs the base initialization
 * and then has the panel clear its totals and reload.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;


class ChargeDateDialog extends DbDialog
{
  private DateField chargeDate= new DateField();

  final ChequeChargesWindow window;


  ChargeDateDialog(ChequeChargesWindow window)
  {
    super(window.getSession(),"Cargos Cheques y Pagar\u00E9s");
    this.window= window;

    getValues().addColumn("FCARGO",chargeDate);
    addRequiredCheck(chargeDate,"Fecha de Cargo");
    setValue(chargeDate,new XDate());


    GridFormPanel frame= new GridFormPanel();
    frame.setBorder(new LabeledBorder());
    frame.addLabeledRow("  Fecha Cargo:",chargeDate);
    getContentPane().add(frame);
  }

  public void showCentered()
  {
    // A failure while clearing is logged rather than thrown, so the dialog still opens.
    try { clearAll(); }
    catch (SQLException ex) { logError(ex); }
    super.showCentered();
  }


  public void init()
    throws SQLException
  {
    super.init();
    window.panel.resetRealization();
  }

  public void calculateTask()
    throws SQLException
  {
    ArrayList<Row> checks= window.panel.table.getSelections();
    // One inner array per selected row, kept in selection order; an empty selection gives an empty
    // outer array.
    XArray selection= new XArray(checks.size());
    XArray check;

    for (Row row: checks)
    {
      check= new XArray();
      check.add(row.getValueByName("TIPO"));
      check.add(row.getValueByName("SERIE"));
      check.add(row.getValueByName("NUMERO"));
      selection.add(check);
    }


    PreparedStatement stmt= getConnection().prepareStatement("CALL TALONARIO_CARGAR (?,?,?)");
    try
    {
      int paramIdx= 1;

      stmt.setObject(paramIdx++,window.panel.bankCode.get());
      stmt.setObject(paramIdx++,chargeDate.get());
      stmt.setObject(paramIdx++,selection);

      stmt.executeUpdate();
    }
    finally
    {
      // The statement is closed in finally, so it is released even when the procedure call fails.
      stmt.close();
    }
  }
}
