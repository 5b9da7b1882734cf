package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.sql.SQLException;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;

/**
 * Pagina interna - Sumandos por Epígrafe.
 */
class SumandosPage extends BaseTableForm {

  //~ Contexto -------------------------------------------------------------------------------------

  SimpleHolder grupo1Field = new SimpleHolder();

  SimpleHolder grupo2Field = new SimpleHolder();

  final EpigrafeSumandosFrame frame;

  //~ Constructores --------------------------------------------------------------------------------

  /**
   * Crea la página de sumandos por epígrafe.
   */
  SumandosPage (EpigrafeSumandosFrame frame) {
    super (frame, "BALANEPI", "Balances - Sumandos Epígrafes");

    this.frame = frame;
    setupLookups();

    frame.epigrafeField.setUppercase (false);
  }

  //~ Metodos --------------------------------------------------------------------------------------

  /**
   * Inicia las columnas y el lookup de balances.
   */
  private void setupLookups() {

    Row columns = getRecord();

    // TIPO is fixed to 'F' and is part of the key, so only formula epigrafes are reached. GRUPO is
    // bound to frame.tipoField.
    columns.addColumn ("TIPO", new UnwrappingHolder ("F"));
    columns.addColumn ("BALANCE", frame.balanceField);
    columns.addColumn ("GRUPO", frame.tipoField);
    columns.addColumn ("EPIGRAFE", frame.epigrafeField);
    setKeyColumns ("TIPO,BALANCE,GRUPO,EPIGRAFE");
    // A heading not found is reported, not taken as a new one this window cannot insert.
    setInsertIfMissing (false);

    addTableLookup ("BALANCE,GRUPO,EPIGRAFE");

    // Looking up a balance fills its name and both group names. GrupoSumandoChangeAction copies
    // one of those into padreField.
    Row keyColumns = new Row();
    keyColumns.addColumn ("CODIGO", frame.balanceField);
    keyColumns.addColumn ("NOMBRE", frame.nombreField);
    keyColumns.addColumn ("GRUPO1", grupo1Field);
    keyColumns.addColumn ("GRUPO2", grupo2Field);

    addCheckedForeignKey ("CODIGO", keyColumns, "BALANCES", "Balance");

    addAfterAction (frame.tipoField, new GrupoSumandoChangeAction (this, this));
  }

  /**
   * Organiza el panel.
   */
  final void createPanel() {

    // padreField is display only and is filled when the group changes.
    frame.padreField.setEnabled (false);

    GridFormPanel pnl = new GridFormPanel();
    pnl.setBorder (new LabeledBorder());

    pnl.addLabeledPair ("Balance:", frame.balanceField, frame.nombreField);
    pnl.addLabeledField ("Grupo:", frame.tipoField);
    pnl.addComponent (frame.padreField);
    pnl.addText ("    Epígrafe:");
    pnl.addComponent (frame.epigrafeField);

    Container co = frame.getContentPane();

    co.add (pnl, BorderLayout.NORTH);
    co.add (frame.detailPage.buildContent(), BorderLayout.CENTER);
  }

  /**
   * A loaded heading hands the view to its summands, as the ledger's account does; only after the
   * grid reload the load queued. Without it the cursor went back to the balance and the summands could
   * not be reached.
   */
  @Override
  public void loadRecord() throws SQLException {
    super.loadRecord();
    if (isLoaded())
      refreshViewLater();
  }

}
