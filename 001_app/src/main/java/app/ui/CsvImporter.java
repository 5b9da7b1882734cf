/*
 * Loads CSV rows into the table named after the file, in one transaction that starts by taking an
 * exclusive table lock. readHeader turns the first two rows into parallel lists of JDBC types and
 * column names, where a name starting with '*' marks a key. prepareInsert and prepareUpdate both
 * list non-key columns first and keys last, and columnIndexes records that order so bindValues can
 * map CSV positions onto placeholders for either statement. With keys, each row is first tried as
 * an UPDATE and inserted only when no row matched; without keys every row is inserted, and
 * everything is committed once at the end.
 */
package app.ui;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import db.jdbc.ConnectionFactory;

public class CsvImporter {

	public static void main(String[] args) throws IOException, SQLException {
		
		int n = 0;
		for (String arg : args)
			System.out.println("PARAMETRO " + n++ + ":  " + arg);
		if (args.length == 0) {
			System.out.println("PARAMETROS:  URL login password TABLA.csv [separador separadorTexto comaDecimal formatoFecha]\nPor defecto:  ; \" , dd/MM/yyyy");
			System.exit(0);
		}
		
		CsvReader reader = createReader(args);
		Connection conn = connect(args[0], args[1], args[2]);
		// For example "data/clientes.csv" gives the table CLIENTES.
		String table = tableName(args[3]);
		
		// The lock is requested on the non-autocommit connection that later commits, so it is
		// taken before any row is written.
		lockTable(conn, table);
		
		ArrayList<Integer> types = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		HashSet<String> keys = new HashSet<>();
		
		readHeader(reader, types, columns, keys);
		
		PreparedStatement updateStmt = null;   // when we have keys
		// Filled by prepareInsert and also used for the UPDATE, which lists its placeholders in
		// the same non-keys-then-keys order.
		ArrayList<Integer> columnIndexes = new ArrayList<>();
		PreparedStatement insertStmt = prepareInsert(conn, table, columns, keys, columnIndexes);
		
		if (keys.isEmpty() == false)
			updateStmt = prepareUpdate(conn, table, columns, keys);
		
		int count = 1;
		// Reused for every row; readRow overwrites every slot, so no value carries over from the
		// previous row.
		Object[] values = new Object[columns.size()];
		
		while (reader.hasMore()) {
			System.out.println("Guardando fila: " + count++);
			readRow(reader, types, values);
			if (updateStmt != null) {
				bindValues(updateStmt, values, columnIndexes);
				// A count of zero means no row has these key values, so the same values are bound
				// to the INSERT instead.
				if (updateStmt.executeUpdate() <= 0) {
					bindValues(insertStmt, values, columnIndexes);
					insertStmt.executeUpdate();
				}
			}
			else {
				bindValues(insertStmt, values, columnIndexes);
				insertStmt.executeUpdate();
			}
			reader.nextRow();
		}

		conn.commit();  // make successful updates perennial in the database
		conn.close();
	}

	/**
	 * Upper-cases the whole path, skips everything up to the last '/' or '\\', and cuts at the
	 * first ".CSV" after that. Example: "data/clientes.csv" becomes "DATA/CLIENTES.CSV", the last
	 * '/' is at 4 so i = 5, ".CSV" is found at 13, and the result is "CLIENTES". Without ".CSV"
	 * the whole upper-cased path is returned. CsvRowDeleter uses this too.
	 */
	protected static String tableName(String filename) {
		String uppent = filename.toUpperCase();
		int i = 1 + Math.max(uppent.lastIndexOf('/'), uppent.lastIndexOf('\\'));
		int j = uppent.indexOf(".CSV", i);
		if (j > 0)
			filename = uppent.substring(i, j);
		else
			filename = uppent;
		return filename;
	}

	private static CsvReader createReader(String[] args) throws EOFException, FileNotFoundException, UnsupportedEncodingException {
		
		int i = 3;
		String filename = args[i++];
		// False because readHeader always consumes two header rows before the data.
		boolean noHeader = false;
		// Unlike CsvExporter, the field separator here is a single character.
		char fieldSep = optionalChar(args, i++, ';');
		char stringSep = optionalChar(args, i++, '"');
		char decimalSep = optionalChar(args, i++, ',');
		String dateFormat = optionalString(args, i++, "dd/MM/yyyy");
		
		return(new CsvReader(filename, noHeader, fieldSep, stringSep, decimalSep, dateFormat));
	}

	private static char optionalChar(String[] args, int index, char defVal) {
		if (index >= args.length)
			return defVal;
		assert args[index].length() == 1;
		return args[index].charAt(0);
	}

	private static String optionalString(String[] args, int index, String defVal) {
		return index < args.length ? args[index] : defVal;
	}

	private static Connection connect(String url, String login, String password) throws SQLException {
		Connection conn = ConnectionFactory.connect("jdbc:bd4://" + url, login, password);
		// With autocommit off, the inserts and updates stay uncommitted until the single commit at
		// the end of main.
		conn.setAutoCommit(false);
		return conn;
	}

	private static void lockTable(Connection conn, String table) throws SQLException {
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
		stmt.close();
	}

