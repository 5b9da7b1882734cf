/*
 * Base JFrame that asks an overridable canClose() before a window close, builds menus with
 * HoverMenu entries, mnemonics and icons resized to 18x18 when useMacLook() holds, removes menus
 * that contain no commands, and defers disposal to the event thread. processWindowEvent and
 * forceClose share the closeConfirmed flag: a forced close clears it for the one WINDOW_CLOSING it
 * creates, and the handler sets it back. The static getOut, getErr, invokeLater, printMessage and
 * printError helpers look up the frame that holds a component and call its overridable instance
 * method, falling back to process-wide behaviour when that frame is not a BaseFrame.
 */
package app.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import lib.util.DelegatingPrintStream;
import lib.util.PlatformUtil;

public class BaseFrame extends JFrame {
    private boolean disposed;
    /**
     * True means the next WINDOW_CLOSING must pass canClose(); only forceClose() clears it, and
     * processWindowEvent sets it back before letting the event through.
     */
    private boolean closeConfirmed = true;
    /**
     * Running balance of updateMenuEnabled calls; the menu bar is enabled only while it is zero.
     */
    private int disabledCount;
    /**
     * Shared by all frames and locked on itself; maps each original icon to its 18x18 version and
     * each 18x18 result to itself.
     */
    private static final HashMap iconCache = new HashMap();

    static {
        // Envolver la salida estándar y de errores en DelegatingPrintStream.
        System.setOut(new DelegatingPrintStream(System.out));
        // Runs once per class initialisation, so every frame in the process writes through the
        // same wrapped streams.
        System.setErr(new DelegatingPrintStream(System.err));
    }

    private void initialize() {
        if (PlatformUtil.isMacOs) {
            getRootPane().putClientProperty(
                    "apple.awt.brushMetalLook", Boolean.FALSE);
        } else {
            setIconImage(Icons.anagramIcon.getImage());
        }

        final Component glassPane = getGlassPane();

        // Listeners vacíos para que el glass pane capture los eventos
        // cuando esté visible.
        glassPane.addKeyListener(new KeyAdapter() {});

        glassPane.addMouseListener(new MouseAdapter() {});

        /* Desactivar las teclas de recorrido de foco en el panel de
           contenido. */
        getContentPane().setFocusTraversalKeysEnabled(false);
    }

    public BaseFrame() {
        initialize();
    }

    public BaseFrame(String name) {
        super(name);
        initialize();
    }

    /**
     * Pide consentimiento (canClose()) para cerrar el frame desde el
     * botón de cierre de la ventana. forceClose() omite la consulta
     * y fuerza el cierre.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Only closing requests are gated; returning without calling super drops the event, so the
        // default close operation never runs and the frame stays open.
        if (
            e.getID() == WindowEvent.WINDOW_CLOSING
            && closeConfirmed
            && !canClose()
        ) {
            return;
        }

        // Setting the flag back here means a forceClose() affects only its own event, and the next
        // user close is asked again.
        closeConfirmed = true;
        super.processWindowEvent(e);
    }

    /**
     * Devuelve false para impedir el cierre del frame.
     */
    public boolean canClose() {
        return true;
    }

