/*
 * Implements a JDBC connection on top of a Session that carries all traffic to the server.
 * Connections built from a parent adopt the parent's database name when their URL lacks one. They
 * also register in the parent's child set, so closing the parent closes them first. Statements
 * receive a weak reference to this connection and share its prepared-statement and query caches.
 * Savepoints are tracked by name in creation order and sent to the server as SQL commands. Many
 * optional JDBC features throw SQLException.
 */
package db.jdbc;

import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.DbPaths;
import app.ui.LruCache;
import app.ui.ResourceReader;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Session con el servidor de bases de datos.
 */
public final class RemoteConnection implements Connection {

  /**
   * Statements are given this weak reference rather than the connection itself.
   */
  private final WeakReference selfRef = new WeakReference(this);
  /**
   * Null once close has run; isClosed reports closure by testing this field.
   */
  private Session session;

  private HashSet children;
  private WeakReference parentRef;

  /**
   * Comes from Session.getWeakOwner, which yields null when no socket factory is installed;
   * beginRemote, endRemote and fetchBytes then throw.
   */
  private final WeakReference ownerRef;
  /**
   * Both caches are handed to every CachedPreparedStatement this connection creates, and close
   * empties them.
   */
  private final Map preparedCache = new HashMap();
  private final LruCache queryCache = new LruCache(25);

  /**
   * Feeds the default savepoint names and the SavepointImpl id, and advances only after the server
   * accepts SET SAVEPOINT.
   */
  private int savepointCounter = 0;
  /**
   * Insertion order matters: rollback(Savepoint) drops every name registered after the target.
   */
  private final LinkedHashSet savepointNames = new LinkedHashSet();
  // <String>

  /**
   * Crea una session con una base de datos.
   */
  public RemoteConnection(String url, String username, String password) throws SQLException {
    this(null, url, username, password);
  }

  /**
   * Crea una session con una base de datos.
   */
  public RemoteConnection(Connection connection, String url, String username, String password) throws SQLException {
    // si se está creando una conexión hija de otra, se aplica el mismo database
    // si no se ha especificado
    if (connection != null && connection instanceof RemoteConnection) {
      // The parent's database name is read from its metadata URL, and the child keeps its own name
      // when it has one.
      String actualUrl = DbPaths.normalizeUrl(url);
      String parentDatabase = DbPaths.databaseNameFrom(DbPaths.normalizeUrl(connection.getMetaData().getURL()));

      if (parentDatabase.length() > 0 && DbPaths.databaseNameFrom(actualUrl).length() == 0) {
        // la url actual no tiene nombre de base de datos
        int slash = url.lastIndexOf('/') + 1;
        url = url.substring(0, slash) + parentDatabase + url.substring(slash);
      }
    }

    // The session is opened before attaching, so a failed login throws and never registers this
    // connection with the parent.
    this.session = new Session(url, username, password);
    attachToParent(connection);
    this.ownerRef = session.getWeakOwner();
  }

  /**
   * Crea una session sobre canales ya abiertos.
   */
  public RemoteConnection(Runnable onConnect, DataReader input, DataWriter output, String host, String database, WeakReference ownerRef) {
    // Connections built on existing channels have no parent, and ownerRef is supplied by the
    // caller.
    this.session = new Session(onConnect, input, output, host, database);
    this.ownerRef = ownerRef;
  }

  /**
   * Records the parent only weakly, so a child does not keep its parent reachable, and adds itself
   * to the parent's lazily created child set.
   */
  private void attachToParent(Connection connection) {
    if (connection != null && connection instanceof RemoteConnection) {
      RemoteConnection parent = (RemoteConnection) connection;
      parentRef = new WeakReference(parent);

      // Locks the parent's monitor, which closeChildren and detachFromParent also use, so the set
      // is never changed during a snapshot.
      synchronized (parent) {
        if (parent.children == null) {
          parent.children = new HashSet();
        }

        parent.children.add(this);
      }
    }
  }

  /**
   * @return La session, para enviar/recibir mensajes.
   */
  public Session getSession() {
    return session;
  }

  /**
   * Invoca open() en el propietario.
   */
  public void beginRemote() throws SQLException {
    ResourceReader owner;

    // Fails both when no owner was ever supplied and when the owner has been garbage-collected.
    if (ownerRef == null || (owner = (ResourceReader) ownerRef.get()) == null) {
      throw new SQLException("Acceso denegado.");
    }

    owner.open();
  }

