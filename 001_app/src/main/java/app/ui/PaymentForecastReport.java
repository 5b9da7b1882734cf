/*
 * Prints the payment listing as pages of a column table. The constructor reads the form's flags to
 * decide whether rows are grouped with subtotals and whether a selection summary and per-row notes
 * are printed, then builds the columns and obtains the query from the owning report. pageAt fills
 * each page with detail rows, pending note lines and group subtotals until room runs out; after
 * the last row it adds the last subtotal, the grand total and the selection summary, each only if
 * the one before it fit.
 */
package app.ui;

import db.jdbc.SQLQuery;
import lib.util.TextUtil;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Page source of the payment listing (rows of PaymentsReport.buildQuery). The query cursor,
 * pending note lines, current group key and running totals all carry over between pageAt calls,
 * so pages must be requested in order.
 */
class PaymentForecastReport extends PageSource {
   final PaymentsReport owner;
   private SQLQuery query;
   private ColumnTable table;
   /**
    * Null unless totalling was requested; otherwise C groups by subject and F by due date, and any
    * other value makes groupKey throw.
    */
   private String orderKey;
   /**
    * Lines of the selection summary; set to null once printed so later pages skip it.
    */
   private ArrayList selectionLines;
   /**
    * Null when notes are off; otherwise holds the note lines of the last detail row still waiting
    * to be printed.
    */
   private LinkedList observations;
   private Object lastGroupKey;
   /**
    * Sum of the current group; set to null after the final subtotal so it is not written again on
    * a later page.
    */
   private BigDecimal subtotal;
   /**
    * Set to null once printed, which makes later calls to writeGrandTotal return true without
    * writing.
    */
   private BigDecimal grandTotal;

   PaymentForecastReport(PaymentsReport owner, Rectangle bounds, Connection connection, Row formData) throws SQLException {
      super(bounds);
      this.subtotal = AppConstants.CERO;
      this.grandTotal = AppConstants.CERO;
      this.owner = owner;
      if (formData.getBooleanByName("TOTALIZAR")) {
         this.orderKey = formData.getStringByName("ORDENACION");
      }

      if (formData.getBooleanByName("SELECCION")) {
         this.buildSelectionText(formData);
      }

      if (formData.getBooleanByName("OBSERV")) {
         this.observations = new LinkedList();
      }

      this.buildColumns();
      this.query = owner.buildQuery(connection, formData);
   }

