package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.math.BigDecimal;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import apl.cont.call.DemoCompany;
import lib.util.XDate;

/**
 * The key ANYO,SERIE,NUMERO of the output-VAT register (IVAREP): leaving the series must let the
 * cursor go on to the number, and a number typed before the series is left loads its invoice. On
 * the input-VAT register (IVASOP) a forwarder's invoice holds the key of its import (DUA) entry.
 */
class VatRegisterKeyTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  static Object focusOwner() throws Exception {
    for (int i = 0; i < 5; i++) { Thread.sleep(100); FormTestApp.onEdt(() -> { }); }
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

  @Test
  void seriesLeftKeepsTheCursorAndNumberTypedFirstLoadsItsInvoice() throws Exception {
    VatBookPanel w = (VatBookPanel) app.openForm("IVAREP");
    Row r = w.repPage.getRecord();
    JComponent numero = (JComponent) r.holderOf("NUMERO");
    PaymentMethodFormTest.type(r, "SERIE", "V");
    FormTestApp.onEdt(numero::requestFocusInWindow);
    assertTrue(focusOwner() == numero, "the cursor went back to Serie");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 115));
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("FECHAREG")).runValidators(true));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("250"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    PaymentMethodFormTest.click(app.getToolBar().clear);
    assertEquals(null, r.getValueByName("CONCOD"));
    // Número first, then Serie left: the whole key is there, so invoice V/1 is read (IVA_SELECT).
    FormTestApp.onEdt(() -> r.setValueByName("NUMERO", 1));
    PaymentMethodFormTest.type(r, "SERIE", "V");
    assertEquals(1, r.getValueByName("CONCOD"));
    assertEquals("", FormTestApp.dialogs());
  }

  @Test
  void dateLeftWithoutEnterIsStoredAsTheDocumentDate() throws Exception {
    // V/12's date is left with Enter (its check copies it to the document date); V/13, typed
    // over it, has its date left with Tab or a click, so the copy does not run.
    VatBookPanel w = (VatBookPanel) app.openForm("IVAREP");
    Row r = w.repPage.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "V");
    for (int n = 12; n <= 13; n++) {
      PaymentMethodFormTest.type(r, "NUMERO", n);
      PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 155 + 5 * n));
      if (n == 12) FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("FECHAREG")).runValidators(true));
      PaymentMethodFormTest.type(r, "CONCOD", 1);
      PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("100"));
      PaymentMethodFormTest.focus(r, "IVABIM1");
      PaymentMethodFormTest.click(app.getToolBar().save);
    }
    assertEquals("[" + new XDate(FormTestApp.YEAR * 10000 + 220) + "]", DemoCompany.rows(app.getConnection(),
        "SELECT FECHADOC FROM IVAREP WHERE ANYO=" + FormTestApp.YEAR + " AND SERIE='V' AND NUMERO=13"), FormTestApp.dialogs());
  }

  @Test
  void baseLeftWithoutEnterIsSavedWithItsVat() throws Exception {
    // The base is left with Tab or a click (its check, which recalculates the VAT, does not
    // run) and the invoice is saved from another field: its VAT is stored from the base all the same.
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "V");
    PaymentMethodFormTest.type(r, "NUMERO", 14);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 305));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("200"));
    PaymentMethodFormTest.focus(r, "CONCOD");
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[200.00 42.00]", DemoCompany.rows(app.getConnection(), "SELECT IVABIM1,IVAIMP1 FROM IVAREP WHERE ANYO="
        + FormTestApp.YEAR + " AND SERIE='V' AND NUMERO=14"), FormTestApp.dialogs());
  }

  @Test
  void seriesAreSearchedByName() throws Exception {
    // Tab in the search of the series goes on to its name column, ordered by NOMBRE,CODIGO.
    LookupDialog d = app.getSearchDialog("IVASREP");
    FormTestApp.dialogs();
    java.awt.EventQueue.invokeLater(() -> d.search("NOMBRE", new Row("CODIGO", "NOMBRE"), true));
    for (int i = 0; i < 50 && !d.isShowing(); i++) Thread.sleep(100);
    FormTestApp.onEdt(() -> d.setVisible(false));
    String shown = "";
    for (int i = 0; i < 10; i++) { Thread.sleep(100); shown += FormTestApp.dialogs(); }
    assertEquals("", shown);
  }

  @Test
  void searchOffersTheSeriesSearchOnTheSeriesColumn() throws Exception {
    // The grid's page-shown event (fireDataChanged) refreshes the search buttons for the column the
    // cursor moves to: on Serie, the search of the series by name is offered.
    invoice(15, 310);
    LookupDialog d = app.getSearchDialog("IVAREP");
    java.awt.EventQueue.invokeLater(() -> d.search("ANYO", new Row("ANYO", "SERIE", "NUMERO"), true));
    BrowsePanel g = d.grid;
    for (int i = 0; i < 50 && (!d.isShowing() || g.cursorRow < 0); i++) Thread.sleep(100);
    int serie = 0;
    while (!"SERIE".equals(((RowSpec) g.columnDefs.get(serie)).key)) serie++;
    JComponent cell = (JComponent) g.getCell(serie, g.cursorRow).component;
    FormTestApp.onEdt(cell::requestFocusInWindow);
    boolean offered = focusOwner() == cell && d.searchButton.isEnabled();
    FormTestApp.onEdt(() -> d.setVisible(false));
    assertTrue(offered, FormTestApp.dialogs());
  }

  static void invoice(int number, int mmdd) throws Exception {
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "V");
    PaymentMethodFormTest.type(r, "NUMERO", number);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + mmdd));
    FormTestApp.onEdt(() -> ((CodeTextField) r.holderOf("FECHAREG")).runValidators(true));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("250"));
    PaymentMethodFormTest.click(app.getToolBar().save);
  }

  @Test
  void storedInvoiceEditedIsSavedWithItsEntryAndCollection() throws Exception {
    // V/20, shown after its save, gets Gastos Finan. 10 and is saved with Aceptar in
    // "Actualizar Asiento / Cobros": its entry is made again under its number and its collection follows.
    invoice(20, 420);
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    PaymentMethodFormTest.type(r, "GASTOSF", new BigDecimal("10"));
    java.awt.event.AWTEventListener accept = e -> {
      if (e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED && e.getSource() instanceof VatUpdateConfirmDialog)
        ((javax.swing.AbstractButton) ((javax.swing.JToolBar) FormTestApp.find(((VatUpdateConfirmDialog) e.getSource())
            .getContentPane(), javax.swing.JToolBar.class)).getComponent(0)).doClick();
    };
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(accept, java.awt.AWTEvent.WINDOW_EVENT_MASK);
    PaymentMethodFormTest.click(app.getToolBar().save);
    java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(accept);
    java.sql.Connection c = app.getConnection();
    String entry = DemoCompany.rows(c, "SELECT ASIENTO FROM IVAREP WHERE ANYO=" + FormTestApp.YEAR
        + " AND SERIE='V' AND NUMERO=20").replaceAll("\\D", "");
    assertEquals("[312.50][312.50]", DemoCompany.rows(c, "SELECT DEBE FROM ASIENTOS WHERE CODIGO=" + entry)
        + DemoCompany.rows(c, "SELECT IMPORTE FROM COBROS WHERE DOCUMENTO='V.20'"), FormTestApp.dialogs());
  }

  @Test
  void newInvoiceTypedAfterAShownOneIsStoredWithItsOwnDocument() throws Exception {
    // V/16 is shown by typing its key; V/17 typed over it shows no entry of V/16 and is stored
    // as document V.17.
    invoice(16, 410);
    Row r = ((VatBookPanel) app.openForm("IVAREP")).repPage.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "V");
    PaymentMethodFormTest.type(r, "NUMERO", 16);
    PaymentMethodFormTest.type(r, "NUMERO", 17);
    assertEquals(null, r.getValueByName("ASIENTO"));
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("300"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[V.17]", DemoCompany.rows(app.getConnection(), "SELECT DOCUMENTO FROM IVAREP WHERE ANYO="
        + FormTestApp.YEAR + " AND SERIE='V' AND NUMERO=17"), FormTestApp.dialogs());
  }

  @Test
  void newSupplierInvoiceTypedAfterAShownOneDropsTheRetentionOfACreditor() throws Exception {
    // C/2 and C/5, typed over the shown C/1 of creditor 1 (retention type 1), are given supplier
    // 1 and creditor 2 (no retention type), left with Tab: their retention is reset, as for a new
    // invoice after Limpiar, and nothing is left to save.
    java.sql.Connection c = app.getConnection();
    c.createStatement().executeUpdate("UPDATE ACREEDORES SET TIPORET=1 WHERE CODIGO=1");
    c.createStatement().executeUpdate("CALL CUENTASMOV_IMPORTAR ('4100000002','Acreedor Dos')");
    java.sql.PreparedStatement contact = c.prepareStatement("INSERT INTO CONTACTOS (TIPO,CODIGO,CUENTA,NOMBREF,FALTA)"
        + " VALUES ('A',2,'4100000002','Acreedor Dos',?)");
    contact.setObject(1, new XDate(FormTestApp.YEAR * 10000 + 101));
    contact.executeUpdate();
    c.createStatement().executeUpdate("INSERT INTO ACREEDORES (CODIGO,TIPO,IVA,RECC,MONEDA,FORMAPAGO,RETENCION,PAGOSPDT)"
        + " VALUES (2,'A',TRUE,FALSE,1,1,0,0)");
    c.commit();
    SupportedVatForm w = (SupportedVatForm) app.openForm("IVASOP");
    Row r = w.detailPanel.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "C");
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 515));
    PaymentMethodFormTest.type(r, "CONTIP", "A");
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("1000"));
    PaymentMethodFormTest.type(r, "BASERET", new BigDecimal("1000"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    for (int n : new int[] {2, 5}) {
      PaymentMethodFormTest.type(r, "NUMERO", 1);
      PaymentMethodFormTest.type(r, "NUMERO", n);
      PaymentMethodFormTest.type(r, "CONTIP", n == 2 ? "P" : "A");
      PaymentMethodFormTest.type(r, "CONCOD", n == 2 ? 1 : 2);
      PaymentMethodFormTest.focus(r, "IVABIM1");
      PaymentMethodFormTest.click(app.getToolBar().save);
      boolean[] changed = new boolean[1];
      FormTestApp.onEdt(() -> changed[0] = w.detailPanel.isChanged());
      assertTrue(!changed[0], "changes left after saving C/" + n);
    }
    assertEquals("[1000.00][0.00][0.00]", DemoCompany.rows(c, "SELECT BASERET FROM IVASOP WHERE ANYO="
        + FormTestApp.YEAR + " AND SERIE='C'"), FormTestApp.dialogs());
  }

  @Test
  void exemptSeriesLeftOnANewInvoiceTurnsOffItsRowsAndSaves() throws Exception {
    // Leaving Serie E (exempt) on a new invoice, its subject not read, clears the subject's
    // link: the VAT and "IVA No Deducible" rows are turned off with no error; E/1 is then saved.
    app.getConnection().createStatement().executeUpdate("INSERT INTO IVASSOP (CODIGO,NOMBRE,CONTRAP,TIPOFAC,TIPOREG,"
        + "TIPOPER,EXENTO,ISP,DUA) VALUES ('E','Exenta','6000000000','N','C','N',TRUE,FALSE,FALSE)");
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
    SupportedVatForm w = (SupportedVatForm) app.openForm("IVASOP");
    Row r = w.detailPanel.getRecord();
    PaymentMethodFormTest.click(app.getToolBar().clear);
    PaymentMethodFormTest.type(r, "SERIE", "E");
    assertEquals("false ", w.detailPanel.surchargeBase1.isEnabled() + " " + FormTestApp.dialogs());
    PaymentMethodFormTest.type(r, "NUMERO", 1);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 520));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "BASEEX", new BigDecimal("500"));
    PaymentMethodFormTest.click(app.getToolBar().save);
    assertEquals("[500.00]", DemoCompany.rows(app.getConnection(), "SELECT BASEEX FROM IVASOP WHERE SERIE='E'"), FormTestApp.dialogs());
  }

  @Test
  void lockStoredByItsWindowHoldsForTheNextInvoice() throws Exception {
    // The register has read its parameters on this connection before the lock is stored.
    invoice(11, 120);
    assertEquals("", FormTestApp.dialogs());
    VatLockDialog[] d = new VatLockDialog[1];
    FormTestApp.onEdt(() -> d[0] = new VatLockDialog(app, app.dataModel));
    VatLockView v = (VatLockView) d[0].getDialog();
    new SetVatLockTask(v, v, new XDate(FormTestApp.YEAR * 10000 + 131)).perform();
    invoice(12, 120);
    assertTrue(FormTestApp.dialogs().contains("El registro de IVA está bloqueado hasta la fecha '31-01-"));
  }

  /** An import series with DUA and its entries 1 and 2, their DUA registered on the given days. */
  static void duaEntries(String serie, int mmdd1, int mmdd2) throws Exception {
    java.sql.Statement s = app.getConnection().createStatement();
    s.executeUpdate("INSERT INTO IVASSOP (CODIGO,NOMBRE,CONTRAP,TIPOFAC,TIPOREG,TIPOPER,EXENTO,ISP,DUA) VALUES ('"
        + serie + "','DUA " + serie + "','6000000000','N','C','X',FALSE,FALSE,TRUE)");
    int[] days = { mmdd1, mmdd2 };
    for (int n = 1; n <= 2; n++) {
      String day = "'" + new XDate(FormTestApp.YEAR * 10000 + days[n - 1]) + "'";
      s.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,DUANUMERO,DUAFECHA,DUAFECHAREG) VALUES ("
          + FormTestApp.YEAR + ",'" + serie + "'," + n + "," + day + ",'P',1,'DUA" + n + "'," + day + "," + day + ")");
    }
    if (!app.getConnection().getAutoCommit()) app.getConnection().commit();
  }

  @Test
  void previousOnTheDuaOfAForwarderInvoiceGoesToTheDuaRegisteredNext() throws Exception {
    // The DUA list runs newest first, so "Anterior" on DA/1 (20-03) goes to DA/2 (10-04).
    duaEntries("DA", 320, 410);
    Row r = ((SupportedVatForm) app.openForm("IVASOP")).detailPanel.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "C");
    PaymentMethodFormTest.type(r, "NUMERO", 95);
    PaymentMethodFormTest.type(r, "TRDUANYO", FormTestApp.YEAR);
    PaymentMethodFormTest.type(r, "TRDUSERIE", "DA");
    PaymentMethodFormTest.type(r, "TRDUNUMERO", 1);
    PaymentMethodFormTest.focus(r, "TRDUNUMERO");
    PaymentMethodFormTest.click(app.getToolBar().previous);
    assertEquals(2, r.getValueByName("TRDUNUMERO"), FormTestApp.dialogs());
  }

  @Test
  void savedForwarderInvoiceShowsItsDuaWhenLoaded() throws Exception {
    // C/96, the forwarder's invoice of DUA entry DB/2, shows DB/2 when its key is typed again.
    duaEntries("DB", 105, 110);
    Row r = ((SupportedVatForm) app.openForm("IVASOP")).detailPanel.getRecord();
    PaymentMethodFormTest.type(r, "SERIE", "C");
    PaymentMethodFormTest.type(r, "NUMERO", 96);
    PaymentMethodFormTest.type(r, "FECHAREG", new XDate(FormTestApp.YEAR * 10000 + 615));
    PaymentMethodFormTest.type(r, "CONCOD", 1);
    PaymentMethodFormTest.type(r, "IVABIM1", new BigDecimal("100"));
    PaymentMethodFormTest.type(r, "TRDUANYO", FormTestApp.YEAR);
    PaymentMethodFormTest.type(r, "TRDUSERIE", "DB");
    PaymentMethodFormTest.type(r, "TRDUNUMERO", 2);
    PaymentMethodFormTest.click(app.getToolBar().save);
    PaymentMethodFormTest.click(app.getToolBar().clear);
    PaymentMethodFormTest.type(r, "SERIE", "C");
    PaymentMethodFormTest.type(r, "NUMERO", 96);
    assertEquals("DB 2", r.getValueByName("TRDUSERIE") + " " + r.getValueByName("TRDUNUMERO"), FormTestApp.dialogs());
  }
}
