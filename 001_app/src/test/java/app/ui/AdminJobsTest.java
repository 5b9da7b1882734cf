package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;

/**
 * The administration program started as `Cont admin` does, on the demo's CONT: J179 its login,
 * J192 company groups, J194 the master chart listing, J200 the backup of every database.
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
    admin.getConnection().close();
    FormTestApp.close(app);
  }

  static String rows(String sql) throws Exception {
    ResultSet rs = admin.getConnection().createStatement().executeQuery(sql);
    String s = "";
    while (rs.next()) for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) s += String.valueOf(rs.getObject(i)).trim() + " ";
    return s;
  }

  @Test
  void j179OnlyDbaOrAdminLogIn() throws Exception {
    assertTrue(admin.getConnection().getMetaData().getURL().endsWith("/CONT"), admin.getConnection().getMetaData().getURL());
    assertEquals("DBA", admin.getCredentials().getUser());
    SQLException e = assertThrows(SQLException.class, () -> admin.connect("CONT", "PEPE", "SQL"));
    assertEquals("Acceso denegado.", e.getMessage());
    admin.connect("CONT", "DBA", "SQL").close();
  }

  @Test
  void j192GroupTakesACompanyOnlyOnce() throws Exception {
    GruposEmpresasFrame[] w = new GruposEmpresasFrame[1];
    FormTestApp.onEdt(() -> { w[0] = (GruposEmpresasFrame) admin.getForm("GEMPRESAS"); w[0].query(null); });
    for (int i = 0; i < 50 && !java.util.Arrays.asList(admin.getToolBar().save.getActionListeners())
        .contains(w[0].grupos.getSaveListener()); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    Row r = w[0].grupos.getRecord();
    PaymentMethodFormTest.type(r, "CODIGO", 7);
    PaymentMethodFormTest.type(r, "NOMBRE", "Grupo Norte");
    PaymentMethodFormTest.click(admin.getToolBar().save);
    assertEquals("7 Grupo Norte ", rows("SELECT CODIGO,NOMBRE FROM GEMPRESAS"), FormTestApp.dialogs());
    Row c = w[0].empresas.getRecord();
    c.setValueByName("GRUPO", 7);
    c.setValueByName("CODIGO", 1);
    w[0].empresas.insert();
    assertEquals("7 ", rows("SELECT GRUPO FROM EMPRESAS WHERE CODIGO=1"));
    c.setValueByName("GRUPO", 8);
    SQLException e = assertThrows(SQLException.class, w[0].empresas::insert);
    assertEquals("La empresa 1 ya está asignada a otro grupo.", e.getMessage());
  }

  @Test
  void j194MasterChartListsTheRange() throws Exception {
    AccountListReport[] r = new AccountListReport[1];
    FormTestApp.onEdt(() -> r[0] = (AccountListReport) admin.createReport("CUENTAS"));
    Row p = AccountingReportsTest.row("NIVEL", 3, "DESDE", "570", "HASTA", "572", "ALFABETICO", false, "GRUPOPAG", false);
    PageSource source = r[0].createPage(AccountingReportsTest.A4, admin.getConnection(), p);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(b);
    for (Frame2 f; (f = source.pageAt(source.getIndex())) != null; source.setIndex(source.getIndex() + 1))
      f.writeExternal(o);
    o.flush();
    String t = new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    assertTrue(t.contains("570") && t.contains("572") && !t.contains("700"), t);
  }

  @Test
  void j200BackupAllCopiesContAndEveryCompany() throws Exception {
    File dir = new File("backupall").getAbsoluteFile();
    dir.mkdirs();
    // The backup's checkpoint waits for open transactions to end.
    admin.getConnection().commit();
    app.getConnection().commit();
    FormTestApp.onEdt(() -> new CompanyBackup((FullBackupWindow) admin.createProcess("BackupAll"), dir));
    File company = new File(dir, "CONT_" + DemoCompany.YEAR + "_1.bd4");
    for (int i = 0; i < 50 && company.length() == 0; i++) Thread.sleep(200);
    Thread.sleep(500);
    assertTrue(new File(dir, "CONT.bd4").length() > 0 && company.length() > 0, FormTestApp.dialogs());
    DemoCompany.deleteTree(dir);
  }
}