   private void buildSelectionText(Row row) {
      // The header and a blank line always come first, and the status line is unconditional, so
      // the summary has at least three lines.
      this.selectionLines = new ArrayList();
      this.selectionLines.add("SELECCIÓN:");
      this.selectionLines.add("");
      Object value;
      if (null != (value = row.getValueByName("CONTIP"))) {
         byte typeIndex;
         if (value.equals("P")) {
            typeIndex = 0;
         } else {
            if (!value.equals("A")) {
               throw new AssertionError();
            }

            typeIndex = 1;
         }

         String typeLabel = typeIndex != 0 ? "Acreedor" : "Proveedor";
         this.selectionLines.add("            Tipo Sujeto:  " + typeLabel);
      }

      if (null != (value = row.getValueByName("CONCOD"))) {
         this.selectionLines.add("          Sujeto Pasivo:  " + value + "  " + row.getValueByName("CONNOM"));
      }

      String dueFrom;
      if (null != (dueFrom = TextUtil.toDisplayString(row.getValueByName("FVENINI")))) {
         this.selectionLines.add("     Vencimiento Inicio:  " + dueFrom);
      }

      String dueTo;
      if (null != (dueTo = TextUtil.toDisplayString(row.getValueByName("FVENFIN")))) {
         this.selectionLines.add("        Vencimiento Fin:  " + dueTo);
      }

      // Each checked status adds a leading comma and space, removed by substring(2); with
      // PENDIENTE and PAGADO checked this gives ", Pendiente, Pagado" and then "Pendiente,
      // Pagado". None checked prints all three.
      String statusText = "";
      if (row.getBooleanByName("PENDIENTE")) {
         statusText = statusText + ", Pendiente";
      }

      if (row.getBooleanByName("EMITIDO")) {
         statusText = statusText + ", Emitido";
      }

      if (row.getBooleanByName("PAGADO")) {
         statusText = statusText + ", Pagado";
      }

      String statusLabel;
      if (statusText.length() == 0) {
         statusLabel = "Pendiente, Emitido, Pagado";
      } else {
         statusLabel = statusText.substring(2);
      }

      this.selectionLines.add("              Situación:  " + statusLabel);
      Object paymentCode;
      // A specific payment method replaces the list of method types; the types are listed only
      // when no method is chosen, with the same comma trimming as the status line.
      if (null != (paymentCode = row.getValueByName("FORMAPAGO"))) {
         this.selectionLines.add("          Forma de Pago:  " + paymentCode + "  " + row.getValueByName("FORMAPAGO_NOM"));
      } else {
         String typesText = "";
         if (row.getBooleanByName("FPAGT1")) {
            typesText = typesText + ", Giro";
         }

         if (row.getBooleanByName("FPAGT2")) {
            typesText = typesText + ", Recibo";
         }

         if (row.getBooleanByName("FPAGT3")) {
            typesText = typesText + ", Reposición";
         }

         if (row.getBooleanByName("FPAGT4")) {
            typesText = typesText + ", Pagaré";
         }

         if (row.getBooleanByName("FPAGT5")) {
            typesText = typesText + ", Contado";
         }

         String typesLabel;
         if (typesText.length() == 0) {
            typesLabel = "Giro, Recibo, Reposición, Pagaré, Contado";
         } else {
            typesLabel = typesText.substring(2);
         }

         this.selectionLines.add("Tipos de Formas de Pago:  " + typesLabel);
      }

      Object sortValue;
      if (null != (sortValue = row.getValueByName("ORDENACION"))) {
         byte sortIndex;
         if (sortValue.equals("C")) {
            sortIndex = 0;
         } else {
            if (!sortValue.equals("F")) {
               throw new AssertionError();
            }

            sortIndex = 1;
         }

         String sortLabel = sortIndex != 0 ? "Fecha" : "Sujeto";
         this.selectionLines.add("         Ordenación por:  " + sortLabel);
      }

      Object managementType;
      if (null != (managementType = row.getValueByName("GESTIPO"))) {
         byte managementIndex;
         if (managementType.equals("#")) {
            managementIndex = 0;
         } else {
            if (!managementType.equals("B")) {
               throw new AssertionError();
            }

            managementIndex = 1;
         }

         String managementLabel = managementIndex != 0 ? "Banco" : "Caja";
         this.selectionLines.add("           Tipo Gestión:  " + managementLabel);
      }

      Object managementCode;
      if (null != (managementCode = row.getValueByName("GESCODIGO"))) {
         this.selectionLines.add("                Gestión:  " + managementCode + "  " + row.getValueByName("GESNOMBRE"));
      }

      String docFrom;
      if (null != (docFrom = TextUtil.toDisplayString(row.getValueByName("FDOCINI")))) {
         this.selectionLines.add(" Fecha Documento Inicio:  " + docFrom);
      }

      String docTo;
      if (null != (docTo = TextUtil.toDisplayString(row.getValueByName("FDOCFIN")))) {
         this.selectionLines.add("    Fecha Documento Fin:  " + docTo);
      }

      String payFrom;
      if (null != (payFrom = TextUtil.toDisplayString(row.getValueByName("FPAGINI")))) {
         this.selectionLines.add("      Fecha Pago Inicio:  " + payFrom);
      }

      String payTo;
      if (null != (payTo = TextUtil.toDisplayString(row.getValueByName("FPAGFIN")))) {
         this.selectionLines.add("         Fecha Pago Fin:  " + payTo);
      }

      String vatFrom;
      if (null != (vatFrom = TextUtil.toDisplayString(row.getValueByName("FIVAINI")))) {
         this.selectionLines.add("   Fecha Reg.IVA Inicio:  " + vatFrom);
      }

      String vatTo;
      if (null != (vatTo = TextUtil.toDisplayString(row.getValueByName("FIVAFIN")))) {
         this.selectionLines.add("      Fecha Reg.IVA Fin:  " + vatTo);
      }

      Object value2;
      if (null != (value2 = row.getValueByName("IMPORTEINI"))) {
         String selectionAmount = (new DecimalFormatter(9, 2)).format(value2);
         this.selectionLines.add("         Importe Inicio:  " + selectionAmount);
      }

      if (null != (value2 = row.getValueByName("IMPORTEFIN"))) {
         String amountText = (new DecimalFormatter(9, 2)).format(value2);
         this.selectionLines.add("            Importe Fin:  " + amountText);
      }

   }

