/*
 * Parameter window of an alphabetic listing: start and end code fields, two wider companion fields
 * and an alphabetic-order check box. The code fields and the check box are bound as INICIO, FIN
 * and ALFABETICO, the names AlphabeticListPage reads.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class AlphabeticListWindow extends ReportFrame {

  CodeTextField
    startFrom, startTo, endFrom, endTo;

  BoundCheckBox
    alphabeticCheck = new BoundCheckBox("Listado Alfabético");

  /**
   * Lays out the fields on a grid panel, so all four fields must exist before this runs.
   */
  void syncBorder() {
    GridFormPanel p = new GridFormPanel();
    p.setBorder(new EmptyBorder(2, 2, 2, 2));
    p.addLabeledPair("Inicio:", startFrom, startTo);
    p.addLabeledPair("Fin:", endFrom, endTo);
    p.addLabeledRow("", alphabeticCheck);
    getContentPane().add(p);
  }

  final AlphabeticListReport alphabeticListReport;

  AlphabeticListWindow(AlphabeticListReport report, int maxNameWidth) {
    super(report);

    alphabeticListReport = report;
    // Integer code reports get numeric start and end fields; text code reports get code text
    // fields of the same width.
    if (report.codeFormat instanceof IntegerFormatter) {
      startFrom = new IntegerField(report.codeDigits);
      endFrom = new IntegerField(report.codeDigits);
    } else {
      startFrom = new CodeTextField(report.codeDigits, true);
      endFrom = new CodeTextField(report.codeDigits, true);
    }
    // These companion fields take the width given to the constructor, not the code width.
    startTo = new CodeTextField(maxNameWidth);
    endTo = new CodeTextField(maxNameWidth);

    syncBorder();
    applyLinks();
  }

  void applyLinks() {
    Row params = getBindings();

    params.addColumn("INICIO", startFrom);
    params.addColumn("FIN", endFrom);
    params.addColumn("ALFABETICO", alphabeticCheck);

    // Each code field is paired with its companion against the report's table. This needs
    // alphabeticListReport, which is assigned before applyLinks is called.
    addUniqueKey(startFrom, startTo, alphabeticListReport.tableName);
    addUniqueKey(endFrom, endTo, alphabeticListReport.tableName);
  }
}
