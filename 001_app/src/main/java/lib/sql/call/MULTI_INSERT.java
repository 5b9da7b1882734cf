package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Inserción de múltiples filas
 * Parámetros:
 * 		1º: nombre de tabla (con posible prefijo de esquema y ruta)
 * 		2º: serie de columnas de inserción coma-separadas
 * 		3º: lista de filas a insertar (array de valores en caso de una sola columna o array de objetos XArray en otro caso)
 */
public class MULTI_INSERT extends SQLProcedure {
	
	private PreparedStatement statement;
	private StringBuilder sql;
	
	
	public MULTI_INSERT () {
		sql=new StringBuilder();
	}
	
	
	@Override
	public void run (XArray arguments) throws SQLException {
		Iterator args=arguments.iterator();
		String table=(String) args.next();
		String[] columns=getCommaSeparatedWords((String) args.next());
		XArray rows=(XArray) args.next();
		// Extra arguments are rejected only when assertions are enabled.
		assert (!args.hasNext());
		// Closing first releases a statement left open if an earlier run threw before its final
		// close.
		close();
		sql.setLength(0);
		sql.append("INSERT INTO " + table + " (" + columns[0]);
		for (int i=1; i<columns.length; i++)
			sql.append("," + columns[i]);
		sql.append(") VALUES (?");
		for (int i=1; i<columns.length; i++)
			sql.append(",?");
		sql.append(')');
		statement=prepareStatement(sql.toString());
		
		for (Object row : rows) {
			// An XArray row must have exactly one cell per column, bound in column order; a bare
			// value is allowed only with a single column.
			if (row instanceof XArray) {
				XArray data=(XArray) row;
				if (data.size() != columns.length) throw new SQLException();
				int i=1;
				for ( Object cell : data ) statement.setObject(i++, cell);
			} else {
				if (columns.length != 1) throw new SQLException();
				statement.setObject(1, row);
			}
			// Each row is a separate INSERT; nothing here undoes rows already inserted when a
			// later one fails.
			statement.executeUpdate();
		}
		close();
	}
	
	
	@Override
	public void close () throws SQLException {
		close(statement);
		statement=null;
	}
	
	
}
