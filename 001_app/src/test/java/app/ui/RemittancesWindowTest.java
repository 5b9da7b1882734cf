package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XArray;
import lib.util.XDate;

/**
 * A remittance of two giro collections of client 1 (100.00 and 50.50)
 * made by REMESAS_REALIZAR: the maintenance window refuses an unknown number typed over the
 * loaded remittance (before, saving inserted a copy of it); the first effect returned unpaid by
 * REMESAS_EF_IMPREC is what the unpaid history's page source lists; the remittance letter and
 * the bank file refuse what they cannot write (a client without a default account), and the
 * file then holds the client's account and the effects.
 */
class RemittancesWindowTest {
  static FormTestApp app;
  static Integer remesa;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    exec("INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (2,'Giro',1,FALSE)");
    XArray codes = new XArray(2);
    for (int c = 1; c <= 2; c++) {
      exec("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,"
          + "IMPAGASTO,RECIBIDO) VALUES (?,1,?,?,?,2,?,1,'0',FALSE,FALSE)", c, "F-" + c, date(301), date(331),
          new BigDecimal(c == 1 ? "100.00" : "50.50"));
      codes.add(Integer.valueOf(c));
    }
    ResultSet rs = call("CALL REMESAS_REALIZAR (?,?,?,?,?,?)", date(310), "C", date(331), 1, Boolean.FALSE, codes);
    rs.next();
    remesa = Integer.valueOf(rs.getObject(1).toString());
    app.getConnection().commit();
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void unknownNumberOverALoadedRemittanceIsRefused() throws Exception {
    FormWindow w = app.openForm("REMESAS");
    Row r = w.getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, "CODIGO", remesa);
    assertEquals(1, ((Number) r.getValueByName("BANCO")).intValue());
    FormTestApp.dialogs();
    PaymentMethodFormTest.type(r, "CODIGO", remesa + 7);
    // Enter on the number, as typing it ends.
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("CODIGO")).runValidators(true));
    Thread.sleep(500);
    String d = FormTestApp.dialogs();
    assertTrue(d.contains("No se ha encontrado el registro."), d);
    assertFalse(app.getToolBar().save.isEnabled());
    assertEquals(1, ((Number) first("SELECT COUNT FROM REMESAS")).intValue());
    FormTestApp.onEdt(() -> w.dispose());
  }

  @Test
  void guardarOnTheLoadedRemittanceHandsTheViewToItsEffects() throws Exception {
    RemittancesWindow w = (RemittancesWindow) app.openForm("REMESAS");
    PaymentMethodFormTest.type(w.receiptsPanel.getRecord(), "CODIGO", remesa);
    // Enter on the number clicks Guardar; the unchanged remittance only hands on the view.
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals(w.effectsPanel, w.getCurrentTable());
    assertTrue(w.effectsPanel.getTable().hasRows());
    FormTestApp.onEdt(() -> { w.showFirstTable(); w.dispose(); });
  }

  /**
   * Once an effect is marked paid, its menu offers to take it back to 'Al Cobro'; after it the
   * header shows the totals stored.
   */
  @Test
  void effectMenuFollowsTheSituationAfterAnAction() throws Exception {
    RemittancesWindow w = (RemittancesWindow) app.openForm("REMESAS");
    PaymentMethodFormTest.type(w.receiptsPanel.getRecord(), "CODIGO", remesa);
    PaymentMethodFormTest.click(app.getToolBar().save);
    RemittanceEffectsEditor e = w.effectsPanel;
    // The second effect (still at the bank) is picked in the grid.
    Row key = new Row("REMESA", "CLIENTE", "FECHAVEN", "COBRO");
    key.setValueByName("REMESA", remesa);
    key.setValueByName("CLIENTE", 1);
    key.setValueByName("FECHAVEN", date(331));
    key.setValueByName("COBRO", 2);
    FormTestApp.onEdt(() -> { e.getTable().reloadAt(key); e.applyParams(e.getTable().copyCurrentRow()); });
    Object code = e.collectionCode.get();
    // 'Pagado' picked in the menu: the action, the refresh the menu does after it.
    FormTestApp.onEdt(() -> { new UpdateRisksAction(e, e).execute(); w.receiptsPanel.refreshLookup(); e.refreshLookup(); });
    FormTestApp.dialogs();
    FormTestApp.onEdt(e::showMenu);
    String d = FormTestApp.dialogs();
    assertTrue(d.contains("'Al Cobro'"), d);
    assertEquals("1", first("SELECT SITUACION FROM COBROS WHERE CODIGO=" + code));
    BigDecimal paid = (BigDecimal) first("SELECT TOTPAG FROM REMESAS WHERE CODIGO=" + remesa);
    assertEquals(0, paid.compareTo(w.receiptsPanel.totalPagado.getDecimal()));
    // The window's layout is rebuilt once, not laid over the old one.
    assertEquals(1, w.getContentPane().getComponentCount());
    FormTestApp.onEdt(() -> { w.showFirstTable(); w.dispose(); });
  }

  @Test
  void unpaidEffectIsListedInTheUnpaidHistory() throws Exception {
    exec("CALL REMESAS_EF_IMPREC (?,?,?,?,?,?)", 1, new BigDecimal("3.50"), BigDecimal.ZERO, null, Boolean.TRUE,
        date(401));
    app.getConnection().commit();
    assertEquals("3", first("SELECT SITUACION FROM COBROS WHERE CODIGO=1"));
    UnpaidHistoryListing[] report = new UnpaidHistoryListing[1];
    FormTestApp.onEdt(() -> report[0] = new UnpaidHistoryListing(app, app.dataModel));
    Row selection = new Row("CLIENTE", "FECHAINI", "FECHAFIN");
    CollectionReport page = new CollectionReport(report[0], new Rectangle(0, 0, 595, 841), app.getConnection(), selection);
    assertTrue(page.query.hasNext());
    assertEquals("F-1", page.query.get("DOCUMENTO"));
    assertEquals(remesa, page.query.get("R.REMESA"));
    page.query.next();
    assertFalse(page.query.hasNext());
  }

  @Test
  void remittanceLetterNeedsAnExistingRemittance() throws Exception {
    RemittanceReport report = new RemittanceReport(app, app.dataModel);
    Row p = new Row("CODIGO");
    p.setValueByName("CODIGO", remesa + 7);
    Rectangle page = new Rectangle(0, 0, 595, 841);
    java.sql.SQLException e = org.junit.jupiter.api.Assertions.assertThrows(java.sql.SQLException.class,
        () -> new RemittanceListing(report, page, app.getConnection(), p));
    assertEquals("No se ha encontrado la remesa.", e.getMessage());
    p.setValueByName("CODIGO", remesa);
    assertTrue(new RemittanceListing(report, page, app.getConnection(), p).pageAt(0) != null);
  }

  @Test
  void bankFileNeedsTheClientsAccountAndListsTheEffects() throws Exception {
    RemittanceDiskExport[] export = new RemittanceDiskExport[1];
    // The company as the program reads it, with the tax id the file's header carries.
    Row company = new Row("CODIGO", "NOMBRE", "DNICIF");
    company.setValueByName("CODIGO", 1);
    company.setValueByName("NOMBRE", "Nombre de su Empresa");
    company.setValueByName("DNICIF", "B12345674");
    AccountingParams params = new AccountingParams(app.getConnection(), company);
    FormTestApp.onEdt(() -> export[0] = new RemittanceDiskExport(app, params));
    java.io.File file = java.io.File.createTempFile("remesa", ".c19");
    // The export runs as its own task, started after its frame, on a connection of its own made
    // with the session's user.
    app.setCredentials("DBA", "SQL");
    FormTestApp.dialogs();
    FormTestApp.await(() -> new RemesaExporter(export[0], remesa, file));
    String d = "";
    for (int i = 0; i < 100 && !d.contains("No tiene"); i++) {
      Thread.sleep(100);
      d += FormTestApp.dialogs();
    }
    assertTrue(d.contains("Cliente 1: No tiene cuenta bancaria por defecto."), d);
    exec("UPDATE CONTACTOS SET DOMICILIO='Plaza 1',CPOSTAL='28001',POBLACION='Madrid',PROVINCIA='Madrid',CODPAIS='ES',"
        + "DNICIF='A11111111' WHERE TIPO='C' AND CODIGO=1");
    exec("INSERT INTO CLICUBAN (CLIENTE,CODIGO,NOMBRE,ENTIDAD,SUCURSAL,DCONTROL,CUENTA) VALUES (1,1,'P','2100','0418',"
        + "'45','0200051332')");
    exec("UPDATE CLIENTES SET CUEBAN=1 WHERE CODIGO=1");
    app.getConnection().commit();
    FormTestApp.await(() -> new RemesaExporter(export[0], remesa, file));
    String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
    file.delete();
    app.setCredentials(null, null);
    assertTrue(text.contains("21000418450200051332") && text.contains("F-2"), text + FormTestApp.dialogs());
    // With a creditor id the SEPA file is made; a wrong NIF of type 1 is listed with the rest.
    exec("UPDATE BANCOS SET IBAN='ES9121000418450200051332',REMIDACR='ES00ZZZ' WHERE CODIGO=1");
    exec("UPDATE CONTACTOS SET TIPONIF=1,DNICIF='123' WHERE TIPO='C' AND CODIGO=1");
    app.getConnection().commit();
    app.setCredentials("DBA", "SQL");
    FormTestApp.await(() -> new RemesaExporter(export[0], remesa, file));
    d = "";
    for (int i = 0; i < 50 && !d.contains("NIF"); i++) {
      Thread.sleep(100);
      d += FormTestApp.dialogs();
    }
    exec("UPDATE BANCOS SET REMIDACR=NULL WHERE CODIGO=1");
    app.getConnection().commit();
    app.setCredentials(null, null);
    assertTrue(d.contains("Cliente 1: NIF incorrecto."), d);
  }

  static XDate date(int monthDay) {
    return new XDate(FormTestApp.YEAR * 10000 + monthDay);
  }

  static ResultSet call(String sql, Object... args) throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    return ps.executeQuery();
  }

  static void exec(String sql, Object... args) throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement(sql);
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }

  static Object first(String sql) throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery(sql);
    return rs.next() ? rs.getObject(1) : null;
  }
}
