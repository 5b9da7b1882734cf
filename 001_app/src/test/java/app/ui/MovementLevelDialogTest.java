/*
 * Tests the movement level dialog and the change of level. MovementLevelValidator on the dialog's
 * content rejects a missing new level with MissingFieldException and level 5 with an SQLException
 * carrying the range message, and accepts 8. MovementLevelUpdater, run to level 8 after importing
 * one entry, must leave that entry's first line on the shortened account codes.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static apl.cont.call.DemoCompany.line;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import apl.cont.call.DemoCompany;

/**
 * The movement level dialog shows the company's level and takes a new one only from 6 to 10;
 * the change carries the entry lines to the new account codes.
 */
class MovementLevelDialogTest {
  static FormTestApp app;

  @BeforeAll
  static void openCompany() throws Exception { app = FormTestApp.open(); }

  @AfterAll
  static void closeCompany() throws Exception { FormTestApp.close(app); }

  @Test
  void newLevelMustBeFromSixToTen() throws Exception {
    MovementLevelDialog[] d = new MovementLevelDialog[1];
    FormTestApp.onEdt(() -> d[0] = new MovementLevelDialog(app, app.dataModel));
    MovementLevelContent content = (MovementLevelContent) d[0].dialog;
    MovementLevelValidator check = new MovementLevelValidator(content, content, d[0]);
    // No new level set yet: the missing field is reported first.
    assertThrows(MissingFieldException.class, check::perform);
    content.newLevel.set((Object) Integer.valueOf(5));
    assertEquals("El nivel de movimiento debe estar entre 6 y 10.",
        assertThrows(SQLException.class, check::perform).getMessage());
    content.newLevel.set((Object) Integer.valueOf(8));
    // 8 lies within 6 to 10, so perform returns without throwing.
    check.perform();
  }

  @Test
  void anEntryLineFollowsItsAccountToTheNewLevel() throws Exception {
    XDate march = new XDate(FormTestApp.YEAR * 10000 + 315);
    // Entry 1 moves 25.00 between 5700000000 and 7000000000, each side naming the other as
    // counter-account.
    DemoCompany.importLines(app.getConnection(), line(1, march, "5700000000", "D", "25.00", "7000000000"),
        line(1, march, "7000000000", "H", "25.00", "5700000000"));
    app.getConnection().commit();
    MovementLevelDialog[] d = new MovementLevelDialog[1];
    MovementLevelUpdater[] u = new MovementLevelUpdater[1];
    FormTestApp.onEdt(() -> u[0] = new MovementLevelUpdater(d[0] = new MovementLevelDialog(app, app.dataModel), 8));
    // The updater runs on its own thread; this waits at most 300 × 100 ms = 30 s for it to finish.
    for (int i = 0; i < 300 && u[0].isRunning(); i++) Thread.sleep(100);
    ResultSet rs = app.getConnection().createStatement()
        .executeQuery("SELECT CUENTA,CONTRAP FROM APUNTES WHERE ASIENTO=1 AND LINEA=1");
    rs.next();
    // At level 8 both ten-digit codes become their first eight digits: 5700000000 to 57000000 and
    // 7000000000 to 70000000. Captured dialog text is the failure message.
    assertEquals("57000000/70000000", rs.getString(1) + "/" + rs.getString(2), FormTestApp.dialogs());
  }
}
