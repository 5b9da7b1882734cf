package app.ui;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSockets {

  private static final String[] enabledCipherSuites =
      { "SSL_DH_anon_WITH_RC4_128_MD5" };

  public static ServerSocket createServerSocket(int port) {
    try { return new ServerSocket(port); }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  public static Socket acceptSocket(ServerSocket sSock) throws IOException {
    Socket s = sSock.accept();
    return wrapSocket(s, false);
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
