package app.ui;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

// Maneja todas las actividades de red en la aplicación.

public final class Server {


    /// Variables

    //Conexión local: socket para una base de datos incrustada.
    SocketPairFactory localServer;  
    // Socket de servidor para conexiones remotas.
    ServerSocket remoteSocket; 
    // Salida del protocolo de estado.
    DataWriter protocolWriter;
    // Gestor de seguridad de hosts.
    volatile HostSecurityManager securityManager;


    //Diccionario de nombres ->  TreeMap de TableDef.
    private final HashMap catalogs = new HashMap();
    //Bases de datos cargadas -> Objeto de conexión Database.
    private final HashMap databases = new HashMap();
    //Conexiones en curso por nombre de base de datos, protegido por el lock del Server.
    private final HashMap<String,Integer> pendingConnects = new HashMap<>();


    
    // Objeto de sincronización del estado.
    final Object statsLock = new Object();
    /**
     * Maps each session name to an Integer count, and is guarded by statsLock.
     */
    final HashMap<String,Integer> sessionCounts = new HashMap<>();
    /**
     * Iterating over this set requires holding its own lock, as shutdown does.
     */
    final Set activeThreads = Collections.synchronizedSet(new HashSet());


    // Cantidad de conexiones activas.
    volatile int connectionCount;
    // Texto de estado.
    private String statusText;


    final int port; 
    // Salida que descarta todo lo escrito.
    static final PrintStream nullStream = new PrintStream(new NullOutputStream());

    volatile int busyCount;
    volatile int sentCount;
    volatile int errorCount;

    
    //Objetos Thread.
    private Thread acceptThread, remoteThread; 
    // Indica que el servidor sigue activo.
    volatile boolean running; 



    ///// Constructor.


    static { ErrorReporter.installHandler(); }



    // Conexión local.
    public Server() { 
        // Passing 0 means no remote socket, no monitor output and no backup scheduling.
        this(0);
    }



    // Parámetro remoteHost: si no es 0, se abre además un socket de servidor remoto.
    // DbCommandLine (command "bd4", "Servidor") starts it with no parameter.

    Server(int remoteHost) { 
        super();
        try {
            // This is set before any thread starts, because both acceptor loops test it.
            running = true;
            this.port = InstanceLock.writeSessionKey(); 

            boolean remote = remoteHost != 0; 

            // Setup failures are wrapped in an SQLException that keeps the original stack trace.
            // The outer catch then throws it unchecked.
            try { 
                if (remote) {
                    this.remoteSocket = SslSockets.createServerSocket(remoteHost);

                    // Redirige la salida estándar al monitor.
                    System.setOut(new MonitorPrintStream(this)); 
                    this.statusText = "0"; 

                    // Inicializará la variable securityManager.
                    loadPermissions(); 
                }

                //Conexión local
                this.localServer = new SocketPairFactory(); 
                // The local factory is installed on the JDBC Session class, so it is shared by
                // every session.
                db.jdbc.Session.setSocketFactory(this.localServer);
            } catch (Exception x) {
                SQLException e = new SQLException(x.toString());
                e.setStackTrace(x.getStackTrace());
                throw e;
            }

            //Conexión local
            this.acceptThread = new Thread(new LocalConnectionAcceptor(this));
            this.acceptThread.setDaemon(true);
            this.acceptThread.start();

            if (remote)  {
                //Conexión remota
                this.remoteThread = new Thread(new RemoteConnectionAcceptor(this));
                this.remoteThread.start();
                BackupTask.reschedule();
            }

            // The hook calls shutdown when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        } catch (Throwable undeclared) {
            // Relanza la excepción sin declararla.
            throw rethrow(undeclared);
        }
    }



    // Ajusta la cantidad de conexiones y publica el estado.
    synchronized void addConnections(int ccnDelta) {
        // Synchronized on the Server. The status reads, for example, "3" while running and
        // "Cerrando...3" once shutdown has begun.
        connectionCount += ccnDelta;
        statusText = this.running ? (connectionCount + "") :
            ("Cerrando..." + connectionCount);
        publishStatus();
    }



    final void loadPermissions() {
        System.out.println("Lectura de permisos hosts.txt");
        // Java 17 deprecates installing a SecurityManager for the JVM, so it is not installed:
        // RemoteConnectionAcceptor asks it (checkAccept) for every accepted socket.
        this.securityManager = new HostSecurityManager();
    }



    /**
     * Returns the prefix before the first '_'; for example, "sales_2" gives "sales". A name
     * without '_' gives null, and connect then never shares a catalog for it.
     */
    private String databaseNameOf(String databaseName) { 
        String dbname;
        int inx = databaseName.indexOf('_');
        if (inx == -1)
            dbname = null;
        else
            dbname = databaseName.substring(0, inx);
        return dbname;
    }



