/*
 * Serves one client socket on its own thread, which the constructor starts: run reads the
 * handshake and either opens a database session or, for tag 0x11, becomes the single monitor
 * connection. A session then loops in processRequest, which takes one request tag, dispatches it
 * to a handle method that replies on the DataWriter, and commits or undoes work around it.
 * processRequest can also be reached through ProtocolHandler with a reader other than the main
 * one; in that case it may start a PingThread that listens on the main reader. The ping thread,
 * CancelCheck and processRequest share pingThread, pendingCommand, cancelled and lastActivity
 * under this object's lock. Errors go back to the client as a tag 10 message, and run's finally
 * block releases the streams, socket, session and connection count.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class ClientConnection extends Thread {

    private Socket socket;
    private boolean remote;
    private DatabaseSession session;
    private String connectionId;
    /**
     * Main request stream of the session; processRequest compares its reader argument against it
     * to tell main-stream requests from others, and PingThread reads from it.
     */
    DataReader reader;
    /**
     * Error from a release or auto-commit request that wrote no reply; checkPending throws it on a
     * later request, and sendError clears it once it has been reported.
     */
    private DbException pendingError;
    /**
     * Listener started by startPingThread; processRequest joins it before reading the main stream
     * again, because both read from reader.
     */
    private volatile Thread pingThread;
    /**
     * First non-zero tag read by PingThread; processRequest uses it instead of reading a new tag.
     */
    volatile Integer pendingCommand;
    /**
     * Set by PingThread on tag 15 or a failed read; checkPending and CancelCheck then report
     * cancellation, and the next DbException rolls back the whole transaction.
     */
    volatile boolean cancelled = false;
    /**
     * Time in ms of the last tag read from the main stream; it starts at 0, so the first
     * startPingThread check passes.
     */
    private volatile long lastActivity = 0;
    /**
     * Memory status timer of a monitor connection, cancelled in run's finally block.
     */
    private Timer timer;

    final Server server;

    ClientConnection(Server server, Socket conn, boolean isRemote) throws SocketException {
        this.server = server;
        if (isRemote) {
            // Each remote read blocks at most 10 s; TimeoutInputStream turns this into 9 attempts,
            // about 90 s in all.
            conn.setSoTimeout(10000);
        }
        socket = conn;
        remote = isRemote;
        // The thread starts before the constructor returns, so every field that run uses must be
        // assigned above this call.
        start();
    }

    @Override
    public void run() {
        DataReader in = null;
        DataWriter out = null;
        // Set only after this connection is added to the server count, so the finally block passes
        // -1 only for a counted connection.
        boolean counted = false;
        try {
            InputStream rawIn;
            OutputStream rawOut;
            short peticion;
            if (remote) {
                // The header is a short magic number, which must be 3028, followed by a short
                // protocol version.
                byte[] cabecera = new byte[4];
                try {
                    rawOut = socket.getOutputStream();
                    rawIn = new TimeoutInputStream(server, socket);
                    // A single read call must deliver all 4 bytes, otherwise the handshake fails.
                    if (rawIn.read(cabecera) != cabecera.length) {
                        throw new IOException("Error leyendo cabecera");
                    }
                }
                catch (IOException e) {
                    reportRemoteAddress();
                    throw e;
                }
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(cabecera));
                if (dataInput.readShort() != 3028) {
                    reportRemoteAddress();
                    throw new IOException("Número mágico erróneo");
                }
                peticion = dataInput.readShort();
                in = new StreamValueReader(new InflatingInputStream(rawIn));
                // Everything after the header travels compressed in both directions.
                out = new BinaryDataWriter(new DeflatingOutputStream(rawOut));
            } else {
                // Local pipe connections skip the header and use protocol version 11, the only
                // version startSession accepts.
                peticion = 11;
                in = ((PipeSocket) socket).getInbound();
                out = ((PipeSocket) socket).getOutbound();
            }
            // Published before the first tag is read, so that PingThread and processRequest can
            // identify the main stream.
            reader = in;
            int código = in.readTag();
            // Tag 23 asks for a pack update and must be followed by the login tag 1.
            boolean peticionDePaquete = (código == 23);
            if (peticionDePaquete) {
                assert remote;
                código = in.readTag();
                assert código == 1;
            }
            // Tag 1 logs in and serves requests until the session ends, tag 0x11 runs the monitor
            // loop, and any other tag is recorded against the remote address and refused.
            switch (código) {
                case 1:
                    server.addConnections(1);
                    counted = true;
                    startSession(in, out, peticionDePaquete, peticion);
                    break;
                case 0x11:    //monitor
                    runMonitorSession(in, out);
                    break;
                default:
                    reportRemoteAddress();
                    throw new IOException("Dato inesperado");
            }
        }
        catch (AssertionError e) {
            // If out is still null here, the write fails inside sendError and is ignored there.
            sendError(out, e);
        }
        catch (Exception e) {
            sendError(out, e);
        }
        finally {
            Thread.interrupted(); // por si se ha cancelado y lo ha capturado la E/S
            try {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // The monitor slot is released only if this connection holds it, under the same
                // lock that runMonitorSession and MonitorPrintStream use.
                synchronized (server.statsLock) {
                    if (server.protocolWriter == out) {
                        server.protocolWriter = null;
                    }
                }
                closeReader(in);
                closeWriter(out);
                closeSocket(socket);
                socket = null;
                pingThread = null;
                // The session is already null after a close request (tag 16).
                if (session != null) {
                    server.disconnect(session);
                    session = null;
                }
            }
            catch (Exception e) {
            }
            finally {
                // Runs even when cleanup threw, passing -1 only for a connection that was counted
                // and 0 otherwise.
                server.addConnections(counted ? -1 : 0);
            }
        }
    }

    /**
     * These close helpers accept null and log any Throwable, so one failed close does not stop the
     * rest of the cleanup in run.
     */
    private void closeReader(DataReader r) {
        try {
            if (r != null) {
                r.close();
            }
        }
        catch (Throwable e) {
            ErrorReporter.logError(e);
        }
    }

    private void closeWriter(DataWriter w) {
        try {
            if (w != null) {
                w.close();
            }
        }
        catch (Throwable e) {
            ErrorReporter.logError(e);
        }
    }

    private void closeSocket(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        }
        catch (Throwable e) {
            ErrorReporter.logError(e);
        }
    }

    /**
     * Reports a failed handshake or login to the security manager by host address; local
     * connections are not recorded.
     */
    private void reportRemoteAddress() {
        if (remote) {
            String dirección = socket.getInetAddress().getHostAddress();
            server.securityManager.recordConnection(dirección);
        }
    }

    /**
     * The first value must equal the server's port, and only one monitor may hold
     * server.protocolWriter; if either check fails, the method returns and run closes the
     * connection.
     */
    private void runMonitorSession(DataReader in, DataWriter out) throws SocketException {
        if (in.readLength() != server.port) {
            return;
        }
        synchronized (server.statsLock) {
            if (server.protocolWriter != null) {
                return;
            }
            // Claims the writer, acknowledges with 0x11 and replays the current session count for
            // each connection id, all under statsLock so that console lines from
            // MonitorPrintStream cannot interleave.
            server.protocolWriter = out;
            server.protocolWriter.writeByte(0x11);
            for (Map.Entry<String, Integer> entrada: server.sessionCounts.entrySet()) {
                int sessionCount = entrada.getValue();
                String id = entrada.getKey();
                server.sendSessionUpdate(sessionCount, id, false);
            }
            server.protocolWriter.flush();
        }
        // A monitor may stay idle for any length of time, so read timeouts are turned off.
        socket.setSoTimeout(0);
        startTimer();
        // Commands are read until the server stops and no client connections remain.
        while (server.running || server.connectionCount > 0) {
            int código = in.readTag();
            switch (código) {
                case 22:
                    // Command 22 stops the server and ends the JVM through System.exit, so the
                    // break below is never reached.
                    server.running = false;
                    System.out.println("Shutdown...");
                    server.addConnections(0);
                    server.shutdown();
                    System.exit(0);
                    break;
                case 0x12:
                    server.loadPermissions();
                    break;
                case 0x13:
                    // The flag read here is passed unchanged to RecordFile.setSyncDisabled.
                    boolean sincrCache = in.readBoolean();
                    System.out.println("Caché de escritura: " + sincrCache);
                    RecordFile.setSyncDisabled(sincrCache);
                    break;
                case 26:
                    System.out.println("Memory GC...");
                    System.gc();
                    break;
                case 24:
                    BackupTask.reschedule();
                    break;
                case 25:
                    // Command 25 reschedules the backup and also starts one at once; 24 only
                    // reschedules.
                    BackupTask.reschedule();
                    BackupTask.startNow();
                    break;
                default:
                    System.out.println("Petición errónea del monitor.");
                    break;
            }
        }
    }

    /**
     * Reads the database name and login, both upper-cased, and the password exactly as sent, then
     * opens the session; any failure in that step is recorded against the remote address before it
     * propagates.
     */
    private void startSession(DataReader in, DataWriter out, boolean arranque, int version) throws IOException {
        boolean completo = false;
        try {
            String nombreBD = in.readString().toUpperCase();
            String login = in.readString().toUpperCase();
            String password = in.readString();
            openDatabase(nombreBD, login, password);
            session.setGrant(remote, password);
            completo = true;
        }
        finally {
            if (!completo) {
                reportRemoteAddress();
            }
        }
        // A pack request (tag 23) is served after login and before the version check.
        if (arranque) {
            PackUpdater.sendPack(in, out, version);
        }
        // Only protocol version 11 is served; the reply byte 1 tells the client that the session
        // is ready.
        if (version == 11) {
            out.writeByte(1);
            out.flush();
            try {
                // The thread stays registered in activeThreads, and counted under connectionId,
                // for the whole request loop.
                server.activeThreads.add(this);
                server.adjustSessionCount(1, connectionId);
                // The loop ends when the thread is interrupted or processRequest throws, for
                // example the EOFException that follows a close request.
                while (!isInterrupted()) {
                    processRequest(in, out);
                }
            }
            finally {
                server.activeThreads.remove(this);
                // Thread.interrupted also clears the flag; the message is printed only when the
                // loop ended by an exception rather than by an interrupt.
                if (!Thread.interrupted()) {
                    System.out.println("FIN conexión");
                }
                server.adjustSessionCount(-1, connectionId);
            }
        } else  {
            throw new IOException("Versión errónea del protocolo");
        }
    }

    /**
     * Handles one request: it picks where the tag comes from, dispatches it, then applies the
     * commit flag, or undoes the work if a DbException occurs. startSession calls it in a loop
     * with the main reader, and ProtocolHandler calls it with the reader it is given.
     */
    final void processRequest(DataReader in, DataWriter out) {
        try {
            if (session == null) {
                throw new EOFException();
            } else if (!server.running) {
                throw new IOException("El servidor ha sido detenido por motivos administrativos.");
            }
            boolean commit = false;
            // These sizes, taken before the request runs, are the points endRollback returns to
            // when a DbException hits a request that had no commit flag.
            int journalSize = session.journalSize();
            int undoSize = session.undoSize();
            try {
                int mensaje;
                // CancelCheck locks the same object, so only one thread at a time starts or joins
                // a ping thread.
                synchronized (this) {
                    if (in == reader) {
                        // A running ping thread reads from the same stream, so it must finish
                        // before this thread reads; an interrupt during the wait becomes an
                        // InterruptedIOException that keeps the same stack trace.
                        if (pingThread != null) {
                            try {
                                pingThread.join();
                            }
                            catch (InterruptedException e) {
                                IOException e2 = new InterruptedIOException();
                                e2.setStackTrace(e.getStackTrace());
                                throw e2;
                            }
                            finally {
                                pingThread = null;
                            }
                        }
                        // A tag already taken by the ping thread is used first, and 15 cancel
                        // markers are skipped by reading on; the stored tag is never 0, because
                        // the ping thread keeps reading past 0 tags.
                        if (pendingCommand == null) {
                            mensaje = in.readTag();
                        } else {
                            mensaje = pendingCommand;
                            pendingCommand = null;
                            while (mensaje == 15) {
                                mensaje = in.readTag();
                            }
                        }
                        lastActivity = System.currentTimeMillis();
                    } else {
                        // For a reader other than the main one, a ping thread starts to watch the
                        // main stream once it has been quiet for 5 s, while this thread reads the
                        // other data.
                        startPingThread();
                        mensaje = in.readTag();
                    }
                }
                switch (mensaje) {
                    // Tag 0 does nothing, and 15 is a cancel marker with nothing more to do; 27 is
                    // followed by a count and that many tags, which are read and discarded.
                    case 0:
                        break;
                    case 14:
                        handleCommit(out);
                        break;
                    case 13:
                        handleSetAutoCommit(in, out);
                        break;
                    case 2:
                        commit = in.readBoolean();
                        handleExecute(in, out);
                        break;
                    case 3:
                        commit = in.readBoolean();
                        handleFetch(in, out, false);
                        break;
                    case 4:
                        commit = in.readBoolean();
                        handleFetch(in, out, true);
                        break;
                    case 6:
                        commit = in.readBoolean();
                        handleUpdate(in, out);
                        break;
                    case 5:
                        handleRelease(in, out);
                        break;
                    case 8:
                        commit = in.readBoolean();
                        handleBatch(in, out);
                        break;
                    case 16:
                        handleClose(out);
                        break;
                    case 15:
                        break;
                    case 27:
                        int n = in.readLength();
                        for (; n > 0; n--) {
                            in.readTag();
                        }
                        break;
                    default:
                        throw new IOException("Error en protocolo: " + mensaje);
                }
                // Reached only when the handler returned normally; requests 2, 3, 4, 6 and 8 read
                // their commit flag before calling the handler.
                if (commit) {
                    session.endCommit(false);
                }
            }
            catch (DbException e) {
                // A committing or cancelled request rolls back the whole transaction and clears
                // the cancel; otherwise only this request is undone. The error is then sent and
                // processRequest returns normally.
                if (commit || cancelled) {
                    cancelled = false;
                    session.rollback();
                } else {
                    session.endRollback(journalSize, undoSize);
                }
                sendError(out, e);
            }
        }
        catch (Throwable t) {
            // Any other throwable, checked ones included, propagates unchanged; in startSession it
            // ends the request loop.
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts a listener on the main stream when none is running and at least 5000 ms have passed
     * since the last tag: if the last tag came at 10,000 ms, a call at 14,000 ms starts nothing
     * and one at 15,000 ms starts a thread. Both callers hold this connection's lock.
     */
    final void startPingThread() {
        if (pingThread == null && System.currentTimeMillis() - lastActivity >= 5000L) {
            pingThread = new PingThread(this);
            pingThread.start();
        }
    }

    /**
     * Writes tag 10, the message, and then the stack trace as a short count followed by class,
     * method, file ('' when absent) and line for each frame; write failures are ignored.
     */
    private void sendError(DataWriter output, Throwable problem) {
        // Reporting the deferred error clears it, so checkPending does not throw it again.
        if (pendingError == problem) {
            pendingError = null;
        }
        String mens = problem.getMessage();
        if (mens == null) {
            mens = "";
        }
        // A message that already holds the marker is sent unchanged; otherwise the database name
        // is appended, and for a DbException with detail the marker and the detail follow, so 'Bad
        // key' on database DEMO with detail 'd' becomes 'Bad key\nBase de Datos:
        // DEMO\n#StackTrace#\nd\n'.
        if (mens.indexOf("#StackTrace#") < 0) {
            StringBuilder constructor = new StringBuilder();
            constructor.append(mens);
            if (session != null) {
                String info = "Base de Datos: " + session.getDatabaseName();
                if (mens.indexOf(info) < 0) {
                    if (constructor.length() > 0) {
                        constructor.append('\n');
                    }
                    constructor.append(info);
                }
            }
            if (problem instanceof DbException) {
                String detalle = ((DbException) problem).getDetail();
                if (detalle != null) {
                    if (constructor.length() > 0) {
                        constructor.append('\n');
                    }
                    constructor.append("#StackTrace#");
                    constructor.append('\n').append(detalle).append('\n');
                }
            }
            mens = constructor.toString();
        }
        try {
            output.writeByte(10);
            output.writeString(mens);
            StackTraceElement[] trace = problem.getStackTrace();
            output.writeShort(trace.length);
            for (StackTraceElement e : trace) {
                output.writeString(e.getClassName());
                output.writeString(e.getMethodName());
                String fileName = e.getFileName();
                output.writeString(fileName == null ? "" : fileName);
                output.writeShort(e.getLineNumber());
            }
            output.flush();
        }
        catch (Exception e) {
        }
    }

    /**
     * Remote clients are checked by host address, login and password before the name is validated,
     * and the host address replaces 'local' in connectionId; a local pipe gives for example
     * 'SALES:ADMIN:local' and passes a null address.
     */
    private void openDatabase(String database, String username, String password) throws IOException {
        String dirección = null;
        String conexión = "local";
        if (remote) {
            InetAddress sockInetAddr = socket.getInetAddress();
            conexión = dirección = sockInetAddr.getHostAddress();
            server.securityManager.checkKey(sockInetAddr, username, password);
        }
        DbPaths.validateDbName(database);
        ProtocolHandler rowHandler = new ProtocolHandler(this);
        CancelCheck cancel = new CancelCheck(this);
        connectionId = database + ":" + username + ":" + conexión;
        session = server.connect(database, username, rowHandler, cancel, dirección);
        // A local pipe socket is linked to the new session's self reference.
        if (!remote) {
            SocketPairFactory.setPeer(socket, session.getSelfRef());
        }
    }

    /**
     * Registers a new cursor from the request and reads its level and cache flag before executing,
     * removing the cursor on any failure so the id is not left registered. The reply is tag 2, the
     * id and the count; a count of -1 means a result follows, sent by sendResult and then
     * result.step.
     */
    private void handleExecute(DataReader in, DataWriter out) throws IOException {
        boolean fallo = true;
        int idSentencia = session.registerCursor(in);
        StatementExecutor cmd = session.getCursor(idSentencia);
        cmd.setLevel(in.readShort());
        boolean cache = in.readBoolean();
        int modCount;
        try {
            modCount = cmd.execute(in, out);
            assert modCount >= -1;
            // Deferred errors and cancellation come out here, after execution, so the cursor is
            // removed just as for any other failure.
            checkPending();
            fallo = false;
        }
        finally {
            if (fallo) {
                session.removeCursor(idSentencia);
            }
        }
        BaseCursor result = null;
        if (modCount == -1) {
            result = cmd.getResult();
            result.release();
        }
        out.writeByte(2);
        out.writeInt(idSentencia);
        out.writeInt(modCount);
        if (modCount == -1) {
            sendResult(out, result, cache);
            result.step(in, out);
        }
        out.flush();
    }

    /**
     * Follows the same flow as handleExecute, except that tag 4 registers a child stream and tag 3
     * a plain stream, and the reply tag matches the request.
     */
    private void handleFetch(DataReader in, DataWriter out, boolean secuencial) throws IOException {
        boolean fallo = true;
        int idSentencia = (secuencial ? session.registerChildStream(in) : session.registerStream(in));
        ParameterizedCommand cmd = (ParameterizedCommand) session.getCursor(idSentencia);
        cmd.setLevel(in.readShort());
        boolean cache = in.readBoolean();
        int modCount;
        try {
            modCount = cmd.execute(in, out);
            assert modCount >= -1;
            checkPending();
            fallo = false;
        }
        finally {
            if (fallo) {
                session.removeCursor(idSentencia);
            }
        }
        BaseCursor result = null;
        if (modCount == -1) {
            result = cmd.getResult();
            result.release();
        }
        out.writeByte(secuencial ? 4 : 3);
        out.writeInt(idSentencia);
        out.writeInt(modCount);
        if (modCount == -1) {
            sendResult(out, result, cache);
            result.step(in, out);
        }
        out.flush();
    }

    private void handleRelease(DataReader in, DataWriter out) {
        // On a remote connection's main stream, no reply is written and a DbException is kept in
        // pendingError for the next checkPending; otherwise the reply is tag 5 and errors
        // propagate.
        boolean pingRespond = remote && (in == reader);
        try {
            session.removeCursor(in.readLength());
            if (!pingRespond) {
                out.writeByte(5);
                out.flush();
            }
        }
        catch (DbException e) {
            if (!pingRespond) {
                throw e;
            }
            pendingError = e;
        }
    }

    /**
     * Runs an already registered cursor by its id; unlike handleExecute it does not remove the
     * cursor on failure, and its reply is tag 6 with the count but no id.
     */
    private void handleUpdate(DataReader in, DataWriter out) throws IOException {
        int idSentencia = in.readLength();
        StatementExecutor cmd = session.getCursor(idSentencia);
        cmd.setLevel(in.readShort());
        // La siguiente lectura tiene que efectuarse antes de ejecutar cmd
        boolean cache = in.readBoolean();
        int modCount = cmd.execute(in, out);
        assert modCount >= -1;
        checkPending();
        BaseCursor result = null;
        if (modCount == -1) {
            result = cmd.getResult();
            result.release();
        }
        out.writeByte(6);
        out.writeInt(modCount);
        if (modCount == -1) {
            sendResult(out, result, cache);
            result.step(in, out);
        }
        out.flush();
    }

    /**
     * A ProcedureResultCursor that needs conversion is serialized even when the client did not ask
     * for caching; the flag actually used is written first.
     */
    private void sendResult(DataWriter out, BaseCursor result, boolean cache) {
        if (!cache) {
            cache = (result instanceof ProcedureResultCursor) && ((ProcedureResultCursor) result).needsConversion();
        }
        out.writeBoolean(cache);
        if (cache) {
            result.serialize(out);
        }
    }

    /**
     * Steps the existing result of the cursor whose id is read first; no reply tag is written
     * here, only what result.step writes.
     */
    private void handleBatch(DataReader in, DataWriter out) throws IOException {
        int levels = in.readLength();
        StatementExecutor cmd = session.getCursor(levels);
        cmd.setLevel(in.readShort());
        BaseCursor result = cmd.getResult();
        result.release();
        checkPending();
        result.step(in, out);
        out.flush();
    }

    /**
     * Follows the same no-reply rule as handleRelease on a remote main stream; a pending
     * cancellation fails the request before endCommit runs.
     */
    private void handleSetAutoCommit(DataReader in, DataWriter out) throws IOException {
        boolean pingRespond = remote && (in == reader);
        try {
            if (cancelled) {
                throw new TransactionCancelledException();
            }
            boolean commit = in.readBoolean();
            session.endCommit(commit);
            if (!pingRespond) {
                out.writeByte(13);
                out.flush();
            }
        }
        catch (DbException e) {
            if (!pingRespond) {
                throw e;
            }
            pendingError = e;
        }
    }

    /**
     * Checks for a deferred error or a cancel, rolls the session back, and acknowledges with tag
     * 14.
     */
    private void handleCommit(DataWriter out) throws IOException {
        checkPending();
        session.rollback();
        out.writeByte(14);
        out.flush();
    }

    /**
     * A deferred error takes precedence over cancellation, and pendingError stays set until
     * sendError reports it.
     */
    private void checkPending() {
        if (pendingError != null) {
            throw pendingError;
        } else if (cancelled) {
            throw new TransactionCancelledException();
        }
    }

    /**
     * With session set to null, the next processRequest throws EOFException, which ends the
     * request loop.
     */
    private void handleClose(DataWriter out) throws IOException {
        server.disconnect(session);
        session = null;
        out.writeByte(16);
        out.flush();
    }

    /**
     * Reports memory to the monitor at once and then every 2000 ms.
     */
    private void startTimer() {
        TimerTask task = new MemoryMonitorTask(this);
        timer = new Timer();
        timer.schedule(task, 0L, 2000L);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
