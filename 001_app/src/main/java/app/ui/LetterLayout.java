/*
 * Loads a letter format by code from FORCOBROSCARTA, joined with its logo and letterhead, and
 * builds the parts each page reuses. These are the page size and margins, the framed letterhead
 * content, a column table with header and row field groups, the body text split into lines, and an
 * optional blank duplex page. LetterDetailBand creates it, and both page sources read its fields.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class LetterLayout {
  private Dimension pageSize;
  private Insets margins;
  LinkedList textLines;
  private boolean decimalComma;
  boolean colorOrigin;
  PageLayout pageStyle;
  Group content;
  ColumnTable tableBuilder;
  ArrayList headerFields, rowFields;
  PageFrame duplexPage;

  final LetterDocument document;


  LetterLayout (LetterDocument document, Connection con, Integer template) 
      throws SQLException {
    this.document = document;
    
    StringBuilder buf = new StringBuilder();
    buf.append ("SELECT FECHA,LOCALIDAD,TOTAL,PAGINA,TEXTO,DOCUMENTO,");
    buf.append ("FECHADOC,FECHAVEN,IMPORTE,SITUACION,LOGOTIPO,MEMBRETE,");
    buf.append ("LENGUAJE,FFECHA,FFECHAEF,COMADECIMAL,PIE1,PIE2,");
    buf.append ("PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,");
    buf.append ("DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR ");
    buf.append ("FROM FORCOBROSCARTA,LOGOTIPOS L,MEMBRETES M ");
    buf.append ("WHERE CODIGO=? AND ");
    buf.append ("LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO");
    PreparedStatement st = con.prepareStatement (buf.toString());
    try {
      st.setObject (1, template);
      ResultSet rset = st.executeQuery();
      rset.next();

      // readHeader must run first: it sets pageSize and margins through createFrame, and
      // readDuplex's newPage depends on them.
      readHeader (rset);
      readDuplex (rset);
    } finally {
      // Closing the statement in finally runs on both success and failure, and under JDBC it also
      // closes the result set.
      st.close();
    }
  }
  
  
  private void readHeader (ResultSet rset) throws SQLException {
    // decimalComma must be set before buildTable configures the number formatter.
    decimalComma = rset.getBoolean ("COMADECIMAL");
    colorOrigin = rset.getBoolean ("COLORORG");

    initPageStyle();
    
    Letterhead letterhead = new Letterhead();
    Section header = new Section (false);
    header.add (createLogoHeader (rset), -1);
    header.newRow();
    header.add (pageStyle, -1);
    
    Section section = createFrame (rset);
    section.add (header, 110);
    section.newRow();
    section.add (letterhead, -1);
    addFooter (section, rset);
    section.layout();
    content = section.build();
    
    // The table is built inside the letterhead's content area, so its columns fit within it.
    buildTable (letterhead.getContentArea(), rset);
    // The format's TEXTO is broken into cells of the TEXTO column; LetterDetailBand writes these
    // lines on a letter's first page.
    textLines = tableBuilder.getCells ("TEXTO", rset.getString ("TEXTO"));
  }
  
  
  private Section createFrame (ResultSet rset) throws SQLException {
    // The page size comes from the document's page bounds, and the margins come from the format,
    // converted by PrintLayout.toPoints.
    pageSize = new Dimension (document.getPageBounds().width,
      document.getPageBounds().height);
    margins = new Insets (
      PrintLayout.toPoints (rset.getInt ("PAGMARSUP")),
      PrintLayout.toPoints (rset.getInt ("PAGMARIZQ")),
      PrintLayout.toPoints (rset.getInt ("PAGMARINF")),
      PrintLayout.toPoints (rset.getInt ("PAGMARDER")));
    // The frame starts at the origin and is shrunk by the margins; for example, width 595 with 30
    // left and 30 right gives 535.
    Rectangle bounds = new Rectangle (pageSize);
    bounds.width -= (margins.left + margins.right);
    bounds.height -= (margins.top + margins.bottom);
    return new Section (bounds, true);
  }
  
    
  private Letterhead createLogoHeader (ResultSet rset) throws SQLException {
    ImageData logotype = null;
    // The logo is optional; a null image leaves logotype null.
    byte imgData[] = (byte[]) rset.getObject ("L.IMAGEN");
    if (imgData != null) {
      logotype = new ImageData (imgData);
    }
    String memberLn = rset.getString ("M.MEMBRETN");
    String memberRn = rset.getString ("M.MEMBRETR");
    return new LetterheadImpl (memberLn, memberRn, logotype, null);
  }


  private void initPageStyle() {
    pageStyle = new PageLayout();
    pageStyle.setInsets (2, 2, 2, 2);
    pageStyle.setPadding (4, 7, 4, 7);
    pageStyle.setSpacing (10, 10);
    pageStyle.setFill (PrintLayout.getGrayLevel94());
  }
  
  
  private void addFooter (Section section, ResultSet rset) throws SQLException {
    String footer1 = rset.getString ("PIE1");
    String footer2 = rset.getString ("PIE2");
    // Only one new row is opened for the footers, even when both are present.
    if ((footer1 != null) || (footer2 != null)) {
      section.newRow();
    }
    if (footer1 != null) {
      TextLabel footer = new TextLabel (footer1, FontStyles.VAR_9);
      section.addGap (1);
      section.add (footer, 19);
    }
    if (footer2 != null) {
      TextLabel footer = new TextLabel (footer2, FontStyles.VAR_9, 
        PrintLayout.getGrayLevel88());
      section.addGap (1);
      section.add (footer, 19);
    }    
  }


  private void buildTable (Rectangle bounds, ResultSet rset) throws SQLException {
    DecimalFormatter nf = new DecimalFormatter (12, 2, true);
    nf.setEuropeanFormat (decimalComma);
    IntegerFormatter pf = new IntegerFormatter (3);
    String town = rset.getString ("LOCALIDAD");
    String lang = rset.getString ("LENGUAJE");
    DateFormatter ff = new DateFormatter (rset.getString ("FFECHAEF"), lang);
    
    // Adds a comma after a town name that ends in a letter, so the date line reads "Madrid, "
    // followed by the date.
    if (Character.isLetter (town.charAt (town.length() - 1))) {
      town = town + ",";
    }
    String prefix = town + " ";
    PrefixDateFormat df = new PrefixDateFormat (this, 
      rset.getString ("FFECHA"), lang, prefix);
    
    tableBuilder = new ColumnTable (bounds, FontStyles.VAR_9);
    tableBuilder.addColumn ("FECHA", rset.getString ("FECHA"));
    tableBuilder.setColumnContent ("FECHA", df);
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();

    tableBuilder.addColumn ("TOTAL", rset.getString ("TOTAL"), nf);
    tableBuilder.addSpacer (4);
    tableBuilder.addColumn ("T.MONEDA", "", "WWW");

    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addColumn ("PAGINA", rset.getString ("PAGINA"), pf);
    
    // Snapshot of the column order after the header columns, which LetterDetailBand underlines as
    // the header group.
    headerFields = tableBuilder.getColumnOrder();
    tableBuilder.fitWidth();
    tableBuilder.addColumn ("FECHAVEN", rset.getString ("FECHAVEN"), ff);
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addColumn ("DOCUMENTO", rset.getString ("DOCUMENTO"));
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addColumn ("FECHADOC", rset.getString ("FECHADOC"), ff);
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addColumn ("IMPORTE", rset.getString ("IMPORTE"), nf);
    tableBuilder.addSpacer (4);
    tableBuilder.addColumn ("MONEDA", "", "WWW");
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addSpacerAtEnd();
    tableBuilder.addColumn ("SITUACION", "Situación");
    
    // Snapshot taken after the document columns, used by writeRows as the row group.
    rowFields = tableBuilder.getColumnOrder();
    tableBuilder.fitWidth();
    // The TEXTO column, in a fixed-width font, holds the body lines.
    tableBuilder.addColumn ("TEXTO", FontStyles.FIX_9);
    tableBuilder.fitWidth();
  }
  
  
  /**
   * duplexPage stays null unless DUPLEX is set, and LetterDetailBand tests it for null.
   */
  private void readDuplex (ResultSet rset) throws SQLException {
    if (rset.getBoolean ("DUPLEX")) {
      duplexPage = newPage();
    }
  }


  /**
   * Each call returns a new frame with the format's size and margins.
   */
  final PageFrame newPage() {
    return new PageFrame (pageSize, margins);
  }

}
