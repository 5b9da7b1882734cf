/*
 * Builds the pages of an invoice from the INF_IVAREP_FACTURAS procedure, run once in the
 * constructor with seven values from the generator. The first result row sets the generator's
 * layout and header fields, and later rows become wrapped concept lines or due installments.
 * buildDetailLines then adds labelled texts, notes and totals before pageCount is computed. Each
 * pageAt call prints address, invoice info and as many detail entries as fit, adding tax and
 * payment sections once a copy's detail is done, and repeats the run for each further copy. Cursor
 * and copy state live in fields, so pages must be requested in order.
 */
package app.ui;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XArray;

class VatInvoicePage extends PageSource {
   /**
    * lines holds detail entries: null for a blank line, a String for a wrapped text line, or a Row
    * whose filled field selects how fillDetailRows prints it. extraLines holds note lines that
    * ReportBase.fillPage prints after them.
    */
   private XArray lines = new XArray();
   private XArray extraLines = new XArray();
   private ColumnTable table;
   /**
    * copyIndex counts copies already started. rowIndex and extraIndex are the read positions in
    * lines and extraLines for the current copy, and pageNumber and pageCount form the n / m page
    * label.
    */
   private int copyIndex;
   private int rowIndex;
   private int extraIndex;
   private int pageNumber;
   private int pageCount;
   final VatReportGenerator owner;

   public VatInvoicePage(VatReportGenerator generator, Rectangle location,
      Connection connection) throws SQLException {
      super(location);
      owner = generator;

      PreparedStatement statement
         = connection.prepareStatement("CALL INF_IVAREP_FACTURAS (?,?,?,?,?,?,?)");
      try {
         // Values are bound in this fixed order to the procedure's seven placeholders.
         int index = 1;
         statement.setObject(index++, generator.number);
         statement.setObject(index++, generator.name);
         statement.setObject(index++, generator.code);
         statement.setObject(index++, generator.reference);
         statement.setObject(index++, generator.offset);
         statement.setObject(index++, generator.copies2);
         statement.setObject(index++, generator.rowCount);
         ResultSet resultSet = statement.executeQuery();

         // The first row is the invoice header. Later rows of the same result are concept texts
         // and due installments, which loadInvoiceHeader reads.
         resultSet.next();
         // The layout is created before loadInvoiceHeader because that method wraps text with
         // layout.conceptTable. computePages runs last because it counts the finished lines.
         generator.layout = new InvoiceLayout(generator, resultSet);
         loadInvoiceHeader(resultSet);
         buildDetailLines();
         computePages();
      } finally {
         // Closing the statement also closes its result set, including when layout or line
         // building throws.
         statement.close();
      }
   }

   private void loadInvoiceHeader(ResultSet resultSet) throws SQLException {

      // Copies the header row's columns onto generator fields that the page sections print later.
      owner.reference2 = resultSet.getString("NOMBREF");
      owner.language = resultSet.getString("NOMBREC");
      owner.paymentCode = resultSet.getString("DOMICILIO");
      owner.paymentText = resultSet.getString("DOMICILIO2");
      owner.bank = resultSet.getString("CPOSTAL");
      owner.city = resultSet.getString("POBLACION");
      owner.title = resultSet.getString("PROVINCIA");
      owner.tag = resultSet.getString("DNICIF");
      owner.version = resultSet.getString("MONEDA");

      owner.header = resultSet.getString("FORMAPAGO");
      owner.footer = resultSet.getString("FPOBSERV");
      owner.label = resultSet.getString("BANCO");

      while(resultSet.next()) {

         // A null FECHAVEN marks a concept text; otherwise the row is a due installment.
         Object date = resultSet.getObject("FECHAVEN");
         Object amount = resultSet.getObject("IMPORTE");

         if (date == null) { // texto

// si tiene más de una línea envolverlo con un par de líneas en blanco

            LinkedList list = owner.layout.conceptTable.getCells("TEXTO",
               resultSet.getString("DESCRIP"));

            // A text that wraps to several cells gets a blank line before it, unless lines is
            // empty or already ends with one, and always gets a blank line after. For example,
            // three cells after a plain row give null, three rows, null.
            if (list.size() > 1 && !lines.isEmpty() && lines.get(lines.size()
               - 1) != null) lines.add(null);

            for (String text: (LinkedList<String>) list) {

               Row row = owner.styles.emptyCopy();
               row.setValueByName("TEXTO", text);
               row.setValueByName("IMPORTE", amount);
               lines.add(row);
               // Only the first wrapped cell carries the amount.
               amount = null;
            }

            if (list.size() > 1) lines.add(null);
         }
         else { // vencimiento

            Row row = owner.styles.emptyCopy();
            row.setValueByName("FECHA", date);
            row.setValueByName("IMPORTE", amount);
            // Installments collect on the generator's columnNames list, and buildTotals turns them
            // into rows.
            owner.columnNames.add(row);
         }
      }
   }

