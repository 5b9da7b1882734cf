/*
 * Report that prints cheques and promissory notes. Its form collects the arguments, and each run
 * loads the matching format record, then builds a ChequePage whose page size and margins come from
 * that record.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

// Impresión de cheques
public class CheckPrintReport extends ReportBase
{
  AccountingParams settings;
  static final FontStyles pageStyle = FontStyles.BOLD_VAR_10;
  public CheckPrintReport(Application application, AccountingParams settings)
  {
    super(application, "Impresión de Cheques y Pagarés");
    this.settings = settings;
    clearMargins();
    new CheckPrintForm(this);
  }

  /*  Overriding execute(args) ignores the destination.
  */
  @Override
  public void execute(Row args)
  {
    // Only copies the arguments into the form's bindings and reopens the form; nothing is printed
    // here.
    RecordFrame frame = getFrame();
    frame.getBindings().copyFrom(args);
    frame.restoreFrame();
  }

  @Override
  public PageSource createTextPage(Rectangle marked, Connection connection, Row args)
  {
    // There is no text page; output comes from the runner built in createRunner.
    return null;
  }

  @Override
  public ReportThread createRunner(Row args) throws SQLException
  {
    // Read the right form.
    Row pageFormat = new Row();
    CheckFormatLoader loader = new CheckFormatLoader(this, this, args, pageFormat);
    // The format must be loaded first, because the page size and margins below are read from it.
    loader.execute();

    // Get the margins.
    Dimension pageSize = new Dimension(PrintLayout.toPoints(pageFormat.getIntByName("PAGANCHURA")),
        PrintLayout.toPoints(pageFormat.getIntByName("PAGALTURA")));
    // AWT Insets take top, left, bottom and right, matching PAGMARSUP, PAGMARIZQ, PAGMARINF and
    // PAGMARDER in that order; each value is converted with PrintLayout.toPoints.
    Insets insets = new Insets(
      PrintLayout.toPoints(pageFormat.getIntByName("PAGMARSUP")),
      PrintLayout.toPoints(pageFormat.getIntByName("PAGMARIZQ")),
      PrintLayout.toPoints(pageFormat.getIntByName("PAGMARINF")),
      PrintLayout.toPoints(pageFormat.getIntByName("PAGMARDER")));
    return new ChequePage(this, args, pageSize, insets, pageFormat);
  }
}
