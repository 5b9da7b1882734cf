/*
 * Sets a remark on a table or a column in the SYS.TABLES or SYS.COLUMNS catalog and mirrors it
 * into the in-memory TableDef. comment() reads an object name and a remark, then splits the name
 * on dots to find the table and an optional column. It then calls one of two setters. Each setter
 * checks that the session user created the table, looks up the catalog row by creator, alias and,
 * for columns, the column name, and replaces its REMARKS value.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;

import lib.util.TextUtil;

public class CommentCommand {

	public static void comment(DatabaseSession session, Iterator tokens)
	throws IOException {
		if (!session.getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		SqlToken theToken;

		theToken = (SqlToken)tokens.next();
		// The object name must be a code-59 token; the next token's value becomes the remark
		// through its display string.
		if (theToken.getCode() != 59) throw new StatementException();

		String objectName = theToken.toString();
		theToken = (SqlToken)tokens.next();
		String remarks = TextUtil.toDisplayString(theToken.get());

		// Exactly two tokens are accepted; any extra token is a StatementException.
		if (tokens.hasNext()) throw new StatementException();

		TableDef tableDef;
		String columnName = null;
		// Worked cases: "T" is a table. "S.T" is tried as a table first and, on NoTableException,
		// read as table "S" with column "T". "S.T.C" is table "S.T" with column "C".
		int firstDotPos = objectName.indexOf('.');
		if (firstDotPos == -1) {
			tableDef = session.findDefinition(objectName);
		} else {
			int secondDotPos = objectName.indexOf('.', firstDotPos + 1);
			if (secondDotPos == -1) {
				try {
					tableDef = session.findDefinition(objectName);
				} catch (NoTableException e) {
					String schemaName = objectName.substring(0, firstDotPos);
					tableDef = session.findDefinition(schemaName);
					columnName = objectName.substring(firstDotPos + 1);
				}
			} else {
				String tableName = objectName.substring(0, secondDotPos);
				tableDef = session.findDefinition(tableName);
				columnName = objectName.substring(secondDotPos + 1);
			}
		}
		if (columnName == null) {
			setTableComment(session, tableDef, remarks);
		} else {
			setColumnComment(session, tableDef, columnName, remarks);
		}
	}

	private static void setTableComment(
			DatabaseSession session, TableDef tableDef, String remarks)
	throws IOException {
		TableWriter table = session.openTable("SYS.TABLES");
		String dbUser = session.getUserName();
		// Together with the DBA check in comment(), this means the DBA user must also be the
		// table's creator.
		if (!dbUser.equals(tableDef.getCreator())) {
			throw new AccessDeniedException();
		}
		// SYS.TABLES keys are filled as creator then alias.
		KeyRecord key = new KeyRecord(table.getSchema().getPrimaryIndex().getColumns());
		key.setValue(0, tableDef.getCreator());
		key.setValue(1, tableDef.getAlias());
		Record tableRow = table.getRowByKey(key);
		if (tableRow == null) throw new KeyNotFoundException();
		Record newTableRow = new Record(tableRow);
		int fieldIdx = table.getSchema().columnIndexOf("REMARKS");
		newTableRow.assignValue(fieldIdx, remarks);
		// The catalog row is written before the cached TableDef, so if the update throws, the
		// in-memory comment keeps its old value.
		table.update(tableRow, newTableRow);

		tableDef.setComment(remarks);
	}

	private static void setColumnComment(
			DatabaseSession session,
			TableDef tableDef, String columnName, String remarks)
	throws IOException {
		TableWriter table = session.openTable("SYS.COLUMNS");
		String dbUser = session.getUserName();
		if (!dbUser.equals(tableDef.getCreator())) {
			throw new AccessDeniedException();
		}
		// The SYS.COLUMNS key adds the column name as a third part after creator and alias.
		KeyRecord key = new KeyRecord(table.getSchema().getPrimaryIndex().getColumns());
		key.setValue(0, tableDef.getCreator());
		key.setValue(1, tableDef.getAlias());
		key.setValue(2, columnName);
		Record columnRow = table.getRowByKey(key);
		if (columnRow == null) throw new KeyNotFoundException();
		Record newColumnRow = new Record(columnRow);
		int fieldIdx = table.getSchema().columnIndexOf("REMARKS");
		newColumnRow.assignValue(fieldIdx, remarks);
		table.update(columnRow, newColumnRow);

		// The cached column is looked up with the same name string used for the catalog key.
		tableDef.getColumn(columnName).setComment(remarks);
	}

}
