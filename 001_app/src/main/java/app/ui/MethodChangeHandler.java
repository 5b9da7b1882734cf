package app.ui;

import java.sql.SQLException;

/**
 * Applies the method rules in applyMethodRules whenever the method field changes.
 */
class MethodChangeHandler extends BackgroundTask {

  final AmortRecordModifyDialog owner;

  MethodChangeHandler(AmortRecordModifyDialog owner, MessageHandler ctx) {
    super(ctx);
    this.owner = owner;
  }

  @Override
  public void perform() throws SQLException {
    owner.applyMethodRules();
  }
}
