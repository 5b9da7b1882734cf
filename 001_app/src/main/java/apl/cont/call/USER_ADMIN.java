/*
 * Maintains database logins and their access to per-year, per-company databases, whose names are
 * built from the current database name plus _year_company. run unpacks a function code and
 * dispatches to one of several actions: creating, changing or removing a user; granting or
 * revoking one year/company access; granting every listed database; or re-copying all users of one
 * database. Login changes are made on the current connection and then repeated on each
 * year/company database the ACCESOS table lists for the user. Lazily prepared statements are kept
 * in fields and released together by close.
 */
package apl.cont.call;

import db.jdbc.SQLWorkerProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

public class USER_ADMIN extends SQLWorkerProcedure
{
	/**
	 * Each statement is prepared on first use by the method that needs it, then reused; close
	 * releases them all.
	 */
	private PreparedStatement selectAccesses;
	private PreparedStatement insertAccess;
	private PreparedStatement updateAccess;
	private PreparedStatement selectUser;
	private PreparedStatement selectDatabases;
	private PreparedStatement insertUser;
	private PreparedStatement updateUser;
	private PreparedStatement deleteUser;
	private PreparedStatement selectRestore;

	public void run(XArray pars) throws SQLException
	{
		// For the ADMIN caller, dispatch runs between sudoBegin and sudoEnd, and the finally makes
		// sudoEnd run even when dispatch throws.
		boolean sudo = "ADMIN".equals(getUserName());
		try
		{
			if (sudo) sudoBegin();

			dispatch(pars);
		}
		finally
		{
			if (sudo) sudoEnd();
		}
	}

	private void dispatch(XArray pars) throws SQLException
	{
		Iterator<Object> iter = pars.iterator();
		// Parameter layouts: RESTORE year, company; GRANT user; CREATE or DROP user, year, company
		// for one access; CREATE, ALTER or DROP user, name, group, password, changePass flag,
		// menu, search flag, access flag for the login itself. The third value's type tells the
		// two CREATE/DROP forms apart.
		String func = (String)iter.next();
		if ("RESTORE".equals(func))
		{
			Integer anyo   = (Integer)iter.next();
			Integer emp    = (Integer)iter.next();
			assert ! iter.hasNext();
			restore(anyo, emp);
			return;
		}
		String usuario = (String)iter.next();
		if ("GRANT".equals(func))
		{
			assert ! iter.hasNext();
			grant(usuario);
			return;
		}
		Object p4 = iter.next();
		Integer   empresa, anyo;
		if (p4 instanceof Integer)
		{
			anyo = (Integer)p4;
			empresa = (Integer)iter.next();
			assert ! iter.hasNext();
			if ("CREATE".equals(func))
				addAccess(usuario, anyo, empresa);
			else if ("DROP".equals(func))
				removeAccess(usuario, anyo, empresa);
			else
				throw new SQLException();
		}
		else
		{
			String nombre = (String)p4;
			String grupo  = (String)iter.next();
			Object password    = iter.next();
			boolean changePass = (Boolean)iter.next();
			Integer menu       = (Integer)iter.next();
			Boolean eBusqueda  = (Boolean)iter.next();
			Boolean eAcceso    = (Boolean)iter.next();
			assert ! iter.hasNext();
			if ("CREATE".equals(func))
			{
				createUser(usuario, password, nombre, grupo);
				addUserRecord(usuario, menu, eBusqueda, eAcceso);
			}
			else if ("ALTER".equals(func))
			{
				// The DBA login is left untouched, but its USUARIOS record is still updated.
				if (! usuario.equals("DBA"))
					alterUser(usuario, password, changePass, nombre, grupo);
				updateUserRecord(usuario, menu, eBusqueda, eAcceso);
			}
			else if ("DROP".equals(func))
			{
				dropUser(usuario);
				deleteUserRecord(usuario);
			}
			else
				throw new SQLException(func);
		}
	}

