package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs AMORTIZ_REALIZAR with the check box value as its only argument and reports column 1 of each
 * row as progress. It stops when the rows end or isRunning returns false.
 */
class RealizeAmortizationTask extends DbTaskDialog
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final RealizeAmortizationDialog owner;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  RealizeAmortizationTask (RealizeAmortizationDialog parentTaskDialog)
  {
    // Call the DbTaskDialog constructor
    super (parentTaskDialog);

    // Save a reference to the dialog
    this.owner = parentTaskDialog;
  }

  /*******************************************************************
			IMPLEMENTATION
   *******************************************************************/

  @Override
  public void execute() throws SQLException
  {
    PreparedStatement statement;
    ResultSet result;

    // Prepare the query
    statement = getConnection().prepareStatement (
      "CALL AMORTIZ_REALIZAR (?)");

    try
    {

      // Bind parameters
      statement.setObject (1, owner.generateButton.get());

      // Perform the DB update and report the process in blocks.
      result = statement.executeQuery ();

      // Repeat while there is data to process...
      while (isRunning() && result.next())
      {
        // Report the process progress
        setStatus("Realizado hasta:   " + result.getString(1));
      }

    }
    finally
    {
      // Close de statement
      statement.close();
    }
  }

}
