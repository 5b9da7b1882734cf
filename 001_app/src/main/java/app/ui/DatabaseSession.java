package app.ui;

import db.jdbc.SQLProcedure;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Representa un acceso a una base de datos.
 */
public final class DatabaseSession implements ResourceReader
{
	final Database db;
	/**
	 * Contexto de cancelación, para las esperas de bloqueo.
	 */
	private LockWaitCancelCheck txContext;
	/**
	 * Gestor que se entrega a la sesión de procedimientos almacenados.
	 */
	private RowHandler lockManager;
	/**
	 * Registro-transacción asociado a este acceso.
	 * Vale null si no se registra ninguna operación (sólo lectura).
	 */
	private WalSession journal;
	/** Usuario conectado al acceso. */
	private String userName;
	/**
	 * true cuando este acceso tiene el modo de acceso "exclusivo".
	 */
	private boolean exclusive;
	/**
	 * true si ya se ha obtenido el bloqueo general de la transacción en curso.
	 */
	private boolean dirty;
	/**
	 * true si este acceso tiene congelada su vista de la base de datos.
	 * @see #freeze
	 */
	private boolean frozen;
	/**
	 * true si en la transacción en curso ya no se toman bloqueos de tabla.
	 * @see #setTempScope
	 */
	private boolean tempScope;
	/**
	 * Tamaño de la pila de bloqueos cuando se activó {@link #tempScope}.
	 */
	private int savepointsCursor;
	/**
	 * Sesión de ejecución de procedimientos almacenados.
	 */
	private ConnectionPipe procedureRunner;
	/**
	 * Manejadores de tablas comunes para el acceso.
	 * Cada elemento es una instancia de {@link TableWriter}.
	 */
	private HashMap openTables = null;
	/**
	 * Manejadores de tablas temporales para el acceso.
	 * Cada elemento es una instancia de {@link Table}.
	 */
	private HashMap tempTables = null;
	/**
	 * Cursores y sentencias en uso por el acceso.
	 */
	private HashMap openCursors = null;
	/** Identificador del siguiente cursor. */
	private int nextId;
	/**
	 * Puntos de guarda definidos en la transacción en curso.
	 * Cada elemento del diccionario es una entrada {@link SavepointMark}.
	 */
	private LinkedHashMap savepoints = null;
	/**
	 * Pila de bloqueos asociados a la transacción en curso.
	 * Contiene instancias de {@link LockHandle}.
	 * @see #pushUndo
	 */
	private ObjectStack undoStack;
	/**
	 * Referencia débil a este acceso, que se entrega a las sentencias registradas.
	 */
	private WeakReference selfRef = new WeakReference(this);
	/**
	 * Profundidad del ámbito de administración actual (0=usuario conectado,
	 * &gt;0=la sentencia debe ejecutarse con usuario "DBA").
	 */
	private int adminDepth;

	DatabaseSession(Database db, TreeMap tableMap, String user, RowHandler mgrNM, LockWaitCancelCheck tx, String userPassword)
	throws IOException
	{
		this.db = db;
		this.nextId = 1;
		this.openTables = new HashMap();
		this.tempTables = new HashMap();
		this.openCursors = new HashMap();
		this.savepoints = new LinkedHashMap();
		this.undoStack = new ObjectStack();
		final String msg = "Accediendo a '"+db.name+"'...";
		System.out.println(msg);
		synchronized(db)
		{
			// Opening and counting happen under the database monitor, the same one closeSession uses to
			// decrement the count.
			db.open(this,tableMap);
			db.accessCount++;
		}
		this.userName = user;
		this.lockManager = mgrNM;
		this.txContext = tx;
		// Without a log writer the session has no journal and is read-only.
		if (db.walWriter != null) this.journal = db.walWriter.openSession(user,userPassword);
	}

	/**
	 * Cierra este acceso.
	 * @throws IOException si no se puede borrar el fichero MAP.
	 */
	public void closeSession() throws IOException
	{
		// openTables is null only after closeSession has run, so a second call does nothing.
		if (openTables==null) return;
		// Statements are closed before the rollback. The rollback runs even if closing a statement
		// throws.
		try {closeStatements();}
		finally {rollback();}
		if (procedureRunner!=null) procedureRunner.close();
		for (Iterator it2=openTables.values().iterator(); it2.hasNext();) ((TableWriter)it2.next()).close();
		for (Iterator it2=tempTables.keySet().iterator(); it2.hasNext();)
			closeTempTable((String)it2.next());
		openTables.clear(); openTables = null;
		tempTables.clear(); tempTables = null;

		// This must run before db.exclusive is cleared below, since deleteMapFile only acts while
		// the flag is set.
		IOException mapError = null;
		try {deleteMapFile();}
		catch (IOException e) {mapError = e;}

		if (journal!=null) {journal.release(); journal = null;}
		this.undoStack.clear(); this.undoStack = null;
		this.savepoints.clear(); this.savepoints = null;
		// A frozen session counts in pendingCount. The last one to close drops the shared old
		// table handles, so the next freeze rebuilds them.
		if (frozen)
		{
			// Nos quitamos de la lista de accesos congelados.
			synchronized(db.lock)
			{
				db.pendingCount--;
				assert db.pendingCount>=0;
				// Si el último acceso congelado ha desaparecido, liberamos
				// los manejadores de tabla viejos.
				if (db.pendingCount==0) db.oldTableHandles = null;
			}
		}
		synchronized(db)
		{
			this.db.exclusive = false; this.db.accessCount--;
			assert this.db.accessCount >= 0;
			if (this.db.accessCount == 0)
			{
				if (this.db.procedureLoader!=null)
				{
					// The procedure class loader is shared by all sessions and is released when
					// the last session closes, or when a procedure is altered or dropped.
					this.db.procedureLoader.release(); this.db.procedureLoader = null;
				}
				if (db.ready) StorageDirectory.close(db.dirPath);
			}
		}
		if (mapError!=null) throw mapError;
	}

