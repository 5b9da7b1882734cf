/*
 * Modal record lookup built around a BrowsePanel grid. Constructors create the grid and a window
 * listener; callers then add columns, sources and advanced searches before calling search. The
 * first search builds the toolbar and layout. Each search remembers the order column and criteria,
 * shows the dialog, and after an accepted close copies the key columns of the current grid row
 * into the caller's Row. Window activation schedules the sort and load through
 * LookupWindowListener and LookupActivationTask. Grid callbacks drive automatic acceptance
 * (LookupOkTask) and button enabling (LookupRefreshTask).
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import lib.util.Converter;
import lib.util.PlatformUtil;
import lib.util.TextUtil;
import lib.util.ValueEquality;

/**
 * Ventana usada para consultar datos.
 */
public class LookupDialog extends BaseDialog
{
    // Parámetros y resultado para el caller.
    boolean accepted;
    /**
     * Set by createGrid from the constructor argument and exposed through isAllowsCreate.
     */
    private boolean allowsCreate;
    // Estado de pantalla.
    boolean refreshPending;
    /**
     * Set by every search and cleared by LookupWindowListener, so the deferred sort and load run
     * once per search.
     */
    boolean needsLoad;
    BrowsePanel grid;

    /**
     * Passed by search to loadData, which hands it to grid.setOrderClause.
     */
    String whereClause;
    /**
     * When non-null, loadData binds these as 1-based grid parameters. setSource and setWhereClause
     * reset it to null.
     */
    private Object[] parameters;
    ScaledIconButton okButton;
    ScaledIconButton searchButton;
    ScaledIconButton advancedSearchButton;
    SafeLabel statusField;
    /**
     * Set only once, by the first call to addColumn, addKeyColumn, addLookupColumn or
     * addColumnLabeled for which grid.hasColumn reports false after the field is added.
     */
    private String defaultColumn;
    /**
     * Order column of the current search, used by rememberCriteria and by the activation sort.
     */
    String searchColumn;
    /**
     * Copy of the criteria from the latest search, updated with the chosen row when a search is
     * accepted.
     */
    Row lastCriteria;
    /**
     * Maps field names to RowLoader instances. It stays null until the first addAdvancedSearch
     * call, and both listeners treat null as having no advanced searches.
     */
    HashMap advancedSearches;

    public LookupDialog(Dialog owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount, boolean allowsCreate, boolean rightJoinPriority)
    {
        super(owner, title, true);
        // The grid gets 9 rows here, but the layout is deferred until the first search.
        createGrid(9, connection, schemaPrefix, format, keyColumnCount, allowsCreate,
                rightJoinPriority);
    }

    public LookupDialog(Dialog owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount, boolean allowsCreate)
    {
        this(owner, title, connection, schemaPrefix, format, keyColumnCount, allowsCreate, false);
    }

    public LookupDialog(Dialog owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount)
    {
        this(owner, title, connection, schemaPrefix, format, keyColumnCount, false);
    }

    public LookupDialog(Dialog owner, String title, Connection connection, String schemaPrefix,
            String format)
    {
        this(owner, title, connection, schemaPrefix, format, 0);
    }

    public LookupDialog(Frame owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount, boolean allowsCreate, boolean rightJoinPriority)
    {
        super(owner, title, true);
        createGrid(9, connection, schemaPrefix, format, keyColumnCount, allowsCreate,
                rightJoinPriority);
    }

    public LookupDialog(Frame owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount, boolean allowsCreate)
    {
        this(owner, title, connection, schemaPrefix, format, keyColumnCount, allowsCreate, false);
    }

    public LookupDialog(Frame owner, String title, Connection connection, String schemaPrefix,
            String format, int keyColumnCount)
    {
        this(owner, title, connection, schemaPrefix, format, keyColumnCount, false);
    }

    public LookupDialog(Frame owner, String title, Connection connection, String schemaPrefix,
            String format)
    {
        this(owner, title, connection, schemaPrefix, format, 0);
    }

    public LookupDialog(Application owner, String title, String tableName, String format,
            int keyColumnCount, boolean allowsCreate)
    {
        this(owner, title, owner.getConnection(), tableName, format, keyColumnCount, allowsCreate);
    }

    public LookupDialog(Application owner, String title, String tableName, String format,
            int keyColumnCount)
    {
        this(owner, title, owner.getConnection(), tableName, format, keyColumnCount);
    }

    public LookupDialog(Application owner, String title, String tableName, String format)
    {
        this(owner, title, owner.getConnection(), tableName, format);
    }

    public LookupDialog(Application owner, String title, String tableName, int codeSize,
            int nameSize)
    {
        this(owner, title, tableName, codeSize, nameSize, false);
    }

