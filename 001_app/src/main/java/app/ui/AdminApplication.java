/*
 * Swing administration front end. The constructor connects to the given host with the given
 * procedure while a wait overlay is shown. If no connection results, it closes the window;
 * otherwise it builds the menus and shows the window. Each connection is passed to the base class
 * and then to the updater from createUpdater, and a reconnect follows if the connection is closed
 * afterwards. Menu items are registered by node id, and createForm, createReport, createProcess
 * and createSearchDialog map those ids to windows, reports, actions and lookups, returning null
 * for any other id.
 */
package app.ui;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JMenu;

/**
 * Administration application: only DBA or ADMIN logins connect, and menus depend on driver
 * readiness, AccountingParams and the user name.
 */
public class AdminApplication extends Application {
  /**
   * Procedure names handed by createProcess to CreateCompanyDialog and NewFiscalYearDialog.
   */
  private String createCompanyProcedure;
  private String createYearProcedure;

  public static void main(String[] args) {
    String serverName;
    // Only exactly one argument is taken as the server name; zero or several arguments leave it
    // null, which is passed as is to setHost.
    if (args.length == 1)
      serverName = args[0];
    else
      serverName = null;

    // The arguments are, in order, the procedure for obtainConnection, the window title, and the
    // names of the company and fiscal year creation procedures.
    new AdminApplication(serverName, "CONT", "Admin. Contabilidad",
        "CREAR_EMPRESA", "CREAR_EJERCICIO");
  }

  public AdminApplication(String serverName, String procedure, String title,
      String createCompanyProcedure, String createYearProcedure) {
    super(AppInfo.identity(title));
    // The security policy is installed before any connection attempt is made.
    setPermissionChecker(createHelpIndex());
    this.createCompanyProcedure = createCompanyProcedure;
    this.createYearProcedure = createYearProcedure;

    // The overlay stays up while the connection is made and is released in the finally block,
    // whether connecting succeeds or fails.
    WaitOverlay lock = new WaitOverlay(this);
    lock.reveal();
    try {
      setHost(serverName);
      setConnection(obtainConnection(procedure));
    } catch (Throwable failure) {
      printError(failure);
      if (getConnection() == null) {
        forceClose();
        return;
      }
    } finally {
      lock.release();
    }
    // Menus are built after connecting because several entries depend on driver readiness and on
    // the logged-in user.
    buildMenus();
    showLater();
  }

  @Override
  public void setConnection(Connection connection) throws SQLException {
    super.setConnection(connection);
    // The updater runs on each connection right after the base class receives it.
    createUpdater().runUpdate(connection);

    // If updating left the connection closed, reconnect is invoked instead of continuing with the
    // closed connection.
    if (connection.isClosed())
      reconnect();
  }

  @Override
  public Connection connect(String host, String login, String password)
      throws SQLException {
    // The comparison is exact and case-sensitive, and a null login is rejected too. On rejection
    // the base connect is never called, so no connection attempt is made.
    if ("DBA".equals(login) || "ADMIN".equals(login))
      return super.connect(host, login, password);
    else
      throw new SQLException("Acceso denegado.");
  }

  @Override
  protected LoginDialog createLoginDialog() {
    LoginDialog login = super.createLoginDialog();
    // Prefills DBA when the dialog has no code and ADMIN otherwise; connect accepts both names.
    login.setUser(login.getCode() == null ? "DBA" : "ADMIN");
    return login;
  }

  /**
   * Overridable factories; createUpdater's migrator runs on every connection, and
   * createDataUpdater's is used by UpdateAll.
   */
  protected SecurityPolicy createHelpIndex() {
    return new DefaultSecurityPolicy();
  }

  protected ReportSettings createPermissionsBuilder() {
    // Permissions are granted on the accounting program's menu, whose codes fill table MENUS.
    return new MainMenu();
  }

  protected DatabaseVersionUpdater createUpdater() {
    return new UpgradeDatabase708(this);
  }

  protected DatabaseVersionUpdater createDataUpdater() {
    return new UpgradeRegistry(this);
  }

