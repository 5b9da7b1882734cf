package app.ui;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.util.XArray;

/**
 * Utiliza un {@link SQLResultSetProcedure} para invocar
 * un procedimiento almacenado.
 * 
 */

public class ProcedureCaller {
	
	public ProcedureCaller(TableDef metadata, SQLResultSetProcedure procedure, ArrayList params) {
		this.metadata = metadata;
		this.procedure = procedure;
		this.params = params;
		
		int pCount = this.params.size();
		values = new XArray(pCount);
		for (int c = 0; c < pCount; c++)
			values.add(null);
	}
	
	public List getParams() {
		return params;
	}
	
	/**
	 * Adds a column the procedure does not return: param gives its value, which is passed as a
	 * further argument.
	 */
	public void addInput(String column, int sqlType, SelectItem param) {
		metadata.addColumn(column, sqlType, ColumnType.defaultScaleFor(sqlType), true);
		params.add(param);
		values.add(null);
		inputs++;
	}
	
	public Record execute(HashMap context) {
		
		try {
			//
			// Obtener los valores de los parámetros
			//
			
			int pCount = params.size();
			for (int c = 0; c < pCount; c++) {
				SelectItem param = (SelectItem)params.get(c);
				values.set(c, param.evaluateMap(context));
			}
			
			//
			// Ejecutar el procedimiento
			//
			
			procedure.run(values);
			
			//
			// Procesar el resultado obtenido
			//
			
			SQLRow resRow = procedure.next();
			
			Record result = new Record(metadata);
			int cColumns = metadata.getColumnCount() - inputs;
			if (resRow != null) {
				assert cColumns == resRow.getType().getColumnCount();
				
				for (int ord = 0; ord < cColumns; ord++)
					result.setValue(ord, resRow.get(ord + 1), false);
			}
			// The input columns hold the values passed as the last arguments.
			for (int c = 0; c < inputs; c++)
				result.setValue(cColumns + c, values.get(pCount - inputs + c), false);
			
			return result;
		}
		catch (AssertionError ex) {
			throw new DbException(ex);
		}
		catch (Exception ex) {
			throw new DbException(ex);
		}
	}
	
	public final void close() {
		if (procedure != null) {
			try {
				procedure.close();
			}
			catch (AssertionError ex) {
				throw new DbException(ex);
			}
			catch (Exception ex) {
				throw new DbException(ex);
			}
			finally {
				metadata = null;
				procedure = null;
				params = null;
				values = null;
			}
		}
	}
	
	//============
	// Miembros
	//============
	
	/** Metadatos del resultado del procedimiento. */
	private TableDef metadata;
	
	/** Procedimiento almacenado. */
	private SQLResultSetProcedure procedure; 
	
	/** Expresiones para los parámetros. */
	private ArrayList params;
	
	/** Array utilizado para invocar al procedimiento. */
	private XArray values;
	
	/** Columnas de entrada añadidas al final por {@link #addInput}. */
	private int inputs;
}
