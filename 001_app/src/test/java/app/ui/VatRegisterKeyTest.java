package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.math.BigDecimal;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.XDate;

/**
 * The key ANYO,SERIE,NUMERO of the output-VAT register (IVAREP): leaving the series must let the
 * cursor go on to the number, and a number typed before the series is left loads its invoice.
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
}
