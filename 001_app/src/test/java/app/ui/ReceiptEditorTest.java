package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Receipts (RECIBOS) opened as its menu entry does: a new receipt can be saved although its
 * key CODIGO is hidden and numbered by the procedure, and the row is written (the form once sent
 * DOCUMENTO as a line order to FRM_TABLE and Guardar stayed disabled).
 */
class ReceiptEditorTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void newReceiptIsSavedWithANumberFromTheProcedure() throws Exception {
    FormWindow w = app.openForm("RECIBOS");
    Row r = w.getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    assertTrue(tb.save.isEnabled());
    PaymentMethodFormTest.type(r, "DOCUMENTO", "R-1");
    PaymentMethodFormTest.type(r, "CLIENTE", 1);
    PaymentMethodFormTest.type(r, "FECHADOC", java.sql.Date.valueOf(FormTestApp.YEAR + "-12-01"));
    PaymentMethodFormTest.type(r, "FECHAVEN", java.sql.Date.valueOf(FormTestApp.YEAR + "-12-31"));
    PaymentMethodFormTest.type(r, "IMPORTE", new java.math.BigDecimal("75.25"));
    PaymentMethodFormTest.click(tb.save);
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT CODIGO,DOCUMENTO,CLIENTE,IMPORTE FROM RECIBOS");
    assertTrue(rs.next(), FormTestApp.dialogs());
    assertEquals("1 R-1 1 75.25", rs.getObject(1) + " " + rs.getObject(2) + " " + rs.getObject(3) + " " + rs.getObject(4));
    // The form takes back the number the procedure gave: the saved receipt is loaded, not new,
    // and can be deleted at once.
    assertEquals(1, ((Number) r.getValueByName("CODIGO")).intValue());
    assertTrue(!w.getTitle().contains("++"), w.getTitle());
    assertTrue(tb.delete.isEnabled());
    PaymentMethodFormTest.click(tb.delete);
    String shown = FormTestApp.dialogs();
    assertTrue(!app.getConnection().createStatement().executeQuery("SELECT CODIGO FROM RECIBOS").next(), shown);
  }

  /** A collection reached by moving over the due dates can be deleted. */
  @Test
  void collectionReachedByNavigationCanBeDeleted() throws Exception {
    java.sql.Statement st = app.getConnection().createStatement();
    for (int i = 1; i <= 2; i++)
      st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,DOCUMENTO,FECHADOC,FECHAVEN,FORMAPAGO,IMPORTE,CAMBIO,SITUACION,IMPAGASTO,RECIBIDO) VALUES ("
          + i + ",1,'F-" + i + "','01-11-" + FormTestApp.YEAR + "','1" + i + "-12-" + FormTestApp.YEAR + "',1," + i + "0,1,'0',FALSE,FALSE)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    Row r = app.openForm("COBROS").getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.focus(r, "FECHAVEN");
    PaymentMethodFormTest.click(tb.last);
    assertEquals("F-2", r.getValueByName("DOCUMENTO"), FormTestApp.dialogs());
    // The toolbar follows the loaded record once its tasks have run.
    for (int i = 0; i < 50 && !tb.delete.isEnabled(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    assertTrue(tb.delete.isEnabled());
    PaymentMethodFormTest.click(tb.delete);
    // The question is answered from another thread; the delete follows it.
    String shown = "";
    for (int i = 0; i < 50 && !(shown += FormTestApp.dialogs()).contains("borrar"); i++) Thread.sleep(100);
    FormTestApp.onEdt(() -> { });
    java.sql.ResultSet rs = st.executeQuery("SELECT DOCUMENTO FROM COBROS");
    assertTrue(rs.next() && "F-1".equals(rs.getString(1)) && !rs.next(), shown);
  }

  /**
   * A collection typed in the form (Enter on the client, as typing it ends) is stored
   * with the rate of its currency, 1 for euros, and its empty initial due date takes the due date.
   */
  @Test
  void typedCollectionIsStoredWithTheRateAndInitialDueDate() throws Exception {
    assertEquals("1.000000 15-04-" + FormTestApp.YEAR, typed("COBROS", "CLIENTE", "125.40", "CAMBIO,FECHAINI"));
  }

  /** A payment typed in Pagos > Mantenimiento (Enter on the supplier) is stored with rate 1. */
  @Test
  void typedPaymentIsStoredWithTheRate() throws Exception {
    assertEquals("1.000000", typed("PAGOS", "CONCOD", "250.00", "CAMBIO"));
  }

  /** Types a document T-1 of party 1 in the form, saves it, and reads and deletes its row. */
  static String typed(String form, String party, String amount, String columns) throws Exception {
    Row r = app.openForm(form).getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, party, 1);
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf(party)).runValidators(true));
    PaymentMethodFormTest.type(r, "FECHAVEN", java.sql.Date.valueOf(FormTestApp.YEAR + "-04-15"));
    PaymentMethodFormTest.type(r, "DOCUMENTO", "T-1");
    PaymentMethodFormTest.type(r, "FECHADOC", java.sql.Date.valueOf(FormTestApp.YEAR + "-03-01"));
    PaymentMethodFormTest.type(r, "FORMAPAGO", 1);
    PaymentMethodFormTest.type(r, "IMPORTE", new java.math.BigDecimal(amount));
    PaymentMethodFormTest.click(app.getToolBar().save);
    java.sql.Statement st = app.getConnection().createStatement();
    java.sql.ResultSet rs = st.executeQuery("SELECT " + columns + " FROM " + form + " WHERE DOCUMENTO='T-1'");
    assertTrue(rs.next(), FormTestApp.dialogs());
    String row = String.valueOf(rs.getBigDecimal(1));
    for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row += " " + rs.getObject(i);
    st.executeUpdate("DELETE FROM " + form + " WHERE DOCUMENTO='T-1'");
    return row;
  }

  /**
   * The realization date typed in the dialogs of Pagos > Realización and Pagos a
   * Clientes (Enter on it, as typing it ends) becomes the due date of the cheque they emit.
   */
  @Test
  void typedRealizationDateBecomesTheChequeDueDate() throws Exception {
    Object typed = new lib.util.XDate(FormTestApp.YEAR * 10000 + 331);
    PaymentDialog[] p = new PaymentDialog[1];
    RealizationDialog[] c = new RealizationDialog[1];
    FormTestApp.onEdt(() -> {
      p[0] = new PaymentDialog(new PaymentsDialog(app, app.dataModel));
      p[0].clearAll();
      p[0].gestionType.set("B");
      p[0].emitType.set("C");
      c[0] = new RealizationDialog(new ClientPaymentsDialog(app, app.dataModel));
      c[0].clearAll();
    });
    for (DbDialog d : new DbDialog[] { p[0], c[0] }) {
      CodeTextField date = (CodeTextField) d.getValues().holderOf("FECHAPAG");
      FormTestApp.onEdt(() -> { date.set(typed); date.runValidators(true); });
      assertEquals("C " + typed, d.getValues().getValueByName("EMITIR") + " " + d.getValues().getValueByName("FECHAVEN"));
    }
    FormTestApp.onEdt(() -> { c[0].paymentsDialog.paymentsPanel.dispose(); p[0].dispose(); c[0].dispose(); });
  }

  /** A realization date typed as 31 February is refused, not taken as a day of March. */
  @Test
  void typedImpossibleRealizationDateIsRefused() throws Exception {
    RealizationDialog[] c = new RealizationDialog[1];
    FormTestApp.onEdt(() -> {
      c[0] = new RealizationDialog(new ClientPaymentsDialog(app, app.dataModel));
      c[0].clearAll();
    });
    DateField date = (DateField) c[0].getValues().holderOf("FECHAPAG");
    boolean[] valid = new boolean[1];
    FormTestApp.onEdt(() -> { date.setText("3102" + FormTestApp.YEAR); valid[0] = date.runValidators(true); });
    assertEquals("false null", valid[0] + " " + date.get());
    FormTestApp.onEdt(() -> { c[0].paymentsDialog.paymentsPanel.dispose(); c[0].dispose(); });
  }

  /**
   * Aceptar in Pagos > Realización runs the dialog's checks (a cheque by bank with no bank
   * is refused with the dialog's message) and leaves its layout as it was.
   */
  @Test
  void realizationWithoutBankIsRefusedByTheDialog() throws Exception {
    PaymentDialog[] p = new PaymentDialog[1];
    FormTestApp.onEdt(() -> {
      p[0] = new PaymentDialog(new PaymentsDialog(app, app.dataModel));
      p[0].clearAll();
      p[0].gestionType.set("B");
      p[0].emitType.set("C");
    });
    int parts = p[0].getContentPane().getComponentCount();
    FormTestApp.dialogs();
    NavigationToolBar bar = (NavigationToolBar) FormTestApp.find(p[0].getContentPane(), NavigationToolBar.class);
    java.awt.EventQueue.invokeLater(bar.acceptButton::doClick);
    String shown = "";
    for (int i = 0; i < 50 && !(shown += FormTestApp.dialogs()).contains("Es necesario"); i++) Thread.sleep(100);
    assertTrue(shown.contains("Es necesario introducir: Banco"), shown);
    assertEquals(parts, p[0].getContentPane().getComponentCount());
    FormTestApp.onEdt(() -> p[0].dispose());
  }

  /**
   * After Anular cargo the cheque form shows the row as the procedure left it, so closing
   * the window asks nothing (it once blanked the charge on screen and took it for a change).
   */
  @Test
  void annulledChargeLeavesTheChequeFormUnchanged() throws Exception {
    app.getConnection().createStatement().executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,CONTIP,"
        + "CONCOD,FECHA,FCARGO,IMPORTE) VALUES ('P',1,'AC',1,'P',1,'01-12-" + FormTestApp.YEAR + "','02-12-"
        + FormTestApp.YEAR + "',100)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    FormWindow w = app.openForm("TALONARIO");
    Row r = w.getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, "TIPO", "P");
    PaymentMethodFormTest.type(r, "BANCO", 1);
    PaymentMethodFormTest.type(r, "SERIE", "AC");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("NUMERO")).runValidators(true));
    PaymentMethodFormTest.click(app.getToolBar().menu);
    assertTrue(FormTestApp.dialogs().contains("anular el cargo"));
    FormTestApp.onEdt(w::canClose);
    assertEquals("", FormTestApp.dialogs());
  }

  /**
   * A cheque loaded in Cheques y Pagarés > Mantenimiento shows the names of its subject,
   * concept and offsetting account next to their codes.
   */
  @Test
  void loadedChequeShowsTheNamesOfItsCodes() throws Exception {
    app.getConnection().createStatement().executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,CONTIP,"
        + "CONCOD,CONCEP,CONTRAP,FECHA,FECHAVEN,IMPORTE) VALUES ('C',1,'NM',1,'P',1,25,'5720000000','01-12-"
        + FormTestApp.YEAR + "','01-12-" + FormTestApp.YEAR + "',100)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    FormWindow w = app.openForm("TALONARIO");
    Row r = w.getCurrentTable().getRecord();
    PaymentMethodFormTest.type(r, "TIPO", "C");
    PaymentMethodFormTest.type(r, "BANCO", 1);
    PaymentMethodFormTest.type(r, "SERIE", "NM");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("NUMERO")).runValidators(true));
    FormTestApp.dialogs();
    FormTestApp.onEdt(() -> FormTestApp.collect(w.getContentPane()));
    String shown = FormTestApp.dialogs();
    assertTrue(shown.contains("Proveedor Uno") && shown.contains("N/Cheque") && shown.contains("Bancos e instituciones"), shown);
  }

  /**
   * A number not stored, typed over a direct debit or a cheque shown, is refused and no
   * copy of the record shown is stored (those rows come only from the realization of payments).
   */
  @Test
  void unknownDirectDebitOrChequeNumberIsRefused() throws Exception {
    app.getConnection().createStatement().executeUpdate("INSERT INTO DOMPAGOS (CODIGO,BANCO,FECHA,TOTAL) VALUES "
        + "(1,1,'31-03-" + FormTestApp.YEAR + "',40)");
    app.getConnection().createStatement().executeUpdate("INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,CONTIP,"
        + "CONCOD,FECHA,IMPORTE) VALUES ('C',1,'UN',1,'P',1,'01-12-" + FormTestApp.YEAR + "',100)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    String[][] forms = { { "DOMPAGOS", "CODIGO" }, { "TALONARIO", "NUMERO" } };
    for (String[] f : forms) {
      FormWindow w = app.openForm(f[0]);
      Row r = w.getCurrentTable().getRecord();
      if (f[0].equals("TALONARIO")) {
        PaymentMethodFormTest.type(r, "TIPO", "C");
        PaymentMethodFormTest.type(r, "BANCO", 1);
        PaymentMethodFormTest.type(r, "SERIE", "UN");
      }
      PaymentMethodFormTest.type(r, f[1], 1);
      FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf(f[1])).runValidators(true));
      FormTestApp.dialogs();
      PaymentMethodFormTest.type(r, f[1], 9);
      FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf(f[1])).runValidators(true));
      PaymentMethodFormTest.click(app.getToolBar().save);
      String d = FormTestApp.dialogs();
      assertTrue(d.contains("No se ha encontrado el registro."), d);
      java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT COUNT FROM " + f[0]
          + " WHERE " + f[1] + "<>1");
      rs.next();
      assertEquals(0, rs.getInt(1));
      FormTestApp.onEdt(() -> w.dispose());
    }
  }

  /** Cobros > Agrupación and its group dialog size their code fields to fit the screen. */
  @Test
  void groupingWindowsFitTheScreen() throws Exception {
    java.awt.Component[] w = new java.awt.Component[2];
    FormTestApp.onEdt(() -> {
      PendingGroupingDialog d = new PendingGroupingDialog(app, app.dataModel);
      w[0] = new CollectionsDialog(d);
      w[1] = new GroupCollectionDialog(d);
    });
    for (java.awt.Component c : w) assertTrue(c.getPreferredSize().width < 1600, c.getPreferredSize().toString());
  }
}
