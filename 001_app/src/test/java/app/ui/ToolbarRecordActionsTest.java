package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shared toolbar on the payment methods form (FORMASPAGO): "Cambiar Clave"
 * renumbers the current record through its dialog, and "Menú" lists the record in its view.
 */
class ToolbarRecordActionsTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** The window of class c once it shows (the toolbar opens it after the click returns). */
  static <T extends Window> T shown(Class<T> c) throws Exception {
    for (int i = 0; i < 50; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (c.isInstance(w) && w.isShowing()) return c.cast(w);
    }
    throw new AssertionError("no " + c.getSimpleName() + ": " + FormTestApp.dialogs());
  }

  static String codes() throws Exception {
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT CODIGO FROM FORMASPAGO ORDER BY CODIGO");
    String s = "";
    while (rs.next()) s += rs.getObject(1) + " ";
    return s.trim();
  }

  @Test
  void changeKeyRenumbersTheRecord() throws Exception {
    DataForm f = app.openForm("FORMASPAGO").getCurrentTable();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", 20);
    PaymentMethodFormTest.type(f.getRecord(), "NOMBRE", "Veinte");
    PaymentMethodFormTest.click(tb.save);
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", 20);
    assertTrue(tb.changePassword.isEnabled());
    EventQueue.invokeLater(tb.changePassword::doClick);
    ChangeKeyDialog d = shown(ChangeKeyDialog.class);
    FormTestApp.onEdt(() -> f.keyEditRecord.setValueByName("CODIGO", 21));
    EventQueue.invokeLater(d::clickAccept);
    for (int i = 0; i < 50 && d.isShowing(); i++) Thread.sleep(100);
    assertEquals("1 21", codes());
    assertEquals(21, f.getRecord().getValueByName("CODIGO"));
  }

  @Test
  void aSupplierSavesAnEditAfterItsKeyChange() throws Exception {
    // The supplier form keeps its PROVEEDORES row as a detail table: after the key change it is
    // reread under the new key, so the next save finds its rows.
    FormWindow w = app.openForm("PROVEEDORES");
    DataForm f = w.getCurrentTable();
    MaintenanceToolBar tb = app.getToolBar();
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", 21);
    PaymentMethodFormTest.type(f.getRecord(), "CUENTA", "4000000021");
    PaymentMethodFormTest.type(f.getRecord(), "NOMBREF", "Proveedor Veintiuno");
    PaymentMethodFormTest.click(tb.save);
    EventQueue.invokeLater(tb.changePassword::doClick);
    ChangeKeyDialog d = shown(ChangeKeyDialog.class);
    FormTestApp.onEdt(() -> f.keyEditRecord.setValueByName("CODIGO", 22));
    EventQueue.invokeLater(d::clickAccept);
    for (int i = 0; i < 50 && d.isShowing(); i++) Thread.sleep(100);
    PaymentMethodFormTest.type(f.getRecord(), "POBLACION", "Teruel");
    PaymentMethodFormTest.click(tb.save);
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery(
        "SELECT CODIGO,POBLACION,CUENTA FROM CONTACTOS WHERE TIPO='P' AND CODIGO>20");
    assertTrue(rs.next());
    assertEquals("22 Teruel 4000000021", rs.getObject(1) + " " + rs.getObject(2) + " " + rs.getObject(3), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }

  /**
   * A form set to close after a save closes once the record is saved, and one set to close after
   * an insert closes after its record is deleted (no menu form sets them yet; on IMPUTACIONES).
   */
  @Test
  void formsThatCloseAfterSavingCloseAfterASaveAndADelete() throws Exception {
    FormWindow w = app.openForm("IMPUTACIONES");
    DataForm f = w.getCurrentTable();
    f.closeAfterSave = true;
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", "ADM");
    PaymentMethodFormTest.type(f.getRecord(), "NOMBRE", "Administración");
    PaymentMethodFormTest.click(app.getToolBar().save);
    for (int i = 0; i < 50 && !w.isClosed(); i++) { Thread.sleep(100); FormTestApp.onEdt(() -> { }); }
    assertTrue(w.isClosed(), "save: " + FormTestApp.dialogs());
    assertEquals("ADM ", PartyCardsTest.rows(app.getConnection(), "SELECT CODIGO FROM IMPUTACIONES"));

    f.closeAfterSave = false;
    w = app.openForm("IMPUTACIONES");
    f = w.getCurrentTable();
    f.closeAfterInsert = true;
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", "ADM");
    PaymentMethodFormTest.click(app.getToolBar().delete);
    for (int i = 0; i < 50 && !w.isClosed(); i++) { Thread.sleep(100); FormTestApp.onEdt(() -> { }); }
    assertTrue(w.isClosed(), "delete: " + FormTestApp.dialogs());
    assertEquals("", PartyCardsTest.rows(app.getConnection(), "SELECT CODIGO FROM IMPUTACIONES"));
    f.closeAfterInsert = false;
  }

  @Test
  void menuShowsTheRecord() throws Exception {
    DataForm f = app.openForm("FORMASPAGO").getCurrentTable();
    PaymentMethodFormTest.type(f.getRecord(), "CODIGO", 1);
    EventQueue.invokeLater(app.getToolBar().menu::doClick);
    RelatedView v = shown(RelatedView.class);
    String[] text = new String[1];
    FormTestApp.onEdt(() -> {
      javax.swing.JScrollPane sp = (javax.swing.JScrollPane) v.getContentPane().getComponent(0);
      text[0] = ((javax.swing.JTextArea) sp.getViewport().getView()).getText();
      v.dispose();
    });
    assertTrue(text[0].contains("NOMBRE: Contado"), text[0]);
  }
}
