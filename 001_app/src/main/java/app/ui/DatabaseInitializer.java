/*
 * Seeds an empty accounting database: ensureInitialized checks CUENTAS for any row and, only when
 * none exists, runs the two creation procedures under an exclusive lock, committing on success and
 * rolling back on failure.
 */
package app.ui;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseInitializer {

  public static void ensureInitialized(Connection connection) throws SQLException {

    if (!hasAccounts(connection)) {
      createInitialData(connection);
    }
  }

  public static boolean hasAccounts(Connection connection) throws SQLException {

    Statement statement = connection.createStatement();
    statement.setFetchSize(1);
    // Only whether a first row exists is read, so the fetch size is one.
    boolean result = statement.executeQuery("SELECT CODIGO FROM CUENTAS").next();
    statement.close();
    return result;
  }

  public static void createInitialData(Connection connection) throws SQLException {

    Statement statement = connection.createStatement();
    try {
      statement.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
      statement.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
      statement.executeUpdate("CALL NIC_CREAR_BALANCES");
    } catch (SQLException e) {
      // Undoes anything either procedure wrote before the error is rethrown.
      connection.rollback();
      throw e;
    } finally {
      statement.close();
    }
    connection.commit();
  }
}
