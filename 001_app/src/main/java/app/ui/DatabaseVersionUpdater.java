package app.ui;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.PlatformUtil;
import lib.util.Version;

/**
 * Esta clase permite actualizar la estructura de una base de datos.
 * Compara la versión de la base de datos con la versión del programa y, si esta es
 * superior, aplica en orden las actualizaciones dadas de alta con addUpdate() desde
 * applyChanges(). Al terminar guarda la nueva versión en la tabla VERSION.
 * <p>La actualización se rechaza si la versión del programa es inferior a la de la base
 * de datos, si el usuario conectado no es el administrador (usuario DBA) o si la
 * conexión no es local.
 */
public abstract class DatabaseVersionUpdater {
	
	public abstract void applyChanges();
	
	public DatabaseVersionUpdater(Application parent, String versionString) {
		// Without a parent frame, output goes to standard output.
		out = (parent == null)? System.out: parent.getOutStream();
		version = new Version(versionString);
	}
	
	private void validateVersion(Connection value) {
		try {
			connection = value;
			// Kept so reportError can append the place where validation began to any failure's
			// trace.
			creationStack = (new Throwable()).getStackTrace();
			dbVersion = new VersionCheck(connection, true);
			// Cleared first so a repeated validation does not register every step twice.
			updates.clear();
			// Equal versions skip every check, including the admin and local ones.
			if (version.equals(dbVersion))
				return;
			requireProgramNotOlder();
			requireAdminForUpgrade();
			requireLocalConnection();
			// applyChanges must register steps up to exactly the program version, or
			// checkLastVersion fails.
			applyChanges();
			checkLastVersion();
		}
		catch (Throwable t) {
			reportError(t);
		}
	}
	
	private void requireProgramNotOlder() throws SQLException {
		if (version.compareTo(dbVersion) < 0)
			throw new SQLException(
				"La versión del programa ("
				+ version
				+ ") es inferior a la de la base de datos ("
				+ dbVersion
				+ ")."
			);
	}
	
	private void requireAdminForUpgrade() throws SQLException {
		if (!isDbaUser()) {
			throw new SQLException(
				"La versión del programa ("
				+ version
				+ ") es superior a la de la base de datos ("
				+ dbVersion
				+ ").\n\n"
				+ "Conecte de nuevo para actualizar la base "
				+ "de datos, pero esta vez como administrador "
				+ "(usuario DBA)."
			);
		}
	}
	
	private void requireLocalConnection()
			throws UnknownHostException, SQLException {
		String url = connection.getMetaData().getURL();
		int hostStartPosition = url.indexOf("//");
		int hostEndPosition = url.indexOf(":", hostStartPosition + 2);
		if (hostStartPosition > 0 && hostEndPosition > 0) {
			InetAddress address = InetAddress.getByName(
				url.substring(hostStartPosition + 2, hostEndPosition)
			);
			if (!address.isLoopbackAddress() && !address.isSiteLocalAddress())
				throw new SQLException(
					"No se permite actualizar la versión de la base de datos con una conexión remota."
				);
		}
	}

	private void checkLastVersion() {
		// This AssertionError is thrown even with assertions off. With no updates registered,
		// lastKey throws NoSuchElementException instead. Both end in reportError.
		if (!version.equals(updates.lastKey()))
			throw new AssertionError();
	}
	
	public void addUpdate(String versionString, DbUpdateStep step) {
		Version key = new Version(versionString);
		// Steps for one version run in the order added, and versions run in ascending order.
		LinkedList stepList = (LinkedList)updates.get(key);
		if (stepList == null)
			updates.put(key, stepList = new LinkedList());
		stepList.add(step);
	}
	
	public void addUnsupportedVersion(String value) {
		addUpdate(value, new UnsupportedUpgradeStep(this, value));
	}
	
	/**
	 * Lanza en segundo plano la actualización de la versión de la base de datos.
	 */
	public void runUpdate(Connection connection) throws SQLException {
		(new UpdateRunner(this, out, connection)).execute();
	}
	
	/**
	 * Actualiza la versión de la base de datos. Salvo que las versiones ya coincidan,
	 * la conexión pasada como parámetro queda cerrada al finalizar.
	 */
	public void update(Connection connection) throws SQLException {
		validateVersion(connection);
		// Already current: commit and keep the connection open.
		if (version.equals(dbVersion)) {
			connection.commit();
			return;
		}
		boolean closeConnection = false;
		try {
			out.println("Actualizando base de datos...");
			setExclusiveMode();
			checkConsistency();
			applyUpdates();
			updateVersionRow();
			setSharedMode();
			// Set only after every step and SET SHARED MODE succeed. On failure, reportError
			// closes the connection instead.
			closeConnection = true;
		}
		catch (Throwable t) {
			reportError(t);
		}
		finally {
			if (closeConnection)
				connection.close();
		}
	}
	
	private boolean isDbaUser() throws SQLException {
		// Exact, case-sensitive match.
		return connection.getMetaData().getUserName().equals("DBA");
	}
	
	private void setExclusiveMode() throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("SET EXCLUSIVE MODE");
		statement.close();
	}
	
	private void setSharedMode() throws SQLException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("SET SHARED MODE");
		statement.close();
	}
	
	private void checkConsistency() throws SQLException {
		// The version is re-read only with assertions enabled.
		assert dbVersion.equals(new VersionCheck(connection, true));
		if (!version.equals(updates.lastKey()))
			throw new AssertionError();
	}
	
	private void applyUpdates() throws SQLException {
		Version lastVersion = null;
		// Only versions strictly above the database's run. With the database at 2.0 and updates
		// for 1.5, 2.0, 2.1 and 3.0, just 2.1 and 3.0 apply.
		for (
			Map.Entry entry:
				(Set<Map.Entry>)
				updates.tailMap(dbVersion, false).entrySet()
			) {
			lastVersion = (Version)entry.getKey();
			out.println("Actualizando... versión " + lastVersion);
			for (
				DbUpdateStep next:
					(LinkedList<DbUpdateStep>)entry.getValue()
				) {
				next.setConnection(connection);
				next.execute();
			}
		}
		assert version.equals(lastVersion);
	}
	
	private void updateVersionRow() throws SQLException {
		PreparedStatement statement = connection.prepareStatement(
			"UPDATE VERSION SET NOMBRE=? WHERE CODIGO=1"
		);
		statement.setObject(1, version.toString());
		// The row with CODIGO=1 must already exist; zero updated rows counts as failure.
		if (statement.executeUpdate() == 0)
			throw new SQLException();
		statement.close();
		// Later equality checks then see the database as current.
		dbVersion = version;
	}
	
	private void reportError(Throwable t) {
		// Close failures are ignored so the original error is still reported.
		try {
			connection.close();
		}
		catch (Throwable throwable) {
		}
		StackTraceElement[] elementArray = t.getStackTrace();
		StackTraceElement[] newArray = new StackTraceElement[
			elementArray.length + creationStack.length
		];
		System.arraycopy(elementArray, 0, newArray, 0, elementArray.length);
		System.arraycopy(
			creationStack, 0, newArray, elementArray.length, creationStack.length
		);
		t.setStackTrace(newArray);
		PlatformUtil.reportError(t);
		// Every reported error ends the program.
		PlatformUtil.exit();
	}
	
	private Version version;
	private Version dbVersion;
	private PrintStream out;
	private StackTraceElement[] creationStack;
	private Connection connection;
	private TreeMap updates = new TreeMap();
	
}
