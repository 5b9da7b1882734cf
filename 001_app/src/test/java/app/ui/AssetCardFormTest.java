package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.util.Holder;
import lib.util.XDate;

/**
 * Asset cards (Contable > Amortizaciones > Fichas) and depreciation types, opened as the menu entry does on the demo
 * company.
 */
class AssetCardFormTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  /** Puts a value in a field and leaves it, which runs its validators. */
  static void type(Holder h, Object v) throws Exception {
    FormTestApp.onEdt(() -> ((JComponent) h).requestFocusInWindow());
    FormTestApp.onEdt(() -> {
      h.set(v);
      if (h instanceof CodeTextField) ((CodeTextField) h).runValidators(false);
    });
  }

  static Object first(String sql) throws Exception {
    ResultSet rs = app.getConnection().createStatement().executeQuery(sql);
    return rs.next() ? rs.getObject(1) : null;
  }

  @Test
  void aNewCardKeepsItsStartDateWhenTheTypeIsLeftAgainAndReopensWithIt() throws Exception {
    FormWindow w = app.openForm("AMORTIZ");
    AmortFichaPanel card = (AmortFichaPanel) w.getCurrentTable();
    Row r = card.getRecord();
    type(r.holderOf("TIPO"), 2);
    type(r.holderOf("CODIGO"), 6);
    type(r.holderOf("NOMBRE"), "Furgoneta Reparto");
    type(card.initialCost, new BigDecimal("12000.00"));
    type(card.coefficient, new BigDecimal("20.00"));
    type(card.acquisitionDate, new XDate(20260201));
    type(card.startDate, new XDate(20260301));
    // After the start date the focus comes round to Tipo; leaving it again reloads the new card.
    type(r.holderOf("TIPO"), 2);
    assertEquals(new XDate(20260301), card.startDate.getDate());
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(new XDate(20260301),
        XDate.get(first("SELECT FECHAINI FROM AMORDAT WHERE TIPO=2 AND CODIGO=6")), FormTestApp.dialogs());
    // The stored card is reloaded: no longer new, with its date from AMORTIZ_SELECT.
    assertFalse(card.isNewRecord());
    assertEquals(new XDate(20260301), card.startDate.getDate());
    FormTestApp.onEdt(w::dispose);
  }

  @Test
  void aDepreciationTypeIsSavedWithItsDefaultMethod() throws Exception {
    // Depreciation types: the method defaults to 1 (linear).
    FormWindow w = app.openForm("AMORTIP");
    Row r = w.getCurrentTable().getRecord();
    type(r.holderOf("CODIGO"), 9);
    type(r.holderOf("NOMBRE"), "Elementos de transporte");
    FormTestApp.onEdt(app.getToolBar().save::doClick);
    assertEquals(1, first("SELECT METODO FROM AMORTIP WHERE CODIGO=9"), FormTestApp.dialogs());
    FormTestApp.onEdt(w::dispose);
  }
}