    /**
     * Runs at once on the event thread, otherwise queues the task. BaseFrame.super.setVisible
     * calls JFrame's version directly, which skips any setVisible override in this class or a
     * subclass. The cast requires the content pane to be a JComponent.
     */
    public void showLater() {
        Runnable task = new Runnable() {
                public void run() {
                    BaseFrame.super.setVisible(true);
                    UiHelper.requestFocusLater((JComponent)getContentPane());
                }
        };

        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    @Override
    public void setVisible(boolean show) {
        super.setVisible(show);
    }

    /**
     * Cierra el frame sin confirmación.
     */
    public void forceClose() {
        // Synchronous: the synthetic event goes through processWindowEvent, so the default close
        // operation runs as it does for a user click, but without the canClose() query.
        this.closeConfirmed = false;
        processWindowEvent(
            new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Reemplaza la barra de menú por una vacía.
     */
    public void clearMenuBar() {
        this.setJMenuBar(new JMenuBar());
    }

    /**
     * Itera recursivamente eliminando cualquier submenu
     * que no contenga al menos un comando, recorriendo en
     * profundidad.
     *
     * @return true si se encontraron comandos (y no se los eliminó).
     */
    private boolean removeEmptyMenus(MenuElement menu) {
        // Walks depth-first. A JMenu, or a non-item element such as the popup menu a JMenu reports
        // as its sub-element, is recursed into and removed when nothing below it is a command; any
        // other JMenuItem counts as a command. Separators are not MenuElements, so the loop never
        // counts them. Example: a popup holding [separator, empty submenu, Save, separator] loses
        // the submenu and then both edge separators, leaving [Save], and the method returns true.
        boolean foundCommands = false;
        final JComponent parent = (JComponent) menu;

        // Filter empty submenus.
        for (final MenuElement element : menu.getSubElements()) {
            // JCheckBoxMenuItem y JRadioButtonMenuItem son JMenuItems
            if (!(element instanceof JMenuItem)
                    || element instanceof JMenu) {
                if (removeEmptyMenus(element))
                    foundCommands = true;
                else
                    parent.remove((JComponent)element);
            } else
                // Es un JMenuItem que no es un JMenu
                foundCommands = true;
        }

        // Leading separator?
        while (parent.getComponentCount() > 0
                && parent.getComponent(0) instanceof JSeparator)
            parent.remove(parent.getComponent(0));

        // Trailing separator?
        int last;
        while ((last = parent.getComponentCount() - 1) >= 0
                && parent.getComponent(last) instanceof JSeparator)
            parent.remove(parent.getComponent(last));

        return foundCommands;
    }

    /**
     * Top-level menus with no command anywhere below them are removed from the bar; nothing
     * happens when no menu bar is set.
     */
    public void pruneEmptyMenus() {
        JMenuBar menuBar = getJMenuBar();

        if (menuBar != null)
            for (final MenuElement element : menuBar.getSubElements()) {
                if (!removeEmptyMenus(element))
                    menuBar.remove((JComponent)element);
            }
    }

    private static boolean useMacLook() {
        return PlatformUtil.isMacOs && UiHelper.isSystemLookAndFeel();
    }

    private static Icon scaleIcon(Icon icon) {
        // When useMacLook() is false, and for icon types this method cannot resize (null
        // included), the icon is returned unchanged.
        if (!useMacLook()
            || !(icon instanceof ImageIcon || icon instanceof ScalableIcon))
            // Con el aspecto de Mac los iconos de menú se escalan a 18x18 px.
            return icon;

        // Cache and resize icons once.
        synchronized (iconCache) {
            Icon cached = (Icon)iconCache.get(icon);

            if (cached != null)
                return cached;

            final int width = icon.getIconWidth();
            final int height = icon.getIconHeight();

            // Example: a 16x16 ImageIcon becomes a new 18x18 ImageIcon scaled with SCALE_SMOOTH,
            // so later calls with the original return that same instance; an icon that is already
            // 18x18 maps to itself.
            if (width == 18 && height == 18)
                cached = icon;
            else if (icon instanceof ScalableIcon)
                cached = ((ScalableIcon)icon).scaled(18, 18);
            else
                cached = new ImageIcon(
                    ((ImageIcon)icon).getImage().getScaledInstance(
                        18, 18, Image.SCALE_SMOOTH));

            iconCache.put(icon, cached);
            // Mapping the result to itself stops an icon that was already scaled from being scaled
            // again when it is passed back in.
            iconCache.put(cached, cached);
            return cached;
        }
    }

    public JMenuItem addMenuItem(
        JMenu parent,
        String resource,
        Icon icon
    ) {
        final JMenuItem item = new JMenuItem(resource, scaleIcon(icon));
        parent.add(item);
        return item;
    }

    /**
     * The first underscore marks the mnemonic and is removed; the saved index then points at the
     * character that followed it. Example: "Sa_ve" gives index 2, the title "Save" and the
     * mnemonic 'v'. A menu bar must already be installed, for example by clearMenuBar().
     */
    public JMenu addMenu(String title) {
        int mnemosign = title.indexOf('_');

        if (mnemosign >= 0)
            title = title.replaceFirst("_", "");

        final JMenu menu = new HoverMenu(title);

        if (mnemosign >= 0)
            menu.setMnemonic(title.charAt(mnemosign));

        getJMenuBar().add(menu);
        return menu;
    }

    public JMenu addSubMenu(JMenu parent, String title) {
        final JMenu menu = new HoverMenu(title);
        menu.setIcon(scaleIcon(Icons.submenuIcon));
        // When the parent is a HoverMenu, its add() records the weak parent link that hover state
        // travels along; this method does no mnemonic parsing.
        parent.add(menu);
        return menu;
    }

    /**
     * Has an effect only when useMacLook() and PlatformUtil.isJava6 both hold. Callers pass +1 to
     * disable and -1 to re-enable, in balanced pairs: after +1, +1, -1 the count is 1 and the bar
     * stays disabled.
     */
    protected synchronized void updateMenuEnabled(int way) {
        if (useMacLook() && PlatformUtil.isJava6) {
            assert way == 1 || way == -1;
            disabledCount += way;
            assert disabledCount >= 0;

            JMenuBar menuBar = getJMenuBar();

            if (menuBar != null)
                menuBar.setEnabled(disabledCount == 0);
        }
    }

    public void dispose() {
        if (!disposed) {
            // The flag turns repeated calls into no-ops; the real super.dispose() runs later on
            // the event thread, so the frame is still displayable when this returns.
            disposed = true;

            // Diferir super.dispose() al hilo de eventos.
            EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        BaseFrame.super.dispose();
                    }
                });
        }
    }

    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public PrintStream getOutStream() {
        return System.out;
    }

