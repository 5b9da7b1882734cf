package app.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

public class PipeSocket extends Socket {

  private DataReader inbound;
  private DataWriter outbound;

  private boolean open = true;

  private WeakReference peerRef, otherPeerRef;

  public PipeSocket(DataReader inbound, DataWriter outbound) {
    this.inbound = inbound;
    this.outbound = outbound;
  }

  synchronized void awaitClosed() throws InterruptedException {
    try {
      while (open)
        wait();
    }
    catch (Throwable exc) { throw rethrow(exc); }
  }

  synchronized void markClosed() {
    open = false;
    notifyAll();
  }
  
  public void setPeer(WeakReference obj) {
    peerRef = obj;
  }
  
  public WeakReference getPeer() {
    return peerRef;
  }

  public void setOtherPeer(WeakReference obj) {
    otherPeerRef = obj;
  }

  public WeakReference getOtherPeer() {
    return otherPeerRef;
  }

  public DataReader getInbound() {
    return inbound;
  }
  
  public DataWriter getOutbound() {
    return outbound;
  }

  @Override
  public InputStream getInputStream() { throw new UnsupportedOperationException(); }
  @Override
  public OutputStream getOutputStream() { throw new UnsupportedOperationException(); }
  @Override
  public void setTcpNoDelay(boolean on) {}
  @Override
  public void setTrafficClass(int t) {}
  @Override
  public void setSoTimeout(int timeout) {}
  
  @Override
  public void close() {
    try {
      // Both streams are closed only while inbound is still set, and both fields are nulled
      // regardless, so a second close does nothing.
      if (inbound != null) {
        inbound.close();
        outbound.close();
      }
    }
    finally {
      inbound = null; outbound = null;
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
