/*
 * Update step that runs UpgradeDatabase708.upgrade on this step's connection, with the menu
 * settings its owner supplies.
 */
package app.ui;

import java.sql.SQLException;


class UpgradeDatabase708Step extends DbUpdateStep
{
  final UpgradeDatabase708 owner;

  UpgradeDatabase708Step(UpgradeDatabase708 owner)
  {
    this.owner= owner;
  }

  public void execute()
    throws SQLException
  {
    UpgradeDatabase708.upgrade(getConnection(),owner.requireProgramNotOlder());
  }
}
