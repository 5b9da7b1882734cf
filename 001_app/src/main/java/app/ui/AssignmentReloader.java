/*
 * Deferred task that resets the assignment total to zero, then reloads the collections grid at a
 * copy of its current row and puts the focus back on the current cell.
 */
package app.ui;

import java.math.BigDecimal;

class AssignmentReloader implements Runnable
{
   final CollectionsPanel p;
   
   AssignmentReloader(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public void run()
   {
      // Restablecer totalizador
      p.totalField.setDecimal(BigDecimal.valueOf(0));
      
      // copyCurrentRow is read before the reload so the grid can return to the same row
      // afterwards.
      p.collectionsGrid.reloadAt(p.collectionsGrid.copyCurrentRow());
      p.collectionsGrid.focusCurrentCell();
   }
}
