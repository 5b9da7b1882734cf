/*
 * Installs a fixed list of procedure classes into a bd4 database. It either registers them with
 * the driver in the running process, or reads each class's compiled bytes from the classpath and
 * sends them in a PROCEDURE statement. The command-line entry connects as DBA and issues ALTER for
 * each class, retrying as CREATE when that fails. run(Connection) issues CREATE only and stops at
 * the first error. Every path walks the procedures array in its given order.
 */
package lib.sql.call;

import db.jdbc.ConnectionFactory;
import db.jdbc.XDriver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.PlatformUtil;

public class Almacenar {
  public static void main(String[] args) {
    new Almacenar().run(args);
  }

  /**
   * Classes handled by every run variant, in this order; each class's simple name becomes the
   * procedure name.
   */
  private Class[] procedures;

  public Almacenar() {
    this(new Class[] {
      DIFFERENT.class,
      FILES.class,
      FRM_DOCS.class,
      FRM_TABLE.class,
      GET_COLAUTO.class,
      GET_WINDOW.class,
      LINE_DELETE.class,
      LINE_INSERT.class,
      LINE_UPDATE.class,
      MULTI_DELETE.class,
      MULTI_INSERT.class,
      MULTI_UPDATE.class,
      QUERY.class,
      RECOVER.class
    });
  }

  protected Almacenar(Class[] procedures) {
    this.procedures = procedures;
  }

  /**
   * Only registers the classes with the driver in this process; nothing is sent to a database.
   */
  public void run() {
    for (int i = 0; i < this.procedures.length; i++)
      XDriver.addProcedure(this.procedures[i]);
  }

  public void run(Connection connection) throws SQLException {
    storeProcedures(connection, true);
  }

  /**
   * The last argument is the database and the optional first one is the server, so one argument
   * means the default server. It logs in as DBA with the password of the setting bd4.password
   * ("SQL", DBA's password until it is changed, when unset).
   */
  public void run(String[] args) {
    try {
      if (args.length < 1) {
        System.out.println("Parámetros:  [servidor] base_de_datos");
        PlatformUtil.exitWithCode(0);
      }
      String server = "127.0.0.1:4000";
      String database = args[args.length - 1];
      if (args.length > 1)
        server = args[0];
      Connection connection = ConnectionFactory.connect("jdbc:bd4://" + server + "/" + database, "DBA",
          System.getProperty("bd4.password", "SQL"));
      storeProcedures(connection, false);
      connection.close();
    } catch (Throwable AnyError) {
      PlatformUtil.reportError(AnyError);
      PlatformUtil.exitWithCode(1);
    }
  }

  private void storeProcedures(Connection connection, boolean isNew) throws SQLException {
    for (int i = 0; i < this.procedures.length; i++)
      run(connection, isNew, this.procedures[i]);
  }

  public static void run(Connection connection, boolean isNew, Class cls) throws SQLException {
    String name = cls.getName();
    // Keeps the simple name, e.g. lib.sql.call.QUERY becomes QUERY.
    name = name.substring(name.lastIndexOf('.') + 1);
    System.out.println("Almacenando " + name + "...");
    byte[] buffer = readClassBytes(cls);
    try {
      store(connection, isNew ? "CREATE" : "ALTER", name, buffer);
    } catch (SQLException error) {
      if (isNew)
        throw error;
      store(connection, "CREATE", name, buffer);
    }
  }

  private static void store(Connection connection, String keyWord, String name, byte[] buffer) throws SQLException {
    // Builds text such as ALTER PROCEDURE QUERY,? with the class bytes bound as the single
    // parameter.
    PreparedStatement statement = connection.prepareStatement(keyWord + " PROCEDURE " + name + ",?");
    try {
      statement.setObject(1, buffer);
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  private static byte[] readClassBytes(Class cls) {
    // E.g. lib.sql.call.FILES maps to /lib/sql/call/FILES.class; if the resource is absent,
    // getResourceAsStream returns null and the read below fails into the catch.
    String resource = "/" + cls.getName().replace('.', '/') + ".class";
    try {
      InputStream inputStream = cls.getResourceAsStream(resource);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int readed;
      while ((readed = inputStream.read(buffer)) != -1)
        outputStream.write(buffer, 0, readed);
      buffer = outputStream.toByteArray();
      inputStream.close();
      outputStream.close();
      return buffer;
    } catch (Throwable RelevantError) {
      SQLException error = new SQLException("No se ha podido obtener el recurso: " + resource);
      error.setStackTrace(RelevantError.getStackTrace());
      // Surfaces as an SQLException carrying the failure's stack trace, even though this method
      // declares no checked exception.
      throw sneakyThrow(error);
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
