package app.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;

import org.junit.jupiter.api.Test;

/**
 * The wide listings (VAT books and register) call setLandscape(false): the page turns to
 * landscape and ReportThread gets portrait false; setLandscape(true) turns it back.
 */
class ReportBaseTest
{
  @Test
  void setLandscapeFalseTurnsThePageWide() throws Exception
  {
    Application[] app = new Application[1];
    EventQueue.invokeAndWait(() -> app[0] = new Application("Informes") { });
    try {
      ReportBase report = new ReportBase(app[0], "Listado de IVA Repercutido") { };
      report.setLandscape(false);
      assertFalse(report.portrait);
      assertTrue(report.pageSize.width > report.pageSize.height);
      report.setLandscape(true);
      assertTrue(report.portrait);
      assertTrue(report.pageSize.width < report.pageSize.height);
    } finally {
      EventQueue.invokeAndWait(app[0]::dispose);
    }
  }
}
