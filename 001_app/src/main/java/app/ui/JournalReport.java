/*
 * Registers the journal listing: construction stores the accounting parameters and opens
 * JournalOptionsDialog. The row that dialog binds later reaches createPage, which builds a
 * JournalRowsGenerator, and createTextPage, which uses title, date, start page and margin.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

public class JournalReport extends ReportBase {
  AccountingParams owner;

  public JournalReport(Application parent, AccountingParams owner) {
    super(parent, "Listado de Diario");
    this.owner = owner;
    new JournalOptionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageFormat, Connection con, Row d) {
    return new JournalRowsGenerator(this, pageFormat, con, d);
  }

  @Override
  public PageSource createTextPage(Rectangle pageFormat, Connection con, Row d) {
    return new ReportPage(this, pageFormat, d.getStringByName("TITULO"),
                          d.getDate("FECHAINF"), d.getIntByName("PAGINI"),
                          d.getIntByName("MARGENIZQ"));
  }

}
