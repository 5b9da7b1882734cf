/*
 * Runs a database procedure either inline or on a background thread, and hands progress messages
 * from that thread to the caller one at a time through a single shared row. The worker side calls
 * message or error, which post into sharedRow and set hasPending. The consuming side loops on
 * nextWorker, which waits for a pending row, copies it, clears the flag and wakes the poster.
 * sharedRow is also the monitor that guards worker, workerError, hasPending and nextMillis, and
 * WorkerTask clears worker when a run ends so that both sides see the end. A procedure initialised
 * with another one as parent forwards its messages and running state to that parent, while helpers
 * copy table rows, users, grants and views between connections and report progress through
 * message.
 */
package db.jdbc;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

//=============================================================================
/**
 * Procedimiento de base de datos optimizado para ser usado como un 'worker'
 * (trabajador) en una interfaz de usuario.
 *
 * Se usa un thread o hilo de ejecución que crea filas compartidas con el
 * hilo principal predecesor, y éste notifica el progreso del trabajo a la
 * interfaz de usuario mediante mensajes.
 */
//=============================================================================

public abstract class SQLWorkerProcedure extends SQLResultSetProcedure
{

  /**
   * Set only by init. When present, running state, worker mode and messages come from the
   * referenced procedure, and stopWorker refuses to act. The reference is weak, so a collected
   * parent reads as not running.
   */
  private WeakReference parentRef;

  /**
   * Background thread, non-null while a run is in progress. It is cleared by stopWorker and by
   * WorkerTask when run ends, in both cases under the sharedRow lock.
   */
  Thread worker;

  /**
   * Failure from the background run, stored by WorkerTask and rethrown to the consumer by
   * nextWorker through throwPendingError.
   */
  Throwable workerError;

  /**
   * Time in milliseconds of the last non-error message posted. Zero means the next message is not
   * held back by the one-second spacing.
   */
  private long nextMillis = 0;

  /**
   * True while sharedRow holds a message that the consumer has not yet taken with nextWorker.
   */
  private boolean hasPending = false;

  /**
   * Stack of the runWorker call, appended to a worker failure so that the rethrown exception shows
   * both where it failed and where the thread was started.
   */
  private StackTraceElement[] creationTrace;

  /**
   * Holds at most one pending message, and is also the lock and wait/notify monitor for all worker
   * state.
   */
  final SQLRow sharedRow = new SQLRow(t_worker);

  //===========================================================================

  public static final SQLRowType t_worker = new SQLRowType();

  /**
   * Row layout used for progress: MESSAGE carries the text, and ERROR is a flag that tells an
   * error apart from normal progress.
   */
  static
  {
    t_worker.add("MESSAGE",Types.CHAR);
    t_worker.add("ERROR",Types.BIT);
  }

  //===========================================================================

  public SQLWorkerProcedure()
  {
  }

  //===========================================================================

  @Override public void init (SQLProcedure q)
  {
    super.init(q);

    // The cast means the procedure passed to init must itself be a SQLWorkerProcedure.
    this.parentRef = new WeakReference<SQLWorkerProcedure>((SQLWorkerProcedure)q);
  }

  //===========================================================================
  /**
    Ejecuta el procedimiento indicado por los argumentos como un hilo.
    Si ya existía una ejecución previa, primero la detiene.
  */
  //===========================================================================

  public final void runWorker (XArray args) throws SQLException
  {
    // Waits for any earlier thread to finish before starting a new one. stopWorker throws if this
    // procedure has a parent, so only a root procedure can be run here.
    stopWorker();

    // The row type is set before the mode check because isWorker decides by comparing it with
    // t_worker.
    setReturnRowType(getReturnRowType(args));

    if (isWorker())
    {
      Runnable task = new WorkerTask(this,args);

      // Captured on the calling thread, before start, so a later worker failure can show where the
      // thread was launched.
      this.creationTrace = new Throwable().getStackTrace();

      this.worker = new Thread(task);

      this.worker.start();
    }
    else
    {
      this.creationTrace = null;

      // Non-worker mode runs on the caller's thread and returns only when run finishes.
      run(args);
    }
  }

