/*
 * Checks the 349 form's sequence fields before export. A sequence is always required. For a
 * non-new declaration, the previous sequence is also required, and the sequence must be at least 2
 * and greater than the previous sequence.
 */
package app.ui;

import java.sql.SQLException;

class Vat349Validator extends BackgroundTask
{
   final Vat349Model model;
   final Vat349Panel panel;

   Vat349Validator(Vat349Panel panel, MessageHandler handler, Vat349Model model)
   {
      super(handler);
      this.panel = panel;
      this.model = model;
   }

   @Override
   public void perform() throws SQLException
   {
      // Null is the "Nueva" option; for example, a non-new declaration with sequence 4 and
      // previous 3 passes, while previous 4 fails.
      boolean newDeclaration = (panel.model.declarationType.get() == null);

      Integer sequence = (Integer) panel.model.sequence.get();
      Integer previousSequence = (Integer) panel.model.previousSequence.get();

      if (sequence == null)
      {
         throw new MissingFieldException("Secuencia");
      }
      else if (!newDeclaration)
      {
         if (previousSequence == null)
         {
            throw new MissingFieldException("Anterior");
         }
         else if (sequence < 2)
         {
            throw new SQLException("El número de secuencia debe ser mayor que 1.");
         }
         else if (previousSequence >= sequence)
         {
            throw new SQLException("El número de secuencia debe ser posterior al anterior.");
         }
      }
   }
}
