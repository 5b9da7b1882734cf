/*
 * Runs a Swing accounting desktop application over one database connection. main reads the host,
 * user and password, and the constructor connects at once, then either shows the window or closes
 * it. openConnection drives every connect: on the first one it runs the database version update,
 * then it asks for a company and fiscal year, hands the connection over through
 * FiscalYearConnectTask and rebuilds the menu bar. The build methods add menu entries by string
 * key, and createForm, createReport, createProcess and createSearchDialog turn those same keys
 * back into windows, reports, processes and lookups. Most of these receive the shared dataModel,
 * while fiscalYear and certificateHolder hold the rest of the state the methods share.
 */
package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JMenu;

import lib.util.MutableValue;
import lib.util.PlatformUtil;
import lib.util.XArray;

public class AccountingApp extends Application {

	/**
	 * Takes up to three positional arguments in the order host, user, password, and passes each
	 * missing one on as null. With the arguments db1 ana, i goes from 0 to 1 to 2, so host is db1,
	 * user is ana and pswd is null.
	 */
	public static void main(String[] args) {
    int i = 0;
    String host = (args.length> i) ? args[i++] : null;
    String user = (args.length> i) ? args[i++] : null;
    String pswd = (args.length> i) ? args[i++] : null;
    new AccountingApp(host, user, pswd);
  }

  /**
   * Uses the database alias CONT and the title Contabilidad; the protected constructor lets a
   * subclass pass its own pair.
   */
  public AccountingApp(String host, String user, String pswd) {
    this(host, user, pswd, "CONT", "Contabilidad");
  }

  protected AccountingApp(String host, String user, String pswd, String alias, String title) {
    super(AppInfo.identity(title));
    // The call to createHelpIndex() is virtual, so a subclass override runs here, before that
    // subclass's own field initialisers have run.
    setPermissionChecker(createHelpIndex());
    setHost(host);
    setCredentials(user, pswd);
    // dbAlias has to be set before openConnection below, which passes it to obtainConnection on
    // every attempt.
    dbAlias    = alias;
    appTitle   = title;
    try {
      // Connecting, choosing the company and building the menus all happen inside the constructor,
      // before it returns.
      openConnection();
      // A null connection after openConnection means the user cancelled the first company
      // selection, so there is nothing to show.
      if (getConnection() == null)
        forceClose();
      else {
        // Antes de Entrar
        showLater();
      }
    } catch (Throwable tr) {
      // Any failure ends here and closes the window instead of showing it. This includes the
      // SQLException that updateDatabaseVersion throws for a non-DBA user.
      printError(tr);
      forceClose();
    }
  }

	@Override
	protected void useMacLook() {
    // Opens a further window as a plain AccountingApp with the same host, user and password. It
    // always uses the default alias CONT and the default title, even when this object is a
    // subclass built with others.
    ConnectionSettings credentials = getCredentials();
    new AccountingApp(getHost(), credentials.getUser(), credentials.getPassword());
	}
	
	@Override
  protected ReportSettings createMenuFactory() {
    return new MainMenu();
  }


  /**
   * updateDatabaseVersion uses this on both of its paths: with createDataUpdater() through
   * VersionUpgrade.updateWith when the commit marker is present, and through runUpdate directly
   * otherwise.
   */
  protected DatabaseVersionUpdater createUpdater() {
    return new UpgradeDatabase708(this);
  }

  protected DatabaseVersionUpdater createDataUpdater() {
    return new UpgradeRegistry(this);
  }

  /**
   * Its result is passed to setPermissionChecker by the constructor.
   */
  protected SecurityPolicy createHelpIndex() {
    return new HelpManual();
  }

  /**
   * Replaces dataModel with one built from the current connection and fiscalYear, so both must
   * already be set. getSubtitle, getOptions and the create factories read whatever dataModel holds
   * when they are called.
   */
  public void refreshData() throws SQLException {
    dataModel = new AccountingParams(getConnection(), fiscalYear);
  }

  /**
   * openConnection runs this only on the first connection. If it throws, openConnection closes
   * conn and passes the exception on.
   */
  @SuppressWarnings("cast")
  private void updateDatabaseVersion(Connection conn) throws SQLException {
    // When the company updater is open, only a user named DBA, compared case-insensitively, may
    // run the update. Anyone else gets an SQLException, which leaves openConnection and makes the
    // constructor close the application.
    if (VersionUpgrade.hasCommitMarker()) {
      String msg
        = "Se ha actualizado la versión del programa y, por tanto, hay que"
        + " actualizar también las bases de datos.\n\n";
      // Unlike addSystemItems, this check ignores case: a user logged in as dba or Dba passes
      // here.
      if (!"DBA".equalsIgnoreCase(getCredentials().getUser()))
        throw new SQLException(msg + "Este proceso debe realizarlo el usuario DBA.");
      // Answering No ends the whole process with exit code 0 through PlatformUtil.exitWithCode,
      // rather than returning to openConnection.
      if (!Dialogs.confirm(this
      , "Actualización de Versión"
      , msg + "Este proceso puede tardar unos minutos.\n"
            + "¿Desea realizarlo ahora?"
      , "Sí"
      , "No"
      , ( Dialogs.QUESTION)
      ))
        PlatformUtil.exitWithCode(0);
      // createUpdater() and createDataUpdater() each return a new updater on every call, so the
      // two objects passed here are fresh instances.
      VersionUpgrade.updateWith(this, conn, createUpdater(), createDataUpdater());
    } else {
      // Without the commit marker there is no dialog and no user check, so the update runs for
      // whoever is logged in.
      createUpdater().runUpdate(conn);
    }
  }

