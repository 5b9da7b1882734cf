package app.ui;


class TotalUpdater3 implements Runnable
{
  final ChequeChargesPanel panel;

  TotalUpdater3(ChequeChargesPanel panel)
  {
    this.panel= panel;
  }

  /**
   * Registered as the table's refresh listener to recompute the total.
   */
  public void run()
  {
    panel.updateTotal();
  }
}