	private void deleteMapFile() throws IOException
	{
		synchronized(db)
		{
			if (!this.db.exclusive) return;
			// Clearing ready makes the last closing session skip StorageDirectory.close.
			this.db.ready = false;
			File mf = new File(this.db.dirPath,"PAGES.map");
			if (mf.exists()) if (!mf.delete())
				throw new IOException("Un acceso exclusivo ha finalizado sin volver "+
"a modo compartido y no se ha podido borrar el fichero MAP.");
		}
	}

	/**
	 * Cierra todas las sentencias abiertas con este acceso.
	 * Primero las que tienen cursor y después el resto.
	 */
	private void closeStatements()
	{
		{
			// Cursor-bearing statements are removed through the iterator and closed afterwards.
			// The second loop then sees only statements without a cursor.
			LinkedList cls = new LinkedList();
			// Eliminamos las referencias.
			for (Iterator it2=openCursors.values().iterator(); it2.hasNext();)
			{
				StatementExecutor cr = (StatementExecutor)it2.next();
				if (!cr.hasCursor()) continue;
				it2.remove(); cls.add(cr);
			}
			// Cerramos cada cursor.
			for (Iterator it2=cls.iterator(); it2.hasNext();)
			{
				StatementExecutor cr = (StatementExecutor)it2.next();
				assert cr.hasCursor();
				cr.close();
			}
		}
		// Ahora cerramos el resto.
		for (Iterator it2=openCursors.values().iterator(); it2.hasNext();)
		{
			StatementExecutor cr = (StatementExecutor)it2.next();
			assert !cr.hasCursor();
			cr.close();
		}
		openCursors = null;
	}

	/**
	 * Añade un bloqueo a la pila, si se ha llegado a obtener.
	 */
	public void pushUndo(LockHandle bl)
	{
		// Only acquired locks go on the stack, because every entry is released on rollback or
		// commit.
		if (bl.isAcquired()) undoStack.push(bl);
	}

	/**
	 * Añade todos los bloqueos de una lista a la pila y vacía la lista.
	 */
	public void pushUndoAll(List ls)
	{
		if (ls==null) return;
		for (Iterator it2=ls.iterator(); it2.hasNext();)
			pushUndo((LockHandle)it2.next());
		// The list is emptied so that its locks are owned only by the stack.
		ls.clear();
	}

	/** Añade una instrucción INSERT al registro de transacciones. */
	public void insertRow(TableWriter db, Record rec) throws IOException
	{
		checkWritable(); journal.insert(db,rec);
	}
	/** Añade una instrucción UPDATE al registro de transacciones. */
	public void updateRow(TableWriter db, int rid, Record oldrec, Record rec) throws IOException
	{
		checkWritable(); journal.update(db,rid,oldrec,rec);
	}
	/** Añade una instrucción DELETE al registro de transacciones. */
	public void deleteRow(TableWriter db, int rid, Record oldrec) throws IOException
	{
		checkWritable(); journal.delete(db,rid,oldrec);
	}

	private void checkWritable()
	{
		// journal is null when the database has no log writer or the session is frozen.
		if (journal==null)
			throw new DbException("La base de datos '"+this.db.name+"' es de sólo lectura.");
	}

	public int journalSize()
	{
		return this.journal==null ? 0 : this.journal.getDepth();
	}

	public int undoSize()
	{
		return this.undoStack.size();
	}

	/**
	 * Congela la vista que este acceso obtiene sobre la base de datos.
	 * A partir de aquí el acceso usa los manejadores de tabla viejos
	 * y deja de registrar operaciones.
	 */
	public void freeze() throws IOException
	{
		if (frozen) return;
		// Freezing needs an empty transaction log and lock stack. After this, journal is null, so
		// every write, savepoint or DDL fails as read-only.
		checkNoPending();
		for (Iterator it2=openTables.entrySet().iterator(); it2.hasNext();)
		{
			Map.Entry e = (Map.Entry)it2.next();
			if (tempTables.containsKey(e.getKey())) continue;
			((TableWriter)e.getValue()).close();
			it2.remove();
		}
		if (journal!=null) {journal.release(); journal = null;}
		synchronized(db.lock)
		{
			frozen = true;
			// Registramos el uso.
			db.pendingCount++;
			// Si la referencia está vacía, creamos los manejadores de todas las tablas.
			if (db.oldTableHandles == null)
			{
				db.oldTableHandles = new HashMap();
				for (Iterator it2=db.tableDefs.values().iterator(); it2.hasNext();)
				{
					TableDef td = (TableDef)it2.next();
					Table th = new Table(db.pageFile,db.pageCache,td,db.tableOrder,null,true);
					db.oldTableHandles.put(td.getName(),th);
				}
			}
		}
	}

	public boolean isExclusive()
	{
		return this.exclusive;
	}

	/**
	 * Pasa el acceso al modo de acceso exclusivo.
	 * @throws AccessDeniedException si el usuario no es administrador.
	 * @throws DbException si existen otros accesos en la base de datos
	 *   o no se puede hacer checkpoint.
	 */
	public void lockExclusive() throws IOException
	{
		if (!getUserName().equals("DBA")) throw new AccessDeniedException();

		synchronized(db)
		{
			// Only one session may be open. If the database is already exclusive, this session's
			// flag is left unchanged.
			if (db.accessCount>1) throw new DbException("El acceso actual no puede ser "+
"exclusivo porque hay otras conexiones en la base de datos '"+db.name+"'.");
			// Sólo si el cambio es efectivo, damos valor a this.exclusive.
			if (db.exclusive) return;
			if (journalSize()>0) throw new DbException("El acceso actual no puede ser "+
"exclusivo porque el registro de transacción no está vacío.");
			db.exclusive = this.exclusive = true;
		}
		// Liberamos todos los bloqueos.
		while (!this.undoStack.isEmpty())
		{
			LockHandle bl = (LockHandle)this.undoStack.pop();
			bl.release();
		}
		checkWritable();
		if (!this.checkpoint()) throw new DbException("No se "+
"ha podido hacer checkpoint antes del modo de acceso exclusivo.");
		this.journal.begin();
	}

