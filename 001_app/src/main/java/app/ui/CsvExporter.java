/*
 * Runs one SQL query given on the command line and saves the result through a CsvWriter: first a
 * row of column type names, then a row of column names, then one row per result row. The argument
 * array is read by position: 0 to 2 open the connection, 3 is the output file, 4 is the query, and
 * 5 to 8 optionally set the field separator, text quote, decimal separator and date pattern. The
 * two header rows have the layout that CsvImporter and CsvRowDeleter read back.
 */
package app.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import db.jdbc.ConnectionFactory;

public class CsvExporter {

	public static void main(String[] args) throws IOException, SQLException {
		
		// With no arguments the usage text is printed and the program exits before any file or
		// connection is opened.
		if (args.length == 0) {
			System.out.println("PARAMETROS:  URL login password archivo.csv consulta_sql [separador separadorTexto comaDecimal formatoFecha]\nPor defecto:  ; \" , dd/MM/yyyy");
			System.exit(0);
		}
		
		CsvWriter writer = createWriter(args);
		Connection conn = connect(args[0], args[1], args[2]);
		
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(args[4]);
		
		ResultSetMetaData rsmeta = rs.getMetaData();
		int colCount = rsmeta.getColumnCount();
		
		for (int i = 1; i <= colCount; i++) {
			String typeName = rsmeta.getColumnTypeName(i);
			// Names such as VARCHAR are folded to CHAR, the one text type name the importers
			// accept; other type names are written as the driver reports them.
			if (typeName.toUpperCase().contains("CHAR"))
				typeName = "CHAR";
			writer.writeString(typeName);
		}
		writer.endRow();
		for (int i = 1; i <= colCount; i++) {
			String fieldName = rsmeta.getColumnName(i);
			writer.writeString(fieldName);
		}
		writer.endRow();
		
		int rowCount = 1;
		while (rs.next()) {
			System.out.println("Guardando fila: " + rowCount++);
			for (int i = 1; i <= colCount; i++) {
				// getObject hands over the driver's Java object, so formatting it with the chosen
				// decimal separator and date pattern is left to CsvWriter.write.
				writer.write(rs.getObject(i));
			}
			writer.endRow();
		}
		
		stmt.close();
		conn.close();
		writer.close();
	}

	private static CsvWriter createWriter(String[] args) throws FileNotFoundException, UnsupportedEncodingException {
		
		// Index 3 is the file and index 4 the SQL that main reads itself, so the optional settings
		// start at index 5; each helper returns its default once the array is shorter.
		int i = 3;
		String filename = args[i++];
		i++;  // skip reading SQL
		String fieldSep = optionalString(args, i++, ";");
		char stringSep = optionalChar(args, i++, '"');
		char decimalSep = optionalChar(args, i++, ',');
		String dateFormat = optionalString(args, i++, "dd/MM/yyyy");
		
		return(new CsvWriter(filename, fieldSep, stringSep, decimalSep, dateFormat));
	}

	/**
	 * Only the first character is used; the length check runs only when assertions are enabled.
	 */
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
		return ConnectionFactory.connect("jdbc:bd4://" + url, login, password);
	}
}
