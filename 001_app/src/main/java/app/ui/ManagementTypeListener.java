/*
 * Keeps the management code field in step with the management type choice, and is shared by three
 * screens through their fields. The public constructors take the combo, code field and name field
 * from a CollectionsPanel, PendingCollectionsDialog or PaymentListPanel, and all of them hand off
 * to the private constructor. The references are copied once, so those fields must already exist
 * when the listener is built.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ManagementTypeListener implements ChangeListener
{
   final ChoiceGroup managementTypeCombo;
   final CodeTextField managementCodeField, managementNameField;
	   
   ManagementTypeListener(CollectionsPanel p)
   {
      this(p.managementTypeCombo, p.managementCodeField, p.managementNameField);
   }

	ManagementTypeListener(PendingCollectionsDialog dialog)
	{
		this(dialog.managementTypeCombo, dialog.managementCodeField, dialog.managementNameField);
	}

  ManagementTypeListener(PaymentListPanel panel) {
    this(panel.managementTypeBox, panel.managementCodeField, panel.managementNameField);
  }

   /**
    * Holds the three components, and every change event reads and updates them.
    */
   private ManagementTypeListener(ChoiceGroup combo, CodeTextField codeField, CodeTextField nameField)
   {
      managementTypeCombo = combo;
      managementCodeField = codeField;
      managementNameField = nameField;
   }
   
   @Override
   public void stateChanged(ChangeEvent e)
   {
      // Index 0 ("Caja" in CollectionsPanel) or no value clears the code and name and disables the
      // code field. Any other type enables the code field and leaves its value as it is.
      if (managementTypeCombo.getSelectedIndex()==0 ||
         managementTypeCombo.get() == null)  // Caja
      {
         managementCodeField.set(null);
         managementNameField.set(null);
         managementCodeField.setEnabled(false);
      }
      else managementCodeField.setEnabled(true);
   }
}
