package app.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSockets {

  private static final String[] enabledCipherSuites =
      { "SSL_DH_anon_WITH_RC4_128_MD5" };

  // Java 17 still has this suite but disables it through the security setting
  // jdk.tls.disabledAlgorithms (entries "RC4" and "anon"); the setting is cleared of those two
  // entries before the first SSL socket is made, on both ends of the connection.
  static {
    String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
    if (disabled != null) {
      StringBuilder kept = new StringBuilder();
      for (String algorithm : disabled.split(",")) {
        algorithm = algorithm.trim();
        if (algorithm.equals("RC4") || algorithm.equals("anon")) continue;
        if (kept.length() > 0) kept.append(", ");
        kept.append(algorithm);
      }
      Security.setProperty("jdk.tls.disabledAlgorithms", kept.toString());
    }
  }

  // The setting bd4.host binds the listener to one address of this machine (e.g. 127.0.0.1);
  // without it, it listens on every address.
  public static ServerSocket createServerSocket(int port) {
    String host = System.getProperty("bd4.host");
    try { return new ServerSocket(port, 0, host == null ? null : InetAddress.getByName(host)); }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  public static Socket acceptSocket(ServerSocket sSock) throws IOException {
    return wrapSocket(sSock.accept(), false);
  }

  public static Socket connectSocket(String host, int port) throws IOException {
    return wrapSocket(new Socket(host, port), true);
  }

  private static SSLSocket wrapSocket(Socket s, boolean clientMode) throws IOException {
    s.setPerformancePreferences(0, 2, 1);  // Latency first, then bandwidth, then connection time.
    s.setTcpNoDelay(true);
    try { s.setTrafficClass(0x10); }   // Low delay.
    catch (IOException exc) {}        // Ignored.
    String host = s.getInetAddress().getHostAddress();
    int port = s.getPort();
    SSLSocket ss = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).
        createSocket(s, host, port, true);
    ss.setEnabledCipherSuites(enabledCipherSuites);
    ss.setUseClientMode(clientMode);
    return ss;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
