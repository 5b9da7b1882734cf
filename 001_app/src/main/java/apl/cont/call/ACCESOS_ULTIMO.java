/*
 * Reads, for the connection's user name and a given company, the access row with the highest year
 * and returns it with the company's name as at most one row. A caller runs it with the company
 * code, then calls next until it gets null; the row comes back only once per run. The prepared
 * statement is kept across runs until close.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Consultar el último acceso del usuario a una empresa.
 */
public class ACCESOS_ULTIMO extends SQLResultSetProcedure {

	private PreparedStatement pstmt;
	private boolean hasRow;
	
	// Record.
	
	private final SQLRow row = newReturnRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	
	static {
		rowType.add("ANYO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
	}
	
	// Execution.
	
	@Override
	public void run(XArray args) throws SQLException {
		// Initialize.
		assert args.size() == 1;
		Integer company = (Integer)args.get(0);

		// Prepare query.
		if (pstmt == null) {
			pstmt = prepareStatement(
			  "SELECT ANYO,E.NOMBRE " +
			  "FROM ACCESOS,EMPRESAS E " +
			  "WHERE EMPRESA=E.CODIGO " +
			  "ORDER BY USUARIO,EMPRESA,ANYO DESC " +
			  "INDEX USUARIO=?,EMPRESA=?"
			);
			// Only the first row, the latest year for this user and company, is read, so one row
			// per fetch is enough.
			pstmt.setFetchSize(1);
		}
		
		// Execute.
		pstmt.setObject(1, getConnection().getMetaData().getUserName());
		pstmt.setObject(2, company);
		ResultSet rs = pstmt.executeQuery();
		
		// Initialize.
		hasRow = rs.next();
		if (hasRow) {
			row.set("ANYO", rs);
			row.set("NOMBRE", rs, "E.NOMBRE");
		}
	}
	
	@Override
	public SQLRow next() {
		boolean ret = hasRow;
		hasRow = false;
		return ret ? row : null;
	}

	@Override
	public void close() throws SQLException {
		close(pstmt);
		pstmt = null;
	}
	
}