   private void buildDetailLines() {

      // The order of these calls sets the order of lines: rectification, rectification month,
      // footnote, then totals. The two addNotes calls feed extraLines instead.
      addLabeledLine(owner.layout.rectification, owner.observation);
      addLabeledLine(owner.layout.rectificationMonth, owner.observationNote);
      addTextLines(owner.footnote, true);
      addNotes(owner.layout.observations);
      addNotes(owner.footer);
      buildTotals();
   }

   private void addLabeledLine(String label, String value) {
      // A null or empty value adds nothing, not even the label.
      if (value != null && value.length() > 0) { 
         Row row = owner.styles.emptyCopy();
         row.setValueByName("NEGRITA", label + ":");
         lines.add(row);
         addTextLines(value, false);
      }
   }

   /**
    * With extra set, a blank line is added first when ReportBase.isPageFull reports the concept table
    * full.
    */
   private void addTextLines(String text, boolean extra) {

      if (text == null) return;
      if (extra && ReportBase.isPageFull(lines, owner.layout.conceptTable)) {
         lines.add(null);
      }

      int m = owner.layout.conceptTable.getWidth();

      for (String line: (LinkedList<String>) owner.layout.conceptTable.getCells(
         "TEXTO", text)) {
         // An empty wrapped line is kept only when lines.size() is not a multiple of the concept
         // table width. With width 40, for example, it is dropped at size 80 and kept at 81.
         if (line.length() > 0 || lines.size() % m > 0) lines.add(line);
      }
   }

   private void addNotes(String text) {

      if (text != null) {
         extraLines.addAll(ReportBase.getObservedList(owner.layout.conceptTable, text));
      }
   }

   private void buildTotals() {

      XArray rows = new XArray();
      // Installments come first in rows, followed by a null blank line only when there is at least
      // one.
      if (!owner.columnNames.isEmpty()) {
         for (Row row: (ArrayList<Row>) owner.columnNames) {
            rows.add(row);
         }
         rows.add(null);
      }

      // The sum of these five amounts decides whether any total rows are built. With a zero sum,
      // only the installments reach padRows.
      BigDecimal total = owner.retentionTax.add(owner.baseAmount).add(
         owner.pendingAmount).add(owner.ivaBase).add(owner.grossTotal);

      if (total.signum() != 0) {

         addTotalRow(rows, owner.layout.gross, total);

         // The discount rate is grossTotal as a share of total, scaled by CIEN and rounded HALF_UP
         // to two places, and its amount is shown negated. The division is defined because total
         // is nonzero here.
         BigDecimal subtotal = owner.grossTotal.multiply(AppConstants.CIEN).divide(
            total, 2, RoundingMode.HALF_UP);
         addRateRow(rows, owner.layout.percentFormat, owner.layout.discount,
            subtotal, owner.grossTotal.negate());

         // The divisor is total minus grossTotal. With netTotal 10, total 200 and grossTotal 15:
         // 1000 / 185 = 5.405… → 5.41. When the other four amounts sum to zero, this divisor is
         // zero and the rate is shown as zero.
         subtotal = total.subtract(owner.grossTotal).signum() == 0 ? BigDecimal.ZERO
            : owner.netTotal.multiply(AppConstants.CIEN).divide(total.subtract(
            owner.grossTotal), 2, RoundingMode.HALF_UP);
         addRateRow(rows, owner.layout.percentFormat, owner.layout.expenses,
            subtotal, owner.netTotal);
      }

      // padRows merges the installment and total rows into lines together with extraLines. The 110
      // here is the same value passed to countRowsOnPages, hasRoomFor and drawTextBlock.
      ReportBase.padRows(lines, rows, extraLines, owner.layout.conceptTable,
         110);
   }

