/*
 * Drops a database whose name is built from the current connection's database name plus empresa
 * and ejercicio. For the ADMIN user, sudoBegin and sudoEnd wrap the drop.
 */
package apl.cont.call;

import db.jdbc.SQLProcedure;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

public class BORRAR_EJERCICIO extends SQLProcedure {
  @Override
  public void run(final XArray args) throws SQLException {
    final Iterator i = args.iterator();
    final Integer empresa = (Integer) i.next();
    final Integer ejercicio = (Integer) i.next();
    assert !i.hasNext();

    final boolean isAdmin = "ADMIN".equals(getUserName());

    try {
      if (isAdmin) sudoBegin();

      final String url = getConnection().getMetaData().getURL();
      // The name is the URL text after the last slash, so a URL ending in /conta with empresa 7
      // and ejercicio 3 drops conta_7_3.
      final String dbName = url.substring(url.lastIndexOf('/') + 1);
      final Statement stmt = getConnection().createStatement();
      try {
        stmt.executeUpdate("DROP DATABASE " + dbName + "_" + empresa + "_" + ejercicio);
      }
      finally {
        stmt.close();
      }
    }
    finally {
      // The finally block ensures sudoEnd runs even when the drop fails.
      if (isAdmin) sudoEnd();
    }
  }
}