  protected void buildMenus() {
    // Clearing first makes repeated calls rebuild the bar instead of appending to it.
    clearMenuBar();

    // menú Principal
    JMenu menuMain = addMenu("Principal");
    // The Backup and Restore ids are resolved by createProcess.
    addCopyMenu(menuMain, "Backup", "Restore");
    if (isDriverReady()) {
      addProcessItem(menuMain, "DatosUsuario", "Datos Usuario",
          Icons.configureIcon);
    }
    addPreferencesItem(menuMain);
    menuMain.addSeparator();
    addExitItem(menuMain);

    // menú Mantenimiento
    JMenu menuSoporte = addMenu("Mantenimiento");
    // Both ids resolve in createProcess to dialogs that receive the procedure names given to the
    // constructor.
    addCopyItem(menuSoporte, "CrearEmpresa", "Crear Empresa");
    addCopyItem(menuSoporte, "CrearEjercicio", "Crear Ejercicio");
    menuSoporte.addSeparator();
    // SYSUSERS and BDDATOS appear only when the driver is ready; MENPERMISOS, EMPRESAS and
    // GEMPRESAS are always added.
    if (isDriverReady())
      addItemWithIcon(menuSoporte, "SYSUSERS", "Usuarios");
    addItemWithIcon(menuSoporte, "MENPERMISOS", "Permisos Menús");
    if (isDriverReady()) {
      addItemWithIcon(menuSoporte, "BDDATOS", "Bases de Datos");
      menuSoporte.addSeparator();
    }
    addItemWithIcon(menuSoporte, "EMPRESAS", "Empresas");
    addItemWithIcon(menuSoporte, "GEMPRESAS", "Grupos Empresas");

    // menú Contabilidad
    if (AccountingParams.isEnabled())
      buildAccountingMenu();

    // menú Utilidades
    if ("DBA".equals(getCredentials().getUser())) {
      // Only a DBA login gets this menu, with full backup, bulk database update and import.
      JMenu menuUtils = addMenu("Utilidades");
      addDocumentsItem(menuUtils);
    }

    addHelpMenu();
  }

  protected void addHelpMenu() {
    // menú Ayuda
    JMenu menuAyuda = addMenu("Ayuda");
    addHelpItem(menuAyuda, "Manual", "administracion");
    addAboutItem(menuAyuda, new AppInfo());
  }

  /**
   * Called by buildMenus only when AccountingParams is enabled. Its ids resolve in createForm and
   * createReport, and CUENTAS is also a lookup id in createSearchDialog.
   */
  protected void buildAccountingMenu() {
    // menú Contabilidad
    JMenu menuContab = addMenu("Contabilidad");

    // submenú Cuentas
    JMenu subMenu = addSubMenu(menuContab, "Cuentas");
    addItemWithIcon(subMenu, "AdminCuentas", "Mantenimiento");
    addReportItem(subMenu, "CUENTAS", "Listado");

    // submenú Balances
    subMenu = addSubMenu(menuContab, "Balances");
    addItemWithIcon(subMenu, "BALANCES", "Mantenimiento");
    addItemWithIcon(subMenu, "BALEPICU", "Cuentas Epígrafes");
    addItemWithIcon(subMenu, "BALEPISUM", "Sumandos Epígrafes");
    subMenu.addSeparator();
    addReportItem(subMenu, "DefBalance", "Listado Definición");

    menuContab.addSeparator();
    // A checked item whose id opens InventoryParamWindow through createForm.
    addCheckedMenuItem(menuContab, "ConfigInven", "Inventario",
        Icons.configureIcon);
  }

  /**
   * These ids resolve in createProcess. UpdateAll receives the updater from createDataUpdater, not
   * the one that runs on each connection.
   */
  protected void addDocumentsItem(JMenu menu) {
    addCopyItem(menu, "BackupAll", "Copia de Seguridad de Todo");
    addCopyItem(menu, "UpdateAll", "Actualización Bases de Datos");
    addCopyItem(menu, "ImportarBD", "Importar Base de Datos");
  }

