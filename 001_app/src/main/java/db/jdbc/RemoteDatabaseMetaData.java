package db.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Metadatos de una conexión. Sólo se dan la URL, el usuario y la conexión; cualquier otro método
 * de {@link DatabaseMetaData} lanza SQLFeatureNotSupportedException.
 */
final class RemoteDatabaseMetaData implements InvocationHandler {

	private final Connection connection;
	/** URL de la sesión: jdbc:bd4://[host:puerto/]BD */
	private final String url;
	/** Usuario de la sesión, en mayúsculas. */
	private final String userName;

	private RemoteDatabaseMetaData(Connection connection, String url, String userName) {
		this.connection = connection;
		this.url = url;
		this.userName = userName;
	}

	/**
	 * Crea los metadatos de una conexión.
	 */
	static DatabaseMetaData create(Connection connection, String url, String userName) {
		return (DatabaseMetaData)Proxy.newProxyInstance(
				DatabaseMetaData.class.getClassLoader(),
				new Class[] { DatabaseMetaData.class },
				new RemoteDatabaseMetaData(connection, url, userName));
	}

	public String getURL() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
			case "getURL":
				return getURL();
			case "getUserName":
				return getUserName();
			case "getConnection":
				return connection;
			case "toString":
				return "DatabaseMetaData " + getURL();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				throw new SQLFeatureNotSupportedException("No es posible: DatabaseMetaData." + method.getName());
		}
	}
}
