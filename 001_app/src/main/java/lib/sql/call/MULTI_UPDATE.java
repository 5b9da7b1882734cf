package lib.sql.call;

import db.jdbc.SQLProcedure;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Actualización de múltiples filas
 * Parámetros:
 * 		1º: nombre de tabla (con posible prefijo de esquema y ruta)
 * 		2º: cláusula SET
 * 		3º: serie de columnas de selección coma-separadas
 * 		4º: lista de filas a actualizar con arrays donde cada elemento es valor de SET o WHERE en orden
 */
public class MULTI_UPDATE extends SQLProcedure {
	
	private PreparedStatement statement;
	private StringBuilder sql;
	
	
	public MULTI_UPDATE () {
		sql=new StringBuilder();
	}
	
	
	@Override
	public void run (XArray arguments) throws SQLException {
		Iterator args=arguments.iterator();
		String table=(String) args.next();
		String setClause=(String) args.next();
		String[] columns=getCommaSeparatedWords((String) args.next());
		XArray rows=(XArray) args.next();
		assert (!args.hasNext());
		close();
		sql.setLength(0);
		// setClause is inserted verbatim; any ? it contains is numbered before the WHERE
		// parameters.
		sql.append("UPDATE "); sql.append(table); sql.append(" SET "); sql.append(setClause);
		for (int i=0; i<columns.length; i++) {
			sql.append(i==0 ?" WHERE ":" AND ");
			sql.append(columns[i]); sql.append("=?");
		}
		statement=prepareStatement(sql.toString());
		
		for (Object row : rows) {
			int i=1;
			// Each row must be an XArray whose cells bind in order: SET parameters first, then one
			// value per selection column.
			for ( Object cell : (XArray) row) {
				statement.setObject(i++, cell);
			}
			// A row that matches nothing aborts with SQLException; rows already updated are not
			// undone here.
			if (statement.executeUpdate()==0) throw new SQLException();
		}
		close();
	}
	
	
	@Override
	public void close () throws SQLException {
		close(statement);
		statement=null;
	}
	
	
}
