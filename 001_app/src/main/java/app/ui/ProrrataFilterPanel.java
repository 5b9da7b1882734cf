/*
 * Gives the prorrata report its date-range filter. Two date fields are bound to the FECHAINI and
 * FECHAFIN columns of the bindings row and preset through VatBookReport.setYearRange. Both are
 * then laid out on one padded form line.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class ProrrataFilterPanel extends ReportFrame {
   private DateField startDate = new DateField();
   private DateField endDate = new DateField();
   final ProrrataVatReport owner;

   ProrrataFilterPanel(ProrrataVatReport report) {
      super(report);
      owner = report;
      syncBorder();
      applyLinks();
   }

   private void syncBorder() {

      Row record = getBindings();
      // ProrrataVatPage reads its start and end dates from a row under these same column names.
      record.addColumn("FECHAINI", startDate);
      record.addColumn("FECHAFIN", endDate);

      VatBookReport.setYearRange(this, startDate, endDate);
   }

   private void applyLinks() {

      FormPanel panel = new FormPanel();
      panel.setBorder(new EmptyBorder(8,8,8,8));

      panel.addLabeledText("Fecha Inicio:", startDate, " Fin:");
      panel.addComponent(endDate);
      getContentPane().add(panel);
   }
}
