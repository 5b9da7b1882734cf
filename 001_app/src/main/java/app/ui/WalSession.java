package app.ui;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registro de la transacción en curso de un acceso.
 * <p>
 * Cada operación se aplica a la tabla y se guarda en memoria, para poder
 * deshacerla hasta una profundidad (rollback o punto de guarda). Al confirmar,
 * las operaciones se añaden al {@link WriteAheadLog} de la base de datos.
 * Las filas se localizan por su clave primaria al deshacer y al recuperar,
 * porque el número de fila puede cambiar al volver a insertar.
 */
final class WalSession
{
	/**
	 * Una operación de la transacción.
	 */
	static final class Entry
	{
		final int op;
		final TableWriter table;
		final Record oldRecord;
		final Record newRecord;

		Entry(int op, TableWriter table, Record oldRecord, Record newRecord)
		{
			this.op = op;
			this.table = table;
			this.oldRecord = oldRecord;
			this.newRecord = newRecord;
		}

		/** Vuelve a aplicar la operación (recuperación). */
		void redo() throws IOException
		{
			switch (op)
			{
				case WriteAheadLog.INSERT: table.insert(newRecord); break;
				case WriteAheadLog.UPDATE: table.update(oldRecord,newRecord); break;
				case WriteAheadLog.DELETE: table.delete(oldRecord); break;
				default: throw new IOException("Operaci\u00f3n desconocida en el registro: "+op);
			}
		}

		/** Aplica la operación inversa. */
		void undo() throws IOException
		{
			switch (op)
			{
				case WriteAheadLog.INSERT: table.delete(newRecord); break;
				case WriteAheadLog.UPDATE: table.update(newRecord,oldRecord); break;
				case WriteAheadLog.DELETE: table.insert(oldRecord); break;
				default: throw new IOException("Operaci\u00f3n desconocida en el registro: "+op);
			}
		}
	}

	private final WriteAheadLog log;
	private final String user;
	/** Operaciones de la transacción en curso, en orden. */
	private final ArrayList entries = new ArrayList();
	private boolean released;

	WalSession(WriteAheadLog log, String user)
	{
		this.log = log;
		this.user = user;
	}

	/** Inserta una fila y la registra. */
	void insert(TableWriter table, Record rec) throws IOException
	{
		log.prepare();
		// The caller may reuse its record for the next row, so a copy is kept.
		Record copy = new Record(rec);
		table.insert(copy);
		entries.add(new Entry(WriteAheadLog.INSERT,table,null,copy));
	}

	/** Modifica una fila y registra sus valores anterior y nuevo. */
	void update(TableWriter table, int rid, Record oldRec, Record newRec) throws IOException
	{
		log.prepare();
		Record before = new Record(oldRec), after = new Record(newRec);
		table.updateRow(rid,before,after);
		entries.add(new Entry(WriteAheadLog.UPDATE,table,before,after));
	}

	/** Elimina una fila y registra sus valores. */
	void delete(TableWriter table, int rid, Record oldRec) throws IOException
	{
		log.prepare();
		Record before = new Record(oldRec);
		table.removeRow(rid,before);
		entries.add(new Entry(WriteAheadLog.DELETE,table,before,null));
	}

	/** Número de operaciones de la transacción en curso. */
	int getDepth()
	{
		return entries.size();
	}

	/**
	 * Confirma la transacción: la añade al registro de la base de datos.
	 * @param validated true para volcar el registro al soporte.
	 */
	void commit(DatabaseSession session, boolean validated) throws IOException
	{
		try {log.write(session.getUserName()!=null ? session.getUserName() : user,entries,validated);}
		finally {entries.clear();}
	}

	/**
	 * Deshace las operaciones posteriores a la profundidad indicada, de la
	 * última a la primera.
	 */
	void rollbackTo(DatabaseSession session, int depth) throws IOException
	{
		while (entries.size()>depth)
		{
			Entry e = (Entry)entries.remove(entries.size()-1);
			e.undo();
		}
	}

	/**
	 * Inicia cambios que no se registran (definición de datos, modo exclusivo).
	 */
	void begin() throws IOException
	{
		log.begin();
	}

	/**
	 * Indica que no hace falta checkpoint antes de una sentencia de definición:
	 * no hay nada registrado desde el último.
	 */
	boolean isReady()
	{
		return log.isEmpty();
	}

	/**
	 * Indica que el registro pide un checkpoint antes de la siguiente transacción.
	 */
	boolean isUsable() throws IOException
	{
		return log.needsCheckpoint();
	}

	/**
	 * Termina el registro del acceso. Las operaciones que quedaran se descartan.
	 */
	void release()
	{
		if (released) return;
		released = true;
		entries.clear();
		log.releaseSession();
	}
}
