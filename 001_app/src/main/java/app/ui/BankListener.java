/*
 * Keeps the management code usable only while a non-first management choice is selected. Otherwise
 * it clears code and name and disables the code field.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BankListener implements ChangeListener
{
   final PaymentsPanel panel;

   BankListener (PaymentsPanel c)
   {
      panel = c;
   }

   @Override
   public void stateChanged (ChangeEvent e)
   {
      if (panel.managementType.getSelectedIndex() == 0 || panel.managementType.get() == null)
         {
            panel.managementCode.set (null);
            panel.managementName.set (null);
            panel.managementCode.setEnabled (false);
         }
      else
         panel.managementCode.setEnabled (true);
   }
}
