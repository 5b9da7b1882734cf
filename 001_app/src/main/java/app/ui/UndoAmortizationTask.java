package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs AMORTIZ_DESHACER and shows column 1 of each returned row as progress. The loop ends when
 * the rows run out or isRunning returns false.
 */
class UndoAmortizationTask extends DbTaskDialog
{
  /*******************************************************************
			VARIABLES
   *******************************************************************/

  final UndoAmortizationDialog owner;


  /*******************************************************************
			CONSTRUCTOR
   *******************************************************************/

  UndoAmortizationTask (UndoAmortizationDialog parentTaskDialog)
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
    // Prepare the query
    Statement statement = getConnection().createStatement();
    try
    {

      // Perform the DB update and report the process in blocks.
      ResultSet result = statement.executeQuery
        ("CALL AMORTIZ_DESHACER");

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
