package app.ui;

import lib.util.DefaultFallbackHolder;
import lib.util.TextUtil;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Referencia a llamada de procedimiento almacenado
 */
class ForeignKey
	{
	String keyColumns[], valueColumns[];

	private String originalColumns[];

	String sqlText, errorMessage;

	/**
	 * keyRow is the snapshot of the last checked values. Changes are detected against it.
	 */
	Row row, keyRow;

	private boolean running;
	
	final DbDialog propietario;
	
	ForeignKey(DbDialog propietario, String keyColumns, Row r,
			String procedimiento, String sugerencia)
		{
		this.propietario = propietario;
		running = false;
		
		this.keyColumns = TextUtil.splitCsv(keyColumns);
		// Columnas devueltas: el resto de columnas de la fila.
		valueColumns = TextUtil.splitCsv(r.formatColumns(this.keyColumns));
		originalColumns = valueColumns;
		row = r;
		sqlText = procedimiento;
		errorMessage = sugerencia;
		
		ArrayList columnas = new ArrayList();
		for (int i=0; i<valueColumns.length; i++)
			{
			String cl = valueColumns[i];
			// DefaultFallbackHolder columns are neither cleared nor checked.
			if (!r.isInstanceOf(cl, DefaultFallbackHolder.class))
				columnas.add(cl);
			}
		
		// Si no hay DefaultFallbackHolder se copia la fila entera.
		if (valueColumns.length == columnas.size())
			keyRow = new Row(r);
		else
			{
			valueColumns = (String[]) columnas.toArray(new String[columnas.size()]);
			originalColumns = valueColumns;
			
			// Las columnas verificadas no deben ser DefaultFallbackHolder.
			keyRow = new Row();
			for (int i=0; i<this.keyColumns.length; i++)
				keyRow.addColumn(this.keyColumns[i]);
			for (int i=0; i<valueColumns.length; i++)
				keyRow.addColumn(valueColumns[i]);
			}

		// Definir el listener antes que verificar las referencias.
		for (int i=0; i<this.keyColumns.length; i++)
			{
			// Only the last key column shows the not-found message, so it appears once per key.
			boolean fin = i+1 == this.keyColumns.length;
			lib.util.Holder p = row.holderOf(this.keyColumns[i]);
			if (p instanceof CodeTextField)
				{
				CodeTextField l = (CodeTextField)p;
				l.setUppercase(true);
				l.addValidator(new BooleanAction(ForeignKey.this, propietario, fin));
				}
			}

		// Bloquear las columnas que son retornadas.
		for (int i=0; i<this.valueColumns.length; i++)
			{
			lib.util.Holder p = row.holderOf(this.valueColumns[i]);
			if (p instanceof JComponent)
				{
				JComponent c = (JComponent)p;
				// Returned columns are filled by the lookup, so they are disabled for editing.
				c.setEnabled(false);
				}
			}
		}

	// Eventos.
	// ------------------------------------------------------------------------

	// Alguna clave está vacía.
	private boolean hasMissingKey()
		{
		String keyColumns[] = this.keyColumns;
		for (int i=0; i<keyColumns.length; i++)
			{
			if (row.getValueByName(keyColumns[i]) == null)
				return true;
			}
		
		return false;
		}

	/**
	 * Anular datos devueltos por el procedimiento almacenado y su referencia.
	 * 
	 * <p>Sólo se anulan las columnas retornadas, no las columnas usadas para
	 * acceder al procedimiento almacenado.
	 * </p>
	 */
	private void clearValues()
		{
		String values[] = valueColumns;
		for (int i=0; i<values.length; i++)
			{
			String cl = values[i];
			assert !row.isInstanceOf(cl, DefaultFallbackHolder.class);
			row.setValueByName(cl, null);
			}
		
		// The snapshot is taken after clearing, so the empty values count as checked.
		keyRow.copyFrom(row);
		
		// When a message is set and the keys are complete, the snapshot keys are nulled. The next
		// tryLoad() then sees them as changed and looks them up again.
		if (errorMessage != null && !hasMissingKey())
			for (int i=0; i<keyColumns.length; i++)
				keyRow.setValueByName(keyColumns[i], null);
		}

	/**
	 * Ejecutar el procedimiento y redirigir las columnas.
	 * 
	 * <p>Si no se encuentra, limpia las columnas devueltas y, si hay
	 * sugerencia, lanza una SQLException.</p>
	 * 
	 * @see #run()
	 */
	final void execute() throws SQLException
		{
		// Returns silently when a key is missing or nothing has changed.
		if (!tryLoad())
			return;
		
		boolean comprobado = false;
		try
			{
			running = true;
			comprobado = callProcedure();
			if (comprobado)
				return;
			clearValues();
			// Not found with a message throws, which aborts the accept.
			if (errorMessage != null)
				throw new SQLException("No se ha encontrado: " + errorMessage);
			}
		finally
			{ running = false; }
		}
	
	/**
	 * Ejecutar el procedimiento y las demás claves ajenas.
	 * 
	 * <p>Limpiar los campos devueltos cuando no se encuentre.</p>
	 * 
	 * @return Procedimiento encontrado.
	 * @throws SQLException
	 */
	boolean run() throws SQLException
		{
		boolean comprobado = true;
		if (tryLoad())
			{
			try
				{
				// runForeignKeys() calls run() again on this key. The running flag makes that
				// nested call skip.
				running = true;

				if (!(comprobado = callProcedure()))
					clearValues();
				
				propietario.runForeignKeys();
				}
			finally
				{ running = false; }
			}
		
		return comprobado;
		}
	
	private boolean tryLoad()
		{
		// Reentrancy guard, see run().
		if (running)
			return false;

		if (hasMissingKey())
			{
			clearValues();
			return false;
			}

		/*
		 * Las columnas verificadas podrían ser cambiadas en el buscador y no
		 * coincidir con el cursor principal, al llamar el procedimiento.
		 */
		boolean same = row.matchesColumns(keyRow, keyColumns);
		boolean originalMatches = row.matchesColumns(keyRow, originalColumns);
		if (!same && !originalMatches)
			keyRow.copyFrom(row);
		
		// Returns true when exactly one of keys and values changed. Both unchanged means there is
		// nothing to do. Both changed means keyRow is resynced without a lookup.
		return same ^ originalMatches;
		}
	
	private boolean callProcedure() throws SQLException
		{
		// The record is loaded into a copy, so a failed lookup leaves the row untouched.
		Row pointer = new Row(row);
		if (FormHelper.loadRecord(propietario.conexión,
				sqlText, keyColumns, pointer))
			{
			row.copyFrom(pointer);
			
			// Sólo cuando no cambien las columnas verificadas.
			if (row.matchesColumns(pointer, keyColumns)
					&& row.matchesColumns(pointer, valueColumns))
				{
				keyRow.copyFrom(pointer);
				return true;
				}
			}

		return false;
		}
	}