  /**
   * Siempre permite seleccionar una EMPRESA, excepto si es la primera y el
   * usuario cancela el proceso.
   */
	@Override
  public void openConnection() throws SQLException {
    // The overlay is released in the finally block at the end of the method. It therefore goes
    // away on every exception and on each early return inside the loop.
    WaitOverlay popup = new WaitOverlay(this);
    popup.reveal();
    try {
      // first is true only while no connection is set, as on the call from the constructor. It
      // turns on the version update and is also passed to the company dialog.
      boolean first = (this.getConnection() == null);
      // Kept so that cancelling the company dialog on a later call brings back the fiscal year
      // already in use; on a first call it is null.
      Row     fiscalYearBackup = fiscalYear;
      closeConnectionDialog();

      // conn serves only to choose the company. The connection the application keeps is the one
      // read back from conParam after FiscalYearConnectTask, and conn is closed at the end of each
      // loop pass.
      Connection conn = obtainConnection(dbAlias);
      if (first) {
        // If the update fails, conn is closed before the error is rethrown, so the connection
        // opened above is not left open.
        try {
          updateDatabaseVersion(conn);
        } catch (Throwable e) {
          conn.close();
          throw e;
        }
      }

      // Repeats until a connection is set. A failed connect task that does not return early comes
      // round again and shows the company dialog once more.
      while (this.getConnection() == null) {
        // The finally block at the end of each pass closes conn, so a retry needs a new one.
        if (conn.isClosed())
          conn = obtainConnection(dbAlias);
        try {
          fiscalYear = CompanySelectionDialog.selectCompany(this, conn, first);
          // A cancel restores the previous year. fiscalYear stays null only when there was none
          // before, as on a first call.
          if (fiscalYear == null)
            fiscalYear = fiscalYearBackup;
        } catch (SQLException ex) {
          conn.close();
          throw ex;
        }
        // Reached only when there is no year at all, which the assert ties to a first call. The
        // method then leaves with no connection, title or menus.
        if (fiscalYear == null) {
          assert first;
          conn.close();
          return;
        }

        try {
          // The task receives conn wrapped in a MutableValue, and whatever the wrapper holds
          // afterwards is the connection given to setConnection.
          MutableValue<Connection> conParam  = new MutableValue<Connection>(conn);
          new FiscalYearConnectTask(this, this, conParam).execute();
          @SuppressWarnings("null")
          Connection con = conParam.getValue();
          // setConnection also runs DisconnectTask, so an SQLException from either the task above
          // or this call lands in the catch below.
          setConnection(con);

        } catch (SQLException ex) {
          printError(ex);
          // Gives up, with no title or menus, when the row has a NOMBRE but no EBUSQUEDA. In every
          // other case the loop retries with the dialog.
          if (!fiscalYear.isNullByName("NOMBRE") && fiscalYear.isNullByName("EBUSQUEDA"))
            return;
        } finally {
          // Runs on success, on failure and on the early return alike, so the selection connection
          // never outlives its pass.
          conn.close();
        }
      }

      // The title is built from appTitle rather than the current title, so repeated company
      // changes do not pile up suffixes. For a row whose NOMBRE is Demo, the title ends in " :
      // Demo".
      setTitle(AppInfo.identity(appTitle)
        + " : " + fiscalYear.getValueByName("ANYO")
        + " : " + fiscalYear.getValueByName("NOMBRE")
      );

      // Construimos los menus
      buildMenus();
      // Eliminamos los menus vacios
      pruneEmptyMenus();
    } finally {
      popup.release();
    }
  }

  /**
   * Reloads the set of revoked menu keys for module. The old keys are cleared first, then the
   * procedure's first result column is read as an XArray and each element is added as one String
   * key. If the procedure returns no row, the set stays empty.
   */
  void applyPermissionRevokes(Connection conn, Integer module) throws SQLException {
    getAccessRights().clearKeys();
    PreparedStatement stmt = conn.prepareStatement("CALL MENPERMISOS_GET_REVOKES (?,?)");
    stmt.setObject(1, module);
    // Passes null for the user while the driver is not ready, which is the same condition that
    // hides the Datos Usuario item in collectBounds.
    stmt.setObject(2, (isDriverReady()) ? getCredentials().getUser() : null);
    ResultSet rs = stmt.executeQuery();
    if (rs.next()) {
      for (Object to : (XArray<?>)rs.getObject(1))
        getAccessRights().addKey((String)to);
    }
    stmt.close();
  }

  @Override
  public void setConnection(Connection conn) throws SQLException {
    // The superclass stores the connection first, and DisconnectTask then runs on every call,
    // including the one from openConnection.
    super.setConnection(conn);
    new DisconnectTask(this, this).execute();
  }

  /**
   * Used by {@link #openConnection}.
   */
  @SuppressWarnings("cast")
  protected void buildMenus() {
    // clearMenuBar and collectBounds run before the dataModel check, so the Principal menu exists
    // even when there is no data model.
    clearMenuBar();
    collectBounds();

    if (dataModel == null)
      return;

    // isEnabled() is a static check, so the Contable menu depends on it and not on dataModel. The
    // same check also gates single entries in the Cobros, Remesas and Pagos menus.
    if (AccountingParams.isEnabled())
      buildAccountingMenu();

    buildVatMenu();
    buildCollectionsMenu();
    buildPaymentsMenu();
    buildPersonnelMenu(true);
  }

  /**
   * Used exclusively by {@link #buildMenus}.
   */
  protected void collectBounds() {
    // Each key added here has a case in createProcess or createForm. CambioEjercicio, Backup,
    // Restore and DatosUsuario are processes, while FORMASPAGO and FORMASPAGOT are forms.
    JMenu Principal = addMenu("Principal");
    addFactoryReportItem(Principal, "CambioEjercicio");
    addNewWindowItem(Principal);
    {
      JMenu Fpagos = addSubMenu(Principal, "Formas de Pago");
      addMenuItem(Fpagos, "FORMASPAGO");
      addMenuItem(Fpagos, "FORMASPAGOT");
    }
    {
      JMenu Otros  = addSubMenu(Principal, "Otros");
      addDocumentsItem(Otros);
      addSystemItems(Otros);
    }
    Principal.addSeparator();
    addCopyMenu(Principal, "Backup", "Restore");
    addPreferencesItem(Principal);
    // Shown only when isDriverReady(), the same condition under which applyPermissionRevokes sends
    // the user name.
    if (isDriverReady())
      addProcessItem(Principal, "DatosUsuario", "Datos Usuario", Icons.configureIcon);
    addHelpItems(Principal);
    Principal.addSeparator();
    addExitItem(Principal);
  }

  /**
   * Used exclusively by {@link #collectBounds}.
   */
  protected void addDocumentsItem(JMenu Otros) {
    addMenuItem(Otros, "LOGOTIPOS");
    addMenuItem(Otros, "MEMBRETES");
    addMenuItem(Otros, "PARKEYSTORE");
    addMenuItem(Otros, "MONEDAS");
  }

  /**
   * Used exclusively by {@link #collectBounds}.
   */
  protected void addHelpItems(JMenu Principal) {
    addHelpItem (Principal, "Datos Empresa", "datos_empresa");
    addHelpItem (Principal, "Manual"       , "index");
    addAboutItem(Principal, new AppInfo());
  }

