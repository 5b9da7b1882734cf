/*
 * Paginates the input-VAT prorrata listing. The constructor runs INF_IVASOP_PRORRATAS for the date
 * range read from the row and builds a column template. Each pageAt call copies that template and
 * streams query rows into it until the page has no room. Rows are grouped by SERIE: a change of
 * serie first writes the previous serie's totals, and after the last row come the grand totals and
 * the 100% totals. The amount fields carry running sums between pageAt calls, so pages must be
 * requested in order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class ProrrataVatPage extends PageSource {
   private SQLQuery query;
   private ColumnTable table;
   private XDate startDate, endDate;
   private String currentSerie;
   /**
    * These hold sums for the serie being printed; flushSerieTotals folds them into the total
    * fields and resets them to CERO.
    */
   private BigDecimal serieBase = AppConstants.CERO;
   private BigDecimal serieNoDeduc = AppConstants.CERO;
   private BigDecimal deducIva = AppConstants.CERO;
   private BigDecimal noDeducIva = AppConstants.CERO;
   /**
    * These hold running sums over all series. totalBase also marks whether grand totals are still
    * pending, because it becomes null once flushGrandTotals has written them.
    */
   private BigDecimal totalBase = AppConstants.CERO;
   private BigDecimal totalNoDeduc = AppConstants.CERO;
   private BigDecimal totalIva = AppConstants.CERO;
   private BigDecimal totalNoDeducIva = AppConstants.CERO;
   /**
    * These sum only rows that are entirely deductible or entirely non-deductible, and they feed
    * the Total 100% line.
    */
   private BigDecimal fullDeducBase = AppConstants.CERO;
   private BigDecimal fullNoDeducBase = AppConstants.CERO;
   private BigDecimal fullDeducIva = AppConstants.CERO;
   private BigDecimal fullNoDeducIva = AppConstants.CERO;
   final ProrrataVatReport owner;

   ProrrataVatPage(ProrrataVatReport report, Rectangle location,
      Connection connection, Row record) {

      super(location);
      owner = report;

      // Dates are read before defineColumns because the header text prints them.
      startDate = record.getDate("FECHAINI");
      endDate = record.getDate("FECHAFIN");
      defineColumns();

      // pageAt walks this result with hasNext and next, and this class never rewinds it, so each
      // row is printed once.
      query = new SQLQuery(connection, "CALL INF_IVASOP_PRORRATAS (?,?)");
      query.set(1, startDate);
      query.set(2, endDate);
      query.run();
   }

   private void defineColumns() {

      DecimalFormatter decimalFormat = new DecimalFormatter(10, 2);
      table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);

      table.addColumn("TIPO", FontStyles.BOLD_VAR_11, -1, HAlign.CENTER);
      table.fitWidth();

      table.addSpacer(-1);
         table.addColumn("SERIE", "Serie", "XX");
         table.addSpacerAtEnd();
      table.addColumn("NUMERO", "Número", new TextFormatter(6));
      table.addSpacerAtEnd();
      table.addSpacerAtEnd();
      table.addColumn("FECHAREG", "Fecha", new DateFormatter());
      table.addSpacerAtEnd();
      table.addColumn("TOTALBASE", "Total", decimalFormat);
      table.addSpacerAtEnd();
      table.addColumn("BDEDUCIBLE", "Deducible", decimalFormat);
      table.addSpacerAtEnd();
      table.addColumn("BNODEDUCIBLE", "No Deducible", decimalFormat);
      table.addSpacerAtEnd();
      table.addColumn("IDEDUCIBLE", "Deducible", decimalFormat);
      table.addSpacerAtEnd();
      table.addColumn("INODEDUCIBLE", "No Deducible", decimalFormat);
      table.addSpacerAtEnd();
      table.addColumn("PRORRATA", "% Prorrata", new DecimalFormatter(5, 2));
      table.addSpacer(-1);
      // headGroup records the data-column order before the overlay columns BASE, IVA, TEXTO and
      // TOTAL are added. It drives the header underline and is set back as the column order at the
      // end.
      ArrayList headGroup = table.getColumnOrder();
      table.fitWidth();

// cabecera de grupo sobre "Total" y base deducible / base no deducible

      Rectangle bounds = table.getSpanBounds("TOTALBASE", "BNODEDUCIBLE");
      // BASE is laid over the span from TOTALBASE through BNODEDUCIBLE, measured after the second
      // fitWidth.
      table.addColumn("BASE", bounds.x, bounds.width, HAlign.CENTER);

