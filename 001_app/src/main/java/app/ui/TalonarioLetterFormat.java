package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Cheque-letter template read from one FORTALONCARTA row joined with its logo and letterhead rows.
 * Holds the page frame, the letterhead background, the column layout of the letter and, when the
 * format prints the cheque (TALONARIO), the area the cheque fields are placed in.
 */
class TalonarioLetterFormat {
  /** The FORTALONCARTA row; the cheque field coordinates are read from it by name. */
  Row params;
  PageLayout addressTemplate;
  ColumnTable fieldsTemplate;
  ArrayList headerColumns, paymentColumns;
  LinkedList texts;
  /** The cheque area at the foot of the page, or null when the format prints no cheque. */
  Rectangle documentArea;
  /** The empty back side used in duplex when a letter would start on an even page, or null. */
  PageFrame backFrame;
  /** The letterhead drawn behind every letter page. */
  Group content;
  boolean colorOrigin;
  DecimalFormatter amountFormat;
  DateFormatter dateFormat, dayFormat, monthFormat, yearFormat;

  private Dimension pageSize;
  private Insets margins;

  final TalonarioLetterPrint print;


  TalonarioLetterFormat (TalonarioLetterPrint print, Connection con, Integer formatCode)
      throws SQLException {
    this.print = print;

    StringBuilder buf = new StringBuilder();
    buf.append ("SELECT TITULO,FECHA,TOTAL,PAGINA,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,");
    buf.append ("FFECHA,FFECHAEF,TEXTO,TALONARIO,ALTURA,MARGEN,SUJETOX,SUJETOY,SUJETOW,");
    buf.append ("IMPORTEX,IMPORTEY,IMPORTEW,TEXTOX,TEXTOY,TEXTOW,FECHAEX,FECHAEY,FECHAEW,");
    buf.append ("FECHAEM,FECHAEA,FECHAVX,FECHAVY,FECHAVW,FECHAVM,FECHAVA,LOCALIDAD,LENGUAJE,");
    buf.append ("COMADECIMAL,PIE1,PIE2,PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,DUPLEX,");
    buf.append ("L.IMAGEN,M.MEMBRETN,M.MEMBRETR ");
    buf.append ("FROM FORTALONCARTA,LOGOTIPOS L,MEMBRETES M ");
    buf.append ("WHERE CODIGO=? AND ");
    buf.append ("LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO");
    PreparedStatement st = con.prepareStatement (buf.toString());
    try {
      st.setObject (1, formatCode);
      ResultSet rset = st.executeQuery();
      if (!rset.next()) {
        throw new SQLException ("No existe el formato de carta " + formatCode + ".");
      }
      readParams (rset);
      readHeader (rset);
      // A new letter starts on an odd page in duplex; the even page left over is this empty frame.
      if (rset.getBoolean ("DUPLEX")) {
        backFrame = newFrame();
      }
    } finally {
      st.close();
    }
  }


  private void readParams (ResultSet rset) throws SQLException {
    params = new Row();
    ResultSetMetaData meta = rset.getMetaData();
    int cols = meta.getColumnCount();
    for (int col = 1; col <= cols; col++) {
      params.addColumn (meta.getColumnName (col));
    }
    for (int col = 1; col <= cols; col++) {
      params.setValue (col, rset.getObject (col));
    }
  }


