/*
 * Maintenance page for the CUENTAS table, keyed by CODIGO, that lays the code and name fields
 * above a notes panel in the accounts frame. Before each save it derives the hierarchy columns
 * NIVEL and CACUM from the code, since neither is bound to a field.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Pagina interna - Mantenimiento para las cuentas contables.
 */
class CuentasMaintenancePage extends DataForm {

  private CodeTextField codigoField = new CodeTextField (4);

  private CodeTextField nombreField = new CodeTextField (40);

  private MultiLineTextPanel observField = new MultiLineTextPanel (2, 10);

  final AccountsFrame accountsFrame;

  //~ Constructores --------------------------------------------------------------------------------

  CuentasMaintenancePage(AccountsFrame f) {
    super (f, "CUENTAS", "Cuentas");

    this.accountsFrame = f;

    Row columns = getRecord();

    columns.addColumn ("CODIGO", codigoField);
    columns.addColumn ("NOMBRE", nombreField);
    columns.addColumn ("OBSERV", observField);
    // NIVEL and CACUM have no component, so their values come only from beforeSave.
    columns.addColumn ("NIVEL");
    columns.addColumn ("CACUM");

    setKeyColumns ("CODIGO");
    addTableLookup ("CODIGO");
    addTableLookup ("NOMBRE");

    addRequiredCheck (nombreField, "Nombre");
  }

  //~ Metodos --------------------------------------------------------------------------------------

  final void layoutPanel() {

    observField.onToggle (true);
    observField.onState (true);
    observField.setSettingText (false);

    GridFormPanel pnl = new GridFormPanel();
    pnl.setBorder (new LabeledBorder());
    pnl.addLabeledRow ("Código:", codigoField);
    pnl.addLabeledRow ("Nombre:", nombreField);

    JPanel obsPanel = new JPanel (new BorderLayout());
    obsPanel.setBorder (new EmptyBorder (2, 0, 0, 0));
    JLabel jlbl = new JLabel (" Observaciones:");
    obsPanel.add (jlbl, BorderLayout.NORTH);
    obsPanel.add (observField, BorderLayout.CENTER);

    // Code and name go north and the notes go in the centre, so the notes panel takes the space
    // gained when the frame grows.
    Container co = accountsFrame.getContentPane();
    co.add (pnl, BorderLayout.NORTH);
    co.add (obsPanel, BorderLayout.CENTER);
  }

  /**
   * Inicia los campos NIVEL y CACUM.
   */
  @Override
  public void beforeSave() throws SQLException {

    Row columns = getRecord();

    String codigo = codigoField.getText();
    // The level is the code's length, and CACUM is the code without its last character. "4301"
    // gives NIVEL 4 and CACUM "430", "4" gives NIVEL 1 and CACUM null, and an empty code fails
    // with the "Validación" error.
    int nivel = codigo.length();

    columns.setValueByName ("NIVEL", Integer.valueOf (nivel));

    if (nivel == 1) {
      columns.setValueByName ("CACUM", null);
    } else if (nivel > 1) {
      columns.setValueByName ("CACUM", codigo.substring (0, nivel - 1));
    } else {
      throw new SQLException ("Validación");
    }

    // Derived values are set before the base hook runs; prepareSave calls this hook.
    super.beforeSave();
  }

}
