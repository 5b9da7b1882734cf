package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.TextUtil;
import lib.util.ValueEquality;

/**
 * Cursor over one table in a sort list's order. The first keyValues.length sort columns stay fixed
 * to values read at open; the rest are scrolled by further queries.
 */
public class SortedCursor
{
	private Connection connection;
	private StringBuilder sql = new StringBuilder();
	private String table;
	private String sortSpec;
	private String[] sortColumns;
	private String whereClause;
	private String extraFilter;
	private String[] columnNames;
	private Object[] keyValues;
	private Row keyRow;
	private ArrayList prefixParams;
	private ArrayList afterKeys;
	private ArrayList beforeKeys;
	private boolean descending;
	private boolean[] descendingFlags;
	private PreparedStatement statement;
	private ResultSet rset;
	private int fetchSize = 1;

	/* Constructor */

	public SortedCursor(Connection connection)
	{
		this.connection = connection;
		keyValues = new Object[0];	// make sure we have a valid array
		descending = false;
	}

	/**
	 * Can be called with nothing open; the nulled statement makes the next fetch run a new query.
	 */
	public void close() throws SQLException
	{
		if (rset != null)
		{
			rset.close();
			rset = null;
		}
		if (statement != null)
		{
			statement.close();
			statement = null;
		}
	}

	/**
	 * Applies to the open statement now and to every statement executeQuery creates later.
	 */
	public void setFetchSize(int size) throws SQLException
	{
		fetchSize = size;
		if (statement != null)
			statement.setFetchSize(size);
	}

	// build and run the query in the given direction, starting from lastKey
	private void executeQuery(boolean dir, Row lastKey) throws SQLException
	{
		// Upper bounds come from afterKeys when dir is true, otherwise from beforeKeys; lastKey
		// supplies the lower bounds.
		ArrayList semiKeys = dir ? afterKeys : beforeKeys;
		int n = keyValues.length;

		// Recorded so fetch can tell whether the open statement runs in the requested direction.
		descending = dir;
		sql.setLength(0);
		sql.append("SELECT ").append(keyRow.formatColumns(columnNames));
		sql.append(" FROM ").append(table);
		// With both parts the text is "WHERE w AND (f)"; with one, just that part.
		if (whereClause != null || extraFilter != null)
			sql.append(" WHERE ");
		if (whereClause != null)
		{
			sql.append(whereClause);
			if (extraFilter != null)
				sql.append(" AND (");
		}
		if (extraFilter != null)
		{
			sql.append(extraFilter);
			if (whereClause != null)
				sql.append(')');
		}
		sql.append(" ORDER BY ").append(sortColumns[0]);
		// A true dir flips every column's declared direction, so "a, b DESC" becomes "a DESC, b".
		if (dir ^ descendingFlags[0])
			sql.append(" DESC");
		for (int i = 1; i < sortColumns.length; ++i)
		{
			sql.append("," + sortColumns[i]);
			if (dir ^ descendingFlags[i])
				sql.append(" DESC");
		}
		// The INDEX list holds "=?" for fixed columns, ">?" per free column when lastKey is given,
		// then "<?" per semiKeys entry. With columns a,b,c, n=1 and lastKey: " INDEX a=?,b>?,c>?".
		if (n > 0 || lastKey != null || semiKeys != null)
			sql.append(" INDEX ");
		if (n > 0)
		{
			sql.append(sortColumns[0] + "=?");
			for (int i = 1; i < n; ++i)
				sql.append("," + sortColumns[i] + "=?");
		}
		if (lastKey != null && n < sortColumns.length)
		{
			for (int i = n; i < sortColumns.length; ++i)
			{
				// A comma only follows an earlier item; right after "INDEX " the last character is
				// a space.
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(sortColumns[i] + ">?");
			}
		}
		if (semiKeys != null && n < sortColumns.length)
		{
			Iterator iter = semiKeys.iterator();

			for (int i = n; i < sortColumns.length && iter.hasNext(); ++i)
			{
				if (sql.charAt(sql.length() - 1) == '?')
					sql.append(",");
				sql.append(sortColumns[i] + "<?");
				iter.next();
			}
			// semiKeys may hold no more entries than there are free sort columns.
			assert(!iter.hasNext());
		}
		statement = connection.prepareStatement(sql.toString());
		// Binding must follow the placeholder order built above: prefixParams, fixed keys, lastKey
		// values, semiKeys.
		int pcount = 1;
		if (prefixParams != null)
		{
			Iterator iter = prefixParams.iterator();

			while (iter.hasNext())
				statement.setObject(pcount++, iter.next());
		}
		statement.setFetchSize(fetchSize);
		for (int i = 0; i < n; ++i)
			statement.setObject(pcount++, keyValues[i]);
		if (lastKey != null)
		{
			for (int i = n; i < sortColumns.length; ++i)
				statement.setObject(pcount++, lastKey.getValueByName(sortColumns[i]));
		}
		if (semiKeys != null)
		{
			Iterator iter = semiKeys.iterator();

			for (int i = n; i < sortColumns.length && iter.hasNext(); ++i)
				statement.setObject(pcount++, iter.next());
			assert(!iter.hasNext());
		}
		rset = statement.executeQuery();
	}