	public void unlockExclusive() throws IOException
	{
		if (!getUserName().equals("DBA")) throw new AccessDeniedException();
		if (!this.exclusive) return;
		// The checkpoint runs while still exclusive, so no other session can start before the data
		// is flushed.
		if (!this.checkpoint()) throw new DbException("No se "+
"ha podido hacer checkpoint antes de finalizar el modo acceso exclusivo.");
		// Ahora marcamos la base de datos como modo compartido.
		synchronized(db) {db.exclusive = this.exclusive = false;}
	}

	/**
	 * Asocia un punto de retorno con la transacción actual.
	 * @throws DbException si el motor es de solo lectura.
	 * @throws StatementException si el punto ya está definido.
	 * @see #rollbackToSavepoint
	 */
	public void setSavepoint(String name)
	{
		if (journal==null)
			throw new DbException("La base de datos '"+this.db.name+"' es de sólo lectura.");
		if (savepoints.containsKey(name))
			throw new StatementException("Ya se ha definido el punto de guarda "+name);
		// A savepoint records the log depth and lock stack size. Rolling back to it truncates both
		// to these values.
		savepoints.put(name,new SavepointMark(name,journal.getDepth(),undoStack.size()));
	}

	/**
	 * Elimina un punto de retorno definido con la transacción actual.
	 * @throws DbException si el motor es de solo lectura.
	 * @throws StatementException si el punto no estaba definido.
	 */
	public void releaseSavepoint(String name)
	{
		if (journal==null)
			throw new DbException("La base de datos '"+this.db.name+"' es de sólo lectura.");
		if (savepoints.remove(name)==null)
			throw new StatementException("No existe el punto de guarda "+name);
	}

	/**
	 * Confirma la transacción actual y libera todos los bloqueos.
	 * @throws IOException si no se pueden vaciar los datos del registro-transacción.
	 */
	public void endCommit(boolean validated) throws IOException
	{
		try
		{
			// Nothing is committed when the log is empty. The locks are still released in the
			// finally block, even if commit throws. The savepoint state is reset only when commit
			// succeeds.
			if (journalSize()>0)
				journal.commit(this,validated);
			// Se han confirmado todos los cambios
			savepoints.clear();
			tempScope = false;
			savepointsCursor = 0;
			dirty = false;
		}
		finally
		{
			// Liberamos todos los bloqueos.
			while (!undoStack.isEmpty())
				((LockHandle)undoStack.pop()).release();
		}
	}

	/**
	 * Deshace la transacción hasta las profundidades indicadas del registro
	 * y de la pila de bloqueos.
	 */
	public void endRollback(int journalSavepoint, int undoSavepoint) throws IOException
	{
		// Switching on tempScope recorded the lock stack size in savepointsCursor. Rolling back
		// below that size releases the general lock taken for it, so tempScope is cleared and
		// table locks are taken again.
		if (tempScope && savepointsCursor>undoSavepoint) {tempScope = false; savepointsCursor = 0;}
		try
		{
			// Revertimos los cambios del registro de transacción.
			if (this.journalSize()>journalSavepoint)
				this.journal.rollbackTo(this,journalSavepoint);
		}
		finally
		{
			// Liberamos los bloqueos tomados después del punto de retorno.
			while (this.undoStack.size()>undoSavepoint)
			{
				LockHandle bl = (LockHandle)this.undoStack.pop();
				bl.release();
			}
		}
		// Eliminamos el primer punto de guarda posterior al retorno y todos los siguientes.
		Iterator it2=savepoints.values().iterator();
		while (it2.hasNext())
		{
			SavepointMark sp = (SavepointMark)it2.next();
			// Savepoints are kept in insertion order, and their depths never decrease along it.
			// The first mark past the target therefore starts the run to discard. A mark equal to
			// both targets is not "past" it, so rollbackToSavepoint keeps its own savepoint and
			// can be repeated.
			if (sp.getDepth()>journalSavepoint || sp.getUndoLevel()>undoSavepoint)
			{
				it2.remove();
				break;
			}
		}
		// Every savepoint after the first discarded one is newer still, so it is removed without a
		// test. The assert states that ordering.
		while (it2.hasNext())
		{
			SavepointMark sp = (SavepointMark)it2.next();
			assert sp.getDepth()>journalSavepoint || sp.getUndoLevel()>undoSavepoint;
			it2.remove();
		}
		// Rolling back to zero releases every lock, including the general one, so the next write
		// must acquire it again.
		if (journalSavepoint==0 && undoSavepoint==0) this.dirty = false;
	}

	/**
	 * Elimina la transacción en curso y libera los bloqueos.
	 */
	public void rollback() throws IOException
	{
		// Ya no hay puntos de guarda válidos en la transacción.
		this.savepoints.clear();
		endRollback(0,0);
	}

	/**
	 * Devuelve la transacción al estado de un punto de retorno.
	 * @param name Nombre del savepoint.
	 * @throws StatementException si el savepoint no existe en la transacción.
	 */
	public void rollbackToSavepoint(String name) throws IOException
	{
		SavepointMark sp = (SavepointMark)savepoints.get(name);
		if (sp==null)
			throw new StatementException("No se ha definido el punto de guarda "+name);
		endRollback(sp.getDepth(),sp.getUndoLevel());
	}

	// Sentencias de control transaccional.

	/**
	 * Hace un checkpoint y confirma la transacción del acceso.
	 * @return true si se han volcado los datos; false si el acceso está
	 *   congelado o quedan accesos congelados.
	 * @throws DbException si el registro de transacción no está vacío.
	 * @throws IOException si se produce un error leyendo o escribiendo los datos ó se cancela la espera.
	 */
	public boolean checkpoint() throws IOException
	{
		if (frozen) return false;
		checkNoPending();
		writeCheckpoint();
		boolean b;
		synchronized(db.lock)
		{
			assert db.pendingCount >=0;
			// While any session is frozen, pages are not written out and checkpoint reports false.
			// Frozen sessions read through the old table handles.
			b = db.pendingCount==0;
			if (b)
			{
				for (Iterator it2=this.db.tableHandles.values().iterator(); it2.hasNext();)
					((Table)it2.next()).flush();
				// Order matters: table pages are flushed into the page file and the page file is
				// flushed before the transaction log is truncated, then everything is synced. The
				// log is no longer needed only once its changes are in the page file.
				this.db.pageFile.flush(); this.db.walWriter.truncate(); this.db.pageFile.sync();
			}
		}
		// Releases the general and table locks pushed by writeCheckpoint. This happens even when
		// nothing was flushed.
		this.endCommit(true);
		return b;
	}

