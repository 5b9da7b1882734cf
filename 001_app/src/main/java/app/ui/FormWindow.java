/*
 * Internal frame that hosts one or more data tables and switches the shared maintenance toolbar
 * between them. query builds the window on first use, which prepares the tables, adds an
 * activation listener and places the frame on the desktop; it then loads a row or starts a new
 * record. Changing the current table flips the tables' active state, rebinds the toolbar and
 * defers activation to ActivateRunnable, which commits or rolls back through the owner's
 * connection. Activating the frame refreshes the current table and deactivating it unbinds the
 * toolbar, while closing from a detail table first returns to its master.
 */
package app.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class FormWindow extends BaseInternalFrame {

    /**
     * Table whose listeners are on the toolbar; it stays null until build calls setCurrentTable,
     * and the toolbar and close code read it without null checks.
     */
    DataForm currentTable;
    /**
     * Held weakly; the connection, toolbar, output streams and messages are all fetched through it
     * on each call.
     */
    private WeakReference windowRef;
    private ArrayList tables;
    /**
     * Window-level listeners: reloadListener always drives the help button, while menuListener and
     * exportListener, when not null, replace the current table's menu and print listeners.
     */
    ActionListener reloadListener;
    ActionListener menuListener;
    ActionListener exportListener;
    /**
     * built makes build run once; firstShown lets refreshCurrentTable skip the activation that
     * follows a query.
     */
    private boolean built;
    private boolean firstShown;

    public FormWindow(Application mainframe) {
        tables = new ArrayList();
        built = false;
        firstShown = false;
        setFrameIcon(Icons.formIconPlain);
        windowRef = new WeakReference(mainframe);
        setResizable(false);
        setClosable(true);
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(4, 4, 4, 4));
    }

    // A single borderless panel takes over the content pane's border
    private void copyBorderToSinglePanel() {
        Component acomponent[] = getContentPane().getComponents();
        if (acomponent.length == 1 && acomponent[0] instanceof GridFormPanel && ((GridFormPanel) acomponent[0]).getBorder() == null) {
            ((GridFormPanel) acomponent[0]).setBorder(((JComponent) getContentPane()).getBorder());
        }
    }

    /**
     * Must run once, after tables are added: it prepares every table, listens for frame
     * activation, leaves only the first table active, packs the frame and adds it to the owner's
     * desktop.
     */
    protected void build() {
        if (built) {
            throw new AssertionError();
        }
        if (tables.isEmpty()) {
            throw new AssertionError("No se ha definido tablas en el formulario.");
        }
        built = true;
        copyBorderToSinglePanel();
        for (Iterator iterator = tables.iterator(); iterator.hasNext(); ((DataForm) iterator.next()).prepare()) {
            ;
        }
        addInternalFrameListener(new FrameActivationListener(this));
        // currentTable is normally still null here, so every table is deactivated before the first
        // one is made current.
        for (Iterator iterator1 = tables.iterator(); iterator1.hasNext();) {
            DataForm table = (DataForm) iterator1.next();
            if (table != currentTable) {
                table.setActive(false);
            }
        }
        setCurrentTable((DataForm) tables.get(0));
        pack();
        getOwnerWindow().getDesktop().add(this);
    }

    // The first activation after a query is skipped
    void refreshCurrentTable()
            throws SQLException {
        DataForm table = getCurrentTable();
        if (!firstShown) {
            firstShown = true;
        } else if (table instanceof TableLookupForm && table.getParent() == null) {
            table.requery();
        } else if (!table.isEditing() && !table.isChanged() && table.isSearchEnabled()) {
            if (table instanceof TableLookupForm) {
                TableLookupForm table1 = (TableLookupForm) table;
                BrowsePanel grid1 = table1.getTable();
                // A grid with rows reloads in place; an empty one reloads at the table's lookup
                // parameters.
                if (grid1.hasRows()) {
                    grid1.reload();
                } else {
                    grid1.reloadAt(table1.getLookupParams());
                }
            } else if (!table.isLoaded()) {
                table.requery();
            }
        }
    }

    /**
     * Binds the current table's listeners to the shared toolbar; FrameActivationListener clears
     * them with the same choices, so both places must pick listeners the same way.
     */
    void updateToolbar() {
        boolean editable = currentTable.isEditable();
        MaintenanceToolBar mainttoolbar = getToolbar();
        mainttoolbar.save.setToolTipText(PreferencesDialog.appendSaveKey("Guardar"));
        // Save, clear, delete, undo, change-password and menu are enabled only for an editable
        // table; help and print are bound without that check.
        mainttoolbar.save.setActionListenerEnabled(editable, currentTable.getSaveListener());
        mainttoolbar.clear.setActionListenerEnabled(editable, currentTable.getClearListener());
        mainttoolbar.delete.setActionListenerEnabled(editable, currentTable.getDeleteListener());
        mainttoolbar.undo.setActionListenerEnabled(editable, currentTable.getUndoListener());

        mainttoolbar.changePassword.setToolTipText(PreferencesDialog.withModifierHint("Cambiar Clave", "K"));
        mainttoolbar.changePassword.setActionListenerEnabled(editable, currentTable.getChangePasswordListener());
        mainttoolbar.help.setActionListener(reloadListener);
        mainttoolbar.menu.setActionListenerEnabled(editable, menuListener != null ? menuListener : currentTable.getMenuListener());
        mainttoolbar.print.setActionListener(exportListener != null ? exportListener : currentTable.getPrintListener());
        // The table's state is updated later on the event queue, after the toolbar is bound.
        EventQueue.invokeLater(new ReloadRunnable(this));
    }

    protected ArrayList getTables() {
        return tables;
    }

    public DataForm getCurrentTable() {
        return currentTable;
    }

    /**
     * Makes the first table current; does nothing if it already is.
     */
    public void showFirstTable() {
        setCurrentTable((DataForm) tables.get(0));
    }

    /**
     * No-op when the table is already current. The new table is activated before the old one is
     * deactivated, the toolbar is rebound only while the frame is visible, and activation itself
     * is deferred to ActivateRunnable.
     */
    public void setCurrentTable(DataForm table) {
        if (currentTable != table) {
            UiHelper.clearFocusOwner();
            DataForm table1 = currentTable;
            currentTable = table;
            table.setActive(true);
            if (table1 != null) {
                table1.setActive(false);
            }
            if (isVisible()) {
                updateToolbar();
            }
            EventQueue.invokeLater(new ActivateRunnable(this, table));
        }
    }

    @Override
    public String toString() {
        // When the first table is a base table form and more tables follow, the window takes its
        // name from the second table.
        DataForm table = (DataForm) tables.get(0);
        if (table instanceof BaseTableForm && tables.size() > 1) {
            return ((DataForm) tables.get(1)).toString();
        } else {
            return table.toString();
        }
    }

    public void query(Row row) {
        // A locked current table blocks the query: the frame is only restored and a message is
        // printed.
        if (currentTable != null && !currentTable.isEditable()) {
            super.restoreFrame();
            printMessage("El formulario est\341 bloqueado.");
            return;
        }
        try {
            // Reset so the activation caused by this query does not refresh the table again.
            firstShown = false;
            boolean wasBuilt = built;
            if (!wasBuilt) {
                build();
            }
            // A given row is shown in the first table. With no row, fields are cleared and a new
            // record is started only on the first build; the other tables take their defaults
            // too and count them as unchanged, as a redirect may make one of them current.
            if (row != null) {
                // Shown first: a hidden detail grid only has its query reset (LookupShowTask).
                show();
                setCurrentTable((DataForm) tables.get(0));
                currentTable.applyValues(row);
            } else if (!wasBuilt) {
                for (Object table : tables) {
                    ((DataForm) table).clearFields();
                }
                DataForm first = currentTable;
                first.initNew();
                for (Object table : tables) {
                    if (table != first) {
                        ((DataForm) table).markSaved();
                    }
                }
            }
            super.restoreFrame();
            // Only when the first table ends up current: a lookup table reloads its rows, and any
            // other table starts editing.
            if (currentTable == tables.get(0)) {
                if (currentTable instanceof TableLookupForm) {
                    currentTable.requery();
                } else {
                    currentTable.startEditing();
                }
            }
        } catch (SQLException sqlexception) {
            printError(sqlexception);
        }
    }

    @Override
    public void restoreFrame() {
        // Restoring the frame reruns query with no row; once built, that only restores the frame
        // and then requeries or starts editing the first table.
        query((Row) null);
    }

    /**
     * May return null once the application is no longer reachable; callers here use the result
     * directly.
     */
    public Application getOwnerWindow() {
        return (Application) windowRef.get();
    }

    public Connection getConnection() {
        return getOwnerWindow().getConnection();
    }

    public MaintenanceToolBar getToolbar() {
        return getOwnerWindow().getToolBar();
    }

    void scheduleToolbarClick() {
        EventQueue.invokeLater(new ToolbarClickTask(this));
    }

    /**
     * Each component is switched off if it is a ToggleListener and gets an EnterKeyHandler that
     * receives the whole array along with the component itself.
     */
    public void bindKeyListeners(JComponent... acomponent) {
        for (int i = 0; i < acomponent.length; i++) {
            JComponent component = acomponent[i];
            if (component instanceof ToggleListener) {
                ((ToggleListener) component).onToggle(false);
            }
            component.addKeyListener(new EnterKeyHandler(this, acomponent, component));
        }
    }

    @Override
    public boolean canClose() {
        try {
            if (false) {
                throw new SQLException();
            }
            // "Sí" to the save prompt saves the changes before leaving, as DataForm.activate does.
            boolean save = !currentTable.newRecord && currentTable.isChanged();
            // save is computed before canLeave and covers only an existing record with changes,
            // never a new one; canLeave can refuse the close on its own.
            if (!currentTable.canLeave()) {
                return false;
            }
            if (save && currentTable.getSaveListener() != null) {
                currentTable.getSaveListener().actionPerformed(null);
                // If the save leaves the table changed, the window stays open.
                if (currentTable.isChanged()) return false;
            }
            if (currentTable instanceof TableLookupForm) {
                BrowsePanel grid1 = ((TableLookupForm) currentTable).getTable();
                // An empty current grid row only loses focus; otherwise a grid with rows stops its
                // session later on the event queue and the close is refused.
                if (grid1.isCurrentEmpty()) {
                    grid1.clearFocus();
                } else if (grid1.hasRows()) {
                    EventQueue.invokeLater(new SessionStopTask(this, grid1));
                    return false;
                }
            }
            // Only the first table closes the window; any other table hands control back to its
            // parent and the method returns false.
            if (currentTable == tables.get(0)) {
                return true;
            }
            // A detail table goes back to its master instead of closing the window
            DataForm table = currentTable.getParent();
            // When the parent redirects to this lookup table, the first TabbedPanel found by
            // walking up from its grid is reset to tab 0.
            if (table.getRedirectForm() == currentTable && currentTable instanceof TableLookupForm) {
                for (Object obj = ((TableLookupForm) currentTable).getTable(); obj != null; obj = ((Component) (obj)).getParent()) {
                    if (obj instanceof TabbedPanel) {
                        ((TabbedPanel) obj).setSelectedIndex(0);
                        break;
                    }
                }
            }
            setCurrentTable(table);
        } catch (SQLException sqlexception) {
            printError(sqlexception);
        }
        return false;
    }

    /**
     * A null message removes the help listener; otherwise a MenuCommandListener carrying the
     * message is bound at the next updateToolbar.
     */
    public void setReloadMessage(String s) {
        if (s == null) {
            reloadListener = null;
        } else {
            reloadListener = new MenuCommandListener(this, s);
        }
    }

    /**
     * Enabling routes the print button to a SafeActionListener instead of the table's print
     * listener.
     */
    public void setExportEnabled(boolean enabled) {
        if (!enabled) {
            exportListener = null;
        } else {
            exportListener = new SafeActionListener(this);
        }
    }

    public void onStart() {
    }

    /**
     * Hook of the export button (see setExportEnabled) and of the tables' print button: windows
     * with record cards print them here.
     */
    public void printRecords() {
        printMessage("Este formulario no tiene fichas para imprimir.");
    }

    final void commitTransaction() throws SQLException {
        // Without a connection there is nothing to commit, so the call does nothing.
        if (getConnection() == null) {
        } else {
            new FormWindowCommitTask(this, this).execute();
        }
    }

    public final void rollbackTransaction() {
        // Any failure of the rollback is swallowed, so callers in finally blocks never see it.
        try {
            new FormWindowRollbackTask(this, this).execute();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Prints a notice, rolls back, then reports the error to the owner.
     */
    void cancelWithError(Throwable throwable) {
        System.out.println("Cancelando...");
        rollbackTransaction();
        printError(throwable);
    }

    /**
     * Streams and messages are all delegated to the owning application.
     */
    @Override
    public PrintStream getOutput() {
        return getOwnerWindow().getOutStream();
    }

    @Override
    public PrintStream getErrorOutput() {
        return getOwnerWindow().getErrStream();
    }

    @Override
    public void printMessage(String s) {
        getOwnerWindow().printMessage(s);
    }

    @Override
    public void printError(Throwable throwable) {
        getOwnerWindow().printError(throwable);
    }
}
