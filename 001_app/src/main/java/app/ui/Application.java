/*
 * Builds the main frame of a multi-window desktop database program: a toolbar above a desktop pane
 * that hosts forms, reports, processes and search dialogs, plus console streams for output and
 * errors. Subclasses supply those windows through the create hooks, and the get methods cache each
 * one by name behind a weak reference, so a collected window is rebuilt on the next request. A
 * connection is set once, through setHost, obtainConnection and setConnection, and the menu
 * builders add items only for keys that the access registry allows. Window bounds are packed into
 * longs, collected into storedBounds and written to user preferences. A static counter shared by
 * all instances ends the VM when the last frame is released.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import db.jdbc.ConnectionFactory;
import lib.util.Described;
import lib.util.PlatformUtil;
import lib.util.SimpleHolder;

/**
 * Classic desktop application with multiple windows.
 */
public abstract class Application extends BaseFrame
{
    /**
     * Both streams are created in the constructor and closed in release; printError and
     * printMessage write through errStream.
     */
    private PrintStream outStream;
    private PrintStream errStream;

    // Connection to database, may be null.
    volatile Connection connection;

    /**
     * Receives the command+W binding on Mac OS and the drag listeners. Its first, previous, next
     * and last buttons are handed to the help window, and its manual button gets a listener once a
     * permission checker is set.
     */
    private MaintenanceToolBar toolBar;
    /**
     * Holds every internal frame; canClose, showWindowMenu and showHelp all work on the frames it
     * contains.
     */
    CascadingDesktopPane desktop;
    /**
     * Reused by showWindowMenu, which empties and refills it on each call.
     */
    private JPopupMenu windowMenu = new JPopupMenu();
    /**
     * Kept in insertion order and capped at 10 by addRecent, which drops the oldest entry first.
     */
    LinkedHashSet recentItems = new LinkedHashSet(); // list of Object
    /**
     * The four window maps are filled by the get methods and emptied by the matching dispose
     * methods. Values are weak references, so an entry may point at a collected window, and
     * dereference then yields null.
     */
    private HashMap forms = new HashMap(); // String name --> WeakReference window
    private HashMap reports = new HashMap(); // String name --> WeakReference window
    private HashMap processes = new HashMap(); // String name --> WeakReference window
    private HashMap searchDialogs = new HashMap(); // dialog name --> WeakReference window
    /**
     * Keys are a prefix (Frm_, Bus_, Inf_, Vis_ or Pro_) plus the window name, or FrameApp for
     * this frame. Each value packs position, size and an age byte, as built by encodeBounds and
     * withState.
     */
    HashMap storedBounds = new HashMap(); // String key --> Long (bounds,state)
    private String title;
    private String databaseName;
    /**
     * Set only by setHost; setConnection and connect both read it, so setHost must run before
     * either of them.
     */
    private String urlPrefix;
    private String host;
    /**
     * Null means there is no stored login, which makes obtainConnection fall back to a login
     * dialog or to fixed administrator credentials.
     */
    ConnectionSettings credentials;
    /**
     * When null, isPermitted answers false for every name.
     */
    SecurityPolicy permissionChecker;
    private HelpWindow helpWindow;
    /**
     * Comes from createMenuFactory, which returns null here. The menu builders that look up nodes
     * by key therefore need a subclass that returns a factory.
     */
    private ReportSettings menuFactory;
    /**
     * Consulted before every window is opened through the run methods and before every menu item
     * is added.
     */
    private FrameKeyRegistry accessRights = new FrameKeyRegistry();
    /**
     * Added to the global focus manager in the constructor and removed in release. It is set to
     * null once removed, so a second release skips the removal.
     */
    private KeyEventDispatcher keyDispatcher;
    /**
     * Set by addAboutItem and read by showAbout.
     */
    Described aboutInfo;
    int unusedCounter1;
    int unusedCounter2;
    int unusedCounter3;
    int unusedCounter4;
    
    // Cuenta las ventanas abiertas; la aplicación termina al llegar a cero.
    private static int openWindowCount;
    
