/*
 * Runs the administration application against the demo's CONT database alongside the shared
 * company app. Setup closes the demo's own CONT connection before building AdminApplication on the
 * event thread. Teardown closes the admin connection first and then the app. The form tests open a
 * form through open, type into its record and click the admin toolbar, then read the tables back
 * through rows, where each value is followed by one space. The tests share one CONT, so some of
 * them remove what they add while others leave rows behind, such as permission 5, user LUIS and
 * group 7.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static app.ui.PaymentMethodFormTest.click;
import static app.ui.PaymentMethodFormTest.type;

import java.io.File;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The administration program started as `Cont admin` does, on the demo's CONT: its login,
 * preferences, menu permissions, the database registry's accesses, companies,
 * company groups, the master chart listing, the backup of every database.
 */
class AdminJobsTest {
  static FormTestApp app;
  static AdminApplication admin;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    // As at the program's start, nothing else holds CONT while its version is checked.
    DemoCompany.cont.close();
    DemoCompany.cont = null;
    FormTestApp.onEdt(() -> admin = new AdminApplication(null, "CONT", "Admin. Contabilidad", "CREAR_EMPRESA",
        "CREAR_EJERCICIO"));
  }

  @AfterAll
  static void closeCompany() throws Exception {
    // The admin connection is closed before the app that shares the CONT database.
    admin.getConnection().close();
    FormTestApp.close(app);
  }

  /**
   * Values come back space-joined, one trailing space each: "5 FRM_ASIENTOS 5 FRM_CUENTAS ".
   */
  static String rows(String sql) throws Exception { return PartyCardsTest.rows(admin.getConnection(), sql); }

  /** Opens a form from the admin menu and waits for the toolbar to follow it. */
  static FormWindow open(String name) throws Exception {
    FormWindow[] w = new FormWindow[1];
    // The form is fetched and queried in one event-thread step.
    FormTestApp.onEdt(() -> { w[0] = admin.getForm(name); w[0].query(null); });
    // Polls up to 50 × 100 ms until the save button holds the form's save listener. A click before
    // that would go to whichever listener the button still had.
    for (int i = 0; i < 50 && !java.util.Arrays.asList(admin.getToolBar().save.getActionListeners())
        .contains(w[0].getCurrentTable().getSaveListener()); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    return w[0];
  }

  @Test
  void permissionKeepsItsCheckedMenuEntries() throws Exception {
    PermissionsWindow w = (PermissionsWindow) open("MENPERMISOS");
    Row r = w.getCurrentTable().getRecord();
    type(r, "CODIGO", 5);
    type(r, "NOMBRE", "Solo asientos");
    // A new permission starts with the whole menu ticked; all but two entries are unticked.
    w.menuPanel.checkedItems.retainAll(java.util.Arrays.asList("FRM_ASIENTOS", "FRM_CUENTAS"));
    click(admin.getToolBar().save);
    // Only the two ticked entries are stored, each with permission 5.
    assertEquals("5 FRM_ASIENTOS 5 FRM_CUENTAS ", rows("SELECT MENPERMISO,MENU FROM MENLINEAS ORDER BY MENPERMISO,MENU"));
  }

  @Test
  void companyIsSavedAndDeletedUnlessItHasYears() throws Exception {
    CompaniesForm w = (CompaniesForm) open("EMPRESAS");
    Row r = w.dataPanel.getRecord();
    type(r, "CODIGO", 9);
    type(r, "NOMBRE", "Novena SL");
    type(r, "POBLACION", "Madrid");
    click(admin.getToolBar().save);
    assertEquals("9 Novena SL Madrid ", rows("SELECT CODIGO,NOMBRE,POBLACION FROM EMPRESAS WHERE NOMBRE='Novena SL'"),
        FormTestApp.dialogs());
    // The save handed the view to the years grid; the company's fields take it back, as a click does.
    type(r, "CODIGO", 9);
    FormTestApp.onEdt(() -> w.setCurrentTable(w.dataPanel));
    click(admin.getToolBar().delete);
    assertEquals("", rows("SELECT CODIGO FROM EMPRESAS WHERE CODIGO=9"), FormTestApp.dialogs());
    // The demo company has its year in the registry, so it stays.
    type(r, "CODIGO", 1);
    FormTestApp.onEdt(() -> w.setCurrentTable(w.dataPanel));
    FormTestApp.dialogs();
    click(admin.getToolBar().delete);
    String shown = "";
    // Gathers dialog text across polls of 100 ms each, up to 30 of them, until the refusal that
    // names BDDATOS has appeared.
    for (int i = 0; i < 30 && !shown.contains("BDDATOS"); i++, Thread.sleep(100)) shown += FormTestApp.dialogs();
    assertTrue(shown.contains("Está utilizándose en DBA.BDDATOS"), shown);
    assertEquals("1 ", rows("SELECT CODIGO FROM EMPRESAS WHERE CODIGO=1"));
  }

  @Test
  void accessIsGivenFromTheDatabaseRegistry() throws Exception {
    // LUIS has to exist before the accesses grid can take him.
    admin.getConnection().createStatement().executeQuery(
        "CALL USER_ADMIN ('CREATE','LUIS','Luis',NULL,'CLAVE',TRUE,NULL,FALSE,FALSE)").close();
    admin.getConnection().commit();
    DatabaseListFrame w = (DatabaseListFrame) open("BDDATOS");
    // Company 1 and the demo year pick the registry row that the access hangs from.
    type(w.listPanel.getRecord(), "EMPRESA", 1);
    type(w.listPanel.getRecord(), "ANYO", DemoCompany.YEAR);
    click(admin.getToolBar().save);
    FormTestApp.onEdt(() -> w.formPanel.activate());
    type(w.formPanel.getRecord(), "USUARIO", "LUIS");
    click(admin.getToolBar().save);
    assertEquals("LUIS ", rows("SELECT USUARIO FROM ACCESOS WHERE EMPRESA=1 AND ANYO=" + DemoCompany.YEAR + " AND USUARIO='LUIS'"),
        FormTestApp.dialogs());
  }

  @Test
  void onlyDbaOrAdminLogIn() throws Exception {
    assertTrue(admin.getConnection().getMetaData().getURL().endsWith("/CONT"));
    assertEquals("DBA", admin.getCredentials().getUser());
    // An unknown user is refused with this message, while DBA gets a connection.
    SQLException e = assertThrows(SQLException.class, () -> admin.connect("CONT", "PEPE", "SQL"));
    assertEquals("Acceso denegado.", e.getMessage());
    admin.connect("CONT", "DBA", "SQL").close();
  }

  @Test
  void groupTakesACompanyOnlyOnce() throws Exception {
    GruposEmpresasFrame[] w = {(GruposEmpresasFrame) open("GEMPRESAS")};
    Row r = w[0].grupos.getRecord();
    type(r, "CODIGO", 7);
    type(r, "NOMBRE", "Grupo Norte");
    click(admin.getToolBar().save);
    assertEquals("7 Grupo Norte ", rows("SELECT CODIGO,NOMBRE FROM GEMPRESAS"), FormTestApp.dialogs());
    Row c = w[0].empresas.getRecord();
    // The company is inserted straight through the companies panel, which gives company 1 the
    // GRUPO 7.
    c.setValueByName("GRUPO", 7);
    c.setValueByName("CODIGO", 1);
    w[0].empresas.insert();
    assertEquals("7 ", rows("SELECT GRUPO FROM EMPRESAS WHERE CODIGO=1"));
    // Moving the same company to group 8 is refused.
    c.setValueByName("GRUPO", 8);
    SQLException e = assertThrows(SQLException.class, w[0].empresas::insert);
    assertEquals("La empresa 1 ya está asignada a otro grupo.", e.getMessage());
  }

  @Test
  void twoCompaniesJoinAGroupThroughItsForm() throws Exception {
    // Companies 3 and 4 are committed so the group form can take them.
    java.sql.PreparedStatement ps = admin.getConnection().prepareStatement("INSERT INTO EMPRESAS (CODIGO,NOMBRE,CODPAIS) VALUES (?,?,'ES')");
    for (int code = 3; code <= 4; code++) { ps.setInt(1, code); ps.setString(2, "E" + code); ps.executeUpdate(); }
    admin.getConnection().commit();
    GruposEmpresasFrame w = (GruposEmpresasFrame) open("GEMPRESAS");
    type(w.grupos.getRecord(), "CODIGO", 6);
    type(w.grupos.getRecord(), "NOMBRE", "Grupo Sur");
    click(admin.getToolBar().save);
    for (int code = 3; code <= 4; code++) {
      // One save per company hangs it from the current group 6.
      type(w.empresas.getRecord(), "CODIGO", code);
      click(admin.getToolBar().save);
    }
    assertEquals("3 4 ", rows("SELECT CODIGO FROM EMPRESAS WHERE GRUPO=6"), FormTestApp.dialogs());
    // Its companies and group go, so the tests that list every company or group see their own alone.
    for (String sql : new String[] {"DELETE FROM EMPRESAS WHERE GRUPO=?", "DELETE FROM GEMPRESAS WHERE CODIGO=?"}) {
      ps = admin.getConnection().prepareStatement(sql);
      ps.setInt(1, 6);
      ps.executeUpdate();
    }
    admin.getConnection().commit();
  }

  @Test
  void masterChartListsTheRange() throws Exception {
    AccountListReport[] r = new AccountListReport[1];
    FormTestApp.onEdt(() -> r[0] = (AccountListReport) admin.createReport("CUENTAS"));
    // At level 3 the range 570 to 572 has to leave 700 out.
    Row p = AccountingReportsTest.row("NIVEL", 3, "DESDE", "570", "HASTA", "572", "ALFABETICO", false, "GRUPOPAG", false);
    String t = PartyCardsTest.text(r[0].createPage(AccountingReportsTest.A4, admin.getConnection(), p));
    assertTrue(t.contains("570") && t.contains("572") && !t.contains("700"), t);
  }

  @Test
  void backupAllCopiesContAndEveryCompany() throws Exception {
    // The folder is absolute, so the backup writes to the same place the asserts read.
    File dir = new File("backupall").getAbsoluteFile();
    dir.mkdirs();
    // The backup's checkpoint waits for open transactions to end.
    admin.getConnection().commit();
    app.getConnection().commit();
    FormTestApp.await(() -> new CompanyBackup((FullBackupWindow) admin.createProcess("BackupAll"), dir));
    // Each company file is named CONT_, the year, _ and the company number.
    File company = new File(dir, "CONT_" + DemoCompany.YEAR + "_1.bd4");
    assertTrue(company.length() > 0, FormTestApp.dialogs());
    // The copy of CONT opens (restored on first use) with the company registry.
    File copy = new File("T16BK.bd4");
    // The copy gets its own name so it opens as a separate database beside CONT.
    java.nio.file.Files.copy(new File(dir, "CONT.bd4").toPath(), copy.toPath());
    java.sql.Connection c = db.jdbc.ConnectionFactory.connect("jdbc:bd4://T16BK", "DBA", "SQL");
    assertEquals("1 Nombre de su Empresa ", PartyCardsTest.rows(c, "SELECT CODIGO,NOMBRE FROM EMPRESAS"));
    c.close();
    // Removes the backup folder, the copied file and the T16BK tree that was opened from it.
    for (File f : new File[] {dir, copy, new File("T16BK")}) DemoCompany.deleteTree(f);
  }

  @Test
  void acceptedFunctionKeyIsStoredAndAnOutOfRangeOneRefused() throws Exception {
    java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node("bd4").node("preferences");
    // The stored key is kept, with 9 when none is stored, so the finally block can put it back.
    int old = p.getInt("fGuardar", 9);
    // The dialog is shown with invokeLater, and the loop finds it among the showing windows,
    // polling up to 50 × 100 ms.
    java.awt.EventQueue.invokeLater(() -> new PreferencesDialog(admin).showCentered());
    PreferencesDialog[] d = new PreferencesDialog[1];
    for (int i = 0; i < 50 && d[0] == null; i++, Thread.sleep(100))
      for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof PreferencesDialog && w.isShowing()) d[0] = (PreferencesDialog) w;
    try {
      FormTestApp.onEdt(() -> { d[0].saveField.set(12); new PreferencesAcceptListener(d[0]).actionPerformed(null); });
      // A key of 12 is refused, so the dialog stays open.
      assertTrue(d[0].isShowing());
      FormTestApp.onEdt(() -> { d[0].saveField.set(7); new PreferencesAcceptListener(d[0]).actionPerformed(null); });
      // The stored value is polled until it reads 7.
      for (int i = 0; i < 50 && p.getInt("fGuardar", 0) != 7; i++) Thread.sleep(100);
      assertEquals(7, p.getInt("fGuardar", 0));
    } finally {
      // Writes the earlier key back and flushes it, so the test leaves the user preferences as it
      // found them.
      p.putInt("fGuardar", old);
      p.flush();
    }
  }
}