  //===========================================================================

  public SQLRowType getReturnRowType (XArray args)
  {
    // The default keeps worker mode; a subclass that returns another row type makes runWorker
    // execute inline.
    return t_worker;
  }

  //===========================================================================

  public final boolean isWorker()
  {
    // A root procedure is in worker mode when its return row type is t_worker, while a child asks
    // its parent.
    return (this.parentRef==null? getReturnRowType()==t_worker : ((SQLWorkerProcedure)this.parentRef.get()).isWorker());
  }

  //===========================================================================

  private boolean isRunning()
  {
    if (this.parentRef==null)
    {
      // A thread counts as running until WorkerTask clears the field at the end of run, or until
      // the thread is interrupted.
      return (this.worker != null && !this.worker.isInterrupted());
    }
    else
    {
      SQLWorkerProcedure parentWorker = (SQLWorkerProcedure)this.parentRef.get();

      return (parentWorker==null? false : parentWorker.isRunning());
    }
  }

  //===========================================================================
  // Precondición: Tiene el mutex.
  //===========================================================================

  private void throwPendingError()
  {
    if (this.workerError != null)
    {
      // Failures that are not SQLException, including an AssertionError stored by WorkerTask, are
      // wrapped keeping only their text.
      SQLException e = (this.workerError instanceof SQLException? (SQLException)this.workerError : new SQLException(this.workerError.toString()));

      StackTraceElement[] workerStack = this.workerError.getStackTrace();
      StackTraceElement[] threadStack = this.creationTrace;

      // Worker frames come first, then the launching frames. For example, a 12-frame failure and a
      // 5-frame creation trace give a 17-frame stack.
      StackTraceElement[]	errorStack = new StackTraceElement[workerStack.length + threadStack.length];

      System.arraycopy(workerStack,0,errorStack,0,workerStack.length);
      System.arraycopy(threadStack,0,errorStack,workerStack.length,threadStack.length);

      e.setStackTrace(errorStack);

      // Cleared before throwing so that the same failure is reported only once.
      this.workerError = null;

      throw rethrow(e);
    }
  }

  //===========================================================================

  public final void transferTable (String description, Connection to, String tableName, String orderBy) throws SQLException
  {
    transferTable(description,getConnection(),to,tableName,orderBy);
  }

  public final void transferTable (String description, Connection connection1, Connection connection2, String tableName, String orderBy) throws SQLException
  {
    transferTable(description,connection1,connection2,tableName,orderBy,null);
  }

  public final void transferTable (String description, Connection to, String tableName, String orderBy, String columnsExclude) throws SQLException
  {
    transferTable(description,getConnection(),to,tableName,orderBy,columnsExclude);
  }

  public final void transferTable (String description, Connection connection1, Connection connection2, String tableName, String orderBy, String columnsExclude) throws SQLException
  {
    transferTable(description,connection1,connection2,tableName,orderBy,columnsExclude,null);
  }

  public final void transferTable (String description, Connection to, String tableName, String orderBy, String columnsExclude, String where) throws SQLException
  {
    transferTable(description,getConnection(),to,tableName,orderBy,columnsExclude,where);
  }

  public final void transferTable (String description, Connection connection1, Connection connection2, String tableName, String orderBy, String columnsExclude, String where) throws SQLException
  {
    transferTable(description,connection1,connection2,tableName,orderBy,columnsExclude,where,(String[][])null);
  }

  public final void transferTable (String description, Connection to, String tableName, String orderBy, String columnsExclude, String where, String[][] columnsSpecial) throws SQLException
  {
    transferTable(description,getConnection(),to,tableName,orderBy,columnsExclude,where,columnsSpecial);
  }