    // Referencia débil para no interferir con el Garbage Collector.
    static volatile WeakReference<Application> currentInstance;

    
    /**
     * Initializes this {@link Application} with the given title.
     */
    public Application(String title)
    {
        super(title);
        
        // Counts this frame before any later step can fail. release undoes the count, and when it
        // returns to zero the VM exits.
        adjustOpenCount(1);
        // Closing disposes this frame instead of exiting; the program ends only when
        // adjustOpenCount reaches zero.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.title = title;
        UiHelper.installLookAndFeel();
        
        // Prepare las dos consolas:
        errStream = ErrorStream.create(this);
        // The error stream is built first because the console stream takes it as an argument. The
        // console's cancel task is bound to this application.
        ConsoleStream c = ConsoleStream.create(this, errStream);
        c.setCancelTask(new ConsoleCancelRollbackTask(this));
        outStream = c;

        // Prepare los componentes de la interfaz:
        toolBar = new MaintenanceToolBar();
        desktop = new CascadingDesktopPane();
        // createMenuFactory is overridable and runs during construction. A subclass override
        // therefore runs before that subclass's own field initializers and constructor body.
        menuFactory = createMenuFactory();
        
        // Arregla la superficie de la ventana:
        JComponent panel = (JComponent) getContentPane();
        // The toolbar goes on the north edge and the desktop fills the center.
        panel.setLayout(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(desktop);
        registerWindowListener();
        // Mac setup binds command+W on toolBar, so it must come after the toolbar is created.
        setupMacOs();
        addMouseHandlers(toolBar);
        registerKeyDispatcher();
        
        // Configura las medidas iniciales de la ventana
        setSize(640, 480);
        // Starts at 640 by 480 pixels in the top-left corner of the screen.
        setLocation(0, 0);
    }

    
    private void registerWindowListener()
    {
        addWindowListener(new MainWindowListener(this));
    }
    
    
    /**
     * Closes the connection, both console streams and the global key dispatcher, then decrements
     * the open count. The decrement comes last because reaching zero exits the VM. A failing
     * connection close is printed to errStream, which is still open at that point, and does not
     * stop the remaining steps.
     */
    protected void release()
    {
        try
        {
            if (connection != null)
                connection.close();
        }
        catch (SQLException ex)
        {
            printError(ex);
        }
        outStream.close();
        errStream.close();
        if (keyDispatcher != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
            keyDispatcher = null;
        }
        adjustOpenCount(-1);
    }
    
    
    /**
     * Synchronized on the class because every instance shares openWindowCount. Each constructor
     * adds one and each release subtracts one. For example, two frames give a count of 2; closing
     * one leaves 1, and closing the other reaches 0 and calls PlatformUtil.exitWithCode(0).
     */
    private synchronized static void adjustOpenCount(int delta)
    {
        // Requires: Supports concurrent instances of this class.
        // Requires: Modifies openWindowCount.
        // Ensures: Closes VM when all instances are gone.
        
        assert delta == 1 || delta == -1;
        openWindowCount += delta;
        assert openWindowCount >= 0;
        if (openWindowCount == 0)
        {
            PlatformUtil.exitWithCode(0);
        }
        
        // En Mac con el aspecto del sistema, refresca al cerrar una ventana.
        if (PlatformUtil.isMacOs &&
              !PlatformUtil.isJava6 &&
                      UiHelper.isSystemLookAndFeel())
        {
            // Only a closing frame schedules a FrameRefresher, and it runs later on the event
            // thread.
            if (delta == -1) EventQueue.invokeLater(new FrameRefresher());
        }
    }
    
    
    /**
     * Returns at once on any platform other than Mac OS. The Mac application classes are reached
     * only by reflection, so this class compiles and loads on every platform; a missing class or
     * method fails inside the try blocks instead.
     */
    private void setupMacOs()
    {
        if (!PlatformUtil.isMacOs) return;
        
        registerCloseShortcut();
        if (UiHelper.isSystemLookAndFeel())
        {
            JRootPane rootPane = getRootPane();
            rootPane.putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
        }
        
        // Gestiona los eventos de la aplicación de Mac OS:
        try
        {
            // Any failure while registering the application listener, including a missing class,
            // is caught as Throwable and printed.
            Class jAppClass = Class.forName("com.apple.eawt.Application");
            Class jListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
            Object jApp = jAppClass.newInstance();

            Method m1 = jAppClass.getMethod("setEnabledAboutMenu", boolean.class);
            m1.invoke(jApp, true);

            // A dynamic proxy implements the listener interface loaded at run time and forwards
            // each callback to a MacApplicationHandler bound to this frame.
            Object proxy = Proxy.newProxyInstance(
                    Application.class.getClassLoader(),
                    new Class[] { jListenerClass },
                    new MacApplicationHandler(this));

            Method m3 = jAppClass.getMethod("addApplicationListener", jListenerClass);
            m3.invoke(jApp, proxy);
        }
        catch (Throwable ex)
        {
            printError(ex);
        }
        
        // Permite la pantalla completa.
        try
        {
            // setWindowCanFullScreen is static, so Method.invoke ignores the receiver passed to
            // it. Any exception here is dropped without output.
            Class fClass = Class.forName("com.apple.eawt.FullScreenUtilities");
            Method m = fClass.getMethod("setWindowCanFullScreen", Window.class, boolean.class);
            m.invoke(fClass, this, true);
        }
        catch (Exception ex)
        {
            // Se ignora si no está disponible.
        }
    }
    
    
    /**
     * WHEN_IN_FOCUSED_WINDOW makes command+W fire from whichever component in this frame has
     * focus, not only from the toolbar.
     */
    private void registerCloseShortcut()
    {
        // Binds command+W for OS X users:
        KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.META_MASK);
        String actionCommand = "cmd+W";

        InputMap im = toolBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(k, actionCommand);

        ActionMap am = toolBar.getActionMap();
        // The string cmd+W links the input map entry to the action map entry, so both maps must
        // use the same key.
        am.put(actionCommand, new CloseFrameAction(this));
    }
    
    
    /**
     * Adds a press listener and a motion listener, both bound to this frame. The constructor
     * applies it to the toolbar, and setJMenuBar applies it to the menu bar.
     */
    private void addMouseHandlers(JComponent component)
    {
        component.addMouseListener(new DragStartListener(this));
        component.addMouseMotionListener(new DragMoveListener(this));
    }
    
    
    /**
     * On Mac OS with any look other than the cross-platform one, the menu bar gets no drag
     * listeners; everywhere else it does. A null bar is still passed to the superclass but is
     * skipped here.
     */
    @Override
    public void setJMenuBar(JMenuBar menuBar)
    {    
        super.setJMenuBar(menuBar);
        if (menuBar != null)
        {
            if (!PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel())
            {
                addMouseHandlers(menuBar);
            }
        }
    }

    
    /**
     * The dispatcher sees key events for every window of the process, not just this frame, until
     * release removes it.
     */
    private void registerKeyDispatcher()
    {
        keyDispatcher = new TabSwitchDispatcher(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                keyDispatcher);
    }
    
    
    /**
     * Walks every desktop frame and closes the visible ones; hidden frames are left alone. Form
     * and record frames close without being asked, and a form first switches to its first table.
     * Any other frame is asked, and a refusal sets the result to false, but the loop still goes on
     * and closes the remaining frames. Each frame must be a BaseInternalFrame, or the cast fails.
     */
    @Override
    public boolean canClose()
    {
        boolean wasAccepted = true;
        
        // Tries to close all frames:
        JInternalFrame[] frames = desktop.getAllFrames();
        for (int i = 0; i < frames.length; i++)
        {
            BaseInternalFrame frame = (BaseInternalFrame) frames[i];
            if (frame.isVisible())
            {
                // FormWindow and RecordFrame frames are closed without being asked; only other
                // frame types can veto.
                if (frame instanceof FormWindow)
                {
                    ((FormWindow) frame).showFirstTable();
                    frame.requestClose();
                }
                else if (frame instanceof RecordFrame)
                {
                    frame.requestClose();
                }
                else
                {
                    // Others can veto the operation:
                    if (frame.canClose())
                    {
                        frame.requestClose();
                    }
                    else
                    {
                        wasAccepted = false; // Do not exit
                    }
                }
            }
        }
        
        return wasAccepted;
    }
    
    
    /**
     * Returns whatever ConnectionFactory.isDisabled reports; setHost and obtainConnection both
     * branch on it.
     */
    public boolean isDriverReady()
    {
        return ConnectionFactory.isDisabled();
    }
    
    
    public String getHost()
    {
        return host;
    }
    
    
    public void setHost(String host)
    {
        urlPrefix = "jdbc:bd4://";
        this.host = host;
        
        if (isDriverReady() && host != null)
        {
            urlPrefix += host + "/";
        }
    }
    
    
    /**
     * Hook for subclasses. The null default leaves menuFactory empty, so addMenuItem(menu,
     * keyName), addFactoryMenuItem and addFactoryReportItem cannot be used unless this is
     * overridden.
     */
    protected ReportSettings createMenuFactory()
    {
        return null;
    }
    
    
    /**
     * Preferences.node creates missing nodes, so calling this creates the rectangles node under
     * bd4 in the user tree.
     */
    Preferences getPreferences()
    {
        return Preferences.userRoot().node("bd4").node("rectangles");
    }
    
    
    /**
     * Runs only while storedBounds is still empty, so bounds are loaded once per frame. The
     * restorer runs immediately when called on the event thread and is queued there when called
     * from any other thread.
     */
    protected void applyStoredBounds()
    {
        if (storedBounds.size() > 0) return;
        Runnable tracker = new WindowStateRestorer(this);
        if (EventQueue.isDispatchThread())
            tracker.run();
        else
            EventQueue.invokeLater(tracker);
    }
    
    
    /**
     * Skips saving when no credentials are set or this frame is hidden. collectBounds refreshes
     * storedBounds first. The entries are then written only if the rectangles node already exists;
     * nodeExists is asked on the parent, so the check itself creates nothing, unlike
     * getPreferences.
     */
    protected void storeWindowBounds()
    {
        if (getCredentials() == null || !isVisible()) return;
        try
        {
            collectBounds();
            if (!Preferences.userRoot().node("bd4").nodeExists("rectangles")) return;
            Preferences prefs = getPreferences();
            for (Iterator i = storedBounds.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();
                long bounds = ((Long) e.getValue()).longValue();
                // The top byte of each value is an age count. Windows measured by collectBounds
                // carry 0 and are written with 1. Other entries are written with their count plus
                // one, while the map entry itself is left unchanged, and an entry holding 20 or
                // more is removed from the preferences instead. For example, a count of 19 is
                // written as 20, and a count of 20 deletes the key.
                if (decodeState(bounds) < 20)
                {
                    bounds = withState(bounds, decodeState(bounds) + 1);
                    prefs.putLong((String) e.getKey(), bounds);
                }
                else
                {
                    prefs.remove((String) e.getKey());
                }
            }
            // sync forces pending changes to the backing store. Any failure in this whole method,
            // including a BackingStoreException from nodeExists or sync, is swallowed.
            prefs.sync();
        }
        catch (Throwable ex)
        {
            // Errors while storing preferences are ignored.
        }
    }
    
    
    /**
     * Overwrites the storedBounds entry of every window still alive, each with a zero age byte.
     * Windows whose weak reference was cleared keep their earlier entry. Keys use the same
     * prefixes as the get methods, so getReport and getSearchDialog find them again.
     */
    private void collectBounds()
    {
        // Application frame:
        long bounds;
        // A frame maximized in either direction is stored as the full screen at the origin instead
        // of its own bounds. For example, a 1920 by 1080 screen gives x 0, y 0, width 1920 and
        // height 1080.
        if ((getExtendedState() & (MAXIMIZED_HORIZ | MAXIMIZED_VERT)) != 0)
        {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            bounds = encodeBounds(new Rectangle(0, 0,
                    screenSize.width,
                    screenSize.height));
        }
        else
        {
            bounds = encodeBounds(getBounds());
        }
        storedBounds.put("FrameApp", new Long(bounds));
        
        // Windows:
        for (Iterator i = forms.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            FormWindow form = (FormWindow) dereference((WeakReference) entry.getValue());
            if (form != null)
            {
                bounds = encodeBounds(form.getBounds());
                storedBounds.put("Frm_" + ((String) entry.getKey()), new Long(bounds));
            }
        }
        
        // Buscadores: (suelen ser dialogos)
        for (Iterator i = searchDialogs.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            LookupDialog frame = (LookupDialog) dereference((WeakReference) entry.getValue());
            if (frame != null)
            {
                bounds = encodeBounds(frame.getBounds());
                storedBounds.put("Bus_" + ((String) entry.getKey()), new Long(bounds));
            }
        }
        
        // Reports and list windows:
        for (Iterator i = reports.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            ReportBase report = (ReportBase) dereference((WeakReference) entry.getValue());
            if (report != null)
            {
                // A report may have no frame and no page bounds; each is stored only when present,
                // under Inf_ and Vis_ respectively.
                Component frame = report.getFrame();
                if (frame != null)
                {
                    bounds = encodeBounds(frame.getBounds());
                    storedBounds.put("Inf_" + ((String) entry.getKey()), new Long(bounds));
                }
                Rectangle pageBounds = report.getPageBounds();
                if (pageBounds != null)
                {
                    bounds = encodeBounds(pageBounds);
                    storedBounds.put("Vis_" + ((String) entry.getKey()), new Long(bounds));
                }
            }
        }
        
        // Processes:
        for (Iterator i = processes.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            DbAction process = (DbAction) dereference((WeakReference) entry.getValue());
            if (process != null)
            {
                Component frame = process.getDialog();
                if (frame != null)
                {
                    bounds = encodeBounds(frame.getBounds());
                    storedBounds.put("Pro_" + ((String) entry.getKey()), new Long(bounds));
                }
            }
        }
    }
    
    
    public void setConnection(java.sql.Connection conn) throws SQLException
    {
        // Check if the function has already been called:
        if (connection != null) throw new AssertionError();
        
        // Update the database name:
        String url = conn.getMetaData().getURL();
        if (!url.startsWith(urlPrefix))
        {
            throw new SQLException("El URL '" + url + "' no coincide con '" + urlPrefix + "'.");
        }
        databaseName = url.substring(url.lastIndexOf('/') + 1);
        connection = conn;
        
        applyStoredBounds();
    }
    
    
    public String getDatabaseName()
    {
        return databaseName;
    }
    
    
    /**
     * The default implementation always throws SQLException.
     */
    public void openConnection() throws SQLException
    {
        throw new SQLException("No se ha definido: openConnection()");
    }
    
    
    /**
     * Does nothing when there is no connection. Otherwise a ConnectionCloser task is created with
     * this frame in both roles and executed.
     */
    public void closeConnectionDialog() throws SQLException
    {
        // Check if there is no connection:
        if (connection == null) return;
        
        // Execute:
        new ConnectionCloser(this, this).execute();
    }
    
    
    /**
     * Reuses the stored databaseName. setConnection throws AssertionError if connection is still
     * non-null when it runs, so the closing step must have cleared the field by then.
     */
    public void reconnect() throws SQLException
    {
        closeConnectionDialog();
        setConnection(obtainConnection(databaseName));
    }
    
    
    /**
     * A LinkedHashSet keeps first-insertion order and ignores a duplicate add, so reopening an
     * item leaves it at its old position. When the size passes 10, the oldest items are removed
     * from the front: adding an 11th distinct item drops the first.
     */
    void addRecent(Object object)
    {
        // Place the most recent item at the end:
        recentItems.add(object);
        
        // Prevent the list collection from growing too large:
        while (recentItems.size() > 10)
        {
            Iterator iterator = recentItems.iterator();
            iterator.next();
            iterator.remove();
        }
    }
    
    
    /**
     * Each live form is asked to close and is then disposed; collected forms are skipped. The map
     * is cleared afterwards, so the next getForm builds a new window.
     */
    void disposeForms()
    {
        for (Iterator iterator = forms.values().iterator(); iterator.hasNext(); )
        {
            FormWindow appWindow = (FormWindow) dereference((WeakReference) iterator.next());
            if (appWindow != null)
            {
                appWindow.requestClose();
                appWindow.dispose();
            }
        }
        forms.clear();
    }
    
    
    /**
     * Same pattern as disposeForms, acting on each report's frame when it has one.
     */
    void disposeReports()
    {
        for (Iterator iterator = reports.values().iterator(); iterator.hasNext(); )
        {
            ReportBase report = (ReportBase) dereference((WeakReference) iterator.next());
            if (report != null)
            {
                BaseInternalFrame frame = report.getFrame();
                if (frame != null)
                {
                    frame.requestClose();
                    frame.dispose();
                }
            }
        }
        reports.clear();
    }
    
    
    /**
     * Processes close through their dialog frame, if any, before the map is cleared.
     */
    void disposeProcesses()
    {
        for (Iterator iterator = processes.values().iterator(); iterator.hasNext(); )
        {
            DbAction process = (DbAction) dereference((WeakReference) iterator.next());
            if (process != null)
            {
                BaseInternalFrame frame = process.getDialog();
                if (frame != null)
                {
                    frame.requestClose();
                    frame.dispose();
                }
            }
        }
        processes.clear();
    }
    
    
    /**
     * Search dialogs use closeDialog instead of requestClose before being disposed.
     */
    void disposeSearchDialogs()
    {
        for (Iterator i = searchDialogs.values().iterator(); i.hasNext(); )
        {
            LookupDialog frame = (LookupDialog) dereference((WeakReference) i.next());
            if (frame != null)
            {
                frame.closeDialog();
                frame.dispose();
            }
        }
        searchDialogs.clear();
    }
    
    
    /** Returns the current connection. */
    public Connection getConnection()
    {
        return connection;
    }
    
    
    /**
     * A null username clears the credentials whatever the password is; otherwise both values are
     * wrapped in a new ConnectionSettings.
     */
    public void setCredentials(String username, String password)
    {
        this.credentials = (username == null)
                ?  null
                : new ConnectionSettings(username, password);
    }
    
    
    public ConnectionSettings getCredentials()
    {
        return credentials;
    }
    
    
    public MaintenanceToolBar getToolBar()
    {
        return toolBar;
    }
    
    
    public JDesktopPane getDesktop()
    {
        return desktop;
    }
    
    
    public Connection connect(String dbName, String user, String password) throws SQLException
    {
        System.out.println("Conectando...");
        Connection result = ConnectionFactory.connect(urlPrefix + dbName, user, password);
        result.setAutoCommit(false);
        return result;
    }
    
    
    /**
     * Reaches a connection along one of three paths. With no credentials and isDriverReady false,
     * the host is reset and fixed administrator credentials are set, which leads into the second
     * path. With credentials, a QueryTask is given the holder to fill. Otherwise a login dialog
     * loops until the holder has a value.
     */
    public Connection obtainConnection(String dbName) throws SQLException
    {
        // Try stored credentials or machine configuration:
        SimpleHolder result = new SimpleHolder();
        if (credentials == null && !isDriverReady())
        {
            // Default administrator login:
            setHost(null);
            setCredentials("DBA", "SQL");
        }
        if (credentials != null)
        {
            new QueryTask(this, this, result, dbName).execute();
        }
        else
        {
            LoginDialog dialog = createLoginDialog();
            dialog.setServer(host);
            // The loop ends only once a task has filled result. The entered server is applied
            // before the cancel check, so even a cancelled dialog changes urlPrefix. A failed
            // attempt is printed and the dialog is shown again.
            while (result.get() == null)
            {
                dialog.showCentered();
                setHost(dialog.getServerAddress());
                if (!dialog.isAccepted()) throw new SQLException("Se ha cancelado la conexión.");
                String user = dialog.getUser();
                String password = dialog.getPassword();
                try
                {
                    new LoginConnectTask(this, this, result, dbName, user, password).execute();
                }
                catch (SQLException x)
                {
                    printError(x);
                }
            }
            dialog.dispose();
        }
        return (Connection) result.get();
    }
    
    
    /**
     * The dialog is titled with this frame's title.
     */
    protected LoginDialog createLoginDialog()
    { return new LoginDialog(this, title); }
    
    
    protected void useMacLook()
    {
        throw new UnsupportedOperationException();
    }
    
    
    /** Creates a form. */
    protected FormWindow createForm(String name)
    { return null; }
    
    
    /** Creates a report. */
    protected ReportBase createReport(String name)
    { return null; }

    
    /** Creates a process. */
    protected DbAction createProcess(String name)
    { return null; }

    
    /** Creates a search dialog. */
    protected LookupDialog createSearchDialog(String name)
    { return null; }
    