  /**
   * Used exclusively by {@link #buildMenus}.
   * If not {@link AccountingParams#isEnabled()}
   * then there is nothing to do with this method.
   */
  @SuppressWarnings("cast")
  protected void buildAccountingMenu() {
    // Each key passed to addMenuItem in these build methods has a case in createForm, each
    // addFactoryMenuItem key one in createReport, and each addFactoryReportItem key one in
    // createProcess. A new entry needs a matching case there.
    JMenu Contable      = addMenu("Contable");
    {
      JMenu Cuentas       = addSubMenu(Contable, "Cuentas");
      addMenuItem(Cuentas, "CUENTAS");
      addMenuItem(Cuentas, "ApuntesCuentas");
      addMenuItem(Cuentas, "ApuntesRepasar");
      Cuentas.addSeparator();
      // CUENTAS appears twice in this submenu. As a menu item it matches AccountsForm in
      // createForm, and as a factory menu item it matches AccountListReport in createReport, so
      // one key can open both a form and a report.
      addFactoryMenuItem(Cuentas, "CUENTAS");
      addFactoryMenuItem(Cuentas, "SaldosCuentas");
      addFactoryMenuItem(Cuentas, "FichasCuentas");
      Cuentas.addSeparator();
      addFactoryReportItem(Cuentas, "CuentasmovCambiar");
      addFactoryReportItem(Cuentas, "CambioNivMov");
      addFactoryReportItem(Cuentas, "ImportarCuentas");
    }
    {
      JMenu Asientos      = addSubMenu(Contable, "Asientos");
      addMenuItem(Asientos, "ASIENTOS");
      addFactoryMenuItem(Asientos, "Descuadres");
      addFactoryMenuItem(Asientos, "Diario");
      addFactoryMenuItem(Asientos, "DiarioMensual");
      addFactoryMenuItem(Asientos, "AsientosPorNum");
      addFactoryReportItem(Asientos, "AsientosBloquear");
      Asientos.addSeparator();
      addFactoryReportItem(Asientos, "RenumerarAsientos");
      addFactoryReportItem(Asientos, "ImportarAsientos");
    }
    {
      JMenu Extractos     = addSubMenu(Contable, "Extractos");
      addFactoryMenuItem(Extractos, "ExtractoCuentas");
      addFactoryMenuItem(Extractos, "SeleccionApuntes");
    }
    {
      JMenu Balances      = addSubMenu(Contable, "Balances");
      addFactoryMenuItem(Balances, "BalanceSumasYSaldos");
      addFactoryMenuItem(Balances, "BalanceComprobacion");
      addFactoryMenuItem(Balances, "Balance");
      Balances.addSeparator();
      addMenuItem(Balances, "BALANCES");
      addMenuItem(Balances, "BALEPICU");
      addMenuItem(Balances, "BALEPISUM");
      Balances.addSeparator();
      addFactoryMenuItem(Balances, "DefBalance");
      addFactoryMenuItem(Balances, "CompBalances");
    }
    Contable.addSeparator();
    {
      JMenu Amortizaciones = addSubMenu(Contable, "Amortizaciones");
      addMenuItem(Amortizaciones, "AMORTIZ");
      addMenuItem(Amortizaciones, "AMORTIP");
      Amortizaciones.addSeparator();
      addFactoryMenuItem(Amortizaciones, "AMORTIZ");
      addFactoryMenuItem(Amortizaciones, "AmortizFichas");
      addFactoryMenuItem(Amortizaciones, "AmortizPrevision");
      Amortizaciones.addSeparator();
      addFactoryReportItem(Amortizaciones, "AmortizRealizar");
      addFactoryReportItem(Amortizaciones, "AmortizDeshacer");
      Amortizaciones.addSeparator();
      addMenuItem(Amortizaciones, "ConfigAmortiz");
      addFactoryReportItem(Amortizaciones, "ImportarAmortiz");
    }
    {
      JMenu Inventario = addSubMenu(Contable, "Inventario");
      addMenuItem(Inventario, "INVENCAB");
      addFactoryMenuItem(Inventario, "InventarioComprobacion");
      addFactoryMenuItem(Inventario, "InventarioContable");
      Inventario.addSeparator();
      addMenuItem(Inventario, "ConfigInven");
      addFactoryReportItem(Inventario, "ImportarInventario");
    }
    Contable.addSeparator();
    {
      JMenu Conceptos = addSubMenu(Contable, "Conceptos");
      addMenuItem(Conceptos, "CONCONT");
      addFactoryMenuItem(Conceptos, "CONCONT");
    }
    {
      JMenu Imputaciones = addSubMenu(Contable, "Imputaciones");
      addMenuItem(Imputaciones, "IMPUTACIONES");
      addFactoryMenuItem(Imputaciones, "SumasImputaciones");
    }
    addMenuItem(Contable, "TDIARIOS");
  }

  /**
   * Used exclusively by {@link #buildMenus}.
   */
  @SuppressWarnings("cast")
  protected void buildVatMenu() {
    JMenu IVA      = addMenu("IVA");
    {
      JMenu Repercutido   = addSubMenu(IVA, "Repercutido");
      addMenuItem(Repercutido, "IVAREP");
      addMenuItem(Repercutido, "IVASREP");
      addFactoryMenuItem(Repercutido, "IVAREP");
      Repercutido.addSeparator();
      addMenuItem(Repercutido, "FORIVAREP");
      addMenuItem(Repercutido, "ConfigIvaRep");
    }
    {
      JMenu Soportado       = addSubMenu(IVA, "Soportado");
      addMenuItem(Soportado, "IVASOP");
      addMenuItem(Soportado, "IVASSOP");
      addFactoryMenuItem(Soportado, "IVASOP");
      addFactoryMenuItem(Soportado, "IvaSopProrratas");
      Soportado.addSeparator();
      addFactoryReportItem(Soportado, "RenumerarIvaSop");
      addMenuItem(Soportado, "ConfigIvaSop");
    }
    addFactoryMenuItem(IVA, "IvaRegistro");
    IVA.addSeparator();
    {
      JMenu Liquidacion     = addSubMenu(IVA, "Liquidación");
      // Inside Liquidación, Iva340, Iva347 and Iva349 are processes in createProcess, while Iva303
      // and Iva390 are reports in createReport.
      addFactoryReportItem(Liquidacion, "Iva340");
      addFactoryReportItem(Liquidacion, "Iva347");
      addFactoryReportItem(Liquidacion, "Iva349");
      addFactoryMenuItem  (Liquidacion, "Iva303");
      addFactoryMenuItem  (Liquidacion, "Iva390");
    }
    addFactoryMenuItem(IVA, "IvaConsumos");
    addFactoryMenuItem(IVA, "Retenciones");
    addFactoryMenuItem(IVA, "IvaDiferido");
    addFactoryReportItem(IVA, "IvaBloquear");
    IVA.addSeparator();
    addMenuItem(IVA, "IVATIPOS");
    addMenuItem(IVA, "TIPOSRET");
    addFactoryReportItem(IVA, "ImportarIva");
  }

