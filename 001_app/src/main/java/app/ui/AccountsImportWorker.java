/*
 * Reads account records of four fields each from a text file and passes them in packets to the
 * CUENTASMOV_IMPORTAR call, committing each packet or, in check-only mode, rolling it back. The
 * constructor opens the reader, importAccounts() drives the read loop and flushBatch() sends and
 * ends each packet, while execute() closes the statement and reader whatever happens. In
 * check-only mode a failing packet raises a yes/no prompt instead of stopping the import.
 */
package app.ui;

import java.awt.EventQueue;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class AccountsImportWorker extends DbTaskDialog {

  private TypedLineReader reader;
  private PreparedStatement statement;
  private boolean checkOnly, autoCreate;
  final AccountsImportWindow owner;

  AccountsImportWorker (AccountsImportWindow owner, String pathName, boolean fromDos,
    boolean checkOnly, boolean autoCreate)
  {
    super (owner);
    this.owner = owner;

    try {

      this.checkOnly = checkOnly;
      this.autoCreate = autoCreate;

      reader = new TypedLineReader (pathName, fromDos);

    } catch (IOException ex) {
      SQLException sqle = new SQLException (ex.getMessage());
      sqle.setStackTrace (ex.getStackTrace());
      // The constructor declares no exceptions, so sneakyThrow raises the SQLException unchecked,
      // carrying the IOException's stack trace.
      throw sneakyThrow (sqle);
    }

  }

  @Override
  public void execute() throws SQLException
  {
    try {
      importAccounts ();

    } catch (IOException ex) {
        throw new SQLException (ex.getMessage());
    }

    finally {
      if  (statement != null)
        statement.close();
      try {
        reader.closeStreams();
        reader = null;
      } catch (IOException ex) {
      }
    }
  }

private void importAccounts() throws IOException
  {
    try {
      XArray packet;

      // One record per packet in check-only mode lets each failure be reported on its own;
      // otherwise 32 records go per call, so 70 records flush after the 32nd and 64th and the last
      // 6 after the loop.
      int packetSize = (checkOnly ? 1 : 32);
      packet = new XArray (packetSize);

      statement = getConnection().prepareStatement ("CALL CUENTASMOV_IMPORTAR (?,?)");

      // Lectura
      //
      String accountCode = null;
      while (isRunning()) {

        if ((accountCode = reader.readNonEmpty()) == null)
          break;

        // Padding uses owner.rowCount, the movement level stored by the window.
        accountCode = AccountSupport.padAccountCode (owner.rowCount, accountCode);
        String accountName = reader.readNonEmpty ();

        BigDecimal debtor  = reader.readScaledDecimal (2);
        BigDecimal creditor= reader.readScaledDecimal(2);

        XArray parmList = new XArray (4);

        parmList.add (accountCode);
        parmList.add (accountName);
        parmList.add (debtor);
        parmList.add (creditor);

        packet.add (parmList);

        if  (packet.size() >= packetSize) {
          try {
            flushBatch (packet);
            setStatus ("Realizado hasta:   " + accountCode);
          } catch (SQLException ex) {
  
            // Control de errores
            //
            if (!checkOnly)
              throw ex;
  
              try {
                String msg = ex.getMessage();
                // invokeAndWait blocks the worker until the user answers; the clear() then drops
                // the failed record so it is not sent again with the next one.
                EventQueue.invokeAndWait (new AccountsImportErrorPrompt(this, msg));
                packet.clear();
              } catch (Throwable ex_) {
              SQLException sqle = new SQLException (ex_.toString());
              sqle.setStackTrace (ex_.getStackTrace());
              throw sqle;
            }
          }
        }
      }

      if  (packet.size() > 0)
        flushBatch (packet);
    }
    catch (Throwable th) {
        // Lets checked SQL errors escape unchanged from a method that declares only IOException.
        throw sneakyThrow (th);
    }

  }

  private void flushBatch (ArrayList packet) throws SQLException
  {
    statement.setObject (1, packet);
    statement.setObject(2, Boolean.valueOf(autoCreate));
    statement.executeUpdate();
    // Rolling back keeps a check-only run from changing data while the call still runs for each
    // record and can report errors.
    if  (checkOnly)
      getConnection().rollback();
    else
      getConnection(). commit();
    packet.clear();
  }

  // Rethrows any exception without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
