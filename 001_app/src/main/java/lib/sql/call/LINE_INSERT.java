package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public final class LINE_INSERT extends SQLProcedure {

	private StringBuilder sql = new StringBuilder();
	private PreparedStatement selectStatement;
	private PreparedStatement insertStatement;
	private PreparedStatement shiftStatement;
	private String tableName;
	private String[] keyColumns;
	private String[] valueColumns;
	private String[] indexColumns;
	private int keyIndex;
	private boolean cascade;

	public int run(String tableName, String[] keyColumns,
		String[] valueColumns, XArray values, boolean cascade,
		String[] indexColumns)
		throws SQLException
	{
		assert values.size() == keyColumns.length + valueColumns.length;

		// Se preparan las sentencias que dependan de la tabla
		configure(tableName,keyColumns,cascade,valueColumns,indexColumns);

		// Se calcula la posicion de la línea y se abre el agujero si hace falta
		if (values.get(keyIndex) != null)
		{
			int key = nextKey(values);
			int maxKey = clampKey(values,key);
			if (maxKey < key)
				shiftRows(values,maxKey,key);
		}
		return insertRow(values);
	}

	/**
	 * Comprueba si las sentencias preparadas dependían del nombre de la tabla,
	 * de los campos o del modo cascada. En ese caso se cierran.
	 */
	private void configure(String tableName, String[] keyColumns,
		boolean cascade, String[] valueColumns, String[] indexColumns)
		throws SQLException
	{
		// Las tablas cuyo nombre empieza por '#' siempre se usan en modo no cascada
		if (tableName.charAt(0) == '#')
			cascade = false;

		// Se liberan las sentencias preparadas si los parámetros no coinciden con
		// los usados en la construcción de las mismas
		if (!equals(this.tableName,tableName) ||
		    !equals(this.keyColumns,keyColumns) ||
		    !equals(this.valueColumns,valueColumns) ||
		    !equals(this.indexColumns,indexColumns) ||
		    this.cascade != cascade)
		{
			close();
			this.tableName = tableName;
			this.keyColumns = keyColumns;
			this.cascade = cascade;
			this.valueColumns = valueColumns;
			this.indexColumns = indexColumns;
			this.keyIndex = keyColumns.length - 1;
		}
	}

	/** Devuelve el siguiente valor disponible para el campo clave. */
	private int nextKey(XArray values)
		throws SQLException
	{
		// Si no está preparado el select de cálculo del máximo se prepara
		if (selectStatement == null)
		{
			sql.setLength(0);
			sql.append("SELECT ");
			sql.append(keyColumns[keyIndex]);
			sql.append(" FROM ");
			sql.append(tableName);
			sql.append(" ORDER BY ");
			for (int i=0; i<keyColumns.length; i++)
			{
				if (i > 0)
					sql.append(',');
				sql.append(keyColumns[i]);
				sql.append(" DESC");
			}
			if (keyColumns.length > 1)
			{
				sql.append(" INDEX ");
				for (int i=0; i<keyColumns.length - 1; i++)
				{
					if (i > 0)
						sql.append(',');
					sql.append(keyColumns[i]);
					sql.append("=?");
				}
			}
			selectStatement = prepareStatement(sql.toString());
			selectStatement.setFetchSize(1);
		}

		// Se pide el máximo valor de la clave para los parámetros dados
		for (int i=0; i<keyColumns.length - 1; i++)
			selectStatement.setObject(i + 1,values.get(i));
		ResultSet rs = selectStatement.executeQuery();
		int key = 1;
		if (rs.next())
			key = rs.getInt(1) + 1;
		return key;
	}

	/** Limita el valor de la clave entre 1 y el máximo y la devuelve. */
	private int clampKey(XArray values, int maxKey)
	{
		int key = (Integer)values.get(keyIndex);
		if (key < 1)
			key = 1;
		else if (key > maxKey)
			key = maxKey;
		values.set(keyIndex,key);
		return key;
	}

	/** Inserta una línea con los datos proporcionados y devuelve el número de filas insertadas. */
	private int insertRow(XArray values)
		throws SQLException
	{
		// Si no se ha preparado el insert se hace
		if (insertStatement == null)
		{
			sql.setLength(0);
			sql.append("INSERT INTO ");
			sql.append(tableName);
			sql.append(" (" + keyColumns[0]);
			for (int i=1; i<keyColumns.length; i++)
				sql.append("," + keyColumns[i]);
			for (int i=0; i<valueColumns.length; i++)
				sql.append("," + valueColumns[i]);
			sql.append(") VALUES (?");
			for (int i=1; i<keyColumns.length; i++)
				sql.append(",?");
			for (int i=0; i<valueColumns.length; i++)
				sql.append(",?");
			String columnList = getCommaSeparatedWords(keyColumns);
			sql.append(") INDEX (" + columnList + ")");
			if (indexColumns != null)
			{
				// Se añaden sólo los índices que no figuran ya
				for (String index : indexColumns)
				{
					if (!columnList.equals(index))
						sql.append(" INDEX (" + index + ")");
				}
			}
			insertStatement = prepareStatement(sql.toString());
		}

		// Se insertan los valores establecidos en los parámetros
		int pos = 1;
		for (Object value : values)
			insertStatement.setObject(pos++,value);
		return insertStatement.executeUpdate();
	}

	/** Aumenta en uno la posición de las filas desde <i>ini</i> hasta <i>end</i>-1. */
	private void shiftRows(XArray values, int ini, int end)
		throws SQLException
	{
		// Se prepara si no está preparado el update que actualiza la fila
		if (shiftStatement == null)
		{
			sql.setLength(0);
			sql.append("UPDATE ");
			if (cascade)
				sql.append("CASCADE ");
			sql.append(tableName);
			sql.append(" SET ");
			sql.append(keyColumns[keyIndex]);
			sql.append("=?");
			sql.append(" WHERE ");
			for (int i=0; i<keyColumns.length; i++)
			{
				if (i > 0)
					sql.append(" AND ");
				sql.append(keyColumns[i]);
				sql.append("=?");
			}
			shiftStatement = prepareStatement(sql.toString());
		}

		// Se almacenan los parámetros de búsqueda que no cambian
		for (int i=0; i<keyIndex; i++)
			shiftStatement.setObject(i + 2,values.get(i));

		// se recorre de arriba a abajo y se actualiza cada línea a la siguiente posición
		// cuidando de no provocar una violación de la clave primaria
		for (int i=end - 1; i>=ini; i--)
		{
			shiftStatement.setObject(keyIndex + 2,i);
			shiftStatement.setObject(1,i + 1);
			shiftStatement.executeUpdate();
		}
	}

	@Override
	public void close()
		throws SQLException
	{
		close(selectStatement);
		selectStatement = null;
		close(shiftStatement);
		shiftStatement = null;
		close(insertStatement);
		insertStatement = null;
		tableName = null;
		valueColumns = null;
	}

}
