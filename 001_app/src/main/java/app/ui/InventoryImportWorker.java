/*
 * Imports inventory lines from a text file into INVENLIN, grouping consecutive lines with the same
 * account code and adding each group's quantity-times-price total to its INVENCAB row. execute()
 * locks three tables, optionally empties INVENCAB, prepares four statements and feeds each record
 * to addLine(), which calls closeAccount() whenever the code changes; execute() calls it once more
 * for the last group. The current account, line number and total are fields shared by these
 * methods.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XArray;

class InventoryImportWorker extends DbTaskDialog {

  private boolean               deleteFirst;
  private TypedLineReader       reader;
  private PreparedStatement     cuentaAcPS, cuentaAiPS, invenLinPS, invenCabPS;
  /**
   * One-element list reused as the GET_COLAUTO argument; slot 0 holds the current account code.
   */
  private XArray                packet = new XArray (1);
  private String                lastAccountCode;
  private BigDecimal            total;
  private int                   line;
  final InventoryImportWindow   owner;

  InventoryImportWorker (InventoryImportWindow owner, String pathName, boolean fromDos,
    boolean deleteFirst)
  {
    super (owner);
    this.owner = owner;

    try {
      this.deleteFirst = deleteFirst;
      reader = new TypedLineReader (pathName, fromDos);

    } catch (IOException ex) {
      SQLException sqle = new SQLException (ex.getMessage());
      sqle.setStackTrace (ex.getStackTrace());
      throw sneakyThrow (sqle);
    }

  }

  @Override
  public void execute() throws SQLException
  {
    Statement st = null;
    try {
      Connection conn = getConnection ();
      st = conn.createStatement();

      st.executeUpdate ("LOCK TABLE CUENTAS  IN EXCLUSIVE MODE");
      st.executeUpdate ("LOCK TABLE INVENCAB IN EXCLUSIVE MODE");
      st.executeUpdate ("LOCK TABLE INVENLIN IN EXCLUSIVE MODE");

      if  (deleteFirst)
        st.executeUpdate ("DELETE FROM INVENCAB");

      // Preparacion
      //
      cuentaAcPS = conn.prepareStatement ("CALL GET_COLAUTO (FALSE,'INVENLIN','CUENTA,LINEA',?)");
      // Fills slot 0 so addLine() can set() it; set on an empty list throws
      // IndexOutOfBoundsException.
      packet.add (null);

      cuentaAiPS = conn.prepareStatement ("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES (?,0)");
      invenLinPS = conn.prepareStatement ("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES (?,?,?,?,?)");
      invenCabPS = conn.prepareStatement ("UPDATE INVENCAB SET TOTAL=TOTAL+? WHERE CUENTA=?");

      // Lectura de las lineas
      //
      String accountCode;
      while (isRunning()) {
        if ((accountCode = reader.readNonEmpty()) == null)
          break;

        accountCode = AccountSupport.padAccountCode (owner.rowCount, accountCode);
        String accountName = reader.readNonEmpty();
        BigDecimal quantity= reader.readScaledDecimal(2);
        BigDecimal price = reader.readScaledDecimal(2);

        addLine (accountCode, accountName, quantity, price);
      }

      // Cierre de la ultima cuenta
      //
      closeAccount ();

    } catch (IOException ex) {
        throw new SQLException (ex.getMessage());
    }

    finally {
      // Each close goes through closeStatement, so a null or failing statement does not stop the
      // rest from closing.
      closeStatement (st);
      closeStatement (cuentaAcPS);
      closeStatement (cuentaAiPS);
      closeStatement (invenLinPS);
      closeStatement (invenCabPS);
      try {
        reader.closeStreams();
        reader = null;
      } catch (IOException ex) {
      }
    }
  }

  private void addLine (String cuenta, String nombre, BigDecimal cantidad, BigDecimal precio)
    throws SQLException
  {
    // Nueva cuenta
    //
    if  (!cuenta.equals (lastAccountCode)) {
      // Codes are compared only with the previous record, so a code that reappears later is closed
      // and reopened, querying GET_COLAUTO again.
      closeAccount ();

      lastAccountCode = cuenta;
      total = AppConstants.CERO;

      packet.set (0, cuenta);
      cuentaAcPS.setObject (1, packet);
      ResultSet rs = cuentaAcPS.executeQuery ();
      rs.next();
      line = rs.getInt (1);

      // A returned line number of 1 inserts a header row with TOTAL 0 first; any other number
      // leaves the header as it is.
      if (line == 1) {
        cuentaAiPS.setObject (1, cuenta);
        cuentaAiPS.executeUpdate ();
      }
    }

    // Stores the current line
    //
    cantidad = cantidad.setScale (2, RoundingMode.HALF_UP);
    precio   = precio.setScale (2, RoundingMode.HALF_UP);
    // Both values are rounded to two places first, so quantity 2.005 and price 3.5 become 2.01 and
    // 3.50 and add 7.0350 to the total.
    total    = total.add (cantidad.multiply (precio));

    int field = 1;
    invenLinPS.setObject (field++, cuenta);
    invenLinPS.setObject (field++, Integer.valueOf (line));
    invenLinPS.setObject (field++, nombre);
    invenLinPS.setObject (field++, cantidad);
    invenLinPS.setObject (field++, precio);
    invenLinPS.executeUpdate ();

    setStatus ("Realizado hasta:  "+cuenta+","+line);

    // Advancing after the insert gives the next record of the same account the following line
    // number.
    ++line;
  }

  private void closeAccount () throws SQLException
  {
    // A null lastAccountCode, as with an empty file, skips the update before total is read; a zero
    // total skips it too.
    if  (lastAccountCode != null && total.signum() != 0) {
      invenCabPS.setObject (1, total);
      invenCabPS.setObject (2, lastAccountCode);
      // An update touching no row means the account has no INVENCAB row, which aborts the import
      // with a bare SQLException.
      if  (invenCabPS.executeUpdate() == 0)
        throw new SQLException ();
    }
  }

  private static void closeStatement (Statement s)
  {
    if  (s != null) {
      try {
        s.close();
      } catch (SQLException ex) {
      }
    }
  }

  // Rethrows any exception without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