   private void buildColumns() {
      DateFormatter dateFormat = new DateFormatter(false);
      IntegerFormatter integerFormat2 = new IntegerFormatter(this.owner.settings.getSummaryLevel());
      this.table = new ColumnTable(this.getSize(), FontStyles.VAR_9_SCALED_80);
      this.table.addColumn("SITUACION", "S.", "XXX");
      this.table.addSpacer(4);
      this.table.addColumn("CONTIP", "", "X");
      this.table.addSpacer(4);
      this.table.addColumn("CONCOD", "", integerFormat2);
      this.table.addSpacer(6);
      this.table.addColumn("NOMBRE", "Sujeto Pasivo", -9);
      this.table.addSpacer(6);
      this.table.addColumn("FECHAVEN", "Vencim.", dateFormat);
      this.table.addSpacer(6);
      this.table.addColumn("DOCUMENTO", "Documento", -6);
      this.table.addSpacer(6);
      this.table.addColumn("FECHADOC", "F.Doc.", dateFormat);
      this.table.addSpacer(6);
      this.table.addColumn("FECHAPAG", "F.Pago", dateFormat);
      this.table.addSpacer(6);
      this.table.addColumn("FORMAPAGO", "", new IntegerFormatter(2));
      this.table.addSpacer(4);
      this.table.addColumn("F.NOMBRE", "Forma Pago", -5);
      this.table.addSpacer(4);
      this.table.addColumn("GESCODIGO", "", integerFormat2);
      this.table.addSpacer(4);
      this.table.addColumn("GESTION", "Gestión", -4);
      this.table.addSpacer(4);
      this.table.addColumn("IMPORTE", "Importe", new DecimalFormatter(9, 2));
      // The detail columns up to IMPORTE form the group underlined under the header; the columns
      // added later are kept out of that underline.
      ArrayList leftColumns = this.table.getColumnOrder();
      this.table.fitWidth();
      this.table.underlineGroup(leftColumns);
      // TALONARIO, laid out from the left edge to where GESTION starts, prints under the detail
      // row when a bank number exists.
      this.table.addColumn("TALONARIO", -1, HAlign.RIGHT);
      this.table.layoutColumns(0, this.table.getColumnBounds("GESTION").x);
      // TTOTAL and TOTAL are laid out to end at IMPORTE's right edge, so subtotals line up under
      // the amounts.
      this.table.addColumn("TTOTAL", -1, HAlign.RIGHT);
      this.table.addSpacerAtEnd();
      this.table.addColumn("TOTAL", new DecimalFormatter(12, 2));
      Rectangle amountBounds = this.table.getColumnBounds("IMPORTE");
      this.table.layoutColumns(0, amountBounds.x + amountBounds.width);
      // OBSERV starts at the NOMBRE column's x and leaves IMPORTE's width free on the right, so
      // notes sit under the subject name.
      this.table.addSpacer(this.table.getColumnBounds("NOMBRE").x);
      this.table.addColumn("OBSERV", FontStyles.FIX_9);
      this.table.addSpacer(amountBounds.width);
      this.table.fitWidth();
      this.table.addColumn("TEXTO", FontStyles.FIX_9, -1);
      this.table.fitWidth();
   }

   /**
    * Prints the next pending note line and returns true while notes remain, so pageAt writes no
    * new row until the previous row's notes are done. col1x is the page's starting room; a blank
    * note line is dropped only when the page has no lines yet, so a page never opens with a gap.
    * Returns false when nothing is pending.
    */
   private boolean writeObservation(ColumnTable t, int col1x) {
      if (this.observations != null && !this.observations.isEmpty()) {
         boolean isFirstRow = t.getMinX() < col1x;
         String text = (String)this.observations.removeFirst();
         if (isFirstRow || text.length() > 0) {
            t.setColumnValue("OBSERV", text);
            t.updateHeights();
         }

         return true;
      } else {
         return false;
      }
   }

   // Key of the current row for grouping by subject ("C") or due date ("F").
   private Object groupKey() {
      Object value;
      if (this.orderKey.equals("C")) {
         // Subject keys combine type and code, e.g. P and 12 give "P:12", so a supplier and a
         // creditor with the same code form separate groups.
         value = this.query.get("CONTIP") + ":" + this.query.get("CONCOD");
      } else if (this.orderKey.equals("F")) {
         value = this.query.get("FECHAVEN");
      } else {
         throw new AssertionError();
      }

      return value;
   }

   /**
    * Writes the current group's total and replaces it with newSubtotal: zero when a new group
    * starts, null at the end so a later page does not repeat it. Returns false, writing nothing,
    * when no line is left; returns true with nothing written when grouping is off or the final
    * subtotal is already out.
    */
   private boolean writeSubtotal(ColumnTable table, BigDecimal newSubtotal) {
      if (this.orderKey != null && this.subtotal != null) {
         if (table.getMinX() < 1) {
            return false;
         } else {
            table.setColumnValue("TTOTAL", "Total:");
            table.setColumnValue("TOTAL", this.subtotal);
            table.layoutAndUnderline("TOTAL", "TOTAL");
            this.subtotal = newSubtotal;
            if (table.getMinX() > 0) {
               table.updateHeights();
            }

            return true;
         }
      } else {
         return true;
      }
   }

   private boolean writeGrandTotal(ColumnTable table) {
      if (this.grandTotal == null) {
         return true;
      } else if (table.getMinX() < 1) {
         return false;
      } else {
         table.setColumnValue("TTOTAL", "Total General:");
         table.setColumnValue("TOTAL", this.grandTotal);
         table.layoutAndUnderline("TOTAL", "TOTAL");
         this.grandTotal = null;
         return true;
      }
   }

