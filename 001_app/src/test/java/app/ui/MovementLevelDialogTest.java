package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J54: the movement level dialog shows the company's level and takes a new one only from 6 to 10.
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
    assertThrows(MissingFieldException.class, check::perform);
    content.newLevel.set((Object) Integer.valueOf(5));
    assertEquals("El nivel de movimiento debe estar entre 6 y 10.",
        assertThrows(SQLException.class, check::perform).getMessage());
    content.newLevel.set((Object) Integer.valueOf(8));
    check.perform();
  }
}
