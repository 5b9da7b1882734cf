/*
 * Registers the monthly journal listing and precomputes fifteen period labels for page headings
 * and totals. Indexes 0 to 12 come from the accounting parameters, and 13 and 14 are fixed
 * regularization and closing labels.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;

/* ---------------------- class MonthlyJournalReport ---------------------- */

public class MonthlyJournalReport extends ReportBase{

  AccountingParams owner;
  /**
   * The generator indexes this array directly with PERIODO values, which must therefore lie
   * between 0 and 14.
   */
  String[] periodNames = new String[15];

  public MonthlyJournalReport(Application parent, AccountingParams owner){

    super(parent, "Listado de Diario Mensual");
    this.owner = owner;
    for (int col = 0; col <= 12; col++)
      periodNames[col] = this.owner.getPeriodName(col);
    periodNames[13] = "Regularización";
    periodNames[14] = "Cierre";
    new MonthlyJournalOptionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageFormat, Connection con, Row d){
    return new MonthlyJournalRowsGenerator(this, pageFormat, con, d);
  }

  @Override
  public PageSource createTextPage(Rectangle pageFormat, Connection con, Row d){
    return new ReportPage(this, pageFormat, d.getStringByName("TITULO"),
                          d.getDate("FECHAINF"), d.getIntByName("PAGINI"),
                          d.getIntByName("MARGENIZQ"));
  }

}
