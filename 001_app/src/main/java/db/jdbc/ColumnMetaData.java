/*
 * Describes the columns of a result for JDBC callers, holding one table name and per-column names,
 * java.sql.Types codes and display sizes. The first constructor reads types and sizes from the
 * session's opcode 9 reply for names already known. The second builds everything from text
 * definitions, with display size 0. Every per-column getter takes a 1-based index, as JDBC does,
 * and subtracts one before indexing the arrays. Flags it has no data for get fixed answers:
 * nothing is writable, searchable or case sensitive, and nullability is unknown.
 */
package db.jdbc;

import app.ui.DataReader;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** Metadatos de las columnas de un {@link db.jdbc.RowCursor}. */
public final class ColumnMetaData implements ResultSetMetaData {
	/**
	 * One name serves every column; getTableName ignores its argument.
	 */
	private final String tableName;
	private final String[] columnNames;
	private final int[] columnTypes;
	private final int[] columnDisplaySizes;

	public ColumnMetaData(Session session, String tableName, final String[] columnNames) {
		try {
			this.tableName = tableName;
			this.columnNames = columnNames;
			this.columnTypes = new int[this.columnNames.length];
			this.columnDisplaySizes = new int[this.columnNames.length];

			try {
				// permite capturar una IOException lanzada sin declarar
				if (false) {
					throw (IOException) null;
				}
				DataReader in = session.getInput();
				// The reply carries all type shorts first and then all size shorts, so both loops
				// must run in this order and cover every column.
				session.readResponse(9);

				for (int i = 0; i < this.columnTypes.length; ++i) {
					short columnType = in.readShort();
					// NCHAR is stored as CHAR, so every getter here treats the two alike.
					this.columnTypes[i] = columnType == Types.NCHAR ? Types.CHAR : columnType;
				}

				for (int i = 0; i < columnDisplaySizes.length; ++i) {
					columnDisplaySizes[i] = in.readShort();
				}

			} catch (IOException ex) {
				// Only the message text is kept; the IOException's stack trace is not copied.
				throw new SQLException(ex.getMessage());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Each definition is a name, a space and a type: " id integer " becomes "ID INTEGER", giving
	 * the name ID and the type INTEGER.
	 */
	public ColumnMetaData(String tableName, final String[] definitions) throws SQLException {
		this.tableName = tableName;
		this.columnNames = new String[definitions.length];
		this.columnTypes = new int[definitions.length];
		this.columnDisplaySizes = new int[definitions.length];

		for (int i = 0; i < this.columnTypes.length; ++i) {
			String definition = definitions[i].trim().toUpperCase();
			// 32 is the space character. The name ends at the first space, and the trimmed rest is
			// the type.
			int spaceIndex = definition.indexOf(32);
			this.columnNames[i] = definition.substring(0, spaceIndex);
			this.columnDisplaySizes[i] = 0;
			String typeName = definition.substring(spaceIndex + 1).trim();
			// CHAR maps to VARCHAR. Only CHAR, INTEGER, SMALLINT, DECIMAL and BIT are accepted,
			// and anything else throws.
			if (typeName.equals("CHAR")) {
				this.columnTypes[i] = Types.VARCHAR;
			} else if (typeName.equals("INTEGER")) {
				this.columnTypes[i] = Types.INTEGER;
			} else if (typeName.equals("SMALLINT")) {
				this.columnTypes[i] = Types.SMALLINT;
			} else if (typeName.equals("DECIMAL")) {
				this.columnTypes[i] = Types.DECIMAL;
			} else {
				if (!typeName.equals("BIT")) {
					throw new SQLException("Tipo no permitido " + typeName);
				}

				this.columnTypes[i] = Types.BIT;
			}
		}

	}

	public int getColumnCount() {
		return this.columnNames.length;
	}

	public boolean isAutoIncrement(int column) {
		return false;
	}

	public boolean isCaseSensitive(int column) {
		return false;
	}

	public boolean isSearchable(int column) {
		return false;
	}

	public boolean isCurrency(int column) {
		return false;
	}

	public int isNullable(int column) {
		return ResultSetMetaData.columnNullableUnknown;
	}

	public boolean isSigned(int column) throws SQLException {
		// Numeric codes are signed, while text, binary and date-time codes are not. Any code
		// outside both lists throws.
		switch (this.columnTypes[column - 1]) {
			case Types.BIT:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.NULL:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.OTHER:
				return false;
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return true;
			default:
				throw new SQLException("tipo desconocido");
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		// Widths are fixed by type. Only CHAR, VARCHAR and NULL use the stored size, which is 0
		// for columns built from text definitions.
		switch (this.columnTypes[column - 1]) {
			case Types.BIT:
				return 1;
			case Types.TINYINT:
				return 3;
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return 15;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.TIMESTAMP:
			case Types.OTHER:
				return 0;
			case Types.LONGVARCHAR:
			case Types.ARRAY:
				return 40;
			case Types.NULL:
			case Types.CHAR:
			case Types.VARCHAR:
				return this.columnDisplaySizes[column - 1];
			case Types.INTEGER:
				return 10;
			case Types.SMALLINT:
				return 5;
			case Types.DATE:
				return 10;
			case Types.TIME:
				return 8;
			default:
				throw new SQLException("tipo desconocido");
		}
	}

	/**
	 * Labels and names are the same; no aliases are kept.
	 */
	public String getColumnLabel(int column) {
		return this.getColumnName(column);
	}

	public String getColumnName(int column) {
		return this.columnNames[column - 1];
	}

	public String getSchemaName(int column) {
		return "";
	}

	/**
	 * Precision equals the display size, for example 10 for INTEGER and 15 for DECIMAL, while
	 * scale is always 0.
	 */
	public int getPrecision(int column) throws SQLException {
		return this.getColumnDisplaySize(column);
	}

	public int getScale(int column) {
		return 0;
	}

	public String getTableName(int column) {
		return this.tableName;
	}

	public String getCatalogName(int column) {
		return "";
	}

	public int getColumnType(int column) {
		return this.columnTypes[column - 1];
	}

	/**
	 * Returns the array itself, not a copy. RowCursor keeps it as the per-column sizes it passes
	 * to readTyped.
	 */
	public int[] getColumnDisplaySizes() {
		return this.columnDisplaySizes;
	}

	public String getColumnTypeName(int column) throws SQLException {
		// Covers the same type codes as getColumnDisplaySize; any other code throws instead of
		// returning a name.
		switch (this.columnTypes[column - 1]) {
			case Types.BIT:
				return "BIT";
			case Types.TINYINT:
				return "TINYINT";
			case Types.BIGINT:
				return "BIGINT";
			case Types.LONGVARBINARY:
				return "LONGVARBINARY";
			case Types.VARBINARY:
				return "VARBINARY";
			case Types.BINARY:
				return "BINARY";
			case Types.LONGVARCHAR:
				return "LONGVARCHAR";
			case Types.NULL:
				return "NULL";
			case Types.CHAR:
				return "CHAR";
			case Types.NUMERIC:
				return "NUMERIC";
			case Types.DECIMAL:
				return "DECIMAL";
			case Types.INTEGER:
				return "INTEGER";
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.FLOAT:
				return "FLOAT";
			case Types.REAL:
				return "REAL";
			case Types.DOUBLE:
				return "DOUBLE";
			case Types.VARCHAR:
				return "VARCHAR";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.OTHER:
				return "OTHER";
			case Types.ARRAY:
				return "ARRAY";
			default:
				throw new SQLException("tipo desconocido");
		}
	}

	public boolean isReadOnly(int column) {
		return true;
	}

	public boolean isWritable(int column) {
		return false;
	}

	public boolean isDefinitelyWritable(int column) {
		return false;
	}

	public String getColumnClassName(int column) throws SQLException {
		throw new SQLException("No es posible: XResultSetMetaData.");
	}

	public Object unwrap(Class iface) throws SQLException {
		throw new SQLException("No es posible: XResultSetMetaData.");
	}

	public boolean isWrapperFor(Class iface) {
		return false;
	}

	/** Relanza cualquier excepción sin necesidad de declararla. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
