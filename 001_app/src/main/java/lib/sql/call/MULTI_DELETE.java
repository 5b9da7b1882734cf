package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Borrado de múltiples filas
 * Parámetros:
 * 		1º: nombre de tabla (con posible prefijo de esquema y ruta)
 * 		2º: nombre de columna (o serie de columnas coma-separadas)
 * 		3º: lista de filas a borrar (array de valores en caso de una sola columna o array de objetos XArray en otro caso)
 */
public class MULTI_DELETE extends SQLProcedure {
	
	private PreparedStatement statement;
	private StringBuilder sql;
	
	
	public MULTI_DELETE () {
		sql=new StringBuilder();
	}
	
	
	@Override
	public void run (XArray arguments) throws SQLException {
		// Exactly three arguments are taken; a fourth raises SQLException.
		Iterator args=arguments.iterator();
		String table=(String) args.next();
		String[] columns=getCommaSeparatedWords((String) args.next());
		XArray rows=(XArray) args.next();
		if (args.hasNext()) throw new SQLException();
		// The statement is rebuilt on every call; closing first also releases one left open when
		// an earlier call threw mid-loop.
		close();
		sql.setLength(0);
		sql.append("DELETE FROM ");
		sql.append(table);
		sql.append(" WHERE ");
		sql.append(columns[0]); sql.append("=?");
		for (int i=1; i<columns.length; i++) {
			sql.append(" AND ");
			sql.append(columns[i]); sql.append("=?");
		}
		statement=prepareStatement(sql.toString());
		
		for (Object row : rows) {
			// A row is either an XArray with one value per column, in column order, or a bare
			// value when there is a single column.
			if (row instanceof XArray) {
				XArray data=(XArray) row;
				if (data.size() != columns.length) throw new SQLException();
				int i=1;
				args=data.iterator();
				while (args.hasNext()) statement.setObject(i++, args.next());
			} else {
				if (columns.length != 1) throw new SQLException();
				statement.setObject(1, row);
			}
			// Rows that match nothing are not an error.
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
