/*
 * Upgrades the main database and every database listed in its BDDATOS table. With a preProcessor,
 * the main database is backed up and changed first, then each listed database is backed up and
 * passed to the postProcessor. Without one, no backups are taken and only the postProcessor runs.
 * Finally the COMMIT entry is removed from update.txt, which hasCommitMarker reads. update goes
 * through execute; updateWith calls perform directly on the given connection.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import db.jdbc.ConnectionFactory;

public class VersionUpgrade extends BackgroundTask {

  public static void update(Application app, DatabaseVersionUpdater preProcessor, DatabaseVersionUpdater postProcessor) throws SQLException {
    new VersionUpgrade(app, app.getConnection(), preProcessor, postProcessor).execute();
  }
  public static void updateWith(Application app, Connection connection, DatabaseVersionUpdater preProcessor, DatabaseVersionUpdater postProcessor) throws SQLException {
    new VersionUpgrade(app, connection, preProcessor, postProcessor).perform();
  }
  /**
   * Returns false when update.txt is missing or its path cannot be built. An I/O failure is
   * rethrown as an SQLException, although this method declares no checked exceptions.
   */
  public static boolean hasCommitMarker() {
    try {
      File file;
      try {
        file = new File(AppLocation.getDirectory() + "update.txt");
        if (!file.exists())
          return false;
      }
      catch (IllegalArgumentException e) {
        return false;
      }
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      Properties props = new Properties();
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
      return props.getProperty("COMMIT") != null;
    }
    catch (IOException e) {
      SQLException ex = new SQLException(e);
      ex.setStackTrace(e.getStackTrace());
      throw sneakyThrow(ex);
    }
  }

  private String urlPrefix;
  private String dbName;
  private Connection connection;
  private ConnectionSettings credentials;
  private DatabaseVersionUpdater preProcessor;
  private DatabaseVersionUpdater postProcessor;

  private VersionUpgrade(Application app, Connection con, DatabaseVersionUpdater preProcessor, DatabaseVersionUpdater postProcessor) throws SQLException {
    super(app);
    this.connection = con;
    // Splits the connection URL at its last slash. For "a/b/main", urlPrefix becomes "a/b/" and
    // dbName "main", so other databases are reached by appending their names to the prefix.
    urlPrefix = this.connection.getMetaData().getURL();
    int index = urlPrefix.lastIndexOf('/') + 1;
    dbName = urlPrefix.substring(index);
    urlPrefix = urlPrefix.substring(0, urlPrefix.lastIndexOf('/') + 1);
    this.credentials = app.getCredentials();
    this.preProcessor = preProcessor;
    this.postProcessor = postProcessor;
  }

  @Override
  public void perform() throws SQLException {
    try {
      backupDatabase(dbName);
      if (preProcessor != null) {
        // The given connection is replaced by fresh non-auto-commit ones. The work after
        // preProcessor uses a second fresh connection.
        connection = openConnection(dbName);
        preProcessor.update(connection);
        connection.close();
        connection = openConnection(dbName);
      }
      Statement stmt = connection.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
      while (rs.next()) {
        // Names each database from the main name plus the row's ANYO and EMPRESA, for example
        // main, 3 and 7 give "main_3_7".
        String dbFullName = dbName + "_" + rs.getInt("ANYO") + "_" + rs.getInt("EMPRESA");
        backupDatabase(dbFullName);
        Connection con = openConnection(dbFullName);
        postProcessor.update(con);
        con.close();
      }
      stmt.close();
      if (preProcessor != null)
        connection.close();
      // COMMIT is cleared only after every database is processed. A failure before this leaves
      // update.txt unchanged.
      seekLast();
    }
    catch (IOException e) {
      SQLException ex = new SQLException(e);
      ex.setStackTrace(e.getStackTrace());
      throw ex;
    }
  }
  private void backupDatabase(String dbFullName) throws IOException, SQLException {
    if (preProcessor == null)
      return;
    String dir = new File(AppLocation.getDirectory()).getAbsolutePath();
    File f = new File(dir, "backup");
    if (!f.exists() && !f.mkdirs())
      throw new SQLException("No se ha podido crear: " + f);
    // The backup is written to a .bd4_ file and renamed over the .bd4 only once complete, so a
    // failed backup leaves the previous one. The finally removes any leftover temporary file.
    File backupFile = new File(f, dbFullName + ".bd4");
    File newBackupFile = new File(f, dbFullName + ".bd4_");
    // The backup is skipped when update.txt is absent or when the existing backup is newer than
    // update.txt.
    if (isBackupStale(backupFile))
      return;
    // The main database reuses the held connection; every other database gets its own.
    Connection con = dbName.equals(dbFullName) ? connection : openConnection(dbFullName);
    try {
      DatabaseBackup bak = new DatabaseBackup(con, newBackupFile, false);
      bak.backup();
      con.close();
      backupFile.delete();
      if (!newBackupFile.renameTo(backupFile))
        throw new SQLException("No se ha podido renombrar: " + newBackupFile);
    }
    finally {
      newBackupFile.delete();
      con.close();
    }
  }
  private Connection openConnection(String dbFullName) throws SQLException {
    Connection con = ConnectionFactory.connect(urlPrefix + dbFullName, credentials.getUser(), credentials.getPassword());
    con.setAutoCommit(false);
    return con;
  }
  private boolean isBackupStale(File backupFile) {
    File tagFile = new File(AppLocation.getDirectory() + "update.txt");
    if (!tagFile.exists())
      return true;
    if (!backupFile.exists())
      return false;

    // Returns true when update.txt is absent and false when no backup exists yet. Otherwise it
    // returns whether the backup was modified after update.txt.
    return backupFile.lastModified() > tagFile.lastModified();
  }
  private void seekLast() throws SQLException {
    try {
      File f;
      try {
        f = new File(AppLocation.getDirectory() + "update.txt");
        if (!f.exists())
          return;
      }
      catch (IllegalArgumentException e) {
        return;
      }
      InputStream in = new BufferedInputStream(new FileInputStream(f));
      Properties props = new Properties();
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
      OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
      props.remove("COMMIT");
      try {
        props.store(out, null);
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      SQLException e2 = new SQLException(e.toString());
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