    /**
     * The sign of codeSize chooses the column kind: positive uses addColumn, zero or negative uses
     * addKeyColumn. The magnitude chooses the label: 6 or more gives "Código", 4 or 5 gives
     * "Cód.", and anything smaller gives no label. For example, -5 adds a key column labelled
     * "Cód." with width 5. A NOMBRE column follows.
     */
    public LookupDialog(Application owner, String title, String tableName, int codeSize,
            int nameSize, boolean hasBlankKey)
    {
        this(owner, title, tableName, "CODIGO");
        boolean showKey = codeSize > 0;
        codeSize = Math.abs(codeSize);
        String codeLabel = "";
        if (codeSize >= 6)
            codeLabel = "Código";
        else if (codeSize >= 4)
            codeLabel = "Cód.";
        if (showKey)
            addColumn("CODIGO", codeLabel, codeSize, "CODIGO");
        else
            addKeyColumn("CODIGO", codeLabel, codeSize, "CODIGO");

        addLookupColumn("NOMBRE", "Nombre", nameSize, "NOMBRE,CODIGO");
        allowsCreate = hasBlankKey;
    }

    /**
     * Shared by the Dialog- and Frame-owned constructors. The window listener registered here is
     * what triggers the deferred load on activation.
     */
    private void createGrid(int rows, Connection connection, String schemaPrefix, String format,
            int keyColumnCount, boolean allowsCreate, boolean rightJoinPriority)
    {
        this.allowsCreate = allowsCreate;
        grid = new BrowsePanel(rows, connection, schemaPrefix, format, keyColumnCount,
                rightJoinPriority);
        this.addWindowListener(new LookupWindowListener(this));
    }

    /**
     * Called once, from the first search. The buttons are created before the grid listeners are
     * registered because LookupOkTask and LookupRefreshTask use okButton and searchButton. The
     * minimum size is the packed width, with a height equal to the grid's minimum height plus the
     * non-grid height; for example, a 500x400 packed dialog with a 300-high grid and a 200 minimum
     * gives 500x300. A size set before this call is restored after pack.
     */
    private void buildLayout()
    {
        grid.buildRows();
        grid.setBorder(new EmptyBorder(0, 4, 4, 4));
        okButton = createOkButton();
        searchButton = createSearchButton();
        advancedSearchButton = createAdvancedButton();
        statusField = new SafeLabel();
        grid.addRefreshListener(new LookupOkTask(this));
        grid.addDataListener(new LookupRefreshTask(this));
        JToolBar searchToolbar = new JToolBar();
        searchToolbar.setFloatable(false);
        searchToolbar.setBorderPainted(true);
        searchToolbar.setBorder(new EmptyBorder(4, 4, 4, 4));
        searchToolbar.add(okButton);
        addToolBarSpacer(searchToolbar);
        searchToolbar.add(searchButton);
        searchToolbar.add(advancedSearchButton);
        searchToolbar.add(statusField);
        JComponent panel = (JComponent) getContentPane();
        panel.add(searchToolbar, BorderLayout.NORTH);
        // init is an overridable hook for the central component, and it returns the grid itself by
        // default.
        panel.add(init(), BorderLayout.CENTER);
        panel.setFocusable(true);
        if (PlatformUtil.isMacOs)
            panel.setBorder(new CompoundBorder(panel.getBorder(), new EmptyBorder(0, 0, 14, 0)));

        Dimension current = this.getSize();
        pack();
        Dimension minimum = grid.getMinimumSize();
        minimum.width = getWidth();
        minimum.height += (getHeight() - grid.getHeight());
        setMinimumSize(minimum);
        if (current.width > 0 && current.height > 0)
        {
            this.setSize(current.width, current.height);
        }
    }

    /**
     * Same spacing rule as NavigationToolBar.addSeparator: plain spaces on macOS or with the
     * cross-platform look and feel, otherwise a separator padded with spaces.
     */
    private void addToolBarSpacer(JToolBar searchToolbar)
    {
        if (PlatformUtil.isMacOs || UiHelper.isCrossPlatformLookAndFeel())
            searchToolbar.add(new JLabel("   ")); // En Mac o con el look and feel multiplataforma solo se deja espacio
        else
        {
            searchToolbar.add(new JLabel(" "));
            searchToolbar.addSeparator();
            searchToolbar.add(new JLabel(" "));
        }
    }