	/**
	 * Sets up for row with its first count sort columns fixed; count must leave at least one free
	 * column. No query runs until a seek or fetch.
	 */
	public void open(String table, Row row, int count, String sort,
		String where, String filter, ArrayList prefixParams,
		ArrayList afterKeys, ArrayList beforeKeys) throws SQLException
	{
		String[] sortTokens = TextUtil.splitCsv(sort);

		if (count < 0 || count >= sortTokens.length)
			throw new IllegalArgumentException();
		// An unchanged setup keeps the open statement and its position.
		if (this.table != null && keyRow != null && sortColumns != null &&
			this.table.equals(table) && keyRow.hasSameLayout(row) &&
			keyValues.length == count &&
			ValueEquality.equalValues(sortSpec, sort) &&
			ValueEquality.equalValues(whereClause, where) &&
			keyRow.matchesColumns(row, sortColumns))
		{
			// current cursor is already set up
			return;
		}
		// close the cursor and rebuild the sort description
		close();
		sortColumns = new String[sortTokens.length];
		descendingFlags = new boolean[sortTokens.length];
		for (int i = 0; i < sortTokens.length; ++i)
		{
			// Each token is "col" or "col DESC"; any other suffix fails with AssertionError.
			int pos = sortTokens[i].indexOf(' ');

			if (pos == -1)
			{
				sortColumns[i] = sortTokens[i];
				descendingFlags[i] = false;	// ascending is default
			}
			else
			{
				if (!sortTokens[i].substring(pos + 1).trim().equals("DESC"))
					throw new AssertionError();
				sortColumns[i] = sortTokens[i].substring(0, pos);
				descendingFlags[i] = true;
			}
		}
		this.table = table;
		keyRow = new Row(row);
		whereClause = where;
		extraFilter = filter;
		// An empty where string counts as none and adds no WHERE text.
		if (whereClause != null && whereClause.length() == 0)
			whereClause = null;
		keyValues = new Object[count];
		columnNames = new String[count];
		for (int i = 0; i < keyValues.length; ++i)
		{
			keyValues[i] = keyRow.getValueByName(sortColumns[i]);
			columnNames[i] = sortColumns[i];
		}
		this.prefixParams = prefixParams;
		this.afterKeys = afterKeys;
		this.beforeKeys = beforeKeys;
	}

	/**
	 * table is set by open and never cleared by close, so this stays true after close.
	 */
	public boolean isOpen()
	{
		return table != null;
	}

	/* Positioning and fetching */

	public void seekFirst() throws SQLException
	{
		// Restarts from the range start: keyRow keeps only the fixed values plus afterKeys, which
		// become the lower bounds.
		close();
		keyRow.clearValues();
		copyValuesTo(keyRow);
		if (afterKeys != null)
		{
			Iterator iter = afterKeys.iterator();

			for (int i = keyValues.length; i < sortColumns.length &&
				iter.hasNext(); ++i)
			{
				keyRow.setValueByName(sortColumns[i], iter.next());
			}
			assert(!iter.hasNext());
		}
		executeQuery(false, afterKeys == null ? null : keyRow);
	}