    final DatabaseSession connect(String dbname, String user, RowHandler rh,
                         LockWaitCancelCheck ckc, String password) throws IOException {
        String usename = databaseNameOf(dbname);
        DatabaseSession cnn;
        TreeMap oldCatalog;
        Database db2 = null;

        // Only a newly created Database receives the cached catalog. An existing one receives
        // null.
        synchronized (this) {
            db2 = (Database)this.databases.get(dbname);
            if (db2 != null) {
                oldCatalog = null;
            } else {
                db2 = new Database(dbname);
                this.databases.put(dbname, db2);
                oldCatalog = usename == null ? null :
                             (TreeMap)this.catalogs.get(usename);
            }
            this.pendingConnects.merge(dbname, 1, Integer::sum);
        }
        cnn = null;
        try { // Una excepción puede producirse dentro del bloque.

            // The session is created outside the lock.
            cnn = db2.newConnection(oldCatalog, user, rh, ckc, password);

            // Comparing identities: if the Database kept the map passed in, the cache is left as
            // is. Otherwise its map is stored under the prefix, even when no map was passed.
            if (usename != null &&
                oldCatalog != db2.takeTableDefs()
            ) {
                TreeMap newCatalog = db2.takeTableDefs();
                synchronized (this) {
                    this.catalogs.put(usename, newCatalog);
                }
            }
            return cnn;
        }
        finally {
            // When creating the session threw, the entry is removed if it has no accesses.
            synchronized (this) {
                this.pendingConnects.merge(dbname, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
            if (cnn == null) 
                releaseDatabase(dbname);
        }
    }



    void disconnect(DatabaseSession thdd) throws IOException {
        thdd.closeSession();
        releaseDatabase(thdd.getDatabaseName());
    }



    /**
     * It shares the Server lock with connect, and it removes the entry only when the access count
     * is zero and no connect for that name is still in progress.
     */
    private synchronized void releaseDatabase(String dbname) {
        Database dbase = (Database)this.databases.get(dbname);
        if (dbase != null) {
            int cing = dbase.getAccessCount();
            assert cing >= 0;
            if (cing == 0 && !this.pendingConnects.containsKey(dbname))
                this.databases.remove(dbname);
        }
    }



    // Envía el estado del servidor por protocolWriter.
 
    final void publishStatus() {
        synchronized (statsLock) {
            // Without a protocol writer, no status is sent.
            if (this.protocolWriter == null)
                return;
            try {
                // permite capturar una IOException lanzada sin declarar
                if (false) {
                    throw (IOException) null;
                }
                // The receiver reads the fields in this order. Write failures are ignored, so they
                // never reach callers.
                this.protocolWriter.writeByte(17); 
                this.protocolWriter.writeInt(this.busyCount);
                this.protocolWriter.writeInt(this.sentCount);
                this.protocolWriter.writeInt(this.errorCount); 
                this.protocolWriter.writeString(statusText);
                this.protocolWriter.writeBoolean(
                    RecordFile.isSyncDisabled());
                this.protocolWriter.flush();
            } catch (IOException x) {}
        }
    }



    //Actualiza HashMap session con el valor de la sesión por nombre.
    final void adjustSessionCount(int dismissal, String name) {
        Integer n;

        synchronized (statsLock) {
            n = this.sessionCounts.get(name);
            if (n == null) {
                assert dismissal > 0;
                this.sessionCounts.put(name, +dismissal);
            } else {
                n = +n.intValue() + dismissal;
                assert n.intValue() >= 0;
                if (n.intValue() == 0)
                    this.sessionCounts.remove(name);
                else
                    this.sessionCounts.put(name, n);
            }
            if (this.protocolWriter != null)
                sendSessionUpdate(dismissal, name, true);
        }
    }



    /**
     * Callers must ensure protocolWriter is non-null. adjustSessionCount checks it while holding
     * statsLock.
     */
    final void sendSessionUpdate(int dismissal, String name, boolean flush) {
        try {
            // permite capturar una IOException lanzada sin declarar
            if (false) {
                throw (IOException) null;
            }
            this.protocolWriter.writeByte(20);
            this.protocolWriter.writeInt(dismissal);
            this.protocolWriter.writeString(name);
            if (flush)
                this.protocolWriter.flush();
        } catch (IOException x) {}
    }



    //Cierra todas las conexiones.

    final void shutdown() {
        // running is cleared first so that both acceptor loops exit. The interrupts wake threads
        // blocked while accepting.
        this.running = false; 
        this.acceptThread.interrupt(); // detiene conexiones locales

        if (this.remoteThread != null)
            this.remoteThread.interrupt(); // detiene conexiones remotas

        // Hace ciclo para garantizar que todas las conexiones se cierren.
        while (this.connectionCount > 0) {

            synchronized (this.activeThreads) {
                Iterator i = this.activeThreads.iterator();

                while (i.hasNext())
                    ((Thread)i.next()).interrupt();
            }
            try {
                if (this.connectionCount > 0)
                    Thread.sleep(500);
            } catch (InterruptedException x) {}
        }
        this.databases.clear();
    }



    /**
     * The cast to T is erased, so a checked exception leaves without being declared. The return
     * type lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }
}