	/**
	 * Toma el bloqueo general en los dos modos y bloquea todas las tablas,
	 * para que no quede ninguna transacción en curso de otros accesos.
	 */
	private void writeCheckpoint() throws IOException
	{
		// Si el acceso es exclusivo, no hay otros accesos.
		if (exclusive) return;

		this.db.log.lockGroup();
		try
		{
			// The general lock is first taken in mode true and dropped straight away. The mode
			// false lock is then kept until commit, together with a lock on every table.
			LockHandle bl = acquireLock(true); bl.release();
			bl = acquireLock(false); pushUndo(bl);
			dirty = true;
			for (Iterator it2=getTableNames().iterator(); it2.hasNext();)
				pushUndo(openCursor((String)it2.next(),false));
		}
		finally {this.db.log.unlockGroup();}
	}

	/**
	 * Devuelve el nombre de la base de datos.
	 */
	public String getDatabaseName() {return db.getName();}

	/**
	 * Devuelve el usuario efectivo de la sesión.
	 */
	public String getUserName() {return adminDepth==0 ? userName : "DBA";}

	/**
	 * Abre un ámbito de administración.
	 * @see #adminDepth
	 */
	@Override
	public void open() {adminDepth++;}

	/**
	 * Cierra el último ámbito de administración.
	 * @see #adminDepth
	 */
	@Override
	public void close() {assert adminDepth>0; adminDepth--;}

	/**
	 * Devuelve el hash de la contraseña de un usuario.
	 * @throws AccessDeniedException si el usuario no es administrador.
	 */
	@Override
	public byte[] readBytes(String name)
	{
		// Inside an admin scope the effective user is DBA, so the check passes.
		if (!getUserName().equals("DBA")) throw new AccessDeniedException();
		return getGrants().getPasswordHash(name);
	}

	/**
	 * Devuelve el listado de todas las tablas de la base de datos.
	 */
	public ArrayList getTableNames()
	{
		return new ArrayList(db.tableDefs.keySet());
	}

	/**
	 * Busca el manejador de una tabla, resolviendo alias y tablas temporales.
	 * Si el nombre no está calificado se busca en el esquema del usuario y en DBA.
	 */
	private Table findTable(String tableName)
	{
		// A name starting with '#' is a temporary table. For example, "#T" becomes "TMP.#T".
		if (tableName.charAt(0)=='#') tableName = "TMP."+tableName;

		// Convertimos el posible alias en el nombre real de la tabla.
		if (!tableName.startsWith("SYS."))
		{
			IndexDef idf = findAlias(tableName);
			if (idf!=null) tableName = idf.getTargetName();
		}

		int pos = tableName.indexOf('.');
		Table th;
		if (pos!=-1)
		{
			// En el acceso congelado sólo se usan los manejadores viejos, salvo en SYS.
			String pfx = tableName.substring(0,pos);
			if (pfx.equals("TMP")) th = (Table)tempTables.get(tableName);
			else if (!frozen || pfx.equals("SYS")) th = (Table)this.db.tableHandles.get(tableName);
			else th = (Table)this.db.oldTableHandles.get(tableName);
		}
		else
		{
			// An unqualified name is tried in the effective user's schema and then under DBA. For
			// user U and name X, that means "U.X" and then "DBA.X".
			if (frozen) th = (Table)this.db.oldTableHandles.get(getUserName()+'.'+tableName);
			else th = (Table)this.db.tableHandles.get(getUserName()+'.'+tableName);
			if (th==null)
			{
				if (frozen) th = (Table)this.db.oldTableHandles.get("DBA."+tableName);
				else th = (Table)this.db.tableHandles.get("DBA."+tableName);
			}
		}
		if (th==null) throw new NoTableException(tableName);
		return th;
	}

// Manejo de transacciones...

	/**
	 * Toma el bloqueo general de lectura de la transacción, si aún no se tiene.
	 * @throws IOException si la espera es interrumpida, o se produce un error
	 *   escribiendo los datos.
	 */
	public void flushPending() throws IOException {flushIfNeeded(false);}

	/**
	 * Toma el bloqueo general de la transacción, si aún no se tiene.
	 * Antes hace un checkpoint si el registro de transacción lo requiere.
	 */
	private void flushIfNeeded(boolean aft) throws IOException
	{
		// Nothing is done when the lock is already held, the session is read-only or frozen, or
		// the session is exclusive.
		if (dirty || journal==null || frozen || exclusive) return;
		// When the log requests it, a checkpoint runs first. This is possible only while no locks
		// or log entries are pending.
		if (journal.isUsable()) this.checkpoint();
		pushUndo(acquireLock(aft));
		dirty = true;
	}

	private LockHandle acquireLock(boolean bq) throws IOException
	{
		try {return this.db.log.acquire(bq,txContext);}
		catch (InterruptedException exi)
		{
			// The interruption is rethrown as an IOException subtype with the same stack trace, so
			// callers only handle IOException.
			InterruptedIOException exi2 = new InterruptedIOException(); exi2.setStackTrace(exi.getStackTrace());
			throw exi2;
		}
	}

	public LockHandle openCursor(String tableName, boolean aft)
	{
		// LockHandle.NONE is returned when table locks do not apply. pushUndo ignores it unless it
		// reports acquired.
		if (journal==null || frozen || exclusive || tempScope) return LockHandle.NONE;
		return findTable(tableName).lock(aft,txContext);
	}

	/**
	 * Indica si en la transacción en curso ya no se toman bloqueos de tabla.
	 */
	public boolean inTempScope() {return tempScope;}

