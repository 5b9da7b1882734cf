/*
 * Lets the connected user change their own password, name and group, repeating the change in every
 * year/company database listed for them. DBA is changed only on the current connection. Other
 * users connect afresh to the main database and gather the year/company database names from
 * ACCESOS there. Each of those databases is then changed in turn, with failures collected into one
 * exception thrown at the end.
 */
package apl.cont.call;

import db.jdbc.SQLWorkerProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class USER_ALTER extends SQLWorkerProcedure
{
	public void run(XArray pars) throws SQLException
	{
		Iterator<Object> iter = pars.iterator();
		String password = (String)iter.next();
		String nombre   = (String)iter.next();
		String grupo    = (String)iter.next();
		// Exactly three parameters are accepted.
		if (iter.hasNext()) throw new SQLException();
		String usuario = getConnection().getMetaData().getUserName();
		if (usuario.equalsIgnoreCase("DBA"))
			alterUserCredentials(getConnection(), usuario, password, nombre, grupo);
		else
		{
			String database = isRunning();
			
			ArrayList<String> conns = new ArrayList<>();
			StringBuilder errors = new StringBuilder();
			
			// first try to connect primary database and pick connect strings
			String name = database;
			message("Conectando con " + name + "...");
			// A new connection is opened as the current login with the given password.
			Connection conni = getConnection(name, usuario, password);
			try
			{
				alterUserCredentials(conni, usuario, password, nombre, grupo);
				
				PreparedStatement selectYearEmp = conni.prepareStatement(
					"SELECT ANYO,EMPRESA FROM ACCESOS"
					+	" ORDER BY USUARIO INDEX USUARIO=?");
				selectYearEmp.setObject(1, usuario);
				ResultSet rs = selectYearEmp.executeQuery();
				while (rs.next())
					conns.add(database
						+ "_" + rs.getObject("ANYO")
						+ "_" + rs.getObject("EMPRESA"));
				selectYearEmp.close();
			}
			finally { if (conni != null) { conni.close(); conni = null; } }
			
			for (String temp : conns)
			{
				// A failure here only records the database name, so the remaining databases are
				// still tried.
				try
				{
					name = temp;
					message("Conectando con " + name + "...");
					conni = getConnection(name, usuario, password);
					alterUserCredentials(conni, usuario, password, nombre, grupo);
				}
				catch (SQLException se)
				{
					if (errors.length() > 0) errors.append(", ");
					errors.append(name);
				}
				finally { if (conni != null) { conni.close(); conni = null; } }
			}
			
			if (errors.length() > 0) throw new SQLException(
				"No se ha podido modificar los datos del usuario en las siguientes bases de datos: " + errors);
		}
	}

	private void alterUserCredentials(Connection conni, String usuario, String password, String nombre, String grupo) throws SQLException
	{
		PreparedStatement stmt = conni.prepareStatement(
			"ALTER USER " + usuario + ",? SET PASSWORD=?,NAME=?");
		try
		{
			stmt.setObject(1, password);
			stmt.setObject(2, nombre);
			stmt.setObject(3, grupo);
			stmt.executeUpdate();
		}
		finally
			{ stmt.close(); }
	}

	private String isRunning() throws SQLException
	{
		String url = getConnection().getMetaData().getURL();
		url = url.substring(url.lastIndexOf('/') + 1);
		// Returns the last path segment of the current URL cut at its first underscore, so a
		// year/company database such as CONT_24_3 gives CONT. A segment with no underscore, or one
		// starting with it, is kept whole.
		int u = url.indexOf('_');
		if (u > 0) url = url.substring(0, u);
		return url;
	}
}