	/**
	 * Reads the type row, then the name row, calling nextRow after each so the reader stands on
	 * the first data row. Type names are matched without regard to case, and any name outside the
	 * six accepted ones fails with IOException. The '*' prefix is stripped before the name goes
	 * into both columns and keys, so later lookups in keys compare bare names. The two rows must
	 * have equal length.
	 */
	private static void readHeader(CsvReader reader, ArrayList<Integer> types, ArrayList<String> columns, HashSet<String> keys) throws IOException {
		while (reader.hasNextColumn()) {
			String typeName = reader.readString().toUpperCase();
			if (typeName.equals("CHAR"))
				types.add(Types.CHAR);   // 1
			else if (typeName.equals("INTEGER"))
				types.add(Types.INTEGER);   // 4
			else if (typeName.equals("DECIMAL"))
				types.add(Types.DECIMAL);   // 3
			else if (typeName.equals("DATE"))
				types.add(Types.DATE);   // 91
			else if (typeName.equals("TIME"))
				types.add(Types.TIME);   // 92
			else if (typeName.equals("BIT"))
				types.add(Types.BIT);   // -7
			else
				throw new IOException("Tipo erróneo: " + typeName);
		}
		reader.nextRow();
		while (reader.hasNextColumn()) {
			String fieldName = reader.readString();
			boolean isKey = fieldName.charAt(0) == '*';
			if (isKey) {
				fieldName = fieldName.substring(1);
				keys.add(fieldName);
			}
			columns.add(fieldName);
		}
		reader.nextRow();
		if (columns.size() != types.size())
			throw new IOException("Número de columnas != tipos");
	}
	
	/**
	 * Example: columns [ID, NAME, PRICE] with key ID give "INSERT INTO T (NAME,PRICE,ID) VALUES
	 * (?,?,?)" and columnIndexes [1, 2, 0]. len0 marks the end of the fixed prefix, so only the
	 * first listed column goes without a leading comma.
	 */
	private static PreparedStatement prepareInsert(Connection conn, String table, ArrayList<String> columns, HashSet<String> keys, ArrayList<Integer> columnIndexes) throws SQLException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO " + table + " (");
		int len0 = sb.length();
		
		// non-keys...
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			if (!keys.contains(column)) {
				if (sb.length() > len0)
					sb.append(',');
				sb.append(column);
				columnIndexes.add(i);
			}
		}
		
		// ... then keys last
		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			if (keys.contains(column)) {
				if (sb.length() > len0)
					sb.append(',');
				sb.append(column);
				columnIndexes.add(i);
			}
		}
		
		// Each column lands in exactly one of the two loops, so one placeholder per column matches
		// the listed columns.
		sb.append(") VALUES (?");
		for (int i = 1; i < columns.size(); i++) {
			sb.append(",?");
		}
		sb.append(')');
		assert columns.size() == columnIndexes.size();
		return conn.prepareStatement(sb.toString());
	}
	
	/**
	 * The same example gives "UPDATE T SET NAME=?,PRICE=? WHERE ID=?". len0 and len1 mark where
	 * each part starts, so its first entry gets " SET " or " WHERE " and later ones ',' or " AND
	 * ". The placeholder order equals columnIndexes from prepareInsert.
	 */
	private static PreparedStatement prepareUpdate(Connection conn, String table, ArrayList<String> columns, HashSet<String> keys) throws SQLException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE " + table);
		int len0 = sb.length();
		
		// non-keys...
		for (String column : columns) {
			if (!keys.contains(column)) {
				sb.append(sb.length() == len0 ? " SET " : ",");
				sb.append(column + "=?");
			}
		}
		
		int len1 = sb.length();
		
		// ... then keys last
		for (String column : columns) {
			if (keys.contains(column)) {
				sb.append(sb.length() == len1 ? " WHERE " : " AND ");
				sb.append(column + "=?");
			}
		}
		return conn.prepareStatement(sb.toString());
	}
	
	/**
	 * values is indexed by CSV position; columns missing at the end of a short row are left null.
	 */
	private static void readRow(CsvReader reader, ArrayList<Integer> types, Object[] values) throws IOException {
		
		assert types.size() == values.length;
		
		for (int i = 0; i < values.length; i++) {
			Object value = null;
			if (reader.hasNextColumn())
				value = readValue(reader, types.get(i));
			values[i] = value;
		}
	}

	/**
	 * Walks columnIndexes in statement order: with [1, 2, 0], values[1] binds placeholder 1,
	 * values[2] placeholder 2 and values[0] placeholder 3.
	 */
	private static void bindValues(PreparedStatement stmt, Object[] values, ArrayList<Integer> columnIndexes) throws SQLException {
		int jdbcIndex = 1;
		for (int i : columnIndexes) {
			stmt.setObject(jdbcIndex++, values[i]);
		}
	}

	/**
	 * readHeader stores only these six types, so the AssertionError is reached only if that list
	 * and this switch differ.
	 */
	private static Object readValue(CsvReader reader, int type) throws IOException {
		switch (type) {
			case Types.CHAR:
				return reader.readString();
			case Types.INTEGER:
				return reader.readInteger();
			case Types.DECIMAL:
				return reader.readDecimal();
			case Types.DATE:
				return reader.readDate();
			case Types.TIME:
				return reader.readTime();
			case Types.BIT:
				return reader.readBoolean();
		}
		throw new AssertionError();
	}
}