	/**
	 * Con value=true toma el bloqueo general de escritura y deja de tomar
	 * bloqueos de tabla; con value=false bloquea todas las tablas.
	 */
	public void setTempScope(boolean value) throws IOException
	{
		// Once tempScope is on, it stays on until a commit or a rollback below savepointsCursor.
		if (journal==null || frozen || exclusive || tempScope) return;
		if (!dirty) flushIfNeeded(value);
		else if (value) pushUndo(acquireLock(value));
		// value true holds the general lock in write mode instead of table locks. value false
		// locks every table in read mode.
		if (value) {tempScope = true; savepointsCursor = undoStack.size();}
		else
		{
			for (Iterator it2=getTableNames().iterator(); it2.hasNext();)
				pushUndo(openCursor((String)it2.next(),false));
		}
	}

	/**
	 * Devuelve la definición de una tabla común, sin resolver alias ni
	 * tablas temporales.
	 */
	public TableDef getTableDefinition(String table)
	{
		// Unlike findTable, this ignores aliases, temporary tables and frozen handles.
		Table th;
		if (table.indexOf('.')!=-1)
			th = (Table)this.db.tableHandles.get(table);
		else
		{
			th = (Table)this.db.tableHandles.get(getUserName()+"."+table);
			if (th==null) th = (Table)this.db.tableHandles.get("DBA."+table);
		}
		if (th==null) throw new NoTableException(table);
		return th.getSchema();
	}

	/**
	 * Busca la definición actual de una tabla.
	 * @see #findTable
	 */
	public TableDef findDefinition(String tableName) {return this.findTable(tableName).getSchema();}

	/**
	 * Busca un alias en las tablas del usuario actual y de sus grupos.
	 */
	public IndexDef findAlias(String name)
	{
		// A direct hit is accepted only if its schema is the user or a group reached by following
		// getUserGroup. Otherwise the name is tried with each of those prefixes, and the loop ends
		// when getUserGroup returns null.
		if (this.db.indexDefs.isEmpty() || name.charAt(0)=='#') return null;
		IndexDef idf = (IndexDef)this.db.indexDefs.get(name);
		String usr = getUserName();
		if (idf==null)
		{
			// Buscamos con todos los posibles prefijos: el usuario y sus grupos.
			for (; usr!=null; usr = getGrants().getUserGroup(usr))
				if ((idf=(IndexDef)db.indexDefs.get(usr+'.'+name))!=null) return idf;
		}
		else
		{
			// Comprobamos si el alias le pertenece.
			for (; usr!=null; usr = getGrants().getUserGroup(usr))
				if (usr.equals(idf.getSchemaName())) return idf;
		}
		return null;
	}

	/**
	 * Abre un manejador de escritura sobre una tabla.
	 * El manejador se guarda en el acceso y se reutiliza.
	 */
	public TableWriter openTable(String tableName)
	{
		Table th = findTable(tableName);
		String fullName = th.getSchema().getName();
		// Writers are cached by the fully qualified name, so an alias and an unqualified name
		// share one writer.
		TableWriter ta = (TableWriter)openTables.get(fullName);
		if (ta==null)
		{
			ta = th.openWriterWithLock(this.txContext);
			openTables.put(fullName,ta);
		}
		return ta;
	}

	// Gestion de la definicion de tablas e indices.

	/**
	 * Registra una tabla y actualiza sus tablas dependientes.
	 */
	private void buildIndexes(TableDef def) throws IOException
	{
		TableCreator.registerTable(this,def,db.tableOrder);
		refreshDependents(def);
	}

	private void refreshDependents(TableDef def)
	{
		Collection vls = db.tableDefs.values();
		for (Iterator it2=def.getDependencyNames().iterator(); it2.hasNext();)
			findDefinition((String)it2.next()).addDependents(vls);
	}

	/**
	 * Crea una tabla.
	 * @throws TableExistsException si la tabla ya existe.
	 */
	public void createTable(TableDef def) throws IOException
	{
		prepareDdl();
		synchronized(db)
		{
			copyOnWrite();

			String cn = def.getName();
			if (def.isTemporary()) throw new DbException();
			if (db.tableHandles.containsKey(cn))
				throw new TableExistsException(cn);
			Table th = new Table(db.pageFile,db.pageCache,def,db.tableOrder,this.db.log,false);
			db.tableHandles.put(cn,th);
			db.tableDefs.put(cn,def);
			buildIndexes(def);
		}
	}

	/**
	 * Añade a la sesión una tabla temporal ya creada.
	 * @param arch Fichero de la tabla.
	 * @param def Definición de la tabla.
	 */
	public void attachTable(File arch, TableDef def) throws IOException
	{
		if (!def.isTemporary()) throw new DbException();
		String cn = def.getName();
		if (tempTables.containsKey(cn)) throw new TableExistsException(cn);
		Table th = new Table(arch,db.pageCache,def);
		if (tempTables.put(cn,th)!=null) throw new AssertionError();
		// This creates the writer that tempRowCount reads. tempRowCount and dropTempTable look up
		// "TMP." plus the name, so the name here is expected in that form.
		openTable(cn);
	}

	private void checkNoPending()
	{
		// Any held lock or log entry blocks DDL and checkpoint.
		if (undoStack.size()>0
		|| journalSize()>0)
			throw new DbException("Para utilizar las sentencias de "+
"definición de bases de datos (CREATE,ALTER,DROP...) o realizar "+
"CHECKPOINT, el registro de transacción debe estar vacío.");
	}

	/**
	 * Comprueba que se puede ejecutar una sentencia DDL, haciendo checkpoint si es necesario.
	 */
	private void prepareDdl() throws IOException
	{
		checkWritable();
		// En modo exclusivo no se necesita checkpoint.
		if (exclusive) return;
		// A false result from checkpoint means some session is frozen.
		if (!journal.isReady()) if (!checkpoint())
			throw new DbException("No se puede hacer checkpoint antes"+
" de la sentencia de definición porque hay algún acceso a la base de datos en modo checkpoint.");
		journal.begin();
	}

	/**
	 * Hace una copia del diccionario de definiciones de tablas antes de modificarlo,
	 * si todavía se comparte.
	 */
	private void copyOnWrite()
	{
		// While the definition map may still be shared, it is replaced by a copy before the
		// change. Holders of the old map keep an unchanged view.
		if (!db.schemaUnchanged) return;
		db.tableDefs = new TreeMap(db.tableDefs);
		db.schemaUnchanged = false;
	}

