/*
 * Reads the SYS catalog tables into schema objects and writes users, grants and views back out as
 * SQL strings. readColumns returns one TableDef per CREATOR.TBNAME with its columns, storing each
 * table's POSITION in the KeyStateMap. readIndexes then needs a map from those CREATOR.TBNAME
 * names to the TableDefs so it can attach their keys. dumpSchema writes CREATE USER, GRANT and
 * CREATE VIEW statements to a BinaryDataWriter in that order and returns how many it wrote.
 */
package app.ui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;

import db.jdbc.RemoteConnection;

/**
 * Lee el esquema de la BD como lista de SQL.
 * 
 */
public class SchemaDumper
{
	public static LinkedList
	readColumns(Connection sqlc, final KeyStateMap isamState) throws SQLException
	{
		TableDef table = null;
		
		final Statement sqli = sqlc.createStatement();
		
		System.out.println("Leyendo tablas ...");
		final LinkedList list = new LinkedList();
		try
		{
		
			// Rows are sorted by table and column sequence, so all columns of one table arrive
			// together and in order.
			final ResultSet rset = sqli.executeQuery
			(
				"SELECT CREATOR,TBNAME,NAME,COLTYPE,LENGTH,T.POSITION" +
				" FROM SYS.COLUMNS,SYS.TABLES T" +
				" WHERE CREATOR=T.CREATOR AND TBNAME=T.NAME" +
				" ORDER BY CREATOR,TBNAME,COLSEQ"
			);
		
			while (rset.next())
			{
				final String creator = rset.getString("CREATOR");
				final String tab = rset.getString("TBNAME");
				final String path = creator + "." + tab;
				final String name = rset.getString("NAME");
				final short coltype = rset.getShort("COLTYPE");
				final int length = rset.getInt("LENGTH");
			
				// A new TableDef starts whenever CREATOR.TBNAME differs from the previous row,
				// which relies on getName returning that combined name; its POSITION is stored
				// once per table.
				if (table == null || !table.getName().equals(path))
				{
					table = new TableDef(creator, tab, null);
					isamState.setCount(table, rset.getInt("T.POSITION"));
				
					list.add(table);
				}
			
				table.addColumn(name, coltype, length, true);
			}
		
		}
		finally
		{
			// Closing the statement also closes its result set, as JDBC specifies.
			sqli.close();
		}
		
		return list;
	}


	public static void
	readIndexes(Connection conn, HashMap tables, final KeyStateMap isamState)
		throws SQLException
	{
		final Statement stat = conn.createStatement();
		
		try
		{
			final ResultSet rset = stat.executeQuery
			(
				"SELECT CREATOR,TBNAME,TREESEQ,COLSEQ," +
					"COLNAME,COLASC," +
					"T.ISUNIQUE,T.COLCOUNT,T.POSITION" +
				" FROM SYS.COLSTREES,SYS.TREES T" +
				" WHERE CREATOR=T.CREATOR AND TBNAME=T.TBNAME AND TREESEQ=T.TREESEQ" +
				" ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ"
			);
		
			while (rset.next())
			{
				final String creator = rset.getString("CREATOR");
				final String tabName = rset.getString("TBNAME");
				final int treeSeq = rset.getInt("TREESEQ");
				final int colSeq = rset.getInt("COLSEQ");
				final String colName = rset.getString("COLNAME");
				final boolean colAsc = rset.getBoolean("COLASC");
			
				// Every table named in SYS.TREES must be in the map, or the next line fails with
				// NullPointerException.
				TableDef table = (TableDef)tables.get(creator + "." + tabName);
			
				KeyDefinition key;
			
				// All rows of one tree share TREESEQ, so a KeyDefinition is created only when
				// TREESEQ is not below the table's key count; later rows of that tree find it with
				// getKey and only set their column.
				if (treeSeq < table.getKeyCount())
					key = table.getKey(treeSeq);
				else
				{
					boolean isUnique = rset.getBoolean("T.ISUNIQUE");
					int columnCount = rset.getInt("T.COLCOUNT");
					int count = rset.getInt("T.POSITION");

					key = new KeyDefinition(treeSeq, isUnique, columnCount);
					table.addKey(key);
				
					isamState.setAt(table, treeSeq, count);
				}
			
				// Columns are found by name in the TableDef, so readColumns must have filled it
				// first.
				key.setColumn(colSeq, new IndexColumn(table.getColumn(colName), colAsc));
			}
		
		}
		finally
		{
			stat.close();
		}
	}
	
	
	/**
	 * Genera el SQL de usuarios, permisos de tabla y de columna, y vistas.
	 * <p>
	 * Devuelve el numero de sentencias CREATE + GRANT en el SQL.
	 */
	public static int dumpSchema(Connection conn, BinaryDataWriter sql)
		throws SQLException
	{
		int creates = 0, grants = 0;
		
		// One Statement serves all four queries; each executeQuery closes the previous result set,
		// so every helper reads its rows completely before returning.
		final Statement stat = conn.createStatement();
		
		try
		{
			// --- Usuarios ---
			creates += dumpUsers(conn, stat, sql);
		
			// --- Table grants ---
			grants += dumpTableGrants(stat, sql);
		
			// --- Column grants ---
			grants += dumpColumnGrants(stat, sql);
		
			// --- Vistas ---
			creates += dumpViews(stat, sql);
		}
		finally
		{
			stat.close();
		}
		
		return creates + grants;
	}

