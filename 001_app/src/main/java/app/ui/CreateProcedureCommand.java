/*
 * Registers a new stored procedure for the DBA user by inserting a SYS.PROCEDURES row holding the
 * given name and the class-file bytes carried by a parameter token.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

public class CreateProcedureCommand {

	public static void createProcedure(DatabaseSession session, Iterator tokens)
	throws IOException {
		if (!session.getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}

		SqlToken theToken = (SqlToken)tokens.next();
		if (theToken.getCode() != 59) throw new StatementException();
		String procedureName = theToken.toString();

		theToken = (SqlToken)tokens.next();
		// The class bytes come from a parameter token's value, cast to byte[].
		if (theToken.getCode() != SqlToken.PARAMETER_TOKEN) throw new StatementException();
		byte[] classFileBytes = (byte[])theToken.get();

		TableWriter procedures = session.openTable("SYS.PROCEDURES");
		TableDef procedureTable = procedures.getSchema();

		// Only NAME and CLASSFILE are assigned; every other column keeps what a new Record holds.
		Record newProcedure = new Record(procedureTable);
		int fieldIdx = procedureTable.columnIndexOf("NAME");
		newProcedure.assignValue(fieldIdx, procedureName);
		fieldIdx = procedureTable.columnIndexOf("CLASSFILE");
		newProcedure.assignValue(fieldIdx, classFileBytes);
		procedures.insert(newProcedure);
	}

}
