/*
 * Produces the letter pages from the query, one call to pageAt per page. A row with a non-null
 * CLIENTE starts a client's letter and supplies the address, total and currency. The rows that
 * follow with a null CLIENTE are that client's documents. pageNumber, the address and footer
 * blocks and the header template carry over between calls, so pages must be asked for in order. In
 * duplex mode, an even page reached at the start of a new letter is handed back as a blank back
 * side and recorded in document.skippedRows.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XDate;
import lombok.SneakyThrows;

class LetterDetailBand extends PageSource {
  private XDate letterDate;
  private SQLQuery query;
  private int pageNumber;
  private TextBlock addressBlock, footerBlock;
  private ColumnTable headerTemplate;
  
  final LetterDocument document;


  LetterDetailBand (LetterDocument document, Rectangle bounds,
      Connection con, Row params) throws SQLException {
    super (bounds);
    this.document = document;
    document.layout = new LetterLayout (document, con, params.getInteger ("FORMATO"));
    letterDate = params.getDate ("FECHA");
    query = document.report.buildQuery (con, params);
    // LetterPageSource reads hasRows to suppress header pages when the query returns nothing.
    document.hasRows = query.hasNext();
  }
  
  
  /**
   * The address and header are read from the current client row, so query.next must come last; it
   * moves the cursor to that client's first document row.
   */
  private void startRecord() {
    pageNumber = 1;
    buildAddress();
    buildHeader();
    query.next();
  }
  
  
  private void buildAddress() {
    addressBlock = document.layout.pageStyle.createTextBlock();
    String s;
    if ((s = query.getString ("NOMBREF")) != null) {
      addressBlock.addLine (s);
    }
    if ((s = query.getString ("NOMBREC")) != null) {
      addressBlock.addLine (s);
    }
    if ((s = query.getString ("DOMICILIO")) != null) {
      addressBlock.addLine (s);
    }
    if ((s = query.getString ("DOMICILIO2")) != null) {
      addressBlock.addLine (s);
    }
    // Postal code and town share one line, separated by two spaces, for example "28001  Madrid".
    if ((query.get ("CPOSTAL") != null) || (query.get ("POBLACION") != null)) {
      if ((s = query.getString ("CPOSTAL")) != null) {
        addressBlock.append (s + "  ");
      }
      if ((s = query.getString ("POBLACION")) != null) {
        addressBlock.append (s);
      }
      addressBlock.endLine();
    }
    if ((s = query.getString ("PROVINCIA")) != null) {
      addressBlock.addLine (s);
    }
    if ((s = query.getString ("PAIS")) != null) {
      addressBlock.addLine (s);
    }
    // Uses the same area as the address block, aligned bottom right, so the client code appears in
    // the corner of the address box.
    footerBlock = new TextBlock (addressBlock.getArea());
    footerBlock.setAlignment (HAlign.RIGHT, VerticalAlignment.BOTTOM);
    footerBlock.addLine ("Cód: " + query.get ("CLIENTE") + " ");
  }
  
  
  private void buildHeader() {
    headerTemplate = new ColumnTable (document.layout.tableBuilder);
    headerTemplate.underlineGroup (document.layout.headerFields);
    headerTemplate.setColumnValue ("FECHA", letterDate);
    headerTemplate.setColumnValue ("TOTAL", query.get ("IMPORTE"));
    headerTemplate.setColumnValue ("T.MONEDA", query.get ("MONEDA"));
  }
  
  
  private void writeTextLines (ColumnTable builder) {
    Iterator iter = document.layout.textLines.iterator();
    while (iter.hasNext()) {
      builder.setColumnValue ("TEXTO", iter.next());
    }
    builder.updateHeights();
    builder.updateHeights();
  }
  
  
  @SneakyThrows
  private void writeRows (ColumnTable builder) {
    builder.underlineGroup (document.layout.rowFields);
    // A minimum X of zero means the table has no room left for document rows. @SneakyThrows
    // rethrows the checked SQLException without declaring it.
    if (builder.getMinX() == 0) {
      throw new SQLException ("No queda espacio para los cobros.");
    }
    // Stops when space runs out, the query ends, or the next client row appears; documents left
    // over continue on the following page, where pageAt increments pageNumber.
    while ((builder.getMinX() > 0) && query.hasNext() && 
        (query.get ("CLIENTE") == null)) {
      builder.setColumnValue ("FECHAVEN", query.get ("FECHAVEN"));
      builder.setColumnValue ("DOCUMENTO", query.get ("DOCUMENTO"));
      builder.setColumnValue ("FECHADOC", query.get ("FECHADOC"));
      builder.setColumnValue ("IMPORTE", query.get ("IMPORTE"));
      builder.setColumnValue ("MONEDA", query.get ("MONEDA"));
      builder.setColumnValue ("SITUACION", query.get ("SITUACION"));
      builder.underlineAllColumns();
      query.next();
    }
  }

  
  /**
   * Recording the page number makes LetterPageSource return null for it, so the back side gets no
   * letterhead.
   */
  private PageFrame duplexPageFor (int n) {
    document.skippedRows.add (Integer.valueOf (n));
    return document.layout.duplexPage;
  }
  
  
  @Override
  public PageFrame pageAt (int pageNo) {
    // Returning null ends the document.
    if (!query.hasNext()) {
      return null; 
    }
    // A null CLIENTE means the current client's documents did not fit, so this is a continuation
    // page of the same letter.
    if (query.get ("CLIENTE") == null) {
      pageNumber++;
    }
    else {
      // in duplex a new letter starts on an odd page; an even page becomes the back side
      if ((document.layout.duplexPage != null) && ((pageNo % 2) == 0)) {
        return duplexPageFor (pageNo);
      }
      startRecord();
    }
    
    PageFrame pg = document.layout.newPage();
    pg.addChild (addressBlock); pg.addChild (footerBlock);

    ColumnTable builder = new ColumnTable (headerTemplate);
    pg.addChild (builder);
    
    builder.setColumnValue ("PAGINA", Integer.valueOf (pageNumber));
    builder.underlineAllColumns();
    builder.updateHeights();
    
    // The body text goes only on the first page of each letter.
    if (pageNumber == 1) {
      writeTextLines (builder);
    }
    writeRows (builder);
    
    return pg;
  }
  
}