  @Override
  protected FormWindow createForm(String nodeId) {
    // Ids are matched exactly and unknown ids fall through to null. MENPERMISOS receives the menu
    // from createPermissionsBuilder, so overriding that factory changes the menu whose permissions
    // are edited.
    if ("AdminCuentas".equals(nodeId))
      return new AccountsFrame(this);
    else if ("BALANCES".equals(nodeId))
      return new BalanceFrame(this);
    else if ("BALEPICU".equals(nodeId))
      return new BalanceCuentasFrame(this);
    else if ("BALEPISUM".equals(nodeId))
      return new EpigrafeSumandosFrame(this);
    else if ("BDDATOS".equals(nodeId))
      return new DatabaseListFrame(this);
    else if ("ConfigInven".equals(nodeId))
      return new InventoryParamWindow(this);
    else if ("EMPRESAS".equals(nodeId))
      return new CompaniesForm(this);
    else if ("GEMPRESAS".equals(nodeId))
      return new GruposEmpresasFrame(this);
    else if ("MENPERMISOS".equals(nodeId))
      return new PermissionsWindow(this, createPermissionsBuilder());
    else if ("SYSUSERS".equals(nodeId))
      return new UsersWindow(this);
    return null;
  }

  @Override
  protected ReportBase createReport(String nodeId) {
    if ("CUENTAS".equals(nodeId))
      return new AccountListReport(this);
    else if ("DefBalance".equals(nodeId))
      return new BalanceDefinitionListReport(this);
    return null;
  }

  @Override
  protected DbAction createProcess(String nodeId) {
    // CrearEmpresa and CrearEjercicio read AccountingParams when the id is resolved, not when the
    // menus were built.
    if ("Backup".equals(nodeId))
      return new BackupTool(this, false);
    else if ("BackupAll".equals(nodeId))
      return new FullBackupWindow(this);
    else if ("CrearEjercicio".equals(nodeId))
      return new NewFiscalYearDialog(this, AccountingParams.isEnabled(),
          createYearProcedure);
    else if ("CrearEmpresa".equals(nodeId))
      return new CreateCompanyDialog(this, AccountingParams.isEnabled(),
          createCompanyProcedure);
    else if ("DatosUsuario".equals(nodeId))
      return new UserDataAction(this, "CALL USER_ALTER (?,?,?)");
    else if ("ImportarBD".equals(nodeId))
      return new ImportDatabaseDialog(this, "/apl/cont/prog/secuencia.txt");
    else if ("Restore".equals(nodeId))
      return new RestoreBackupAction(this);
    else if ("UpdateAll".equals(nodeId))
      return new DatabaseUpdateDialog(this, createDataUpdater());
    return null;
  }

  @Override
  protected LookupDialog createSearchDialog(String nodeId) {
    // For most ids, the lookup comes from a static builder on the same class that createForm opens
    // for that id, such as BalanceFrame for BALANCES.
    if ("BDDATOS".equals(nodeId))
      return DatabaseListFrame.createDatabaseQuery(this);
    else if ("EMPRESAS".equals(nodeId))
      return CompaniesForm.createCompaniesTable(this);
    else if ("GEMPRESAS".equals(nodeId))
      return GruposEmpresasFrame.buildTable(this);
    else if ("BALANCES".equals(nodeId))
      return BalanceFrame.newBalancesTable(this);
    else if ("BALANEPI".equals(nodeId))
      return BalanceFrame.newEpigrafesTable(this);
    else if ("BALEPISUM".equals(nodeId))
      return BalanceFrame.newSumandosTable(this);
    else if ("CUENTAS".equals(nodeId))
      return AccountsFrame.buildAccountsTable(this);
    else if ("MENPERMISOS".equals(nodeId))
      return PermissionsWindow.createItem(this);
    else if ("SYSUSERS".equals(nodeId))
      return UsersWindow.createUsersTable(this);
    return null;
  }
}
