package lib.sql.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import lib.util.XArray;

public class GET_WINDOW extends SQLResultSetProcedure {

	private StringBuilder sql = new StringBuilder();
	private LinkedList rows = new LinkedList();
	private String lastTableName;
	private String lastColumns;

	@Override
	public void run(XArray params)
		throws SQLException
	{
		// Se recuperan los parámetros
		Iterator iter = params.iterator();
		int rowsAfter = (Integer)iter.next();
		int rowsBefore = (Integer)iter.next();
		String tableName = (String)iter.next();
		String columns = (String)iter.next();
		String condition1 = (String)iter.next();
		String condition2 = (String)iter.next();
		String orderColumns = (String)iter.next();
		int pivotColumns = (Integer)iter.next();
		XArray pivotValues = (XArray)iter.next();
		XArray lowLimits = null;
		XArray highLimits = null;
		if (iter.hasNext())
		{
			lowLimits = (XArray)iter.next();
			highLimits = (XArray)iter.next();
			assert !iter.hasNext();
		}
		int condCount = countParams(tableName) +
		                countParams(condition1) + countParams(condition2);

		// Las filas existentes, en caso de que las hubiera, se borran
		rows.clear();

		// Se prepara la lista de columnas y de order by
		String orderColArray[] = getCommaSeparatedWords(columns);
		StringTokenizer st = new StringTokenizer(orderColumns,",");
		String columnArray[] = new String[st.countTokens()];
		boolean columnFlag[] = new boolean[columnArray.length];
		parseOrderColumns(st,columnArray,columnFlag);

		// Se borran valores nulos al final del array
		trimArray(pivotValues,condCount,pivotColumns);

		// Se prepara y ejecuta el select principal
		PreparedStatement statement = buildQuery(false,tableName,orderColArray,
		                                         condition1,condition2,
		                                         columnArray,columnFlag,
		                                         pivotColumns,pivotValues,
		                                         condCount,lowLimits,highLimits);
		statement.setFetchSize(rowsAfter);
		ResultSet rs = statement.executeQuery();

		// Si ha cambiado el tipo de la tabla se crea o modifica la fila modelo
		if (!tableName.equals(lastTableName) || !lastColumns.equals(columns))
		{
			SQLRowType rowType = new SQLRowType();
			ResultSetMetaData metaData = rs.getMetaData();
			int count = metaData.getColumnCount();
			for (int i=1; i<=count; i++)
				rowType.add(metaData.getColumnName(i),metaData.getColumnType(i));
			lastTableName = tableName;
			lastColumns = columns;
			setReturnRowType(rowType);
		}

		// Se añaden filas después de la fila pivote
		while (rows.size() < rowsAfter && rs.next())
			rows.add(readRow(rs));
		statement.close();

		// Se guarda la fila pivote
		SQLRow pivot = (rows.isEmpty() ? null : (SQLRow)rows.getFirst());

		// Se añade al principio la fila vacía
		rows.addFirst(newReturnRow());
		++rowsAfter;

		// Si falta espacio o se han pedido filas previas
		if (rows.size() < rowsAfter || rowsBefore > 0)
		{
			// Se rellena la lista de valores pivote con los de la fila pivote
			fillArray(pivotValues,condCount,pivot,columnArray);

			// Se prepara y ejecuta el select previo
			statement = buildQuery(true,tableName,orderColArray,
			                       condition1,condition2,columnArray,
			                       columnFlag,pivotColumns,
			                       pivotValues,condCount,highLimits,lowLimits);
			statement.setFetchSize(1 + Math.max(rowsBefore,rowsAfter - rows.size()));
			rs = statement.executeQuery();
			if (!rs.next())
			{
				statement.close();
				return;
			}

			// Si la primera fila no es igual a la pivote, se añade
			int count = 0;
			if (!sameKey(columnArray,pivot,rs))
			{
				rows.addFirst(readRow(rs));
				++count;
			}

			// Se añaden filas hasta terminar o leer las requeridas
			while ((rows.size() < rowsAfter || count < rowsBefore) && rs.next())
			{
				++count;
				rows.addFirst(readRow(rs));
			}
			statement.close();
			while (rows.size() > rowsAfter)
				rows.removeLast();
		}
	}

	/** Devuelve el número de interrogaciones que contiene la cadena proporcionada. */
	private int countParams(String s)
	{
		int num = 0;
		if (s != null)
		{
			int a = -1;
			while ((a = s.indexOf('?',a + 1)) >= 0)
				++num;
		}
		return num;
	}

	/**
	 * Parsea la lista de columnas con el formato (<nombre-columna>[ DESC])*
	 * separada por comas, y almacena los nombres en <code>columns</code> y
	 * <code>DESC</code> en los elementos correspondientes de
	 * <code>columnFlag</code>. El tamaño de ambos arrays debe coincidir con el
	 * número de elementos del objeto <code>StringTokenizer</code>, o provocará
	 * conductas imprevisibles.
	 */
	private void parseOrderColumns(StringTokenizer st, String columns[],
		boolean columnFlag[])
	{
		for (int i=0; i<columns.length; i++)
		{
			String token = st.nextToken();
			int pos = token.indexOf(' ');
			if (pos == -1)
			{
				columns[i] = token;
				columnFlag[i] = false;
			}
			else
			{
				// El único parámetro que se admite es DESC
				assert token.substring(pos + 1).trim().equals("DESC");
				columns[i] = token.substring(0,pos);
				columnFlag[i] = true;
			}
		}
	}