  /**
   * Used exclusively by {@link #buildMenus()}.
   */
  @SuppressWarnings("cast")
  protected void buildCollectionsMenu() {
    // Three entries under Cobros depend on AccountingParams.isEnabled(): SaldosCtasCobros, the
    // closing ConfigCobros with its separator, and ConfigRemesas inside buildRemittancesMenu.
    JMenu Cobros = addMenu ("Cobros");
    addMenuItem(Cobros, "COBROS");
    addFactoryReportItem(Cobros, "CobrosRealizar");

    buildRemittancesMenu(Cobros);
    {
      JMenu Recibos = addSubMenu(Cobros, "Recibos");
      addMenuItem (Recibos, "RECIBOS");
      addFactoryMenuItem(Recibos, "RECIBOS");
      Recibos.addSeparator();
      // RECIBOS is used three times in this submenu, as a form, a report and a process, and each
      // use has its own case under that key in the matching create method.
      addFactoryReportItem(Recibos, "RECIBOS");
      addMenuItem(Recibos, "FORRECIBOS");
    }
    Cobros.addSeparator();
    addFactoryMenuItem(Cobros, "CobrosPendientes");
    addFactoryMenuItem(Cobros, "COBROS");
    if (AccountingParams.isEnabled())
    addFactoryMenuItem(Cobros, "SaldosCtasCobros");
    addFactoryMenuItem(Cobros, "CobrosDesfase");
    addFactoryReportItem(Cobros, "CobrosAsignar");
    addFactoryReportItem(Cobros, "CobrosAgrupar");
    Cobros.addSeparator();
    addFactoryMenuItem(Cobros, "CobrosCartas");
    addMenuItem(Cobros, "FORCOBROSCARTA");
    if (AccountingParams.isEnabled()) {
      Cobros.addSeparator();
      addMenuItem(Cobros, "ConfigCobros");
    }
  }

  /**
   * Called from buildCollectionsMenu before the Recibos block, so Remesas is added ahead of
   * Recibos under Cobros.
   */
  private void buildRemittancesMenu(JMenu Cobros) {
    JMenu Remesas       = addSubMenu(Cobros, "Remesas");
    addMenuItem(Remesas, "REMESAS");
    addFactoryReportItem(Remesas, "RemesasRealizar");
    addFactoryReportItem(Remesas, "RemesasActRiesgos");
    addFactoryMenuItem(Remesas, "HistoricoImpagados");
    if (AccountingParams.isEnabled()) {
      Remesas.addSeparator();
      addMenuItem(Remesas, "ConfigRemesas");
    }
  }

  /**
   * Used exclusively by {@link #buildMenus()}.
   */
  @SuppressWarnings("cast")
  protected void buildPaymentsMenu() {
    JMenu Pagos = addMenu ("Pagos");
    addMenuItem       (Pagos, "PAGOS");
    addFactoryReportItem(Pagos, "PagosRealizar");
    addFactoryReportItem(Pagos, "COBROSTAL");
    JMenu Talonario = addSubMenu(Pagos, "Cheques y Pagarés");
    addMenuItem       (Talonario, "TALONARIO");
    addFactoryReportItem(Talonario, "TalonarioCargar");
    addFactoryMenuItem(Talonario, "TALONARIO");
    addFactoryMenuItem(Talonario, "TalonarioCartas");
    Talonario.addSeparator();
    addMenuItem(Talonario, "FORTALONARIO");
    addMenuItem(Talonario, "FORTALONCARTA");
    // The if covers only the ConfigTalonario line. DOMPAGOS on the next line is always added, and
    // it goes to Pagos, not to the submenu.
    if (AccountingParams.isEnabled())
    addMenuItem       (Talonario, "ConfigTalonario");
    addMenuItem       (Pagos, "DOMPAGOS");
    JMenu Prevision = addSubMenu(Pagos, "Previsiones");
    addMenuItem       (Prevision, "PAGOSPREV");
    addFactoryMenuItem(Prevision, "PAGOSPREV");
    Pagos.addSeparator();
    addFactoryMenuItem(Pagos, "PagosPendientes");
    addFactoryMenuItem(Pagos, "PAGOS");
    // SaldosCtasPagos, the separator and ConfigPagos are all added only when accounting is
    // enabled.
    if (AccountingParams.isEnabled()) {
    addFactoryMenuItem(Pagos, "SaldosCtasPagos");
    Pagos.addSeparator();
    addMenuItem(Pagos, "ConfigPagos");
    }
  }

  /**
   * Used by {@link #buildMenus}.
   */
  protected void buildPersonnelMenu(boolean importar) {
    // importar is forwarded to addContactsMenu, where it decides whether the Contactos submenu
    // gets ImportarPersonal.
    JMenu Personal = addMenu("Personal");
    buildPartiesMenu(Personal);
    Personal.addSeparator();
    addContactsMenu(addSubMenu(Personal, "Contactos"), importar);
  }

  /**
   * Used exclusively by {@link #buildPersonnelMenu}.
   */
  protected void buildPartiesMenu(JMenu Personal) {
    // Adds one submenu per party table, in the order Clientes, Proveedores, Acreedores,
    // Representantes, Bancos. The first four builders are protected and can be overridden, but the
    // Bancos builder is private.
    buildClientsMenu        (addSubMenu(Personal,    "Clientes"));
    buildSuppliersMenu      (addSubMenu(Personal,   "Proveedores"));
    buildCreditorsMenu      (addSubMenu(Personal,    "Acreedores"));
    buildRepresentativesMenu(addSubMenu(Personal, "Representantes"));
    buildBanksMenu          (addSubMenu(Personal,       "Bancos"));
  }

  /**
   * Used by {@link #buildPartiesMenu}.
   */
  protected void buildClientsMenu(JMenu Clientes) {
    // Each party table gets a form key and a Fichas report key. The table name CLIENTES is also a
    // createSearchDialog case that builds its lookup through createPartySearch.
    addMenuItem       (Clientes, "CLIENTES");
    addMenuItem       (Clientes, "TIPOSCLI");
    addFactoryMenuItem(Clientes, "FichasClientes");
  }

