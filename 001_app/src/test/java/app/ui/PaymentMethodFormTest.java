package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A single-record form (payment methods, FORMASPAGO) opened as its menu entry
 * does, with the demo company: the toolbar's insert, navigation, find by key, modify, required
 * field, undo and delete.
 */
class PaymentMethodFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Types a value into a field and leaves it, which runs its validators. */
  static void type(Row r, String col, Object v) throws Exception {
    FormTestApp.onEdt(() -> ((JComponent) r.holderOf(col)).requestFocusInWindow());
    FormTestApp.onEdt(() -> {
      r.setValueByName(col, v);
      if (r.holderOf(col) instanceof CodeTextField) ((CodeTextField) r.holderOf(col)).runValidators(false);
    });
  }

  /**
   * Puts the toolbar's navigation buttons on a field, as focusing it does. The focus moves there
   * first, so the first field's pending focus (focusFirst) cannot rebind the buttons afterwards.
   */
  static void focus(Row r, String col) throws Exception {
    JComponent c = (JComponent) r.holderOf(col);
    FormTestApp.onEdt(c::requestFocusInWindow);
    for (int i = 0; i < 50 && !c.isFocusOwner(); i++) FormTestApp.onEdt(() -> Thread.sleep(100));
    FormTestApp.onEdt(() -> {
      for (FocusListener l : c.getFocusListeners()) l.focusGained(new FocusEvent(c, FocusEvent.FOCUS_GAINED));
    });
  }

  static void click(AbstractButton b) throws Exception { FormTestApp.onEdt(b::doClick); }

  static String names() throws Exception {
    java.sql.ResultSet rs = app.getConnection().createStatement().executeQuery("SELECT CODIGO,NOMBRE FROM FORMASPAGO");
    String s = "";
    while (rs.next()) s += rs.getObject(1) + "=" + rs.getObject(2) + " ";
    return s.trim();
  }

  @Test
  void insertNavigateFindModifyUndoDelete() throws Exception {
    Row r = app.openForm("FORMASPAGO").getCurrentTable().getRecord();
    MaintenanceToolBar tb = app.getToolBar();
    // Two inserts: a free typed code is kept.
    type(r, "CODIGO", 10);
    type(r, "NOMBRE", "Uno");
    click(tb.save);
    click(tb.clear);
    assertEquals(null, r.getValueByName("NOMBRE"));
    type(r, "CODIGO", 11);
    type(r, "NOMBRE", "Dos");
    click(tb.save);
    assertEquals("1=Contado 10=Uno 11=Dos", names());

    focus(r, "CODIGO");
    click(tb.first);
    assertEquals("Contado", r.getValueByName("NOMBRE"));
    click(tb.next);
    assertEquals("Uno", r.getValueByName("NOMBRE"));
    click(tb.last);
    assertEquals("Dos", r.getValueByName("NOMBRE"));
    click(tb.previous);
    assertEquals("Uno", r.getValueByName("NOMBRE"));

    // Find by key, then modify.
    type(r, "CODIGO", 11);
    assertEquals("Dos", r.getValueByName("NOMBRE"));
    type(r, "NOMBRE", "Tres");
    click(tb.save);
    assertEquals("1=Contado 10=Uno 11=Tres", names());
    FormTestApp.dialogs();

    // A required field left empty: the form's message, nothing saved; undo brings the value back.
    type(r, "NOMBRE", null);
    click(tb.save);
    assertTrue(FormTestApp.dialogs().contains("Es necesario introducir: Nombre"));
    click(tb.undo);
    assertEquals("Tres", r.getValueByName("NOMBRE"));

    type(r, "CODIGO", 10);
    click(tb.delete);
    assertTrue(FormTestApp.dialogs().contains("¿Desea borrar el registro actual?"));
    assertEquals("1=Contado 11=Tres", names());
    // The deleted record leaves the form: it is cleared for a new one.
    assertEquals(null, r.getValueByName("NOMBRE"));
  }
}
