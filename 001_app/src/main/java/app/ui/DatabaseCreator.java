/*
 * Builds a new, empty database directory. It creates the folder, a PAGES.dat page file, every
 * system catalog table, a single DBA user row, a version file and, optionally, a wal subdirectory.
 * main runs it from the command line with one argument. createDatabaseFrom runs it from a DBA
 * session, placing the new database beside the current one and creating wal only if the current
 * database has one. Each catalog table's key counts are checked against SystemTable.COUNTS, and
 * the page file is flushed once all tables exist.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import lib.util.PlatformUtil;

public class DatabaseCreator {

	public static void main(String[] args) {
		try {
			// Exactly one argument, the new database name, is accepted; any other count prints
			// usage and exits.
			if (args.length != 1) {
				System.out.println("PARAMETROS: nombre_BD_nueva");
				System.exit(0);
			}
			createDatabase(args[0], false);
		} catch (IOException ex) {
			PlatformUtil.reportError(ex);
			PlatformUtil.exitWithCode(0);
		}
	}

	public static void createDatabaseFrom(final DatabaseSession session, Iterator tokens)
	throws IOException {
		if (!session.getUserName().equals("DBA")) {
			throw new AccessDeniedException();
		}
		SqlToken theToken;

		theToken = (SqlToken)tokens.next();
		if (theToken.getCode() != 59) throw new StatementException();

		String oldName = session.getDatabaseName();
		String newName = theToken.toString();
		String basePath = DbPaths.databaseNameFrom(oldName);
		// The new name is appended to the base path derived from the current database's name.
		createDatabase(basePath + newName, new File(DbPaths.resolveDatabaseDir(oldName), "wal").isDirectory());
	}

	public static void createDatabase(String dbName, boolean createWal)
	throws IOException {
		// The name is upper-cased before any path is built, so "mydb" and "MYDB" lead to the same
		// directory.
		dbName = dbName.toUpperCase();
		// An empty base directory makes the name relative to the process working directory.
		File dbDir = DbPaths.getBaseDirectory().length() == 0
				? new File(dbName)
				: new File(DbPaths.getBaseDirectory(), dbName);
		// An existing directory is used only if it is empty; a non-empty one, or one whose listing
		// returns null, is reported as an existing database.
		if (dbDir.exists()) {
			File[] files = dbDir.listFiles();
			if (files == null || files.length > 0) {
				throw new DbException("Ya existe la Base de Datos '" + dbName + "'.");
			}
		} else if (!dbDir.mkdir()) {
			throw new DbException(
					"No se ha podido crear la Base de Datos '" + dbName + "'.");
		}

		String dbPath = DbPaths.resolveDatabaseDir(dbName);
		System.out.println(dbPath);

		// A single NodeQueue is shared by every createSystemTable call.
		NodeQueue initNodes = new NodeQueue(16);

		PageFile pageFile = new PageFile(
				new File(dbPath, "PAGES.dat"), 4096);

		createSystemTable(pageFile, initNodes, SystemTable.TABLES);
		createSystemTable(pageFile, initNodes, SystemTable.COLUMNS);
		createSystemTable(pageFile, initNodes, SystemTable.INDEXES);
		createSystemTable(pageFile, initNodes, SystemTable.VIEWS);
		createSystemTable(pageFile, initNodes, SystemTable.PRIVILEGES);
		createSystemTable(pageFile, initNodes, SystemTable.ROUTINES);
		// USERS is the only table given a row here: one record with LOGIN set to DBA, inserted,
		// closed and flushed before the remaining tables are created.
		Table table = createSystemTable(pageFile, initNodes, SystemTable.USERS);
		TableDef tableDef = table.getSchema();
		TableWriter users = table.openWriter();
		Record user = new Record(tableDef);
		int fieldIdx = tableDef.columnIndexOf("LOGIN");
		user.assignValue(fieldIdx, "DBA");
		users.insert(user);
		users.close();
		table.flush();
		createSystemTable(pageFile, initNodes, SystemTable.PROCEDURES);
		createSystemTable(pageFile, initNodes, SystemTable.PARAMETERS);
		createSystemTable(pageFile, initNodes, SystemTable.KEYS);
		createSystemTable(pageFile, initNodes, SystemTable.LOGS);
		// Las páginas y la cabecera quedan escritas antes de que se abra la base de datos.
		pageFile.flush();
		// The version file is written only after the page file flush.
		DatabaseVersion.writeVersion(dbPath);

		if (createWal) (new File(dbPath, "wal")).mkdir();
	}

	private static Table createSystemTable(
			PageFile pageFile, NodeQueue initNodes, TableDef catalogTable)
	throws IOException {
		// The Table constructor receives a fresh KeyStateMap. Its total count and each of the
		// table's per-key counts are then compared with SystemTable.COUNTS, and any mismatch
		// aborts with IOException before the table is flushed.
		KeyStateMap keyStateMap = new KeyStateMap();
		int keyCount = catalogTable.getKeyCount();
		Table table = new Table(pageFile, initNodes, catalogTable, keyStateMap);
		if (SystemTable.COUNTS.getCount(catalogTable) != keyStateMap.getCount(catalogTable)) {
			throw new IOException();
		}
		for (int i = 0; i < keyCount; i++) {
			if (SystemTable.COUNTS.getAt(catalogTable, i) != keyStateMap.getAt(catalogTable, i)) {
				throw new IOException();
			}
		}
		table.flush();
		return table;
	}

}
