/*
 * Hands out connections to the database and makes sure the shared driver object is built at most
 * once. Each call to connect first sets up the static driver under a lock, then returns a new
 * RemoteConnection for the given url, user and password.
 */
package db.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

//=============================================================================
/**
 * Permite conectarse a la base de datos <i>bd4</i>.
 *
 * La primera vez crea el driver y devuelve una conexión remota.
 */
//=============================================================================

public class ConnectionFactory
{

  /**
   * Monitor that guards the one-time creation of driver.
   */
  private static final Object lock = new Object();

  private static XDriver driver;

  //===========================================================================

  public static Connection connect (String url, String user, String password) throws SQLException
  {
    synchronized (lock)
    {
      // The check and the creation both happen inside the lock, so threads making their first
      // calls at the same time still build only one driver.
      if (driver == null)
      {
        driver = new LDriver();
      }
    }

    return new RemoteConnection(url,user,password);
  }

  //===========================================================================

  public static boolean isDisabled ()
  {
    return !isEnabled();
  }

  //===========================================================================


  public static boolean isEnabled()
  {
    return true;
  }

}
//=============================================================================