  /**
   * Used by {@link #buildPartiesMenu}.
   */
  protected void buildSuppliersMenu(JMenu Proveedores) {
    addMenuItem       (Proveedores, "PROVEEDORES");
    addMenuItem       (Proveedores, "TIPOSPRO");
    addFactoryMenuItem(Proveedores, "FichasProveedores");
  }

  /**
   * Used by {@link #buildPartiesMenu}.
   */
  protected void buildCreditorsMenu(JMenu Acreedores) {
    addMenuItem       (Acreedores, "ACREEDORES");
    addMenuItem       (Acreedores, "TIPOSACR");
    addFactoryMenuItem(Acreedores, "FichasAcreedores");
  }

  /**
   * Used by {@link #buildPartiesMenu}.
   */
  protected void buildRepresentativesMenu(JMenu Representantes) {
    addMenuItem       (Representantes, "REPRESENTANTES");
    addFactoryMenuItem(Representantes, "FichasRepresentantes");
  }

  /**
   * Used exclusively by {@link #buildPartiesMenu}.
   */
  private void buildBanksMenu(JMenu Bancos) {
    addMenuItem       (Bancos, "BANCOS");
    addFactoryMenuItem(Bancos, "FichasBancos");
  }

  /**
   * Used exclusively by {@link #buildPersonnelMenu}.
   */
  private void addContactsMenu(JMenu Contactos, boolean importar) {
    addMenuItem       (Contactos, "CONTACTOS");
    addFactoryMenuItem(Contactos, "CONTACTOS");
    // The import entry is added only when the caller asks for it. buildMenus always passes
    // true.
    if (importar)
      addFactoryReportItem(Contactos, "ImportarPersonal");
  }

  /**
   * Used by {@link #collectBounds}.
   */
  protected void addSystemItems(JMenu Otros) {
    // Every user gets CambioFechaMax; CierreEjercicio is added only for users named exactly DBA or
    // ADMIN.
    Otros.addSeparator();
    addFactoryReportItem(Otros, "CambioFechaMax");
    String user = getCredentials().getUser();
    // The comparison is case-sensitive, so a user logged in as dba sees no Cierre Ejercicio item,
    // even though updateDatabaseVersion accepts that name.
    if ("DBA".equals(user) || "ADMIN".equals(user)) {
      // CierreEjercicio maps in createProcess to ClosingDialog, which is given the argument
      // CERRAR_EJERCICIO.
      addCopyItem(Otros, "CierreEjercicio", "Cierre Ejercicio");
    }
  }

	@Override
  public String getSubtitle() {
    // Requires dataModel to be set. Before refreshData has run, this call throws.
    return dataModel.getCompanyName();
  }

	@Override
  public CertificateHolder getOptions() {
    // Built lazily from the company keystore on first use and then returned on every later call.
    // While dataModel has no keystore, null is returned and the next call tries again.
    if (certificateHolder == null) {
      byte[] keystore = dataModel.getKeystore();
      if (keystore != null)
        certificateHolder = new CertificateHolder(this, keystore);
    }
    return certificateHolder;
  }

  @Override
  protected FormWindow createForm(String name) {
    // Compares the key exactly and case-sensitively against each case in turn, and an unknown key
    // gives null. Forms that take dataModel get the one held at the moment of the call.
    if ("AMORTIP".equals(name))
      return new AmortizationPlan(this, dataModel);
    if ("AMORTIZ".equals(name))
      return new AmortizationList(this, dataModel);
    if ("ASIENTOS".equals(name))
      return new EntryFrame(this, dataModel);
    if ("ApuntesCuentas".equals(name))
      return new LedgerFrame(this, dataModel);
    if ("ApuntesRepasar".equals(name))
      return new ReviewFrame(this, dataModel);
    if ("BALANCES".equals(name))
      return new BalanceFrame(this);
    if ("BALEPICU".equals(name))
      return new BalanceCuentasFrame(this);
    if ("BALEPISUM".equals(name))
      return new EpigrafeSumandosFrame(this);
    if ("CLIENTES".equals(name))
      return new ClientList(this, dataModel);
    if ("COBROS".equals(name))
      return new CollectionsFrame(this, dataModel);
    if ("CONCONT".equals(name))
      return new AccountConceptsFrame(this);
    if ("ConfigAmortiz".equals(name))
      return new AmortizationConfigForm(this);
    if ("ConfigCobros".equals(name))
      return new ModuleConfig(this, dataModel, "Cobros");
    if ("ConfigInven".equals(name))
      return new InventoryParamWindow(this);
    if ("ConfigIvaRep".equals(name))
      return new VatOutputConfig(this, dataModel);
    if ("ConfigIvaSop".equals(name))
      return new VatInputConfig(this, dataModel);
    if ("ConfigPagos".equals(name))
      return new ModuleConfig(this, dataModel, "Pagos");
    if ("ConfigRemesas".equals(name))
      return new RemittanceConfig(this, dataModel);
    if ("ConfigTalonario".equals(name))
      return new ChequeBookConfig(this, dataModel);
    if ("CONTACTOS".equals(name))
      return new ContactsWindow(this, dataModel);
    if ("CUENTAS".equals(name))
      return new AccountsForm(this, dataModel);
    if ("DOMPAGOS".equals(name))
      return new DirectDebitList(this, dataModel);
    if ("FORCOBROSCARTA".equals(name))
      return new PaymentLetterFormatsWindow(this);
    if ("FORIVAREP".equals(name))
      return new VatOutputFormatsWindow(this);
    if ("FORMASPAGO".equals(name))
      return new PaymentMethodsWindow(this);
    if ("FORMASPAGOT".equals(name))
      return new PaymentTypeWindow(this);
    if ("FORRECIBOS".equals(name))
      return new ReceiptFormatsWindow(this, dataModel);
    if ("FORTALONARIO".equals(name))
      return new ChequeFormatsWindow(this);
    if ("FORTALONCARTA".equals(name))
      return new ChequeLetterFormatsWindow(this);
    // IMPUTACIONES has no class of its own. A generic CodeNameForm gets the title, the key as
    // table name and two numbers, the same arguments createSearchDialog passes to LookupDialog for
    // this key.
    if ("IMPUTACIONES".equals(name))
      return new CodeNameForm(this, "Imputaciones", name, -4, 30);
    if ("INVENCAB".equals(name))
      return new InventoryWindow(this, dataModel);
    if ("IVAREP".equals(name))
      return new VatBookPanel(this, dataModel);
    if ("IVASOP".equals(name))
      return new SupportedVatForm(this, dataModel);
    // One CatalogForm class serves both VAT series tables, told apart by key and title.
    if ("IVASREP".equals(name))
      return new CatalogForm(this, dataModel, name, "Series de IVA Repercutido");
    if ("IVASSOP".equals(name))
      return new CatalogForm(this, dataModel, name, "Series de IVA Soportado");
    if ("IVATIPOS".equals(name))
      return new TiposIvaFrame(this, dataModel);
    if ("LOGOTIPOS".equals(name))
      return new LogotiposFrame(this);
    if ("MEMBRETES".equals(name))
      return new MembretesFrame(this);
    if ("MONEDAS".equals(name))
      return new MonedasFrame(this);
    if ("PAGOS".equals(name))
      return new PagosFrame(this, dataModel);
    if ("PAGOSPREV".equals(name))
      return new ForecastListDialog(this, dataModel);
    if ("PARKEYSTORE".equals(name))
      return new CertificateDialog(this);
    if ("PROVEEDORES".equals(name))
      return new SupplierRecordForm(this, dataModel);
    if ("ACREEDORES".equals(name))
      return new CreditorList(this, dataModel);
    if ("BANCOS".equals(name))
      return new BankList(this, dataModel);
    if ("RECIBOS".equals(name))
      return new ReceiptsWindow(this, dataModel);
    if ("REPRESENTANTES".equals(name))
      return new RepresentantesWindow(this, dataModel);
    if ("REMESAS".equals(name))
      return new RemittancesWindow(this, dataModel);
    if ("TALONARIO".equals(name))
      return new ChequesWindow(this, dataModel);
    if ("TDIARIOS".equals(name))
      return new TiposDiariosWindow(this);
    // ClassificationTypeFrame serves all three type tables, each given the name of its party
    // table.
    if ("TIPOSACR".equals(name))
      return new ClassificationTypeFrame(this,"ACREEDORES", dataModel);
    if ("TIPOSCLI".equals(name))
      return new ClassificationTypeFrame(this,"CLIENTES", dataModel);
    if ("TIPOSPRO".equals(name))
      return new ClassificationTypeFrame(this,"PROVEEDORES", dataModel);
    if ("TIPOSRET".equals(name))
      return new WithholdingTypeForm(this, dataModel);
    return null;
  }

