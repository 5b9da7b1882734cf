/*
 * Builds the balance maintenance window. A BALANCES master page and its BALANEPI heading page
 * share the frame's code field and group selector, and two static factories build lookup dialogs
 * over BALANEPI. Field order matters because each page reads frame fields in its constructor.
 */
package app.ui;

/**
 * Formulario para mantenimiento de balances.
 */
public class BalanceFrame extends FormWindow {

  CodeTextField codigoField = new IntegerField (4);

  /**
   * Stays null until the BalancesPage constructor runs, so balancesPage must be built before
   * epigrafesPage, which wraps this combo in a holder.
   */
  ChoiceGroup grupoCombo; // Inicializado por BalancesPage.

  /**
   * Declared after codigoField because its constructor binds owner.codigoField to the CODIGO
   * column; moved above it, that column would be bound to null.
   */
  BalancesPage balancesPage = new BalancesPage (this);

  EpigrafePage epigrafesPage = new EpigrafePage (this);

  //~ Constructores --------------------------------------------------------------------------------

  /**
   * Crea el formulario de balances.
   */
  public BalanceFrame (Application app) {
    super (app);
    setResizable (true);
    // Runs after every field initializer, so both pages exist when the heading panel is placed in
    // the centre.
    balancesPage.layoutFilters();
  }

  //~ Metodos --------------------------------------------------------------------------------------

  /**
   * Crea una tabla para la tabla BALANCES.
   */
  public static LookupDialog newBalancesTable(Application app) {
    return new LookupDialog (
        app, "Balances", "BALANCES", 4, 40);
  }

  /**
   * Crea una tabla para la tabla BALANEPI.
   */
  public static LookupDialog newEpigrafesTable(Application app) {

    String lookupColumns = "TIPO,BALANCE,GRUPO,EPIGRAFE";
    // Unlike newSumandosTable, the lookup columns here include TIPO and the dialog gets one more
    // argument.
    LookupDialog t = new LookupDialog (app, "Epígrafes", "BALANEPI", lookupColumns, 1);

    t.addColumn ("BALANCE", "", 3, lookupColumns);
    t.addRelatedColumn ("BALANCE", "CODIGO", "BALANCES");
    t.addLookupNumericColumn ("BALANCES.NOMBRE", "Balance", 35);
    t.addKeyColumn ("GRUPO", "", 1, lookupColumns);
    t.setKey ("BALANCES.GRUPO1");
    t.setKey ("BALANCES.GRUPO2");
    // The Grupo column shows BALANCES.GRUPO1 or BALANCES.GRUPO2, chosen by the row's GRUPO.
    t.addKeyColumnWithFormat ("Grupo", 10, new GroupBalanceResolver());
    t.addLookupColumn ("EPIGRAFE", "Epígrafe", 10, lookupColumns);

    return t;
  }

  /**
   * Crea una tabla para la tabla BALANEPI.
   */
  public static LookupDialog newSumandosTable(Application app) {

    String lookupColumns = "BALANCE,GRUPO,EPIGRAFE";
    LookupDialog t = new LookupDialog (app, "Sumandos Epígrafes", "BALANEPI", lookupColumns);

    t.addColumn ("BALANCE", "", 3, lookupColumns);
    t.addRelatedColumn ("BALANCE", "CODIGO", "BALANCES");
    t.addLookupNumericColumn ("BALANCES.NOMBRE", "Balance", 35);
    t.addKeyColumn ("GRUPO", "", 1, lookupColumns);
    t.setKey ("BALANCES.GRUPO1");
    t.setKey ("BALANCES.GRUPO2");
    t.addKeyColumnWithFormat ("Grupo", 10, new GroupSumandoResolver());
    t.addLookupColumn ("EPIGRAFE", "Epígrafe", 10, lookupColumns);

    return t;
  }

}
