/*
 * Replaces the class file of an existing stored procedure for the DBA user: it finds the
 * SYS.PROCEDURES row by name, writes the new bytes into CLASSFILE, and then has the session remove
 * its entry for that procedure name.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

public class ProcedureClassCommand {

	public static void execute(DatabaseSession session, Iterator tokens)
	throws IOException {
		if (!session.getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}

		TableWriter table = session.openTable("SYS.PROCEDURES");
		TableDef tableDef = table.getSchema();

		SqlToken theToken = (SqlToken)tokens.next();
		if (theToken.getCode() != 59) throw new StatementException();
		String procedureName = theToken.toString();

		theToken = (SqlToken)tokens.next();
		if (theToken.getCode() != SqlToken.PARAMETER_TOKEN) throw new StatementException();
		byte[] classFileBytes = (byte[])theToken.get();

		KeyRecord key = new KeyRecord(tableDef.getPrimaryIndex().getColumns());
		key.setValue(0, procedureName);
		Record procedureRow = table.getRowByKey(key);
		// An unknown procedure name fails with DbException before anything is written.
		if (procedureRow == null) {
			throw new DbException("No existe el procedimiento " + procedureName);
		}
		Record newProcedureRow = new Record(procedureRow);
		int fieldIdx = tableDef.columnIndexOf("CLASSFILE");
		newProcedureRow.assignValue(fieldIdx, classFileBytes);
		table.update(procedureRow, newProcedureRow);

		// The session entry is removed only after the row update returns, so a failed update
		// leaves it in place.
		session.removeProcedure(procedureName);
	}

}