  /**
   * Invoca close() en el propietario.
   */
  public void endRemote() throws SQLException {
    ResourceReader owner;

    if (ownerRef == null || (owner = (ResourceReader) ownerRef.get()) == null) {
      throw new SQLException("Acceso denegado.");
    }

    owner.close();
  }

  /**
   * Lee los bytes indicados a través del propietario.
   */
  public byte[] fetchBytes(String name) throws SQLException {
    ResourceReader owner;

    if (ownerRef == null || (owner = (ResourceReader) ownerRef.get()) == null) {
      throw new SQLException("Acceso denegado.");
    }

    return owner.readBytes(name);
  }

  protected void finalize() throws Throwable {
    // Harmless after an explicit close, because close does nothing once session is null.
    close();
    super.finalize();
  }

  public Statement createStatement() {
    return new StatementImpl(selfRef);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return new CachedPreparedStatement(selfRef, preparedCache, queryCache, sql);
  }

  public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public String nativeSQL(String sql) {
    return sql;
  }

  public void setAutoCommit(boolean autoCommit) {
    session.setAutoCommit(autoCommit);
  }

  public boolean getAutoCommit() {
    return session.isAutoCommit();
  }

  public void commit() throws SQLException {
    commitInternal(true);
  }

  /**
   * Savepoints are forgotten on every commit, even when the session sends nothing because no
   * commit is pending.
   */
  public void commitInternal(boolean enforced) throws SQLException {
    savepointNames.clear();
    session.sendAutoCommit(enforced);
  }

  public void rollback() throws SQLException {
    // Savepoint names are discarded even when the session skips the rollback message, or only
    // queues one without waiting.
    savepointNames.clear();
    session.sendRollback();
  }

