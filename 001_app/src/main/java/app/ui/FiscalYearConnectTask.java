/*
 * Background task that replaces a shared connection with the one for the current fiscal year.
 * perform reads the company code and year from the owner's fiscalYear row. It revokes session
 * permissions on the connection held in connectionSource, closes it, and stores a new connection
 * obtained under an alias built from dbAlias, year and company.
 */
package app.ui;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.MutableValue;

class FiscalYearConnectTask extends BackgroundTask
{
  /*-------------------------------------------------------------
                           VARIABLES
    -------------------------------------------------------------*/

  final AccountingApp owner;
  /**
   * Holds the Connection in use; perform swaps the value inside it, so the caller keeps the same
   * holder and sees the new connection.
   */
  final MutableValue connectionSource;


  /*=============================================================
                         CONSTRUCTOR
    =============================================================*/

  FiscalYearConnectTask (AccountingApp owner, BaseFrame messageHandler,
      MutableValue connectionSource)
  {
    // Inititalization
    super (messageHandler);
    this.owner = owner;
    this.connectionSource = connectionSource;
  }
  

  /*=============================================================
                       CLOSE PHASE 3 METHODS
    =============================================================*/

  @Override
  public void perform() throws SQLException
  {
    Integer company = owner.fiscalYear.getInteger ("CODIGO");
    Integer year = owner.fiscalYear.getInteger ("ANYO");

    // Revoke permissions for session users
    owner.applyPermissionRevokes ((Connection)
	connectionSource.getValue(), company);

    // Close the old connection
    ((Connection) connectionSource.getValue()).close();

    // Connect to the year's connection
    String alias = owner.dbAlias + "_" + year + "_" + company;

    // Save the connection value
    connectionSource.setValue (owner.obtainConnection (alias));	
  }
}