   private boolean writeDetailRow(ColumnTable table) {
      // A non-null bank number adds a second line, so the row needs two lines of room; with one
      // line left it returns false before any total changes, leaving the row for the next page.
      String bankNumber = this.owner.instrumentLabel(this.query);
      if (bankNumber != null) {
         if (table.getMinX() < 2) {
            return false;
         }
      }

      BigDecimal amount = CollectionsReport.collectedAmount(this.query);
      this.grandTotal = this.grandTotal.add(amount);
      this.subtotal = this.subtotal.add(amount);
      table.setColumnValue("SITUACION", this.owner.situationLabel(this.query, true));
      table.setColumnValue("CONTIP", this.query.get("CONTIP"));
      table.setColumnValue("CONCOD", this.query.get("CONCOD"));
      table.setColumnValue("NOMBRE", this.query.get("C.NOMBREF"));
      table.setColumnValue("FECHAVEN", this.query.get("FECHAVEN"));
      table.setColumnValue("DOCUMENTO", this.query.get("DOCUMENTO"));
      table.setColumnValue("FECHADOC", this.query.get("FECHADOC"));
      table.setColumnValue("FECHAPAG", this.query.get("FECHAPAG"));
      table.setColumnValue("FORMAPAGO", this.query.get("FORMAPAGO"));
      table.setColumnValue("F.NOMBRE", this.query.get("F.NOMBRE"));
      table.setColumnValue("GESCODIGO", this.query.get("BANCO"));
      table.setColumnValue("GESTION", PaymentsReport.bankLabel(this.query));
      table.setColumnValue("IMPORTE", amount);
      table.layoutAndUnderline("SITUACION", "IMPORTE");
      if (bankNumber != null) {
         table.setColumnValue("TALONARIO", bankNumber);
         table.updateHeights();
      }

      if (this.observations != null) {
         // The row's note text is split into OBSERV-width lines; pageAt prints them one per pass
         // before moving to the next row.
         this.observations = table.getCells("OBSERV", this.query.getString("OBSERV"));
      }

      return true;
   }

   private void writeSelectionLines(ColumnTable t) {
      // The summary is printed only if the remaining room exceeds its line count, leaving space
      // for the gap before it; otherwise it waits for the next page.
      if (this.selectionLines != null && t.getMinX() > this.selectionLines.size()) {
         t.updateHeights();
         Iterator it = this.selectionLines.iterator();

         while(it.hasNext()) {
            t.setColumnValue("TEXTO", (String)it.next());
         }

         t.updateHeights();
         this.selectionLines = null;
      }

   }

   /**
    * Builds one page on a fresh copy of the column table, continuing from the cursor and pending
    * state left by the previous call. Returns null when nothing was added below the header, which
    * is what happens after every row, total and summary line has been printed.
    */
   public PageFrame pageAt(int pageNum) {
      PageFrame page = this.createElement();
      ColumnTable pageTable = new ColumnTable(this.table);
      int col1x = pageTable.getMinX();
      page.addChild(pageTable);

      // The loop ends when the page is full or when no row and no note line remain.
      while(pageTable.getMinX() > 0 && (this.query.hasNext() || this.observations != null && !this.observations.isEmpty())) {
         if (!this.writeObservation(pageTable, col1x)) {
            if (this.orderKey != null) {
               Object groupKey = this.groupKey();
               // When the key changes, the previous group's subtotal is written and the loop
               // continues without advancing, so the same row is seen again with the new key
               // stored and goes on as a detail row. Example: keys F1, F1, F2 write two rows, a
               // total, then the third row.
               if (this.lastGroupKey != null && !this.lastGroupKey.equals(groupKey)) {
                  if (!this.writeSubtotal(pageTable, AppConstants.CERO)) {
                     // No room for the subtotal: the stored key is left unchanged so the next page
                     // tries the subtotal first.
                     break;
                  }

                  this.lastGroupKey = groupKey;
                  continue;
               }

               this.lastGroupKey = groupKey;
            }

            if (!this.writeDetailRow(pageTable)) {
               break;
            }

            // The cursor advances only after the row was written; a deferred row is retried on the
            // next page.
            this.query.next();
         }
      }

      if (!this.query.hasNext()) {
         // Null replaces the subtotal so the final group total is written only once, even if the
         // grand total or summary spill onto a later page.
         boolean subtotalsWritten = this.writeSubtotal(pageTable, (BigDecimal)null);
         if (subtotalsWritten) {
            subtotalsWritten = this.writeGrandTotal(pageTable);
         }

         if (subtotalsWritten) {
            this.writeSelectionLines(pageTable);
         }
      }

      return pageTable.getMinX() < col1x ? page : null;
   }
}
