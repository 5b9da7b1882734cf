/*
 * Background task that stores in the caller's MutableValue whether the ACCESOS table holds a row
 * for the user DBA.
 */
package app.ui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.MutableValue;

/**
 * Manejador para verificar si existe el usuario DBA en la tabla de accesos.
 */
final class DbaAccessCheck extends BackgroundTask {

  //~ Contexto de la Aplicacion --------------------------------------------------------------------

  final Connection connection;

  final MutableValue resultHandler;

  //~ Constructores --------------------------------------------------------------------------------

  DbaAccessCheck(BaseFrame frame, Connection connection, MutableValue result) {
    super (frame);
    this.connection = connection;
    this.resultHandler = result;
  }

  //~ Metodos --------------------------------------------------------------------------------------

  @Override
  public void perform() throws SQLException {

    Statement st = connection.createStatement();
    try {
      // The INDEX clause limits the read to USUARIO equal to 'DBA', so rs.next() gives true when
      // at least one such row exists and false otherwise.
      ResultSet rs = st.executeQuery ("SELECT USUARIO FROM ACCESOS ORDER BY USUARIO INDEX USUARIO='DBA'");

      resultHandler.setValue (rs.next());
    } finally {
      // Closing the statement in finally also runs when the query throws.
      st.close();
    }
  }

}
