/*
 * Answers, as a one-row procedure result, whether rows exist in a given table whose column equals
 * a key and whose TIPO matches a list of type codes. run(XArray) unpacks the parameters, delegates
 * to the typed run, and stores the boolean in the single VALOR cell; next() then hands that row
 * out once. The prepared query is cached and reused until the table or column changes.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class TIPOS_COMPROBAR extends SQLResultSetProcedure
{
	private PreparedStatement statement;
	private String table;
	private String column;
	private boolean executed;

	/**
	 * Built from the static row type, which has one BIT column VALOR; run fills it at index 1.
	 */
	private final SQLRow returnRow = newReturnRow(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static
	{
		rowType.add("VALOR", Types.BIT);
	}
	
	public void run(XArray pars) throws SQLException
	{
		Iterator<Object> iter = pars.iterator();
		String  table  = (String)  iter.next();
		String  column = (String)  iter.next();
		Object  key    = iter.next();
		boolean any    = (Boolean) iter.next();
		// The type codes arrive either as one XArray, which must be the last parameter, or as the
		// remaining parameters, each a String.
		Object o = iter.next();
		XArray tipos;
		if (o instanceof XArray)
		{
			tipos = (XArray)o;
			assert ! iter.hasNext();
		}
		else
		{
			tipos = new XArray();
			tipos.add((String)o);
			while (iter.hasNext())
				tipos.add((String)iter.next());
		}
		boolean res = run(table, column, key, any, tipos);
		executed = true;
		returnRow.set(1, res);
	}

	public boolean run(String table, String column, Object key, boolean any, XArray tipos) throws SQLException
	{
		// A different table or column needs different SQL text, so the cached statement is closed
		// and rebuilt below.
		if (! equals(this.table, table)
		||  ! equals(this.column, column))
		{
			close();
			this.table  = table;
			this.column = column;
		}
		if (statement == null)
			statement =
				prepareStatement(
					"SELECT " + column
				+	" FROM " + table
				+	" WHERE " + column + "=?"
				+	" AND TIPO=?");

		statement.setObject(1, key);
		// With any true, every code must have a row and the first miss returns false; with any
		// false, the first hit returns true. For codes 1,2 with a row only for 1, any true gives
		// false and any false gives true. An empty list returns any itself.
		for (Iterator<Object> i = tipos.iterator(); i.hasNext(); )
		{
			// The types come as text (typed in a grid or passed as strings) and TIPO is INTEGER.
			statement.setObject(2, Integer.valueOf(i.next().toString().trim()));
			ResultSet rs = statement.executeQuery();
			if (rs.next())
			{
				if (! any) return true;
			}
			else if (any) return false;
		}
		return any;
	}

	public SQLRow next()
	{
		// Reset on read, so each run yields exactly one row and the following call returns null to
		// end the result.
		boolean executed = this.executed;
		this.executed = false;
		return executed? returnRow : null;
	}

	public void close() throws SQLException
	{
		close(statement);
		statement = null;
	}
}
