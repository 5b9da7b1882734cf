package app.ui;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Excel export of one report. The subclass writes its header row in the constructor; each
 * nextRow call reads the query and writes zero or more rows, and returns false at the end.
 * ReportThread closes the source when it is done.
 */
public abstract class RowSource
{
  private final PrintContext context;

  public RowSource(PrintContext context)
  {
    this.context = context;
  }

  public abstract boolean nextRow() throws IOException, SQLException;

  /**
   * Writes one cell of the current row: numbers and dates as typed cells, anything else as text.
   */
  public void addCell(Object value) throws IOException
  {
    context.write(value);
  }

  public void endRow() throws IOException
  {
    context.endRow();
  }

  public void addBlankRow() throws IOException
  {
    context.endRow();
  }

  public void close() throws IOException
  {
    context.close();
  }
}
