/*
 * Fills the lookup grid when it comes into view. The grid is loaded only if it is empty, the
 * owner's parent is the current table and that parent is neither editing nor on a new record.
 */
package app.ui;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class LookupVisibilityListener implements HierarchyListener {
  final TableLookupForm owner;

  LookupVisibilityListener(TableLookupForm owner) {
    this.owner = owner;
  }

  @Override
  public void hierarchyChanged(HierarchyEvent e) {
    // Only changes in showing state count; other hierarchy events are ignored.
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
      if (owner.lookupTable.isShowing()
          && !owner.lookupTable.hasRows()
          && owner.getParent() == owner.window().getCurrentTable()
          && !owner.getParent().isNewRecord()
          && !owner.getParent().isEditing()
        )
        owner.lookupTable.reloadAt(owner.getLookupParams());
    }
  }
}