  @Override
  @SuppressWarnings("cast")
  protected ReportBase createReport(String name) {
    // Works the same way as createForm, but for report keys. Many keys are shared with createForm
    // yet give a report here: AMORTIZ gives AmortizationReport here and AmortizationList there.
    if ("AMORTIZ".equals(name))
      return new AmortizationReport(this, dataModel);
    if ("AmortizFichas".equals(name))
      return new AssetCardReport(this, dataModel);
    if ("AmortizPrevision".equals(name))
      return new AmortizForecastReport(this, dataModel);
    if ("AsientosPorNum".equals(name))
      return new EntriesByNumberReport(this, dataModel);
    if ("Balance".equals(name))
      return new OfficialBalancesReport(this, dataModel);
    // TrialBalanceReport is titled "Balance de Sumas y Saldos" and CheckBalanceReport "Balance de
    // Comprobación", so each key opens the report of its own name.
    if ("BalanceSumasYSaldos".equals(name))
      return new TrialBalanceReport(this, dataModel);
    if ("BalanceComprobacion".equals(name))
      return new CheckBalanceReport(this, dataModel);
    if ("COBROS".equals(name))
      return new CollectionsReport(this, dataModel);
    if ("CobrosPendientes".equals(name))
      return new PendingCollectionsListing(this, dataModel);
    if ("CobrosDesfase".equals(name))
      return new ArrearsReport(this, dataModel);
    if ("CompBalances".equals(name))
      return new BalanceReportType(this);
    if ("CONCONT".equals(name))
      return new AlphabeticListReport(this, "Conceptos Contables", name, 3, 20, 3);
    if ("CONTACTOS".equals(name))
      return new ContactsReport(this, dataModel, false);
    if ("CUENTAS".equals(name))
      return new AccountListReport(this, dataModel);
    if ("DefBalance".equals(name))
      return new BalanceDefinitionListReport(this);
    if ("Descuadres".equals(name))
      return new DiscrepancyReportType(this);
    if ("Diario".equals(name))
      return new JournalReport(this, dataModel);
    if ("DiarioMensual".equals(name))
      return new MonthlyJournalReport(this, dataModel);
    if ("ExtractoCuentas".equals(name))
      return new AccountExtractReport(this, dataModel);
    if ("FichasAcreedores".equals(name))
      return new CreditorsReport(this, dataModel);
    if ("FichasBancos".equals(name))
      return new BankAccountsReport(this, dataModel);
    if ("FichasClientes".equals(name))
      return new ClientEconomicsForm(this, dataModel);
    if ("FichasCuentas".equals(name))
      return new AccountSheetListing(this, dataModel);
    if ("FichasProveedores".equals(name))
      return new SupplierFichaListing(this, dataModel);
    if ("FichasRepresentantes".equals(name))
      return new RepresentanteFichaListing(this, dataModel);
    if ("CobrosCartas".equals(name))
      return new ReceivablesLetterReport(this, dataModel);
    if ("HistoricoImpagados".equals(name))
      return new UnpaidHistoryListing(this, dataModel);
    if ("SumasImputaciones".equals(name))
      return new ImputationTotalsReport(this, dataModel);
    if ("InventarioContable".equals(name))
      return new AccountingInventoryReport(this, dataModel);
    if ("InventarioComprobacion".equals(name))
      return new InventoryCheckReport(this, dataModel);
    if ("Iva303".equals(name))
      return new Vat303Report(this);
    if ("Iva390".equals(name))
      return new Vat390Report(this);
    if ("IvaConsumos".equals(name))
      return new ConsumptionReport(this, dataModel);
    if ("IvaDiferido".equals(name))
      return new DeferredVatReport(this, dataModel);
    // IVAREP and IVASOP share VatBookReport, told apart by key and by the word Repercutido or
    // Soportado.
    if ("IVAREP".equals(name))
      return new VatBookReport(this, dataModel, name, "Repercutido");
    if ("IvaRepFacturas".equals(name))
      return new VatPrintJob(this);
    if ("IvaRegistro".equals(name))
      return new VatRegisterReport(this, dataModel);
    if ("IVASOP".equals(name))
      return new VatBookReport(this, dataModel, name, "Soportado");
    if ("IvaSopProrratas".equals(name))
      return new ProrrataVatReport(this);
    if ("PAGOS".equals(name))
      return new PaymentsReport(this, dataModel);
    if ("PagosPendientes".equals(name))
      return new PendingPaymentsReport(this, dataModel);
    if ("PAGOSPREV".equals(name))
      return new PaymentForecastWindow(this, dataModel);
    if ("RECIBOS".equals(name))
      return new ReceiptPrintReport(this, dataModel);
    if ("REMESAS".equals(name))
      return new RemittanceReport(this, dataModel);
    if ("Retenciones".equals(name))
      return new WithholdingReport(this, dataModel);
    if ("SaldosCtasCobros".equals(name))
      return new InvoiceBalanceReport(this, dataModel);
    if ("SaldosCtasPagos".equals(name))
      return new PaymentBalanceReport(this, dataModel);
    if ("SaldosCuentas".equals(name))
      return new AccountBalanceReport(this, dataModel);
    if ("SeleccionApuntes".equals(name))
      return new EntrySelectionReport(this, dataModel);
    if ("TALONARIO".equals(name))
      return new CheckPrintReport(this, dataModel);
    if ("TalonarioCartas".equals(name))
      return new ChequeBookLetters(this, dataModel);
    return null;
  }

