/*
 * Cursor listener that copies the current row's FECHA into the panel's issue date.
 */
package app.ui;


class IssueDateUpdater implements Runnable
{
  final ChequeChargesPanel panel;

  IssueDateUpdater(ChequeChargesPanel panel)
  {
    this.panel= panel;
  }

  public void run()
  {
    panel.showIssueDate();
  }
}