   private void addTotalRow(XArray rows, String title, BigDecimal amount) {
      // Zero amounts produce no row.
      if (amount.signum() != 0) {
         Row row = owner.styles.emptyCopy();
         rows.add(row);
         row.setValueByName("TITULO", title + ":");
         row.setValueByName("IMPORTE", amount);
      }
   }

   private void addRateRow(XArray rows, DecimalFormatter percentFormat,
      String title, BigDecimal percent, BigDecimal amount) {
      // A nonzero percent alone still yields nothing, because addTotalRow drops rows whose amount
      // is zero.
      if (percent.signum() != 0 || amount.signum() != 0) {
         addTotalRow(rows, title + "  " + percentFormat.format(percent)
            + " %", amount);
      }
   }

   private void computePages() {
      // pageCount is the second half of the page label and is shared by every copy, since
      // pageNumber restarts at 1 for each copy.
      pageCount = ReportBase.countRowsOnPages(lines, extraLines, owner.layout.conceptTable, 110);
   }

   private void addAddressSection(PageFrame page) {

      TextBlock text = owner.layout.pageLayout.createTextBlock();
      String value;
      // Each non-null value becomes its own line, except bank and city, which share one line
      // separated by two spaces.
      if ((value = owner.reference2) != null) text.addText(value);
      if ((value = owner.language) != null) text.addText(value);
      if ((value = owner.paymentCode) != null) text.addText(value);
      if ((value = owner.paymentText) != null) text.addText(value);

      StringBuilder builder = new StringBuilder();
      if ((value = owner.bank) != null) builder.append(value + "  ");
      if ((value = owner.city) != null) builder.append(value);
      if (builder.length() > 0) text.addText(builder.toString());

      if ((value = owner.title) != null) text.addText(value);

      if ((value = owner.text) != null) text.addText(value);

// pie

      TextBlock foot = owner.layout.pageLayout.createTextBlock();
      foot.setAlignment(HAlign.RIGHT, VerticalAlignment.BOTTOM);
      // The footer prints the generator's offset, aligned bottom-right.
      foot.addText("C\u00f3d: " + owner.offset);

      page.addChild(text);
      page.addChild(foot);
   }

   private void addInvoiceInfo(PageFrame page) {

// factura y fecha

      ColumnTable info = new ColumnTable(owner.layout.headerTable);
      // The invoice line joins number, name and code as number - name . code.
      info.setColumnValue("FACTURA", owner.number + " - " + owner.name
         + " . " + owner.code);
      info.setColumnValue("FECHA", owner.date);
      // mark has already set pageNumber for this page before this line runs.
      info.setColumnValue("PAGINA", pageNumber + "  /  " + pageCount);
      info.setColumnValueIfExists("DNICIF", owner.tag);

      page.addChild(info);
   }

   private void addDetailSection(PageFrame page) {

      // The field table is replaced on each page, and hasMoreDetail checks this latest table for
      // room.
      table = new ColumnTable(owner.layout.conceptTable);
      page.addChild(table);
      fillDetailRows();
      advanceDetailIndex();
   }

