/*
 * Picking a quarter in the 340 form empties the month box, so a new quarter choice replaces any
 * month choice.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuarterClearsMonthListener implements ActionListener
{
   final Vat340Model model;
   final Vat340Panel panel;

   QuarterClearsMonthListener(Vat340Panel panel, Vat340Model model)
   {
      this.panel = panel;
      this.model = model;
   }

   @Override
   public void actionPerformed(ActionEvent actionEvent)
   {
      if (panel.model.quarter.get() != null)
         panel.model.month.set((Object) null);
   }
}
