package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.SQLException;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;

/**
 * Pagina de Epígrafes de tipo cuenta.
 */
class EpigrafeCuentasPage extends BaseTableForm {

  //~ Contexto -------------------------------------------------------------------------------------

  private CodeTextField nombreField = new CodeTextField (40);

  /**
   * Shows the GRUPO1 or GRUPO2 name of the chosen balance. It is disabled in createPanel and is
   * separate from frame.epigrafeField, which holds the key.
   */
  CodeTextField epigrafeField = new CodeTextField (15);

  SimpleHolder grupo1Field = new SimpleHolder();

  SimpleHolder grupo2Field = new SimpleHolder();

  final BalanceCuentasFrame frame;

  //~ Constructores --------------------------------------------------------------------------------

  EpigrafeCuentasPage (BalanceCuentasFrame owner) {
    super (owner, "BALANEPI", "Balances - Cuentas Epígrafes");

    this.frame = owner;

    setupLookups();
    frame.epigrafeField.setUppercase (false);
  }

  //~ Metodos --------------------------------------------------------------------------------------

  /**
   * Inicia las columnas y el lookup de balances.
   */
  private void setupLookups() {

    Row columns = getRecord();

    // TIPO is fixed to 'C' and is part of the key, so only account-type epigrafes are reached.
    columns.addColumn ("TIPO", new UnwrappingHolder ("C"));
    columns.addColumn ("BALANCE", frame.balanceField);
    columns.addColumn ("GRUPO", frame.grupoField);
    columns.addColumn ("EPIGRAFE", frame.epigrafeField);
    setKeyColumns ("TIPO,BALANCE,GRUPO,EPIGRAFE");
    // A heading not found is reported, not taken as a new one this window cannot insert.
    setInsertIfMissing (false);

    addTableLookup ("BALANCE,GRUPO,EPIGRAFE");

    // Looking up a balance fills its name and both group names. GrupoSelectionHandler copies one
    // of those into epigrafeField.
    Row keyColumns = new Row();
    keyColumns.addColumn ("CODIGO", frame.balanceField);
    keyColumns.addColumn ("NOMBRE", nombreField);
    keyColumns.addColumn ("GRUPO1", grupo1Field);
    keyColumns.addColumn ("GRUPO2", grupo2Field);

    addCheckedForeignKey ("CODIGO", keyColumns, "BALANCES", "Balance");

    addAfterAction (frame.grupoField, new GrupoSelectionHandler (this, this));
  }

  /**
   * Organiza el panel.
   */
  final void createPanel() {

    epigrafeField.setEnabled (false);

    GridFormPanel pnl = new GridFormPanel();
    pnl.setBorder (new LabeledBorder());

    pnl.addLabeledPair ("Balance:", frame.balanceField, nombreField);
    pnl.addLabeledField ("Grupo:", frame.grupoField);
    pnl.addComponent (epigrafeField);
    pnl.addText ("   Epígrafe:");
    pnl.addComponent (frame.epigrafeField);

    Container co = frame.getContentPane();

    co.add (pnl, BorderLayout.NORTH);
    co.add (frame.cuentasPage.createPanel(), BorderLayout.CENTER);
  }

  @Override
  public void insertRecord() throws SQLException {

    // Cleared before the base reset because this field is not a row column.
    epigrafeField.set ((Object) null);
    super.insertRecord();
  }

  /**
   * A loaded heading hands the view to its accounts, as the ledger's account does; only after the
   * grid reload the load queued. Without it the cursor went back to the balance and the accounts could
   * not be reached.
   */
  @Override
  public void loadRecord() throws SQLException {
    super.loadRecord();
    if (isLoaded())
      refreshViewLater();
  }

}
