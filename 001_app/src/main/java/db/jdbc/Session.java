/*
 * Manages the channel to the data server. The URL constructor parses a jdbc:bd4 URL and opens
 * either a network socket or a socket pair from a static factory. It then logs in; on a network
 * socket it first writes a raw header and wraps the streams in compression. The second constructor
 * takes ready channels. readResponse reads reply tags, skipping tag-27 records and turning tag 10
 * into an SQLException that carries the server's stack trace. Commit, rollback and close each send
 * a one-byte command. The pendingCommit flag, set as a side effect of isAutoCommit, decides
 * whether commit and rollback messages go out.
 */
package db.jdbc;

import app.ui.BinaryDataWriter;
import app.ui.ByteArrayWriter;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.DbPaths;
import app.ui.DeflatingOutputStream;
import app.ui.InflatingInputStream;
import app.ui.PackUpdater;
import app.ui.PeriodicFlushOutputStream;
import app.ui.PipeSocket;
import app.ui.QueryParser;
import app.ui.SocketPairFactory;
import app.ui.SslSockets;
import app.ui.StreamValueReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Session de comunicación con el servidor de datos.
 */
public final class Session {

  /**
   * parseUrl stores the whole URL here, not just the address.
   */
  private String host;
  private String database;
  /**
   * Set by parseUrl from the URL path, upper-cased, and sent as the first string of the login
   * message.
   */
  private String user;
  /**
   * Placed before the next server error message and then cleared; other replies leave it in place.
   */
  private String pendingMessage;
  private Socket socket;
  private DataReader input;
  private DataWriter output;
  /**
   * Only set on the network path; its periodic flushing starts after login succeeds.
   */
  private PeriodicFlushOutputStream writer;

  private final QueryParser registry = new QueryParser();
  /**
   * Guarded by its own monitor and drained first-in, first-out.
   */
  private final LinkedList callbacks = new LinkedList();
  // <BaseStatement>
  private boolean pendingCommit;
  /**
   * True when a port was given or the address is not loopback, which means a real socket with
   * compressed streams.
   */
  private boolean local;
  private boolean loopback;
  /**
   * Guarded by readLock; sendRollback checks it to avoid waiting while another reader holds the
   * stream.
   */
  private boolean reading; // Session.readResponse está leyendo
  private boolean autoCommit = true;
  private final Object readLock = new Object();
  private Runnable onConnect;
  /**
   * Shared by all sessions; when set, URLs may omit the address, port and database.
   */
  private static SocketPairFactory socketFactory;

  public Session(String url, String user, String password) throws SQLException {
    // A null user is rejected before any parsing or connecting.
    if (user == null) {
      throw new SQLException("Acceso denegado");
    }

    try {
      parseUrl(url);
      handshake(user, password);
    } catch (IOException ioe) {
      // The socket is closed on either failure, and an IOException becomes a generic denial that
      // keeps the I/O stack trace.
      closeSocketQuietly();
      SQLException error = new SQLException("Acceso denegado");
      error.setStackTrace(ioe.getStackTrace());
      throw error;
    } catch (SQLException sqle) {
      closeSocketQuietly();
      throw sqle;
    }
  }