  public final void transferTable (String description, Connection connection1, Connection connection2, String tableName, String orderBy, String columnsExclude, String where, String[][] columnsSpecial) throws SQLException
  {
    message(description,0);

    // Checked only when assertions are enabled: the source and target connections must point at
    // different URLs.
    assert !connection1.getMetaData().getURL().equals(connection2.getMetaData().getURL());

    Statement stmt1 = connection1.createStatement();
    PreparedStatement stmtQuery2 = null;

    try
    {
      int rowNum = 0;
      int rowCnt = 0;

      // A total is counted only for a whole, plainly ordered table. With a WHERE clause, or an
      // ORDER BY containing ' INDEX ', rowCnt stays 0 and progress shows only the row number.
      if ((orderBy==null || orderBy.indexOf(" INDEX ") < 0) && where==null)
      {
        ResultSet rs1 = stmt1.executeQuery("SELECT COUNT FROM "+tableName);

        rs1.next();

        rowCnt = rs1.getInt(1);
      }

      StringBuilder sql = new StringBuilder();

      sql.append("SELECT * FROM ");
      sql.append(tableName);

      if (where != null)
      {
        sql.append(" WHERE "+where);
      }

      if (orderBy != null)
      {
        sql.append(" ORDER BY ");
        sql.append(orderBy);
      }

      ResultSet rs1 = stmt1.executeQuery(sql.toString());

      // Columns are resolved by name once, so each source row is then read by index inside the
      // loop.
      String[] columns = getColumnsExcluding(rs1.getMetaData(),columnsExclude);
      int[]     indexs = new int[columns.length];

      for (int j=0; j < columns.length; j++)
      {
        indexs[j] = rs1.findColumn(columns[j]);
      }

      sql.setLength(0);
      sql.append("INSERT INTO "+tableName+" (");
      sql.append(getCommaSeparatedWords(columns));
      // Each columnsSpecial entry is a pair: [0] is a target column and [1] a literal SQL
      // expression put into VALUES without binding. For columns A,B and {{"C","0"}} the text
      // becomes INSERT INTO T (A,B,C) VALUES (?,?,0).
      for (int j=0; columnsSpecial != null && j < columnsSpecial.length; j++)
      {
        sql.append(","+columnsSpecial[j][0]);
      }
      sql.append(") VALUES (?");
      for (int j=1; j < columns.length; j++)
      {
        sql.append(",?");
      }
      for (int j=0; columnsSpecial != null && j < columnsSpecial.length; j++)
      {
        sql.append(","+columnsSpecial[j][1]);
      }
      sql.append(")");

      stmtQuery2 = connection2.prepareStatement(sql.toString());

      // Numbering starts at 1 so the message names the row being copied, for example '... 1 / 40'
      // for the first of 40 rows.
      rowNum++;

      while (rs1.next())
      {
        // This is also the cancellation point: message throws SQLException once the worker is no
        // longer running, which ends the copy.
        message(description,rowNum,rowCnt);

        for (int j=0; j < indexs.length; j++)
        {
          // Parameter j+1 matches the j-th placeholder; the special columns have no placeholders
          // and so need no binding.
          stmtQuery2.setObject(j+1,rs1.getObject(indexs[j]));
        }
        stmtQuery2.executeUpdate();

        rowNum++;
      }

    }
    finally
    {
      // Closing stmt1 also closes its open result set. stmtQuery2 is still null if the failure
      // came before the INSERT was prepared.
      stmt1.close();
      if (stmtQuery2 != null)
      {
        stmtQuery2.close();
      }
    }
  }

  //===========================================================================
  // Devuelve las columnas del resultado, sin las indicadas para excluir.
  //===========================================================================

