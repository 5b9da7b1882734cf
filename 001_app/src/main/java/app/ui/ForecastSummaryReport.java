/*
 * Lays out the printed forecast listing: a column table with a criteria heading, one underlined
 * line per forecast and a final total. The constructor builds the heading from the form values,
 * then reruns the stored query; pageAt consumes the cursor and adds each amount to a running total
 * kept in the object, so pages must be requested in order and the cursor is never rewound.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

class ForecastSummaryReport extends PageSource {
   final ForecastReportFactory owner;
   private ColumnTable table;
   private ArrayList columns;
   /**
    * Running sum of IMPORTE across all pages, starting at zero; printed after the last row.
    */
   private BigDecimal total;

   ForecastSummaryReport(ForecastReportFactory owner, Rectangle viewport, Row formData) {
      super(viewport);
      this.total = AppConstants.CERO;
      this.owner = owner;
      this.buildHeader(formData);
      SQLQuery query = owner.getDataQuery();
      // createQuery's call with the criteria has built the forecasts; the empty array makes
      // INF_PAGOSPREV return them.
      query.set(1, new XArray());
      query.run();
   }

   private void buildHeader(Row criteria) {
      DateFormatter dateFormat = new DateFormatter();
      this.table = new ColumnTable(this.getSize(), FontStyles.VAR_9);
      this.table.addColumn("FECHAVEN", "Fecha Vto.", dateFormat);
      this.table.addSpacerAtEnd();
      this.table.addColumn("CODIGO", "Código", new IntegerFormatter(6));
      this.table.addSpacerAtEnd();
      this.table.addColumn("NOMBRE", FontStyles.VAR_9_SCALED_86, "Descripción", -2);
      this.table.addSpacerAtEnd();
      this.table.addColumn("FECHAFIN", "Fecha Fin", dateFormat);
      this.table.addSpacer(4);
      this.table.addColumn("BANCO", "", new IntegerFormatter(this.owner.owner.settings.getSummaryLevel()));
      this.table.addSpacerAtEnd();
      this.table.addColumn("GESTIPO", FontStyles.VAR_9_SCALED_86, "Tipo Gestión");
      this.table.addSpacerAtEnd();
      this.table.addColumn("IMPORTE", "Importe", new DecimalFormatter(10, 2));
      // Captures only the data columns, before TEXTO and TOTAL are added, so the page loop fills
      // and underlines just these.
      this.columns = this.table.getColumnOrder();
      this.table.fitWidth();
      this.table.addColumn("TEXTO", FontStyles.FIX_9);
      this.table.fitWidth();
      Rectangle amountBounds = this.table.getColumnBounds("GESTIPO");
      // TOTAL is right-aligned to end where the type column ends, placing the Total label just
      // left of the amount.
      this.table.addColumn("TOTAL", 0, amountBounds.x + amountBounds.width, HAlign.RIGHT);
      // Starting room before the criteria lines; the check below compares against it to see
      // whether any heading line was written.
      int col1x = this.table.getMinX();
      if (!criteria.isNullByName("CODIGO")) {
         this.table.setColumnValue("TEXTO", "   Previsión:  " + criteria.getValueByName("CODIGO") + " : " + criteria.getValueByName("NOMBRE"));
      }

      if (!criteria.isNullByName("FECHAINI") || !criteria.isNullByName("FECHAFIN")) {
         if (!criteria.isNullByName("FECHAINI")) {
            this.table.setColumnText("TEXTO", "       Desde:  " + criteria.getDate("FECHAINI").getDMY());
         } else {
            this.table.setColumnText("TEXTO", "     ");
         }

         if (!criteria.isNullByName("FECHAFIN")) {
            this.table.setColumnText("TEXTO", "  Hasta:  " + criteria.getDate("FECHAFIN").getDMY());
         }

         this.table.clearColumn("TEXTO");
      }

      if (!criteria.isNullByName("GESTIPO")) {
         this.table.setColumnText("TEXTO", "Tipo Gestión:  ");
         // Only the code B prints a bank; any other type value prints as cash.
         if (criteria.getStringByName("GESTIPO").equals("B")) {
            if (criteria.isNullByName("BANCO")) {
               this.table.setColumnValue("TEXTO", "Banco");
            } else {
               this.table.setColumnValue("TEXTO", criteria.getValueByName("BANCO") + " : " + criteria.getValueByName("NOMBREF"));
            }
         } else {
            this.table.setColumnValue("TEXTO", "Caja");
         }
      }

      if (this.table.getMinX() < col1x) {
         this.table.updateHeights();
         this.table.updateHeights();
      }

      this.table.underlineGroup(this.columns);
   }

   public PageFrame pageAt(int pageNum) {
      PageFrame page = this.createElement();
      SQLQuery query = this.owner.getDataQuery();
      ColumnTable pageTable = new ColumnTable(this.table);
      page.addChild(pageTable);

      while(query.hasNext()) {
         // One line per row, one more for a second description, two more for the final total
         int rowHeight = 1;
         String extraName = query.getString("NOMBRE2");
         if (extraName != null) {
            ++rowHeight;
         }

         // On the last record two extra lines are reserved so the total lands on the same page as
         // the final row.
         if (!query.hasRowAfter()) {
            rowHeight += 2;
         }

         // A row that does not fit stays under the cursor and starts the next page.
         if (pageTable.getMinX() < rowHeight) {
            break;
         }

         Iterator cols = this.columns.iterator();

         while(cols.hasNext()) {
            String col = (String)cols.next();
            pageTable.setColumnValue(col, query.get(col));
         }

         if (extraName != null) {
            // The second description is set into NOMBRE after the first, which is why rowHeight
            // counted an extra line for it.
            pageTable.setColumnValue("NOMBRE", extraName);
         }

         pageTable.underlineAllColumns();
         this.total = this.total.add(query.getBigDecimal("IMPORTE"));
         query.next();
         if (!query.hasNext()) {
            pageTable.updateHeights();
            pageTable.setColumnValue("TOTAL", "Total:");
            pageTable.setColumnValue("IMPORTE", this.total);
            pageTable.layoutAndUnderline("IMPORTE", "IMPORTE");
         }
      }

      // Returns null when no line was added to the copied heading, as happens once the cursor is
      // exhausted.
      return pageTable.getMinX() < this.table.getMinX() ? page : null;
   }
}