	public void seekLast() throws SQLException
	{
		// Mirror of seekFirst, using beforeKeys and dir true.
		close();
		keyRow.clearValues();
		copyValuesTo(keyRow);
		if (beforeKeys != null)
		{
			Iterator iter = beforeKeys.iterator();

			for (int i = keyValues.length; i < sortColumns.length &&
				iter.hasNext(); ++i)
			{
				keyRow.setValueByName(sortColumns[i], iter.next());
			}
			assert(!iter.hasNext());
		}
		executeQuery(true, beforeKeys == null ? null : keyRow);
	}

	private boolean fetch(boolean reverse, Row row, boolean skipFirst) throws SQLException
	{
		// A row at another key position moves the cursor there; the next query starts from it.
		if (row != null && !keyRow.matchesColumns(row, sortColumns))
		{
			// different key position; discard old cursor
			keyRow.copyFrom(row);
			close();
		}
		// The INDEX bounds include the start key, so a new query from keyRow skips the row it
		// starts at; a running statement is already past it.
		Row start = row;
		if (reverse != descending || statement == null)
		{
			// no open statement or other direction requested
			if (start == null)
				start = new Row(keyRow);
			close();
			executeQuery(reverse, keyRow);
		}
		while (rset.next())
		{
			// keyRow always holds the last row read, which copyKeyTo hands out.
			keyRow.loadFrom(rset);
			if (!keyRow.matchesColumns(start, sortColumns) || !skipFirst)
				return true;
		}
		// Result set exhausted; it stays open until close or a new query.
		return false;
	}

	public boolean findForward(Row row, boolean excl) throws SQLException
	{
		// No query runs when row is null or all its sort columns are null.
		if (row == null)
			return false;
		int i = 0;
		// give up if all key columns of row are null
		while (i < sortColumns.length && row.getValueByName(sortColumns[i]) == null)
			++i;
		if (i == sortColumns.length)
			return false;
		return fetch(true, row, excl);
	}

	public boolean findNext(Row row) throws SQLException
	{
		return findForward(row, true);
	}

	// next() reads against the sort order (as seekLast opens) and previous() along it (as
	// seekFirst opens): FirstRecordTask and BrowsePanel.fetchNext walk forward with previous().
	public boolean next() throws SQLException
	{
		return fetch(/*reverse*/true, /*row*/null, /*skipFirst*/true);
	}

	public boolean findBackward(Row row, boolean excl) throws SQLException
	{
		return fetch(/*reverse*/false, row, excl);
	}

	public boolean findPrevious(Row row) throws SQLException
	{
		return findBackward(row, true);
	}

	public boolean previous() throws SQLException
	{
		return fetch(/*reverse*/false, /*row*/null, /*skipFirst*/true);
	}

	/* Methods to retrieve information about current position */

	public void copyKeyTo(Row row)
	{
		row.copyFrom(keyRow);
	}

	public void copyValuesTo(Row row)
	{
		// Writes only the fixed prefix columns; other columns of row are left untouched.
		for (int i = 0; i < keyValues.length; ++i)
			row.setValueByName(sortColumns[i], keyValues[i]);
	}

	/**
	 * Moves the position to the key of row without fetching; the next fetch runs a new query
	 * starting there. Nothing happens while the cursor is not open.
	 */
	public void query(Row row) throws SQLException
	{
		// A cursor left open by a lookup on another table (other layout) is just closed.
		if (isOpen() && !keyRow.hasSameLayout(row))
			close();
		else if (isOpen() && !keyRow.matchesColumns(row, sortColumns))
		{
			keyRow.copyFrom(row);
			close();
		}
	}

	/**
	 * True when row has the layout of the rows this cursor reads.
	 */
	public boolean hasLayoutOf(Row row)
	{
		return keyRow != null && keyRow.hasSameLayout(row);
	}

	/**
	 * Value of column in the last row read (or in the position set by a seek).
	 */
	public Object valueOf(String column)
	{
		return keyRow.getValueByName(column);
	}
}
