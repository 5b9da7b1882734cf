package app.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.sql.SQLException;

import lib.util.TextUtil;

/**
 * Data form browsed through one BrowsePanel grid created by createTable. Search is always on and
 * insert is always off.
 */
public abstract class TableLookupForm extends DataForm {

  BrowsePanel lookupTable;
  private Row lookupParams;
  /** Last key taken from the grid or queued for its reload. */
  private Row lastKeyRow;
  private boolean loadedOnce;
  /** Set while applyParams loads the row the grid's cursor moved to. */
  private boolean applyingCursor;

  public TableLookupForm(FormWindow window, String title, String tableName) {
    super(window, title, tableName);
    setSearchEnabled(true);
    setInsertAction(false);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Gestión de modos ///////////////////////////////////////////////////////

  @Override
  public void setActive(boolean enable) {
    super.setActive(enable);
    lookupTable.setEnabled(enable);
  }

  protected void attachToParentPanel() {
    // A form already on a tabbed panel is not registered again. Otherwise the grid's parent chain
    // is walked, and only the first TabbedPanel found is registered. With none, nothing happens.
    if (getFirstComponent() != null) return;
    Component panel = lookupTable;
    while (panel != null) {
      if (panel instanceof TabbedPanel) {
        if (getParent() != null) getParent().setComponentEnabled((TabbedPanel)panel, true);
        bindEvents((TabbedPanel)panel, lookupTable);
        break;
      }
      panel = panel.getParent();
    }
  }

  protected boolean isSearchDisabled() {
    return false; // default.
  }

  @Override
  public void afterInsert(boolean toSearchMode) throws SQLException {
    // When search is disabled, or the grid refuses the edited row, the grid is reloaded at the key
    // row so it shows stored data again.
    if (isSearchDisabled()
     || toSearchMode && !lookupTable.insertRow(getRecord())
     || !toSearchMode && !lookupTable.updateRow(getRecord())
    ) lookupTable.reloadAt(getKeyRecord());

    // A read-only form, or a new row the procedure numbered (a line under its entry, whose key
    // cannot be typed), clears the view for the next row instead of focusing a grid cell.
    if (isReadOnly() || toSearchMode && isServerNumbered()) {
      clearTable();
      refreshView();
    } else {
      lookupTable.focusCurrentCell();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Consultar //////////////////////////////////////////////////////////////

  @Override
  public void afterSave() throws SQLException {
    lookupTable.reloadAt(getKeyRecord());
    if (lookupTable.hasRows()) {
      lookupTable.focusCurrentCell();
    }
    else if (getParent() != null) {
      window().setCurrentTable(getParent());
    } else {
      clearTable();
      refreshView();
    }
  }

  @Override
  public void applyParams(Row params) throws SQLException {
    // Null params are ignored. The base refreshLookup is called, not this override, so the grid is
    // not reloaded while its own cursor move is being applied.
    if (params != null) {
      getKeyRecord().copyFrom(params);
      getLastKeyRow().copyFrom(params);
      applyingCursor = true;
      try {
        super.refreshLookup();
      } finally {
        applyingCursor = false;
      }
    }
  }

  @Override
  public void refreshLookup() throws SQLException {
    super.refreshLookup();
    // While editing, the grid is left alone so the row being edited is not replaced.
    if (!isEditing()) {
      lookupTable.reloadAt(getKeyRecord());
      lookupTable.markCurrentRow();
    }
  }

  public BrowsePanel createTable(int lines) {
    return createTable(lines, false);
  }

  public BrowsePanel createTable(int lines, boolean customCols) {
    // A form owns one grid. A second call throws.
    if (lookupTable != null)
      throw new AssertionError("Ya se ha definido la tabla de b\u00fasqueda.");
    Row params = getLookupParams();
    // Zero parameters without a master form, because getLookupParams then returns null.
    int paramsCount = params == null ? 0 : params.getColumnCount();
    lookupTable = new BrowsePanel(
      lines, getConnection(), getTableName(),
      TextUtil.joinCsv(getKeyColumns()), paramsCount, customCols
    );
    lookupTable.addCursorListener(new LookupLoadTask(this));
    lookupTable.addRefreshListener(new LookupRepaintTask(this));
    lookupTable.addHierarchyListener(new LookupVisibilityListener(this));
    return lookupTable;
  }

  public BrowsePanel getTable() {
    // On first access a three-line grid is created.
    return lookupTable == null ? createTable(3) : lookupTable;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Implementación de DataForm /////////////////////////////////////////////

  @Override
  protected void onPrepare() {
    // createTable or getTable must run before the form is prepared.
    if (lookupTable == null)
      throw new AssertionError("No se ha definido la tabla de l\u00edneas.");
    super.onPrepare();
    attachToParentPanel();
  }

  @Override
  protected void scheduleRefresh() {
    // A load that comes from the grid's own cursor move leaves the grid where it is; reloading it
    // would fire the cursor move, and this refresh, again without end.
    if (applyingCursor) return;
    // The key is saved now. The reload is queued and runs after the current event.
    getLastKeyRow().copyFrom(getKeyRecord());
    EventQueue.invokeLater(new LookupShowTask(this));
  }

  @Override
  public void onClose() {
    // The grid reset is queued, so it runs after the base close has finished.
    EventQueue.invokeLater(new LookupHideTask(this));
    super.onClose();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Consulta de tabla //////////////////////////////////////////////////////

  public Row getLastKeyRow() {
    if (lastKeyRow == null)
      lastKeyRow = new Row(getKeyRecord());
    return lastKeyRow;
  }

  public Row getLookupParams() {
    // Built once, and only when a master form exists; otherwise null. It gets one column per link
    // row column, with the same names, counting from 1.
    if (lookupParams == null && getParent() != null) {
      lookupParams = new Row();
      Row params = getChildKeyRecord();
      for (int col = 1; col <= params.getColumnCount(); ++col) {
        lookupParams.addColumn(
          params.getColumnName(col),
          params.holderAt(col)
        );
      }
    }
    return lookupParams;
  }

  @Override
  public void requery() throws SQLException {
    // Without a master, existing rows are reloaded. A first load passes getLookupParams, which is
    // null here.
    if (getParent() == null) {
      if (lookupTable.hasRows())
        lookupTable.reload();
      else
        lookupTable.reloadAt(getLookupParams());
    }
    else if (!lookupTable.isShowing() && !lookupTable.hasRows()) {
      lookupTable.reloadAt(getLookupParams());
    }

    // An empty grid clears the form view.
    if (!lookupTable.hasRows() || loadedOnce) {
      clearTable();
      refreshView();
    }
    else if (!lookupTable.isCurrentEmpty()) {
      lookupTable.focusCurrentCell();
    }
  }

  @Override
  public void clearTable() throws SQLException {
    super.clearTable();
    lookupTable.clearFocus();
  }

  @Override
  public void onAfterLoad() throws SQLException {
    super.onAfterLoad();
    // A load that comes from the grid's own cursor move leaves the grid where it is; refocusing it
    // would fire the cursor move again.
    if (applyingCursor) return;
    lookupTable.reloadAt(getKeyRecord());
    lookupTable.focusCurrentCell();
  }
}
