/*
 * Shows a database result as a fixed number of grid lines in Swing, with an optional column of
 * selection checkboxes, paging buttons on the east side and one sort field at a time. Callers
 * first define fields, extra columns, joins, filters and parameters; reload or sortBy then builds
 * the Row slots once through buildRows and loads a window around a position. The paging methods
 * run task objects and a SortedCursor to fetch rows, and copy them into the slots with setRows,
 * setRow and copyRow. The slot lists, rowCount, cursorRow, fieldIndex and currentRow are shared by
 * nearly every method and must change together. relayout and fitToParent add or remove slots to
 * match the space the panel gets, and reload the window when the slots changed. Selections live in
 * a TreeMap keyed by the key columns, which the paging methods leave untouched.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

import lib.util.Converter;
import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.TextUtil;
import lib.util.XArray;

/**
 * After buildRows, rows (and selectors, rowGroups and rowEditorLists when present) hold one entry
 * per grid line, and pageSize matches rows.size() after buildRows and after each relayout. Slots 0
 * to rowCount-1 carry fetched data and the rest are blanked and disabled. These lists are all
 * indexed by the same slot number, so any code that adds or removes a line must keep them in step,
 * as addRow and relayout do.
 */
public class BrowsePanel extends JPanel {
    JPanel gridPanel = new JPanel(new GridBagLayout());
    ToggleIconButton firstButton = new ToggleIconButton(this, Icons.firstVerticalIcon);
    ToggleIconButton prevButton = new ToggleIconButton(this, Icons.previousVerticalIcon);
    ToggleIconButton nextButton = new ToggleIconButton(this, Icons.nextVerticalIcon);
    ToggleIconButton lastButton = new ToggleIconButton(this, Icons.lastVerticalIcon);
    boolean showHeaders = true;
    boolean enabled = true;
    /**
     * Set when the cursor row is given focus (focusCurrentCell, moveNext, markCurrentRow) and
     * cleared by clearFocus; loadWindow and relayout re-highlight the cursor row only while it is
     * set.
     */
    boolean positionPending = false;
    /**
     * Mirrors the next and last buttons and is written only by setForwardEnabled; insertRow only
     * places a new row while it is false.
     */
    private boolean nextAvailable = true;
    private boolean rowsChanged = false;
    private boolean autoAdvance = true;
    /**
     * Number of grid lines; starts as the constructor argument and is reset by relayout to the
     * number of lines that fit.
     */
    int pageSize;
    /**
     * How many leading slots hold data; setRows caps it at pageSize with Math.min.
     */
    int rowCount;
    /**
     * Count of leading columns treated as key columns by the cursor queries; setKeyValues keeps
     * the values after them.
     */
    int keyColumnCount;
    /**
     * Slot index of the cursor row, -1 before any window is loaded; loadWindow and relayout pull
     * it back inside the page when it runs past the end.
     */
    int cursorRow = -1;
    /**
     * Index into columnDefs of the sort field and the focused column; it is also Row column
     * fieldIndex+1, because buildRows puts the field keys first.
     */
    int fieldIndex;
    /**
     * Slot last highlighted by markCurrentRow, so the highlight can be removed when the cursor
     * moves; -1 means none, which styleRow ignores.
     */
    private int previousRow = -1;
    private int minVisibleRows = 4;
    private Connection connection;
    SortedCursor queryRunner;
    /**
     * Before buildRows it collects extra columns and buildRows swaps in the full layout.
     * setCurrentRow makes it the very object of a grid slot, and the query and fetch methods read
     * it as the position and load results into it.
     */
    Row currentRow = new Row();
    /**
     * Layout for selection copies and copyCurrentRow results; it gets every column buildRows adds
     * plus the '#' columns from addColumn, which grid rows do not have.
     */
    Row rowTemplate = new Row();
    /**
     * Layout with the key columns only; makeKey fills blank copies of it to key the selections
     * map.
     */
    private Row columns;
    private String tableName;
    private String[] keyColumns;
    private String whereClause;
    private String orderClause;
    /**
     * Per-slot CheckCell list, non-null only when the panel was built with hasSelections; many
     * methods use that null test as the check for selection support.
     */
    private ArrayList selectors;
    /**
     * Per-slot Row objects, each holding its FieldCell holders; null until buildRows, which
     * isLoaded reports.
     */
    ArrayList rows;
    /**
     * Per-slot lists of GridCell objects for converter columns; created by addCallbackDefinition,
     * otherwise null.
     */
    private ArrayList rowGroups;
    private ArrayList rowEditorLists;
    private ArrayList refreshListeners;
    private ArrayList cursorListeners;
    private ArrayList dataListeners;
    /**
     * RowSpec entries only, one per data field, in the order FieldCell indexes and getCell use.
     */
    ArrayList columnDefs = new ArrayList();
    /**
     * Every column shown in the grid in order, RowSpec and ConverterColumnSpec alike; buildHeader
     * and addRow walk it to place components.
     */
    private ArrayList fieldDefs = new ArrayList();
    private ArrayList editFields = new ArrayList();
    /**
     * Field key to its ORDER BY text; only fields given an orderBy appear, and addDefinition
     * throws on a second entry for the same key.
     */
    private HashMap orderByMap = new HashMap();
    /**
     * Selected rows keyed by makeKey results; being a TreeMap, getSelections returns them in the
     * order of the Row keys.
     */
    TreeMap selections;
    /**
     * Values for the '?' placeholders, sized lazily by setParam and dropped by setOrderClause and
     * addTable, since those can change the placeholder count.
     */
    private XArray paramValues;
    private XArray extraKeys;
    private XArray keyValues;
    private DropTargetListener dropListener;
    Timer refreshTimer;
    /**
     * Read once at class initialisation from a throwaway JTextField and UIManager, so these colors
     * follow the look and feel active at that moment.
     */
    static final Color selectionBackground = new JTextField().getSelectionColor();
    private static final Color selectionForeground = new JTextField().getSelectedTextColor();
    static final Color disabledForeground = (Color) UIManager.get("TextField.inactiveForeground");
    static final Color disabledBackground = (Color) UIManager.get("TextField.inactiveBackground");

    /**
     * Key columns arrive as one comma-separated string. The refresh timer fires once, 200 ms after
     * being started, and is not started here; the grid lines are built later by buildRows, not by
     * the constructor.
     */
    public BrowsePanel(String title, int pageSize, Connection connection, String tableName, String keyColumns, int keyColumnCount, boolean hasSelections) {
        super(new BorderLayout());
        this.initFocus();
        this.setBorder(new EmptyBorder(2, 2, 2, 2));
        this.gridPanel.setBorder(new MatteBorder(0, 0, 1, 1, UiHelper.borderGrey));
        this.pageSize = pageSize;
        this.connection = connection;
        this.queryRunner = new SortedCursor(connection);
        this.tableName = tableName;
        this.keyColumns = TextUtil.splitCsv(keyColumns);
        this.columns = new Row(this.keyColumns);
        this.keyColumnCount = keyColumnCount;
        if (hasSelections) {
            this.selectors = new ArrayList();
            this.selections = new TreeMap();
        }
        JPanel panel = new JPanel(new BorderLayout());
        if (title != null) {
            JLabel label = new JLabel(title);
            label.setBorder(new CompoundBorder(new MatteBorder(1, 1, 0, 1, UiHelper.borderGrey), new EmptyBorder(0, 6, 0, 0)));
            panel.add(label, "North");
        }
        panel.add(this.gridPanel, "Center");
        panel.add(this.buildToolBar(), "East");
        this.add(panel, "North");
        // Both paging directions start off until a load decides what lies before and after the
        // page.
        this.setBackwardEnabled(false);
        this.setForwardEnabled(false);
        this.addComponentListener(new PanelResizeListener(this));
        RefreshTimerListener refreshListener = new RefreshTimerListener(this);
        this.refreshTimer = new Timer(200, refreshListener);
        this.refreshTimer.setInitialDelay(200);
        this.refreshTimer.setRepeats(false);
        this.addMouseWheelListener(new WheelListener(this));
    }

    public BrowsePanel(int pageSize, Connection connection, String tableName, String keyColumns, int keyColumnCount, boolean hasSelections) {
        this(null, pageSize, connection, tableName, keyColumns, keyColumnCount, hasSelections);
    }

    /**
     * Making the panel a focus cycle root keeps keyboard traversal inside it under FocusPolicy.
     */
    private void initFocus() {
        this.setFocusCycleRoot(true);
        this.setFocusTraversalPolicy(new FocusPolicy(this));
    }
    
    /**
     * An SQLException from CloseTask is passed to BaseFrame.printError instead of being thrown,
     * the same handling the paging methods below use.
     */
    public void refreshCount() {
        try {
            new CloseTask(this, BaseFrame.getOut(this)).execute();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }
    }
    
    /**
     * Header labels sit at grid row 0, so the y of the first data cell is the header height; 0
     * while there is no cell.
     */
    final int headerHeight() {
        FieldCell cell = this.getCell(0, 0);
        return cell == null ? 0 : cell.getComponent().getY();
    }
    
    /**
     * Distance from the first data line to the second: a header of 20 and a second line at y 38
     * give 18. Returns 0 without a cell, and relayout stops early on that.
     */
    private int rowHeight() {
        FieldCell cell = this.getCell(0, 1);
        return cell == null ? 0 : cell.getComponent().getY() - this.headerHeight();
    }
    
    /**
     * The floor of 4 matches relayout, which never removes lines below four.
     */
    public void setMinVisibleRows(int rowCount) {
        assert rowCount >= 4;
        this.minVisibleRows = rowCount;
    }
    
    /**
     * Registers the component and, recursively, all its children as drop targets; action mask 3 is
     * copy-or-move. Does nothing while dropListener is null.
     */
    private void registerDropTarget(Component comp) {
        if (this.dropListener != null) {
            new DropTarget(comp, 3, this.dropListener, true);
            if (comp instanceof Container) {
                Component[] children = ((Container)comp).getComponents();
                
                for (int i = 0; i < children.length; ++i) {
                    this.registerDropTarget(children[i]);
                }
            }
        }
    }
    
