package app.ui;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.LinkedList;

public final class SocketPairFactory {

  private final LinkedList pending = new LinkedList();

  /**
   * Create one pair of sockets, both connected to their brand new streams.
   *
   * @return The client side socket.
   */
  public Socket createPair() {
    try {
      PipedStreamPair stream1 = new PipedStreamPair(), stream2 = new PipedStreamPair();
      PipeSocket clientSide = new PipeSocket(stream1.openReader(), stream2.openWriter());
      PipeSocket serverSide = new PipeSocket(stream2.openReader(), stream1.openWriter());

      synchronized (pending) {
        pending.add(serverSide);
        pending.notifyAll();
      }

      // Wait until the server side has been taken by takePair().
      synchronized (serverSide) {
        try { serverSide.awaitClosed(); }
        catch (InterruptedException ex) {
          InterruptedIOException ex2 = new InterruptedIOException();
          ex2.setStackTrace(ex.getStackTrace());
          throw ex2;
        }
      }

      clientSide.setOtherPeer(new WeakReference(serverSide));

      return clientSide;
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  /**
   * The server sits and waits for a pair of new sockets.  It blocks until a connection has
   * actually started.
   *
   * @return The server side socket.
   */
  public Socket takePair() {
    try {
      synchronized (pending) {
        while (pending.isEmpty()) {
          try { pending.wait(); }
          catch (InterruptedException ex) {
            InterruptedIOException ex2 = new InterruptedIOException();
            ex2.setStackTrace(ex.getStackTrace());
            throw ex2;
          }
        }

        PipeSocket pipe = (PipeSocket)pending.removeFirst();

        // Release the client waiting in createPair().
        synchronized (pipe) { pipe.markClosed(); }

        return pipe;
      }
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  public static void setPeer(Socket socket, WeakReference peer) {
    ((PipeSocket)socket).setPeer(peer);
  }

  public static WeakReference getPeer(Socket socket) {
    if (!(socket instanceof PipeSocket))
      return null;
    PipeSocket ps = (PipeSocket)socket;

    // Use this socket's peer, or else the peer of the socket at the other end.
    WeakReference ret = ps.getPeer();
    if (ret != null) return ret;

    ret = ps.getOtherPeer();
    if (ret == null) return null;
    ps = (PipeSocket)ret.get();
    if (ps == null) return null;

    return ps.getPeer();
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