  @Override
  protected DbAction createProcess(String name) {
    // Each key that the menu builders add through addFactoryReportItem, addCopyMenu, addCopyItem
    // or addProcessItem has its case here; unknown keys give null.
    if ("AmortizRealizar".equals(name))
      return new RealizeAmortizationDialog(this);
    if ("AmortizDeshacer".equals(name))
      return new UndoAmortizationDialog(this);
    if ("AsientosBloquear".equals(name))
      return new LockEntriesDialog(this, dataModel);
    if ("Backup".equals(name))
      return new BackupTool(this, false);
    if ("CambioEjercicio".equals(name))
      return new CompanyYearChangeDialog(this);
    if ("CambioFechaMax".equals(name))
      return new MaxDateChangeDialog(this, dataModel);
    if ("CambioNivMov".equals(name))
      return new MovementLevelDialog(this, dataModel);
    if ("CierreEjercicio".equals(name))
      return new ClosingDialog(this, dataModel, "CERRAR_EJERCICIO");
    if ("CobrosAgrupar".equals(name))
      return new PendingGroupingDialog(this, dataModel);
    if ("CobrosAsignar".equals(name))
      return new CollectionAssignmentDialog(this, dataModel);
    if ("CobrosRealizar".equals(name))
      return new CollectionExecutionWindow(this, dataModel);
    if ("COBROSTAL".equals(name))
      return new ClientPaymentsDialog(this, dataModel);
    if ("CuentasmovCambiar".equals(name))
      return new AccountMovChange(this, dataModel);
    // The user data action is given a stored procedure call with three parameters as its
    // statement.
    if ("DatosUsuario".equals(name))
      return new UserDataAction(this, "CALL USER_ALTER (?,?,?)");
    if ("DomPagosDisco".equals(name))
      return new DirectDebitFile(this, dataModel);
    if ("ImportarAmortiz".equals(name))
      return new DbSession(this, dataModel);
    if ("ImportarAsientos".equals(name))
      return new EntriesImportWindow(this, dataModel);
    if ("ImportarCuentas".equals(name))
      return new AccountsImportWindow(this, dataModel);
    if ("ImportarInventario".equals(name))
      return new InventoryImportWindow(this, dataModel);
    if ("ImportarPersonal".equals(name))
      return new ContactImportWindow(this, dataModel);
    if ("ImportarIva".equals(name))
      return new VatRegisterImportWindow(this, dataModel);
    if ("Iva340".equals(name))
      return new Vat340Model(this, dataModel);
    if ("Iva347".equals(name))
      return new Vat347Model(this, dataModel);
    if ("Iva349".equals(name))
      return new Vat349Model(this, dataModel);
    if ("IvaBloquear".equals(name))
      return new VatLockDialog(this, dataModel);
    if ("PagosRealizar".equals(name))
      return new PaymentsDialog(this, dataModel);
    if ("RECIBOS".equals(name))
      return new ReceiptGenerationDialog(this, dataModel);
    if ("RemesasActRiesgos".equals(name))
      return new RiskUpdateDialog(this, dataModel);
    if ("RemesasDisco".equals(name))
      return new RemittanceDiskExport(this, dataModel);
    if ("RemesasRealizar".equals(name))
      return new RemesaDialog(this, dataModel);
    if ("RenumerarAsientos".equals(name))
      return new RenumberJournalWindow(this);
    if ("RenumerarIvaSop".equals(name))
      return new RenumberVatWindow(this, dataModel);
    if ("Restore".equals(name))
      return new RestoreBackupAction(this);
    if ("TalonarioCargar".equals(name))
      return new ChequeChargesWindow(this, dataModel);
    return null;
  }

