/*
 * Loads user records and table and column grants from three system tables into memory, then
 * answers login and access checks against them. Each login maps to a two-element array of password
 * digest and group, and grants are kept as delimited strings in one set, so a check is a string
 * build plus a set lookup. Permission checks climb from a user through its group chain and stop at
 * the first name that is DBA, the table owner or the holder of a matching grant. The DBA password
 * is not kept in the tables; it comes from a key file that is read lazily into static fields.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;

import lib.util.ValueEquality;

public final class AccessControl {
	/**
	 * Nested try blocks make sure each writer that was opened is closed, even if a later open or
	 * the load throws; the writers close in the reverse order of opening.
	 */
	public AccessControl(PageFile pv, NodeQueue t, KeyStateMap kVal) throws IOException {
		
		// Tablas de seguridad
		Table tUsers = new Table(pv, t, SystemTable.USERS, kVal);
		Table tPermissions = new Table(pv, t, SystemTable.PERMISSIONS, kVal);
		Table tColumnPermissions = new Table(pv, t, SystemTable.COLUMN_PERMISSIONS, kVal);
		
		// -> Open Table Writers
		TableWriter wUsers = tUsers.openWriter();
		try {
			TableWriter wPermissions = tPermissions.openWriter();
			try {
				TableWriter wColumnPermissions = tColumnPermissions.openWriter();
				try {
					// Cargar desde disco
					loadUsersFromFile(wUsers);
					loadPermittionsFromFile(wPermissions, wColumnPermissions);
				} finally {
					// Cerrar writers
					wColumnPermissions.close();
				}
			} finally {
				wPermissions.close();
			}
		} finally {
			wUsers.close();
		}
	}
	
	/**
	 * Loads from writers that the caller has already opened, and leaves closing them to the
	 * caller.
	 */
	public AccessControl(TableWriter wUsers, TableWriter wPermissions, TableWriter wColumnPermissions) {

		// Cargar desde disco
		loadUsersFromFile(wUsers);
		loadPermittionsFromFile(wPermissions, wColumnPermissions);
	}
	
	/**
	 * Returns slot 1 of the user's data, which is null for a user with no group; an unknown name
	 * throws instead.
	 */
	public String getUserGroup(String user) {
		Object[] uData = (Object[])users.get(user);
		if (uData == null)
			throw new DbException("No existe el usuario '" + user + "'");
		
		return (String)uData[1];
	}
	
	/**
	 * Follows getUserGroup upward from group until it reaches null, and fails if it meets user on
	 * the way; for example, with A in group B, assigning user B to group A reads A's group, B, and
	 * throws.
	 */
	public void checkGroupCycle(String user, String group) {
		if (group == null)
			return;
		
		if (user.equals(group))
			throw new DbException("El usuario '" + user + "' no puede " + 
									"pertenecer a un grupo de su mismo nombre");
		
		String parent = group;
		while (true) {
			parent = getUserGroup(parent);
			if (parent == null)
				break;
			
			if (parent.equals(user))
				throw new DbException("La asignación del usuario '" + user + "' al grupo '" + 
										group + "' provoca un ciclo");
		}
	}
	
	/**
	 * Rebuilds the map from every row; a login seen twice throws and leaves the map partly filled.
	 */
	private void loadUsersFromFile(TableWriter wUsers) {
		users.clear();
		
		// Obtener índices de columnas en las definiciones de tablas
		
		TableDef tdUsers = wUsers.getSchema();
		
		int xc_Login = tdUsers.columnIndexOf("LOGIN");
		int xc_Password = tdUsers.columnIndexOf("PASSWORD");
		int xc_UserGroup = tdUsers.columnIndexOf("USERGROUP");
		
		// Cargar información de los usuarios
		
		Record record;
		
		BatchCounter seqUsers = wUsers.newScanner();
		seqUsers.fetchCount();
		while (seqUsers.hasCount()) {
			
			record = wUsers.getRowNoCheck(seqUsers.getCount());
			
			String user = (String)record.getValue(xc_Login);
			
			// The slot order is relied on: getPasswordHash reads index 0 and getUserGroup reads
			// index 1.
			Object[] uData = new Object[] {
								record.getValue(xc_Password),
								record.getValue(xc_UserGroup)};
			
			Object anterior = users.put(user, uData);
			if (anterior != null)
				throw new DbException();
		
			seqUsers.advance();
		}
	}
	
	/**
	 * Both kinds of grant go into one set, and only column grants carry a column part, so
	 * checkPermissionColumn can probe both forms.
	 */
	private void loadPermittionsFromFile(TableWriter wPermissions, TableWriter wColumnPermissions) {
		groupPERMISSIONSs.clear();
		
		// Obtener índices de columnas en las definiciones de tablas
		
		TableDef tdPermissions = wPermissions.getSchema();
		int xc_pLogin = tdPermissions.columnIndexOf("LOGIN");
		int xc_pType = tdPermissions.columnIndexOf("TYPE");
		int xc_pCreator = tdPermissions.columnIndexOf("CREATOR");
		int xc_pTBNAME = tdPermissions.columnIndexOf("TBNAME");
		
		// Cargar información de los permisos
		
		String permiso;
		Record record;
		
		BatchCounter seqPermissions = wPermissions.newScanner();
		seqPermissions.fetchCount();
		while (seqPermissions.hasCount()) {
			
			record = wPermissions.getRow(seqPermissions.getCount());
			permiso = buildPermissionKey(record.getValue(xc_pLogin).toString(), 
										record.getValue(xc_pType).toString(),
										record.getValue(xc_pCreator).toString(), 
										record.getValue(xc_pTBNAME).toString(),
										null);
			
			groupPERMISSIONSs.add(permiso);
			
			seqPermissions.advance();
		}
		
		// Cargar información de los permisos sobre columnas

		TableDef tdColumnPrivileges = wColumnPermissions.getSchema();
		int xc_cpLogin = tdColumnPrivileges.columnIndexOf("LOGIN");
		int xc_cpType = tdColumnPrivileges.columnIndexOf("TYPE");
		int xc_cpCreator = tdColumnPrivileges.columnIndexOf("CREATOR");
		int xc_cpTBNAME = tdColumnPrivileges.columnIndexOf("TBNAME");
		int xc_cpCOLNAME = tdColumnPrivileges.columnIndexOf("COLNAME");
			
		BatchCounter seqColumnPrivileges = wColumnPermissions.newScanner();
		seqColumnPrivileges.fetchCount();
		while (seqColumnPrivileges.hasCount()) {
			
			record = wColumnPermissions.getRow(seqColumnPrivileges.getCount());
			permiso = buildPermissionKey(record.getValue(xc_cpLogin).toString(), 
										record.getValue(xc_cpType).toString(),
										record.getValue(xc_cpCreator).toString(), 
										record.getValue(xc_cpTBNAME).toString(),
										record.getValue(xc_cpCOLNAME).toString());
			
			groupPERMISSIONSs.add(permiso);
			
			seqColumnPrivileges.advance();
		}
	}
	
	/**
	 * Keys take the form user|action|creator.table, with .col added when col is not null:
	 * ("U1","S","OWN","T",null) gives "U1|S|OWN.T", and with col "C" it gives "U1|S|OWN.T.C".
	 */
	private String buildPermissionKey(String user, String action, String create, 
										String table, String col) {
		StringBuilder sb = new StringBuilder();
		sb.append(user);
		sb.append('|');
		sb.append(action);
		sb.append('|');
		sb.append(create);
		sb.append('.');
		sb.append(table);
		if (col != null) {
			sb.append('.');
			sb.append(col);
		}
		
		return sb.toString();
	}
	
	//---------
	
	public static void saveKey(String value) throws IOException {
		// Setting keyId to -1 and caching the digest makes later checks compare MD5 values without
		// rereading the file, which holds just the 16 digest bytes.
		keyId = -1L;
		keyMd5 = digestMd5(value);
		
		DataOutputStream out = new DataOutputStream(
									new FileOutputStream(
										keyFilePath));
		
		try {
			out.write(keyMd5);
		} finally {
			out.close();
		}
	}
	
	/**
	 * A 16-byte file is read as an MD5 with keyId -1, and an 8-byte file as a long with an empty
	 * digest, which makes checkPassword compare hashKey values; any other length leaves both
	 * fields for the fallbacks below.
	 */
	private static void loadKey() {
		try {
			File f = new File(keyFilePath);
			if (f.exists()) {
			    DataInputStream in = new DataInputStream(new FileInputStream(f));
			    try {
			    	if (f.length() == 16) {
			    		keyMd5 = new byte[16];
			    		in.readFully(keyMd5);
			    		keyId = -1L; 
			    	}
			    	else
			    	if (f.length() == 8) {
			    		keyId = in.readLong();
			    		keyMd5 = new byte[]{}; 
			    	}
			    } finally {
			    	in.close();
			    }
			}
		} catch (IOException e) {
		}

		// Sin fichero DBA.key la clave del DBA es la inicial, "SQL". Si el fichero existe pero
		// no se ha podido leer, ninguna clave vale: un byte no iguala ningún MD5 (16 bytes).
		if (keyMd5 == null)
			keyMd5 = new File(keyFilePath).exists() ? new byte[1] : digestMd5("SQL");

		if (keyId == null)
			keyId = hashKey("SQL");
	}
		
	/**
	 * Both getters load lazily, and loadKey leaves both fields non-null.
	 */
	private static long getKeyId() {
		
		if (keyId == null)
			loadKey();
		
		return keyId;
	}
	
	private static byte[] getKeyBytes() {
		
		if (keyMd5 == null) 
			loadKey();

		return keyMd5;
	}
	
	/**
	 * Returns null for an unknown user instead of throwing; checkPassword rejects on that null.
	 */
	public byte[] getPasswordHash(String user) {
		Object[] uData = (Object[])users.get(user);
		byte[] passwordMd5 = (uData == null ? null : (byte[])uData[0]);
		return passwordMd5;
	}
	
	/**
	 * With check false only existence is tested, and DBA always passes; with check true, DBA is
	 * matched against the key by hashKey when the stored digest is empty and by MD5 otherwise.
	 */
	public void checkPassword(boolean check, String user, String password) {
		
		if (user.equals("DBA")) {
			
			if (check) {
				boolean ok = false;
				
				byte[] keyBytes = getKeyBytes();
				if (keyBytes.length == 0) {
					if (getKeyId() == hashKey(password))
						ok = true;
				}
				else
				if (ValueEquality.equalValues(keyBytes, digestMd5(password)))
					ok = true;
				
				if (! ok)
					throw new AccessDeniedException();
			}
		} else {
		
			byte[] hash = getPasswordHash(user);
			
			if (hash == null)
				throw new AccessDeniedException();
			
			if (check) {
				if (! ValueEquality.equalValues(hash, digestMd5(password)))
					throw new AccessDeniedException();
			}
		}
	}
	
	/**
	 * Order matters: SYS allows only S and TMP allows everything, and only then is the group chain
	 * walked; the counter throws on the 102nd step, so a cyclic chain ends in an error.
	 */
	public void checkPermission(String user, String action, String owner, String table) {
		
		// Permitir la lectura de tablas de sistema
		
		if (owner.equals("SYS")) {
			if (action.equals("S")) // SELECT
				return;
			
			throw new AccessDeniedException(user, toSqlOperation(action), owner, table);
		}
			
		// Permitir la lectura y actualización de tablas temporales
		
		if (owner.equals("TMP"))
			return;
			
		// En otro caso verificar en el conjunto de permisos,
		// recorriendo la cadena de grupos del usuario.
		
		int n = 0;
		String u = user;
		while (u != null) {

			if (u.equals("DBA"))
				return;
			
			if (u.equals(owner))
				return;
			
			String permiso = buildPermissionKey(u, action, owner, table, null);
			
			if (groupPERMISSIONSs.contains(permiso))
				return;

			u = getUserGroup(u);
			
			if (n++ > 100)
				throw new DbException("Posible bucle infinito");
		}
		
		throw new AccessDeniedException(user, toSqlOperation(action), owner, table);
	}

	/**
	 * Works like checkPermission, but at each level a grant on the whole table or on col is
	 * enough.
	 */
	public void checkPermissionColumn(String user, String action, String owner, String table, String col) {
		
		// Permitir la lectura de tablas de sistema
		
		if (owner.equals("SYS")) {
			if (action.equals("S")) // SELECT
				return;
			
			throw new AccessDeniedException(user, toSqlOperation(action), owner, table, col);
		}
			
		// Permitir la lectura y actualización de tablas temporales
		
		if (owner.equals("TMP"))
			return;
			
		// En otro caso verificar en el conjunto de permisos,
		// recorriendo la cadena de grupos del usuario.
		
		int n = 0;
		String u = user;
		while (u != null) {

			if (u.equals("DBA"))
				return;
			
			if (u.equals(owner))
				return;

			String permiso = buildPermissionKey(u, action, owner, table, null);
			
			if (groupPERMISSIONSs.contains(permiso))
				return;
			
			permiso = buildPermissionKey(u, action, owner, table, col);
			
			if (groupPERMISSIONSs.contains(permiso))
				return;
				
			u = getUserGroup(u);
			
			if (n++ > 100)
				throw new DbException("Posible bucle infinito");
		}
		
		throw new AccessDeniedException(user, toSqlOperation(action), owner, table, col);
	}
	
	/**
	 * Only the codes D, I, S and U are mapped; any other code raises AssertionError.
	 */
	private String toSqlOperation(String action) {
		
		// DELETE UPDATE INSERT SELECT
		
		if ("D".equals(action))
			return "DELETE";
		else
		if ("I".equals(action))
			return "INSERT";
		else
		if ("S".equals(action))
			return "SELECT";
		else
		if ("U".equals(action))
			return "UPDATE";
		else
			throw new AssertionError();
	}

	//==========
	// Miembros
	//==========
	
	private final HashMap users = new HashMap();
	private final HashSet groupPERMISSIONSs = new HashSet();
	
	/**
	 * Set before the static block below runs, so the rename can use it.
	 */
	private static final String keyFilePath = DbPaths.getBaseDirectory() + "DBA.key";
	private static Long keyId;
	private static byte[] keyMd5;
	
	//------------
	// Función HashKey
	//------------
	
	private static long hashKey(String s) {

		// Polynomial hash with multiplier 61 that wraps on long overflow; "AB" gives 61*65+66 =
		// 4031.
		long h = 0;
		
		int sLen = s.length(); 
	
		for (int i = 0; i < sLen; i++) {
			h = 61 * h + s.charAt(i);
		}
		
		return h;
	}
	
	//--------------------
	// Función DigestMd5
	//--------------------
	
	public static byte[] digestMd5(String value) {
		
		if (value == null)
			return null;
		
		// Each char keeps only its low 8 bits, except the euro sign, which becomes 0x80; MD5 then
		// yields 16 bytes.
		int sLen = value.length();
		byte[] bytes = new byte[sLen];
		for (int i = 0; i < bytes.length; i++) {
			char ch = value.charAt(i);
			bytes[i] = (byte)(ch == '€' ? 0x80 : ch);
		}
	
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(bytes);
		}
		catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex.toString());
		}
	}
	
	// Renombrar el fichero dba.key a DBA.key
	
	static {
		// Runs once at class load; renameTo returns false when there is no dba.key, and that
		// result is ignored.
		new File(DbPaths.getBaseDirectory() + "dba.key").renameTo(new File(keyFilePath));
	}
}
