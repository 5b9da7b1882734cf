/*
 * Feeds the forecast rows to a spreadsheet export. The constructor reruns the stored query and
 * writes a fixed header row; each nextRow call then writes one record as eight cells and advances
 * the cursor, returning false once it is exhausted.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;

import lib.util.XArray;

class ForecastRowSource extends RowSource {
   final ForecastReportFactory owner;

   ForecastRowSource(ForecastReportFactory owner, PrintContext context) throws IOException {
      super(context);
      this.owner = owner;
      SQLQuery query = owner.getDataQuery();
      // createQuery's call with the criteria has built the forecasts; the empty array makes
      // INF_PAGOSPREV return them.
      query.set(1, new XArray());
      query.run();
      this.addCell("Fecha Vencimiento");
      this.addCell("Código");
      this.addCell("Descripción");
      this.addCell("Descripción 2");
      this.addCell("Fecha Fin");
      this.addCell("Banco");
      this.addCell("Tipo Gestión");
      this.addCell("Importe");
      this.endRow();
   }

   public boolean nextRow() throws IOException {
      SQLQuery query = this.owner.getDataQuery();
      if (!query.hasNext()) {
         return false;
      } else {
         // Cells follow the header order above; the second description gets its own column here
         // rather than a second line as in the printed report.
         this.addCell(query.get("FECHAVEN"));
         this.addCell(query.get("CODIGO"));
         this.addCell(query.get("NOMBRE"));
         this.addCell(query.get("NOMBRE2"));
         this.addCell(query.get("FECHAFIN"));
         this.addCell(query.get("BANCO"));
         this.addCell(query.get("GESTIPO"));
         this.addCell(query.get("IMPORTE"));
         this.endRow();
         query.next();
         return true;
      }
   }
}
