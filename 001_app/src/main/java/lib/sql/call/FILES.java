/*
 * Keeps uploaded files on disk in a folder per database, with a FILES table row linking each
 * numeric code to its file name. An upload is streamed into a temporary .part file and checked
 * against its declared size. It is then recorded in the table and renamed to a path derived from
 * the code. Deleting a file leaves a row holding the negated code, which allocateCode later takes
 * back. Statements are prepared on first use and kept in fields until close.
 */
package lib.sql.call;

import app.ui.AppLocation;
import app.ui.DbPaths;

import db.jdbc.SQLProcedure;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FILES extends SQLProcedure {
  /**
   * Each statement below is prepared lazily by the method that uses it and reused across calls
   * until close resets it to null.
   */
  private PreparedStatement insertStatement;
  private PreparedStatement codeStatement;
  private PreparedStatement recordInsertStatement;
  private PreparedStatement spareStatement;
  private PreparedStatement deleteStatement;
  private PreparedStatement nameStatement;

  public int insert(String fileName, int fileSize, InputStream in) {
    File folder = getStorageDir();
    OutputStream out = null;
    File part = null;
    try {
      // Rejects names that would leave the storage folder before anything is written.
      checkInside(folder, new File(folder, fileName));
      part = File.createTempFile(fileName + ".", ".part", folder);
      out = new FileOutputStream(part);
      copyStream(fileSize, in, out);
      out.close();
      // The row is written only once the whole upload is on disk, and the file is moved into place
      // only once the row exists.
      int code = insertRecord(fileName);
      moveToStore(part, code, fileName);
      return code;
    } catch (IOException error) {
      SQLException exit = new SQLException(error.getMessage());
      exit.setStackTrace(error.getStackTrace());
      throw sneakyThrow(exit);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
      // After a successful rename the part file no longer exists, so this removes it only when a
      // step above failed.
      if (part != null)
        part.delete();
    }
  }

  private void copyStream(int fileSize, InputStream in, OutputStream out) {
    byte[] buffer = new byte[12 * 1024];
    int read;
    try {
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        fileSize -= read;
      }
      // fileSize counts down the bytes still expected, so any shortfall or excess leaves it
      // non-zero; e.g. 100 declared and 90 read leaves 10.
      if (fileSize != 0)
        throw new EOFException("No se ha obtenido el fichero completo.");
    } catch (Throwable RelevantError) {
      throw sneakyThrow(RelevantError);
    }
  }

  private int insertRecord(String fileName) {
    try {
      if (this.recordInsertStatement == null)
        this.recordInsertStatement = prepareInsert("FILES", "CODE", "NAME", "INDEX", "CODE");
      // allocateCode yields a reused code, or null when none is taken; the value returned by
      // executeUpdate is what insert hands back as the code.
      this.recordInsertStatement.setObject(1, allocateCode());
      this.recordInsertStatement.setObject(2, fileName);
      return this.recordInsertStatement.executeUpdate();
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  private void moveToStore(File part, int code, String fileName) {
    File target;
    try {
      target = buildPath(part.getParentFile(), code, fileName);
      target.getParentFile().mkdirs();
      // Any old file at the target is removed first so the rename can take its place.
      target.delete();
      if (!part.renameTo(target))
        throw new SQLException("No se ha podido confirmar:\n" + part + '\n' + target);
    } catch (Throwable RelevantError) {
      throw sneakyThrow(RelevantError);
    }
  }

  public String getName(int code) throws SQLException {
    if (this.nameStatement == null)
      this.nameStatement = prepareStatement("SELECT NAME FROM FILES WHERE CODE=?");
    this.nameStatement.setObject(1, Integer.valueOf(code));
    ResultSet resultSet = this.nameStatement.executeQuery();
    resultSet.next();
    return resultSet.getString(1);
  }

  public int getSize(int code, String fileName) {
    File data = buildPath(getStorageDir(), code, fileName);
    long size = data.length();
    // Checked only when assertions are enabled; File.length gives 0 for a missing file.
    assert(size <= Integer.MAX_VALUE);
    return (int)size;
  }

  public InputStream read(int code, String fileName) {
    try {
      return new FileInputStream(buildPath(getStorageDir(), code, fileName));
    } catch (IOException error) {
      SQLException exit = new SQLException(error.getMessage());
      exit.setStackTrace(error.getStackTrace());
      throw sneakyThrow(exit);
    } catch (Throwable AnyError) {
      throw sneakyThrow(AnyError);
    }
  }

  public void delete(int code) throws SQLException {
    String fileName = findName(code);
    // Order matters: the name is read before the row goes, and the negated code is stored so
    // allocateCode can reuse it.
    reserveCode(code);
    if (deleteRecord(code) == 0)
      throw new SQLException("No se ha podido borrar el fichero.");
    File data = buildPath(getStorageDir(), code, fileName);
    // A failed delete is ignored when the file is already gone.
    if ((!data.delete()) && (data.exists()))
      throw new SQLException("No se ha podido borrar el fichero.");
    long time = System.currentTimeMillis();
    File folder;
    // Each step climbs one level and deletes the folder only if it is empty, otherwise touching
    // its modified time; the third step reaches the per-database storage folder itself.
    if (!((folder = data.getParentFile()).delete()))
      folder.setLastModified(time);
    if (!((folder = folder.getParentFile()).delete()))
      folder.setLastModified(time);
    if (!((folder = folder.getParentFile()).delete()))
      folder.setLastModified(time);
  }

  private String findName(int code) throws SQLException {
    if (this.spareStatement == null)
      this.spareStatement = prepareStatement("SELECT EXCLUSIVE NAME FROM FILES WHERE CODE=?");
    this.spareStatement.setObject(1, Integer.valueOf(code));
    ResultSet resultSet = this.spareStatement.executeQuery();
    resultSet.next();
    return resultSet.getString(1);
  }

  // Stores the freed code as a negative row so it can be reused later.
  private void reserveCode(int code) throws SQLException {
    if (this.insertStatement == null)
      this.insertStatement = prepareInsert("FILES", "CODE");
    this.insertStatement.setObject(1, Integer.valueOf(-code));
    this.insertStatement.executeUpdate();
  }

  /**
   * Takes the first row of the query and negates it. A positive result, e.g. a stored -7 giving 7,
   * is a freed code whose reservation row is deleted before reuse; anything else gives null.
   */
  private Integer allocateCode() throws SQLException {
    int code;
    if (this.codeStatement == null) {
      this.codeStatement = prepareStatement("SELECT EXCLUSIVE CODE FROM FILES ORDER BY CODE DESC INDEX CODE>0");
      this.codeStatement.setFetchSize(1);
    }
    ResultSet resultSet = this.codeStatement.executeQuery();
    if (!resultSet.next())
      return null;
    code = -resultSet.getInt(1);
    if (code <= 0)
      return null;
    deleteRecord(-code);
    return Integer.valueOf(code);
  }

  private int deleteRecord(int code) throws SQLException {
    if (this.deleteStatement == null)
      this.deleteStatement = prepareStatement("DELETE FROM FILES WHERE CODE=?");
    this.deleteStatement.setObject(1, Integer.valueOf(code));
    return this.deleteStatement.executeUpdate();
  }

  // Spreads the files over nested folders derived from the bits of the code.
  private File buildPath(File folder, int code, String fileName) {
    assert(code > 0);
    StringBuilder builder = new StringBuilder();
    builder.append(folder.getPath());
    builder.append(File.separatorChar);
    // Code 5000 gives 0/2/904_name: the bits from 21 up, then 10 bits (5000>>11 is 2), then the
    // low 11 bits (5000 & 0x7FF is 904).
    builder.append(code >> 21);
    builder.append(File.separatorChar);
    builder.append(code >> 11 & 0x3FF);
    builder.append(File.separatorChar);
    builder.append(code & 0x7FF);
    builder.append('_');
    builder.append(fileName);
    return checkInside(folder, new File(builder.toString()));
  }

  private File checkInside(File folder, File file) {
    try {
      String base = folder.getCanonicalPath() + File.separator;
      // Comparing canonical paths with a trailing separator rejects ../ escapes and also a sibling
      // such as files/db1x when the base is files/db1.
      if (!file.getCanonicalPath().startsWith(base))
        throw new SQLException("Nombre de fichero no válido: " + file.getName());
      return file;
    } catch (Throwable RelevantError) {
      throw sneakyThrow(RelevantError);
    }
  }

  private File getStorageDir() {
    File folder = new File(AppLocation.getDirectory() + "files", getDatabaseName());
    if (!folder.exists())
      folder.mkdirs();
    return folder;
  }

  private String getDatabaseName() {
    try {
      String url = DbPaths.normalizeUrl(getConnection().getMetaData().getURL());
      String name = url.replace('/', File.separatorChar);
      // When the URL has an underscore after its first character, the text between the first and
      // second underscores is dropped, e.g. abc_X_def gives abc_def and abc_X gives abc. Only URLs
      // without such an underscore get their slashes turned into separators.
      int index = url.indexOf('_');
      if (index > 0) {
        name = url.substring(0, index);
        index = url.indexOf('_', index + 1);
        if (index > 0)
          name += url.substring(index);
      }
      return name;
    } catch (Throwable RelevantError) {
      throw sneakyThrow(RelevantError);
    }
  }

  /**
   * An IOException on close is swallowed so cleanup in a finally block cannot replace the original
   * failure.
   */
  private void closeQuietly(Closeable closableInstance) {
    try {
      if (closableInstance != null)
        closableInstance.close();
    } catch (IOException error) {
    }
  }

  /**
   * Nulling each field makes the next call prepare its statement again.
   */
  public void close() throws SQLException {
    close(this.insertStatement);
    this.insertStatement = null;
    close(this.codeStatement);
    this.codeStatement = null;
    close(this.recordInsertStatement);
    this.recordInsertStatement = null;
    close(this.spareStatement);
    this.spareStatement = null;
    close(this.deleteStatement);
    this.deleteStatement = null;
    close(this.nameStatement);
    this.nameStatement = null;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
