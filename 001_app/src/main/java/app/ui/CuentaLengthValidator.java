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

    // Only the length is checked, so "12345" is rejected and "1234" passes. The characters
    // themselves are not checked.
    final String val = page.cuentaField.getText();
    final int len = val.length();

    if (len > 4) {
      throw new SQLException ("La cuenta debe tener 4 dígitos como máximo");
    }
  }

}
