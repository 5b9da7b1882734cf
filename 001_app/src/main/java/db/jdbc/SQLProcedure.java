package db.jdbc;

import app.ui.TypeCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;

import lib.util.TextUtil;
import lib.util.ValueEquality;
import lib.util.XArray;

/**
 * Holds one RemoteConnection, set once through init. The instance methods delegate to it and throw
 * NullPointerException if called before init.
 */
public abstract class SQLProcedure {

	private RemoteConnection connection;

	/**
	 * Inicializar un procedimiento utilizando otro procedimiento.
	 * 
	 * @param self {@link SQLProcedure}
	 */
	public void init(SQLProcedure self) {
		// Shares the connection of another procedure. If that procedure has none, this one stays
		// without one too.
		init(self.connection);
	}

	/**
	 * Proveer una conexión.
	 * 
	 * @param self {@link Connection}
	 */
	public final void init(Connection self) {
		// The connection can be assigned only once, and a second init fails.
		if (this.connection != null) {
			throw new AssertionError();
		}
		// Throws ClassCastException unless the connection is a RemoteConnection.
		this.connection = (RemoteConnection)self;
	}

	public final Connection getConnection() {
		return connection;
	}

	/**
	 * Obtener una conexión para la base de datos remota pero usando el nombre del usuario actual.
	 * 
	 * @param url {@link String}
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public final Connection getConnection(String url) throws SQLException {
		String user = connection.getMetaData().getUserName();
		// Uses the user of the current connection with an empty password.
		return openConnection(connection, url, user, "");
	}

	/**
	 * Obtener una conexión para la base de datos remota.
	 * 
	 * @param url {@link String}
	 * @param user {@link String}
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public final Connection getConnection(String url, String user) throws SQLException {
		return openConnection(connection, url, user, "");
	}

	/**
	 * Obtener una conexión para la base de datos remota.
	 * 
	 * @param url {@link String}
	 * @param user {@link String}
	 * @param password {@link String}
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public final Connection getConnection(String url, String user, String password) throws SQLException {
		return openConnection(connection, url, user, password);
	}

	/**
	 * Obtener una conexión a la base de datos.
	 * 
	 * @param url {@link String}
	 * @param user {@link String}
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public static Connection getStaticConnection(String url, String user) throws SQLException {
		// A null db means the new connection is opened without a parent connection.
		return openConnection(null, url, user, "");
	}

	/**
	 * Obtener una conexión a la base de datos.
	 * 
	 * @param url {@link String}
	 * @param user {@link String}
	 * @param password {@link String}
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public static Connection getStaticConnection(String url, String user, String password) throws SQLException {
		return openConnection(null, url, user, password);
	}

	private static Connection openConnection(Connection db, String url, String user, String password) throws SQLException {
		String protocol = "jdbc:bd4://";
		// The protocol prefix is added only when it is missing, so URLs with or without it both
		// work.
		if (!url.startsWith(protocol)) {
			url = protocol + url;
		}
		return new RemoteConnection(db, url, user, password);
	}

	public final Statement createStatement() {
		return connection.createStatement();
	}

	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public final PreparedStatement prepareInsert(String table, String... params) throws SQLException {
		return prepareInsert(connection, table, params);
	}

	/**
	 * Preparar una sentencia de inserción.
	 * 
	 * @param con {@link Connection}
	 * @param table {@link String}
	 * @param params {@link String}*
	 * @return {@link PreparedStatement}
	 * @throws SQLException 
	 */
	public static PreparedStatement prepareInsert(Connection con, String table, String... params) throws SQLException {
		// params[0] is always a column and is never read as the INDEX marker, and an empty array
		// throws. Columns before INDEX get one placeholder each. The element after INDEX goes
		// inside "INDEX (", so INDEX must not be last. For example, ("T", "A", "B", "INDEX", "K")
		// builds INSERT INTO T (A,B) VALUES (?,?) INDEX (K).
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ");
		sql.append(table);
		sql.append(" (");
		sql.append(params[0]);
		int index = params.length;
		for (int i=1; i<params.length; i++) {
			if ("INDEX".equalsIgnoreCase(params[i])) {
				index = i;
				break;
			}
			sql.append(",");
			sql.append(params[i]);
		}
		sql.append(") VALUES (?");
		for (int i=1; i<index; i++) {
			sql.append(",?");
		}
		// Elements after the INDEX clause are appended, comma separated, inside its parentheses.
		for (int i=index; i<params.length; i++) {
			if ("INDEX".equalsIgnoreCase(params[i])) {
				sql.append(") INDEX (");
				i++;
				sql.append(params[i]);
			} else {
				sql.append(',');
				sql.append(params[i]);
			}
		}
		sql.append(")");
		return con.prepareStatement(sql.toString());
	}

