package app.ui;

/**
 * Formulario de relacion de balances con cuentas.
 */
public class BalanceCuentasFrame extends FormWindow {

  //~ Contexto de la aplicacion --------------------------------------------------------------------

  EpigrafeCuentasPage epigrafesPage;

  CuentasPage cuentasPage;

  CodeTextField balanceField = new IntegerField (4);

  CodeTextField epigrafeField = new CodeTextField (15);

  CodeTextField grupoField = new CodeTextField (1);

  //~ Constructores --------------------------------------------------------------------------------

  /**
   * Crea el formulario de cuentas por epígrafe.
   */
  public BalanceCuentasFrame (Application app) {
    super (app);

    // cuentasPage links to epigrafesPage as its master, so it is built second. createPanel adds
    // the cuentasPage panel, so it runs last.
    epigrafesPage = new EpigrafeCuentasPage (this);
    cuentasPage = new CuentasPage (this);
    epigrafesPage.createPanel();

    setResizable (true);
  }

}
