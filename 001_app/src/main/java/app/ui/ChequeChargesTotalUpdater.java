/*
 * Refresh listener that recomputes the panel's total of selected amounts each time it runs.
 */
package app.ui;


class ChequeChargesTotalUpdater implements Runnable
{
  final ChequeChargesPanel panel;

  ChequeChargesTotalUpdater(ChequeChargesPanel panel)
  {
    this.panel= panel;
  }

  public void run()
  {
    panel.updateTotal();
  }
}
