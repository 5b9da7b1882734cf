/*
 * Applies a DBA-only change to an existing table definition from a pre-parsed token stream. The
 * first token names the table, and a name with nothing after it truncates the table instead.
 * Otherwise each later element is a token list for one action, dispatched on its leading code (1,
 * 3 or 32) and applied to a TableDef built from the stored definition. TableCreator handles column
 * and foreign-key parsing. Only after every action succeeds are finish() and session.alterTable
 * called.
 */
package app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AlterTableCommand {

	public static void alter(DatabaseSession session, Iterator definitions)
	throws IOException {
		// The user check runs before any token is consumed, so a non-DBA caller fails without the
		// stream being read.
		if (!session.getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		SqlToken theToken;
		theToken = (SqlToken)definitions.next();
		// The table name must be a code-59 token; any other token fails with AssertionError rather
		// than StatementException.
		if (theToken.getCode() != 59) throw new AssertionError();
		String tableName = (String)theToken.get();
		// A bare table name empties the table and skips the creator checks below.
		if (!definitions.hasNext()) {
			session.truncateTable(tableName);
			return;
		}
		TableDef tableDef = new TableDef(session.findDefinition(tableName));
		// Tables whose creator is TMP raise TableExistsException and those created by SYS raise
		// AccessDeniedException; both checks run before any action.
		if (tableDef.getCreator().equals("TMP")) {
			throw new TableExistsException(tableDef.getName());
		} else if (tableDef.getCreator().equals("SYS")) {
			throw new AccessDeniedException();
		}
		while (definitions.hasNext()) {
			Iterator definition = ((ArrayList)definitions.next()).iterator();
			switch (((SqlToken)definition.next()).getCode()) {
			case 1:
				theToken = (SqlToken)definition.next();
				switch (theToken.getCode()) {
				case 59:
					// parseColumn receives true here and false under code 3, and the same
					// name-token shape is required in both places.
					TableCreator.parseColumn(tableDef, (String)theToken.get(), definition, true);
					break;
				case 44:
					tableDef.setPrimaryKey((ArrayList)definition.next());
					break;
				case 35:
					TableCreator.parseForeignKey(session, tableDef, definition);
					break;
				// A code-62 token carries an Integer, which is passed with the name string from
				// the following token to parseColumnDef.
				case 62:
					TableCreator.parseColumnDef(
							tableDef,
							(Integer)theToken.get(),
							(String)((SqlToken)definition.next()).get(),
							definition,
							true);
					break;
				case 95:
					tableDef.addUniqueKey((ArrayList)definition.next());
					break;
				default: throw new AssertionError();
				}
				break;
			case 3:
				theToken = (SqlToken)definition.next();
				if (theToken.getCode() != 59) throw new AssertionError();
				TableCreator.parseColumn(tableDef, (String)theToken.get(), definition, false);
				break;
			case 32:
				theToken = (SqlToken)definition.next();
				switch (theToken.getCode()) {
				case 59:
					tableDef.dropColumn((String)theToken.get());
					break;
				case 44:
				// Codes 44 and 95, which add keys under code 1, both go through the same dropKeys
				// call here.
				case 95:
					tableDef.dropKeys((ArrayList)definition.next());
					break;
				case 35:
					addReference(session, tableDef, definition);
					break;
				default: throw new AssertionError();
				}
				break;
			default: throw new AssertionError();
			}
			// Each action must use up its whole list, so trailing tokens fail the statement
			// instead of being ignored.
			if (definition.hasNext()) throw new AssertionError();
		}
		// finish() runs once, after every action has been applied and before the definition is
		// handed to the session.
		tableDef.finish();
		session.alterTable(tableDef);
	}

	/**
	 * Reads exactly four tokens: a code-50 marker, the column list, a code-73 marker and the
	 * referenced table name (taken through toString). It then registers a kind-'R' foreign key
	 * using the referenced table's creator and alias.
	 */
	private static void addReference(
			DatabaseSession session, TableDef tableDef, Iterator definition) {
		if (((SqlToken)definition.next()).getCode() != 50) throw new AssertionError();
		ArrayList indexColumns = (ArrayList)definition.next();
		if (((SqlToken)definition.next()).getCode() != 73) {
			throw new AssertionError();
		}
		TableDef referencedTable = session.findDefinition(definition.next().toString());
		if (definition.hasNext()) throw new AssertionError();
		tableDef.addForeignKey(
				indexColumns, referencedTable.getCreator(), referencedTable.getAlias(), 'R');
	}

}
