package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J178 on the journal entry window (ASIENTOS, a header form with a grid of lines) opened as its
 * menu entry does: an account code of a line fills its name from CUENTAS, and the toolbar's
 * search button opens the accounts search dialog for it.
 */
class EntryFrameTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void accountCodeFillsItsNameAndOpensItsSearchDialog() throws Exception {
    EntryFrame w = (EntryFrame) app.openForm("ASIENTOS");
    EntryLinesPanel lines = w.linesPanel;
    Row r = lines.getRecord();
    FormTestApp.onEdt(() -> w.setCurrentTable(lines));
    PaymentMethodFormTest.type(r, "CUENTA", "5720000000");
    java.lang.reflect.Field f = EntryLinesPanel.class.getDeclaredField("descriptionField");
    f.setAccessible(true);
    assertEquals("Bancos e instituciones de crédito c/c vista, euros", ((CodeTextField) f.get(lines)).get());

    PaymentMethodFormTest.focus(r, "CUENTA");
    EventQueue.invokeLater(app.getToolBar().search::doClick);
    LookupDialog shown = null;
    for (int i = 0; i < 50 && shown == null; i++) {
      Thread.sleep(100);
      for (Window d : Window.getWindows())
        if (d instanceof LookupDialog && d.isShowing()) shown = (LookupDialog) d;
    }
    assertTrue(shown != null, "no search dialog");
    LookupDialog d = shown;
    FormTestApp.onEdt(() -> d.setVisible(false));
    assertEquals(d, app.getSearchDialog("CUENTASMOV"));
  }
}
