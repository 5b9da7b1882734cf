/*
 * Imports amortization records from a text file with one CALL AMORTIZ_INSERT per record, whose
 * seventeen parameters are sixteen read fields plus an end date computed from the sale date and
 * coefficient. A real import first locks four tables in exclusive mode; a check-only run skips the
 * locks, rolls back after each row and, on an error, asks through AmortizationImportErrorPrompt
 * whether to go on. execute() runs importRows() and closes the reader on every path.
 */
package app.ui;

import apl.cont.call.AMORTIZ_SELECT;

import java.awt.EventQueue;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.PlatformUtil;
import lib.util.XDate;

class AmortizationImportWorker extends DbTaskDialog {

  private TypedLineReader reader;
  private boolean checkOnly;
  final DbSession session;

  AmortizationImportWorker (DbSession session, String pathName, boolean fromDos,
    boolean checkOnly) throws SQLException {

    super (session);
    this.session = session;
    this.checkOnly = checkOnly;

    try {
      reader = new TypedLineReader (pathName, fromDos);
    } catch (IOException ex) {
      // The constructor declares SQLException, so a file that cannot be opened surfaces as a
      // checked SQLException carrying the I/O message.
      throw new SQLException (ex.getMessage());
    }
  }

  @Override
  public void execute() {

    try {
      importRows ();
    } catch (IOException ex) {
      SQLException sqle = new SQLException (ex.getMessage());
      sqle.setStackTrace (ex.getStackTrace());
      // execute() declares no checked exceptions, so the wrapped error is raised through
      // sneakyThrow.
      throw sneakyThrow (sqle);
    }

    finally {
      try {
        reader.closeStreams();
        reader = null;
      } catch (IOException ex) { }
    }
  }

void importRows() throws IOException
  {
    PreparedStatement ps = null;

    try {
      // Lock de tablas
      //
      if (!checkOnly) {
        String[] table =
        {
          "CUENTAS",
          "AMORTIZ",
          "AMORDAT",
          "AMORLIN"
        };

        Statement st = getConnection().createStatement();
        try {
          for (int i = 0; i < table.length; i++) {
            setStatus ("Bloqueando... " + table[i]);
            st.executeUpdate ("LOCK TABLE "+table[i]+" IN EXCLUSIVE MODE");
          }
        } finally {
          st.close();
        }
      }

      // Lectura de la linea
      //
      ps = getConnection().prepareStatement ("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      Integer cuenta = null, amortiz;

      // The loop ends when isRunning() returns false or when the leading account field reads
      // as null.
      while (isRunning())  {
        Integer lAmortiz;
        String tipo, cuentaAc, gastoR, dpAcum, dpAmort;
        XDate inicio, fVenta;
        BigDecimal vResidual, precio, amAcumulada, coeficiente, amPeriodo;
        Boolean gDistribuido;

        // Fields must appear in the file in exactly this order; a null account number in the first
        // field ends the import.
        if ((cuenta = reader.readInteger()) == null)
          break;

        amortiz        = reader.readInteger();
        tipo           = reader.readNonEmpty();
        gDistribuido   = reader.readCustomBoolean ("S","N");
        inicio         = reader.readDate ();
        // These three codes go through readTranslatedText for padding, while tipo and dpAcum are
        // taken as read.
        cuentaAc       = readTranslatedText ();
        gastoR         = readTranslatedText ();
        dpAmort        = readTranslatedText ();
        precio         = reader.readScaledDecimal (2);
        dpAcum         = reader.readNonEmpty ();
        fVenta         = reader.readDate ();
        lAmortiz       = reader.readInteger ();
        vResidual      = reader.readScaledDecimal(2);
        amAcumulada    = reader.readScaledDecimal(2);
        coeficiente    = reader.readScaledDecimal(2);
        amPeriodo      = reader.readScaledDecimal(2);

        // Se calcula la fecha fin del periodo
        XDate fFin = AMORTIZ_SELECT.calcularFechaFin(fVenta, coeficiente);

        try {
          setStatus ((checkOnly ? "Comprobando" : "Importando") + ":   " + cuenta + " : " + amortiz);

          // Each setObject fills the next of the seventeen placeholders, so this order fixes which
          // value lands in which parameter; the last one is the computed end date.
          int field = 1;
          ps.setObject (field++, cuenta);
          ps.setObject (field++, amortiz);
          ps.setObject (field++, tipo);
          ps.setObject (field++, gDistribuido);
          ps.setObject (field++, inicio);
          ps.setObject (field++, cuentaAc);
          ps.setObject (field++, gastoR);
          ps.setObject (field++, dpAmort);
          ps.setObject (field++, precio);
          ps.setObject (field++, dpAcum);
          ps.setObject (field++, fVenta);
          ps.setObject (field++, lAmortiz);
          ps.setObject (field++, vResidual);
          ps.setObject (field++, amAcumulada);
          ps.setObject (field++, coeficiente);
          ps.setObject (field++, amPeriodo);
          ps.setObject (field++, fFin);

          ps.executeUpdate ();

          // Rolling back right after each insert means nothing from a check-only run stays in the
          // tables.
          if (checkOnly) getConnection().rollback();

        } catch (SQLException ex) {
          // In a real import the first failing row aborts everything; only a check-only run shows
          // the error and asks whether to continue.
          if (!checkOnly)
            throw ex;

          try {
            String msg = PlatformUtil.getErrorMessage (ex);
            EventQueue.invokeAndWait (new AmortizationImportErrorPrompt (this, msg));
          } catch (Throwable ex_) {
            SQLException sqle = new SQLException (ex_.toString());
            sqle.setStackTrace (ex_.getStackTrace());
            throw sqle;
          }
        }
  
      }
    }
    catch (Throwable th) {
        // Lets checked errors such as SQLException escape from a method that declares only
        // IOException.
        throw sneakyThrow (th);
    }
    finally {
      // The statement is closed quietly so a close failure cannot replace an exception already
      // being thrown.
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException ex) { }
      }
    }
  }

  /**
   * Returns null for a null field; otherwise pads the code, passing session.year to
   * padAccountCode.
   */
  private String readTranslatedText () throws SQLException, IOException
  {
    String cuentaC = reader.readNonEmpty();
    if (cuentaC != null)
      cuentaC = AccountSupport.padAccountCode (session.year, cuentaC);
    return cuentaC;
  }

  // Rethrows any exception without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
