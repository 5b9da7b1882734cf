/*
 * Backs up the connected database to <name>.bd4 in the chosen folder, then each company database
 * listed in BDDATOS, opened with the session credentials at the same URL prefix; cancel stops the
 * copy in progress.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import db.jdbc.ConnectionFactory;

class CompanyBackup extends DbTaskDialog
{
	private File dir;

	private DatabaseBackup backup;
	
	private volatile String dbName;

	final FullBackupWindow owner;

	
	CompanyBackup(FullBackupWindow owner, File outDir)
	{
		super(owner);
		this.owner = owner;
		this.dir = outDir;
	}

	
	@Override
	public void execute() throws SQLException
	{
		try
		{
			readDatabaseName();
			File backupFile = new File(dir, dbName + ".bd4");
			backup = new DatabaseBackup(getConnection(), backupFile, false);
			backup.backup();
	
			Statement stat = getConnection().createStatement();
			ResultSet rset =
				stat.executeQuery("SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
			// isRunning is checked before each row, so a cancelled dialog stops before the next
			// company.
			while (isRunning() && rset.next())
			{
				// With database name GEST, ANYO 10 and EMPRESA 3 the company database is GEST_10_3
				// and its copy GEST_10_3.bd4.
				String empresaName = dbName + "_" + rset.getInt("ANYO") + "_"
					+ rset.getInt("EMPRESA");
	
				File bakEmpresa = new File(dir, empresaName + ".bd4");
	
				Connection sqle = openCompany(empresaName);
				try
				{
					backup = new DatabaseBackup(sqle, bakEmpresa, false);
					backup.backup();
				}
				finally
				{
					sqle.close();
				}
			}
		}
		catch (IOException e)
		{
			// Only the message survives when the IOException is turned into an SQLException.
			throw new SQLException(e.getMessage());
		}
	}


	void readDatabaseName() throws SQLException
	{
		// --- Separar el nombre de bd del camino ---
		String path = getConnection().getMetaData().getURL();
		dbName = path.substring(path.lastIndexOf('/')+1);
	}


	private Connection openCompany(String dbName) throws SQLException
	{
		String path = getConnection().getMetaData().getURL();
		// Keeps everything up to and including the last '/' and replaces the final segment with
		// the company database name.
		path = path.substring(0, path.lastIndexOf('/')+1) + dbName;

		ConnectionSettings metaconfig =	owner.getSession().getCredentials();
		Connection conn = ConnectionFactory.connect(path, metaconfig.getUser(),
			metaconfig.getPassword());

		conn.setAutoCommit(false);
		return conn;
	}
	
	
	@Override
	public void cancel()
	{
		super.cancel();
		// backup refers to the copy started last, so cancel reaches whichever one is running.
		if (backup != null)
			backup.cancel();
	}
}
