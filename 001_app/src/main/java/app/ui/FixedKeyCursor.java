package app.ui;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.BitArray;
import lib.util.Holder;
import lib.util.ValueEquality;

/**
 * Cursor que recorre un índice con valores fijos para sus
 * primeras columnas.
 * 
 */

public final class FixedKeyCursor extends SelectCursor {
	
	/**
	 * Constructor.
	 * 
	 */

	public FixedKeyCursor(WeakReference reference, boolean live, boolean singleRow, 
					boolean cached, ArrayList fromItemsText, 
					HashMap cursorMap, HashMap sets,
					ArrayList columns, int cursorIndexId, SelectItem whereItems, 
					HashMap keyColumns, HashMap rangeMap) {
		
		// Inicializar miembros inicializados por el padre
		
		super(reference, live, singleRow, cached, fromItemsText, cursorMap, sets,
				columns, whereItems, rangeMap);
		
		// Crear objetos requeridos en esta clase
		
		this.keyColumns = keyColumns;
		pending = false;
		TableWriter mainset = (TableWriter)this.sources.get(mainTableName);
		
		// Crear registro de clave
		
		TableDef td = mainset.getSchema();
		KeyDefinition index = td.getKey(cursorIndexId);
		key = new KeyRecord(index);
		
		KeyDefinition pk = td.getPrimaryIndex().getColumns();
		if (index != pk)
			alternateIndex = td.getPrimaryIndex().getColumns();
		
		// Comprobar que hay valores especificados para todas
		// las columnas principales del índice de definición.
		
		int kCount = keyColumns.size();
		if (kCount != key.size())
			throw new StatementException("Definición errónea de las columnas fijas");

		for (int i = 0; i < kCount; i++) {
			String colName = key.columnName(i);
			if (! keyColumns.containsKey(colName))
				throw new StatementException("Las columnas fijas deben ser las primeras del índice");
		}
		
		// Crear el cursor sobre el índice de definición de la tabla
		
		cursor = mainset.newIndexCursor(cursorIndexId);
		
		// Preparar y situar el cursor
		
		reset();
	}
	
	@Override
	public void reset() {
		super.reset();
		
		// Actualizar el Registro con los valores fijos de las columnas
		
		int kCount = keyColumns.size();
		for (int i = 0; i < kCount; i++) {
			String colName = key.columnName(i);
			Holder h = (Holder)keyColumns.get(colName);
			key.setValue(i, h.get());
		}
		
		// Situar el cursor
		
		pending = false;
		cursor.seekTo(key);
	}
	
	@Override
	public void close() {
		if (cursor != null) {
			cursor = null;
			super.close();
		}
	}
	
	@Override
	public boolean isExhausted() {
		return cursor == null || cursor.isClosed();
	}
	
	@Override
	public void release() throws IOException {
		
		// Si actualmente existe una fila pendiente de enviar,
		// salir sin recuperar otra nueva.
		
		if (pending)
			return;
		
		boolean upd = (limitOne && ! isLive);
		
		// Si él LockSet esta activado obtener el bloqueo del RowSet
		
		if (upd)
			getContext().flushPending();
		
		// Eliminar cualquier registro cargado en memoria o diferido
		
		rewind();
		
		// Intentar cargar el registro

		pending = true;
		KeyRecord key = cursor.getCurrent();
		
		//
		// * Este cursor ya se sitúa al principio de reset() *
		//
		
		if (ValueEquality.equalValues(this.key, key)) {
			LockHandle lock = null;
			BitArray indexes = (BitArray)this.indexes.get(mainTableName);
			TableWriter source = (TableWriter)this.sources.get(mainTableName);
			
			try {
				if (upd && alternateIndex == null) {

					// Bloquear la fila
					
					lock = source.lockRow(cacheable, key);
				}
				
				Record record = source.findRowInto(key, indexes);
	
				if (upd && lock == null && record != null) {
					KeyRecord key2 = new KeyRecord(alternateIndex, key.getRecNo(), record);
					lock = source.lockRow(cacheable, key2);
					
					record = source.findRowInto(key2, indexes);					
				}
				
	
				if (record != null) {
					// Añadir fila al subconjunto de registros seleccionados
					advanceRow(record);
				
					if (lock != null) {
						getContext().pushUndo(lock);
						lock = null;
					}
				}
			}
			finally {
				if (lock != null)
					lock.release();
			}
		}
	}

	//============
	// Miembros
	//============
	
	private boolean pending;
	private HashMap keyColumns;
	private KeyRecord key;
	private KeyDefinition alternateIndex;
	private DirectedCursor cursor;
}
