package lib.sql.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Consulta genérica según condiciones. 
 * Parámetros: 
 * 		1º nombre de la clase para la fila SQL resultante 
 * 		2º Sentencia sql a preparar con sus parámetros
 * 		a partir del 3º: argumentos correspondientes a los parámetros de la consulta
 */
public class QUERY extends SQLResultSetProcedure {
	
	private String rowType, sql;
	private PreparedStatement statement;
	private boolean hasRow;
	private SQLRow row;
	
	
	@Override
	public void run (XArray arguments) throws SQLException {
		Iterator args=arguments.iterator();
		String rowType=(String) args.next();
		String sql=(String) args.next();
		// The statement and row object are reused while the row type and SQL text are unchanged.
		if (!rowType.equals(this.rowType) || !sql.equals(this.sql)) {
			close();
			setReturnRowType(rowType);
			statement=prepareStatement(sql);
			row=newReturnRow();
			this.rowType=rowType;
			this.sql=sql;
		}
		int index=1;
		while (args.hasNext()) statement.setObject(index++, args.next());
		ResultSet res=statement.executeQuery();
		// Only the first result row is read; columns are copied by position, so the SELECT order
		// must match the row type.
		hasRow=res.next();
		if (hasRow) {
			int columnCount=getReturnRowType().getColumnCount();
			for (int i=1; i<=columnCount; i++) {
				row.set(i, res.getObject(i));
			}			
		}
	}
	
	
	@Override
	public SQLRow next () {
		// Returns that row once, then null. The same row instance is refilled by every run.
		boolean result=hasRow;
		hasRow=false;
		return (result ?row : null);
	}
	
	
	@Override
	public void close () throws SQLException {
		close(statement);
		statement=null;
		row=null;
		sql=null;
		rowType=null;
	}
	
	
}