  /**
   * Rolls back to a named savepoint and keeps that name but drops all later ones; with SP0, SP1
   * and SP2 registered, rolling back to SP1 leaves SP0 and SP1.
   */
  public void rollback(Savepoint savepoint) throws SQLException {
    String name = savepoint.getSavepointName();

    if (!savepointNames.contains(name)) {
      throw new SQLException("No existe el punto de guarda '" + name + "'");
    }

    Iterator iterator = savepointNames.iterator();

    // buscar el SP
    while (iterator.hasNext() && !name.equals(iterator.next())) {
      // vacío
    }

    // ahora borrar todos los SP posteriores
    while (iterator.hasNext()) {
      iterator.next();
      iterator.remove();
    }

    // Later names are already removed locally before the ROLLBACK command reaches the server.
    PreparedStatement statement = prepareStatement("ROLLBACK " + name);

    try {
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  private void detachFromParent() {
    // The parent may already have been collected, in which case there is nothing to detach from.
    RemoteConnection parent = (parentRef == null ? null : (RemoteConnection) parentRef.get());

    if (parent != null) {
      synchronized (parent) {
        if (parent.children != null) {
          parent.children.remove(this);
        }
      }
    }
  }

  /**
   * Closes every child and rethrows only the first SQLException, after all children have been
   * tried.
   */
  private synchronized void closeChildren() throws SQLException {
    if (children == null) {
      return; // no hay hijos
    }

    // Vaciar 'children' antes de cerrarlos
    int count = children.size();
    RemoteConnection[] array = (RemoteConnection[]) children.toArray(new RemoteConnection[count]);

    // The set is emptied and nulled before the children close, because each child's close calls
    // detachFromParent on this parent. With children null, that call skips the set instead of
    // changing it during the loop. The monitor is reentrant, so the same thread is not blocked.
    children.clear();
    children = null;

    SQLException error = null;

    for (RemoteConnection child : array) {
      try {
        child.close();
      } catch (SQLException e) {
        if (error == null) {
          error = e;
        }
      }
    }

    if (error != null) {
      throw error;
    }
  }

  /**
   * Order is detach from parent, close children, then close the session; the finally blocks ensure
   * the session is closed even if a child fails.
   */
  public void close() throws SQLException {
    if (session != null) {
      try {
        detachFromParent();
        try {
          closeChildren();
        } finally {
          session.close();
        }
      } finally {
        // Runs even when closing fails, so a second close call does nothing.
        session = null;
        preparedCache.clear();
        queryCache.clear();
        savepointNames.clear();
      }
    }
  }

  public boolean isClosed() {
    return session == null;
  }

  public DatabaseMetaData getMetaData() {
    // Passes Session.getDatabase, which holds the upper-cased login user, as the metadata's user
    // value.
    return RemoteDatabaseMetaData.create(this, session.getHost(), session.getDatabase());
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public boolean isReadOnly() {
    return false;
  }

  public void setCatalog(String catalog) {
    // nada
  }

  public String getCatalog() {
    return null;
  }

  public void setTransactionIsolation(int level) throws SQLException {
    // Only READ_UNCOMMITTED is accepted, matching what getTransactionIsolation reports.
    if (level != Connection.TRANSACTION_READ_UNCOMMITTED) {
      throw new SQLException("No es posible: XConnection.");
    }
  }

  public int getTransactionIsolation() {
    return Connection.TRANSACTION_READ_UNCOMMITTED;
  }

  public java.sql.SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
    // nada
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) {
    return createStatement();
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareStatement(sql);
  }

  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public java.util.Map getTypeMap() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public void setTypeMap(java.util.Map map) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public void setHoldability(int holdability) throws SQLException {
    // Only CLOSE_CURSORS_AT_COMMIT is rejected; every other value is accepted silently.
    if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw new SQLException("No es posible: XConnection.");
    }
  }

  public int getHoldability() {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public java.sql.Savepoint setSavepoint() throws SQLException {
    // After two successful savepoints the default name is "SP2"; if a savepoint with that name was
    // created explicitly, the duplicate check rejects it.
    return setSavepoint("SP" + savepointCounter);
  }

  public java.sql.Savepoint setSavepoint(String name) throws SQLException {
    // getAutoCommit also makes the session record a pending commit when auto-commit is off.
    if (getAutoCommit()) {
      throw new SQLException("La conexión está en modo auto-commit.");
    }

    // Registering first rejects duplicates before any server traffic.
    if (!savepointNames.add(name)) {
      throw new SQLException("Ya existe el punto de guarda '" + name + "'");
    }

    // The id is the counter value before it is incremented.
    SavepointImpl sp = new SavepointImpl(savepointCounter, name);
    PreparedStatement statement = prepareStatement("SET SAVEPOINT " + name);
    boolean created = false;

    try {
      statement.executeUpdate();
      savepointCounter++;
      created = true;
    } finally {
      // On failure the name is unregistered so a later attempt can reuse it, and the counter is
      // left unchanged.
      if (!created) {
        savepointNames.remove(name);
      }
      statement.close();
    }

    return sp;
  }

  public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
    String name = savepoint.getSavepointName();

    // Removes only this name, unlike rollback(Savepoint), which also drops later ones.
    if (!savepointNames.remove(name)) {
      throw new SQLException("No existe el punto de guarda '" + name + "'");
    }

    PreparedStatement statement = prepareStatement("DELETE SAVEPOINT " + name);

    try {
      statement.executeUpdate();
    } finally {
      statement.close();
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Unlike the two-argument form, which delegates to createStatement().
    throw new SQLException("No es posible: XConnection.");
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return prepareStatement(sql);
  }

  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public java.sql.Clob createClob() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public java.sql.Blob createBlob() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public java.sql.NClob createNClob() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public java.sql.SQLXML createSQLXML() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public boolean isValid(int timeout) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public void setClientInfo(String name, String value) {
    // An Error rather than SQLException, so callers catching SQLException do not intercept it.
    throw new AssertionError("No es posible: XConnection.");
  }

  public void setClientInfo(Properties properties) {
    throw new AssertionError("No es posible: XConnection.");
  }

  public String getClientInfo(String name) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public Properties getClientInfo() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public Object unwrap(Class iface) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public boolean isWrapperFor(Class iface) {
    return false;
  }

  public void setSchema(String schema) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public String getSchema() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  /**
   * Cierra la conexión; el ejecutor no se usa porque el cierre no espera respuestas pendientes.
   */
  public void abort(java.util.concurrent.Executor executor) throws SQLException {
    close();
  }

  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }

  public int getNetworkTimeout() throws SQLException {
    throw new SQLException("No es posible: XConnection.");
  }
}