	/**
	 * Cierra el manejador de escritura de una tabla en este acceso.
	 * @throws DbException si la tabla sigue abierta.
	 */
	private void closeTable(String cn) throws IOException
	{
		// Only this session's writer is closed. If other handles remain open on the table, the DDL
		// is refused.
		TableWriter ta = (TableWriter)openTables.remove(cn); if (ta!=null) ta.close();
		Table th = (Table)db.tableHandles.get(cn);
		if (th!=null && th.getHeaderCount()>0)
			throw new DbException("La tabla '"+cn+"' está abierta.");
	}

	/**
	 * Vacía toda la información de la tabla.
	 */
	public void truncateTable(String tableName) throws IOException
	{
		prepareDdl();
		synchronized(db)
		{
			copyOnWrite();

			TableDef dt = findDefinition(tableName);
			// Devolvemos el nombre calificado.
			String cn = dt.getName();
			// Temporary tables are reported as missing here rather than truncated.
			if (dt.isTemporary()) throw new NoTableException(cn);
			closeTable(cn);
			Table th = (Table)db.tableHandles.get(cn);
			th.reindex(); updateAfterDdl(dt);
		}
	}

	/**
	 * Altera la estructura de una tabla.
	 * @throws AccessDeniedException si la tabla pertenece a SYS.
	 */
	public void alterTable(TableDef td) throws IOException
	{
		prepareDdl();
		synchronized(db)
		{
			copyOnWrite();

			String cn = td.getName();
			closeTable(cn);
			if (td.isTemporary()) throw new NoTableException(cn);
			String owner = td.getCreator();
			if (owner.equals("SYS")) throw new AccessDeniedException();
			// Cogemos la definición anterior, antes de alterar la tabla.
			TableDef oldTd = findDefinition(cn);
			Table th = (Table)db.tableHandles.get(cn);
			th.alter(td);
			db.tableDefs.put(cn,td);
			updateAfterDdl(td);
			refreshDependents(oldTd);
		}
	}

	/**
	 * Elimina una tabla de la base de datos.
	 */
	public void dropTable(String tableName) throws IOException
	{
		prepareDdl();
		synchronized(db)
		{
			copyOnWrite();

			TableDef dt = findDefinition(tableName);
			if (dt.isTemporary()) throw new NoTableException(tableName);
			// Devolvemos el nombre calificado.
			String cn = dt.getName();
			closeTable(cn);
			// The metadata is dropped while the handle and definition are still registered. After
			// that the table is removed from every map.
			DropTableCommand.dropTableMetadata(this,dt,true);
			Table th = (Table)db.tableHandles.remove(cn);
			th.drop(); db.tableDefs.remove(cn); db.tableOrder.remove(dt);
			refreshDependents(dt);
		}
	}

	/**
	 * Indica cuantos registros contiene una tabla temporal.
	 * Si la tabla no está vacía, se compacta con {@link Table#compact}.
	 * @param temporaryName Nombre de la tabla.
	 */
	public int tempRowCount(String temporaryName) throws IOException
	{
		assert temporaryName.charAt(0)=='#';
		String fullName = "TMP."+temporaryName;
		Table th = (Table)tempTables.get(fullName); if (th==null) throw new NoTableException(temporaryName);
		TableWriter ta = (TableWriter)openTables.get(fullName); int c = ta.getRowCount();
		// The count is read from the writer before compacting. An empty table is not compacted.
		if (c>0) th.compact(); return c;
	}

	/**
	 * Cierra y elimina una tabla temporal.
	 */
	public void dropTempTable(String temporaryName) throws IOException
	{
		assert temporaryName.charAt(0)=='#';
		temporaryName = "TMP."+temporaryName;
		closeTempTable(temporaryName); tempTables.remove(temporaryName);
	}

	private void closeTempTable(String temporaryName) throws IOException
	{
		Table th = (Table)tempTables.get(temporaryName);
		if (th==null) throw new NoTableException(temporaryName);
		closeTable(temporaryName); th.drop();
	}

	private void updateAfterDdl(TableDef dt) throws IOException
	{
		DropTableCommand.dropTableMetadata(this,dt,false); buildIndexes(dt);
	}

	// Procedimientos auxiliares de UPDATE ó DELETE para controlar la
	// integridad referencial.

	/**
	 * Bloquea los registros referenciados por las claves foráneas de un registro.
	 * @return los bloqueos obtenidos, o null si no hay ninguno.
	 */
	public ArrayList lockReferenced(Record origin)
	{
		TableDef def = origin.getDefinition();
		int referenceCount = def.foreignKeyCount();
		ArrayList bl = null;
		// tf holds a lock that was acquired but is not yet in bl. It is nulled once stored, so the
		// finally block releases only a lock still in that state. If the loop fails, every stored
		// lock is released as well. On success the caller owns the returned locks.
		LockHandle tf = null; boolean ok = false;
		try
		{
			for (int i=0; i<referenceCount; i++)
			{
				ForeignKeyDef rd = def.getForeignKey(i);
				TableWriter db = openTable(rd.getRefQualified());
				// Los índices de destino son la clave primaria.
				KeyDefinition def1 = rd.getColumns(), def2 = db.getSchema().getPrimaryIndex().getColumns();
				assert rd.getColumnCount()==def2.columnCount();
				KeyRecord dk = origin.makeKey(null,def1,def2);
				// A null key means this foreign key locks and checks nothing.
				if (dk!=null)
				{
					tf = db.lockRow(false,dk);
					if (tf.isAcquired())
					{
						if (bl==null) bl = new ArrayList(referenceCount);
						bl.add(tf);
					}
					tf = null;
				}
			}
			ok = true;
		}
		finally
		{
			// Liberamos el último registro bloqueado.
			if (tf!=null) tf.release();
			if (!ok) LockGroup.releaseAll(bl);
		}
		return bl;
	}

