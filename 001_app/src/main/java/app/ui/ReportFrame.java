/*
 * Window that runs a report: the first ReportFrame built for a report becomes its frame, and each
 * load starts a new run with the window's bound parameters.
 */
package app.ui;

import java.sql.SQLException;

public class ReportFrame extends RecordFrame {

  final ReportBase report;
    
  public ReportFrame(ReportBase report) {
    super(report.getOwner(), report.getTitle());
    this.report = report;
    setFrameIcon(Icons.reportDialogIcon);
    // The window does not refresh on load by itself.
    setRefreshOnLoad(false);
    if (report.frame == null)
      report.frame = this;
  }
  
  @Override
  public void load() throws SQLException {    
    report.startExecution(getBindings());
  }
}
