/*
 * Queued by TableLookupForm.scheduleRefresh, it reloads a visible lookup grid and loads the grid's
 * current row into the form, or resets the grid's query when the grid is hidden.
 */
package app.ui;

import java.sql.SQLException;

class LookupShowTask implements Runnable {
  final TableLookupForm owner;

  LookupShowTask(TableLookupForm owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.lookupTable.isShowing()) {
      Row params = null;
      DataForm form = owner.window().getCurrentTable();
      // Parent parameters are passed only when another form is current or the grid is still empty;
      // otherwise params stays null.
      if (form != owner
          || !owner.lookupTable.hasRows()) {
        params = owner.getLookupParams();
      }
      owner.lookupTable.reloadAtKey(params, owner.lookupTable.isCurrentEmpty());
      if (form == owner
          && owner.lookupTable.hasRows()) {
        try {
          // The current row is loaded only when the form is neither editing nor on a new record,
          // so unsaved input is kept.
          if (!owner.isEditing()
              && !owner.isNewRecord()) {
            owner.applyParams(owner.lookupTable.copyCurrentRow());
          }
        }
        catch (SQLException x) {
          owner.cancelWith(x);
        }
      }
    }
    else {
      owner.lookupTable.resetQuery();
    }
  }
}