	/**
	 * Bloquea los registros referenciados por las claves foráneas y copia en
	 * el registro origen los campos de la clave del registro referenciado.
	 * La transacción debe retener los bloqueos con {@link #pushUndoAll}.
	 * @throws MessageException si no existe un registro referenciado.
	 */
	public ArrayList lockReferencedWith(Record origin, Record destino)
	{
		TableDef def = origin.getDefinition();
		assert destino==null || def==destino.getDefinition();
		int referenceCount = def.foreignKeyCount();
		ArrayList bl = null;
		LockHandle tf = null; boolean ok = false;
		try
		{
			for (int i=0; i<referenceCount; i++)
			{
				ForeignKeyDef rd = def.getForeignKey(i);
				TableWriter db = openTable(rd.getRefQualified());
				KeyDefinition def1 = rd.getColumns(), def2 = db.getSchema().getPrimaryIndex().getColumns();
				int len = rd.getColumnCount(); assert len==def2.columnCount();
				KeyRecord dk = origin.makeKey(destino,def1,def2);
				if (dk!=null)
				{
					// The lock is taken before the lookup. If the row is missing, tf is still set
					// and the finally block releases it.
					tf = db.lockRow(false,dk);
					Record rk = db.getRowByKey(dk);
					if (rk==null)
					{
						// The message lists the key values separated by commas. For key values 7
						// and "A" it shows "7, A".
						StringBuilder ix = new StringBuilder();
						ix.append(dk.getValue(0));
						for (int k=1; k<len; k++)
							ix.append(", "+dk.getValue(k));
						throw new MessageException("No se ha encontrado el "+
"registro referenciado en '"+rd.getRefQualified()+"': "+ix);
					}
					// Copiamos los campos.
					for (int j=0; j<len; j++)
					{
						Object val = rk.getValue(dk.columnType(j));
						origin.setValue(def1.columnIndex(j),val,false);
					}
					if (tf.isAcquired())
					{
						if (bl==null) bl = new ArrayList(referenceCount);
						bl.add(tf);
					}
					tf = null;
				}
			}
			ok = true;
		}
		finally
		{
			if (tf!=null) tf.release();
			if (!ok) LockGroup.releaseAll(bl);
		}
		return bl;
	}

	/**
	 * Igual que {@link #lockReferencedWith} sin registro destino.
	 */
	public ArrayList checkReferenced(Record origen)
	{
		return lockReferencedWith(origen,null);
	}

	/**
	 * Repite las comprobaciones de {@link #lockReferencedWith} sin bloquear registros.
	 */
	public void checkReferencedWith(Record origen, Record destino)
	{
		TableDef def = origen.getDefinition();
		assert destino==null || def==destino.getDefinition();
		int len = def.foreignKeyCount();
		for (int i=0; i<len; i++)
		{
			ForeignKeyDef rd = def.getForeignKey(i);
			TableWriter db = openTable(rd.getRefQualified());
			KeyDefinition def1 = rd.getColumns(), def2 = db.getSchema().getPrimaryIndex().getColumns();
			int len2 = rd.getColumnCount(); assert len2==def2.columnCount();
			KeyRecord dk = origen.makeKey(destino,def1,def2);
			if (dk!=null)
			{
				Record rk = db.getRowByKey(dk);
				if (rk==null)
				{
					StringBuilder ix = new StringBuilder();
					ix.append(dk.getValue(0));
					for (int k=1; k<len2; k++)
						ix.append(", "+dk.getValue(k));
					throw new MessageException("No se ha encontrado el "+
"registro referenciado en '"+rd.getRefQualified()+"': "+ix);
				}
				// Copiamos los campos.
				for (int j=0; j<len2; j++)
				{
					Object val = rk.getValue(dk.columnType(j));
					origen.setValue(def1.columnIndex(j),val,false);
				}
			}
		}
	}

	/**
	 * Corrige los valores de las claves foráneas.
	 */
	public void checkReferencedKeys(Record origen) {checkReferencedWith(origen,null);}

	/**
	 * Bloquea los registros de las claves únicas que no son clave primaria.
	 * @return los bloqueos obtenidos, o null si no hay ninguno.
	 */
	public ArrayList lockUniqueRows(Record origin, Record destino)
	{
		TableDef def = origin.getDefinition();
		assert destino==null || def==destino.getDefinition();
		TableWriter db = openTable(def.getName());
		int len = def.getKeyCount(); ArrayList bl = null;
		LockHandle tf = null; boolean ok = false;
		try
		{
			for (int i=0; i<len; i++)
			{
				KeyDefinition def2 = def.getKey(i);
				if (!def2.isUnique() || def2.isPrimary()) continue;
				KeyRecord dk = origin.makeKeyAt(destino,def2,0);
				if (dk!=null)
				{
					// Unique keys are locked with mode true, while referenced rows use mode false.
					// The primary key is skipped.
					tf = db.lockRow(true,dk);
					if (tf.isAcquired())
					{
						if (bl==null) bl = new ArrayList(len);
						bl.add(tf);
					}
					tf = null;
				}
			}
			ok = true;
		}
		finally
		{
			if (tf!=null) tf.release();
			if (!ok) LockGroup.releaseAll(bl);
		}
		return bl;
	}

	/**
	 * Igual que {@link #lockUniqueRows} sin registro destino.
	 */
	public ArrayList lockUniqueRowsNoOther(Record origin) {return lockUniqueRows(origin,null);}

// Indices.

