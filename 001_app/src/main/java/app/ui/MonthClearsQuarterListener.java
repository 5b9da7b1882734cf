/*
 * Picking a month in the 340 form empties the quarter box; choosing the blank month entry leaves
 * the quarter as it was.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MonthClearsQuarterListener implements ActionListener
{
   final Vat340Model model;
   final Vat340Panel panel;

   MonthClearsQuarterListener(Vat340Panel panel, Vat340Model model)
   {
      this.panel = panel;
      this.model = model;
   }

   @Override
   public void actionPerformed(ActionEvent actionEvent)
   {
      if (panel.model.month.get() != null)
         panel.model.quarter.set((Object) null);
   }
}
