/*
 * Runs the payment forecast report: it packs the form criteria into one array parameter for a
 * stored procedure and hands the same query to the printed layout and the spreadsheet reader. The
 * query is stored with setDataQuery before those readers are built, because both fetch it back
 * through getDataQuery.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

class ForecastReportFactory extends ReportThread {
   final PaymentForecastWindow owner;

   ForecastReportFactory(PaymentForecastWindow owner, Row formData) {
      super(owner, formData);
      this.owner = owner;
   }

   public SQLQuery createQuery(Connection connection, Row formData) {
      // Order matters: the procedure receives code, start date, end date, type and bank by
      // position.
      XArray params = new XArray();
      params.add(formData.getValueByName("CODIGO"));
      params.add(formData.getValueByName("FECHAINI"));
      params.add(formData.getValueByName("FECHAFIN"));
      params.add(formData.getValueByName("GESTIPO"));
      params.add(formData.getValueByName("BANCO"));
      SQLQuery query = new SQLQuery(connection, "CALL INF_PAGOSPREV (?)");
      this.setDataQuery(query);
      query.set(1, params);
      return query;
   }

   public PageSource createLayout(Rectangle canvasSize, Connection connection, Row formData) {
      return new ForecastSummaryReport(this, canvasSize, formData);
   }

   public RowSource createExcelReader(PrintContext context, Connection connection, Row formData) throws IOException {
      return new ForecastRowSource(this, context);
   }
}
