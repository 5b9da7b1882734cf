package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import lib.util.XDate;

/**
 * Places the TALONARIO rows of the chosen type, bank, series and number range on the sheets, one
 * PagePart per cheque. The fields are drawn at the format's X/Y/W positions within the part.
 */
class ChequePageSource extends PageSource {
  private static final BigDecimal CIEN = BigDecimal.valueOf (100);

  private final SQLQuery query;
  private final Dimension partSize;
  final ChequePage job;


  ChequePageSource (ChequePage job, Rectangle bounds, Connection con, Row args) {
    super (bounds);
    this.job = job;
    int rows = job.rowsPerPage;
    partSize = new Dimension (bounds.width,
        (bounds.height - (rows - 1) * job.rowSeparation) / rows);

    StringBuilder sql = new StringBuilder();
    sql.append ("SELECT NUMERO,NOMBREF,IMPORTE,FECHA,FECHAVEN,C.NOMBREF FROM TALONARIO,CONTACTOS C ");
    sql.append ("WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    sql.append ("ORDER BY TIPO,BANCO,SERIE,NUMERO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO>?");
    if (!args.isNullByName ("NUMFIN")) {
      sql.append (",NUMERO<?");
    }
    query = new SQLQuery (con, sql.toString());
    int n = 1;
    query.set (n++, args.getValueByName ("TIPO"));
    query.set (n++, args.getValueByName ("BANCO"));
    query.set (n++, args.getValueByName ("SERIE"));
    query.set (n++, args.getValueByName ("NUMINI"));
    if (!args.isNullByName ("NUMFIN")) {
      query.set (n++, args.getValueByName ("NUMFIN"));
    }
    query.run();
  }


  /**
   * The first sheet uses only its last firstPageRows slots (the ones still blank); the others use
   * every slot. Null once the rows run out.
   */
  @Override
  public PageFrame pageAt (int pageIndex) {
    if (!query.hasNext()) {
      return null;
    }
    PageFrame frame = createElement();
    int first = pageIndex == 1 ? job.rowsPerPage - job.firstPageRows : 0;
    for (int slot = first; slot < job.rowsPerPage && query.hasNext(); slot++) {
      PagePart part = new PagePart (getBounds(), partSize, job.rowsPerPage, 1, 0,
          job.rowSeparation, slot);
      drawCheque (part);
      frame.addPart (part);
      query.next();
    }
    return frame;
  }


  private void drawCheque (Group part) {
    BigDecimal amount = query.getBigDecimal ("IMPORTE");
    // The name written on the cheque comes first; the payee's contact name is the fallback.
    String payee = query.getString ("NOMBREF");
    drawField (part, HAlign.LEFT, "SUJETO", payee != null ? payee : query.getString ("C.NOMBREF"));
    if (amount != null) {
      drawField (part, HAlign.CENTER, "IMPORTE", padWithAsterisks (
          job.amountFormat.format (amount), width ("IMPORTEW")));
      drawField (part, HAlign.CENTER, "TEXTO", padWithAsterisks (amountWords (amount),
          width ("TEXTOW")));
    }
    drawDate (part, "FECHAE", true, query.getDate ("FECHA"));
    drawDate (part, "FECHAV", false, query.getDate ("FECHAVEN"));
  }


  private int width (String column) {
    return PrintLayout.toPoints (job.format.getIntByName (column));
  }


  private void drawField (Group group, HAlign alignment, String code, String text) {
    int x = PrintLayout.toPoints (job.format.getIntByName (code + "X"));
    int y = PrintLayout.toPoints (job.format.getIntByName (code + "Y"));
    int w = width (code + "W");
    int lh = FontStyles.body.getLineHeight();
    y -= FontStyles.body.getHalfLineHeight() + 1;
    // A width of 0 switches the field off.
    if (w != 0 && text != null) {
      TextLabel label = new TextLabel (x, y, w, lh, text, FontStyles.body);
      label.setHAlign (alignment);
      group.addChild (label);
    }
  }


  private void drawDate (Group group, String code, boolean city, XDate date) {
    int x  = PrintLayout.toPoints (job.format.getIntByName (code + "X"));
    int y  = PrintLayout.toPoints (job.format.getIntByName (code + "Y"));
    int w  = width (code + "W");
    int mw = width (code + "M");
    int aw = width (code + "A");
    int lh = FontStyles.body.getLineHeight();
    if (w == 0 || date == null) {
      return;
    }
    y -= FontStyles.body.getHalfLineHeight() + 1;
    // The town is written before the issue date only.
    String town = city && !job.format.isNullByName ("LOCALIDAD")
        ? job.format.getValueByName ("LOCALIDAD") + ",  " : "";
    // Without both month and year offsets the date goes in one label; otherwise day, month and
    // year are placed at x, x+M and x+A.
    if (mw == 0 || aw == 0) {
      group.addChild (new TextLabel (x, y, w, lh, town + job.dateFormat.format (date),
          FontStyles.body));
    } else {
      group.addChild (new TextLabel (x, y, mw - 20, lh, town + job.dayFormat.format (date),
          FontStyles.body));
      group.addChild (new TextLabel (x + mw, y, aw - mw - 20, lh, job.monthFormat.format (date),
          FontStyles.body));
      group.addChild (new TextLabel (x + aw, y, w - aw, lh, job.yearFormat.format (date),
          FontStyles.body));
    }
  }


  private static String amountWords (BigDecimal amount) {
    BigDecimal intPart = amount.setScale (0, RoundingMode.DOWN);
    BigDecimal decPart = amount.subtract (intPart).multiply (CIEN);
    StringBuilder builder = new StringBuilder (NumberToWords.toWords (intPart.intValue()));
    if (decPart.signum() != 0) {
      builder.append (" con ");
      builder.append (NumberToWords.toWords (decPart.intValue()));
      builder.append (" c\u00e9ntimos");
    }
    return builder.toString();
  }


  /**
   * Fills the gap on both sides with asterisks, as on the cheque letters.
   */
  private static String padWithAsterisks (String text, int width) {
    double measure = FontStyles.standard.measure (text);
    if (measure >= width) {
      return text;
    }
    int asterisks = (int) (10 * (width - measure) /
        FontStyles.standard.measure ("********************"));
    StringBuilder stars = new StringBuilder();
    for (int i = 0; i < asterisks; i++) {
      stars.append ('*');
    }
    return stars + " " + text + " " + stars;
  }

}
