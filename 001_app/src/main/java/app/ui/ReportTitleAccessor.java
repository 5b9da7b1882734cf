/*
 * Holder over a report's outputName, returned by getTitleHolder, so reading or writing it never
 * changes the report's title.
 */
package app.ui;

import lib.util.Holder;

class ReportTitleAccessor implements Holder {
  final ReportBase report;

  ReportTitleAccessor(ReportBase report) {
    this.report = report;
  }

  @Override
  public Object get() {
    return report.outputName;
  }

  @Override
  public void set(Object value) {
    report.outputName = (String)value;
  }
}