   private void fillDetailRows() {

      // TITULO and NEGRITA are laid over the TEXTO column's bounds, right- and left-aligned, so
      // labels and total titles share the concept text area.
      Rectangle bounds = table.getColumnBounds("TEXTO");
      table.addColumn("TITULO", FontStyles.VAR_9, bounds.x, bounds.width,
         HAlign.RIGHT);
      table.addColumn("NEGRITA", FontStyles.BOLD_VAR_9, bounds.x, bounds.width,
         HAlign.LEFT);
      table.addColumn("VENCIMIENTO", FontStyles.VAR_9, -1, HAlign.RIGHT);
      table.addColumn("XVENCIMIENTO", FontStyles.VAR_9, owner.layout.totalFormat);
      table.fitWidth(bounds);

      // Stops at the end of lines or when getMinX shows no room. rowIndex advances as each entry
      // is taken, so the next page resumes after it.
      while(rowIndex < lines.size() && table.getMinX() > 0) {

         Object object = lines.get(rowIndex++);
         // Non-Row entries are null or String and print in TEXTO, with null giving a blank line.
         // Rows are told apart by the first non-null of TEXTO, NEGRITA and FECHA, and all others
         // are total lines.
         Row row = (object instanceof Row) ? (Row) object : null;

         if (row == null) {
            table.setColumnValue("TEXTO", (String) object);
            table.updateHeights();
         }
         else if (!row.isNullByName("TEXTO")) {
            table.setColumnValue("TEXTO", row.getValueByName("TEXTO"));
            table.setColumnValue("IMPORTE", row.getValueByName("IMPORTE"));
            // A concept line with an amount is underlined across all columns; one without an
            // amount only takes its height.
            if (row.isNullByName("IMPORTE")) table.updateHeights();
            else table.underlineAllColumns();
         }
         else if (!row.isNullByName("NEGRITA")) { // etiqueta en negrita
            table.setColumnValue("NEGRITA", row.getValueByName("NEGRITA"));
            table.updateHeights();
         }
         else if (!row.isNullByName("FECHA")) { // cuotas de vencimiento
            String text = owner.layout.dueDate + "  "
               + owner.layout.dueDateText.format(row.getValueByName("FECHA"))
               + ":  ";
            table.setColumnValue("VENCIMIENTO", text);
            table.setColumnValue("XVENCIMIENTO", row.getValueByName(
               "IMPORTE"));
            table.layoutAndUnderline("XVENCIMIENTO", "XVENCIMIENTO");
         }
         else { // total line
            table.setColumnValue("TITULO", row.getValueByName("TITULO"));
            table.setColumnValue("IMPORTE", row.getValueByName("IMPORTE"));
            table.layoutAndUnderline("IMPORTE", "IMPORTE");
         }
      }
   }

   private void advanceDetailIndex() {
      // extraIndex comes back from ReportBase.fillPage, given the current rowIndex and table, so
      // notes resume where the previous page stopped.
      extraIndex = ReportBase.fillPage(lines, rowIndex, extraLines, extraIndex, table);
   }

   private void addTaxSection(PageFrame page) {

// cálculo de los totales

      ColumnTable table = new ColumnTable(owner.layout.baseTable);

      // The local table shadows the detail-table field that hasMoreDetail reads. This first row
      // shows retentionTax plus netTotal as a bare base, and its null arguments leave the percent
      // and surcharge cells empty.
      addTaxRow(table, owner.retentionTax.add(owner.netTotal), null, null, null,
         null);
      addTaxRow(table, owner.baseAmount, owner.taxAmount, owner.surchargeAmount,
         owner.surchargeTaxAmount, owner.retentionAmount);
      addTaxRow(table, owner.pendingAmount, owner.discountAmount,
         owner.expenseAmount, owner.paidAmount, owner.dueAmount);
      addTaxRow(table, owner.ivaBase, owner.ivaTax, owner.surchargeBase,
         owner.surchargeTax, owner.retentionBase);

      page.addChild(table);

      // With no rectified surcharge, a single total label is drawn. Otherwise the summary page
      // shows the retention tables and two labels; for example, rectifiedTotal 1000 and surcharge
      // 150 give 1000 on the left and 850 on the right.
      if (owner.rectifiedSurcharge.signum() == 0) {

         page.addChild(owner.layout.totalsPage);
         String text = owner.layout.totalFormat.format(owner.rectifiedTotal)
            + "  " + owner.version;
         page.addChild(new TextLabel(owner.layout.totalRect, " " + text + " ",
            FontStyles.BOLD_VAR_10));
      }
      else {

         page.addChild(owner.layout.summaryPage);
         table = new ColumnTable(owner.layout.retentionBaseTable);
         table.setColumnValue("RETBASE", owner.rectifiedBase);
         page.addChild(table);

         table = new ColumnTable(owner.layout.retentionPercentTable);
         table.setColumnValue("RETPOR", owner.rectifiedTax);
         page.addChild(table);

         table = new ColumnTable(owner.layout.retentionAmountTable);
         table.setColumnValue("RETIMP", owner.rectifiedSurcharge);
         page.addChild(table);

         BigDecimal rest = owner.rectifiedTotal.subtract(owner.rectifiedSurcharge);
         String leftText = owner.layout.totalFormat.format(owner.rectifiedTotal)
            + " " + owner.version;
         String rightText = owner.layout.totalFormat.format(rest) + " "
            + owner.version;
         page.addChild(new TextLabel(owner.layout.leftRect, " " + leftText + " ",
            FontStyles.BOLD_VAR_9));
         page.addChild(new TextLabel(owner.layout.rightRect, " " + rightText
            + " ", FontStyles.BOLD_VAR_9));
      }

   }

