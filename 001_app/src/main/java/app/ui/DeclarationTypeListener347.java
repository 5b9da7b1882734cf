/*
 * Keeps the sequence fields of the 347 form in step with the declaration type: a new declaration
 * resets and locks them, and any other type unlocks them.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DeclarationTypeListener347 implements ChangeListener
{
   final Vat347Model model;
   final Vat347Panel panel;

   DeclarationTypeListener347(Vat347Panel panel, Vat347Model model)
   {
      this.panel = panel;
      this.model = model;
   }

   @Override
   public void stateChanged(ChangeEvent changeEvent)
   {
      // A null value is the "Nueva" option, which Vat347Panel adds with no value; the other
      // options carry non-null codes.
      boolean newDeclaration = (panel.model.declarationType.get() == null);

      if (newDeclaration)
      {
         panel.model.sequence.set(1);
         panel.model.previousSequence.set((Object) null);
      }

      panel.model.sequence.setEnabled(!newDeclaration);
      panel.model.previousSequence.setEnabled(!newDeclaration);
   }
}
