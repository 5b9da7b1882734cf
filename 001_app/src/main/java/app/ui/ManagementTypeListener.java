package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets a management code be entered only for types other than Caja, and clears code and name when
 * Caja or nothing is selected.
 */
class ManagementTypeListener implements ChangeListener
{
   final CollectionsPanel p;
	   
   ManagementTypeListener(CollectionsPanel p)
   {
      this.p = p;
   }
   
   @Override
   public void stateChanged(ChangeEvent e)
   {
      if (p.managementTypeCombo.getSelectedIndex()==0 ||
         p.managementTypeCombo.get() == null)  // Caja
      {
         p.managementCodeField.set(null);
         p.managementNameField.set(null);
         p.managementCodeField.setEnabled(false);
      }
      else p.managementCodeField.setEnabled(true);
   }
}
