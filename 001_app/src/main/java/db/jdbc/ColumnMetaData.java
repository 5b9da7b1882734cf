package db.jdbc;

import app.ui.DataReader;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** Metadatos de las columnas de un {@link db.jdbc.RowCursor}. */
public final class ColumnMetaData implements ResultSetMetaData {
	private final String tableName;
	private final String[] columnNames;
	private final int[] columnTypes;
	private final int[] columnDisplaySizes;

	/**
	 * Reads response 9: one type per column, then one display size per column, both in column
	 * order. The names array is kept as given, not copied.
	 */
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
				session.readResponse(9);

				for (int i = 0; i < this.columnTypes.length; ++i) {
					short columnType = in.readShort();
					// -15, NCHAR in java.sql.Types, is reported as 1, CHAR.
					this.columnTypes[i] = columnType == -15 ? 1 : columnType;
				}

				for (int i = 0; i < columnDisplaySizes.length; ++i) {
					columnDisplaySizes[i] = in.readShort();
				}

			} catch (IOException ex) {
				throw new SQLException(ex.getMessage());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Each definition is "NAME TYPE", upper-cased and split at the first space. A definition
	 * without a space throws StringIndexOutOfBoundsException. Only CHAR, INTEGER, SMALLINT,
	 * DECIMAL and BIT are accepted, so "A CHAR(10)" is rejected.
	 */
	public ColumnMetaData(String tableName, final String[] definitions) throws SQLException {
		this.tableName = tableName;
		this.columnNames = new String[definitions.length];
		this.columnTypes = new int[definitions.length];
		this.columnDisplaySizes = new int[definitions.length];

		for (int i = 0; i < this.columnTypes.length; ++i) {
			String definition = definitions[i].trim().toUpperCase();
			int spaceIndex = definition.indexOf(32);
			this.columnNames[i] = definition.substring(0, spaceIndex);
			this.columnDisplaySizes[i] = 0;
			String typeName = definition.substring(spaceIndex + 1).trim();
			if (typeName.equals("CHAR")) {
				// CHAR is stored as 12, VARCHAR, so its display size is the 0 set above.
				this.columnTypes[i] = 12;
			} else if (typeName.equals("INTEGER")) {
				this.columnTypes[i] = 4;
			} else if (typeName.equals("SMALLINT")) {
				this.columnTypes[i] = 5;
			} else if (typeName.equals("DECIMAL")) {
				this.columnTypes[i] = 3;
			} else {
				if (!typeName.equals("BIT")) {
					throw new SQLException("Tipo no permitido " + typeName);
				}

				this.columnTypes[i] = -7;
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

	/**
	 * 2 is ResultSetMetaData.columnNullableUnknown.
	 */
	public int isNullable(int column) {
		return 2;
	}

	public boolean isSigned(int column) throws SQLException {
		// column is 1-based. Codes are java.sql.Types values, and any code not listed throws.
		switch (this.columnTypes[column - 1]) {
			case -7:
			case -4:
			case -3:
			case -2:
			case -1:
			case 0:
			case 1:
			case 12:
			case 91:
			case 92:
			case 93:
			case 1111:
				return false;
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				return true;
			default:
				throw new SQLException("tipo desconocido");
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		// Character types use the size read from the server or the 0 from definitions. Other types
		// report a fixed width.
		switch (this.columnTypes[column - 1]) {
			case -7:
				return 1;
			case -6:
				return 3;
			case -5:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
				return 15;
			case -4:
			case -3:
			case -2:
			case 93:
			case 1111:
				return 0;
			case -1:
			case 2003:
				return 40;
			case 0:
			case 1:
			case 12:
				return this.columnDisplaySizes[column - 1];
			case 4:
				return 10;
			case 5:
				return 5;
			case 91:
				return 10;
			case 92:
				return 8;
			default:
				throw new SQLException("tipo desconocido");
		}
	}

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
	 * Precision is the display size, so for example INTEGER gives 10.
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
	 * Returns the backing array, so RowCursor and this object share the same sizes.
	 */
	public int[] getColumnDisplaySizes() {
		return this.columnDisplaySizes;
	}

	public String getColumnTypeName(int column) throws SQLException {
		switch (this.columnTypes[column - 1]) {
			case -7:
				return "BIT";
			case -6:
				return "TINYINT";
			case -5:
				return "BIGINT";
			case -4:
				return "LONGVARBINARY";
			case -3:
				return "VARBINARY";
			case -2:
				return "BINARY";
			case -1:
				return "LONGVARCHAR";
			case 0:
				return "NULL";
			case 1:
				return "CHAR";
			case 2:
				return "NUMERIC";
			case 3:
				return "DECIMAL";
			case 4:
				return "INTEGER";
			case 5:
				return "SMALLINT";
			case 6:
				return "FLOAT";
			case 7:
				return "REAL";
			case 8:
				return "DOUBLE";
			case 12:
				return "VARCHAR";
			case 91:
				return "DATE";
			case 92:
				return "TIME";
			case 93:
				return "TIMESTAMP";
			case 1111:
				return "OTHER";
			case 2003:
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
