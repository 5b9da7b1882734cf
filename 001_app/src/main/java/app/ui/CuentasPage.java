/*
 * Detail page over BALEPICU that lists and edits the accounts assigned to the heading loaded by
 * the frame's epigrafesPage, with debit and credit sign selectors. Its rows are linked to that
 * parent on BALANCE, GRUPO and EPIGRAFE. A save is refused unless the parent heading is of type C,
 * and new rows get default signs from the group.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Pagina de Cuentas Epigrafes - Cuentas (sub)
 */
class CuentasPage extends TableLookupForm {

  //~ Contexto -------------------------------------------------------------------------------------

  CodeTextField cuentaField = new CodeTextField (4);

  private CodeTextField nombreField = new CodeTextField (40);

  private ChoiceGroup sdeudorCombo = new ChoiceGroup ("Signo Deudor: ", false);

  private ChoiceGroup sacreedorCombo;

  final BalanceCuentasFrame frame;

  //~ Constructores --------------------------------------------------------------------------------

  /**
   * Crea la página de cuentas de un epígrafe.
   */
  CuentasPage(BalanceCuentasFrame owner) {
    super (owner, "BALEPICU", null);

    this.frame = owner;

    // The items map "+" to true and "-" to false; SdeudorSignResolver and SacreedorSignResolver
    // turn the stored booleans back into these signs in the grid.
    sdeudorCombo.addItem ("+", Boolean.TRUE);
    sdeudorCombo.addItem ("-", Boolean.FALSE);

    sacreedorCombo = new ChoiceGroup ("Signo Acreedor: ", false);
    sacreedorCombo.addItem ("+", Boolean.TRUE);
    sacreedorCombo.addItem ("-", Boolean.FALSE);

    setupFields();
  }

  //~ Metodos --------------------------------------------------------------------------------------

  private void setupFields() {

    Row columns = getRecord();

    columns.addColumn ("BALANCE");
    columns.addColumn ("GRUPO");
    columns.addColumn ("EPIGRAFE");
    columns.addColumn ("CUENTA", cuentaField);
    columns.addColumn ("SDEUPOS", sdeudorCombo);
    columns.addColumn ("SACRPOS", sacreedorCombo);

    setKeyColumns ("BALANCE,GRUPO,EPIGRAFE,CUENTA");
    // Needs frame.epigrafesPage already built, which holds because BalanceCuentasFrame creates it
    // before this page.
    linkParent (frame.epigrafesPage, "BALANCE,GRUPO,EPIGRAFE");

    addCheckedKeyPair (cuentaField, nombreField, "CUENTAS", "Cuenta");

    // Runs CuentaLengthValidator on the account field, which rejects codes longer than four
    // characters.
    showResultFor (cuentaField, new CuentaLengthValidator (this, this));

    BrowsePanel detail = createTable (7);

    detail.addChoiceField ("CUENTA", "Cuenta", 4, "BALANCE,GRUPO,EPIGRAFE,CUENTA");
    detail.addWideField (columnNameOf (nombreField), "Nombre", 39);
    // The D and A columns show each row's debit and credit sign as " + " or " - ", or nothing when
    // the value is null.
    detail.addLookupField ("D", 3, new SdeudorSignResolver (this));
    detail.addLookupField ("A", 3, new SacreedorSignResolver (this));
  }

  /**
   * Organiza el panel.
   */
  final JComponent createPanel() {

    GridFormPanel pnl = new GridFormPanel();
    pnl.setBorder (new LabeledBorder());

    pnl.addLabeledPair ("Cuenta:", cuentaField, nombreField);

    StackPanel pnl2 = new StackPanel (false);
    pnl2.add (sdeudorCombo, 1);
    pnl2.add (sacreedorCombo, 1);

    StackPanel panel = new StackPanel (true);
    panel.add (getTable(), 1);
    panel.add (pnl);
    panel.add (pnl2);

    return panel;
  }

  @Override
  public void beforeSave() throws SQLException {

    // The base checks run first; the type lookup below reads the frame's balance, group and
    // heading fields, not this page's row.
    super.beforeSave();

    PreparedStatement statement =
      getConnection().prepareStatement (
        "SELECT EXCLUSIVE TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?");
    final String tipo;
    try {
      int i = 1;
      statement.setObject (i++, frame.balanceField.get());
      statement.setObject (i++, frame.grupoField.get());
      statement.setObject (i++, frame.epigrafeField.get());
      ResultSet rs = statement.executeQuery();
      rs.next();
      tipo = rs.getObject (1).toString();
    } finally {
      statement.close();
    }

    // A parent heading of type A or F, for example, makes the save fail with this message.
    if (!tipo.equals ("C")) {
      throw new SQLException ("El epígrafe padre debe ser del tipo cuenta");
    }
  }

  @Override
  public void insertRecord() throws SQLException {

    super.insertRecord();

    // Default signs depend on the group. Group 1 gives debit '+' and credit '-', group 2 the
    // reverse, and any other group keeps what super.newRecord set. Like the other defaults, they
    // leave the new row unchanged.
    final String grupo = frame.grupoField.getText();

    if (grupo.equals ("1")) {
      sdeudorCombo.set (Boolean.TRUE);
      sacreedorCombo.set (Boolean.FALSE);
    } else if (grupo.equals ("2")) {
      sdeudorCombo.set (Boolean.FALSE);
      sacreedorCombo.set (Boolean.TRUE);
    }
    markSaved();
  }

}
