/*
 * Keeps the subject code usable only while a subject type is chosen. Otherwise it clears code and
 * name and disables the code field.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ProviderTypeListener implements ChangeListener
{
   final PaymentsPanel panel;

   ProviderTypeListener (PaymentsPanel c)
   {
      panel = c;
   }

   @Override
   public void stateChanged (ChangeEvent e)
   {
      if (panel.subjectType.get() == null)
         {
            panel.subjectCode.set (null);
            panel.subjectName.set (null);
            panel.subjectCode.setEnabled (false);
         }
      else
         panel.subjectCode.setEnabled (true);
   }
}
