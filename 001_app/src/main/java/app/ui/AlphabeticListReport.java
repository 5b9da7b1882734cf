/*
 * Holds the settings of an alphabetic code-and-name listing and builds its window and its pages.
 * The sign of codeType picks how codes are formatted and aligned, and createPage hands each run to
 * an AlphabeticListPage.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class AlphabeticListReport extends ReportBase {

  String tableName;
  Formatter codeFormat;
  int codeDigits, nameLength;
  FontStyles codeAlign, nameAlign;

  public AlphabeticListReport(
    Application owner,
    String title,
    String tableName,
    int codeType,
    int maxNameWidth,
    int nameLen
  ) {
    super(owner, title);
    this.tableName = tableName;
    nameLength = Math.abs(nameLen);
    codeDigits = Math.abs(codeType);
    // A positive codeType gives an integer formatter of that many digits; zero or negative gives a
    // text formatter of |codeType| characters.
    codeFormat =
      codeType > 0 ? (Formatter)new IntegerFormatter(codeDigits)
      : (Formatter)new TextFormatter(codeDigits);
    codeAlign = codeType > 0 ? FontStyles.VAR_9 : FontStyles.FIX_9;
    nameAlign = FontStyles.VAR_9;

    // The window's ReportFrame constructor registers it as this report's frame when none is set.
    new AlphabeticListWindow(this, Math.abs(maxNameWidth));
  }

  @Override
  public PageSource createPage(Rectangle bounds, Connection c, Row params) {
    return new AlphabeticListPage(this, bounds, c, params);
  }
}
