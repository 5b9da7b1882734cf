/*
 * Background check on the account field that fails with an SQLException when its text is longer
 * than four characters: "4301" passes, "43010" fails.
 */
package app.ui;

import java.sql.SQLException;

class CuentaLengthValidator extends BackgroundTask {

  final CuentasPage page;

  CuentaLengthValidator (CuentasPage page, MessageHandler handler) {
    super (handler);
    this.page = page;
  }

  @Override
  public void perform() throws SQLException {

    final int len = page.cuentaField.getText().length();

    if (len > 4) {
      throw new SQLException ("La cuenta debe tener 4 dígitos como máximo");
    }
  }

}