    /**
     * Once rows exist the height is header plus minVisibleRows lines plus insets plus one pixel
     * for the bottom border; insets 2 and 2, header 20, lines of 18 and 4 visible lines give
     * 2+2+1+20+72 = 97. The width stays the superclass value.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        if (this.rows != null) {
            Insets margins = this.getInsets();
            int height = margins.top + margins.bottom + 1 + this.headerHeight() + this.minVisibleRows * this.rowHeight();
            size.height = height;
        }
        
        return size;
    }
    
    /**
     * First and previous buttons always change together.
     */
    private void setBackwardEnabled(boolean enabled) {
        this.firstButton.setSelectedState(enabled);
        this.prevButton.setSelectedState(enabled);
    }
    
    /**
     * Next and last buttons change together, and nextAvailable records the same value for
     * insertRow.
     */
    private void setForwardEnabled(boolean enabled) {
        this.nextAvailable = enabled;
        this.nextButton.setSelectedState(enabled);
        this.lastButton.setSelectedState(enabled);
    }
    
    /**
     * Slots at or beyond rowCount are blanked: values cleared, checkbox unticked, group cells set
     * to null. Labelled field cells change state only when the panel is enabled or enable is true.
     * Disabling rows of a disabled panel leaves them as they are. Holders are looked up at i+1
     * because Row columns are 1-based.
     */
    private void setRowEnabled(int rowNo, boolean enable) {
        if (this.selectors != null) {
            CheckCell box = (CheckCell)this.selectors.get(rowNo);
            box.setEnabled(enable);
        }
        
        Row row = (Row)this.rows.get(rowNo);
        if (rowNo >= this.rowCount) {
            row.clearValues();
            if (this.selectors != null) {
                CheckCell box = (CheckCell)this.selectors.get(rowNo);
                box.setSelected(false);
            }
        }
        
        for (int i = 0; i < this.columnDefs.size(); ++i) {
            RowSpec def = (RowSpec)this.columnDefs.get(i);
            if ((this.enabled || enable) && def.label != null) {
                FieldCell holder = (FieldCell)row.holderAt(i + 1);
                holder.setEnabledState(enable);
            }
        }
        
        if (this.rowGroups != null && rowNo >= this.rowCount) {
            Iterator it = ((ArrayList)this.rowGroups.get(rowNo)).iterator();
            
            while (it.hasNext()) {
                GridCell cell = (GridCell)it.next();
                cell.setValue((Object)null);
            }
        }
    }
    
    public String[] getKeyColumns() {
        return this.keyColumns;
    }
    
    /**
     * Row column indexes are 1-based, so 0 means the name is absent.
     */
    public boolean hasColumn(String columnName) {
        return this.columns.getColumnIndex(columnName) > 0;
    }
    
    /**
     * Builds a key-only row, a blank copy of the key layout filled from row, used as the
     * selections map key.
     */
    Row makeKey(Row row) {
        Row key = this.columns.emptyCopy();
        key.copyFrom(row);
        return key;
    }

    /**
     * Takes the text before the first comma (char 44), trimmed, since addTable and addFilterClause
     * append joined tables after commas; "ORDERS, CUSTOMERS c" gives "ORDERS".
     */
    public String getPrimaryTable() {
        int id = this.tableName.indexOf(44);
        if (id == -1) {
            return this.tableName;
        } else {
            return this.tableName.substring(0, id).trim();
        }
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getWhereClause() {
        return this.whereClause;
    }
    
    /**
     * True only for field kinds 1 and 2 (from addChoiceField and addWideField) that also have an
     * ORDER BY text.
     */
    public boolean isCurrentEditable() {
        RowSpec spec = (RowSpec)this.columnDefs.get(this.fieldIndex);
        return (spec.column == 1 || spec.column == 2) && this.getOrderExpr(spec.key) != null;
    }
    
    /**
     * Expects the cursor cell's component to be a CodeTextField, as the cast requires.
     */
    public boolean isCurrentModified() {
        FieldCell target = this.getCell(this.fieldIndex, this.cursorRow);
        CodeTextField field = (CodeTextField)target.component;
        return field.isModified();
    }
    
    /**
     * Null for fields added without orderBy.
     */
    public String getOrderExpr(String fieldKey) {
        return (String)this.orderByMap.get(fieldKey);
    }
    
    public String[] getOrderColumns(String fieldKey) {
        return this.parseOrderColumns(this.getOrderExpr(fieldKey));
    }

    /**
     * Clearing paramValues makes setParam recount placeholders for the new clause; any values set
     * before are lost.
     */
    public void setOrderClause(String clause) {
        this.paramValues = null;
        this.orderClause = clause;
    }
    
    public String getOrderClause() {
        return this.orderClause;
    }

    /**
     * num is 1-based. On first use the array is sized to the '?' count over table, where and order
     * text: table "T" with where "A=? AND B=?" gives two null slots, and setParam(2, x) fills
     * index 1. With no placeholders at all it throws AssertionError even when assertions are off.
     */
    public void setParam(int num, Object value) {
        if (this.paramValues == null) {
            int count = TextUtil.countChar(this.tableName, '?');
            if (this.whereClause != null) {
                count += TextUtil.countChar(this.whereClause, '?');
            }

            if (this.orderClause != null) {
                count += TextUtil.countChar(this.orderClause, '?');
            }

            if (count == 0) {
                throw new AssertionError("La tabla no tiene parámetros.");
            }

            this.paramValues = new XArray(count);

            for (int i = 0; i < count; ++i) {
                this.paramValues.add(null);
            }
        }

        this.paramValues.set(num - 1, value);
    }

    /**
     * Keeps the values after the key columns: with keyColumnCount 2 and a five-column row, values
     * 3 to 5 are stored. A null row clears them; they go to the cursor queries as their last
     * argument.
     */
    public void setKeyValues(Row row) {
        if (row == null) {
            this.keyValues = null;
        } else {
            this.keyValues = new XArray();

            for (int i = this.keyColumnCount + 1; i <= row.getColumnCount(); ++i) {
                this.keyValues.add(row.getValue(i));
            }
        }
    }

    /**
     * Listener lists are created on first registration; the fire methods skip a list that is still
     * null.
     */
    public void addRefreshListener(Runnable callback) {
        if (this.refreshListeners == null) {
            this.refreshListeners = new ArrayList();
        }

        this.refreshListeners.add(callback);
    }

    public void addCursorListener(Runnable callback) {
        if (this.cursorListeners == null) {
            this.cursorListeners = new ArrayList();
        }

        this.cursorListeners.add(callback);
    }

    public void addDataListener(Runnable callback) {
        if (this.dataListeners == null) {
            this.dataListeners = new ArrayList();
        }

        this.dataListeners.add(callback);
    }

    public void syncCurrentRow() {
        this.syncRow(this.cursorRow);
    }

    /**
     * Brings the decorations of slot num in line with its Row: converter cells reload from the
     * row, editor colors are recomputed, and the checkbox is ticked when a selection exists for
     * the row's key.
     */
    private void syncRow(int num) {
        if (this.rowGroups != null) {
            Row row = (Row) this.rows.get(num);
            ArrayList groups = (ArrayList) this.rowGroups.get(num);

            for (int i = 0; i < groups.size(); ++i) {
                GridCell cell = (GridCell) groups.get(i);
                cell.loadRecord(row);
            }
        }

        this.refreshRowEditors(num);
        if (this.selectors != null) {
            Row lastSelection = this.getSelectionFor((Row) this.rows.get(num));
            CheckCell box = (CheckCell) this.selectors.get(num);
            box.setSelected(lastSelection != null);
        }
    }

    /**
     * Each slot's editor list runs parallel to editFields; the assert checks the lengths match
     * before pairing them by index.
     */
    private void refreshRowEditors(int num) {
        if (this.rowEditorLists != null) {
            Row row = (Row) this.rows.get(num);
            int n = this.editFields.size();
            ArrayList holders = (ArrayList) this.rowEditorLists.get(num);
            assert n == holders.size();
            
            for (int i = 0; i < n; ++i) {
                Holder holder = (Holder)holders.get(i);
                FieldSpec spec = (FieldSpec)this.editFields.get(i);
                applyDisabledColor(holder, spec, row);
            }
        }
    }

    /**
     * The spec's converter maps the row to a Color used as the disabled text color; a null row or
     * a null result falls back to the look-and-feel inactive foreground.
     */
    private static void applyDisabledColor(Holder holder, FieldSpec spec, Row row) {
        Color color = row == null ? null : (Color)spec.converter.convert(row);
        JTextComponent comp = (JTextComponent)holder;
        comp.setDisabledTextColor(color == null ? disabledForeground : color);
        comp.repaint();
    }

    public boolean hasSelectors() {
        return this.selectors != null;
    }

    /**
     * The grid slot itself becomes currentRow, not a copy, so later writes through currentRow
     * change that slot.
     */
    void setCurrentRow(int num) {
        this.currentRow = (Row) this.rows.get(num);
    }

    /**
     * The checkbox is set from the selection map here, and syncRow then sets it again from
     * getSelectionFor.
     */
    private void setRow(int num, Row source) {
        Row row = (Row) this.rows.get(num);
        row.copyFrom(source);

        if (this.selectors != null) {
            CheckCell box = (CheckCell) this.selectors.get(num);
            box.setSelected(this.isRowSelected(source));
        }

        this.syncRow(num);
    }

    /**
     * Moves data, checkbox state and converter cell values from slot from into slot num, reusing
     * num's own components; callers shifting blocks of rows pick a loop direction that reads each
     * source before it is overwritten.
     */
    private void copyRow(int num, int from) {
        Row row = (Row) this.rows.get(num);
        row.copyFrom((Row) this.rows.get(from));
        if (this.selectors != null) {
            CheckCell box = (CheckCell) this.selectors.get(num);
            CheckCell box2 = (CheckCell) this.selectors.get(from);
            box.setSelected(box2.isSelected());
        }

        if (this.rowGroups != null) {
            ArrayList cells = (ArrayList) this.rowGroups.get(num);
            ArrayList cells2 = (ArrayList) this.rowGroups.get(from);

            for (int i = 0; i < cells.size(); ++i) {
                GridCell cell = (GridCell) cells.get(i);
                GridCell cell2 = (GridCell) cells2.get(i);
                cell.setValue(cell2.getValue());
            }
        }

        this.refreshRowEditors(num);
    }

    public void fireCursorMoved() {
        // Nothing fires while the page is empty, even with listeners registered; the two fire
        // methods below follow the same rule.
        if (this.cursorListeners != null && this.hasRows()) {
            Iterator it = this.cursorListeners.iterator();

            while (it.hasNext()) {
                Runnable callback = (Runnable) it.next();
                callback.run();
            }
        }
    }

    public void fireDataChanged() {
        if (this.dataListeners != null && this.hasRows()) {
            Iterator it = this.dataListeners.iterator();

            while (it.hasNext()) {
                Runnable r = (Runnable) it.next();
                r.run();
            }
        }
    }

    public void fireRefreshed() {
        if (this.refreshListeners != null && this.hasRows()) {
            Iterator it = this.refreshListeners.iterator();

            while (it.hasNext()) {
                Runnable r = (Runnable) it.next();
                r.run();
            }
        }
    }

    /**
     * Needs selections to be non-null, that is a panel built with hasSelections.
     */
    public boolean isRowSelected(Row source) {
        Row key = this.makeKey(source);
        return this.selections.get(key) != null;
    }

    /**
     * Flips the selection of the cursor row. A new selection is a template-layout copy of the row,
     * stored only if canToggle agrees; otherwise the box is unticked again. After a change the
     * cursor moves down when doAdvance is false and isAutoAdvance allows it. currentRow is
     * repointed at the cursor slot even on a panel without selectors.
     */
    void toggleSelection(boolean doAdvance) {
        this.setCurrentRow(this.cursorRow);
        if (this.selectors == null) {
            return;
        }

        Row row = this.makeKey(this.currentRow);
        Row oldSelection = this.getOrCreateSelection(row, this.currentRow);
        if (oldSelection == null) {
            oldSelection = this.rowTemplate.emptyCopy();
            oldSelection.copyFrom(this.currentRow);
            if (this.canToggle(oldSelection, true, doAdvance)) {
                this.selections.put(row, oldSelection);
                CheckCell box = (CheckCell) this.selectors.get(this.cursorRow);
                box.setSelected(true);
                this.syncCurrentRow();
                if (!doAdvance && this.isAutoAdvance(true)) {
                    this.moveNext();
                }
            } else {
                CheckCell box = (CheckCell) this.selectors.get(this.cursorRow);
                box.setSelected(false);
            }
        } else if (this.canToggle(oldSelection, false, doAdvance)) {
            this.selections.remove(row);
            CheckCell box = (CheckCell) this.selectors.get(this.cursorRow);
            box.setSelected(false);
            this.syncCurrentRow();
            if (!doAdvance && this.isAutoAdvance(false)) {
                this.moveNext();
            }
        }

    }
    
    /**
     * canToggle, isToggleAllowed, isRowValid and isAutoAdvance are public hooks that here allow
     * everything or return the stored flag; a subclass can override them.
     */
    public boolean canToggle(Row selectedRow, boolean selecting, boolean doAdvance) {
        return this.isToggleAllowed(selectedRow, selecting);
    }

    public boolean isToggleAllowed(Row selectedRow, boolean selecting) {
        return true;
    }

    public boolean isRowValid(Row selectedRow) {
        return true;
    }

    /**
     * Does nothing while the cursor is closed. LoadRowsTask fills list and all; a full all is
     * shown with the buttons untouched, otherwise list is shown with backward off and forward on
     * only when list is longer than a page. fillEmptyRows then blanks the unused slots.
     */
    public void loadRows() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        assert this.selectors != null;

        try {
            ArrayList list = new ArrayList();
            ArrayList all = new ArrayList();
            new LoadRowsTask(this, BaseFrame.getOut(this), list, all).execute();
            if (all.size() == this.pageSize) {
                this.setRows(all);
            } else {
                this.setBackwardEnabled(false);
                this.setForwardEnabled(list.size() > this.pageSize);
                this.setRows(list);
            }

            this.fillEmptyRows();
            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }
    }

