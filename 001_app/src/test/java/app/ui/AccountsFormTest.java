/*
 * Drives the accounts maintenance form of the shared test app. Values are typed into the form's
 * current record, toolbar buttons are clicked on the event thread, and CUENTAS is then read back
 * on the same connection. save clears the form first, so every save starts from an empty record.
 * cacum returns the stored CACUM of one code, or null when no row exists. The tests share one
 * company, so some of the accounts and entries they add stay in place for later tests.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static apl.cont.call.DemoCompany.line;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;
import lib.util.XDate;

/**
 * Cuentas > Mantenimiento on the demo company: a new movement account hangs from its level-4
 * group through CUENTAS_REGISTRAR, one without its level-4 group is refused with a message; the
 * toolbar deletes the saved one.
 */
class AccountsFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  static void save(Row r, String code, String name) throws Exception {
    // Clearing first keeps the previous record's fields out of the new account.
    FormTestApp.onEdt(app.getToolBar().clear::doClick);
    PaymentMethodFormTest.type(r, "CODIGO", code);
    PaymentMethodFormTest.type(r, "NOMBRE", name);
    FormTestApp.onEdt(app.getToolBar().save::doClick);
  }

  static String cacum(String code) throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement("SELECT CACUM FROM CUENTAS WHERE CODIGO=?");
    ps.setObject(1, code);
    ResultSet rs = ps.executeQuery();
    // A missing row gives null, and trim drops the column's trailing spaces.
    return rs.next() ? rs.getString(1).trim() : null;
  }

  @Test
  void accountHangsFromItsGroupAndAMissingGroupIsReported() throws Exception {
    Row r = app.openForm("CUENTAS").getCurrentTable().getRecord();
    FormTestApp.dialogs();
    save(r, "4300000009", "Cliente Prueba");
    // 4300 is the first four digits of the new code.
    assertEquals("4300", cacum("4300000009"));
    FormTestApp.onEdt(app.getToolBar().delete::doClick);
    assertNull(cacum("4300000009"));
    // No level-4 account exists for 4779, so the save is refused and no row is written.
    save(r, "4779000000", "Sin grupo");
    assertTrue(FormTestApp.dialogs().contains("No existe una cuenta de nivel 4"));
    assertNull(cacum("4779000000"));
  }

  @Test
  void newAccountTypedOverOneWithSumsHasNone() throws Exception {
    XDate february = new XDate(FormTestApp.YEAR * 10000 + 215);
    DemoCompany.importLines(app.getConnection(), line(1, february, "5700000000", "D", "290.00", null),
        line(1, february, "7050000000", "H", "290.00", null));
    app.getConnection().commit();
    // 6290000009 typed over 7050000000 (290.00 credit in February) keeps its name, not its sums.
    Row r = app.openForm("CUENTAS").getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, "CODIGO", "7050000000");
    // Typing an existing code first loads that account into the record, and the new code typed
    // next replaces only the code.
    PaymentMethodFormTest.type(r, "CODIGO", "6290000009");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals("[Prestaciones de servicios 0.00]", DemoCompany.rows(app.getConnection(),
        "SELECT NOMBRE,HABER2 FROM CUENTAS WHERE CODIGO='6290000009'"), FormTestApp.dialogs());
  }

  @Test
  void accountMenuOpensTheLedgerOnTheAccountsLines() throws Exception {
    XDate march = new XDate(FormTestApp.YEAR * 10000 + 315);
    DemoCompany.importLines(app.getConnection(), line(1, march, "5720000000", "D", "40.50", null),
        line(1, march, "7000000000", "H", "40.50", null));
    app.getConnection().commit();
    // "Consultar apuntes por cuenta" of an account's menu runs the ledger on a row with its code.
    Row code = new Row();
    code.addColumn("CODIGO");
    code.setValueByName("CODIGO", "5720000000");
    FormTestApp.onEdt(() -> app.runForm("ApuntesCuentas", code));
    BrowsePanel lines = ((LedgerFrame) app.getForm("ApuntesCuentas")).entryLines.getTable();
    // Polls up to 20 times, each a 100 ms sleep on the event thread, until the ledger's grid has
    // rows.
    for (int i = 0; i < 20 && !lines.hasRows(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertEquals("5720000000", lines.hasRows() ? lines.getCurrentRow().getValueByName("CUENTA") : null);
  }
}
