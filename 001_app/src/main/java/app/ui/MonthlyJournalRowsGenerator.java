/*
 * Paginates the monthly journal from INF_DIARIO_MENSUAL, called with the chosen level. Rows are
 * grouped by PERIODO, and each period starts on its own page. pageAt stops at the first row of
 * another period, prints the closing totals and switches currentPeriod, so the next call begins
 * the new period. The sums live in fields so consecutive calls carry the figures across pages.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/* --------------- class MonthlyJournalRowsGenerator ---------------------- */

class MonthlyJournalRowsGenerator extends PageSource {

  private SQLQuery query;
  private ColumnTable table;
  private ArrayList columnRows;
  private Row params;

  private int currentPeriod = 0;
  /**
   * Cumulative sums over every period read so far; never reset, and printed as Total hasta.
   */
  private BigDecimal periodDebit = AppConstants.CERO;
  private BigDecimal periodCredit = AppConstants.CERO;
  /**
   * Sums for the current period: carried across its pages as Suma Anterior and Suma y Sigue, and
   * reset when the period changes.
   */
  private BigDecimal runningDebit = AppConstants.CERO;
  private BigDecimal runningCredit = AppConstants.CERO;

  final MonthlyJournalReport owner;

  MonthlyJournalRowsGenerator (MonthlyJournalReport owner,
                               Rectangle pageFormat,
                               Connection con, Row d){
    super(pageFormat);
    this.owner = owner;
    this.params = d;

    buildColumns();

    query = new SQLQuery(con, "CALL INF_DIARIO_MENSUAL (?)");
    query.set(1, d.getValueByName("NIVEL"));
    query.run();
  }//MonthlyJournalRowsGenerator

  private void buildColumns() {

    DecimalFormatter fmtMoney = new DecimalFormatter(15, 2);

    table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);

    table.addSpacer(-1);
    table.addColumn("CUENTA", "Cuenta",
                    new TextFormatter(owner.owner.getMovementLevel()));
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn("NOMBRE", "Nombre", -5);
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn("DEBE", "Debe", fmtMoney);
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn("HABER", "Haber", fmtMoney);
    table.addSpacer(-1);
    columnRows = table.getColumnOrder();
    table.fitWidth();

    // TEXTO spans the whole row from CUENTA to HABER; TOTAL sits over NOMBRE, right-aligned.
    Rectangle left = table.getColumnBounds("CUENTA");
    Rectangle right = table.getColumnBounds("HABER");
    table.addColumn("TEXTO", FontStyles.FIX_9, left.x, right.x + right.width - left.x);
    left = table.getColumnBounds("NOMBRE");
    table.addColumn("TOTAL", FontStyles.FIX_9, left.x, left.width, HAlign.RIGHT);

  }//buildColumns

  @Override
  public PageFrame pageAt(int pageIndex){

    PageFrame element = createElement();
    ColumnTable t = new ColumnTable(table);
    element.addChild(t);
    // Stays false only when the query was already exhausted on entry, which makes this call return
    // null.
    boolean painted = false;
    int period = currentPeriod;

    t.setColumnValue("TEXTO", owner.periodNames[currentPeriod] +
      "  a fecha: " + params.getDate("FECHAINF").getDMY());
    t.updateHeights();
    t.updateHeights();
    t.underlineGroup(columnRows);

    // The signum test means a new period's first page shows no Suma Anterior; neither does a
    // continuation page whose period sums are still zero.
    if (runningDebit.signum() != 0 || runningCredit.signum() != 0) {
      t.setColumnValue("TOTAL", "Suma Anterior:");
      t.setColumnValue("DEBE", runningDebit);
      t.setColumnValue("HABER", runningCredit);
      t.updateHeights();
      t.updateHeights();
    }

    while (t.getMinX() > 4 && query.hasNext()) {

      period = ((Integer)query.get("PERIODO")).intValue();
      // The row of the new period is not consumed. painted is set so this page, which carries the
      // old period's closing totals, is still returned.
      if (currentPeriod != period) {
        painted = true;
        break;
      }

      owner.fillCells(query, columnRows, t);

      BigDecimal debit = (BigDecimal)query.get("DEBE");
      if (debit != null) {
        runningDebit = runningDebit.add(debit);
        periodDebit = periodDebit.add(debit);
      }

      BigDecimal credit = (BigDecimal)query.get("HABER");
      if (credit != null) {
        runningCredit = runningCredit.add(credit);
        periodCredit = periodCredit.add(credit);
      }

      painted = true;
      query.next();
    }

    t.updateHeights();

    // Example: period 3 ends with debits of 100 within the period and 900 overall. Total shows 100
    // and Total hasta shows 900. Running out of rows also takes the closing branch.
    if (currentPeriod == period && query.hasNext()) {
      t.setColumnValue("TOTAL", "Suma y Sigue:");
      t.setColumnValue("DEBE", runningDebit);
      t.setColumnValue("HABER", runningCredit);
      t.updateHeights();
    }else{
      t.setColumnValue("TOTAL", "Total " + owner.periodNames[currentPeriod] + ":");
      t.setColumnValue("DEBE", runningDebit);
      t.setColumnValue("HABER", runningCredit);
      t.updateHeights();
      t.setColumnValue("TOTAL", "Total hasta " +
         owner.periodNames[currentPeriod] + ":");
      t.setColumnValue("DEBE", periodDebit);
      t.setColumnValue("HABER", periodCredit);
      t.updateHeights();
    }

    // Switching after the totals keeps the old period's name in this page's labels.
    if (currentPeriod != period) {
      currentPeriod = period;
      runningDebit = runningCredit = AppConstants.CERO;
    }

    if (painted)
      return element; // página normal; si no: final del informe

    return null;
  }//pageAt

}//class MonthlyJournalRowsGenerator