	/**
	 * Borra valores nulos del final de un <code>XArray</code> sin reducirlo por
	 * debajo del número de condiciones más el de columnas pivote.
	 */
	private void trimArray(XArray array, int condCount, int pivotCount)
	{
		int len = condCount + pivotCount;
		while (array.size() > len)
		{
			int index = array.size() - 1;
			if (array.get(index) != null)
				break;
			array.remove(index);
		}
	}

	/** Rellena la lista de valores pivote con los de la fila pivote. */
	private void fillArray(XArray array, int condCount, SQLRow pivot, String columnArray[])
	{
		if (pivot == null)
			return;
		int len = condCount + columnArray.length;
		while (array.size() < len)
			array.add(pivot.get(columnArray[array.size() - condCount]));
	}

	/** Comprueba si la fila pivote coincide con el campo clave de la fila actual. */
	private boolean sameKey(String columnArray[], SQLRow pivot, ResultSet rs)
		throws SQLException
	{
		if (pivot == null)
			return false;
		for (String name : columnArray)
		{
			if (!equals(pivot.get(name),rs.getObject(name)))
				return false;
		}
		return true;
	}

	/** Lee la fila de datos actual en <code>ResultSet</code> y la devuelve. */
	private SQLRow readRow(ResultSet rs)
		throws SQLException
	{
		SQLRow row = newReturnRow();
		int count = row.getType().getColumnCount();
		for (int i=1; i<=count; i++)
			row.set(i,rs.getObject(i));
		return row;
	}

	/** Construye un <code>SELECT</code> con las características proporcionadas. */
	private PreparedStatement buildQuery(
		boolean backwards, String tableName, String orderColArray[],
		String condition1, String condition2, String columnArray[],
		boolean columnFlag[], int pivotColumns, XArray pivotValues,
		int condCount, XArray additional1, XArray additional2)
		throws SQLException
	{
		// Se prepara la parte fija del select
		sql.setLength(0);
		sql.append("SELECT ");
		sql.append(orderColArray[0]);
		for (int i=1; i<orderColArray.length; i++)
			sql.append("," + orderColArray[i]);
		sql.append(" FROM ");
		sql.append(tableName);

		// Se prepara la condición
		if (condition1 != null || condition2 != null)
		{
			sql.append(" WHERE ");
			if (condition1 != null)
			{
				sql.append(condition1);
				if (condition2 != null)
					sql.append(" AND (");
			}
			if (condition2 != null)
			{
				sql.append(condition2);
				if (condition1 != null)
					sql.append(')');
			}
		}

		// Se prepara el order by y el index
		sql.append(" ORDER BY ");
		sql.append(columnArray[0]);
		if (backwards ^ columnFlag[0])
			sql.append(" DESC");
		for (int i=1; i<columnArray.length; i++)
		{
			sql.append("," + columnArray[i]);
			if (backwards ^ columnFlag[i])
				sql.append(" DESC");
		}
		int num2 = (pivotValues == null ? 0 : pivotValues.size()) - condCount;
		int num3 = condCount;
		if (num2 > 0)
			sql.append(" INDEX ");

		if (pivotColumns > num2 || num2 > columnArray.length)
			throw new SQLException(sql.toString());

		// Se añaden los campos pivote contra los que comparar
		if (pivotColumns > 0)
		{
			for (int i=0; i<pivotColumns; i++)
			{
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(columnArray[i] + "=?");
				++num3;
			}
		}

		// Si faltan se añaden con >
		if (pivotColumns < num2)
		{
			for (int i=pivotColumns; i<num2; i++)
			{
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(columnArray[i] + ">?");
				++num3;
			}
			additional1 = null;
		}

		// Se añaden campos para higher
		if (additional1 != null)
		{
			for (int i=0; i<additional1.size(); i++)
			{
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(columnArray[pivotColumns+i] + ">?");
				++num3;
			}
		}

		// Se añaden campos para lower
		if (additional2 != null)
		{
			for (int i=0; i<additional2.size(); i++)
			{
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(columnArray[pivotColumns+i] + "<?");
				++num3;
			}
		}

		// Se prepara el statement y se establecen los parámetros
		PreparedStatement statement = prepareStatement(sql.toString());
		int pos = 1;
		if (pivotValues != null)
		{
			for (Object value : pivotValues)
				statement.setObject(pos++,value);
		}
		if (additional1 != null)
		{
			for (Object value : additional1)
				statement.setObject(pos++,value);
		}
		if (additional2 != null)
		{
			for (Object value : additional2)
				statement.setObject(pos++,value);
		}
		if (num3 != pos - 1)
			throw new SQLException(num3 + " != " + (pos - 1));
		return statement;
	}

	@Override
	public SQLRow next()
	{
		return (rows.isEmpty() ? null : (SQLRow)rows.removeFirst());
	}

}