	private static int dumpUsers(Connection conn, Statement stat, BinaryDataWriter sql)
		throws SQLException
	{
		// The connection must be a RemoteConnection, else ClassCastException; the DBA login is
		// left out of the dump.
		final RemoteConnection rconn = (RemoteConnection) conn;

		final ResultSet rset = stat.executeQuery
		(
			"SELECT * FROM SYS.USERS WHERE LOGIN<>'DBA'" +
			" ORDER BY USERGROUP,LOGIN"
		);

		int creates = 0;
		final StringBuilder buf = new StringBuilder();
		
		while (rset.next())
		{
			final String login = rset.getString("LOGIN");
			final String name = sqlLiteral(rset, "NAME");
			final String group = rset.getString("USERGROUP");
			
			byte[] userpwd = rconn.fetchBytes(login);
			// Only a 16-byte result counts: the statement then gets a ? placeholder and the bytes
			// are written right after the string, otherwise NULL is written, e.g. CREATE USER U1,?
			// SET NAME='X',USERGROUP='G1'.
			final boolean setpwd = userpwd != null &&
				userpwd.length == 16;
			
			buf.setLength(0);
			buf.append("CREATE USER " + login + ",");
			buf.append(setpwd ? "?" : "NULL");
			buf.append(" SET NAME=" + name);

			// The group is inserted in quotes as is, without the escaping sqlLiteral applies.
			if (group != null)
				buf.append(",USERGROUP='" + group + "'");

			sql.writeString(buf.toString());
			if (setpwd)
				sql.writeBytes(userpwd);
			
			creates++;
		}
		
		return creates;
	}


