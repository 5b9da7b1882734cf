package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The print-format windows of receipts, collection letters,
 * cheques and cheque letters save a typed format with their default texts (receipts ask first for
 * the place name, collection letters for their text; a receipt printed with the saved receipt
 * format is kept as printed); a payment forecast saved in its window is what the
 * forecast listing's query (INF_PAGOSPREV) returns, once a month.
 */
class PrintFormatsFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void receiptFormatNeedsThePlaceName() throws Exception {
    Row r = save("FORRECIBOS", null);
    assertTrue(FormTestApp.dialogs().contains("Es necesario introducir: Nombre Localidad"));
    PaymentMethodFormTest.type(r, "LOCALIDADV", "Valencia");
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[5 Formato 5 Valencia]", rows("SELECT CODIGO,NOMBRE,LOCALIDADV FROM FORRECIBOS WHERE CODIGO=5"));

    // Printing with it draws the client's receipt and keeps its code for the "printed" question.
    app.getConnection().createStatement().executeUpdate("INSERT INTO RECIBOS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,"
        + "FECHAVEN,IMPORTE) VALUES (7,1,'V.7','01-03-" + FormTestApp.YEAR + "','31-03-" + FormTestApp.YEAR + "',121)");
    ReceiptPrintReport[] report = new ReceiptPrintReport[1];
    FormTestApp.onEdt(() -> report[0] = new ReceiptPrintReport(app, app.dataModel));
    Row d = new Row("FORMATO", "NUMCOPIAS", "CLIENTE", "DOCUMENTO", "ANYO", "SERIE", "NUMERO", "CODIGO");
    d.setValueByName("FORMATO", 5);
    d.setValueByName("NUMCOPIAS", 0);
    d.setValueByName("CLIENTE", 1);
    ReportThread runner = report[0].createRunner(d);
    assertTrue(runner.createLayout(new java.awt.Rectangle(0, 0, 595, 841), app.getConnection(), d).pageAt(1) != null);
    assertEquals("[7]", report[0].getReceipts().toString());
  }

  @Test
  void letterFormatNeedsItsText() throws Exception {
    Row r = save("FORCOBROSCARTA", "Valencia");
    assertTrue(FormTestApp.dialogs().contains("Es necesario introducir: Texto"));
    PaymentMethodFormTest.type(r, "TEXTO", "Le recordamos los recibos pendientes.");
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[5 Formato 5]", rows("SELECT CODIGO,NOMBRE FROM FORCOBROSCARTA WHERE CODIGO=5"));
  }

  @Test
  void chequeFormatIsSaved() throws Exception {
    save("FORTALONARIO", "Valencia");
    assertEquals("[5 Formato 5 Valencia]", rows("SELECT CODIGO,NOMBRE,LOCALIDAD FROM FORTALONARIO WHERE CODIGO=5"));
  }

  @Test
  void chequeLetterFormatIsSaved() throws Exception {
    save("FORTALONCARTA", null);
    assertEquals("[5 Formato 5]", rows("SELECT CODIGO,NOMBRE FROM FORTALONCARTA WHERE CODIGO=5"));
  }

  @Test
  void forecastIsSavedAndListed() throws Exception {
    Row r = app.openForm("PAGOSPREV").getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, "CODIGO", 1);
    PaymentMethodFormTest.type(r, "NOMBRE", "Alquiler");
    PaymentMethodFormTest.type(r, "PERIODO", 1);
    PaymentMethodFormTest.type(r, "IMPORTE", new java.math.BigDecimal("500"));
    PaymentMethodFormTest.type(r, "FECHAINI", date(101));
    PaymentMethodFormTest.type(r, "FECHAFIN", date(1201));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[1 Alquiler 500.00]", rows("SELECT CODIGO,NOMBRE,IMPORTE FROM PAGOSPREV"));

    PaymentForecastWindow[] report = new PaymentForecastWindow[1];
    FormTestApp.onEdt(() -> report[0] = new PaymentForecastWindow(app, app.dataModel));
    Row selection = new Row("CODIGO", "FECHAINI", "FECHAFIN", "GESTIPO", "BANCO");
    selection.setValueByName("FECHAINI", date(101));
    selection.setValueByName("FECHAFIN", date(1231));
    db.jdbc.SQLQuery q = new ForecastReportFactory(report[0], selection).createQuery(app.getConnection(), selection);
    // As the runner and the page do: the first run computes the dates, the empty one reads them.
    q.run();
    while (q.hasNext()) q.next();
    q.set(1, new lib.util.XArray());
    q.run();
    String due = "";
    for (; q.hasNext(); q.next()) due += q.get("FECHAVEN") + " ";
    assertEquals(12, due.split(" ").length, due);
  }

  /** Opens a format window, types code 5 and its name (and the place, if given), and saves. */
  static Row save(String form, String place) throws Exception {
    Row r = app.openForm(form).getCurrentTable().getRecord();
    FormTestApp.dialogs();
    PaymentMethodFormTest.type(r, "CODIGO", 5);
    PaymentMethodFormTest.type(r, "NOMBRE", "Formato 5");
    if (place != null) PaymentMethodFormTest.type(r, "LOCALIDAD", place);
    PaymentMethodFormTest.click(app.getToolBar().save);
    return r;
  }

  static XDate date(int monthDay) {
    return new XDate(FormTestApp.YEAR * 10000 + monthDay);
  }

  static String rows(String sql) throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery(sql);
    StringBuilder b = new StringBuilder();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      b.append('[');
      for (int i = 1; i <= n; i++) b.append(i > 1 ? " " : "").append(String.valueOf(rs.getObject(i)).trim());
      b.append(']');
    }
    return b.toString();
  }

  @Test
  void chequePrintTakesTypedBankAndSeries() throws Exception {
    // The cheque lookups by number fill type, bank and series without locking them.
    ReportBase[] r = new ReportBase[1];
    FormTestApp.onEdt(() -> r[0] = app.createReport("TALONARIO"));
    Row b = r[0].getFrame().getBindings();
    for (String c : new String[] {"TIPO", "BANCO", "SERIE", "NUMINI"})
      assertTrue(((java.awt.Component) b.holderOf(c)).isEnabled(), c);
  }
}
