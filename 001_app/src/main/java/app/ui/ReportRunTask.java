/*
 * Background task that runs a report's runner within perform; startExecution passes the same
 * report as report and owner.
 */
package app.ui;

class ReportRunTask extends BackgroundTask {
  final ReportThread runner;
  final ReportBase report;

  ReportRunTask(ReportBase report, ReportBase owner, ReportThread runner) {
    super(owner);
    this.report = report;
    this.runner = runner;
  }

  @Override
  public void perform() {
    runner.run();
  }
}
