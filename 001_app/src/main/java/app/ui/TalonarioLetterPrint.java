package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Print job of the cheque-book letters. TalonarioLetterReport installs the format here and records
 * the duplex back pages in pageIndexes, so the letterhead source leaves those pages blank.
 */
class TalonarioLetterPrint extends ReportThread {
  TalonarioLetterFormat format;
  HashSet pageIndexes = new HashSet();

  final ChequeBookLetters report;


  TalonarioLetterPrint (ChequeBookLetters report, Row params) {
    super (report, params);
    this.report = report;
  }


  TalonarioLetterPrint (ChequeBookLetters report, Row params, Dimension pageSize, Insets insets) {
    super (report, params, pageSize, insets);
    this.report = report;
  }


  @Override
  public PageSource createLayout (Rectangle bounds, Connection con, Row params)
      throws SQLException {
    return new TalonarioLetterReport (this, bounds, con, params);
  }


  /**
   * Draws the letterhead behind each letter page. The format is read when the body source is
   * created, after this one, so it is looked up on each page.
   */
  @Override
  public PageSource createHeaderLayout (Rectangle bounds, Connection con, Row params) {
    return new PageSource (bounds) {
      @Override
      public PageFrame pageAt (int pageNo) {
        if (format == null || pageIndexes.contains (Integer.valueOf (pageNo))) {
          return null;
        }
        PageFrame page = format.newFrame();
        page.setColorOrigin (format.colorOrigin);
        page.addChild (format.content);
        return page;
      }
    };
  }

}