   private void addTaxRow(ColumnTable table, BigDecimal base,
      BigDecimal ivaPercent, BigDecimal ivaAmount, BigDecimal surchargePercent,
      BigDecimal surchargeAmount) {

      // Rows with a zero base are skipped. Surcharge cells are filled only for a non-null, nonzero
      // surchargeAmount, with the percent taken from surchargePercent.
      if (base.signum() != 0) {

         table.setColumnValue("BASE", base);
         table.setColumnValue("IVAPOR", ivaPercent);
         table.setColumnValue("IVAIMP", ivaAmount);

         if (surchargeAmount != null && surchargeAmount.signum() != 0) {
            table.setColumnValue("RECPOR", surchargePercent);
            table.setColumnValue("RECIMP", surchargeAmount);
         }

         table.updateHeights();
      }
   }

   private void addPaymentSection(PageFrame page) {

// forma de pago

      ColumnTable info = owner.layout.paymentBlock.createBlock();
      page.addChild(info);

      StringBuilder builder = new StringBuilder();
      // pages and lines are joined with a comma when both are set, and DFPAGO is written only when
      // the result is non-empty.
      if (owner.pages != null) builder.append(owner.pages);
      if (owner.lines != null) {
         if (builder.length() > 0) builder.append(", ");
         builder.append(owner.lines);
      }

      info.setColumnValueIfExists("FORMAPAGO", owner.header);
      if (builder.length() > 0) info.setColumnValueIfExists("DFPAGO",
         builder.toString());
      if (owner.label != null) info.setColumnValueIfExists("BANCO",
         owner.label);
   }

   private boolean hasMoreDetail() {
      // Detail remains while either list has unread entries or the last detail table lacks room
      // for 110. In that last case the tax and payment sections wait for another page.
      return rowIndex < lines.size() || extraIndex < extraLines.size()
         || !ReportBase.hasRoomFor(table, 110);
   }

   private boolean hasMorePages() {
      // Further copies remain while copyIndex is below owner.maxRows.
      return copyIndex < owner.maxRows;
   }

   private boolean isFinished() {
      return !hasMoreDetail() && !hasMorePages();
   }

   private void mark(int pageIndex) {

      // Runs before each printed page. While detail remains it bumps pageNumber, so the initial 0
      // becomes 1 on the first page. After a copy ends it rewinds both cursors and starts the next
      // copy at page 1. pageAt's isFinished check keeps the AssertionError branch from being
      // reached through pageAt.
      if (hasMoreDetail()) {
         ++pageNumber;
      }
      else if (hasMorePages()) {
         extraIndex = rowIndex = 0;
         pageNumber = 1;
         ++copyIndex;
      }
      else {
         throw new AssertionError();
      }

// recordar la página en la que empieza la segunda copia

      if (copyIndex > 0 && owner.breakRow == Integer.MAX_VALUE) {
         // breakRow keeps Integer.MAX_VALUE until the first page of the second copy, whose index
         // is stored once.
         owner.breakRow = pageIndex;
      }
   }

   private PageFrame continuationPage(int pageIndex) {
      // The index is recorded in skipPages, and the shared duplexPage frame is returned instead of
      // a newly built page.
      owner.skipPages.add(pageIndex);
      return owner.layout.duplexPage;
   }

   @Override
   public PageFrame pageAt(int pageIndex) {

      PageFrame page;

      if (isFinished()) {
         page = null;
      }
      else if (!hasMoreDetail() && owner.layout.duplexPage != null
         && pageIndex % 2 == 0) {
         // Once a copy's detail has ended, an even pageIndex with a duplex layout gets this
         // continuation page before the next copy starts.
         page = continuationPage(pageIndex);
      }
      else {

         mark(pageIndex);

         page = owner.layout.createDuplexPage();
         addAddressSection(page);
         addInvoiceInfo(page);
         addDetailSection(page);

         // Tax and payment sections appear only on the page where the copy's detail ended.
         if (!hasMoreDetail()) {
            page.addChild(owner.layout.secondPage);
            addTaxSection(page);
            addPaymentSection(page);
         }

         // The copy label is drawn on pages of copies after the first, when pageIndex is at least
         // copyIndex.
         if (copyIndex > 0 && pageIndex >= copyIndex) {
            ReportBase.drawTextBlock(table, 110, owner.layout.copyLabel);
         }
      }

      return page;
   }
}
