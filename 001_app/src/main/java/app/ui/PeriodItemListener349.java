/*
 * Lets the bimonthly box of the 349 form be ticked only while the selected period is one of the
 * four months tested below.
 */
package app.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PeriodItemListener349 implements ItemListener
{
   final Vat349Model model;
   final Vat349Panel panel;

   PeriodItemListener349(Vat349Panel panel, Vat349Model model)
   {
      this.panel = panel;
      this.model = model;
   }

   @Override
   public void itemStateChanged(ItemEvent itemEvent)
   {
      String period = (String) panel.model.period.get();

      boolean bimonthly = "02".equals(period) ||  // February
                          "05".equals(period) ||  // May
                          "08".equals(period) ||  // August
                          "11".equals(period);    // November

      // Unticking before disabling means that switching to a period such as "1T" never leaves a
      // ticked box that the user cannot change.
      if (!bimonthly)
         panel.model.bimonthly.setSelected(false);

      panel.model.bimonthly.setEnabled(bimonthly);
   }
}
