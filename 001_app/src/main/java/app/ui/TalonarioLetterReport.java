/*
 * Produces the printed pages of a batch of letters from the rows of INF_TALONARIO_CARTAS: a row
 * with a NUMERO starts a letter, and the rows after it with a null NUMERO are its payments. pageAt
 * is called once per page index and consumes the cursor as it goes. A letter row fills the header,
 * footer, field template and amount; payment rows then flow into the table until it has no room,
 * and leftover payments continue on following pages.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import lib.util.XDate;

class TalonarioLetterReport extends PageSource
{
  /*==============================================================
                               VARIABLES
    ==============================================================*/

  private SQLQuery loadRecord;
  private String serie;
  /**
   * Page number within the current letter: set to 1 when a letter row is loaded, and raised by one
   * for each page that only continues its payments.
   */
  private int pageNumber;
  private TextBlock header;
  private TextBlock footer;
  private ColumnTable fields;
  private String subjectName;
  /**
   * Captured from the letter row before the cursor moves on, because the drawing methods run after
   * it has advanced to the payment rows.
   */
  private BigDecimal amount;
  private XDate date;

  final TalonarioLetterPrint parent;


  /*==============================================================
                            CONSTRUCTOR
    ==============================================================*/

  TalonarioLetterReport (TalonarioLetterPrint parent, Rectangle rect,
      Connection conn,  Row request)
    throws SQLException
  {
    super (rect);
    this.parent = parent;
    this.serie = request.getStringByName ("SERIE");

    // Must run before any page is built: every layout method reads parent.format, so each report
    // replaces the format of the TalonarioLetterPrint it belongs to.
    parent.format = new TalonarioLetterFormat (parent, conn,
	(Integer) request.getValueByName("FORMATO"));

    int index = 1;
    loadRecord = new SQLQuery (conn,
	"CALL INF_TALONARIO_CARTAS (?,?,?,?,?)");
    loadRecord.set (index++, request.getValueByName("TIPO"));
    loadRecord.set (index++, request.getValueByName("BANCO"));
    loadRecord.set (index++, request.getValueByName("SERIE"));
    loadRecord.set (index++, request.getValueByName("NUMINI"));
    loadRecord.set (index++, request.getValueByName("NUMFIN"));

    loadRecord.run();
  }


  /*==============================================================
                      LOAD RECORD METHODS
    ==============================================================*/

  private void loadRecordData ()
  {
    // Called only on a letter row; it reads that row's values and then advances once, leaving the
    // cursor on the row after it, normally the letter's first payment.
    this.pageNumber = 1;

    buildHeader ();
    buildFields ();
    this.subjectName = loadRecord.getString("NOMBREF");
    this.amount = loadRecord.getBigDecimal("IMPORTE");
    this.date = loadRecord.getDate("FECHA");

    // Move past the letter record
    loadRecord.next();
  }


  private void buildHeader ()
  {
    header = parent.format.addressTemplate.createTextBlock();
    String text;

    if ((text = loadRecord.getString("NOMBREF")) != null)
      header.addLine((Object) text);
    if ((text = loadRecord.getString("NOMBREC")) != null)
      header.addLine((Object) text);
    if ((text = loadRecord.getString("DOMICILIO")) != null)
      header.addLine((Object) text);
    if ((text = loadRecord.getString("DOMICILIO2")) != null)
      header.addLine((Object) text);

    // Postal code and town share one line, separated by two spaces; that line is ended only when
    // at least one of the two is present.
    if (loadRecord.get ("CPOSTAL") != null ||
	loadRecord.get("POBLACION") != null)
    {
      if ((text = loadRecord.getString("CPOSTAL")) != null)
	header.append (text + "  ");
      if ((text = loadRecord.getString("POBLACION")) != null)
	header.append (text);
      header.newLine();
    }

    if ((text = loadRecord.getString("PROVINCIA")) != null)
      header.addLine((Object) text);
    if ((text = loadRecord.getString("PAIS")) != null)
      header.addLine((Object) text);

    footer = new TextBlock (header.getArea());
    footer.setAlignment (HAlign.RIGHT, VerticalAlignment.BOTTOM);
    footer.addLine((Object) ("C\u00f3d: " + loadRecord.get("CODIGO") + " "));
  }


  private void buildFields ()
  {
    fields = new ColumnTable (parent.format.fieldsTemplate);
    fields.underlineGroup (parent.format.headerColumns);

    fields.setColumnValue ("NUMERO", (Object)
	(serie + "-" + loadRecord.get("NUMERO")));
    fields.setColumnValue ("FECHA", loadRecord.get("FECHA"));
    fields.setColumnValue ("TOTAL", loadRecord.get("IMPORTE"));
  }


  private void writeTexts (ColumnTable fields)
  {
    for (String s: (LinkedList<String>) parent.format.texts)
      fields.setColumnValue ("TEXTO", (Object) s);

    fields.updateHeights ();
    fields.updateHeights ();
  }


  private void writePayments (ColumnTable fields)
  {
    try
    {
      fields.underlineGroup (parent.format.paymentColumns);

      // A table with no room left after the payment headings cannot list any payment, so the page
      // build fails here with an SQLException rather than returning a page without payments.
      if (fields.getMinX() == 0)
	throw new SQLException ("No queda espacio para los pagos.");

      // Stops at a row with a NUMERO, which starts the next letter, at the end of the rows, or
      // when the table runs out of space; remaining payments go to the next page through pageAt's
      // continuation path.
      while (fields.getMinX() > 0 && loadRecord.hasNext() &&
	  loadRecord.get("NUMERO") == null)
      {
	fields.setColumnValue ("DOCUMENTO", loadRecord.get
	    ("DOCUMENTO"));
	fields.setColumnValue ("FECHADOC", loadRecord.get
	    ("FECHADOC"));
	fields.setColumnValue ("FECHAVEN", loadRecord.get
	    ("FECHAVEN"));
	fields.setColumnValue ("IMPORTE", loadRecord.get
	    ("IMPORTE"));

	fields.underlineAllColumns();

	loadRecord.next();
      }
    }
    catch (Throwable t)
    {
      // The generic helper lets checked exceptions, such as the SQLException above, leave pageAt,
      // which declares none.
      throw rethrowUnchecked (t);
    }
  }


  /**
   * Used when the format has a back frame and a letter row comes up on an even page index: the
   * cursor is not moved, so the next call, with an odd index, loads that letter.
   */
  private PageFrame addPageIndex (int index)
  {
    // Record the page index and return the format's back frame
    parent.pageIndexes.add (index);
    return parent.format.backFrame;
  }


  /*==============================================================
                         BODY METHODS
    ==============================================================*/

  private void drawField (Group group, HAlign alignment, String code,
      String text)
  {
    // Each field's position and width come from parameters named after its code, so IMPORTE reads
    // IMPORTEX, IMPORTEY and IMPORTEW, each converted to points.
    int x  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"X"));
    int y  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"Y"));
    int w  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"W"));
    int lh = FontStyles.body.getLineHeight();

    y -= FontStyles.body.getHalfLineHeight() + 1;

    if (w != 0 && text != null)
    {
      TextLabel label = new TextLabel (x, y, w, lh, text, FontStyles.body);
      label.setHAlign (alignment);
      group.addChild (label);
    }
  }


  private String amountText()
  {
    String s = parent.format.amountFormat.format (amount);
    int width = PrintLayout.toPoints
      (parent.format.params.getIntByName("IMPORTEW"));
    return padWithAsterisks (s, width);
  }


  private String amountWords ()
  {
    // Truncates toward zero; the remainder, multiplied by AppConstants.CIEN and cut to an int,
    // gives the céntimos, and a whole amount has a zero remainder and so prints no " con ...
    // céntimos" part.
    BigDecimal intPart = amount.setScale (0,
	RoundingMode.DOWN);
    BigDecimal decPart = amount.subtract(intPart) .multiply
      (AppConstants.CIEN);
    StringBuilder builder = new StringBuilder();

    builder.append (NumberToWords.toWords(intPart.intValue()));

    if (decPart.signum() != 0)
    {
      builder.append (" con ");
      builder.append (NumberToWords.toWords(decPart.intValue()));
      builder.append (" c\u00e9ntimos");
    }

    int width = PrintLayout.toPoints
      (parent.format.params.getIntByName("TEXTOW"));
    return padWithAsterisks (builder.toString(), width);
  }

  /**
   * Centres the text between equal runs of asterisks that fill the free width, measured in the
   * standard font; text as wide as the width or wider is returned unchanged.
   */
  private String padWithAsterisks (String text, int width)
  {
    double measure;

    if ((measure = FontStyles.standard.measure (text)) < width)
    {
      // Twenty asterisks divided by ten is the width of two, so each side fills about half the
      // free space: width 200, text 100 and asterisks measuring 80 give 10*100/80 = 12.5, cut to
      // 12 per side.
      int asterisks = (int) (10 * (width - measure) /
	  FontStyles.standard.measure ("********************"));
      StringBuilder builder = new StringBuilder();

      for (int i=0; i<asterisks; i++)
	builder.append ('*');

      builder.append (' ');
      builder.append (text);
      builder.append (' ');

      for (int i=0; i<asterisks; i++)
	builder.append ('*');

      text = builder.toString();
    }

    return text;
  }


  /**
   * Dates use X, Y and W as drawField does, plus M and A; when both are nonzero, the day, month
   * and year go in separate labels at X, X+M and X+A.
   */
  private void drawDates (Group group, String code,
      boolean city, XDate date)
  {
    int x  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"X"));
    int y  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"Y"));
    int w  = PrintLayout.toPoints (parent.format.params.getIntByName (code+"W"));
    int mw = PrintLayout.toPoints (parent.format.params.getIntByName (code+"M"));
    int aw = PrintLayout.toPoints (parent.format.params.getIntByName (code+"A"));
    int lh = FontStyles.body.getLineHeight();
    String text;

    if (w == 0)  return;
    y -= FontStyles.body.getHalfLineHeight() + 1;

    if (mw == 0 || aw == 0)
    {
      text = parent.format.dateFormat.format (date);

      if (city && !parent.format.params.isNullByName("LOCALIDAD"))
	text = parent.format.params.getValueByName("LOCALIDAD") + ",  " + text;

      group.addChild (new TextLabel (x, y, w, lh, text, FontStyles.body));
    }
    else
    {
      String d = parent.format.dayFormat.format (date);
      String m = parent.format.monthFormat.format (date);
      String a = parent.format.yearFormat.format (date);

      if (city && !parent.format.params.isNullByName("LOCALIDAD"))
	d = parent.format.params.getValueByName("LOCALIDAD") + ",  " + d;

      // Each of the first two labels stops 20 points short of the next: for X=100, M=60, A=150 and
      // W=200, the labels start at 100, 160 and 250 with widths 40, 70 and 50.
      group.addChild (new TextLabel (x, y, mw-20, lh, d, FontStyles.body));
      group.addChild (new TextLabel (x+mw, y, aw-mw-20, lh, m, FontStyles.body));
      group.addChild (new TextLabel (x+aw, y, w-aw, lh, a, FontStyles.body));
    }
  }


  private void fillDocument (PageFrame frame)
  {
    Group group = new Group (parent.format.documentArea);
    frame.addChild (group);

    drawField (group, HAlign.LEFT, "SUJETO", subjectName);
    drawField (group, HAlign.CENTER, "IMPORTE", amountText());
    drawField (group, HAlign.CENTER, "TEXTO", amountWords());
    drawDates (group, "FECHAE", true, date);
    // Read from the current row, which loadRecordData has already moved past the letter row, so
    // this is the first payment row's due date when the letter has one.
    drawDates (group, "FECHAV", false,
	loadRecord.getDate("FECHAVEN"));
  }


  /*==============================================================
                        IMPLEMENTATION
    ==============================================================*/

  @Override
  public PageFrame pageAt (int pageIndex)
  {
    // See if there are more records to load.  Return null if not.
    if (!loadRecord.hasNext())
      return null;

    // Treat the record depending on the record type.
    if (loadRecord.get("NUMERO") == null)
    {
      // Payment record continuing the current letter.
      pageNumber++;
    }
    else
    {
      // Even pages get the back frame when the format has one
      if (parent.format.backFrame != null && pageIndex % 2 == 0)
	return addPageIndex (pageIndex);

      // Load the record's data.
      loadRecordData ();
    }

    // Set the frame to be filled
    PageFrame frame = parent.format.newFrame();

    // Write the header and the footer.
    frame.addChild (header);
    frame.addChild (footer);

    // Flow the fields
    ColumnTable fields = new ColumnTable (this.fields);
    frame.addChild (fields);

    // Write down the page number.
    fields.setColumnValue ("PAGINA", pageNumber);
    fields.underlineAllColumns ();
    fields.updateHeights ();

    if (pageNumber == 1)
    {
      writeTexts (fields);
      if (parent.format.documentArea != null)
	fillDocument (frame);
    }

    // Write payment lines
    writePayments (fields);

    // Return the page
    return frame;
  }


  /*==============================================================
                          INTERNAL UTILITIES
    ==============================================================*/

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked
    (Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }

}
