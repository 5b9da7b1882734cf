/*
 * Works out a number for the last key column of a table. If the caller supplies that number and no
 * row has that full key, the number is returned as is. Otherwise the result is one more than the
 * first value of a descending query on the key columns, with the leading key values bound.
 * run(XArray) stores the result in a one-column row that next() hands out once. Prepared
 * statements are cached for the current table and column list, and are closed when either changes
 * or when close() is called.
 */
package lib.sql.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class GET_COLAUTO extends SQLResultSetProcedure {

	private PreparedStatement lockStatement;
	private PreparedStatement selectStatement;
	private PreparedStatement maxStatement;
	private StringBuilder sql = new StringBuilder();

	private String tableName;
	private String[] keyColumns;
	private boolean rowReady;
	/**
	 * The static rowType is set when the class loads, before any instance field is initialised, so
	 * it is already built here.
	 */
	private SQLRow returnRow = newReturnRow(rowType);
	private static final SQLRowType rowType;

	static {
		rowType = new SQLRowType();
		rowType.add("COLAUTO",Types.INTEGER);
	}

	@Override
	public void run(XArray params)
		throws SQLException
	{
		// Parameters come in this order: lock flag, table name, comma-separated key columns, and
		// optionally the key values.
		Iterator iter = params.iterator();
		boolean lock = (Boolean)iter.next();
		String tableName = (String)iter.next();
		String keyColumns = (String)iter.next();
		XArray values = null;

		if (iter.hasNext())
			values = (XArray)iter.next();
		assert !iter.hasNext();

		returnRow.set(1,run(lock,tableName,keyColumns,values));
		// This flag lets next() return the result row exactly once per run.
		rowReady = true;
	}

	public Integer run(boolean lock, String tableName, String keyColumns)
		throws SQLException
	{
		return run(lock,tableName,keyColumns,null);
	}

	public Integer run(boolean lock, String tableName, String keyColumns, XArray values)
		throws SQLException
	{
		// The split column array is compared with the cached one, so only a different table or
		// column list forces statements to be rebuilt.
		String columns[] = getCommaSeparatedWords(keyColumns);

		// Si hay cambio de tabla o campos, se liberan los statements
		if (!equals(this.tableName,tableName) ||
		    !equals(this.keyColumns,columns))
		{
			close(lockStatement);
			close(selectStatement);
			close(maxStatement);
			lockStatement = selectStatement = maxStatement = null;
			this.tableName = tableName;
			this.keyColumns = columns;
		}

		// Se prepara el bloqueo
		if (lock)
		{
			if (lockStatement == null)
				lockStatement = prepareStatement(
					"LOCK TABLE "+tableName+" IN EXCLUSIVE MODE");
			// The lock runs before both lookup queries in nextValue.
			lockStatement.executeUpdate();
		}

		// Se pide un valor
		return nextValue(values);
	}

	private Integer nextValue(XArray values)
		throws SQLException
	{
		// A null values array counts as empty, so a single key column with no values goes straight
		// to the maximum query.
		int count = (values == null ? 0 : values.size());
		Integer value = null;

		// Si vienen todos los valores de keyColumns, el último es el número pedido
		if (keyColumns.length == count)
		{
			// Example: with key columns "A,B" and values [7,3], the requested number is 3. With
			// values [7], value stays null and the maximum query runs with A bound to 7.
			value = (Integer)values.get(count - 1);
			if (value != null)
			{
				int num = value;
				// Zero and Integer.MAX_VALUE mean no specific number was requested, so the maximum
				// query decides.
				if (num == 0 || num == Integer.MAX_VALUE)
					value = null;
			}
		}
		else if (keyColumns.length != count + 1)
			throw new SQLException();

		// Si el número pedido no existe todavía se devuelve ese mismo
		if (value != null)
		{
			if (selectStatement == null)
			{
				sql.setLength(0);
				sql.append("SELECT ");
				sql.append(keyColumns[keyColumns.length - 1]);
				sql.append(" FROM ");
				sql.append(tableName);
				sql.append(" WHERE ");
				sql.append(keyColumns[0]);
				sql.append("=?");
				for (int i=1; i<keyColumns.length; i++)
				{
					sql.append(" AND ");
					sql.append(keyColumns[i]);
					sql.append("=?");
				}
				selectStatement = prepareStatement(sql.toString());
			}
			for (int i=0; i<keyColumns.length; i++)
				selectStatement.setObject(i + 1,values.get(i));
			// An empty result means the full key is unused, so the requested number is returned.
			if (!selectStatement.executeQuery().next())
				return (Integer)values.get(keyColumns.length - 1);
		}

		// Se prepara el selec del máximo
		if (maxStatement == null)
		{
			sql.setLength(0);
			sql.append("SELECT ");
			sql.append(keyColumns[keyColumns.length - 1]);
			sql.append(" FROM ");
			sql.append(tableName);
			sql.append(" ORDER BY ");
			sql.append(keyColumns[0]);
			sql.append(" DESC");
			for (int i=1; i<keyColumns.length; i++)
			{
				sql.append(',');
				sql.append(keyColumns[i]);
				sql.append(" DESC");
			}
			if (keyColumns.length > 1)
			{
				sql.append(" INDEX ");
				sql.append(keyColumns[0]);
				sql.append("=?");
				for (int i=1; i<keyColumns.length-1; i++)
				{
					sql.append(',');
					sql.append(keyColumns[i]);
					sql.append("=?");
				}
			}
			maxStatement = prepareStatement(sql.toString());
			// Only the first row is read, so one row per fetch is enough.
			maxStatement.setFetchSize(1);
		}

		// Se pide el máximo de la misma manera
		for (int i=0; i<keyColumns.length-1; i++)
			maxStatement.setObject(i + 1,values.get(i));
		ResultSet rs = maxStatement.executeQuery();
		// If no rows are found, the numbering starts at 1.
		int num = 1;
		if (rs.next())
			num = rs.getInt(1) + 1;
		return num;
	}

	@Override
	public SQLRow next()
	{
		// Clearing the flag makes the following call return null and end the result set.
		boolean ready = rowReady;
		rowReady = false;
		return (ready ? returnRow : null);
	}

	@Override
	public void close()
		throws SQLException
	{
		close(lockStatement);
		lockStatement = null;
		close(selectStatement);
		selectStatement = null;
		close(maxStatement);
		maxStatement = null;
		tableName = null;
		keyColumns = null;
	}

}