	private void addAccess(String usuario, Integer anyo, Integer emp) throws SQLException
	{
		if (updateAccess == null)
			updateAccess = prepareStatement(
				"UPDATE ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?");
		int i = 1;
		updateAccess.setObject(i++, anyo);
		updateAccess.setObject(i++, emp);
		updateAccess.setObject(i++, usuario);
		// Zero updated rows means no ACCESOS row exists yet, so one is inserted; an existing row
		// is left as it is.
		if (updateAccess.executeUpdate() == 0)
		{
			if (insertAccess == null)
				insertAccess = prepareStatement(
					"INSERT INTO ACCESOS (ANYO,EMPRESA,USUARIO) VALUES (?,?,?)");
			i = 1;
			insertAccess.setObject(i++, anyo);
			insertAccess.setObject(i++, emp);
			insertAccess.setObject(i++, usuario);
			insertAccess.executeUpdate();
		}
		// also store the user's credentials in the year/company database
		if (! "DBA".equals(usuario))
		{
			// The login is copied with the name and group from SYS.USERS and the stored password,
			// with changePass true so the password is always written.
			ResultSet user = selectUserRow(usuario);
			saveUserInDatabase(usuario, getUserPassword(usuario), true,
				user.getString("NAME"), user.getString("USERGROUP"), anyo, emp);
		}
	}

	private void saveUserInDatabase(String usuario, Object password, boolean changePass, String nombre, String grupo, Integer anyo, Integer emp) throws SQLException
	{
		Connection conni = connectTo(anyo, emp);
		try
		{
			saveUser(conni, usuario, password, changePass, nombre, grupo);
		}
		finally
		{
			conni.close();
		}
	}

	private void saveUser(Connection conni, String usuario, Object password, boolean changePass, String nombre, String grupo) throws SQLException
	{
		// ALTER failing for any reason is taken as the login being absent there, so CREATE is
		// tried instead; if that also fails, its exception propagates.
		try
			{ alterUserOn(conni, usuario, password, changePass, nombre, grupo); }
		catch (SQLException e)
			{ createUserOn(conni, usuario, password, nombre, grupo); }
	}

	private void removeAccess(String usuario, Integer anyo, Integer emp) throws SQLException
	{
		PreparedStatement stmt = prepareStatement(
			"DELETE FROM ACCESOS WHERE ANYO=? AND EMPRESA=? AND USUARIO=?");
		try
		{
			int i = 1;
			stmt.setObject(i++, anyo);
			stmt.setObject(i++, emp);
			stmt.setObject(i++, usuario);
			// Removing an access that does not exist is an error.
			if (stmt.executeUpdate() == 0)
				throw new SQLException();
		}
		finally
		{
			stmt.close();
		}
		if (! "DBA".equals(usuario))
		{
			Connection rvdb = null;
			try
			{
				rvdb = connectTo(anyo, emp);
				dropUserOn(rvdb, usuario);
			}
			catch (SQLException e)
			{
				return;
			}
			finally
			{
				close(rvdb);
			}
		}
	}

	private void createUser(String usuario, Object password, String nombre, String grupo) throws SQLException
	{
		createUserOn(getConnection(), usuario, password, nombre, grupo);
	}

	private void alterUser(String usuario, Object password, boolean changePass, String nombre, String grupo) throws SQLException
	{
		// Without a password change, and with name and group equal to those in SYS.USERS, nothing
		// is sent to any database.
		if (! changePass)
		{
			ResultSet rs = selectUserRow(usuario);
			if (equals(nombre, rs.getString("NAME"))
			&&  equals(grupo,  rs.getString("USERGROUP"))) return; // nothing changed
		}

		if (! "DBA".equals(usuario))
		{
			alterUserOn(getConnection(), usuario, password, changePass, nombre, grupo);
	
			// Each database the user may access gets the same change, and the login is created
			// there if ALTER fails.
			ResultSet rs = selectAccessesOf(usuario);
			while (rs.next())
				saveUserInDatabase(usuario, password, changePass, nombre, grupo,
					(Integer)rs.getObject("ANYO"),
					(Integer)rs.getObject("EMPRESA"));
		}
	}

