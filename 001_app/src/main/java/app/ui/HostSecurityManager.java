/*
 * Gates incoming connections and login keys by client address, using rules read once from
 * hosts.txt in the database base directory plus a per-address rate counter. Each rule line names
 * GRANT or REVOKE and a host, which may be ALL. A GRANT line may also list keys, where a trailing
 * '*' acts as a prefix wildcard. checkAccept applies the host rules, checkKey applies the key
 * lists, and recordConnection feeds the counter that isBlocked reads.
 */
package app.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class HostSecurityManager extends SecurityManager {

  private final HashSet revoked = new HashSet();
  private final HashSet granted = new HashSet();

  private final HashMap hostStats = new HashMap();
  /**
   * Maps each host token to the set of keys its GRANT lines listed; several lines for the same
   * host add to one set.
   */
  private final HashMap grantsByHost = new HashMap();

  public HostSecurityManager() {
    try {
      File file = new File(DbPaths.getBaseDirectory() + "hosts.txt");
      if (!file.exists()) return;

      BufferedReader br = new BufferedReader(new FileReader(file));
      try {
        for (String line;  (line = br.readLine()) != null; ) {
          // Text after ';' is dropped as a comment, and uppercasing means keywords, hosts and keys
          // are all stored in upper case.
          line = line.trim().toUpperCase();
          int c = line.indexOf(';');
          if (c >= 0)
            line = line.substring(0, c);

          StringTokenizer st = new StringTokenizer(line);
          if (!st.hasMoreElements()) continue;  // Skip empty lines.

          String kw = st.nextToken();
          if (!st.hasMoreElements())
            throw new IOException("El fichero 'hosts.txt' está mal " +
                "definido: " + line);
          String host = st.nextToken();
          if (kw.equals("GRANT")) {
            granted.add(host);
          }
          else if (kw.equals("REVOKE")) {
            revoked.add(host);
          }
          else {
            throw new IOException("El fichero 'hosts.txt' está mal " +
                "definido: " + line);
          }

          if (st.hasMoreElements()) {
            if (!kw.equals("GRANT"))
              throw new IOException("El fichero 'hosts.txt' está mal " +
                  "definido: " + line);
            HashSet keys = (HashSet)grantsByHost.get(host);
            if (keys == null) {
              keys = new HashSet();
              grantsByHost.put(host, keys);
            }

            do {
              String key = st.nextToken();
              keys.add(key);

            } while (st.hasMoreElements());
          }
        }
      }
      finally {
        br.close();
      }
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  @Override
  public void checkAccept(String host, int port) {
    try {
      if (!isAllowed(InetAddress.getByName(host)))
        throw new SecurityException("El host '" + host + "' no tiene permiso para conectar");
    }
    catch (UnknownHostException ex) {
      throw new SecurityException(ex.toString());
    }
  }

  @Override
  public void checkPermission(Permission perm) {
    // Every permission is allowed.
  }

  private boolean isAllowed(InetAddress addr) {
    if (addr.isLoopbackAddress())
      return true;

    String host = addr.getHostAddress();
    if (isBlocked(host))
      return false;

    // REVOKE ALL turns the granted set into an allowlist. Otherwise a revoked host is refused, and
    // a host not granted by name or by GRANT ALL gets in only from a site-local address.
    if (revoked.contains("ALL"))
      return granted.contains(host);
    else if (revoked.contains(host))
      return false;
    else if (!granted.contains(host) && !granted.contains("ALL"))
      return addr.isSiteLocalAddress();
    else
      return true;        // Granted
  }

  /**
   * Tells whether <code>keys</code> contains <code>key</code> or a wildcard
   * entry whose prefix begins <code>key</code>.
   */
  private static boolean isKeyGranted(HashSet keys, String key) {
    if (keys.contains(key))
      return true;
    for (Iterator iter = keys.iterator();  iter.hasNext(); ) {
      String k = (String)iter.next();
      if (k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1)))
        return true;
    }
    return false;
  }

  public void checkKey(InetAddress addr, String key, String password) {
    if (addr.isLoopbackAddress())
      return;

    boolean siteLocal = addr.isSiteLocalAddress();
    if (!siteLocal) {
      password = password.toUpperCase();
      // Outside the local network, the uppercased password must be at least 7 characters long and
      // must neither contain the key nor be contained in it.
      if (password.length() < 7 || password.contains(key) || key.contains(password))
        throw new SecurityException("Acceso denegado: clave no permitida");
    }

    HashSet keys;
    // A key granted under ALL passes for any address, and this list is checked before the host's
    // own list.
    if ((keys = (HashSet)grantsByHost.get("ALL")) != null &&
        isKeyGranted(keys, key))
      return;

    String host = addr.getHostAddress();
    if ((keys = (HashSet)grantsByHost.get(host)) != null &&
        isKeyGranted(keys, key))
      return;
    // When no list matched, a site-local address is refused only if its own host has a key list.
    // Other addresses are refused if either their list or the ALL list exists. With no key lists
    // at all, every key passes.
    if (siteLocal) {
      if (keys != null)
        throw new SecurityException("Acceso denegado: dirección rechazada");
    }
    else if (keys != null || grantsByHost.get("ALL") != null)
      throw new SecurityException("Acceso denegado");
  }

  /**
   * Tells whether the host has made more than 10 connections in quick
   * succession.  The count is reset once the host has been quiet for 30 seconds.
   */
  private boolean isBlocked(String host) {
    synchronized (hostStats) {
      ConnectionRecord rec = (ConnectionRecord)hostStats.get(host);
      if (rec == null)
        return false;
      else {
        // Blocking needs more than 10 connections each arriving under a second apart, as counted
        // by recordConnection. Thirty seconds of quiet, or one connection a second or more after
        // the last, clears it.
        if (System.currentTimeMillis() - rec.lastTime > 30000L)
          rec.hitCount = 1;
        return rec.hitCount > 10;
      }
    }
  }


  public void recordConnection(String host) {
    ConnectionRecord rec;
    synchronized (hostStats) {
      if ((rec = (ConnectionRecord)hostStats.get(host)) == null) {
        rec = new ConnectionRecord();
        hostStats.put(host, rec);
      }
      else {
        long lastTime = rec.lastTime;
        rec.lastTime = System.currentTimeMillis();
        if (rec.lastTime - lastTime < 1000L) {
          ++rec.hitCount;
          if (rec.hitCount > 10)
            System.out.println("DoS: " + host);
        }
        else
          rec.hitCount = 1;
      }
    }
  }

  /**
   * Casting to the type parameter is unchecked, so the original Throwable is rethrown as is while
   * the compiler sees no checked exception. This lets the constructor pass IOException out without
   * declaring it.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
