package app.ui;

import java.awt.Rectangle;

/**
 * A {@link PageBase} that renders a text header at the top of its bounds.
 *
 * <p>The header shows a title (normally the company name) in
 * {@link FontStyles#VAR_14} style and a page counter
 * ({@code "Hoja:  N / M"}) in {@link FontStyles#VAR_11} right-aligned.
 *
 * <p>The body region below the header is computed in {@link #pageAt(int)},
 * which sets {@link #bodyHeight} and {@link #headerBottom}.
 *
 * @see PageBase
 */
public class HeaderSection extends PageSource {

  /**
   * Text shown in the header (normally the company name).
   */
  private String title;

  /**
   * Y-coordinate just below the header text block, set during
   * {@link #pageAt(int)}.
   */
  private int headerBottom;

  /**
   * Height available for the body, computed during {@link #pageAt(int)}.
   */
  private int bodyHeight;

  /**
   * Creates a header section using the company name from {@code parcont}.
   *
   * @param bounds the full bounding rectangle
   * @param parcont the accounting parameters supplying the company name
   * @see AccountingParams#getCompanyName()
   */
  public HeaderSection(Rectangle bounds, AccountingParams parcont) {
    this(bounds, parcont.getCompanyName());
  }

  /**
   * Creates a header section with an explicit title string.
   *
   * @param bounds the full bounding rectangle
   * @param title the text to display as the header
   */
  public HeaderSection(Rectangle bounds, String title) {
    super(bounds);
    this.title = title;
  }

  /**
   * Returns the rectangle available for the body.
   *
   * <p>If {@link #bodyHeight} is still zero, calls {@code pageAt(1)} first
   * to initialise {@link #headerBottom} and {@link #bodyHeight}.
   *
   * @return the bounds for the body, starting just below the header text
   * @see #pageAt(int)
   */
  @Override
  public Rectangle copyBounds() {
    // bodyHeight is 0 until pageAt has run, so the layout is computed here with page 1. The page
    // number only changes the counter text, not the heights.
    if (bodyHeight == 0)
      pageAt(1);
    Rectangle aux = getBounds();
    return new Rectangle(aux.x, headerBottom, aux.width, bodyHeight);
  }

  /**
   * Renders the header text block and page counter as a {@link PageContent}.
   *
   * <p>Also sets {@link #bodyHeight} and {@link #headerBottom} so that
   * {@link #copyBounds()} returns a valid rectangle.
   *
   * @param p page number shown in the page counter
   * @return a {@link PageContent} with the header text blocks
   */
  @Override
  public PageFrame pageAt(int p) {
    Rectangle pb = new Rectangle(getBounds());
    PageFrame pc = new PageFrame(pb);
    TextBlock tb;
    tb = new TextBlock(pc.getContext(), FontStyles.VAR_14);
    pc.addChild(tb);
    tb.setValue((Object) title);
    tb.pack();
    // The title height is padded by a tenth using integer division. For example, a 20-pixel title
    // gives h = 22, and a 25-pixel title gives 27.
    int h = tb.getSize().height * 11/10;
    headerBottom = pb.y+h;
    // Example: bounds 500 high with h = 22 give a body 477 high, starting 22 below the top.
    bodyHeight = pb.height-h-1;
    String s;
    s = "Hoja:  "+p;
    // The total is appended only when getIndex() is positive; otherwise the counter reads just
    // "Hoja:  N".
    if (getIndex() > 0)
      s += " / "+getIndex();
    tb = new TextBlock(pc.getContext(), FontStyles.VAR_11, HAlign.RIGHT);
    pc.addChild(tb);
    tb.setValue((Object) s);
    tb.pack();
    return pc;
  }
}