	public final void commit() throws SQLException {
		// commit and commitForce differ only in the flag passed to commitInternal.
		connection.commitInternal(false);
	}

	public final void commitForce() throws SQLException {
		connection.commitInternal(true);
	}

	public final void commitForce(Connection con) throws SQLException {
		((RemoteConnection)con).commitInternal(true);
	}
	
	public final void rollback() throws SQLException {
		connection.rollback();
	}

	public final void rollback(Savepoint sp) throws SQLException {
		connection.rollback(sp);
	}

	public final boolean getAutoCommit() {
		return connection.getAutoCommit();
	}

	public final void setAutoCommit(boolean autocommit) {
		connection.setAutoCommit(autocommit);
	}

	public final SQLQuery newQuery(String sql) {
		return new SQLQuery(connection, sql);
	}

	public final Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	public final void releaseSavepoint(Savepoint sp) throws SQLException {
		connection.releaseSavepoint(sp);
	}

	/**
	 * Iniciar privilegios elevados.
	 * 
	 * @throws SQLException 
	 */
	public final void sudoBegin() throws SQLException {
		connection.beginRemote();
	}

	/**
	 * Terminar privilegios elevados.
	 * 
	 * @throws SQLException 
	 */
	public final void sudoEnd() throws SQLException {
		connection.endRemote();
	}

	public final String getUserName() throws SQLException {
		return getUserName(connection);
	}

	public static String getUserName(Connection con) throws SQLException {
		return con.getMetaData().getUserName();
	}

	public final byte[] getUserPassword(String user) throws SQLException {
		return getUserPassword(connection, user);
	}

	public static byte[] getUserPassword(Connection con, String user) throws SQLException {
		// Requires a RemoteConnection, because the bytes come from it.
		return ((RemoteConnection)con).fetchBytes(user);
	}

	public static XArray newArraySize(int sz) {
		// Fills the array with sz nulls so that positions 0 to sz-1 can be set directly.
		XArray xs = new XArray(sz);
		for (int i=0; i<sz; i++) {
			xs.add(null);
		}
		return xs;
	}

	@Override
	public final String toString() {
		String name = getClass().getName();
		// Keeps only the text after the last dot. For example, "db.jdbc.MyProc" becomes "MyProc",
		// and a nested class keeps its "$" part.
		int i = name.lastIndexOf('.');
		if (i >= 0) {
			name = name.substring(i + 1);
		}
		return name;
	}

	public static String toString(Object obj) {
		return TextUtil.toDisplayString(obj);
	}

	public static String[] getCommaSeparatedWords(String names) {
		return TextUtil.splitCsv(names);
	}

	public static String getCommaSeparatedWords(String[] names) {
		return TextUtil.joinCsv(names);
	}

	public static String getCommaSeparatedWords(List names) {
		return TextUtil.joinCsv(names);
	}

	public static boolean equals(Object a, Object b) {
		return ValueEquality.equalValues(a, b);
	}

	public static boolean equals(Object[] a, Object[] b) {
		return ValueEquality.equalArrays(a, b);
	}

	public final int compareIgnoreCaseAndMore(String a, String b) {
		return TypeCodes.compareStrings(a, b);
	}

	/**
	 * The close helpers do nothing on null, so they can be called on references that were never
	 * opened.
	 */
	public static void close(Connection self) throws SQLException {
		if (self != null) {
			self.close();
		}
	}

	public static void close(Statement self) throws SQLException {
		if (self != null) {
			self.close();
		}
	}

	public static void close(PreparedStatement self) throws SQLException {
		if (self != null) {
			self.close();
		}
	}

	public static void close(SQLQuery self) {
		if (self != null) {
			self.close();
		}
	}

	public static void close(SQLProcedure self) throws SQLException {
		if (self != null) {
			self.close();
		}
	}

	public void run(XArray main) throws SQLException {
		// Subclasses that support running must override this method.
		throw new SQLException("No implementado");
	}

	public void close() throws SQLException {
	}

}