  private void closeSocketQuietly() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // se ignora
      }
      socket = null;
    }
  }

  public Session(Runnable onConnect, DataReader input, DataWriter output, String host, String database) {
    this.onConnect = onConnect;
    this.input = input;
    this.output = output;
    this.host = host;
    this.database = database;
  }

  private void parseUrl(String url) throws SQLException {
    this.host = url;

    String protocol = "jdbc:bd4://";
    String address = "localhost";
    int port = 0;

    if (!url.startsWith(protocol)) {
      throw new SQLException("Protocolo erróneo: " + url);
    }

    String cropped = url.substring(protocol.length());
    int colon = cropped.indexOf(':');

    if (socketFactory == null && colon == -1) {
      throw new SQLException("No se ha especificado la dirección y/o el número de puerto donde hay que conectar.");
    }

    if (colon != -1) {
      address = cropped.substring(0, colon);
      cropped = cropped.substring(colon + 1);
    }

    int slash = cropped.indexOf('/');

    if (socketFactory == null && slash == -1) {
      throw new SQLException("No se ha especificado el nombre de la base de datos.");
    }

    if (colon != -1 && slash != -1) {
      // A port is parsed only when both a colon and a slash are present; a non-numeric port raises
      // NumberFormatException, not SQLException.
      port = Integer.parseInt(cropped.substring(0, slash));
      cropped = cropped.substring(slash + 1);
    }

    try {
      user = cropped.toUpperCase();
      DbPaths.validateDbName(user);

      loopback = (address.equals("127.0.0.1") || address.equalsIgnoreCase("localhost"));
      local = (port != 0 || !loopback);

      if (local) {
        socket = SslSockets.connectSocket(address, port);
      } else {
        socket = socketFactory.createPair();
      }
    } catch (IOException ioe) {
      throw new SQLException("No puedo conectar con " + address + ":" + port + "\n" + ioe.getMessage());
    }
  }

  /**
   * The constructor passes its user argument as database, so this.database receives the
   * upper-cased login user.
   */
  private void handshake(String database, String password) throws IOException, SQLException {
    InputStream sin;
    OutputStream sout;

    this.database = database.toUpperCase();

    if (local) {
      sin = socket.getInputStream();
      sout = socket.getOutputStream();

      // cabecera inicial, escrita directamente en el socket
      ByteArrayWriter bytes = new ByteArrayWriter(4);
      // This header is written straight to the socket before the deflate and inflate wrappers, so
      // it is never compressed.
      // Two shorts, magic number 3028 and protocol version 11, as ClientConnection reads them.
      bytes.writeShort(0x0BD4);
      bytes.writeShort(0x000B);

      sout.write(bytes.getBuffer());
      sout.flush();

      // ahora los streams encapsulados
      writer = new PeriodicFlushOutputStream(new DeflatingOutputStream(sout));

      input = new StreamValueReader(new InflatingInputStream(sin));
      output = new BinaryDataWriter(writer);

      if (PackUpdater.isPackAvailable()) {
        // Written before the login message so the server expects pack information after it.
        output.writeByte(23);
      }
    } else {
      // Without a network socket, the socket comes from the factory as a PipeSocket and its
      // channels are used as they are, uncompressed.
      input = ((PipeSocket) socket).getInbound();
      output = ((PipeSocket) socket).getOutbound();
    }

    output.writeByte(1);
    output.writeString(user);
    output.writeString(this.database);
    // A null password is sent as an empty string.
    output.writeString(password == null ? "" : password);

    if (local && PackUpdater.isPackAvailable()) {
      PackUpdater.sendPackInfo(output);
    }

    output.flush();

    if (local && PackUpdater.isPackAvailable()) {
      // The tag-23 reply and the update download must both finish before the login reply is read.
      readResponse(23);
      PackUpdater.downloadUpdate(input, output);
    }

    readResponse(1);

    if (writer != null) {
      // Started only after a successful login, so the handshake is flushed explicitly.
      writer.startTimer();
    }
  }

  /**
   * Establece la fábrica de sockets usada cuando no se conecta por red.
   */
  public static void setSocketFactory(SocketPairFactory factory) {
    socketFactory = factory;
  }

  /**
   * Registra un statement pendiente.
   */
  public void addCallback(BaseStatement statement) {
    synchronized (callbacks) {
      callbacks.add(statement);
    }
  }

  /**
   * Procesa los statements pendientes en el orden en que se registraron.
   */
  public void drainCallbacks() {
    // Calls close on each statement while holding the lock; statements added by the same thread
    // during draining are also processed, because the loop checks isEmpty again.
    synchronized (callbacks) {
      while (!callbacks.isEmpty()) {
        ((BaseStatement) callbacks.removeFirst()).close();
      }
    }
  }

  /**
   * Lee la respuesta del servidor y comprueba que su etiqueta sea la esperada.
   */
  public void readResponse(int statusExpected) throws SQLException {
    // Waits for one reply tag; on EOF or a wrong tag the error is "Acceso denegado" while
    // expecting login (1) or pack (23) replies, and otherwise a data error.
    try {
      // permite capturar una IOException lanzada sin declarar
      if (false) {
        throw (IOException) null;
      }
      synchronized (readLock) {
        reading = true;
      }

      // The connect hook runs before every read, not only the first.
      if (onConnect != null) {
        onConnect.run();
      }

      while (true) {
        int tag;

        try {
          // permite capturar una InterruptedIOException lanzada sin declarar
          if (false) {
            throw (InterruptedIOException) null;
          }
          while (true) {
            // Tag-27 records are skipped: a length is read, then that many tags are discarded,
            // before the next tag is read.
            tag = input.readTag();

            if (tag != 27) {
              break;
            }

            // se descartan los datos que acompañan a la etiqueta 27
            for (int count = input.readLength(); count > 0; count--) {
              input.readTag();
            }
          }
        } catch (InterruptedIOException iioe) {
          // lectura interrumpida: se vuelve a intentar
          continue;
        }

        if (tag != statusExpected) {
          if (tag == 10) {
            String message = input.readString();

            // añadir también stack trace del servidor
            int len = input.readShort();
            // The frame count is read as a short.
            StackTraceElement[] serverTrace = new StackTraceElement[len];

            for (int i = 0; i < serverTrace.length; i++) {
              String clase = input.readString();
              String funcion = input.readString();
              String nombre = input.readString();
              short linea = input.readShort();

              // An empty file name becomes null, which StackTraceElement accepts.
              if (nombre.length() == 0) {
                nombre = null;
              }

              serverTrace[i] = new StackTraceElement(clase, funcion, nombre, linea);
            }

            StringBuilder buffer = new StringBuilder();

            if (pendingMessage != null) {
              buffer.append(pendingMessage).append("\n\n");
              pendingMessage = null;
            }

            SQLException error = new SQLException(message);
            StackTraceElement[] clientTrace = error.getStackTrace();
            // Server frames come first; for example, 2 server frames and 5 client frames give a
            // 7-element trace with the server frames at indices 0 and 1.
            StackTraceElement[] stackTrace = new StackTraceElement[serverTrace.length + clientTrace.length];

            System.arraycopy(serverTrace, 0, stackTrace, 0, serverTrace.length);
            System.arraycopy(clientTrace, 0, stackTrace, serverTrace.length, clientTrace.length);
            error.setStackTrace(stackTrace);

            throw error;
          }

          if (statusExpected != 1 && statusExpected != 23) {
            throw new SQLException("Dato inesperado");
          }

          throw new SQLException("Acceso denegado");
        }

        return;
      }
    } catch (EOFException eofe) {
      if (statusExpected != 1 && statusExpected != 23) {
        throw new SQLException(eofe.getMessage());
      }

      throw new SQLException("Acceso denegado");
    } catch (IOException ioe) {
      throw new SQLException(ioe.getMessage());
    } finally {
      synchronized (readLock) {
        // Cleared whatever the outcome, so sendRollback never sees a stale reading flag.
        reading = false;
      }
    }
  }

  public void sendAutoCommit(boolean enforce) throws SQLException {
    try {
      // permite capturar una IOException lanzada sin declarar
      if (false) {
        throw (IOException) null;
      }
      // Sends nothing unless isAutoCommit has flagged a pending commit.
      if (pendingCommit) {
        output.writeByte(13);
        output.writeBoolean(enforce);
        output.flush();

        // Network sessions do not wait for the tag-13 reply; pipe sessions do.
        if (!local) {
          readResponse(13);
        }

        pendingCommit = false;
      }
    } catch (IOException ioe) {
      throw new SQLException(ioe.getMessage());
    }
  }

  /**
   * Si se está leyendo una respuesta, envía el mensaje sin esperar contestación.
   */
  public void sendRollback() throws SQLException {
    try {
      // permite capturar una IOException lanzada sin declarar
      if (false) {
        throw (IOException) null;
      }
      // While another thread is inside readResponse, tag 15 is written without waiting for a
      // reply, whether or not a commit is pending, and pendingCommit is left as is.
      synchronized (readLock) {
        if (reading) {
          output.writeByte(15);
          output.flush();

          return;
        }
      }

      // Otherwise a full tag-14 round trip happens, and only when a commit is pending.
      if (pendingCommit) {
        output.writeByte(14);
        output.flush();

        readResponse(14);
        pendingCommit = false;
      }
    } catch (IOException ioe) {
      throw new SQLException(ioe.getMessage());
    }
  }

  public void close() throws SQLException {
    // A null input means the session is already closed or was never connected, so repeated calls
    // are harmless.
    if (input == null) {
      return;
    }

    try {
      try {
        // The server-side close round trip happens only for loopback addresses with a socket.
        if (socket != null && loopback) {
          // cerrar la session en el servidor
          output.writeByte(16);
          output.flush();

          readResponse(16);
        }
      } finally {
        // Cerrar sockets y streams
        input.close();
        output.close();

        input = null;
        output = null;

        if (socket != null) {
          socket.close();
          socket = null;
        }
      }
    } catch (IOException ioe) {
      SQLException error = new SQLException(ioe.getMessage());
      error.setStackTrace(ioe.getStackTrace());
      throw error;
    }
  }

  public String getHost() {
    return host;
  }

  public DataReader getInput() {
    return input;
  }

  public DataWriter getOutput() {
    return output;
  }

  /**
   * The login user, not the database: handshake stores it upper-cased, ConnectionPipe passes its
   * session's user name, and RemoteConnection.getMetaData hands it out as getUserName. The
   * database name from the URL is kept in user.
   */
  public String getDatabase() {
    return database;
  }

  public QueryParser getRegistry() {
    return registry;
  }

  public void setAutoCommit(boolean autoCommit) {
    this.autoCommit = autoCommit;
  }

  public boolean isAutoCommit() {
    // Reading the mode also sets pendingCommit to its opposite; commit and rollback send nothing
    // until this has been called with auto-commit off.
    pendingCommit = !autoCommit;

    return autoCommit;
  }

  public boolean isLocal() {
    return local;
  }

  public void setPendingMessage(String pendingMessage) {
    this.pendingMessage = pendingMessage;
  }

  public WeakReference getWeakOwner() {
    // Null when no socket factory is installed; otherwise the factory's peer lookup for this
    // session's socket.
    return (socketFactory == null ? null : SocketPairFactory.getPeer(socket));
  }
}