  private void readHeader (ResultSet rset) throws SQLException {
    colorOrigin = rset.getBoolean ("COLORORG");
    String lang = rset.getString ("LENGUAJE");

    amountFormat = new DecimalFormatter (12, 2, true);
    amountFormat.setEuropeanFormat (rset.getBoolean ("COMADECIMAL"));
    dateFormat = new DateFormatter (rset.getString ("FFECHA"), lang);
    dayFormat = new DateFormatter ("d", lang);
    monthFormat = new DateFormatter ("MMMM", lang);
    yearFormat = new DateFormatter ("yyyy", lang);

    addressTemplate = new PageLayout();
    addressTemplate.setInsets (2, 2, 2, 2);
    addressTemplate.setPadding (4, 7, 4, 7);
    addressTemplate.setSpacing (10, 10);
    addressTemplate.setFill (PrintLayout.getGrayLevel94());

    Rectangle bounds = usableArea (rset);
    // The cheque takes ALTURA millimetres at the foot of the page, MARGEN millimetres below the
    // letter.
    if (rset.getBoolean ("TALONARIO")) {
      int height = PrintLayout.toPoints (rset.getInt ("ALTURA"));
      int gap = PrintLayout.toPoints (rset.getInt ("MARGEN"));
      documentArea = new Rectangle (0, bounds.height - height, bounds.width, height);
      bounds.height -= height + gap;
    }

    ImageData logotype = null;
    byte imgData[] = (byte[]) rset.getObject ("L.IMAGEN");
    if (imgData != null) {
      logotype = new ImageData (imgData);
    }
    Section header = new Section (false);
    header.add (new LetterheadImpl (rset.getString ("M.MEMBRETN"), rset.getString ("M.MEMBRETR"),
        logotype, rset.getString ("TITULO")), -1);
    header.newRow();
    header.add (addressTemplate, -1);

    Letterhead letterhead = new Letterhead();
    Section section = new Section (bounds, true);
    section.add (header, 110);
    section.newRow();
    section.add (letterhead, -1);
    addFooter (section, rset);
    section.layout();
    content = section.build();

    buildTable (letterhead.getContentArea(), rset);
    texts = fieldsTemplate.getCells ("TEXTO", rset.getString ("TEXTO"));
  }


  private Rectangle usableArea (ResultSet rset) throws SQLException {
    pageSize = new Dimension (print.getPageBounds().width, print.getPageBounds().height);
    margins = new Insets (
      PrintLayout.toPoints (rset.getInt ("PAGMARSUP")),
      PrintLayout.toPoints (rset.getInt ("PAGMARIZQ")),
      PrintLayout.toPoints (rset.getInt ("PAGMARINF")),
      PrintLayout.toPoints (rset.getInt ("PAGMARDER")));
    Rectangle bounds = new Rectangle (pageSize);
    bounds.width -= (margins.left + margins.right);
    bounds.height -= (margins.top + margins.bottom);
    return bounds;
  }


  private void addFooter (Section section, ResultSet rset) throws SQLException {
    String footer1 = rset.getString ("PIE1");
    String footer2 = rset.getString ("PIE2");
    if ((footer1 != null) || (footer2 != null)) {
      section.newRow();
    }
    if (footer1 != null) {
      section.addGap (1);
      section.add (new TextLabel (footer1, FontStyles.VAR_9), 19);
    }
    if (footer2 != null) {
      section.addGap (1);
      section.add (new TextLabel (footer2, FontStyles.VAR_9, PrintLayout.getGrayLevel88()), 19);
    }
  }


  private void buildTable (Rectangle bounds, ResultSet rset) throws SQLException {
    DateFormatter ff = new DateFormatter (rset.getString ("FFECHAEF"), rset.getString ("LENGUAJE"));

    fieldsTemplate = new ColumnTable (bounds, FontStyles.VAR_9);
    fieldsTemplate.addColumn ("NUMERO", rset.getString ("TITULO"));
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("FECHA", rset.getString ("FECHA"), ff);
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("TOTAL", rset.getString ("TOTAL"), amountFormat);
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("PAGINA", rset.getString ("PAGINA"), new IntegerFormatter (3));
    headerColumns = fieldsTemplate.getColumnOrder();
    fieldsTemplate.fitWidth();

    fieldsTemplate.addColumn ("DOCUMENTO", rset.getString ("DOCUMENTO"));
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("FECHADOC", rset.getString ("FECHADOC"), ff);
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("FECHAVEN", rset.getString ("FECHAVEN"), ff);
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addSpacerAtEnd();
    fieldsTemplate.addColumn ("IMPORTE", rset.getString ("IMPORTE"), amountFormat);
    paymentColumns = fieldsTemplate.getColumnOrder();
    fieldsTemplate.fitWidth();
    // TEXTO is added last, after the widths of the header and payment columns are fitted.
    fieldsTemplate.addColumn ("TEXTO", FontStyles.FIX_9);
    fieldsTemplate.fitWidth();
  }


  final PageFrame newFrame() {
    return new PageFrame (pageSize, margins);
  }

}