  @Override
  protected LookupDialog createSearchDialog(String name) {
    // Most lookups come from static builder methods on the same classes that createForm uses for
    // that key: AMORTIP uses AmortizationPlan in both places. Keys such as AMORMET, BALANEPI,
    // CUENTASMOV, IvaSopDua, BancosRiesgos and ContactosPorTipo appear only here.
    if ("AMORMET".equals(name))
      return AmortizationPlan.buildMethodsTable(this);
    if ("AMORTIP".equals(name))
      return AmortizationPlan.buildTypesTable(this);
    if ("AMORTIZ".equals(name))
      return AmortizationList.buildTableDef(this, dataModel);
    if ("ASIENTOS".equals(name))
      return EntryFrame.createTableDefinition(this);
    if ("BALANCES".equals(name))
      return BalanceFrame.newBalancesTable(this);
    if ("BALANEPI".equals(name))
      return BalanceFrame.newEpigrafesTable(this);
    if ("BALEPISUM".equals(name))
      return BalanceFrame.newSumandosTable(this);
    if ("BancosRiesgos".equals(name))
      return BankList.buildDefinition(this, dataModel);
    if ("COBROS".equals(name))
      return CollectionsFrame.buildCollectionsTable(this, dataModel);
    if ("ContactosPorTipo".equals(name))
      return ContactFormWindow.createContactSearch(this, dataModel);
    if ("CONCONT".equals(name))
      return AccountConceptsFrame.buildAccountConceptsTable(this);
    if ("CONTACTOS".equals(name))
      return ContactsWindow.createContactsList(this, dataModel);
    if ("CUENTAS".equals(name))
      return AccountsForm.createAccountsTable(this, dataModel);
    if ("CUENTASMOV".equals(name))
      return AccountsForm.createMovementAccountsTable(this, dataModel);
    if ("DOMPAGOS".equals(name))
      return DirectDebitList.buildTable(this, dataModel);
    if ("FORCOBROSCARTA".equals(name))
      return PaymentLetterFormatsWindow.create(this);
    if ("FORIVAREP".equals(name))
      return VatOutputFormatsWindow.create(this);
    if ("FORMASPAGO".equals(name))
      return PaymentMethodsWindow.create(this);
    if ("FORMASPAGOT".equals(name))
      return PaymentTypeWindow.createDescriptor(this);
    if ("FORRECIBOS".equals(name))
      return ReceiptFormatsWindow.createDescriptor(this);
    if ("FORTALONARIO".equals(name))
      return ChequeFormatsWindow.createDescriptor(this);
    if ("FORTALONCARTA".equals(name))
      return ChequeLetterFormatsWindow.createDescriptor(this);
    // Built directly, with the same title, table and numbers as the IMPUTACIONES form in
    // createForm.
    if ("IMPUTACIONES".equals(name))
      return new LookupDialog(this, "Imputaciones", name, -4, 30);
    if ("INVENCAB".equals(name))
      return InventoryWindow.createInventoryLookup(this, dataModel);
    if ("IVATIPOS".equals(name))
      return TiposIvaFrame.buildTable(this);
    if ("IVAREP".equals(name))
      return VatBookPanel.createDefinition(this, dataModel);
    if ("IVASOP".equals(name))
      return SupportedVatForm.buildSupportedVatDefinition(this, dataModel);
    if ("IvaSopDua".equals(name))
      return SupportedVatForm.buildDuaVatDefinition(this, dataModel);
    if ("IVASREP".equals(name))
      return CatalogForm.buildCatalogDefinition(this, name, "Series de IVA Repercutido");
    if ("IVASSOP".equals(name))
      return CatalogForm.buildCatalogDefinition(this, name, "Series de IVA Soportado");
    if ("LOGOTIPOS".equals(name))
      return LogotiposFrame.buildTable(this);
    if ("MEMBRETES".equals(name))
      return MembretesFrame.buildTable(this);
    if ("MONEDAS".equals(name))
      return MonedasFrame.buildTable(this);
    if ("PAGOS".equals(name))
      return PagosFrame.buildTable(this, dataModel);
    if ("PAGOSPREV".equals(name))
      return ForecastListDialog.buildForecastQuery(this);
    if ("RECIBOS".equals(name))
      return ReceiptsWindow.createReceiptsList(this, dataModel);
    if ("REPRESENTANTES".equals(name))
      return RepresentantesWindow.buildQuery(this, dataModel);
    if ("REMESAS".equals(name))
      return RemittancesWindow.createRemittancesList(this, dataModel);
    if ("TALONARIO".equals(name))
      return ChequesWindow.buildQuery(this, dataModel);
    if ("TDIARIOS".equals(name))
      return TiposDiariosWindow.buildQuery(this);
    if ("TIPOSACR".equals(name))
      return ClassificationTypeFrame.createForm(this, "ACREEDORES", dataModel);
    if ("TIPOSCLI".equals(name))
      return ClassificationTypeFrame.createForm(this, "CLIENTES", dataModel);
    if ("TIPOSPRO".equals(name))
      return ClassificationTypeFrame.createForm(this, "PROVEEDORES", dataModel);
    if ("TIPOSRET".equals(name))
      return WithholdingTypeForm.createForm(this);
    // The foreign keys that name a party table read its own columns through getKey(), so these
    // lookups have the party table first; the names come from its CONTACTOS row.
    if ("CLIENTES".equals(name))
      return createPartySearch(this, dataModel, name, "Clientes");
    if ("PROVEEDORES".equals(name))
      return createPartySearch(this, dataModel, name, "Proveedores");
    if ("ACREEDORES".equals(name))
      return createPartySearch(this, dataModel, name, "Acreedores");
    if ("BANCOS".equals(name))
      return createPartySearch(this, dataModel, name, "Bancos");
    // Unknown keys give null, as in the other factories.
    return null;
  }

  /**
   * Search over one party table keyed like ContactSearchWindow: TIPO fixed by the criteria, then
   * CODIGO.
   */
  static LookupDialog createPartySearch(Application app, AccountingParams model, String table,
      String title) {
    // The table is keyed on TIPO and then CODIGO. The CODIGO column takes model.getSummaryLevel(),
    // so the lookup reads the data model when it is built.
    LookupDialog r = new LookupDialog(app, title, table, "TIPO,CODIGO", 1);
    r.addColumn("CODIGO", " Código ", model.getSummaryLevel(), "TIPO,CODIGO");
    // Joins CONTACTOS under the alias X on TIPO and CODIGO. The three columns that follow read
    // NOMBREF, NOMBREC and DNICIF through that alias, with 30, 30 and 10 passed alongside them.
    r.addRelatedColumn("TIPO,CODIGO", "TIPO,CODIGO", "CONTACTOS X");
    r.addLookupNumericColumn("X.NOMBREF", "Nombre Fiscal", 30);
    r.addLookupNumericColumn("X.NOMBREC", "Nombre Comercial", 30);
    r.addLookupNumericColumn("X.DNICIF", "NIF", 10);
    return r;
  }

  /**
   * Keeps the plain title so openConnection can rebuild the window title after each company
   * change.
   */
  private   String appTitle;
  /**
   * Package-private, unlike appTitle, and passed to obtainConnection on every attempt in
   * openConnection.
   */
  String dbAlias;

  /**
   * Null until refreshData runs. Until then buildMenus stops after the Principal menu, and
   * getSubtitle, getOptions and the create factories use whatever it holds.
   */
  protected AccountingParams dataModel;

  /**
   * The selected fiscal year row. openConnection reads ANYO, NOMBRE and EBUSQUEDA from it, and it
   * keeps the previous row when the company dialog is cancelled.
   */
  protected Row fiscalYear;

  /**
   * Cache for getOptions; it stays null while the data model has no keystore.
   */
  CertificateHolder certificateHolder;
}
