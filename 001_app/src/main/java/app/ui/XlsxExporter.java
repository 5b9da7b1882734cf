/*
 * Runs one SQL query and writes the result through a PrintContext to an .xlsx file, with the same
 * layout as CsvExporter: a row of type names, a row of column names, then one row per result row.
 * Only the five positional arguments are read, with no separator or date options. Nested finally
 * blocks close the statement, then the connection, then the PrintContext, so each close is tried
 * even if an earlier one throws.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import db.jdbc.ConnectionFactory;

public class XlsxExporter {

	public static void main(String[] args) throws IOException, SQLException {
		
		// Fewer than five arguments print the usage text and exit before any file or connection is
		// opened.
		if (args.length < 5) {
			System.out.println("PARAMETROS:  URL login password archivo.xlsx consulta_sql");
			System.exit(0);
		}
		
		// Created before connecting, so the final finally closes it even when the connection or
		// the query fails.
		PrintContext printCtx = new PrintContext(xlsxFile(args[3]));
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = connect(args[0], args[1], args[2]);
			
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(args[4]);
			
			ResultSetMetaData rsmeta = rs.getMetaData();
			int colCount = rsmeta.getColumnCount();
			
			for (int i = 1; i <= colCount; i++) {
				String typeName = rsmeta.getColumnTypeName(i);
				if (typeName.toUpperCase().contains("CHAR"))
					typeName = "CHAR";
				printCtx.writeString(typeName);
			}
			printCtx.endRow();
			for (int i = 1; i <= colCount; i++) {
				String fieldName = rsmeta.getColumnName(i);
				printCtx.writeString(fieldName);
			}
			printCtx.endRow();
			
			int rowCount = 1;
			while (rs.next()) {
				System.out.println("Guardando fila: " + rowCount++);
				for (int i = 1; i <= colCount; i++) {
					printCtx.write(rs.getObject(i));
				}
				printCtx.endRow();
			}
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} finally {
				try {
					if (conn != null)
						conn.close();
				} finally {
					printCtx.close();
				}
			}
		}
	}

	/**
	 * Keeps a name already ending in ".xlsx" in any case, otherwise swaps the part after the last
	 * '.' for it: "out.csv" becomes "out.xlsx" and "report" becomes "report.xlsx".
	 */
	private static File xlsxFile(String filename) {
		if (filename.toLowerCase().endsWith(".xlsx"))
			return new File(filename);
		int i = filename.lastIndexOf('.');
		if (i >= 0)
			filename = filename.substring(0, i);
		return new File(filename + ".xlsx");
	}

	private static Connection connect(String url, String login, String password) throws SQLException {
		return ConnectionFactory.connect("jdbc:bd4://" + url, login, password);
	}
}
