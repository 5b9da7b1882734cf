/*
 * Runs the queries behind the collection and payment listings and balances on selection rows built
 * in code. Before all tests, two pending collections of client 1 (F-1 100.00, F-2 50.50) and two
 * pending payments of supplier 'P' 1 (P-1, P-2, 20.00 each) are inserted. Each test creates its
 * report on the event thread, builds a selection row and calls buildQuery or runQuery on the app's
 * connection. It then compares either the listed DOCUMENTO codes or the summed C.PENDIENTES.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import db.jdbc.SQLQuery;
import lib.util.XDate;

/**
 * The queries the listings of collections and payments run on
 * their dialog's selection, on two pending collections of client 1 (F-1 100.00, F-2 50.50, one
 * paid for a while) and two pending payments of supplier 1 (P-1, P-2).
 */
class ListingQueriesTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception {
    app = FormTestApp.open();
    // Pass c = 1 inserts F-1 and P-1, c = 2 inserts F-2 and P-2. Collections are dated 03/01 with
    // due dates 330 + c; payments are dated 04/01, due 04/30.
    for (int c = 1; c <= 2; c++) {
      exec("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,"
          + "IMPAGASTO,RECIBIDO) VALUES (?,1,?,?,?,1,?,1,'0',FALSE,FALSE)", c, "F-" + c, date(301), date(330 + c),
          new BigDecimal(c == 1 ? "100.00" : "50.50"));
      exec("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION)"
          + " VALUES (?,'P',1,?,?,?,1,?,1,'0')", c, "P-" + c, date(401), date(430), new BigDecimal("20.00"));
    }
  }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void pendingCollectionsByDueDate() throws Exception {
    PendingCollectionsListing[] r = new PendingCollectionsListing[1];
    FormTestApp.onEdt(() -> r[0] = new PendingCollectionsListing(app, app.dataModel));
    Row s = selection(TYPES + "CLIENTE,FECHAINI,FECHAFIN,FORMAPAGO,GESTIPO,GESCODIGO,RECIBIDO,REPRESENTANTE,SITUACION",
        "ORDENACION", "F", "TELEFONO", false, "OBSERV", false);
    // Both pending collections are expected, F-1 first, under the "F" ordering.
    assertEquals("F-1 F-2 ", docs(r[0].buildQuery(app.getConnection(), s), "DOCUMENTO"));
  }

  @Test
  void collectionsListingOnlyPaidOnes() throws Exception {
    // Marks F-2 paid (SITUACION '2' with a payment date) so the paid-only listing has one match.
    exec("UPDATE COBROS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=2", date(402));
    CollectionsReport[] r = new CollectionsReport[1];
    FormTestApp.onEdt(() -> r[0] = new CollectionsReport(app, app.dataModel));
    Row s = selection(TYPES + "CLIENTE,FDOCINI,FDOCFIN,FIVAINI,FIVAFIN,FORMAPAGO,FPAGINI,FPAGFIN,FVENINI,FVENFIN,GESTIPO,"
        + "GESCODIGO,IMPORTEINI,IMPORTEFIN,REPRESENTANTE", "ORDENACION", "C", "PENDIENTE", false, "IMPAGADO", false,
        "REMESADO", false, "PAGADO", true, "OBSERV", false);
    assertEquals("F-2 ", docs(r[0].buildQuery(app.getConnection(), s), "DOCUMENTO"));
    // Puts F-2 back to pending, since the other tests expect both collections pending.
    exec("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=2");
  }

  @Test
  void collectionBalancesTotalThePendingOnes() throws Exception {
    InvoiceBalanceReport[] r = new InvoiceBalanceReport[1];
    FormTestApp.onEdt(() -> r[0] = new InvoiceBalanceReport(app, app.dataModel));
    Row s = selection("", "CLIENTE", 1, "PENDIENTES", true, "IMPAGADOS", false, "REMESAS", false);
    // C.PENDIENTES must be 100.00 + 50.50 = 150.50.
    SQLQuery q = r[0].runQuery(app.getConnection(), s);
    // compareTo ignores scale, so 150.5 and 150.50 both pass, where BigDecimal.equals would not.
    assertEquals(0, new BigDecimal("150.50").compareTo(q.getBigDecimal("C.PENDIENTES")), String.valueOf(q.get("C.PENDIENTES")));
  }

  @Test
  void pendingPaymentsBySupplier() throws Exception {
    PendingPaymentsReport[] r = new PendingPaymentsReport[1];
    FormTestApp.onEdt(() -> r[0] = new PendingPaymentsReport(app, app.dataModel));
    Row s = selection(TYPES + "FECHAINI,FECHAFIN,FORMAPAGO,GESTIPO,GESCODIGO", "CONTIP", "P", "CONCOD", 1, "ORDENACION", "C",
        "OBSERV", false);
    assertEquals("P-1 P-2 ", docs(r[0].buildQuery(app.getConnection(), s), "DOCUMENTO"));
  }

  @Test
  void paymentsListingPendingOnes() throws Exception {
    PaymentsReport[] r = new PaymentsReport[1];
    FormTestApp.onEdt(() -> r[0] = new PaymentsReport(app, app.dataModel));
    Row s = selection(TYPES + "CONTIP,CONCOD,FDOCINI,FDOCFIN,FIVAINI,FIVAFIN,FORMAPAGO,FPAGINI,FPAGFIN,FVENINI,FVENFIN,GESTIPO,"
        + "GESCODIGO,IMPORTEINI,IMPORTEFIN", "ORDENACION", "F", "PENDIENTE", true, "EMITIDO", false, "PAGADO", false,
        "OBSERV", false);
    assertEquals("P-1 P-2 ", docs(r[0].buildQuery(app.getConnection(), s), "DOCUMENTO"));
  }

  @Test
  void paymentBalancesTotalThePendingOnes() throws Exception {
    PaymentBalanceReport[] r = new PaymentBalanceReport[1];
    FormTestApp.onEdt(() -> r[0] = new PaymentBalanceReport(app, app.dataModel));
    Row s = selection("", "CONTIP", "P", "CONCOD", 1, "PENDIENTES", true, "EMITIDOS", false);
    SQLQuery q = r[0].runQuery(app.getConnection(), s);
    // Two payments of 20.00 give 40.00.
    assertEquals(0, new BigDecimal("40.00").compareTo(q.getBigDecimal("C.PENDIENTES")), String.valueOf(q.get("C.PENDIENTES")));
  }

  /** The payment-type boxes of the dialogs, none ticked. */
  static final String TYPES = "FPAGT1,FPAGT2,FPAGT3,FPAGT4,FPAGT5,";

  /** A selection row: the columns left empty (comma separated), then name/value pairs. */
  static Row selection(String empty, Object... pairs) {
    // Column order: the empty names first, then each pair's name.
    java.util.List<String> names = new java.util.ArrayList<>();
    // "".split(",") yields one empty string, so the guard keeps a stray blank column out.
    if (!empty.isEmpty()) names.addAll(java.util.Arrays.asList(empty.split(",")));
    for (int i = 0; i < pairs.length; i += 2) names.add((String) pairs[i]);
    Row r = new Row(names.toArray(new String[0]));
    // pairs must have even length; with an odd count pairs[i + 1] throws. Example: ("", "CLIENTE",
    // 1) gives one column CLIENTE set to 1.
    for (int i = 0; i < pairs.length; i += 2) r.setValueByName((String) pairs[i], pairs[i + 1]);
    return r;
  }

  static String docs(SQLQuery q, String col) throws Exception {
    String s = "";
    // Walks the query from its current row until hasNext is false, appending each trimmed value
    // and a space, e.g. "F-1 F-2 ".
    for (; q.hasNext(); q.next()) s += String.valueOf(q.get(col)).trim() + " ";
    return s;
  }

  static XDate date(int monthDay) {
    // date(301) is March 1 of the demo year as yyyymmdd.
    return new XDate(FormTestApp.YEAR * 10000 + monthDay);
  }

  static void exec(String sql, Object... args) throws Exception {
    PreparedStatement ps = app.getConnection().prepareStatement(sql);
    // Arguments bind to the placeholders in order, starting at index 1.
    for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
    ps.executeUpdate();
    ps.close();
  }
}
