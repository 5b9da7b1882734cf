/*
 * Runs a letter print job and holds the state its two page sources share. LetterDetailBand fills
 * layout and hasRows in its constructor and adds duplex back pages to skippedRows;
 * LetterPageSource reads all three.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

class LetterDocument extends ReportThread {
  LetterLayout layout;
  boolean hasRows;
  /**
   * Page numbers of duplex back sides; LetterPageSource returns no page for these.
   */
  HashSet skippedRows = new HashSet();

  final ReceivablesLetterReport report;


  LetterDocument (ReceivablesLetterReport report, Row params) {
    super (report, params);
    this.report = report;
  }
  
  
  @Override
  public PageSource createLayout (Rectangle bounds, Connection con, Row header) 
      throws SQLException {
    return new LetterDetailBand (this, bounds, con, header);
  }
  
  
  @Override
  public PageSource createHeaderLayout (Rectangle bounds, Connection con, 
      Row header) {
    return new LetterPageSource (this, bounds);
  }

}
