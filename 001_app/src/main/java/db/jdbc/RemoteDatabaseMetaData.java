package db.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Metadatos de una conexión. Sólo se dan la URL, el usuario y la conexión; cualquier otro método
 * de {@link DatabaseMetaData} lanza SQLFeatureNotSupportedException.
 */
final class RemoteDatabaseMetaData implements InvocationHandler {

	private final RemoteConnection connection;

	private RemoteDatabaseMetaData(RemoteConnection connection) {
		this.connection = connection;
	}

	/**
	 * Crea los metadatos de la conexión.
	 */
	static DatabaseMetaData create(RemoteConnection connection) {
		return (DatabaseMetaData)Proxy.newProxyInstance(
				DatabaseMetaData.class.getClassLoader(),
				new Class[] { DatabaseMetaData.class },
				new RemoteDatabaseMetaData(connection));
	}

	/**
	 * @return URL de la sesión: jdbc:bd4://[host:puerto/]BD
	 */
	public String getURL() {
		return connection.getSession().getHost();
	}

	/**
	 * @return usuario de la sesión, en mayúsculas
	 */
	public String getUserName() {
		return connection.getSession().getDatabase();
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
