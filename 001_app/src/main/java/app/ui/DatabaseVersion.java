package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * Gestiona el fichero "BD4.version" con la versión de una base de datos.
 */
public final class DatabaseVersion
{
  /**
   * Comprueba la versión de la carpeta indicada;
   * si no existe, importa el fichero ".bd4" equivalente.
   * @param path  Camino de la base de datos, terminado en separador
   *              y debajo de la dirección base.
   * @return  {@code true} si se ha importado o se ha cambiado la versión.
   * @throws IOException  Si falla algún acceso
   *                      o si no existe ni la carpeta ni el fichero.
   */
  public static boolean openDatabase(String path) throws IOException {
    // An existing folder is checked. Otherwise the sibling ".bd4" file is imported.
    if (new File(path).exists()) {
      return checkDirectoryVersion(path);
    }
    else {
      // These checks throw even with assertions disabled.
      if (!path.endsWith(File.separator)) {
      throw new AssertionError();
      }
      path = path.substring(0, path.length() - 1);
      final String directory = DbPaths.getBaseDirectory();
      if (!path.startsWith(directory)) {
      throw new AssertionError();
      }
      // For example, base "/db/" and path "/db/shop/" give the name "shop" and the file
      // "/db/shop.bd4"; separators become '/'.
      final String name = path.substring(directory.length())
          .replace(File.separatorChar, '/');
      final File file = new File(path + ".bd4");
      if (!file.exists()) {
        // Si no existe ni carpeta ni fichero, se crea desde el guion que trae el programa
        if (DbPaths.hasScript(name)) {
          createFromScript(name, path);
          return true;
        }
        throw new FileNotFoundException(path);
      }
      importBd4(name, file);
      return true;
    }
  }

  /**
   * Crea la base de datos desde su guion: sentencias terminadas en ';' al final de una línea; las
   * líneas que empiezan por "//" son comentarios. Como en la restauración de un ".bd4", se
   * construye con otro nombre y luego se renombra a su carpeta.
   * @param name  Nombre de la base de datos.
   * @param path  Carpeta de la base de datos, terminada en separador.
   * @throws IOException  Si falla algún acceso o alguna sentencia.
   */
  private static void createFromScript(String name, String path) throws IOException {
    final String tempName = "INST" + name;
    final File tempDir = new File(DbPaths.getBaseDirectory() + tempName);
    if (tempDir.exists())
      DropDatabaseCommand.deleteDatabaseFiles(tempName);
    DatabaseCreator.createDatabase(tempName, false);
    try (final java.sql.Connection conn =
          new db.jdbc.RemoteConnection("jdbc:bd4://" + tempName, "DBA", "SQL");
        final java.sql.Statement stmt = conn.createStatement();
        final java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(
          DatabaseVersion.class.getResourceAsStream(DbPaths.scriptResource(name)), "UTF-8"))) {
      conn.setAutoCommit(false);
      final StringBuilder sql = new StringBuilder();
      for (String line; (line = reader.readLine()) != null;) {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("//"))
          continue;
        if (line.endsWith(";")) {
          sql.append(line, 0, line.length() - 1);
          stmt.executeUpdate(sql.toString());
          sql.setLength(0);
        }
        else
          sql.append(line).append('\n');
      }
      reader.close();
      stmt.close();
      conn.commit();
      conn.close();
    } catch (SQLException e) {
      final IOException ex = new IOException(e.getMessage());
      ex.setStackTrace(e.getStackTrace());
      throw ex;
    }
    if (!tempDir.renameTo(new File(path)))
      throw new IOException("No se puede renombrar la base de datos '" + tempDir + "'.");
    // The marker left by the clean close would open the new database without its log.
    DbPaths.removeMarker(path);
  }

  /**
   * Restaura la base de datos desde el fichero y luego lo borra.
   * @param name  Nombre de la base de datos destino.
   * @param file  Fichero a importar.
   * @throws IOException  Si se producen fallos. */
  @SneakyThrows
  private static void importBd4(String name, File file) {
    try {
      BackupRestorer.restoreSql(name, file);
      // The file is deleted only after restoreSql returns.
      file.delete();
    } catch (SQLException e) {
      // The SQLException becomes an IOException with the same message and stack trace.
      final IOException ex = new IOException(e.getMessage());
      ex.setStackTrace(e.getStackTrace());
      throw ex;
    }
  }

  /**
   * Compara la versión del directorio indicado con la del servidor.
   * @param path  Camino de la base de datos.
   * @return  {@code false} si coincide.
   * @throws IOException  Si la versión del directorio es superior
   *                      o inferior a la del servidor.
   */
  private static boolean checkDirectoryVersion(String path) throws IOException {
    final File file = new File(path, "BD4.version");
    final int version = readVersion(file);
    // Only version 5 is accepted; both newer and older folders are rejected.
    if (5 == version) {
      return false;
    }
    else if (5 < version) {
      final String message =
        "La versión del servidor BD4 (5)"
        + " es inferior a la de la base de datos"
        + " " + path
        + " (" + version + ")";
      System.out.println("ERROR:\n" + message);
      throw new IOException(message);
    }
    else if (version < 5) {
      final String message =
        "La versión de la base de datos"
        + " es anterior a 5.";
      System.out.println("ERROR:\n" + message);
      throw new IOException(message);
    }
    else {
      writeVersionFile(file);
      return true;
    }
  }

  /**
   * Lee el código de versión de la base de datos.
   * @param directory  Fichero "BD4.version".
   * @return  Número de versión, o 1 si el fichero no existe.
   * @throws IOException  Si falla algún acceso.
   */
  private static int readVersion(File directory) throws IOException {
    if (directory.exists()) {
      final Properties prop = new Properties();
      final InputStream stream =
          new BufferedInputStream(new FileInputStream(directory));
      prop.load(stream);
      stream.close();
      // A missing VERSION entry makes parseInt throw NumberFormatException.
      return Integer.parseInt(prop.getProperty("VERSION"));
    }
    else {
      // A folder without a version file counts as version 1, so it is rejected as older than 5.
      return 1;
    }
  }

  /**
   * Escribe la versión actual en "BD4.version".
   * @param path  Camino de la base de datos.
   * @throws IOException  Si algún acceso falla.
   */
  public static void writeVersion(String path) throws IOException {
    writeVersionFile(new File(path, "BD4.version"));
  }

  /**
   * Escribe el indicador de versión vigente.
   * @param  file  Fichero de versión.
   * @throws IOException  Si algún acceso falla.
   */
  private static void writeVersionFile(File file) throws IOException {
    Properties prop = new Properties();
    // Stored as VERSION=5 in Properties format.
    prop.setProperty("VERSION", Integer.toString(5));
    OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
    prop.store(stream, null);
    stream.close();
  }
}