    /**
     * Queues a FrameBoundsRestorer on the event thread with the bounds key, so the frame is
     * handled after the current event finishes rather than inside the get method.
     */
    private void showFrameLater(String key, JInternalFrame frame)
    {
        EventQueue.invokeLater(new FrameBoundsRestorer(this, key, frame));
    }
    
    
    /** Creates or returns the form with the given name. */
    public synchronized FormWindow getForm(String name)
    {
        // Try to get existing form:
        FormWindow result = (FormWindow) dereference((WeakReference) forms.get(name));
        
        // A missing or collected form is built anew; a live one is returned as it is. The wait
        // overlay is released in finally, so it clears even when creation throws, including the
        // AssertionError for a name that createForm does not know.
        if (result == null)
        {
            // Abre la ventana:
            WaitOverlay cursor = new WaitOverlay(this);
            cursor.reveal();
            try
            {
                result = createForm(name);
                if (result == null)
                {
                    throw new AssertionError("Formulario no registrado: " + name);
                }
                // The map holds only a weak reference, so the form stays alive only while
                // something else refers to it.
                forms.put(name, makeWeak(result));
                String key = "Frm_" + name;
                showFrameLater(key, result);
                
                // The key Frm_name is used for the stored bounds and, when the permission checker
                // allows it, as the form's reload message.
                if (isPermitted(key))
                {
                    result.setReloadMessage(key);
                }
            }
            finally
            {
                cursor.release();
            }
        }
        // Every successful call records the form in the recent set, whether it was cached or newly
        // built.
        addRecent(result);
        return result;
    }
    
    
    /** Creates or returns a report. */
    public synchronized ReportBase getReport(String name)
    {
        ReportBase result = (ReportBase) dereference((WeakReference) reports.get(name));
        
        // Same caching as getForm. The report's frame, if any, is scheduled under Inf_name, and
        // page bounds saved under Vis_name are applied right away.
        if (result == null)
        {
            WaitOverlay cursor = new WaitOverlay(this);
            cursor.reveal();
            try
            {
                // Abre la ventana:
                result = createReport(name);
                if (result == null)
                {
                    throw new AssertionError("Informe no registrado: " + name);
                }
                reports.put(name, makeWeak(result));
                
                RecordFrame frame = result.getFrame();
                if (frame != null)
                {
                    String key = "Inf_" + name;
                    showFrameLater(key, frame);
                    
                    if (isPermitted(key))
                    {
                        frame.setCommandName(key);
                    }
                }
    
                // Trata de usar las medidas almacenadas:
                Long boundsObject = (Long) storedBounds.get("Vis_" + name);
                // The four decoded fields go straight to the page; a saved value with x 10, y 20,
                // width 300 and height 200 sets exactly those numbers, and the age byte is
                // ignored.
                if (boundsObject != null)
                {
                    long bounds = boundsObject.longValue();
                    result.setPageBounds(decodeX(bounds), decodeY(bounds),
                            decodeWidth(bounds), decodeHeight(bounds));
                }
            }
            finally
            {
                cursor.release();
            }
        }
        addRecent(result);
        return result;
    }
    
    
    /** Creates or returns a process. */
    public synchronized DbAction getProcess(String name)
    {
        DbAction result = (DbAction) dereference((WeakReference) processes.get(name));
        
        // Same pattern for processes. A process without a dialog is still cached, but nothing is
        // scheduled or named for it.
        if (result == null)
        {
            WaitOverlay cursor = new WaitOverlay(this);
            cursor.reveal();
            try
            {
                // Abre la ventana:
                result = createProcess(name);
                if (result == null)
                {
                    throw new AssertionError("Proceso no registrado: " + name);
                }
                processes.put(name, makeWeak(result));
                
                RecordFrame dialog = result.getDialog();
                if (dialog != null)
                {
                    String key = "Pro_" + name;
                    showFrameLater(key, dialog);
                    
                    if (isPermitted(key))
                    {
                        dialog.setCommandName(key);
                    }
                }
            }
            finally
            {
                cursor.release();
            }
        }
        addRecent(result);
        return result;
    }
    
    
    /** Creates or returns the search dialog with the given name. */
    public synchronized LookupDialog getSearchDialog(String name)
    {
        // Try to get existing dialog:
        LookupDialog result = (LookupDialog) dereference((WeakReference) searchDialogs.get(name));
        
        // Unlike the other getters, this one schedules nothing and does not touch the recent set;
        // it only applies a saved Bus_name size.
        if (result == null)
        {
            // Create the dialog:
            WaitOverlay cursor = new WaitOverlay(this);
            cursor.reveal();
            try
            {
                result = createSearchDialog(name);
                if (result == null)
                {
                    throw new AssertionError("DlgTablaBusqueda no registrada: " + name);
                }
                searchDialogs.put(name, makeWeak(result));
                try
                {
                    // Trata de usar medidas anteriores:
                    Long boundsObject = (Long) storedBounds.get("Bus_" + name);
                    // Only the size is restored, and only when both width and height are positive;
                    // a zero in either leaves the dialog's own size. A stored value that is not a
                    // Long raises ClassCastException, which is ignored.
                    if (boundsObject != null &&
                            decodeWidth(boundsObject.longValue()) > 0 &&
                                decodeHeight(boundsObject.longValue()) > 0)
                    {
                        long bounds = boundsObject.longValue();
                        result.setSize(decodeWidth(bounds), decodeHeight(bounds));
                    }
                }
                catch (ClassCastException ignored)
                {
                    // Se ignoran valores de otro tipo.
                }
            }
            finally
            {
                cursor.release();
            }
        }
        return result;
    }
    
    
    /**
     * Opens the form only when the access registry frees the key; a denied key does nothing and
     * reports nothing. Any error, from creation or from query, is printed instead of thrown.
     */
    public void runForm(String key, Row keys)
    {
        try
        {
            // Check for security:
            if (accessRights.isFrameFree(key))
            {
                FormWindow frame = getForm(key);
                frame.query(keys);
            }
        }
        catch (Throwable x)
        {
            printError(x);
        }
    }
    
    
    public void runFormDefault(String key)
    {
        // Passes a null row to query.
        runForm(key, null);
    }
    
    
    /**
     * Same guard as runReport, but calls refreshOrRun with no keys.
     */
    public void refreshReport(String key)
    {
        try
        {
            // Check for security:
            if (accessRights.isReportFree(key))
            {
                ReportBase report = getReport(key);
                report.refreshOrRun();
            }
        }
        catch (Throwable x)
        {
            printError(x);
        }
    }
    
    
    /**
     * Checks the report key, builds or reuses the report and executes it with the given row;
     * errors are printed.
     */
    public void runReport(String key, Row keys)
    {
        try
        {
            // Check for security:
            if (accessRights.isReportFree(key))
            {
                ReportBase report = getReport(key);
                report.execute(keys);
            }
        }
        catch (Throwable x)
        {
            printError(x);
        }
    }
    
    
    /**
     * Process keys are checked with isProcessFree. execute takes no keys here, while runProcess
     * passes them to executeWith.
     */
    public void startProcess(String key)
    {
        try
        {
            // Check for security:
            if (accessRights.isProcessFree(key))
            {
                DbAction command = getProcess(key);
                command.execute();
            }
        }
        catch (Throwable x)
        {
            printError(x);
        }
    }
    
    
    public void runProcess(String key, Row keys)
    {
        try
        {
            // Check for security:
            if (accessRights.isProcessFree(key))
            {
                DbAction command = getProcess(key);
                command.executeWith(keys);
            }
        }
        catch (Throwable x)
        {
            printError(x);
        }
    }
    
    
    /**
     * Returns at once; an OpenDocumentTask holding key and keys runs later on the event thread.
     */
    public void runReportLater(String key, Row keys)
    {
        EventQueue.invokeLater(new OpenDocumentTask(this, key, keys));
    }
    
    
    /**
     * Returns at once; a SaveDocumentTask holding key and keys runs later on the event thread.
     */
    public void runProcessLater(String key, Row keys)
    {
        EventQueue.invokeLater(new SaveDocumentTask(this, key, keys));
    }
    
    
    /**
     * The checker drives isPermitted, the help window created after this call and the manual
     * button. A null checker leaves the manual button's listener as it was.
     */
    public void setPermissionChecker(SecurityPolicy permissionChecker)
    {
        this.permissionChecker = permissionChecker;
        if (this.permissionChecker != null)
        {
            // Each call with a non-null checker replaces the listener of toolBar.manual.
            toolBar.manual.setActionListener(new HelpManualListener(this));
        }
    }
    
    
    /**
     * Both conditions must hold: a checker exists and it allows the name.
     */
    private boolean isPermitted(String name)
    { return permissionChecker != null && permissionChecker.allows(name); }
    
    
    /**
     * The help window is built once and reused; later calls only change its page. Its size comes
     * from the desktop at creation time, so a 900 by 600 desktop gives 600 by 480. The checker in
     * use at creation is passed in, so a checker set later does not reach it.
     */
    public void showHelp(String pageName)
    {
        if (helpWindow == null)
        {
            WaitOverlay cursor = new WaitOverlay(this);
            cursor.reveal();
            try
            {
                helpWindow = new HelpWindow("Ayuda", permissionChecker,
                        toolBar.first, toolBar.previous, toolBar.next, toolBar.last);
                helpWindow.setFrameIcon(Icons.helpIcon);
                Dimension d = getDesktop().getSize();
                helpWindow.setSize(d.width * 2 / 3, d.height * 4 / 5);
                getDesktop().add(helpWindow);
            }
            finally
            {
                cursor.release();
            }
        }
        helpWindow.showPage(pageName);
    }
    
    
    public void addCopyMenu(JMenu menu, String itemName1, String itemName2)
    {
        // Requires credentials to be set. A user named DBA gets a backup submenu with save,
        // restore and a documents item. Any other user gets only the first item, placed directly
        // in the menu, and only if the access registry frees it.
        if (getCredentials().getUser().equals("DBA"))
        {
            JMenu backupMenu = addSubMenu(menu, "Copia Seguridad");
            addCopyItem(backupMenu, itemName1, "Guardar");
            addCopyItem(backupMenu, itemName2, "Restaurar");
            addDocumentsItem(backupMenu);
        }
        else
        {
            addCopyItem(menu, itemName1, "Copia Seguridad");
        }
    }
    
    
    private void addDocumentsItem(JMenu menu)
    {
        JMenuItem item = addMenuItem(menu, "Documentos", Icons.processIcon);
        item.addActionListener(new OpenFilesFolderListener(this));
    }
    
    
    public JMenuItem addPreferencesItem(JMenu menu)
    {
        JMenuItem item = addMenuItem(menu, "Preferencias", Icons.configureIcon);
        item.addActionListener(new ShowDialogListener(this));
        return item;
    }

    
    public JMenuItem addExitItem(JMenu menu)
    {
        JMenuItem item = addMenuItem(menu, "Salir", Icons.exitIcon);
        item.addActionListener(new ConditionalActionListener(this));
        return item;
    }
    
    
    public FrameKeyRegistry getAccessRights()
    { return accessRights; }

    
    public CertificateHolder getOptions()
    { return null; }
    
    
    public JMenuItem addMenuItem(JMenu menu, String keyName)
    {
        // Looks the key up as a form node in menuFactory and takes its label and icon from it; the
        // result is null when access is denied.
        ReportTreeNode folder = menuFactory.getFormNode(keyName);
        String label = folder.getLabel();
        return addCheckedMenuItem(menu, keyName, label, folder.getIcon());
    }
    
    
    public JMenuItem addCheckedMenuItem(JMenu menu, String keyName, String label, Icon icon)
    {
        // Check for security:
        JMenuItem item = null;
        // Adds nothing and returns null when the key is not free as a frame, so callers must
        // accept a null item.
        if (accessRights.isFrameFree(keyName))
        {
            item = addMenuItem(menu, label, icon);
            item.addActionListener(new PrintItemListener(this, keyName));
        }
        return item;
    }
    
    
    public JMenuItem addItemWithIcon(JMenu menu, String keyName, String label)
    {
        return addCheckedMenuItem(menu, keyName, label, Icons.formIconPlain);            
    }
    
    
    public JMenuItem addFactoryMenuItem(JMenu menu, String keyName)
    {
        // The label comes from the factory's report node, and access is checked as a report.
        String label = menuFactory.getReportNode(keyName).getLabel();
        return addReportItem(menu, keyName, label);
    }
    
    
    public JMenuItem addReportItem(JMenu menu, String keyName, String label)
    {
        // Check for security:
        JMenuItem item = null;
        if (accessRights.isReportFree(keyName))
        {
            item = addMenuItem(menu, label, Icons.reportIcon);
            item.addActionListener(new EditItemListener(this, keyName));          
        }
        return item;
    }
    
    
    public JMenuItem addFactoryReportItem(JMenu menu, String keyName)
    {
        // Takes the label and icon from the factory's process node and checks access as a process.
        ReportTreeNode folder = menuFactory.getProcessNode(keyName);
        String label = folder.getLabel();
        return addProcessItem(menu, keyName, label, folder.getIcon());
    }
    
    
    public JMenuItem addProcessItem(JMenu menu, String keyName, String label, Icon icon)
    {
        // Check for security:
        JMenuItem item = null;
        if (accessRights.isProcessFree(keyName))
        {
            item = addMenuItem(menu, label, icon);
            item.addActionListener(new DeleteItemListener(this, keyName));
        }
        return item;
    }
    
    
    public JMenuItem addCopyItem(JMenu menu, String keyName, String label)
    {
        // Copy items are process items with the process icon, so they go through the same process
        // access check.
        return addProcessItem(menu, keyName, label, Icons.processIcon);
    }
    
    
    public JMenuItem addNewWindowItem(JMenu windowMenu)
    {
        JMenuItem result = addMenuItem(windowMenu, "Nueva Ventana", Icons.processIcon);
        // This item and the help item both use M as their mnemonic.
        result.setMnemonic('M');
        result.addActionListener(new GuardedActionListener(this));
        return result;
    }
    
    
    public JMenuItem addHelpItem(JMenu menu, String menuText, String typeName)
    {
        JMenuItem item = addMenuItem(menu, menuText, Icons.helpIcon);
        item.setMnemonic('M');
        item.addActionListener(new SelectItemListener(this, typeName));
        return item;
    }
    
    
    public JMenuItem addAboutItem(JMenu menu, Described about)
    {
        // Stores the description read by showAbout, so a later call replaces the text shown.
        this.aboutInfo = about;
        JMenuItem result = addMenuItem(menu, "Acerca De...", Icons.helpIcon);
        result.addActionListener(new AboutListener(this));
        return result;
    }

    
    public void showAbout()
    {
        JPanel customBanner = new TitledAboutPanel(aboutInfo);
        showPanel(customBanner);
    }
    
    
    /**
     * Shows the dialog over the instance held by currentInstance while it is still reachable, and
     * over this frame when the reference is unset or cleared.
     */
    protected void showPanel(JPanel customBanner)
    {
        // Use the current window if possible:
        Application app = null;
        if (currentInstance != null) app = currentInstance.get();
        if (app == null) app = this;
        AboutDialog.showAbout(app, customBanner);
    }
    
    
    /**
     * Returns null both for a missing map entry and for a cleared reference.
     */
    private Object dereference(WeakReference ref)
    {
        return ref == null ? null : ref.get();
    }
    
    
    private WeakReference makeWeak(Object object)
    {
        return new WeakReference(object);
    }
    
    
    /**
     * Cuts the title at the first colon, limits it to 35 characters plus three dots, then trims
     * spaces. Orders: open becomes Orders, and a 40-character title keeps its first 35 characters
     * and gains three dots.
     */
    static String getShortTitle(BaseInternalFrame frame)
    {
        String title = frame.getTitle();
        int index = title.indexOf(':');
        if (index != -1)
        {
            title = title.substring(0, index);
        }
        if (title.length() > 35)
        {
            title = title.substring(0, 35) + "...";
        }
        return title.trim();
    }
    
    
    /**
     * Packs a rectangle into one long: height in bits 0 to 13, width in 14 to 27, y in 28 to 41, x
     * in 42 to 55, and the state byte, left at 0, in bits 56 to 63. For x 100, y 50, width 640 and
     * height 480, the result is 100 shifted left 42, plus 50 shifted left 28, plus 640 shifted
     * left 14, plus 480.
     */
    long encodeBounds(Rectangle r)
    {
        long bounds = (long) 0;
        bounds = withX(bounds, r.x);
        bounds = withY(bounds, r.y);
        bounds = withWidth(bounds, r.width);
        bounds = withHeight(bounds, r.height);
        // Layout: 8 bits of state plus 4 x 14 bits of bounds.
        return bounds;
    }
    
    
    private int decodeState(long bounds)
    {
        // The mask undoes the sign extension of the arithmetic shift, so a state of 200 reads back
        // as 200, not as a negative number.
        return (int) ((bounds >> 56) & (long) 0xFF);
    }
    
    
    private long withState(long bounds, int state)
    {
        assert state >= 0 && state <= 255;
        // Keeps the lower 56 bits and replaces the top byte. The assertion bounds state to 0 to
        // 255; with assertions off, the mask keeps only the low 8 bits, so 256 becomes 0.
        return (bounds & 0x00FFFFFFFFFFFFFFL) | (((long) (state & 0xFF)) << 56);
    }
    
    
    int decodeX(long bounds)
    {
        // Each decode shifts its field down and masks 14 bits, giving a value from 0 to 16383.
        return (int) ((bounds >> 42) & (long) 0x3FFF);
    }
    
    
    private long withX(long bounds, int x)
    {
        assert x >= 0 && x <= 16383;
        // The mask clears bits 42 to 55 before x is inserted. With assertions off, values outside
        // 0 to 16383 are cut to 14 bits: 16384 becomes 0 and -8 becomes 16376.
        return (bounds & 0xFF0003FFFFFFFFFFL) | (((long) (x & 0x3FFF)) << 42);
    }
    
    
    int decodeY(long bounds)
    {
        return (int) ((bounds >> 28) & (long) 0x3FFF);
    }
    
    
    private long withY(long bounds, int y)
    {
        assert y >= 0 && y <= 16383;
        // Clears bits 28 to 41 before inserting y, with the same 14-bit rule as withX.
        return (bounds & 0xFFFFFC000FFFFFFFL) | (((long) (y & 0x3FFF)) << 28);
    }
    
    
    int decodeWidth(long bounds)
    {
        return (int) ((bounds >> 14) & (long) 0x3FFF);
    }
    
    
    private long withWidth(long bounds, int width)
    {
        assert width >= 0 && width <= 16383;
        // Clears bits 14 to 27 before inserting width.
        return (bounds & 0xFFFFFFFFF0003FFFL) | (((long) (width & 0x3FFF)) << 14);
    }
    
    
    int decodeHeight(long bounds)
    {
        return (int) (bounds & (long) 0x3FFF);
    }
    
    
    private long withHeight(long bounds, int height)
    {
        assert height >= 0 && height <= 16383;
        // Height sits in the lowest 14 bits, so no shift is needed.
        return (bounds & 0xFFFFFFFFFFFFC000L) | (((long) (height & 0x3FFF)));
    }
    
    
    /**
     * Does nothing unless this frame is active, the menu is hidden and the desktop has frames. The
     * menu is rebuilt each time, listing the frames from index 1 onward first and index 0 last:
     * frames A, B, C give B, C, A. It is shown at the desktop's top-left corner, and then the two
     * arrow presses are sent to it.
     */
    final void showWindowMenu()
    {
        // Cancels if inactive or the menu is already shown:
        if (!isActive() || windowMenu.isVisible()) return;
        JInternalFrame[] frames = desktop.getAllFrames();
        if (frames.length == 0) return;

        // Clears the menu:
        while (windowMenu.getComponentCount() > 0) windowMenu.remove(0);
        
        // Adds one menu entry for each frame:
        for (int i = 1; i < frames.length; i++)
            windowMenu.add(new WindowMenuItem((BaseInternalFrame) frames[i]));
        windowMenu.add(new WindowMenuItem((BaseInternalFrame) frames[0]));
        
        // Makes the menu visible accordingly:
        windowMenu.pack();
        windowMenu.show(desktop, 1, 1);
        
        // Dispatches an up and a down arrow key:
        KeyEvent arrow;
        arrow = new KeyEvent(windowMenu, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        windowMenu.dispatchEvent(arrow);
        arrow = new KeyEvent(windowMenu, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        windowMenu.dispatchEvent(arrow);
    }
    
    
    /**
     * May return null.
     */
    public String getSubtitle()
    {
        return null;
    }
    
    
    @Override
    public PrintStream getOutStream()
    { return outStream; }
    
    
    @Override
    public PrintStream getErrStream()
    { return errStream; }
    
    
    /**
     * Runs the task through PlatformUtil together with the output console instead of posting it
     * straight to the event queue.
     */
    @Override
    public void invokeLater(Runnable r)
    { PlatformUtil.runOnConsole(outStream, r); }
    
    
    /**
     * Errors and plain messages both go to the error console.
     */
    @Override
    public void printError(Throwable x)
    { PlatformUtil.reportError(errStream, x); }

    
    @Override
    public void printMessage(String message)
    { PlatformUtil.printMessage(errStream, message); }
  }
