/*
 * Background task that calls the DLG_EMPRESA_ANYO procedure with one boolean argument and loads
 * the first returned row into the caller's Row; when no row comes back, the Row keeps what it
 * held.
 */
package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manejador para actualizar la informacion del año de trabajo.
 */
final class CompanyYearLoader extends BackgroundTask {

  //~ Contexto de ejecucion ------------------------------------------------------------------------

  final Connection connection;

  final boolean sqlAnyo;

  final Row callback;

  //~ Constructores --------------------------------------------------------------------------------

  CompanyYearLoader(BaseFrame frame, Connection connection, boolean anyo, Row callback) {
    super (frame);
    this.connection = connection;
    this.sqlAnyo = anyo;
    this.callback = callback;
  }

  //~ Metodos --------------------------------------------------------------------------------------

  @Override
  public void perform() throws SQLException {

    // The nested try blocks close the result set before the statement, even when the query or
    // loadFrom throws.
    PreparedStatement st = connection.prepareStatement ("CALL DLG_EMPRESA_ANYO (?)");
    try {
      st.setObject (1, sqlAnyo);

      ResultSet rs = st.executeQuery();
      try {

        // Only the first row is read; any further rows are ignored.
        if (rs.next()) {
          callback.loadFrom (rs);
        }
      } finally {
        rs.close();
      }
    } finally {
      st.close();
    }
  }

}