  private String[] getColumnsExcluding (ResultSetMetaData metaData, String excludeCommaSeparated) throws SQLException
  {
      // Names in the exclude list must be unique; a repeated name raises SQLException.
      HashSet excludeHash = new HashSet();

      if (excludeCommaSeparated != null)
      {
        String[] excludeArray = getCommaSeparatedWords(excludeCommaSeparated);

        for (int j=0; j < excludeArray.length; j++)
        {
          if (!excludeHash.add(excludeArray[j]))
          {
            throw new SQLException();
          }
        }
      }

      int count = metaData.getColumnCount();

      // The array is sized on the assumption that each excluded name matches exactly one result
      // column. The length check below raises SQLException when fewer slots are filled.
      String[] columnsArray = new String[count - excludeHash.size()];

      int index = 0;

      for (int i=1; i <= count; i++)
      {
        String column = metaData.getColumnName(i);

        if (!excludeHash.contains(column))
        {
          columnsArray[index++] = column;
        }
      }

      if (index != columnsArray.length)
      {
        throw new SQLException();
      }
      else
      {
        return columnsArray;
      }
  }

  //===========================================================================

  public void transferUsersAndGrants (Connection connection2) throws SQLException
  {
    transferUsersAndGrants(getConnection(),connection2);
  }

  public void transferUsersAndGrants (Connection connection1, Connection connection2) throws SQLException
  {
    // Users are read before anything is written, and they are created before the grants and views
    // that name their logins.
    List users = readUsers(connection1);

    createUsers(connection2,users);

    copyTableGrants(connection1,connection2);
    copyColumnGrants(connection1,connection2);

    copyViews(connection1,connection2);
  }

  //===========================================================================

  public List readUsers (Connection connection) throws SQLException
  {
    return readUsers(connection,null,null);
  }

  public List readUsers (Connection connection, String columnsIncluding, String where) throws SQLException
  {
    ArrayList users = new ArrayList();

    SQLRowType users_type = new SQLRowType();

    users_type.add("LOGIN");
    users_type.add("PASSWORD");
    users_type.add("NAME");
    users_type.add("USERGROUP");

    Statement stmt1 = connection.createStatement();

    StringBuilder sql = new StringBuilder();

    // The DBA login is always left out and rows come in login order. columnsIncluding only extends
    // the select list, and where is joined to the fixed condition with AND.
    sql.append("SELECT LOGIN,NAME,USERGROUP FROM SYS.USERS");

    if (columnsIncluding != null)
    {
      sql.append(","+columnsIncluding);
    }

    sql.append(" WHERE ");

    if (where != null)
    {
      sql.append(where+" AND ");
    }

    sql.append("LOGIN<>'DBA' ORDER BY LOGIN");

    ResultSet rsUsers1 = stmt1.executeQuery(sql.toString());

    while (rsUsers1.next())
    {
      SQLRow user = new SQLRow(users_type);

      String login = rsUsers1.getString("LOGIN");

      user.set("LOGIN",login);
      // The password needs a separate lookup for each login, made on the same connection.
      user.set("PASSWORD",getUserPassword(connection,login));
      user.set("NAME",rsUsers1);
      user.set("USERGROUP",rsUsers1);

      users.add(user);
    }

    stmt1.close();

    return users;
  }

  //===========================================================================

  public void createUsers (Connection connection, List users) throws SQLException
  {
    for (Iterator ii=users.iterator(); ii.hasNext(); )
    {
      SQLRow user = (SQLRow)ii.next();

      PreparedStatement stmtCreate2 = connection.prepareStatement("CREATE USER "+user.get("LOGIN")+",? SET NAME=?,USERGROUP=?");

      String usergroup = user.getString("USERGROUP");

      // At creation only the DBA group is kept. Any other group is assigned in the second pass,
      // after every user in the list exists.
      if (!"DBA".equals(usergroup))
      {
        usergroup = null;
      }

      stmtCreate2.setObject(1,user.get("PASSWORD"));
      stmtCreate2.setObject(2,user.get("NAME"));
      stmtCreate2.setObject(3,usergroup);

      stmtCreate2.executeUpdate();

      stmtCreate2.close();
    }

    for (Iterator ii=users.iterator(); ii.hasNext(); )
    {
      SQLRow user = (SQLRow)ii.next();

      String usergroup = user.getString("USERGROUP");

      // Users with no group, or with the DBA group, were already complete after the first pass.
      if (usergroup != null && !usergroup.equals("DBA"))
      {
        PreparedStatement stmtAlter2 = connection.prepareStatement("ALTER USER "+user.get("LOGIN")+" SET USERGROUP=?");

        stmtAlter2.setObject(1,usergroup);

        stmtAlter2.executeUpdate();

        stmtAlter2.close();
      }
    }
  }