// cabecera de grupo sobre cuotas deducible / cuotas no deducible

      bounds = table.getSpanBounds("IDEDUCIBLE", "INODEDUCIBLE");
      table.addColumn("IVA", bounds.x, bounds.width, HAlign.CENTER);

// columnas para el texto de cabecera y los totales

      bounds = table.getSpanBounds("SERIE", "PRORRATA");
      table.addColumn("TEXTO", FontStyles.FIX_9, bounds.x, bounds.width);

      bounds = table.getColumnBounds("FECHAREG");
      // TOTAL runs from x 0 to the right edge of FECHAREG and is right-aligned, so total labels
      // end where the date column ends.
      table.addColumn("TOTAL", 0, bounds.x + bounds.width, HAlign.RIGHT);

// cabecera

      table.setColumnText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
      table.setColumnText("TEXTO", "Hasta  " + endDate.getDMY());
      table.updateHeights();

// separador gigante SERIE..PRORRATA

      table.updateHeights();
      table.addSeparator("SERIE", "PRORRATA");

// subrayado Base..BASE, IVA..IVA

      table.setColumnValue("BASE", "Base");
      table.addUnderline("BASE", "BASE");
      table.setColumnValue("IVA", "IVA");
      table.addUnderline("IVA", "IVA");
      table.updateHeights();
      table.underlineGroup(headGroup);

      table.setColumnOrder(headGroup);
   }

   /**
    * Returns null for a zero whole instead of letting divide throw. Otherwise it returns CIEN
    * times part divided by whole, rounded HALF_UP at the scale of that product.
    */
   private BigDecimal percentOf(BigDecimal whole, BigDecimal part) {
      if (whole.signum() == 0) return null;
      return AppConstants.CIEN.multiply(part).divide(whole, RoundingMode.HALF_UP);
   }

   /**
    * Returns true without writing when no serie is open, and false when getMinX shows no room,
    * leaving the sums for the next page. Otherwise it writes the serie total line, folds the sums
    * into the grand totals and reports whether room is left.
    */
   private boolean flushSerieTotals(ColumnTable rows) {

      if (currentSerie == null) return true;
      if (rows.getMinX() < 1) return false;

      // Here deduc is the serie's whole base. For example, serieBase 300 and serieNoDeduc 100 give
      // TOTALBASE 400 and PRORRATA percentOf(400, 300).
      BigDecimal deduc = serieBase.add(serieNoDeduc);
      rows.setColumnValue("TOTAL", "Total Serie  " + currentSerie + ":");

      rows.setColumnValue("TOTALBASE", deduc);
      rows.setColumnValue("BDEDUCIBLE", serieBase);
      rows.setColumnValue("BNODEDUCIBLE", serieNoDeduc);
      rows.setColumnValue("IDEDUCIBLE", deducIva);
      rows.setColumnValue("INODEDUCIBLE", noDeducIva);
      rows.setColumnValue("PRORRATA", percentOf(deduc, serieBase));
      rows.layoutAndUnderline("TOTALBASE", "PRORRATA");
      if (rows.getMinX() > 0) rows.updateHeights();

      totalBase = totalBase.add(serieBase);
      totalNoDeduc = totalNoDeduc.add(serieNoDeduc);
      totalIva = totalIva.add(deducIva);
      totalNoDeducIva = totalNoDeducIva.add(noDeducIva);
      // Setting currentSerie to null makes the next checkSerie call adopt the new serie without
      // writing another total line.
      noDeducIva = deducIva = serieNoDeduc = serieBase = AppConstants.CERO;
      currentSerie = null;
      return rows.getMinX() > 0;
   }

   private void flushGrandTotals(ColumnTable rows) {

      // Runs once, because after writing, totalBase is set to null and later calls do nothing. It
      // also needs getMinX of at least 2, since it writes two lines.
      if (totalBase == null || rows.getMinX() < 2) return;

// total deducciones prorrateadas

      BigDecimal deduc = totalBase.add(totalNoDeduc);
      rows.setColumnValue("TOTAL", "Total:");

      rows.setColumnValue("TOTALBASE", deduc);
      rows.setColumnValue("BDEDUCIBLE", totalBase);
      rows.setColumnValue("BNODEDUCIBLE", totalNoDeduc);
      rows.setColumnValue("IDEDUCIBLE", totalIva);
      rows.setColumnValue("INODEDUCIBLE", totalNoDeducIva);
      rows.setColumnValue("PRORRATA", percentOf(deduc, totalBase));
      rows.layoutAndUnderline("TOTALBASE", "PRORRATA");

// total completamente deducible y completamente no deducible

      rows.setColumnValue("TOTAL", "Total 100%:");
      rows.setColumnValue("BDEDUCIBLE", fullDeducBase);
      rows.setColumnValue("BNODEDUCIBLE", fullNoDeducBase);
      rows.setColumnValue("IDEDUCIBLE", fullDeducIva);
      rows.setColumnValue("INODEDUCIBLE", fullNoDeducIva);
      rows.layoutAndUnderline("TOTALBASE", "INODEDUCIBLE");
      totalBase = null;
   }

   /**
    * Returns false only when the serie changed and its totals did not fit. The current row then
    * stays unread and is retried on the next page.
    */
   private boolean checkSerie(ColumnTable rows) {

      String serie = query.getString("SERIE");
      if (serie.equals(currentSerie)) return true;
      if (!flushSerieTotals(rows)) return false;
      currentSerie = serie;
      return true;
   }

   /**
    * Adds the current query row to the serie sums and to the 100% sums where it applies, then
    * writes one detail line. The locals deducIva and noDeducIva shadow the fields, hence this. on
    * the field updates.
    */
   private void addQueryRow(ColumnTable rows) {

      BigDecimal deduc = query.getBigDecimal("BDEDUCIBLE");
      BigDecimal noDeduc = query.getBigDecimal("BNODEDUCIBLE");
      // prorrata is the row's whole base, deductible plus non-deductible, and the PRORRATA cell
      // shows the deductible part as percentOf that whole.
      BigDecimal prorrata = deduc.add(noDeduc);
      BigDecimal deducIva = query.getBigDecimal("IDEDUCIBLE");
      BigDecimal noDeducIva = query.getBigDecimal("INODEDUCIBLE");

      serieBase = serieBase.add(deduc);
      serieNoDeduc = serieNoDeduc.add(noDeduc);
      this.deducIva = this.deducIva.add(deducIva);
      this.noDeducIva = this.noDeducIva.add(noDeducIva);

      // A row with no deductible base counts toward the fully non-deductible sums, and one with no
      // non-deductible base counts toward the fully deductible sums. The asserts state that a row
      // never has both bases zero.
      if (deduc.signum() == 0) {
         assert noDeduc.signum() != 0;
         assert deducIva.signum() == 0;
         fullNoDeducBase = fullNoDeducBase.add(noDeduc);
         fullNoDeducIva = fullNoDeducIva.add(noDeducIva);
      }

      if (noDeduc.signum() == 0) {
         assert deduc.signum() != 0;
         assert noDeducIva.signum() == 0;
         fullDeducBase = fullDeducBase.add(deduc);
         fullDeducIva = fullDeducIva.add(deducIva);
      }

      rows.setColumnValue("SERIE", query.getString("SERIE"));
      rows.setColumnValue("NUMERO", query.get("NUMERO"));
      rows.setColumnValue("FECHAREG", query.get("FECHAREG"));
      rows.setColumnValue("TOTALBASE", prorrata);
      rows.setColumnValue("BDEDUCIBLE", deduc);
      rows.setColumnValue("BNODEDUCIBLE", noDeduc);
      rows.setColumnValue("IDEDUCIBLE", deducIva);
      rows.setColumnValue("INODEDUCIBLE", noDeducIva);
      rows.setColumnValue("PRORRATA", percentOf(prorrata, deduc));
      rows.layoutAndUnderline("SERIE", "PRORRATA");
   }

   @Override
   public PageFrame pageAt(int index) {

      PageFrame page = createElement();
      ColumnTable rows = new ColumnTable(table);
      // minimumX is the starting getMinX. A page that wrote nothing keeps it, and pageAt then
      // returns null, which ends the report.
      int minimumX = rows.getMinX();
      page.addChild(rows);

      // The loop stops when rows run out, the page fills, or a serie change cannot fit its totals.
      // query.next runs only after a row was written, so an unwritten row waits for the next page.
      while (query.hasNext() && rows.getMinX() > 0 && checkSerie(rows)) {
         addQueryRow(rows);
         query.next();
      }

      // Either flush may find no room and leave its work for the next call, which skips the loop
      // and retries both.
      if (!query.hasNext()) {
         flushSerieTotals(rows);
         flushGrandTotals(rows);
      }

      return rows.getMinX() < minimumX? page:
         null;
   }
}
