package app.ui;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registro de escritura anticipada (WAL.dat) de una base de datos.
 * <p>
 * Cada transacción confirmada se añade al final del fichero como una serie de
 * registros de {@link RecordFile}, uno por operación (tipo, tabla, filas), y un
 * registro de confirmación con el usuario, la hora y el número de operaciones.
 * PAGES.dat guarda el estado del último checkpoint; mientras exista WAL.dat, la
 * recuperación parte de ese estado (el PAGES.map se borra al abrir) y repite
 * las transacciones confirmadas. Un checkpoint vuelca las páginas y elimina el
 * fichero, archivándolo en el directorio wal/ si existe.
 * <p>
 * Las operaciones que no se registran (definición de datos, modo exclusivo)
 * marcan el registro con {@link #begin}: desde ese momento no se añade nada al
 * fichero y se pide un checkpoint antes de volver a registrar. WAL.dat existe
 * (vacío) durante ese periodo, de modo que si el proceso termina antes del
 * checkpoint la base de datos vuelve al estado del último.
 */
final class WriteAheadLog
{
	/** Operaciones registradas. */
	static final int INSERT = 1, UPDATE = 2, DELETE = 3, COMMIT = 4;
	/** Tamaño del registro a partir del cual se pide un checkpoint. */
	static final long CHECKPOINT_SIZE = 16L*1024*1024;

	private final String dirPath;
	private final File file;
	/** Fichero abierto, o null si aún no se ha escrito desde el último checkpoint. */
	private RecordFile records;
	/** Base de datos del registro, conocida desde {@link #recover}. */
	private Database db;
	/** Hay cambios no registrados desde el último checkpoint. */
	private boolean unlogged;
	/** Hay operaciones registradas desde el último checkpoint. */
	private boolean logged;
	/** Accesos abiertos con {@link #openSession}. */
	private int sessionCount;

	WriteAheadLog(String dirPath)
	{
		this.dirPath = dirPath;
		this.file = new File(dirPath,"WAL.dat");
	}

	/**
	 * Abre el registro de transacción de un acceso.
	 */
	synchronized WalSession openSession(String user, String password)
	{
		sessionCount++;
		return new WalSession(this,user);
	}

	synchronized void releaseSession()
	{
		assert sessionCount>0;
		sessionCount--;
	}

	/**
	 * Prepara el fichero antes de una operación registrada: debe existir antes
	 * de que la operación llegue a las páginas, para que la recuperación
	 * descarte el PAGES.map.
	 */
	synchronized void prepare() throws IOException
	{
		if (unlogged) return;
		if (records==null) records = new RecordFile(file);
		logged = true;
	}

	/**
	 * Añade una transacción confirmada.
	 * @param force true para volcar el fichero al soporte.
	 */
	synchronized void write(String user, List entries, boolean force) throws IOException
	{
		// Los cambios de un periodo sin registro los guarda el PAGES.map hasta el checkpoint.
		if (unlogged) return;
		prepare();
		for (Iterator it2=entries.iterator(); it2.hasNext();)
		{
			WalSession.Entry e = (WalSession.Entry)it2.next();
			BinaryDataWriter out = records.beginRecord();
			out.writeByte(e.op);
			out.writeString(e.table.getSchema().getName());
			if (e.oldRecord!=null) e.oldRecord.writeTo(out);
			if (e.newRecord!=null) e.newRecord.writeTo(out);
			records.endRecord();
		}
		BinaryDataWriter out = records.beginRecord();
		out.writeByte(COMMIT);
		out.writeString(user==null ? "" : user);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(entries.size());
		records.endRecord();
		if (force) records.sync();
	}

	/**
	 * Marca el inicio de cambios que no se registran.
	 */
	synchronized void begin() throws IOException
	{
		if (records==null) records = new RecordFile(file);
		unlogged = true;
	}

	/**
	 * Indica si no hay nada registrado desde el último checkpoint.
	 */
	synchronized boolean isEmpty()
	{
		return !logged;
	}

	/**
	 * Indica si conviene hacer checkpoint: hay cambios sin registrar o el
	 * fichero ha crecido demasiado.
	 */
	synchronized boolean needsCheckpoint() throws IOException
	{
		return unlogged || (records!=null && records.length()>CHECKPOINT_SIZE);
	}

	/**
	 * Repite las transacciones confirmadas tras una terminación anormal.
	 * Las operaciones sin registro de confirmación se descartan; después se
	 * hace checkpoint.
	 */
	void recover(DatabaseSession cnn) throws IOException
	{
		synchronized(this)
		{
			this.db = cnn.db;
			StorageDirectory.register(dirPath,this);
			if (!file.exists()) return;
		}
		System.out.println("Recuperando '"+db.name+"'...");
		HashMap writers = new HashMap();
		RecordFile rf = new RecordFile(file);
		int replayed = 0;
		try
		{
			java.util.ArrayList pending = new java.util.ArrayList();
			long position = 0, length = rf.length();
			while (position+4<=length)
			{
				StreamValueReader in;
				try {in = rf.readRecord(position);}
				catch (IOException ex) {break;} // registro incompleto al final
				if (rf.position()>length) break;
				position = rf.position();
				int op = in.readTag();
				if (op==COMMIT)
				{
					in.readString(); in.readLong();
					int count = in.readLength();
					if (count!=pending.size())
						throw new IOException("Registro de transacci\u00f3n incorrecto en '"+file+"'.");
					for (Iterator it2=pending.iterator(); it2.hasNext();)
						((WalSession.Entry)it2.next()).redo();
					replayed += count;
					pending.clear();
					continue;
				}
				String name = in.readString();
				TableWriter tw = (TableWriter)writers.get(name);
				if (tw==null)
				{
					Table th = (Table)db.tableHandles.get(name);
					if (th==null) throw new NoTableException(name);
					tw = th.openWriter();
					writers.put(name,tw);
				}
				TableDef td = tw.getSchema();
				Record oldRec = op==INSERT ? null : new Record(td,in);
				Record newRec = op==DELETE ? null : new Record(td,in);
				pending.add(new WalSession.Entry(op,tw,oldRec,newRec));
			}
		}
		finally
		{
			rf.close();
			for (Iterator it2=writers.values().iterator(); it2.hasNext();)
				((TableWriter)it2.next()).close();
		}
		System.out.println("Recuperadas "+replayed+" operaciones en '"+db.name+"'.");
		checkpoint();
	}

	/**
	 * Vuelca todas las tablas al fichero de páginas, elimina el registro y
	 * deja PAGES.dat con el estado completo.
	 */
	private void checkpoint() throws IOException
	{
		synchronized(db.lock)
		{
			for (Iterator it2=db.tableHandles.values().iterator(); it2.hasNext();)
				((Table)it2.next()).flush();
			db.pageFile.flush(); truncate(); db.pageFile.sync();
		}
	}

	/**
	 * Elimina el registro tras un checkpoint. Si existe el directorio wal/,
	 * el fichero se archiva allí con la fecha en el nombre.
	 */
	synchronized void truncate() throws IOException
	{
		if (records!=null) {records.close(); records = null;}
		unlogged = logged = false;
		if (!file.exists()) return;
		File walDir = new File(dirPath,"wal");
		// An empty log (only a period without logging) is not archived.
		if (walDir.isDirectory() && file.length()>0)
		{
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
			File target = new File(walDir,"WAL_"+stamp+".dat");
			for (int n=1; target.exists(); n++) target = new File(walDir,"WAL_"+stamp+"_"+n+".dat");
			if (file.renameTo(target)) return;
		}
		if (!file.delete())
			throw new IOException("No se puede eliminar el registro de transacci\u00f3n '"+file+"'.");
	}

	/**
	 * Cierra el registro al terminar el último acceso: hace checkpoint si hay
	 * algo registrado o sin registrar, de modo que la base de datos quede
	 * completa en PAGES.dat.
	 */
	void close() throws IOException
	{
		synchronized(this)
		{
			if (sessionCount>0 || db==null) return;
			if (isEmpty() && !unlogged) return;
		}
		checkpoint();
	}
}
