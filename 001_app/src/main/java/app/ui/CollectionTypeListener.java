/*
 * Keeps the management code filter usable only for a concrete management type: when the first item
 * or no item is selected, the code and name are cleared and the code field is disabled.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CollectionTypeListener implements ChangeListener
{
   final CollectionSearchPanel owner;

   CollectionTypeListener(CollectionSearchPanel o)
   {
      this.owner = o;
   }

   @Override
   public void stateChanged(ChangeEvent e)
   {
      if (owner.managementTypeCombo.getSelectedIndex() == 0 ||
	    owner.managementTypeCombo.get() == null)
      {
	 owner.managementCodeField.set(null);
	 owner.managementNameField.set(null);
	 owner.managementCodeField.setEnabled(false);
      }
      else
      {
	 owner.managementCodeField.setEnabled(true);
      }
   }
}
