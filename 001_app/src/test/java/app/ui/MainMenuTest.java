package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Menus and permissions: the codes of the menu tree, which fill table MENUS and come back
 * as revokes, must be the keys FrameKeyRegistry checks before a menu item is added.
 */
class MainMenuTest {

  @Test
  void revokedMenuCodesHideTheirFormReportAndProcess() {
    MainMenu menu = new MainMenu();
    FrameKeyRegistry rights = new FrameKeyRegistry();
    assertTrue(rights.isFrameFree("CUENTAS"));
    for (String code : menu.getMenuCodes())
      rights.addKey(code);
    assertFalse(rights.isFrameFree("CUENTAS"));
    assertFalse(rights.isReportFree("BalanceSumasYSaldos"));
    assertFalse(rights.isProcessFree("Backup"));
    // A code that is no menu entry of its kind stays free.
    assertTrue(rights.isProcessFree("CUENTAS"));
  }

  @Test
  void entriesGiveTheLabelsOfTheMenuItems() {
    MainMenu menu = new MainMenu();
    assertEquals("Mantenimiento", menu.getFormNode("CUENTAS").getLabel());
    assertEquals("Listado", menu.getReportNode("CUENTAS").getLabel());
    assertEquals("C. Empresa / Año", menu.getProcessNode("CambioEjercicio").getLabel());
    assertEquals(Icons.configureIcon, menu.getFormNode("PARKEYSTORE").getIcon());
  }
}
