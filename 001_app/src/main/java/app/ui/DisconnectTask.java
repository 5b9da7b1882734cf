package app.ui;

import java.sql.SQLException;

class DisconnectTask extends BackgroundTask
{
  /*-------------------------------------------------------------
                           VARIABLES
    -------------------------------------------------------------*/

  final AccountingApp owner;


  /*=============================================================
                         CONSTRUCTOR
    =============================================================*/

  DisconnectTask (AccountingApp owner, BaseFrame messageHandler)
  {
    // Inititalization
    super (messageHandler);
    this.owner = owner;
  }
  

  /*=============================================================
                       CLOSE PHASE 3 METHODS
    =============================================================*/

  @Override
  public void perform() throws SQLException
  {
    // Release the current connection
    owner.createDataUpdater().runUpdate (owner.getConnection());

    // If releasing left the connection closed, a new one is opened before the state below is
    // reset.
    if (owner.getConnection().isClosed())
      owner.reconnect();

    // Delete the certificate cached for the previous company
    owner.certificateHolder = null;

    // Rebuild the data model of the company
    owner.refreshData();
  }
}
