package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Print job of the cheques and promissory notes. Holds the FORTALONARIO format row and its
 * formatters; the pages come from ChequePageSource, PAGFILAS cheques per sheet separated by
 * PAGSEPAR millimetres.
 */
class ChequePage extends ReportThread {
  final CheckPrintReport report;
  /** The FORTALONARIO row; the field coordinates are read from it by name. */
  final Row format;
  final int rowsPerPage, rowSeparation;
  /** Cheques on the first sheet when it has fewer forms left (the form's PAGFILAS). */
  final int firstPageRows;
  final DecimalFormatter amountFormat;
  final DateFormatter dateFormat, dayFormat, monthFormat, yearFormat;


  ChequePage (CheckPrintReport report, Row args, Dimension pageSize, Insets insets, Row format) {
    super (report, args, pageSize, insets);
    this.report = report;
    this.format = format;
    rowsPerPage = Math.max (1, format.getIntByName ("PAGFILAS"));
    rowSeparation = PrintLayout.toPoints (format.getIntByName ("PAGSEPAR"));
    int first = args.getIntByName ("PAGFILAS");
    firstPageRows = (first > 0 && first < rowsPerPage) ? first : rowsPerPage;

    String lang = format.getStringByName ("LENGUAJE");
    amountFormat = new DecimalFormatter (12, 2, true);
    amountFormat.setEuropeanFormat (format.getBooleanByName ("COMADECIMAL"));
    dateFormat = new DateFormatter (format.getStringByName ("FFECHA"), lang);
    dayFormat = new DateFormatter ("d", lang);
    monthFormat = new DateFormatter ("MMMM", lang);
    yearFormat = new DateFormatter ("yyyy", lang);
  }


  @Override
  public PageSource createLayout (Rectangle bounds, Connection con, Row args) throws SQLException {
    return new ChequePageSource (this, bounds, con, args);
  }

}