    /**
     * Falls back to System.out when the frame found for the component is not a BaseFrame, null
     * included, so a subclass that overrides getOutStream() redirects output for all of its
     * components.
     */
    public static PrintStream getOut(Component comp) {
        JFrame frame = UiHelper.findFrame(comp);

        if (frame instanceof BaseFrame)
            return ((BaseFrame)frame).getOutStream();

        return System.out;
    }

    public PrintStream getErrStream() {
        return System.err;
    }

    public static PrintStream getErr(Component comp) {
        JFrame frame = UiHelper.findFrame(comp);

        if (frame instanceof BaseFrame)
            return ((BaseFrame)frame).getErrStream();

        return System.err;
    }

    public void invokeLater(Runnable task) {
        PlatformUtil.runOnConsole(task);
    }

    /**
     * Routing through the frame's instance method lets a BaseFrame subclass decide where the task
     * runs.
     */
    public static void invokeLater(Component comp, Runnable task) {
        JFrame frame = UiHelper.findFrame(comp);

        if (frame instanceof BaseFrame)
            ((BaseFrame)frame).invokeLater(task);
        else
            PlatformUtil.runOnConsole(task);
    }

    public void printMessage(String text) {
        PlatformUtil.printMessage(text);
    }

    public void printError(Throwable error) {
        PlatformUtil.reportError(error);
    }

    public static void printMessage(Component comp, String text) {
        JFrame frame = UiHelper.findFrame(comp);

        if (frame instanceof BaseFrame)
            ((BaseFrame)frame).printMessage(text);
        else
            PlatformUtil.printMessage(text);
    }

    public static void printError(Component comp, Throwable error) {
        // Use the console of the window that generated the error,
        // which is not necessarily also the parent window.
        Window window = SwingUtilities.windowForComponent(comp);

        if (window instanceof BaseDialog)
            ((BaseDialog)window).logError(error);
        else {
            JFrame frame = UiHelper.findFrame(comp);

            if (frame instanceof BaseFrame)
                ((BaseFrame)frame).printError(error);
            else
                PlatformUtil.reportError(error);
        }
    }
}