    /**
     * rowCount is zeroed before the loop so setRowEnabled treats every old slot as past the data
     * and blanks it. An open cursor is then reopened at the cleared current row with no parameter,
     * extra-key or key values, and the count refresh runs.
     */
    public void resetQuery() {
        try {
            this.clearFocus();
            if (!this.hasRows()) {
                return;
            }

            this.currentRow.clearValues();
            if (this.selectors != null) {
                this.clearSelections();
            }

            int count = this.rowCount;
            this.rowCount = 0;

            for (int i = 0; i < count; ++i) {
                this.setRowEnabled(i, false);
            }

            this.gridPanel.repaint();
            if (this.queryRunner.isOpen()) {
                RowSpec spec = (RowSpec) this.columnDefs.get(this.fieldIndex);
                String orderExpr = spec.label;
                this.queryRunner.open(this.tableName, this.currentRow, this.keyColumnCount, orderExpr, this.whereClause, this.orderClause, (XArray) null, (XArray) null, (XArray) null);
                this.refreshCount();
            }
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }
    }

    /**
     * Only slots holding data are unticked; blank slots were already unticked by setRowEnabled.
     */
    public void clearSelections() {
        assert this.selectors != null;

        this.selections.clear();

        for (int i = 0; i < this.rowCount; ++i) {
            CheckCell box = (CheckCell) this.selectors.get(i);
            box.setSelected(false);
        }

    }

    public boolean hasRows() {
        return this.rowCount > 0;
    }

    /**
     * False with no rows; otherwise the result is whether the cursor cell currently has focus.
     */
    public boolean isCurrentEmpty() {
        if (this.rowCount == 0) {
            return false;
        } else {
            return this.getCell(this.fieldIndex, this.cursorRow).hasFocus();
        }
    }

    /**
     * Acts only when the cursor cell does not already report focus, so focus is not requested and
     * listeners are not fired a second time.
     */
    public void focusCurrentCell() {
        if (this.rowCount > 0 && !this.isCurrentEmpty()) {
            this.positionPending = true;
            UiHelper.requestFocus(this.getCell(this.fieldIndex, this.cursorRow).getComponent());
            this.fireCursorMoved();
        }
    }

    public void initialFocus() {
        this.scheduleRefresh(1);
    }

    /**
     * Runs FocusCellTask on the event queue after delay; initialFocus passes a delay of 1.
     */
    public void scheduleRefresh(int delay) {
        UiHelper.invokeLaterAfter(delay, new FocusCellTask(this));
    }

    public void setAutoAdvance(boolean f) {
        this.autoAdvance = f;
    }

    public boolean isAutoAdvance(boolean selecting) {
        return this.autoAdvance;
    }

    /**
     * Moves the cursor down inside the page, or on the last data row lets moveNextRow shift the
     * window by one row; the cursor cell is then focused and cursor listeners fire.
     */
    public void moveNext() {
        if (this.rowCount > 0) {
            if (this.cursorRow < this.rowCount - 1) {
                ++this.cursorRow;
            } else {
                this.moveNextRow();
            }

            this.positionPending = true;
            UiHelper.requestFocus(this.getCell(this.fieldIndex, this.cursorRow).getComponent());
            this.fireCursorMoved();
        }
    }

