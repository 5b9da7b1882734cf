package db.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

//=============================================================================
/**
 * Driver JDBC para acceder a <i>bd4</i> mediante conexiones remotas.
 *
 * <pre class="citation">
 * Connection cn = DriverManager.getConnection("jdbc:bd4://localhost","user","pass");
 * PreparedStatement stmt = cn.prepareStatement("SELECT * FROM PEOPLE");
 * ResultSet rs = stmt.executeQuery();
 * while (rs.next()) System.out.println(rs.getString("NAME"));
 * stmt.close();
 * cn.close();
 * </pre>
 *
  La dirección debe empezar por 'jdbc:bd4://'.
 */
//=============================================================================

public class XDriver implements Driver
{

  /**
   * Keyed by simple class name, in registration order. For example, a.b.Copy is stored as Copy,
   * and a class outside any package is stored under its full name.
   */
  private static final Map procedures = new LinkedHashMap();

  //===========================================================================
  /**
    @param url Dirección del servidor remoto. Debe empezar por
    <xmp>jdbc:bd4://</xmp>
   */
  //===========================================================================

  public Connection connect (String url, Properties info) throws SQLException
  {
    // Only accepted URLs get a remote connection. User and password come from the "user" and "password"
    // properties, so info must not be null.
    if (!acceptsURL(url)) return null;
    return new RemoteConnection(url, info.getProperty("user"), info.getProperty("password"));
  }

  //===========================================================================

  public boolean acceptsURL (String url)
  {
    // Case-sensitive prefix check.
    return url.startsWith("jdbc:bd4://");
  }

  //===========================================================================

  public final DriverPropertyInfo[] getPropertyInfo (String url, Properties info)
  {
    // No connection properties are advertised.
    return new DriverPropertyInfo[0];
  }

  //===========================================================================

  public final int getMajorVersion()
  {
    return 1;
  }

  public final int getMinorVersion()
  {
    return 1;
  }

  //===========================================================================

  public final boolean jdbcCompliant()
  {
    return false;
  }

  //===========================================================================
  // La implementación no es thread-safe, no deberías añadir nada mientras
  // trabaja el servidor.
  //===========================================================================

  public static void addProcedure (Class cls)
  {
    String name = cls.getName();
    String nickname = name.substring(name.lastIndexOf('.')+1);

    // When names clash, the error is thrown and the earlier class is kept.
    if (procedures.containsKey(nickname))
    {
      throw new AssertionError("Ya existe el procedimiento: "+nickname);
    }
    procedures.put(nickname,cls);
  }

  //===========================================================================

  public static Class getProcedure (String nickname)
  {
    return (Class)procedures.get(nickname);
  }

  //===========================================================================

  @Override
  public Logger getParentLogger ()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
//=============================================================================
