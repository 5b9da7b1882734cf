/*
 * Deletes from the table named after the CSV file each row whose columns all equal a CSV data row,
 * in one transaction that starts by taking an exclusive table lock. It reads the same two header
 * rows as CsvImporter, and every column is placed in the WHERE clause of one DELETE prepared up
 * front. Each data row is bound in file order and run; a row that deletes nothing or raises
 * SQLException is reported on the console and the loop goes on. The deletes are committed once
 * after the last row.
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
import db.jdbc.ConnectionFactory;

public class CsvRowDeleter {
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
		// Same naming rule as the importer, so a file exported as "data/clientes.csv" targets
		// CLIENTES.
		String table = CsvImporter.tableName(args[3]);
		
		lockTable(conn, table);
		
		ArrayList<Integer> types = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		
		readHeader(reader, types, columns);
		
		PreparedStatement deleteStmt = prepareDelete(conn, table, columns);
		
		int count = 1;
		Object[] values = new Object[columns.size()];
		
		while (reader.hasMore()) {
			// print rather than println, so the outcome message that may follow ends up on the
			// same console line.
			System.out.print("Borrando fila: " + count++);
			readRow(reader, types, values);
			bindValues(deleteStmt, values);
			// Catching SQLException per row keeps one failing row from stopping the run; the
			// deletes that did succeed still wait for the final commit.
			try {
				if (deleteStmt.executeUpdate() == 0)
					System.out.print("  >>  no se ha borrado");
			}
			catch (SQLException e) {
				System.out.print("  >>  no se ha borrado:\n" + e);
			}
			// Ends the console line for this row whatever the outcome was.
			System.out.println();
			reader.nextRow();
		}

		conn.commit();  // make successful updates perennial in the database
		conn.close();
	}

	private static CsvReader createReader(String[] args) throws EOFException, FileNotFoundException, UnsupportedEncodingException {
		
		int i = 3;
		String filename = args[i++];
		boolean noHeader = false;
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
		// With autocommit off, the deletes take effect only at the commit at the end of main.
		conn.setAutoCommit(false);
		return conn;
	}

	private static void lockTable(Connection conn, String table) throws SQLException {
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
		stmt.close();
	}

	/**
	 * Reads the type row and the name row, calling nextRow after each so the reader stands on the
	 * first data row; an unknown type name or rows of different length raise IOException.
	 */
	private static void readHeader(CsvReader reader, ArrayList<Integer> types, ArrayList<String> columns) throws IOException {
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
			columns.add(fieldName);
		}
		reader.nextRow();
		if (columns.size() != types.size())
			throw new IOException("Número de columnas != tipos");
	}
	
	/**
	 * Needs at least one column, since the first is appended without " AND ". Example: columns
	 * [ID, NAME] give "DELETE FROM T WHERE ID=? AND NAME=?".
	 */
	private static PreparedStatement prepareDelete(Connection conn, String table, ArrayList<String> columns) throws SQLException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM " + table + " WHERE ");
	
		sb.append(columns.get(0) + "=?");
		for (int i = 1; i < columns.size(); i++) {
			sb.append(" AND " + columns.get(i) + "=?");
		}
		
		return conn.prepareStatement(sb.toString());
	}
	
	/**
	 * Columns missing at the end of a short row are left null.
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
	 * Placeholders follow CSV order, matching the order prepareDelete lists the columns in.
	 */
	private static void bindValues(PreparedStatement stmt, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			stmt.setObject(i + 1, values[i]);
		}
	}

	/**
	 * Only the six types that readHeader accepts can reach this switch.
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