	private void dropUser(String usuario) throws SQLException
	{
		if ("DBA".equals(usuario))
			throw new SQLException("Acceso Denegado");
		dropUserOn(getConnection(), usuario);
		// After the main login is dropped, each listed access is removed in turn, which also drops
		// the login in that database.
		ResultSet rs = selectAccessesOf(usuario);
		while (rs.next())
			removeAccess(usuario,
				(Integer)rs.getObject("ANYO"),
				(Integer)rs.getObject("EMPRESA"));
	}

	private void createUserOn(Connection conni, String usuario, Object password, String nombre, String grupo) throws SQLException
	{
		PreparedStatement create = conni.prepareStatement(
			"CREATE USER " + userIdentifier(conni, usuario) + ",? SET NAME=?,USERGROUP=?");
		try
		{
			create.setObject(1, password);
			create.setObject(2, nombre);
			create.setObject(3, grupo);
			create.executeUpdate();
		}
		finally
		{
			create.close();
		}
	}
	
	private void alterUserOn(Connection conni, String usuario, Object password, boolean changePass, String nombre, String grupo) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER USER " + userIdentifier(conni, usuario) + " SET ");
		// The password placeholder is optional, so indexes shift: with changePass false, NAME
		// binds to 1 and USERGROUP to 2; with it true, they are 2 and 3.
		if (changePass) sb.append("PASSWORD=?,");
		sb.append("NAME=?,USERGROUP=?");
		int i = 1;
		PreparedStatement alter = conni.prepareStatement(sb.toString());
		try
		{
			if (changePass) alter.setObject(i++, password);
			alter.setObject(i++, nombre);
			alter.setObject(i++, grupo);
			alter.executeUpdate();
		}
		finally
		{
			alter.close();
		}
	}

	private void dropUserOn(Connection conni, String usuario) throws SQLException
	{
		Statement dropUser = conni.createStatement();
		try
		{
			dropUser.executeUpdate("DROP USER " + dropUser.enquoteIdentifier(usuario, false));
		}
		finally
		{
			dropUser.close();
		}
	}

	private static String userIdentifier(Connection conni, String usuario) throws SQLException
	{
		// enquoteIdentifier with alwaysQuote false returns a simple identifier unchanged and
		// quotes any other, so the login name can be spliced into CREATE and ALTER USER text.
		Statement stmt = conni.createStatement();
		try
		{
			return stmt.enquoteIdentifier(usuario, false);
		}
		finally
		{
			stmt.close();
		}
	}

	private ResultSet selectUserRow(String usuario) throws SQLException
	{
		if (selectUser == null)
			selectUser = prepareStatement(
				"SELECT NAME,USERGROUP FROM SYS.USERS WHERE LOGIN=?");
		selectUser.setObject(1, usuario);
		ResultSet rs = selectUser.executeQuery();
		// The cursor is left on the first row so callers can read NAME and USERGROUP directly.
		rs.next();
		return rs;
	}

	private ResultSet selectAccessesOf(String usuario) throws SQLException
	{
		if (selectAccesses == null)
			selectAccesses = prepareStatement(
				"SELECT ANYO,EMPRESA FROM ACCESOS ORDER BY USUARIO INDEX USUARIO=?");
		selectAccesses.setObject(1, usuario);
		return selectAccesses.executeQuery();
	}

	private void addUserRecord(String usuario, Integer menu, Boolean eBusqueda, Boolean eAcceso) throws SQLException
	{
		if (insertUser == null)
			insertUser = prepareStatement(
				"INSERT INTO USUARIOS (USUARIO,MENPERMISO,EBUSQUEDA,EACCESO) VALUES (?,?,?,?)");
		int i = 1;
		insertUser.setObject(i++, usuario);
		insertUser.setObject(i++, menu);
		insertUser.setObject(i++, eBusqueda);
		insertUser.setObject(i++, eAcceso);
		insertUser.executeUpdate();
	}

	private void updateUserRecord(String usuario, Integer menu, Boolean eBusqueda, Boolean eAcceso) throws SQLException
	{
		if (updateUser == null)
			updateUser = prepareStatement(
				"UPDATE USUARIOS SET MENPERMISO=?,EBUSQUEDA=?,EACCESO=? WHERE USUARIO=?");
		int i = 1;
		updateUser.setObject(i++, menu);
		updateUser.setObject(i++, eBusqueda);
		updateUser.setObject(i++, eAcceso);
		updateUser.setObject(i++, usuario);
		// No row updated means the user has no USUARIOS record yet, so one is inserted.
		if (updateUser.executeUpdate() == 0)
			addUserRecord(usuario, menu, eBusqueda, eAcceso);
	}

	private void deleteUserRecord(String usuario) throws SQLException
	{
		if (deleteUser == null)
			deleteUser = prepareStatement(
				"DELETE FROM USUARIOS WHERE USUARIO=?");
		deleteUser.setObject(1, usuario);
		deleteUser.executeUpdate();
	}

	private void restore(Integer anyo, Integer emp) throws SQLException
	{
		if (selectRestore == null)
			selectRestore = prepareStatement(
				"SELECT USUARIO,U.NAME,U.USERGROUP"
			+	" FROM ACCESOS,SYS.USERS U"
			+	" WHERE USUARIO=U.LOGIN"
			+	" ORDER BY EMPRESA,ANYO,USUARIO INDEX EMPRESA=?,ANYO=?");
		// Bound in INDEX order: company first, then year.
		selectRestore.setObject(1, emp);
		selectRestore.setObject(2, anyo);
		ResultSet rs = selectRestore.executeQuery();
		// One connection serves every user of this year/company database and is closed in the
		// finally.
		Connection conni = connectTo(anyo, emp);
		try
		{
			while (rs.next())
			{
				String usuario = rs.getString("USUARIO");
				if (usuario.equals("DBA")) continue;
				saveUser(conni, usuario, getUserPassword(usuario), true,
					rs.getString("U.NAME"), rs.getString("U.USERGROUP"));

			}
		}
		finally
		{
			conni.close();
		}
	}

	private void grant(String usuario) throws SQLException
	{
		if (selectDatabases == null)
			selectDatabases = prepareStatement(
				"SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
		ResultSet rs = selectDatabases.executeQuery();
		while (rs.next())
		{
			// addAccess uses statements other than selectDatabases, so this cursor stays open, and
			// each database's grant is committed before the next.
			addAccess(usuario, (Integer)rs.getObject("ANYO"), (Integer)rs.getObject("EMPRESA"));
			commit();
		}
	}

	private Connection connectTo(Integer anyo, Integer emp) throws SQLException
	{
		String url = getConnection().getMetaData().getURL();
		// Keeps the text after the last slash of the current URL and appends year and company: a
		// URL ending /CONT with year 24 and company 3 yields CONT_24_3. The caller must close the
		// returned connection.
		url = url.substring(url.lastIndexOf('/') + 1);
		url = url + "_" + anyo + "_" + emp;
		message("Conectando con " + url + "...");
		return getConnection(url, "DBA");
	}

	public void close() throws SQLException
	{
		// Each statement is nulled after closing so its next use prepares it again.
		close(selectAccesses); selectAccesses = null;
		close(insertAccess); insertAccess = null;
		close(updateAccess); updateAccess = null;
		close(selectUser); selectUser = null;
		close(selectDatabases); selectDatabases = null;
		close(insertUser); insertUser = null;
		close(updateUser); updateUser = null;
		close(deleteUser); deleteUser = null;
		close(selectRestore); selectRestore = null;
	}
}