    /**
     * Removes the highlight from the cursor row and stops later loads from restoring it.
     */
    public void clearFocus() {
        this.positionPending = false;
        this.styleRow(this.cursorRow, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.firstButton.setEnabled(enabled);
        this.prevButton.setEnabled(enabled);
        this.nextButton.setEnabled(enabled);
        this.lastButton.setEnabled(enabled);

        for (int i = 0; i < this.rowCount; ++i) {
            this.setRowEnabled(i, enabled);
        }

        // enabled is assigned after the row loop. setRowEnabled only changes cells when enabled or
        // enable is true, so while disabling, the old true value is what lets the cells be switched
        // off.
        this.enabled = enabled;
    }
    
    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Focus requests go to the cursor cell; with no rows nothing can take focus and false is
     * returned.
     */
    @Override
    public boolean requestFocusInWindow() {
        if (this.hasRows()) {
            this.focusCurrentCell();
            return true;
        } else {
            return false;
        }
    }

    public String getCurrentFieldName() {
        return ((RowSpec) this.columnDefs.get(this.fieldIndex)).key;
    }

    /**
     * Returns the live slot row, not a copy; null on an empty page.
     */
    public Row getCurrentRow() {
        return this.rowCount == 0 ? null : (Row) this.rows.get(this.cursorRow);
    }

    /**
     * Returns the stored selection object for the cursor row when one exists, otherwise a new
     * template-layout copy of it, so '#' columns are present either way; null on an empty page.
     */
    public Row copyCurrentRow() {
        if (this.rowCount == 0) {
            return null;
        } else {
            Row row = (Row) this.rows.get(this.cursorRow);
            Row selection = null;
            if (this.selections != null) {
                selection = this.getSelectionFor(row);
            }

            if (selection == null) {
                selection = this.rowTemplate.emptyCopy();
                selection.copyFrom(row);
            }

            return selection;
        }
    }

    /**
     * For panels without selectors, as the assert checks.
     */
    public Row getCurrentRowPlain() {
        assert this.selectors == null;

        return this.copyCurrentRow();
    }

    Row getSelectionFor(Row source) {
        Row key = this.makeKey(source);
        return this.getOrCreateSelection(key, source);
    }

    /**
     * When the map entry equals the bare key, it is replaced by a full copy of source, in the
     * template layout if source shares it and in the key layout otherwise, and stored back under
     * the key. Otherwise the entry is returned as found.
     */
    private Row getOrCreateSelection(Row key, Row source) {
        Row row = (Row) this.selections.get(key);
        if (key.equals(row)) {
            row = source.hasSameLayout(this.rowTemplate) ? this.rowTemplate.emptyCopy() : key.emptyCopy();
            row.copyFrom(source);
            this.selections.put(key, row);
        }

        return row;
    }

    public boolean hasSelections() {
        return this.selections.size() > 0;
    }

    /**
     * A new list of the selected rows in key order; the list is detached from the map, but the Row
     * objects are the stored ones.
     */
    public ArrayList getSelections() {
        return new ArrayList(this.selections.values());
    }

    /**
     * Field cells live in the Row holders at column fieldPos+1, because Row columns are 1-based
     * and buildRows puts the field keys first.
     */
    FieldCell getCell(int fieldPos, int rowNo) {
        Row row = (Row) this.rows.get(rowNo);
        return (FieldCell) row.holderAt(fieldPos + 1);
    }

    
    /**
     * Selected components take the text selection colors; otherwise the background is the field's
     * own inactive color, the inactive text background for TextAreaPanel, or white.
     */
    private void styleComponent(JComponent comp, boolean selected) {
        Color c;
        if (selected) {
            c = selectionBackground;
        } else if (comp instanceof CodeTextField) {
            c = ((CodeTextField)comp).getInactiveBackground();
        } else if (comp instanceof TextAreaPanel) {
            c = disabledBackground;
        } else {
            c = Color.white;
        }

        comp.setBackground(c);
        comp.setForeground(selected ? selectionForeground : Color.black);
    }
    
    /**
     * selected is forced off on a disabled panel or a slot without data, and slot numbers outside
     * the page, such as -1, are ignored. Text fields outside the focused column lose their text
     * selection so only that column shows one.
     */
    private void styleRow(int rowNo, boolean selected) {
        selected = selected && this.enabled && rowNo < this.rowCount;
        if (rowNo >= 0 && rowNo < this.pageSize) {
            if (this.selectors != null) {
                this.styleComponent((JComponent) this.selectors.get(rowNo), selected);
            }

            for (int i = 0; i < this.columnDefs.size(); ++i) {
                FieldCell cell = this.getCell(i, rowNo);
                JComponent comp = cell.getComponent();
                this.styleComponent(cell.getComponent(), selected);
                if (i != this.fieldIndex && comp instanceof CodeTextField) {
                    ((CodeTextField) comp).setSelectionStart(0);
                    ((CodeTextField) comp).setSelectionEnd(0);
                }
            }

            if (this.rowGroups != null) {
                ArrayList columns = (ArrayList) this.rowGroups.get(rowNo);
                Iterator it = columns.iterator();

                while (it.hasNext()) {
                    GridCell cell = (GridCell) it.next();
                    this.styleComponent(cell.getComponent(), selected);
                }
            }

        }
    }

    /**
     * The previously marked slot is unstyled first when the cursor has moved, so the old highlight
     * goes before the new one is drawn.
     */
    public void markCurrentRow() {
        this.positionPending = true;
        if (this.previousRow != this.cursorRow) {
            this.styleRow(this.previousRow, false);
            this.previousRow = this.cursorRow;
        }

        this.styleRow(this.cursorRow, true);
    }
    
    /**
     * True when the last marked slot lies inside the page and its cell in the sort column has
     * focus; loadWindow uses it to keep focus through a reload.
     */
    private boolean isSavedRowEmpty() {
        return this.previousRow >= 0 && this.previousRow < this.pageSize && this.getCell(this.fieldIndex, this.previousRow).hasFocus();
    }

    // Loads one page of rows sorted by the given field around the given row.
    void loadWindow(int fieldIndex, int rowNo, boolean ascending, boolean keepFocus) throws SQLException {
    	// On a closed connection the method returns without loading or throwing.
    	if (connection.isClosed()) return;
   	
        LinkedList list = new LinkedList();
        this.fieldIndex = fieldIndex;
        // cursorRow starts at 0 and the fetch task may change it to mark where the wanted position
        // fell in the list.
        this.cursorRow = 0;
        new FetchTask(this, BaseFrame.getOut(this), ascending, list, rowNo).execute();
        // A short list means both directions are off. Otherwise rowNo is the wanted cursor slot:
        // with rowNo 5, cursorRow 5 leaves both on, cursorRow 3 turns backward off, and cursorRow
        // 7 turns forward off.
        if (list.size() < this.pageSize) {
            this.setBackwardEnabled(false);
            this.setForwardEnabled(false);
        } else {
            this.setBackwardEnabled(rowNo <= this.cursorRow);
            this.setForwardEnabled(rowNo >= this.cursorRow);
        }

        this.setRows(list);
        // A cursor past the last loaded row is pulled back to it; cursor 6 with 4 rows becomes 3.
        if (this.cursorRow >= this.rowCount && this.rowCount > 0) {
            this.cursorRow = this.rowCount - 1;
        }

        if (this.rowCount > 0) {
            if (this.cursorRow >= 0) {
                // Focus is put on the cursor cell when asked, or when the cell that had it before
                // the reload still reports it.
                if (keepFocus || this.isSavedRowEmpty()) {
                    this.getCell(this.fieldIndex, this.cursorRow).applyFocus(true);
                }

                this.setCurrentRow(this.cursorRow);
            }

            if (this.positionPending) {
                this.markCurrentRow();
            }
        }

        this.fillEmptyRows();
        this.gridPanel.repaint();
    }
    
    /**
     * Opens the sorted cursor at currentRow, ordered by the current field's label, with a fetch
     * size of one page, seeks to the first row and then fills list through fetchNext.
     */
    void queryRows(LinkedList list) throws SQLException {
        RowSpec spec = (RowSpec)this.columnDefs.get(this.fieldIndex);
        String orderExpr = spec.label;
        this.queryRunner.open(this.tableName, this.currentRow, this.keyColumnCount, orderExpr, this.whereClause, this.orderClause, this.paramValues, this.extraKeys, this.keyValues);
        this.queryRunner.setFetchSize(this.pageSize);
        this.queryRunner.seekFirst();
        this.fetchNext(list);
    }

    // Loads the rows through the GET_WINDOW stored procedure; a leading row
    // with only null values is skipped.
    void fetchWindow(int rowNo, LinkedList list) throws SQLException {
        // The array argument holds the query parameters followed by the current row's values of
        // the sort columns; two parameters and sort columns NAME,ID give four values.
        RowSpec spec = (RowSpec)this.columnDefs.get(this.fieldIndex);
        int keys = this.paramValues == null ? 0 : this.paramValues.size();
        XArray keyValues = new XArray(keys + spec.items.length);
        if (this.paramValues != null) {
            keyValues.addAll(this.paramValues);
        }

        for (int idx = 0; idx < spec.items.length; ++idx) {
            String colName = spec.items[idx];
            keyValues.add(this.currentRow.getValueByName(colName));
        }

        // The eleven placeholders are bound in order: page size, wanted cursor slot, table text,
        // row layout key, where, order, sort label, key column count, the value array, extra keys
        // and key values.
        PreparedStatement runner = this.connection.prepareStatement("CALL GET_WINDOW (?,?,?,?,?,?,?,?,?,?,?)");
        try {
            int i = 1;
            runner.setObject(i++, this.pageSize);
            runner.setObject(i++, rowNo);
            runner.setObject(i++, this.tableName);
            runner.setObject(i++, this.currentRow.getLayoutKey());
            runner.setObject(i++, this.whereClause);
            runner.setObject(i++, this.orderClause);
            runner.setObject(i++, spec.label);
            runner.setObject(i++, this.keyColumnCount);
            runner.setObject(i++, keyValues);
            runner.setObject(i++, this.extraKeys);
            runner.setObject(i++, this.keyValues);
            // One more than a page is asked for, though the loop stops at a full page.
            runner.setFetchSize(this.pageSize + 1);
            ResultSet rs = runner.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            int row = 0;

            while (list.size() < this.pageSize && rs.next()) {
                // Until the first all-null row appears, each loaded row adds one to cursorRow;
                // that row is dropped and ends the counting, so cursorRow rises by the number of
                // rows before it. R1, R2, null row, R3 gives list R1, R2, R3 with cursorRow raised
                // by 2. Without such a row every loaded row counts.
                if (row == 0) {
                    boolean allNull = true;

                    int i2;
                    for (i2 = 1; i2 <= count; ++i2) {
                        if (rs.getObject(i2) != null) {
                            allNull = false;
                            break;
                        }
                    }

                    if (allNull) {
                        row = 1;
                        continue;
                    }

                    ++this.cursorRow;
                }

                // Each row is loaded into currentRow and a copy is listed, so currentRow ends
                // holding the last row read.
                this.currentRow.loadFrom(rs);
                Row copy = new Row(this.currentRow);
                list.add(copy);
            }

        } finally {
            runner.close();
        }
        // The sorted cursor is reopened with currentRow, now the last row read, as its position.
        this.queryRunner.open(this.tableName, this.currentRow, this.keyColumnCount, spec.label, this.whereClause, this.orderClause, this.paramValues, this.extraKeys, this.keyValues);
    }

    /**
     * After SeekAndReloadTask fills list, nothing lies before it, so backward is off and forward
     * is on only for a full page. Row 0 gets focus, the rest of the page is blanked and the cursor
     * row is highlighted.
     */
    final void loadFirstPage() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        try {
            LinkedList list = new LinkedList();
            new SeekAndReloadTask(this, BaseFrame.getOut(this), list).execute();
            this.setBackwardEnabled(false);
            this.setForwardEnabled(list.size() == this.pageSize);
            this.setRows(list);
            if (list.size() > 0) {
                this.getCell(this.fieldIndex, 0).applyFocus(true);
            }

            this.fillEmptyRows();
            this.markCurrentRow();
            this.fireCursorMoved();
            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Needs at least one row on screen. More than one fetched row turns forward on, and backward
     * stays on only for a full list.
     */
    final void loadPrevPage() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        if (this.rowCount < 1) {
            return;
        }

        try {
            LinkedList list = new LinkedList();
            new PrependRowsTask(this, BaseFrame.getOut(this), list).execute();
            if (list.size() > 1) {
                this.setForwardEnabled(true);
            }

            this.setBackwardEnabled(list.size() == this.pageSize);
            if (list.size() <= 1) {
                this.getCell(this.fieldIndex, 0).applyFocus(true);
            } else {
                // The list is topped up with shown rows from slot 1 onward until it reaches a
                // page; slot 0 is not copied. With a page of 10, a list of 4 and 10 shown rows,
                // slots 1 to 6 are added.
                int i;
                for (i = 1; i < this.rowCount && list.size() < this.pageSize; ++i) {
                    list.add(new Row((Row) this.rows.get(i)));
                }

                this.setRows(list);
                i = this.cursorRow;
                this.getCell(this.fieldIndex, i).applyFocus(true);
            }

            this.fireCursorMoved();
            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * SingleRowTask leaves one row, or null, in the holder; null turns backward off and leaves the
     * page as it is.
     */
    final void movePreviousRow() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        if (this.rowCount < 1) {
            return;
        }

        try {
            SimpleHolder holder = new SimpleHolder();
            new SingleRowTask(this, BaseFrame.getOut(this), holder).execute();
            if (holder.get() == null) {
                this.setBackwardEnabled(false);
            } else {
                this.setBackwardEnabled(true);
                this.setForwardEnabled(true);
            }

            Row row = (Row) holder.get();
            if (row != null) {
                // Slots shift down one, working from the bottom so each source is read before it
                // is overwritten; the last shown row drops off and the new row takes slot 0.
                for (int i = this.rowCount - 1; i >= 1; --i) {
                    this.copyRow(i, i - 1);
                }

                this.setRow(0, row);
            }

            if (this.rowCount > 0) {
                this.getCell(this.fieldIndex, this.cursorRow).applyFocus(false);
            }

            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Mirror of movePreviousRow: the holder row from PreviousRowTask goes to the bottom, and null
     * turns forward off.
     */
    final void moveNextRow() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        if (this.rowCount < 1) {
            return;
        }

        try {
            SimpleHolder holder = new SimpleHolder();
            new PreviousRowTask(this, BaseFrame.getOut(this), holder).execute();
            if (holder.get() == null) {
                this.setForwardEnabled(false);
            } else {
                this.setBackwardEnabled(true);
                this.setForwardEnabled(true);
            }

            Row row = (Row) holder.get();
            if (row != null) {
                // Working from the top, each slot takes the next one's data; slot 0's row drops
                // off and the new row fills the last data slot.
                for (int i = 1; i < this.rowCount; ++i) {
                    this.copyRow(i - 1, i);
                }

                this.setRow(this.rowCount - 1, row);
            }

            if (this.rowCount > 0) {
                this.getCell(this.fieldIndex, this.cursorRow).applyFocus(false);
            }

            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Needs at least one row on screen. More than one fetched row turns backward on, and forward
     * stays on only for a full list.
     */
    final void loadNextPage() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        if (this.rowCount < 1) {
            return;
        }

        try {
            LinkedList list = new LinkedList();
            new AppendRowsTask(this, BaseFrame.getOut(this), list).execute();
            if (list.size() > 1) {
                this.setBackwardEnabled(true);
            }

            this.setForwardEnabled(list.size() == this.pageSize);
            if (list.size() <= 1) {
                this.getCell(this.fieldIndex, this.rowCount - 1).applyFocus(true);
            } else {
                int i;
                // Shown rows from the second-last slot upward go in front until a page is reached;
                // the last shown slot is skipped. With a page of 10, 10 shown rows and a list of
                // 3, slots 8 down to 2 are prepended.
                for (i = this.rowCount - 2; i >= 0 && list.size() < this.pageSize; --i) {
                    list.add(0, new Row((Row) this.rows.get(i)));
                }

                this.setRows(list);
                i = this.cursorRow;
                this.getCell(this.fieldIndex, i).applyFocus(true);
            }

            this.fireCursorMoved();
            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Nothing lies after this list, so forward is off and backward is on only for a full page; the
     * last data row gets focus.
     */
    final void loadLastPage() {
        if (!this.queryRunner.isOpen()) {
            return;
        }

        try {
            LinkedList list = new LinkedList();
            new ReloadTask(this, BaseFrame.getOut(this), list).execute();
            this.setForwardEnabled(false);
            this.setBackwardEnabled(list.size() == this.pageSize);
            this.setRows(list);
            if (list.size() > 0) {
                this.getCell(this.fieldIndex, this.rowCount - 1).applyFocus(true);
            }

            this.fillEmptyRows();
            this.markCurrentRow();
            this.fireCursorMoved();
            this.gridPanel.repaint();
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Each call moves at most 1 + pageSize/10 rows, one row fetch at a time; a page of 25 caps a
     * delta of -7 at 3 calls to movePreviousRow. Cursor listeners fire afterwards only when the
     * cursor cell has focus.
     */
    void scrollBy(int delta) {
        int tenPercent = 1 + this.getPageSize() / 10;
        int i;
        if (delta < 0) {
            if (delta < -tenPercent) {
                delta = -tenPercent;
            }

            for (i = 0; i < -delta; ++i) {
                this.movePreviousRow();
            }
        } else if (delta > 0) {
            if (delta > tenPercent) {
                delta = tenPercent;
            }

            for (i = 0; i < delta; ++i) {
                this.moveNextRow();
            }
        }

        if (delta != 0 && this.isCurrentEmpty()) {
            this.fireCursorMoved();
        }

    }

    /**
     * Two vertical toolbars are stacked under the search icon, first and previous on top and next
     * and last below; the tooltips show the key shortcuts.
     */
    private JPanel buildToolBar() {
        this.firstButton.setToolTipText("Primero    Ctrl+Inicio");
        this.firstButton.addActionListener(new FirstButtonListener(this));
        this.prevButton.setToolTipText("Página Anterior    RePág");
        this.prevButton.addActionListener(new PreviousButtonListener(this));
        this.nextButton.setToolTipText("Página Siguiente    AvPág");
        this.nextButton.addActionListener(new NextButtonListener(this));
        this.lastButton.setToolTipText("Último    Ctrl+Fin");
        this.lastButton.addActionListener(new LastButtonListener(this));
        JLabel icon = new FixedHeightLabel(this, Icons.searchSmallIcon);
        // An icon of odd width gets one pixel of right padding, which makes the label width even.
        if (Icons.searchSmallIcon.getIconWidth() % 2 > 0) {
            icon.setBorder(new EmptyBorder(0, 0, 0, 1));
        }

        JToolBar btnPanel = new JToolBar(1);
        btnPanel.setFloatable(false);
        btnPanel.setBackground((Color) null);
        btnPanel.setBorderPainted(true);
        btnPanel.setBorder(null);
        btnPanel.add(this.firstButton);
        btnPanel.add(this.prevButton);
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(icon, "North");
        topPanel.add(btnPanel, "Center");
        btnPanel = new JToolBar(1);
        btnPanel.setFloatable(false);
        btnPanel.setBackground((Color) null);
        btnPanel.setBorderPainted(true);
        btnPanel.setBorder(null);
        btnPanel.add(this.nextButton);
        btnPanel.add(this.lastButton);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(topPanel, "North");
        panel.add(btnPanel, "South");
        // Under the cross-platform look and feel one more pixel of left padding goes inside the
        // border.
        if (UiHelper.isCrossPlatformLookAndFeel()) {
            panel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 1, 1, UiHelper.borderGrey), new EmptyBorder(0, 1, 0, 0)));
        } else {
            panel.setBorder(new MatteBorder(1, 0, 1, 1, UiHelper.borderGrey));
        }

        return panel;
    }

    /**
     * Header labels sit in grid row 0; column 0 holds the selector header when selectors exist,
     * and field i goes to column i+1 either way. Kinds 2 and 3 get weightx 1000 so they take
     * nearly all spare width, as in addRow.
     */
    private void buildHeader() {
        GridBagLayout layout = (GridBagLayout) this.gridPanel.getLayout();
        GridBagConstraints constrs = new GridBagConstraints();
        constrs.gridx = 0;
        constrs.gridy = 0;
        constrs.gridwidth = 1;
        constrs.gridheight = 1;
        constrs.weighty = 0.0;
        constrs.anchor = GridBagConstraints.CENTER;
        constrs.fill = GridBagConstraints.BOTH;
        Object field;
        if (this.selectors != null) {
            constrs.weightx = 0.0;
            field = new JLabel();
            ((JLabel) field).setBorder(new CompoundBorder(new MatteBorder(1, 1, 0, 0, UiHelper.borderGrey), new EmptyBorder(0, 1, 0, 1)));
            layout.setConstraints((Component) field, constrs);
            this.gridPanel.add((Component) field);
        }

        for (int i = 0; i < this.fieldDefs.size(); ++i) {
            FieldSpec spec = (FieldSpec) this.fieldDefs.get(i);
            constrs.gridx = i + 1;
            constrs.weightx = 1.0;
            if (spec.column == 2 || spec.column == 3) {
                constrs.weightx = 1000.0;
            }

            // A header text with newlines becomes a one-column stack of centered labels, one per
            // line; an empty text gives one blank label.
            StringTokenizer t = new StringTokenizer(spec.text, "\n");
            int count = t.countTokens();
            if (count == 0) {
                field = new JLabel();
            } else {
                JPanel comp = new JPanel(new GridLayout(count, 0));

                for (field = comp; t.hasMoreElements(); ((JPanel) field).add(new JLabel(t.nextToken(), 0))) {
                    ;
                }
            }

            ((JComponent) field).setBorder(new CompoundBorder(new MatteBorder(1, 1, 0, 0, UiHelper.borderGrey), new EmptyBorder(0, 1, 0, 1)));
            layout.setConstraints((Component) field, constrs);
            this.gridPanel.add((Component) field);
        }

    }

    /**
     * Appends one grid line at the next slot, at grid row rowNo+1 under the header. Its Row is a
     * blank copy of currentRow, and a group list and editor list are appended when those lists
     * exist, keeping every per-slot list the same length.
     */
    private void addRow() {
        int rowNo = this.rows.size();
        GridBagLayout layout = (GridBagLayout) this.gridPanel.getLayout();
        GridBagConstraints constrs = new GridBagConstraints();
        constrs.gridx = 0;
        constrs.gridy = rowNo + 1;
        constrs.gridwidth = 1;
        constrs.gridheight = 1;
        constrs.weighty = 0.0;
        constrs.anchor = GridBagConstraints.CENTER;
        constrs.fill = GridBagConstraints.BOTH;
        Holder comp;
        if (this.selectors != null) {
            CheckCell box = new CheckCell(this, rowNo);
            this.registerDropTarget(box);
            layout.setConstraints(box, constrs);
            this.gridPanel.add(box);
            this.selectors.add(box);
            this.styleComponent(box, false);
        }

        Row tempRow;
        tempRow = this.currentRow.emptyCopy();
        this.rows.add(tempRow);
        ArrayList groups = null;
        ArrayList editors = null;
        if (this.rowGroups != null) {
            groups = new ArrayList();
            this.rowGroups.add(groups);
        }

        if (this.rowEditorLists != null) {
            editors = new ArrayList();
            this.rowEditorLists.add(editors);
        }

        int fieldNo = 0;

        for (int i = 0; i < this.fieldDefs.size(); ++i) {
            FieldSpec spec = (FieldSpec) this.fieldDefs.get(i);
            constrs.weightx = 1.0;
            // spec.column picks the component, and any value outside 0 to 10 throws. Every
            // component starts disabled; setRowEnabled enables the slots that receive data.
            switch (spec.column) {
                case 0:
                    comp = new CompactLabel(spec);
                    break;
                case 1:
                    comp = new CompactTextField(spec);
                    break;
                case 2:
                    comp = new CompactTextField(spec);
                    ((CodeTextField) comp).setLimitLength(false);
                    constrs.weightx = 1000.0;
                    break;
                case 3:
                    comp = new TextAreaPanel(spec);
                    constrs.weightx = 1000.0;
                    break;
                case 4:
                    comp = new CheckBoxField();
                    break;
                case 5:
                    comp = new TallPreferredComponent();
                    break;
                case 6:
                    comp = new CompactField();
                    break;
                case 7:
                    comp = new TallTextComponent(spec);
                    break;
                case 8:
                    comp = new MinimumSizeComponent(spec);
                    break;
                case 9:
                    comp = new ColorSwatch();
                    break;
                case 10:
                    comp = new MaskedTextField();
                    break;
                default:
                    throw new AssertionError();
            }

            if (comp instanceof CodeTextField) {
                ((CodeTextField) comp).setCursor(UiHelper.defaultCursor);
                ((CodeTextField) comp).setTrimOnRead(false);
            }

            if (comp instanceof ToggleListener) {
                ((ToggleListener) comp).onToggle(false);
                ((ToggleListener) comp).onState(false);
            }

            ((JComponent) comp).setEnabled(false);
            ((JComponent)comp).setFocusTraversalKeysEnabled(false);
            constrs.gridx = i + 1;
            layout.setConstraints((Component) comp, constrs);
            this.registerDropTarget((Component)comp);
            this.gridPanel.add((Component) comp);
            // Data fields get a FieldCell whose index counts RowSpec entries only, so it equals
            // the columnDefs index, stored as the holder of its column in this slot's Row.
            // Converter columns get a GridCell kept in the slot's group list.
            if (spec instanceof RowSpec) {
                if (((RowSpec) spec).label != null) {
                    ((CodeTextField) comp).setInactiveBackground(Color.white);
                }

                FieldCell fieldComp = new FieldCell(this, fieldNo++, rowNo, comp);
                tempRow.setHolderOf(((RowSpec) spec).key, fieldComp);
            } else {
                if (!(spec instanceof ConverterColumnSpec)) {
                    throw new AssertionError();
                }

                GridCell fieldComp = new GridCell(this, rowNo, comp, (ConverterColumnSpec) spec);
                groups.add(fieldComp);
            }

            // Components whose spec has a converter join the slot's editor list, which
            // refreshRowEditors walks.
            if (spec.converter != null) {
                editors.add(comp);
            }
        }

    }

    public boolean isLoaded() {
        return this.rows != null;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getKeyColumnCount() {
        return this.keyColumnCount;
    }

    /**
     * Splits an ORDER BY list and strips the direction word: "NAME,CODE DESC" gives NAME and CODE.
     * The assert accepts DESC as the only word after a column.
     */
    private String[] parseOrderColumns(String expr) {
        String[] columns = TextUtil.splitCsv(expr);

        for (int i = 0; i < columns.length; ++i) {
            int id = columns[i].indexOf((int) ' ');
            if (id != -1) {
                assert columns[i].substring(id + 1).trim().equals("DESC");

                columns[i] = columns[i].substring(0, id);
            }
        }

        return columns;
    }

    /**
     * True when any entry ends with " DESC", as in "NAME,CODE DESC"; addDefinition stores it as
     * the spec's modified flag, which insertRow checks.
     */
    private boolean hasDescOrder(String expr) {
        String[] columns = TextUtil.splitCsv(expr);

        for (int i = 0; i < columns.length; ++i) {
            if (columns[i].trim().endsWith(" DESC")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the full column layout and the grid, once only as the assert demands. Field keys come
     * first so field i is column i+1, then columns added earlier with addColumn, then key columns,
     * then every ORDER BY column; each name is added once and mirrored into rowTemplate. All
     * definitions must exist before this runs, since the header and lines are built here.
     */
    public void buildRows() {
        assert this.rows == null;

        Row copy = this.currentRow;
        this.currentRow = new Row();

        int i;
        for (i = 0; i < this.columnDefs.size(); ++i) {
            RowSpec spec = (RowSpec) this.columnDefs.get(i);
            String col = spec.key;
            if (this.currentRow.getColumnIndex(col) == 0) {
                this.currentRow.addColumn(col);
                this.rowTemplate.addColumn(col);
            }
        }

        for (i = 1; i <= copy.getColumnCount(); ++i) {
            String col = copy.getColumnName(i);
            if (this.currentRow.getColumnIndex(col) == 0) {
                this.currentRow.addColumn(col);
                this.rowTemplate.addColumn(col);
            }
        }

        for (i = 0; i < this.keyColumns.length; i++) {
            String col = this.keyColumns[i];
            if (this.currentRow.getColumnIndex(col) == 0) {
                this.currentRow.addColumn(col);
                this.rowTemplate.addColumn(col);
            }
        }

        Iterator it = this.orderByMap.values().iterator();

        while (it.hasNext()) {
            String expr = (String) it.next();
            String[] columns = this.parseOrderColumns(expr);
            int k = 0;

            while (k < columns.length) {
                String col = columns[k];
                if (this.currentRow.getColumnIndex(col) == 0) {
                    this.currentRow.addColumn(col);
                    this.rowTemplate.addColumn(col);
                }

                ++k;
            }
        }

        this.buildHeader();
        this.rows = new ArrayList(this.pageSize);

        for (i = 0; i < this.pageSize; ++i) {
            this.addRow();
        }

        this.currentRow.clearValues();
    }

    /**
     * Names starting with '#' go only to rowTemplate, so they appear in selection copies but not
     * in grid rows; other names go into currentRow and are merged by buildRows.
     */
    public void addColumn(String key) {
        if (key.charAt(0) == '#') {
            this.rowTemplate.addColumn(key);
        } else {
            this.currentRow.addColumn(key);
        }

    }

    /**
     * Unlike addColumn, a name already present is skipped and '#' names get no special handling.
     */
    public void addColumnOnce(String key) {
        if (this.currentRow.getColumnIndex(key) == 0) {
            this.currentRow.addColumn(key);
        }

    }

    /**
     * The add methods differ in the kind they pass: 0 for addField, 1 choice, 2 wide, 4 text, 5
     * boolean, 7 range and 10 memo, matching the switch in addRow; an orderBy makes the field
     * sortable.
     */
    public void addField(String fieldKey, String comment, int width, String orderBy) {
        this.addDefinition(fieldKey, comment, 0, width, 0, orderBy);
    }

    public void addField(String fieldKey, String comment, int width) {
        this.addField(fieldKey, comment, width, (String) null);
    }

    public void addChoiceField(String fieldKey, String comment, int width, String orderBy) {
        this.addDefinition(fieldKey, comment, 1, width, 0, orderBy);
    }

    public void addChoiceField(String fieldKey, String comment, int width) {
        this.addChoiceField(fieldKey, comment, width, (String) null);
    }

    /**
     * Lookup variants take a converter instead of a field name and give a converter column with no
     * Row field.
     */
    public void addLookupField(String fieldKey, int width, Converter converter) {
        this.addCallbackDefinition(fieldKey, 1, width, 0, converter);
    }

    public void addWideField(String fieldKey, String comment, int width, String orderBy) {
        this.addDefinition(fieldKey, comment, 2, width, 0, orderBy);
    }

    public void addWideField(String fieldKey, String comment, int width) {
        this.addWideField(fieldKey, comment, width, (String) null);
    }

    public void addWideLookupField(String fieldKey, int width, Converter converter) {
        this.addCallbackDefinition(fieldKey, 2, width, 0, converter);
    }

    public void addTextField(String fieldKey, String comment, String orderBy) {
        this.addDefinition(fieldKey, comment, 4, 0, 0, orderBy);
    }

    public void addTextField(String fieldKey, String comment) {
        this.addTextField(fieldKey, comment, (String) null);
    }

    public void addTextLookupField(String fieldKey, Converter converter) {
        this.addCallbackDefinition(fieldKey, 4, 0, 0, converter);
    }

    public void addBooleanField(String fieldKey, String comment, String orderBy) {
        this.addDefinition(fieldKey, comment, 5, 0, 0, orderBy);
    }

    public void addBooleanField(String fieldKey, String comment) {
        this.addBooleanField(fieldKey, comment, (String) null);
    }

    public void addRangeField(String fieldKey, String comment, int width, int min) {
        this.addDefinition(fieldKey, comment, 7, width, min, (String) null);
    }

    public void addRangeLookupField(String fieldKey, int width, int min, Converter converter) {
        this.addCallbackDefinition(fieldKey, 7, width, min, converter);
    }

    public void addMemoField(String fieldKey, String comment, String orderBy) {
        this.addDefinition(fieldKey, comment, 10, 0, 0, orderBy);
    }

    /**
     * Uses the "*=" operator; addFilterClause with sameValue true uses "=" instead.
     */
    public void addFilter(String expression, String columnList, String prefix) {
        this.addFilterClause(expression, columnList, prefix, false);
    }

    /**
     * Appends prefix to the table list and ANDs one comparison per column pair onto whereClause,
     * qualified by the word after the single space in prefix. Expression "A,B", columnList "X,Y"
     * and prefix "CUST c" give "A*=c.X AND B*=c.Y". paramValues is not reset here.
     */
    public void addFilterClause(String expression, String columnList, String prefix, boolean sameValue) {
        String[] columns1 = TextUtil.splitCsv(expression);
        String[] columns2 = TextUtil.splitCsv(columnList);

        assert columns1.length == columns2.length;

        this.tableName = this.tableName + "," + prefix;
        String cod = prefix.trim();
        int id = cod.indexOf(' ');

        assert id == cod.lastIndexOf(' ');

        cod = cod.substring(id + 1) + ".";
        String operator = sameValue ? "=" : "*=";
        StringBuilder buf = new StringBuilder();
        buf.append(columns1[0]).append(operator).append(cod).append(columns2[0]);

        for (int i = 1; i < columns1.length; ++i) {
            buf.append(" AND ").append(columns1[i]).append(operator).append(cod).append(columns2[i]);
        }

        if (this.whereClause == null) {
            this.whereClause = buf.toString();
        } else {
            this.whereClause = this.whereClause + " AND " + buf.toString();
        }

    }

    /**
     * paramValues is dropped because the new table text may hold '?' placeholders.
     */
    public void addTable(String table) {
        this.paramValues = null;
        this.tableName = this.tableName + "," + table;
    }

    public void reload() {
        this.reloadAtKey((Row) null, false);
    }

    public void reloadAt(Row currentKey) {
        this.reloadAtKey(currentKey, false);
    }

    /**
     * A negative fieldIndex, or rows not yet built, means no sort field is chosen yet, so the first
     * field with a label is used.
     */
    public void reloadAtKey(Row row, boolean internal) {
        String sortBy = null;
        if (this.fieldIndex < 0 || this.rows == null) {
            Iterator it = this.columnDefs.iterator();

            do {
                if (!it.hasNext()) {
                    break;
                }

                RowSpec spec = (RowSpec) it.next();
                if (spec.label != null) {
                    sortBy = spec.key;
                    break;
                }
            } while (true);
        } else {
            // Otherwise the current sort field is kept, so a reload keeps the ordering.
            RowSpec spec = (RowSpec) this.columnDefs.get(this.fieldIndex);
            sortBy = spec.key;
        }

        assert sortBy != null;

        this.sortBy(sortBy, row, internal);
    }

    public void sortByColumn(String key, Row currentKey) {
        this.sortBy(key, currentKey, false);
    }

    /**
     * Builds the grid on first use and clears selections. Without currentKey the cursor row's
     * data, or a cleared row on an empty page, becomes the position and cursorRow stays as it is;
     * with a key the cursor moves to the middle slot (pageSize 11 gives 5) and the key is the
     * position.
     */
    public void sortBy(String key, Row currentKey, boolean internal) {
        try {
            if (this.rows == null) {
                this.buildRows();
            }

            if (this.selectors != null) {
                this.clearSelections();
            }

            boolean keepCursor = false;
            if (currentKey == null) {
                Row current = this.copyCurrentRow();
                if (current == null) {
                    this.currentRow.clearValues();
                } else {
                    this.currentRow.copyFrom(current);
                }
            } else {
                this.cursorRow = this.pageSize / 2;
                this.currentRow.clearValues();
                this.currentRow.copyFrom(currentKey);
                // loadWindow's third argument is true only when the key holds exactly the key
                // columns.
                keepCursor = currentKey.getColumnCount() == this.keyColumnCount;
            }

            // Column index minus one is the field index, matching the columnDefs order from
            // buildRows; an unknown key gives -1 and becomes an SQLException, printed by the catch
            // below.
            int fieldIndex = this.currentRow.getColumnIndex(key) - 1;
            if (fieldIndex < 0) {
                throw new SQLException("Columna de ordenación errónea.");
            }

            this.loadWindow(fieldIndex, this.cursorRow, keepCursor, internal);
            this.refreshCount();
            if (internal && this.hasRows()) {
                this.fireCursorMoved();
            }
        } catch (SQLException exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * Places a new row on screen only when the page shows no further rows forward, the sort is not
     * descending and the row sorts after the last shown row. Sort columns are compared left to
     * right: a smaller last value accepts, a larger one refuses, a tie moves on except on the
     * final column, where it refuses. A null in the last row against a value accepts; a value
     * against a null refuses.
     */
    public boolean insertRow(Row newRow) throws SQLException {
        RowSpec spec = (RowSpec) this.columnDefs.get(this.fieldIndex);
        String[] columns = spec.items;
        if (!this.nextAvailable && !spec.modified) {
            if (this.rowCount > 0) {
                Row lastRow = (Row) this.rows.get(this.rowCount - 1);

                for (int i = 0; i < columns.length; ++i) {
                    String col = columns[i];
                    Comparable value1 = (Comparable) lastRow.getValueByName(col);
                    Comparable value2 = (Comparable) newRow.getValueByName(col);
                    int sgn;
                    if (value1 != null && value2 != null) {
                        Comparable v1;
                        if (value1 instanceof Integer) {
                            v1 = (Integer) value1;
                            Comparable v2 = (Integer) value2;
                            sgn = v1.compareTo(v2);
                        } else if (value1 instanceof String) {
                            v1 = (String) value1;
                            Comparable v2 = (String) value2;
                            sgn = v1.compareTo(v2);
                        } else if (value1 instanceof Date) {
                            Date d1 = (Date) value1;
                            Date d2 = (Date) value2;
                            sgn = d1.compareTo(d2);
                        } else {
                            if (!(value1 instanceof Boolean)) {
                                throw new AssertionError();
                            }

                            v1 = (Boolean) value1;
                            Comparable b2 = (Boolean) value2;
                            sgn = v1.compareTo(b2);
                        }

                        if (sgn < 0) {
                            break;
                        }

                        if (sgn > 0) {
                            return false;
                        }

                        // With columns NAME,ID and last row (Smith, 7), a new (Smith, 9) ties on
                        // NAME and passes on ID, while a new (Smith, 7) ties on the final column
                        // and is refused.
                        if (col.equals(columns[columns.length - 1])) {
                            return false;
                        }
                    } else {
                        if (value1 != null) {
                            return false;
                        }

                        if (value2 != null) {
                            break;
                        }
                    }
                }
            }

            // A null final sort value, or Integer.MAX_VALUE, refuses the row.
            Object value = newRow.getValueByName(columns[columns.length - 1]);
            if (value == null || value instanceof Integer && (Integer) value == Integer.MAX_VALUE) {
                return false;
            }

            int rowNo;
            // A full page scrolls up one slot and the new row takes the last slot; otherwise it
            // fills the first free slot and rowCount grows by one. The cursor moves to that slot
            // either way.
            if (this.rowCount == this.pageSize) {
                rowNo = this.rowCount - 1;
                this.cursorRow = rowNo;

                for (int i = 1; i < this.rowCount; ++i) {
                    this.copyRow(i - 1, i);
                }
            } else {
                assert this.rowCount < this.pageSize;

                rowNo = this.rowCount;
                this.cursorRow = rowNo;
                ++this.rowCount;
                if (this.enabled) {
                    this.setRowEnabled(rowNo, true);
                }
            }

            this.setRow(rowNo, newRow);
            this.setCurrentRow(rowNo);
            // When this is the only row, the sorted cursor is opened with it as the position.
            if (this.rowCount == 1) {
                String orderExpr = spec.label;
                this.queryRunner.open(this.tableName, this.currentRow, this.keyColumnCount, orderExpr, this.whereClause, this.orderClause, this.paramValues, this.extraKeys, this.keyValues);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the cursor row only when the new row keeps the same key columns and sort columns,
     * so its place in the order cannot change; otherwise false.
     */
    public boolean updateRow(Row newRow) {
        if (this.rowCount == 0) {
            return false;
        } else {
            Row row = (Row) this.rows.get(this.cursorRow);
            if (!row.matchesColumns(newRow, this.keyColumns)) {
                return false;
            } else {
                RowSpec spec = (RowSpec) this.columnDefs.get(this.fieldIndex);
                if (!row.matchesColumns(newRow, spec.items)) {
                    return false;
                } else {
                    this.setRow(this.cursorRow, newRow);
                    this.setCurrentRow(this.cursorRow);
                    return true;
                }
            }
        }
    }

    /**
     * Names starting with '#' become template-only columns shown through a converter that reads
     * that column; other names become RowSpec fields listed in both fieldDefs and columnDefs. An
     * orderBy records the sort columns, the descending flag and the map entry, and a repeated key
     * with an orderBy throws.
     */
    private void addDefinition(String columnName, String comment, int column, int width, int min, String orderBy) {
        if (columnName.charAt(0) == '#') {
            this.addColumn(columnName);
            this.addCallbackDefinition(comment, column, width, min, new FieldValueExtractor(this, columnName));
        } else {
            RowSpec def = new RowSpec(columnName, comment, column, width, min, orderBy);
            this.fieldDefs.add(def);
            this.columnDefs.add(def);
            if (orderBy != null) {
                def.items = this.parseOrderColumns(orderBy);
                def.modified = this.hasDescOrder(orderBy);
                if (this.orderByMap.put(columnName, orderBy) != null) {
                    throw new AssertionError("Columna repetida.");
                }
            }
        }

    }

    /**
     * Converter columns go into fieldDefs only, so each slot gets a GridCell but no Row column or
     * FieldCell; creating rowGroups here makes addRow keep the per-slot cell lists.
     */
    private void addCallbackDefinition(String comment, int column, int width, int min, Converter converter) {
        ConverterColumnSpec gridDef = new ConverterColumnSpec(comment, column, width, min, converter);
        this.fieldDefs.add(gridDef);
        if (this.rowGroups == null) {
            this.rowGroups = new ArrayList();
        }

    }

    /**
     * Fits the number of grid lines to the panel height. If the panel is smaller than its minimum,
     * the enclosing window is first enlarged by the shortfall. Lines are then added while another
     * one fits and removed from the bottom while they overflow, never going below four.
     */
    void relayout(boolean fromReload) {
        try {
            if (this.rowHeight() <= 0) {
                return;
            }

            // Whether the cursor cell had focus is taken before any line changes, so it can be
            // restored afterwards.
            boolean isEmpty = this.isCurrentEmpty();
            Insets margins = this.getInsets();
            Dimension size = this.getSize();
            Dimension minSize = this.getMinimumSize();
            // A panel 10 px short of its minimum height makes the window 10 px taller, and the
            // working size is raised to match.
            int wDiff = minSize.width > size.width ? minSize.width - size.width : 0;
            int hDiff = minSize.height > size.height ? minSize.height - size.height : 0;
            if (wDiff > 0 || hDiff > 0) {
                Component comp = UiHelper.findWindowAncestor(this);
                Dimension dim = comp.getSize();
                dim.width += wDiff;
                dim.height += hDiff;
                comp.setSize(dim);
                size.width += wDiff;
                size.height += hDiff;
            }

            int maxHeight = size.height - margins.top - margins.bottom;
            int totalHeight = 1 + this.headerHeight() + this.rows.size() * this.rowHeight();
            // Highlights are cleared before lines move and redrawn at the end when positionPending
            // is set.
            this.styleRow(this.previousRow, false);
            this.styleRow(this.cursorRow, false);
            int saved;
            if (this.cursorRow != -1) {
                this.setCurrentRow(this.cursorRow);
            }

            // With 200 px available, header 20, lines of 18 and 8 lines, the total is 165; one
            // line is added to reach 183, and a tenth would need 201.
            while (maxHeight >= totalHeight + this.rowHeight()) {
                this.addRow();
                totalHeight += this.rowHeight();
                this.rowsChanged = true;
            }

            // When the cursor is on or below the line being removed, that line's data is first
            // copied one slot up. All per-slot lists and their components are removed together.
            for (saved = this.rows.size() - 1; saved >= 4 && maxHeight < totalHeight; --saved) {
                if (this.cursorRow >= saved) {
                    this.copyRow(saved - 1, saved);
                }

                if (this.selectors != null) {
                    Component comp = (Component) this.selectors.remove(saved);
                    this.gridPanel.remove(comp);
                }

                int i;
                for (i = 0; i < this.columnDefs.size(); ++i) {
                    this.gridPanel.remove(this.getCell(i, saved).getComponent());
                }

                if (this.rowGroups != null) {
                    ArrayList cells = (ArrayList) this.rowGroups.remove(saved);
                    Iterator it = cells.iterator();

                    while (it.hasNext()) {
                        GridCell cell = (GridCell) it.next();
                        this.gridPanel.remove(cell.getComponent());
                    }
                }

                if (this.rowEditorLists != null) {
                    this.rowEditorLists.remove(saved);
                }

                this.rows.remove(saved);
                totalHeight -= this.rowHeight();
                this.rowsChanged = true;
            }

            // pageSize now follows the number of lines; a cursor that fell off moves to the new
            // last slot and rowLost records it.
            this.pageSize = this.rows.size();
            boolean rowLost = false;
            if (this.cursorRow >= this.pageSize) {
                saved = this.pageSize - 1;
                this.cursorRow = saved;
                this.previousRow = saved;
                rowLost = true;
            }

            // New lines are filled by reloading the window only when called from a reload with an
            // open cursor and data; otherwise rowsChanged stays set for a later call. Without a
            // reload, focus goes back to a moved cursor or the highlight is redrawn.
            if (fromReload && this.rowsChanged) {
                if (this.queryRunner.isOpen() && this.hasRows()) {
                    this.rowsChanged = false;
                    this.loadWindow(this.fieldIndex, this.cursorRow, false, isEmpty && !rowLost);
                    if (isEmpty && rowLost) {
                        this.getCell(this.fieldIndex, this.cursorRow).applyFocus(true);
                    }
                }
            } else if (isEmpty && rowLost) {
                this.getCell(this.fieldIndex, this.cursorRow).applyFocus(true);
            } else if (this.positionPending) {
                this.styleRow(this.cursorRow, true);
            }

            this.revalidate();
        } catch (Throwable exc) {
            BaseFrame.printError(this, exc);
        }

    }

    /**
     * After relayout, diff is how much taller the panel is than its preferred height. Ancestors
     * are walked upward: a top-bottom split pane may move its divider by up to that amount, and
     * stops the walk when the new divider lands on the top side's preferred height. A maximised
     * internal frame, a frame or a tabbed pane only gets relayout(false). The walk otherwise ends
     * at a dialog or internal frame, which is shrunk.
     */
    final void fitToParent() {
        this.relayout(true);
        Dimension size = this.getSize();
        Dimension pref = this.getPreferredSize();
        int diff = size.height - pref.height;
        if (diff == 0) {
            return;
        }

        Container comp = this;

        do {
            if ((comp = comp.getParent()) == null) {
                return;
            }

            JSplitPane sp;
            Component other;
            if (comp instanceof JSplitPane && ((JSplitPane)comp).getOrientation() == 0) {
                sp = (JSplitPane)comp;
                Component top = sp.getTopComponent();
                other = sp.getBottomComponent();
                Component neighbour = SwingUtilities.isDescendingFrom(this, top) ? top : other;
                Dimension size1 = neighbour.getSize();
                Dimension pref1 = neighbour.getPreferredSize();
                int rdiff = diff;
                // A side already at or below its preferred height has no room to give, so nothing
                // changes.
                if (size1.height <= pref1.height) {
                    return;
                }

                if (size1.height - rdiff < pref1.height) {
                    rdiff = size1.height - pref1.height;
                }

                // Moving the divider up shrinks the top side, so the step is negated when this
                // panel is inside the top component.
                if (neighbour == top) {
                    rdiff = -rdiff;
                }

                int newLoc = sp.getDividerLocation() + rdiff;
                if (newLoc == top.getPreferredSize().height) {
                    sp.setDividerLocation(newLoc);
                    return;
                }
            }

            if (comp instanceof JInternalFrame && ((JInternalFrame)comp).isMaximum() || comp instanceof JFrame || comp instanceof JTabbedPane) {
                this.relayout(false);
                return;
            }
        } while(!(comp instanceof JDialog) && !(comp instanceof JInternalFrame));

        Dimension size2 = comp.getSize();
        int newWidth = size2.width;
        int newHeight = size2.height;
        int preferredHeight = comp.getPreferredSize().height;
        // The window shrinks by diff but not below its preferred height: with height 400 and
        // preferred 350, diff 30 gives 370, and diff 80 is cut to 50 and gives 350. A difference
        // of exactly one line height relayouts instead of resizing.
        if (newHeight <= preferredHeight) {
            return;
        }

        if (newHeight - diff < preferredHeight) {
            diff = newHeight - preferredHeight;
        }

        if (diff == this.rowHeight()) {
            this.relayout(false);
        } else {
            newHeight -= diff;
            comp.setSize(newWidth, newHeight);
        }

    }

    /**
     * Appends rows while the page has room and queryRunner.previous() succeeds; copyKeyTo fills
     * currentRow and a copy is listed. fetchPrev is the mirror, using next() and adding at the
     * front.
     */
    void fetchNext(LinkedList list) throws SQLException {
        while (list.size() < this.pageSize && this.queryRunner.previous()) {
            this.queryRunner.copyKeyTo(this.currentRow);
            Row copy = new Row(this.currentRow);
            list.add(copy);
        }

    }

    void fetchPrev(LinkedList list) throws SQLException {
        while (list.size() < this.pageSize && this.queryRunner.next()) {
            this.queryRunner.copyKeyTo(this.currentRow);
            Row copy = new Row(this.currentRow);
            list.addFirst(copy);
        }

    }

    /**
     * rowCount becomes the list size capped at pageSize, and each slot is enabled on an enabled
     * panel before it receives its row; extra list items are ignored and slots past rowCount are
     * left for fillEmptyRows.
     */
    private void setRows(List list) {
        Iterator it = list.iterator();
        this.rowCount = Math.min(list.size(), this.pageSize);

        for (int i = 0; i < this.rowCount; ++i) {
            if (this.enabled) {
                this.setRowEnabled(i, true);
            }

            this.setRow(i, (Row)it.next());
        }

    }

    /**
     * Blanks and disables every slot after the data, since setRowEnabled clears slots at or beyond
     * rowCount.
     */
    private void fillEmptyRows() {
        for (int i = this.rowCount; i < this.pageSize; ++i) {
            this.setRowEnabled(i, false);
        }

    }
}