  //===========================================================================

  private void copyTableGrants (Connection connection1, Connection connection2) throws SQLException
  {
    StringBuilder sql = new StringBuilder();

    Statement stmt1 = connection1.createStatement();

    Statement stmt2 = connection2.createStatement();

    try
    {
      ResultSet rsGrants1 = stmt1.executeQuery("SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE");

      while (rsGrants1.next())
      {
        String type     = rsGrants1.getString("TYPE");
        String tbcreator = rsGrants1.getString("CREATOR");

        sql.setLength(0);
        sql.append("GRANT ");

        // Type letters I, S, U and D become the privilege keyword; any other letter stops the copy
        // with AssertionError.
        if      ("I".equals(type)) { sql.append("INSERT"); }
        else if ("S".equals(type)) { sql.append("SELECT"); }
        else if ("U".equals(type)) { sql.append("UPDATE"); }
        else if ("D".equals(type)) { sql.append("DELETE"); }
        else   { throw new AssertionError(); }

        sql.append(" ON ");

        // Objects owned by DBA are named without a prefix, others as creator.table. For TYPE S,
        // CREATOR OWNER, TBNAME T and LOGIN U1 the statement is GRANT SELECT ON OWNER.T TO U1.
        if (!"DBA".equals(tbcreator))
        {
          sql.append(tbcreator+".");
        }

        sql.append(rsGrants1.getString("TBNAME"));
        sql.append(" TO ");
        sql.append(rsGrants1.getString("LOGIN"));

        stmt2.executeUpdate(sql.toString());
      }

    }
    finally
    {
      stmt1.close();
      stmt2.close();
    }
  }

  //===========================================================================

  private void copyColumnGrants (Connection connection1, Connection connection2) throws SQLException
  {
    StringBuilder sql = new StringBuilder();

    Statement stmt1 = connection1.createStatement();

    Statement stmt2 = connection2.createStatement();

    try
    {
      ResultSet rsGrants1 = stmt1.executeQuery("SELECT * FROM SYS.COLGRANTS ORDER BY LOGIN,TYPE");

      while (rsGrants1.next())
      {
        String type      = rsGrants1.getString("TYPE");
        String colcreator = rsGrants1.getString("CREATOR");

        sql.setLength(0);
        sql.append("GRANT ");

        // Column grants only know S and U. The column name goes in parentheses, as in GRANT
        // UPDATE(COL) ON T TO U1.
        if      ("S".equals(type)) { sql.append("SELECT"); }
        else if ("U".equals(type)) { sql.append("UPDATE"); }
        else   { throw new AssertionError(); }

        sql.append("("+rsGrants1.getString("COLNAME")+")");
        sql.append(" ON ");

        if (!"DBA".equals(colcreator))
        {
          sql.append(colcreator+".");
        }

        sql.append(rsGrants1.getString("TBNAME"));
        sql.append(" TO ");
        sql.append(rsGrants1.getString("LOGIN"));

        stmt2.executeUpdate(sql.toString());
      }

    }
    finally
    {
      stmt1.close();
      stmt2.close();
    }
  }

  //===========================================================================

