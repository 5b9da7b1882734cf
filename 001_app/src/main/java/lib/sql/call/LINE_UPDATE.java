/*
 * Moves one row to a new ordinal position inside its group, and optionally updates some of its
 * value columns first, shifting its neighbours so positions stay contiguous. The row is found by
 * key columns whose last column holds the position, and the key values carry one extra trailing
 * element with the requested position. run sets the table, columns and cascade flag, then calls
 * updateValues and then moveLine, which uses queryLastPosition. All three build their prepared
 * statements lazily and reuse them while those settings stay the same; close discards them.
 */
package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public final class LINE_UPDATE extends SQLProcedure {
	
	/**
	 * One buffer reused to build the text of each lazily prepared statement.
	 */
	private StringBuilder sql;
	private String table;
	private String[] keyColumns;
	private String[] valueColumns;
	private boolean cascade;
	/**
	 * Cached statements, valid only for the table, columns and cascade flag currently stored;
	 * close nulls them so they are rebuilt.
	 */
	private PreparedStatement selectStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement shiftStatement;
	
	/**
	 * Message thrown when an UPDATE matches no row.
	 */
	private static String updateFailedMessage = "No se ha podido actualizar";
	
	
/**
 * Actualiza una línea.
 */
	public LINE_UPDATE () {
		sql=new StringBuilder();
	}
	
	
	public int run (String table, String[] keyColumns, XArray keyValues, String[] valueColumns, XArray newValues, boolean cascade)
			throws SQLException {
		// keyValues has one more element than keyColumns: the last one is the requested position,
		// or null to move the row to the end.
		assert (keyColumns.length==keyValues.size() - 1) ;
		assert (valueColumns.length==newValues.size()) ;
		// A table name starting with '#' never gets the CASCADE form of the shift statement.
		if (table.charAt(0)=='#') cascade=false;
		// Any change of table, columns or cascade discards the cached statements, whose SQL text
		// depends on all of them.
		if (!equals(this.table, table) || !equals(this.keyColumns, keyColumns) || !equals(this.valueColumns, valueColumns) || this.cascade != cascade) {
			close();
			this.table=table;
			this.keyColumns=keyColumns;
			this.valueColumns=valueColumns;
			this.cascade=cascade;
		}
		if (valueColumns.length>0) updateValues(keyValues, newValues);
		return moveLine(keyValues);
	}
	
	
	private void updateValues (XArray keyValues, XArray newValues) throws SQLException {
		if (updateStatement==null) {
			sql.setLength(0);
			sql.append("UPDATE "); sql.append(table); sql.append(" SET "); sql.append(valueColumns[0] + "=?");
			for (int i=1; i<valueColumns.length; i++)
				sql.append("," + valueColumns[i] + "=?");
			sql.append(" WHERE "); sql.append(keyColumns[0] + "=?");
			for (int i=1; i<keyColumns.length; i++)
				sql.append(" AND " + keyColumns[i] + "=?");
			updateStatement=prepareStatement(sql.toString());
		}
		int index=1;
		for (int i=0; i<valueColumns.length; i++) updateStatement.setObject(index++, newValues.get(i));
		for (int i=0; i<keyColumns.length; i++) updateStatement.setObject(index++, keyValues.get(i));
		// A zero count means no row matched the full key, so the line does not exist.
		if (updateStatement.executeUpdate()==0) throw new SQLException(updateFailedMessage);
	}
	
	
	private int queryLastPosition (XArray keyValues) throws SQLException {
		if (selectStatement==null) {
			sql.setLength(0);
			sql.append("SELECT "); sql.append(keyColumns[keyColumns.length - 1]);
			sql.append(" FROM "); sql.append(table); sql.append(" ORDER BY ");
			for (int i=0; i<keyColumns.length; i++) {
				if (i>0) sql.append(',');
				sql.append(keyColumns[i]); sql.append(" DESC");
			}
			if (keyColumns.length>1) {
				sql.append(" INDEX ");
				for (int i=0; i<keyColumns.length - 1; i++) {
					if (i>0) sql.append(',');
					sql.append(keyColumns[i]); sql.append("=?");
				}
			}
			selectStatement=prepareStatement(sql.toString());
			selectStatement.setFetchSize(1);
		}
		for (int i=0; i<keyColumns.length - 1; i++) {
			selectStatement.setObject(i + 1, keyValues.get(i));
		}
		ResultSet res=selectStatement.executeQuery();
		// Returns the highest position in the group, or 1 when the group has no rows.
		return (res.next()?res.getInt(1):1);
	}
	
	
	private int moveLine (XArray keyValues) throws SQLException {
		int last=queryLastPosition(keyValues);
		int position=last;
		// The last key column holds the row's current position.
		int current=(Integer) keyValues.get(keyColumns.length - 1);
		Integer newPosition=(Integer) keyValues.get(keyColumns.length);
		if (newPosition!=null) {
			position=newPosition.intValue();
			// The requested position is clamped to the range 1 to last; for example, with last 4,
			// a request of 9 becomes 4 and a request of 0 becomes 1.
			if (position<1) position=1;
			else if (position>last) position=last;
		}
		if (current==position) return position;
		if (shiftStatement==null) {
			sql.setLength(0);
			sql.append("UPDATE ");
			if (cascade) sql.append("CASCADE ");
			sql.append(table); sql.append(" SET "); sql.append(keyColumns[keyColumns.length - 1]);
			sql.append("=? WHERE ");
			for (int k=0; k<keyColumns.length; k++) {
				if (k>0) sql.append(" AND ");
				sql.append(keyColumns[k]); sql.append("=?");
			}
			shiftStatement=prepareStatement(sql.toString());
		}
		int positionIndex=1;
		// Parameter 1 is the new position value; parameters 2 onward are the WHERE keys, so
		// newIndex is the WHERE slot of the position column.
		int newIndex=keyColumns.length + 1;
		for (int k=0; k<keyColumns.length; k++) {
			shiftStatement.setObject(k + 2, keyValues.get(k));
		}
		// The row is first parked at position 0 so that its slot is free while its neighbours
		// shift.
		shiftStatement.setObject(positionIndex, Integer.valueOf(0));
		if (shiftStatement.executeUpdate()==0) throw new SQLException(updateFailedMessage);
		if (current<=position) {
			if (current>=position) throw new SQLException();
			// Moving down, each row above the old slot slides back by one; for example, moving
			// from 2 to 5 sets 3→2, 4→3 and 5→4. The loop stops at the first gap.
			for (int p=current + 1; p<=position; p++) {
				shiftStatement.setObject(positionIndex, Integer.valueOf(p - 1));
				shiftStatement.setObject(newIndex, Integer.valueOf(p));
				if (shiftStatement.executeUpdate()==0) break;
			}
		} else
			for (int p=current - 1; p>=position; p--) {
				shiftStatement.setObject(positionIndex, Integer.valueOf(p + 1));
				shiftStatement.setObject(newIndex, Integer.valueOf(p));
				if (shiftStatement.executeUpdate()==0) break;
			}
		// The parked row at 0 is finally given its target position.
		shiftStatement.setObject(newIndex, Integer.valueOf(0));
		shiftStatement.setObject(positionIndex, Integer.valueOf(position));
		if (shiftStatement.executeUpdate()==0) throw new SQLException(updateFailedMessage);
		return position;
	}
	
	
	@Override
	public void close () throws SQLException {
		close(selectStatement);
		selectStatement=null;
		close(updateStatement);
		updateStatement=null;
		close(shiftStatement);
		shiftStatement=null;
		table=null;
		keyColumns=valueColumns=null;
	}
	
	
}
