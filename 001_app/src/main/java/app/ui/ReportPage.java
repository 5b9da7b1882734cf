/*
 * Draws the standard frame of a report page: an optional application subtitle, a centered
 * emphasized title, and a right-aligned footer with date, time and page number above a rule.
 * Building a page also computes the top and height of the content area, which copyBounds returns,
 * so that area is known only after a page has been built.
 */
package app.ui;

import java.awt.Rectangle;

import lib.util.XDate;
import lib.util.XTime;

public class ReportPage extends PageSource {

  private String dateLine, title;
  private int
    firstPage, leftIndent, yTop,
    contentHeight;
  private boolean showTotal;
  private FontStyles format = FontStyles.VAR_14;

  final ReportBase report;

  /**
   * The other constructors all chain to this one.
   */
  private ReportPage(
    ReportBase report, Rectangle pageBounds, 
    String title, XDate date, XTime hour, 
    int firstPage, int leftMargin
  ) {
    super(pageBounds);
    this.report   = report;
    this.title    = title;
    String hourStr
                  = hour == null ? "" : " - " + hour.getHM();
    // The time is shown only together with a date; a null date leaves the date line empty.
    this.dateLine = date == null ? "" : date.getDMY() + hourStr;
    this.firstPage = firstPage;
    // The left margin is scaled by 720/254: a margin of 127 gives an indent of 360.
    this.leftIndent = leftMargin * 720 / 254;
    contentHeight = 0;
    yTop = 0;
  }

  public ReportPage(
    ReportBase report, Rectangle pageBounds, 
    String title, XDate date, int first, int leftMargin
  ) {
    this(report, pageBounds, title, date, null, first, leftMargin);
  }

  public ReportPage(
    ReportBase report, Rectangle pageBounds, String title
  ) {
    this(report, pageBounds, title, new XDate(), new XTime(), 1, 0);
    // Only this constructor chain turns on the page total in the footer.
    showTotal = true;
  }

  public ReportPage(ReportBase report, Rectangle pageBounds) {
    this(report, pageBounds, report.getTitle());
  }

  @Override
  public Rectangle copyBounds() {
    // La altura del contenido se calcula al construir una página.
    if (contentHeight == 0) pageAt(1);
    // Content starts at yTop and sits right of the indent, between the title and the footer.
    Rectangle bounds = getBounds();
    return new Rectangle(
      bounds.x + leftIndent, yTop, bounds.width - leftIndent, contentHeight
    );
  }

  @Override
  public PageFrame pageAt(int jobPageNo) {
    // Page numbers continue from firstPage: firstPage 5 and job page 1 give "Pág 5".
    int pageNo = jobPageNo + (firstPage - 1);

    Rectangle bounds = new Rectangle(getBounds());
    bounds.x += leftIndent;
    bounds.width -= leftIndent;

    PageFrame page = new PageFrame(bounds);

    String subtitle = report.getOwner().getSubtitle();
    if (subtitle != null) {
      TextBlock subtitleBlock =
        new TextBlock(page.getContext(), FontStyles.VAR_13);
      subtitleBlock.setValue(subtitle);
      subtitleBlock.pack();
      page.addChild(subtitleBlock);
    }

    TextBlock
      titleBlock = new TextBlock(page.getContext(), format, HAlign.CENTER);
    page.addChild(titleBlock);
    titleBlock.emphasize();
    titleBlock.setValue(title);
    titleBlock.pack();

    Rectangle bb = titleBlock.getBounds();
    // Content starts 16% below the title's bottom edge: a bottom of 50 gives 58.
    int afterTitle = (bb.y + bb.height) * 116 / 100;

    TextBlock footBlock = new TextBlock(page.getContext(), FontStyles.VAR_9, HAlign.RIGHT);
    page.addChild(footBlock);
    String pageUpdate = dateLine + "    Pág " + pageNo;
    if (showTotal) {
      // The value getIndex returns is added as " / total" only when it is positive.
      int total = getIndex();
      if (total > 0) pageUpdate += " / " + total;
    }
    footBlock.setValue(pageUpdate);
    footBlock.pack();
    page.alignToBottom(footBlock);
    // 20% of the footer's height is kept clear above it: a footer of 20 reserves 24.
    int expectedLimit = footBlock.getBounds().height * 12 / 10;

    int rule2Limit = footBlock.getBounds().y - 1;

    // yTop and the height are taken from the unindented bounds, and the rule spans their full
    // width.
    bounds = getBounds();
    yTop = bounds.y + afterTitle;
    contentHeight = bounds.height - afterTitle - expectedLimit - 1;

    page.addChild(new HorizontalRule(new Rectangle(0, rule2Limit, bounds.width, 1)));

    return page;
  }
}
