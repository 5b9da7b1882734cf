/*
 * Reads journal entry records of nine fields each from a text file and sends them in packets of 32
 * to the APUNTES_IMPORTAR call, after one first call with a null argument. The two account fields
 * are padded to the owner's movement level; a local counter tracks the position inside each entry
 * only to build the status text. The reader and statement are closed in the finally block on every
 * path.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

  class EntriesImportWorker extends DbTaskDialog {
  private TypedLineReader reader;

  private PreparedStatement statement;
  final EntriesImportWindow owner;

  EntriesImportWorker (EntriesImportWindow owner, String pathName, boolean fromDos) throws SQLException
  {
    super (owner);
    this.owner = owner;

    try {
      reader = new TypedLineReader (pathName, fromDos);
    } catch (IOException ex) {
      throw new SQLException (ex.getMessage());
    }
  }

  @Override
  public void execute() throws SQLException
  {

    try {
      int packetSize = 32, line = 1;

      XArray packet = new XArray (packetSize);
      statement = getConnection().prepareStatement ("CALL APUNTES_IMPORTAR (?)");
      statement.setObject (1, null);

      statement.executeUpdate();

      Integer lastAsiento = null;
      Integer asiento;

      while (isRunning())
      {
        Integer linia;
        XDate fecha;
        String conceptal, documento, cuenta, tipoIVA, cuentaC;
        BigDecimal importe;

        if  ((asiento = reader.readInteger ()) == null)
          break;

        fecha         =       reader.readDate ();
        conceptal     =       readAccount ();
        documento     =       reader.readNonEmpty ();
        importe       =       reader.readScaledDecimal (2);
        cuenta        =       readAccount ();
        linia         =       reader.readInteger ();
        tipoIVA       =       reader.readNonEmpty ();
        cuentaC       =       reader.readNonEmpty ();

        // Only adjacent records are compared, so an entry number that comes back later in the file
        // starts counting at 1 again.
        if (lastAsiento == null || !lastAsiento.equals (asiento)) {
          line = 1;
          lastAsiento = asiento;
        }

        XArray parmList = new XArray (9);

        parmList.add (asiento);
        parmList.add (fecha);
        parmList.add (conceptal);
        parmList.add (documento);
        parmList.add (importe);
        parmList.add (cuenta);
        parmList.add (linia);
        parmList.add (tipoIVA);
        parmList.add (cuentaC);

        packet.add (parmList);
        // line counts records seen in the current entry and only feeds the status text; the file's
        // own linia value is what gets sent.
        ++line;

        if  (packet.size() >= packetSize) {
          flushBatch (packet);

          String msg = "Realizado hasta:   " + asiento;
          // The count is shown only once an entry passes the packet size: after 32 records of
          // entry 5, line is 33 and the status reads "Realizado hasta:   5 : 33".
          if (line > packetSize)
            msg += " : " + line;
          setStatus (msg);
        }
      }

      if  (packet.size() > 0)
        flushBatch (packet);

      statement.close();

    } catch (IOException ex) {
      throw new SQLException (ex.getMessage());
    }

    finally {
      try {
        if (statement != null)
          statement.close();
      } catch (SQLException ex) {}
      try {
        reader.closeStreams();
        reader = null;
      } catch (IOException ex) {}
    }
  }

  private String readAccount () throws SQLException, IOException
  {
    String accountCode = reader.readNonEmpty();
    if (accountCode != null)
      accountCode = AccountSupport.padAccountCode (owner.rowCount, accountCode);
    return accountCode;
  }

  private void flushBatch (ArrayList packet) throws SQLException
  {
    // The whole packet, a list of nine-value lists, goes as the single parameter, and clearing it
    // afterwards starts the next packet empty.
    statement.setObject (1, packet);
    statement.executeUpdate();
    packet.clear();
  }

}
