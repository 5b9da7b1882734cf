/*
 * Runs on the event thread after a remittance is produced. It closes the progress dialog, then
 * queues the report and the disk-file process for the result row when their checkboxes are ticked.
 */
package app.ui;


class RemittanceResultTask implements Runnable
{
  final RemittanceExecutor task;
  final Row result;

  RemittanceResultTask(RemittanceExecutor task, Row result)
  {
    this.task= task;
    this.result= result;
  }

  public void run()
  {
    task.dispose();
    if (task.form.listRemittanceCheck.isSelected())
    {
      task.form.getApp().runReportLater("REMESAS",result);
    }
    if (task.form.createDiskFileCheck.isSelected())
    {
      task.form.getApp().runProcessLater("RemesasDisco",result);
    }
  }
}
