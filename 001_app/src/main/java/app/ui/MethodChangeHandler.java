package app.ui;

import java.sql.SQLException;

/**
 * Applies the method rules in clickAccept whenever the method field changes.
 */
class MethodChangeHandler extends ActionBase2 {

  final AmortRecordModifyDialog owner;

  MethodChangeHandler(AmortRecordModifyDialog owner, AppContext ctx) {
    super(ctx);
    this.owner = owner;
  }

  @Override
  public void execute() throws SQLException {
    owner.clickAccept();
  }
}