	/** Construye el contenido de un literal SQL. */
	private static String sqlLiteral(ResultSet rset, String field)
		throws SQLException
	{
		// A null column becomes the bare word NULL; otherwise the text is single-quoted with a
		// backslash before each quote or backslash, so a'b becomes 'a\'b'.
		String data = rset.getString(field);
		if (data == null)
			return "NULL";

		final int len = data.length();
		
		StringBuilder buf = new StringBuilder();
		buf.append('\'');

		for (int i = 0; i < len; i++)
		{
			char ch = data.charAt(i);
			if (ch == '\\' || ch == '\'')
				buf.append('\\');

			buf.append(ch);
		}

		buf.append('\'');
		return buf.toString();
	}

	
	private static int dumpTableGrants(Statement stat, BinaryDataWriter sql)
		throws SQLException
	{
		final ResultSet rset = stat.executeQuery
		(
			"SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE"
		);

		int grants = 0;
		final StringBuilder ssql = new StringBuilder();

		while (rset.next())
		{
			final String type = rset.getString("TYPE");
			final String creator = rset.getString("CREATOR");
			
			ssql.setLength(0);
			ssql.append("GRANT ");
			
			// The TYPE letters I, S, U and D map to privileges; any other letter throws
			// AssertionError.
			if ("I".equals(type))
				ssql.append("INSERT");
			else if ("S".equals(type))
				ssql.append("SELECT");
			else if ("U".equals(type))
				ssql.append("UPDATE");
			else if ("D".equals(type))
				ssql.append("DELETE");
			else
				throw new AssertionError();
			
			ssql.append(" ON ");
			// Tables of DBA are written without an owner prefix, e.g. GRANT SELECT ON S1.T1 TO U1
			// versus GRANT SELECT ON T1 TO U1.
			if (!"DBA".equals(creator))
				ssql.append(creator + ".");
			ssql.append(rset.getString("TBNAME"));
			
			ssql.append(" TO ");
			ssql.append(rset.getString("LOGIN"));

			sql.writeString(ssql.toString());
			grants++;
		}

		return grants;
	}


	private static int dumpColumnGrants(Statement stat, BinaryDataWriter sql)
		throws SQLException
	{
		final ResultSet rset = stat.executeQuery
		(
			"SELECT * FROM SYS.COLGRANTS ORDER BY LOGIN,TYPE"
		);

		int grants = 0;
		final StringBuilder ssql = new StringBuilder();

		while (rset.next())
		{
			final String type = rset.getString("TYPE");
			final String creator = rset.getString("CREATOR");
			
			ssql.setLength(0);
			ssql.append("GRANT ");
			
			// Column grants accept only S and U and name the column in parentheses, e.g. GRANT
			// UPDATE(C1) ON T1 TO U1.
			if ("S".equals(type))
				ssql.append("SELECT");
			else if ("U".equals(type))
				ssql.append("UPDATE");
			else
				throw new AssertionError();
			
			final String name = rset.getString("COLNAME");
			ssql.append("(" + name + ")");

			ssql.append(" ON ");
			if (!"DBA".equals(creator))
				ssql.append(creator + ".");
			ssql.append(rset.getString("TBNAME"));
			
			ssql.append(" TO ");
			ssql.append(rset.getString("LOGIN"));

			sql.writeString(ssql.toString());
			grants++;
		}

		return grants;
	}

	
	private static int dumpViews(Statement stat, BinaryDataWriter sql)
		throws SQLException
	{
		final ResultSet rset = stat.executeQuery
		(
			"SELECT * FROM SYS.VIEWS ORDER BY LOGIN,NAME"
		);

		int views = 0;
		final StringBuilder buf = new StringBuilder();

		while (rset.next())
		{
			final String login = rset.getString("LOGIN");
			final String cols = rset.getString("COLUMNS");
			final String creator = rset.getString("CREATOR");
			final String cond = rset.getString("CONDITION");

			buf.setLength(0);
			buf.append("CREATE VIEW ");
			
			// The view's owner prefix comes from LOGIN and the source table's prefix from CREATOR;
			// each is omitted for DBA.
			if (!"DBA".equals(login))
				buf.append(login + ".");
			buf.append(rset.getString("NAME"));

			buf.append(" AS SELECT ");

			// A null COLUMNS selects every column, and a null CONDITION adds no WHERE clause.
			buf.append(cols == null ? "*" : cols);

			buf.append(" FROM ");
			if (!"DBA".equals(creator))
				buf.append(creator + ".");
			buf.append(rset.getString("TBNAME"));
			
			if (cond != null)
				buf.append(" WHERE " + cond);

			sql.writeString(buf.toString());
			views++;
		}

		return views;
	}
}