  private void copyViews (Connection connection1, Connection connection2) throws SQLException
  {
    StringBuilder sql = new StringBuilder();

    Statement stmt1 = connection1.createStatement();

    Statement stmt2 = connection2.createStatement();

    try
    {
      ResultSet rsViews1 = stmt1.executeQuery("SELECT * FROM SYS.VIEWS ORDER BY LOGIN,NAME");

      while (rsViews1.next())
      {
        String viewCreator  = rsViews1.getString("LOGIN");
        String viewColumns  = rsViews1.getString("COLUMNS");
        String tableCreator = rsViews1.getString("CREATOR");
        String viewCondition = rsViews1.getString("CONDITION");

        sql.setLength(0);

        sql.append("CREATE VIEW ");

        if (!"DBA".equals(viewCreator))
        {
          sql.append(viewCreator+".");
        }

        sql.append(rsViews1.getString("NAME"));
        sql.append(" AS SELECT ");
        // A null COLUMNS value copies the view as SELECT *, and a null CONDITION leaves out the
        // WHERE clause.
        sql.append(viewColumns==null? "*" : viewColumns);
        sql.append(" FROM ");

        if (!"DBA".equals(tableCreator))
        {
          sql.append(tableCreator+".");
        }

        sql.append(rsViews1.getString("TBNAME"));

        if (viewCondition != null)
        {
          sql.append(" WHERE "+viewCondition);
        }

        stmt2.executeUpdate(sql.toString());
      }

    }
    finally
    {
      stmt1.close();
      stmt2.close();
    }
  }

  //===========================================================================

  public final void resetNextMillis()
  {
    // Zero lets the next non-error message through the one-second spacing; message(String) will
    // even wait for a pending message to be taken.
    this.nextMillis = 0;
  }

  //===========================================================================

  public final void message (String msg, int rowNum) throws SQLException
  {
    message(msg,rowNum,0);
  }

  public final void message (String msg, int rowNum, int rowCnt) throws SQLException
  {
    synchronized (this.sharedRow)
    {
      // Checked first so that a cancelled or finished worker stops at its next progress report.
      if (!isRunning())
      {
        throw new SQLException("Se ha cancelado el proceso.");
      }

      // Messages are dropped, not queued, while one is still pending or less than a second has
      // passed. With nextMillis at 5000, a call at 5600 is skipped and one at 6100 goes on.
      if (this.hasPending || System.currentTimeMillis() - this.nextMillis < 1000)
      {
        return;
      }
    }

    StringBuilder message = new StringBuilder(msg);

    // The ellipsis is added only once, so 'Copiando' and 'Copiando...' both show as 'Copiando... 3
    // / 10' for row 3 of 10.
    if (!msg.endsWith("..."))
    {
      message.append("...");
    }

    if (rowNum != 0)
    {
      message.append(" ");
      message.append(rowNum);

      if (rowCnt != 0)
      {
        message.append(" / ");
        message.append(rowCnt);
      }
    }

    postMessage(message.toString(),false);
  }

  //===========================================================================

  public final void message (String msg)
  {
    postMessage(msg,false);
  }

  //===========================================================================

  public final void error (String msg)
  {
    postMessage(msg,true);
  }

  //===========================================================================
  // Se simplifica 'message' y 'error' para usar un sólo método.
  //===========================================================================