    protected JComponent init()
    {
        return grid;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public boolean isAllowsCreate()
    {
        return allowsCreate;
    }

    /**
     * The criteria are ignored, and the result is the same as getKey.
     */
    public String getKeyForCriteria(Row params)
    {
        return getKey();
    }

    /**
     * These accessors delegate directly to the grid under different names. For example,
     * getSelectedRow returns the grid's key column count, which rememberCriteria relies on.
     */
    public String getKey()
    {
        return grid.getPrimaryTable();
    }

    public String getDescription()
    {
        return grid.getTableName();
    }

    public String getGridWhereClause()
    {
        return grid.getWhereClause();
    }

    public String[] getColumns()
    {
        return grid.getKeyColumns();
    }

    public int getSelectedRow()
    {
        return grid.getKeyColumnCount();
    }

    public String getColumnValue(String selectClause)
    {
        return grid.getOrderExpr(selectClause);
    }

    public String[] getColumnValues(String selectClause)
    {
        return grid.getOrderColumns(selectClause);
    }

    public Row getCriteria()
    {
        return grid.getCurrentRowPlain();
    }

    public void setKey(String primaryTable)
    {
        grid.addColumn(primaryTable);
    }

    /**
     * Only this method, addKeyColumn, addLookupColumn and addColumnLabeled can set defaultColumn.
     * The numeric and converter variants never do.
     */
    public void addColumn(String columnName, String schemaPrefix, int width, String format)
    {
        grid.addField(columnName, schemaPrefix, width, format);
        if (defaultColumn == null && !grid.hasColumn(columnName))
            defaultColumn = columnName;
    }

    public void addNumericColumn(String columnName, String schemaPrefix, int width)
    {
        grid.addField(columnName, schemaPrefix, width);
    }

    public void addKeyColumn(String columnName, String schemaPrefix, int width, String format)
    {
        grid.addChoiceField(columnName, schemaPrefix, width, format);
        if (defaultColumn == null && !grid.hasColumn(columnName))
            defaultColumn = columnName;
    }

    public void addKeyNumericColumn(String columnName, String schemaPrefix, int width)
    {
        grid.addChoiceField(columnName, schemaPrefix, width);
    }

    public void addKeyColumnWithFormat(String columnName, int width, Converter converter)
    {
        grid.addWideLookupField(columnName, width, converter);
    }

    public void addFormattedColumn(String columnName, Converter converter)
    {
        grid.addTextLookupField(columnName, converter);
    }

    public void addColumnWithFormat(String columnName, int width, Converter converter)
    {
        grid.addLookupField(columnName, width, converter);
    }

    public void addLookupColumn(String columnName, String schemaPrefix, int width, String format)
    {
        grid.addWideField(columnName, schemaPrefix, width, format);
        if (defaultColumn == null && !grid.hasColumn(columnName))
            defaultColumn = columnName;
    }

    public void addLookupNumericColumn(String columnName, String schemaPrefix, int width)
    {
        grid.addWideField(columnName, schemaPrefix, width);
    }

    public void addSizedColumn(String columnName, String schemaPrefix, int width, int height)
    {
        grid.addRangeField(columnName, schemaPrefix, width, height);
    }

    public void addSizedColumnWithFormat(String columnName, int width, int height,
            Converter converter)
    {
        grid.addRangeLookupField(columnName, width, height, converter);
    }

    public void addColumnLabeled(String columnName, String schemaPrefix, String order)
    {
        grid.addBooleanField(columnName, schemaPrefix, order);
        if (defaultColumn == null && !grid.hasColumn(columnName))
            defaultColumn = columnName;
    }

    public void addColumnLabel(String columnName, String schemaPrefix)
    {
        grid.addBooleanField(columnName, schemaPrefix);
    }

    public void addRelatedColumn(String alias, String fields, String expr)
    {
        grid.addFilterClause(alias, fields, expr, false);
    }

    public void setSource(String source)
    {
        this.parameters = null;
        grid.addTable(source);
    }

    /**
     * Both CSV lists are split, and one RowLoader is shared by every listed column. For example,
     * "A,B" maps both A and B to the same loader. A later call that names the same column replaces
     * its loader.
     */
    public void addAdvancedSearch(String columns, String schemaPrefix, LookupDialog dialog,
            Object... parameters)
    {
        if (advancedSearches == null)
            advancedSearches = new HashMap();
        String[] keyArray = TextUtil.splitCsv(columns);
        String[] columnArray = TextUtil.splitCsv(schemaPrefix);
        RowLoader detailSearch = new RowLoader(this, keyArray, columnArray, dialog, parameters);
        for (int i = 0; i < keyArray.length; ++i)
            advancedSearches.put(keyArray[i], detailSearch);
    }

    public void setWhereClause(String whereClause)
    {
        this.parameters = null;
        this.whereClause = whereClause;
    }

    public String getWhereClause()
    {
        return whereClause;
    }

    /**
     * parameters[0] becomes grid parameter 1, parameters[1] becomes parameter 2, and so on.
     */
    final void loadData(String order)
    {
        grid.setOrderClause(order);
        if (parameters != null)
        {
            for (int i = 0; i < parameters.length; ++i)
                grid.setParam(i + 1, parameters[i]);
        }
    }

    public void setCriteria(Row record)
    {
        grid.setKeyValues(record);
    }

    /**
     * When immediate is false, defaultColumn is set and grid.hasColumn(orderClause) is true, the
     * order switches to defaultColumn if the record has that column at an index above 0. The
     * dialog then blocks until it is closed. Only an accepted close on a grid without selectors
     * copies the current row's key columns into the record and into lastCriteria.
     */
    public void search(String orderClause, Row record, boolean immediate)
    {
        if (!immediate && defaultColumn != null && grid.hasColumn(orderClause))
        {
            int index = record.getColumnIndex(defaultColumn);
            if (index > 0)
                orderClause = defaultColumn;
        }
        accepted = false;
        this.searchColumn = orderClause;
        this.needsLoad = true;
        rememberCriteria(record);
        if (okButton == null)
            buildLayout();
        loadData(whereClause);
        statusField.setText("");
        super.showCentered();
        grid.refreshCount();
        if (accepted && !grid.hasSelectors())
        {
            Row recordB = getCriteria();
            if (recordB != null)
            {
                record.copyColumns(recordB, getColumns());
                lastCriteria.copyFrom(recordB);
            }
        }
    }

    /**
     * Always stores a fresh copy of the new criteria. The old values are restored into it only
     * when every order column exists in both rows, every key-position or non-null new value equals
     * the old one, and at least one new value is null. For example, with order columns
     * CODIGO,NOMBRE and one key column, old {1,"ANA"} and new {1,null} leave lastCriteria as
     * {1,"ANA"}.
     */
    private void rememberCriteria(Row newCriteria)
    {
        Row oldCriteria = lastCriteria;
        lastCriteria = new Row(newCriteria);
        if (oldCriteria == null)
            return;
        String[] orderColumns = getColumnValues(searchColumn);
        boolean hasNullValue = false;
        for (int i = 0; i < orderColumns.length; ++i)
        {
            if (newCriteria.getColumnIndex(orderColumns[i]) == 0
                    || oldCriteria.getColumnIndex(orderColumns[i]) == 0)
                return;
            Object newValue = newCriteria.getValueByName(orderColumns[i]);
            if (newValue == null)
                hasNullValue = true;
            if (i < getSelectedRow() || newValue != null)
            {
                Object oldValue = oldCriteria.getValueByName(orderColumns[i]);
                if (!ValueEquality.equalValues(newValue, oldValue))
                    return;
            }
        }
        if (hasNullValue)
        {
            for (int i = 0; i < orderColumns.length; ++i)
                lastCriteria.setValueByName(orderColumns[i],
                        oldCriteria.getValueByName(orderColumns[i]));
        }
    }

    private ScaledIconButton createOkButton()
    {
        ScaledIconButton button = new ScaledIconButton(Icons.acceptIcon);
        PreferencesDialog.bindButton(button, "Aceptar", new LookupOkListener(this));
        String key = "cancelar"; // NOI18N
        LookupCancelAction action = new LookupCancelAction(this);
        // Escape, bound for the whole window, runs LookupCancelAction, so it closes the dialog
        // without accepting.
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        button.getActionMap().put(key, action);
        return button;
    }

    /**
     * The find keystroke is mapped to ButtonClickAction using the tooltip text as its key, so
     * pressing it clicks this button and runs AdvancedSearchListener.
     */
    private ScaledIconButton createSearchButton()
    {
        AdvancedSearchListener advancedAction = new AdvancedSearchListener(this);
        String description = PreferencesDialog.appendFindKey("Buscar");
        ScaledIconButton button = new ScaledIconButton(Icons.searchIcon);
        button.setToolTipText(description);
        button.setActionListener(advancedAction);
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                PreferencesDialog.findKeyStroke(), description);
        button.getActionMap().put(description, ButtonClickAction.getInstance());
        return button;
    }

    /**
     * The search-again keystroke clicks this button the same way, using its own tooltip text as
     * the action key.
     */
    private ScaledIconButton createAdvancedButton()
    {
        SearchActionListener advancedAction = new SearchActionListener(this);
        String description = PreferencesDialog.appendSearchAgainKey("Búsqueda Avanzada");
        ScaledIconButton button = new ScaledIconButton(Icons.searchAgainIcon);
        button.setToolTipText(description);
        button.setActionListener(advancedAction);
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                PreferencesDialog.searchAgainKeyStroke(), description);
        button.getActionMap().put(description, ButtonClickAction.getInstance());
        return button;
    }
}
