/*
 * Base for procedures that hand back rows one at a time through next, each row built from a stored
 * row type that callers set directly or parse from a text definition.
 */
package db.jdbc;

import java.sql.SQLException;
import java.sql.Types;

import lib.util.TextUtil;

public abstract class SQLResultSetProcedure extends SQLProcedure {

	private SQLRowType returnRowType;

	public void setReturnRowType(SQLRowType type) {
		this.returnRowType = type;
	}

	public final SQLRowType getReturnRowType() {
		return returnRowType;
	}

	/**
	 * Each entry must be a column name, one space, then an exact upper-case type word; for example
	 * "fecha DATE" adds fecha as Types.DATE, while "fecha date" or "importe DECIMAL(10,2)" throws.
	 */
	public final void setReturnRowType(String cname) {
		SQLRowType type = new SQLRowType();
		String[] cols = TextUtil.splitCsv(cname);
		for (String s : cols) {
			s = s.trim();
			int i = s.indexOf(' ');
			if (i == -1) {
				throw new RuntimeException("Definici\u00f3n incorrecta de tipos.");
			}
			String colName = s.substring(0, i);
			String colType = s.substring(i + 1);
			if (colType.equals("BIGINT")) {
				type.add(colName, Types.BIGINT);
			} else if (colType.equals("INTEGER")) {
				type.add(colName, Types.INTEGER);
			} else if (colType.equals("SMALLINT")) {
				type.add(colName, Types.SMALLINT);
			} else if (colType.equals("TINYINT")) {
				type.add(colName, Types.TINYINT);
			} else if (colType.equals("DATE")) {
				type.add(colName, Types.DATE);
			} else if (colType.equals("TIME")) {
				type.add(colName, Types.TIME);
			} else if (colType.equals("TIMESTAMP")) {
				type.add(colName, Types.TIMESTAMP);
			} else if (colType.equals("BIT")) {
				type.add(colName, Types.BIT);
			} else if (colType.equals("DECIMAL")) {
				type.add(colName, Types.DECIMAL);
			} else if (colType.equals("CHAR")) {
				type.add(colName, Types.CHAR);
			} else if (colType.equals("BINARY")) {
				type.add(colName, Types.BINARY);
			} else if (colType.equals("NCHAR")) {
				type.add(colName, Types.NCHAR);
			} else {
				throw new RuntimeException("Definici\u00f3n incorrecta de tipos.");
			}
		}
		// The new type is installed only after every entry has parsed, so a bad entry leaves the
		// previous type in place.
		setReturnRowType(type);
	}

	public final SQLRow newReturnRow() {
		return new SQLRow(returnRowType);
	}

	public final SQLRow newReturnRow(SQLRowType type) {
		// Also replaces the stored type, so later calls to newReturnRow without arguments use it
		// too.
		setReturnRowType(type);
		return new SQLRow(this.returnRowType);
	}

	public abstract SQLRow next() throws SQLException;
}
