/*
 * Runs when the type editor's method changes. Method 0 clears the method name and fails with an
 * error; null and other methods pass.
 */
package app.ui;

import java.sql.SQLException;

class MethodValidator extends BackgroundTask {

  final AmortTypeEditor owner;

  MethodValidator(AmortTypeEditor owner, MessageHandler ctx) {
    super(ctx);
    this.owner = owner;
  }

  @Override
  public void perform() throws SQLException {
    Integer method = (Integer)owner.methodField.get();
    if (method != null && method.intValue() == 0) {
      owner.methodNameField.set((Object)null);
      throw new SQLException("El método de amortización 0 no es válido");
    }
  }
}