	/**
	 * Comprueba si existe un registro en otra tabla que referencia a la clave
	 * indicada de una tabla.
	 */
	public boolean hasReferencingRow(TableDef origin, KeyRecord dk)
	{
		String oList = origin.getName();

		TreeSet tl = origin.getReferencingTables();
		for (Iterator it2=tl.iterator(); it2.hasNext();)
		{
			TableWriter ta = openTable((String)it2.next());
			TableDef td2 = ta.getSchema();

			int lc = td2.foreignKeyCount();
			for (int i=0; i<lc; i++)
			{
				ForeignKeyDef rd = td2.getForeignKey(i);
				if (rd.getRefQualified().equals(oList))
				{
					KeyDefinition kd = rd.getColumns();
					DirectedCursor ex = ta.newIndexCursor(kd.getKeyId());
					ex.seekNeighbor(new KeyRecord(kd,dk),true);
					// A row referencing the key exists only if the cursor lands on a row with the
					// same key.
					if (ex.isPositioned())
						if (ex.getCurrent().sameKey(dk)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Descarta el control de acceso en caché, para que se vuelva a crear.
	 */
	public void clearGrantCache()
	{
		synchronized(db) {this.db.transactions = null;}
	}

	private AccessControl getGrants()
	{
		AccessControl bt;
		synchronized(db)
		{
			// The access control object is built once from the three SYS tables and shared
			// across sessions until clearGrantCache resets it.
			if (this.db.transactions==null)
				this.db.transactions = new AccessControl(
openTable("SYS.USERS"),openTable("SYS.TABGRANTS"),openTable("SYS.COLGRANTS"));
			bt = this.db.transactions;
		}
		return bt;
	}

	public void grantPrivilege(String userName,String groupName)
	{
		getGrants().checkGroupCycle(userName,groupName);
	}

	public void revokePrivilege(String userName, String groupName)
	{
		getGrants().checkPassword(true,userName,groupName);
	}

	public void setGrant(boolean onOff, String userName)
	{
		getGrants().checkPassword(onOff,getUserName(),userName);
	}

	public void addTableGrant(String tableSchema, String tableName, String grantName, String privilegeName)
	{
		getGrants().checkPermission(tableSchema,tableName,grantName,privilegeName);
	}

	public void addRoutineGrant(String tableSchema, String routineName, String routineType, String routineAuth, String myColumn)
	{
		getGrants().checkPermissionColumn(tableSchema,routineName,routineType,routineAuth,myColumn);
	}

	public void addAlias(String objectSchema, String objectType, String aliasSchema, String aliasName, String aliasFile, SelectItem targetResource)
	{
		synchronized(db)
		{
			IndexDef idf = new IndexDef(objectSchema,objectType,aliasSchema,aliasName,aliasFile,targetResource);
			this.db.indexDefs.put(idf.getAliasName(),idf);
		}
	}

	public void removeAlias(String aliasSchema, String name)
	{
		synchronized(db)
		{
			this.db.indexDefs.remove(aliasSchema+'.'+name);
		}
	}

// Gestor de procedimientos y funciones...

	private ConnectionPipe getProcedureRunner()
	{
		// Created on first use and closed by closeSession.
		if (procedureRunner==null) procedureRunner = new ConnectionPipe(lockManager,this);
		return procedureRunner;
	}

	public SQLProcedure getProcedure(final String className)
	{
		// Primero intentamos cargar como clase disponible.
		SQLProcedure p = ProcedureClassLoader.newProcedure(className);
		if (p==null)
		{
			// Si no, se carga desde la tabla SYS.PROCEDURES.
			synchronized(db)
			{
				if (this.db.procedureLoader==null)
				{
					Table th = (Table)this.db.tableHandles.get("SYS.PROCEDURES");
					this.db.procedureLoader = new ProcedureClassLoader(th.openWriter());
				}
				p = this.db.procedureLoader.instantiate(className);
			}
		}
		// A worker runs on its own thread while its caller reads the messages, so it gets a pipe of
		// its own: on the shared one, a procedure that calls it would read the worker's replies.
		p.init((p instanceof db.jdbc.SQLWorkerProcedure? new ConnectionPipe(lockManager,this) :
			getProcedureRunner()).getConnection());
		return p;
	}

	public void removeProcedure(final String className) throws IOException
	{
		// A loader defines a class name only once, so the new class file needs a new loader: the
		// shared one is released, and the next call makes another.
		synchronized(db) {if (this.db.procedureLoader!=null) {this.db.procedureLoader.release(); this.db.procedureLoader = null;}}
	}

	// Sentencias y cursores comunes...

	/**
	 * Crea un nuevo identificador y registra una sentencia en el acceso actual.
	 * @see #getCursor
	 */
	public int registerCursor(DataReader exec)
	{
		// Any reader that is not a StreamValueReader marks the statement as phantom.
		boolean phantom = !(exec instanceof StreamValueReader);
		StatementExecutor cr = new StatementExecutor(selfRef,phantom);
		// Identifiers start at 1, grow per session and are never reused.
		int v = this.nextId++;
		this.openCursors.put(v,cr);
		return v;
	}

	/**
	 * Registra una sentencia con parámetros leída de la petición.
	 */
	public int registerStream(DataReader exec) throws IOException
	{
		boolean phantom = !(exec instanceof StreamValueReader);
		ParameterizedCommand stat = new ParameterizedCommand(selfRef,phantom,exec);
		int v = this.nextId++;
		this.openCursors.put(v,stat);
		return v;
	}

	/**
	 * Registra una sentencia derivada de otra sentencia ya registrada,
	 * cuyo identificador se lee de la petición.
	 */
	public int registerChildStream(DataReader exec)
	{
		boolean phantom = !(exec instanceof StreamValueReader);
		int pid = exec.readLength();
		// The parent identifier must name a ParameterizedCommand registered in this session. An
		// unknown one throws StatementNotFoundException.
		ParameterizedCommand parent = (ParameterizedCommand)getCursor(pid);
		ParameterizedCommand stat = new ParameterizedCommand(parent,phantom);
		int v = this.nextId++;
		this.openCursors.put(v,stat);
		return v;
	}

	/**
	 * Devuelve la sentencia que ha registrado el identificador indicado.
	 * @throws StatementNotFoundException si no existe la sentencia.
	 * @see #registerCursor
	 */
	public StatementExecutor getCursor(int cursorId)
	{
		StatementExecutor exec = (StatementExecutor)this.openCursors.get(cursorId);
		if (exec==null) throw new StatementNotFoundException();
		return exec;
	}

	/**
	 * Cierra la sentencia identificada por un valor concreto.
	 * @see #registerCursor
	 */
	public void removeCursor(int cursorId)
	{
		// The map keys are boxed ints, so this matches the keys used by the register methods.
		StatementExecutor exec = (StatementExecutor)this.openCursors.remove(Integer.valueOf(cursorId));
		if (exec==null) throw new StatementNotFoundException();
		exec.close();
	}

	/**
	 * Devuelve la referencia débil a este acceso.
	 */
	public WeakReference getSelfRef()
	{
		return selfRef;
	}

}