  private void postMessage (String msg, boolean isError)
  {
    // Rethrown unchecked so that message(String) and error need no throws clause.
    if (!isWorker())
    {
      throw rethrow(new SQLException("Las funciones 'setNext' y 'error' s\u00f3lo se pueden llamar en modo 'worker'."));
    }

    // A child posts through its parent and returns; its own shared row is not used while the
    // parent is reachable.
    if (this.parentRef != null)
    {
      SQLWorkerProcedure parentWorker = (SQLWorkerProcedure)this.parentRef.get();

      if (parentWorker != null)
      {
        parentWorker.postMessage(msg,isError);

        return;
      }
    }

    synchronized (this.sharedRow)
    {
      if (!isRunning())
      {
        throw rethrow(new SQLException("Se ha cancelado el proceso."));
      }

      // An error always goes through. A normal message goes through when nothing is pending, or
      // when nextMillis is 0 (after resetNextMillis) even with one pending.
      if (isError || !this.hasPending || this.nextMillis <= 0)
      {
        long nowMillis = System.currentTimeMillis();

        // Spacing is judged from the last normal message. An error waits for the pending row to be
        // taken and does not update nextMillis, so it does not delay the next progress line.
        if (isError || nowMillis - this.nextMillis >= 1000)
        {
          try
          {
            while (isRunning() && this.hasPending)
            {
              // Timed waits re-check isRunning every second, so a finished or cancelled worker
              // does not leave the poster blocked.
              this.sharedRow.wait(1000);
            }
          }
          catch (InterruptedException e)
          {
            SQLException e2 = new SQLException(e.toString());

            e2.setStackTrace(e.getStackTrace());

            throw rethrow(e2);
          }

          if (!isError)
          {
            this.nextMillis = nowMillis;
          }

          this.sharedRow.set("MESSAGE",msg);
          this.sharedRow.set("ERROR",Boolean.valueOf(isError));

          // The flag and notifyAll tell a consumer waiting in nextWorker that a row is ready.
          this.hasPending = true;

          this.sharedRow.notifyAll();
        }
      }
    }
  }

  //===========================================================================

  @Override public SQLRow next()
  {
    // Base answer for inline mode, where nextWorker delegates here; null means there is no row.
    return null;
  }

  //===========================================================================

  public final SQLRow nextWorker()
  {
    if (!isWorker())
    {
      return next();
    }
    else
    {
      SQLRow row = null;

      synchronized (this.sharedRow)
      {
        try
        {
          // Returns when a message is pending or the worker has ended. The one-second timeout
          // re-checks isRunning even if a notify is missed.
          while (isRunning() && !this.hasPending)
          {
            this.sharedRow.wait(1000);
          }
        }
        catch (InterruptedException e)
        {
          SQLException e2 = new SQLException(e.toString());

          e2.setStackTrace(e.getStackTrace());

          throw rethrow(e2);
        }

        // A failure of the worker thread surfaces here, in the consumer thread, as its exception.
        throwPendingError();

        if (this.hasPending)
        {
          // A copy is returned so the poster can overwrite sharedRow as soon as the flag is
          // cleared. Null means the worker ended with nothing pending.
          row = new SQLRow(this.sharedRow);
        }

        this.hasPending = false;

        // Wakes a poster that is waiting in postMessage for the slot to free.
        this.sharedRow.notifyAll();
      }

      return row;
    }
  }

  //===========================================================================

  public final void closeWorker() throws SQLException
  {
    close();

    stopWorker();
  }

  //===========================================================================

  private void stopWorker()
  {
    if (this.parentRef != null)
    {
      throw rethrow(new SQLException());
    }

    Thread theWorker;

    synchronized (this.sharedRow)
    {
      // The field is taken and cleared under the lock, so isRunning turns false at once and the
      // worker's next message or error throws. The join then waits outside the lock so the worker
      // can take the lock to finish.
      theWorker = this.worker;

      this.worker = null;
      // Any failure not yet read by nextWorker is discarded.
      this.workerError = null;
    }

    if (theWorker != null)
    {
      try
      {
        theWorker.join();
      }
      catch (InterruptedException e)
      {
        SQLException e2 = new SQLException(e.toString());

        e2.setStackTrace(e.getStackTrace());

        throw rethrow(e2);
      }
    }
  }

  //===========================================================================
  // Lanza la excepción indicada sin tener que declararla.
  //===========================================================================

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at each call, so checked exceptions pass through methods
    // that do not declare them. The return type lets callers write throw rethrow(e) so the
    // compiler sees the branch end.
    throw (T)thrown;
  }

}
//=============================================================================
