/*
 * Paints the printed imputation totals report page by page from the rows of the query held by
 * ImputationTotalsData. A row with a null DEBE is an account header, and the rows after it are
 * that account's detail lines. pageAt reads these rows in order through the shared query and keeps
 * the current title and the account and grand debit/credit sums between calls. Each call therefore
 * continues where the last one stopped, so pages have to be requested one after another from page
 * 1.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

class AccountSumsPage extends PageSource
{
  private ColumnTable table;

  private XDate startDate, endDate;
  private String currentTitle;
  /**
   * The account pair restarts at zero on each header row, and the grand pair covers every detail
   * line. accountDebit is set to null once the data ends, and grandDebit once the grand total is
   * printed; later calls test these nulls to skip blocks already painted.
   */
  private BigDecimal accountDebit = AppConstants.CERO,
    grandDebit = AppConstants.CERO,
    accountCredit = AppConstants.CERO,
    grandCredit = AppConstants.CERO;

  final ImputationTotalsData owner;
  AccountSumsPage(ImputationTotalsData owner, Rectangle rectangle, Row args)
  {
    super(rectangle);
    this.owner = owner;
    startDate = args.getDate("FECHAINI");
    endDate = args.getDate("FECHAFIN");
    buildColumns();
    accountDebit = accountCredit = AppConstants.CERO;
    SQLQuery query = owner.getDataQuery();
    query.set(1, new XArray());
    // The query is started here, before any pageAt call, since pageAt only reads and advances it.
    query.run();
  }


  /** Make the actual columns and the header components.
  */
  private void buildColumns()
  {
    DecimalFormatter formatter = new DecimalFormatter(12, 2);
    table = new ColumnTable(getSize(), FontStyles.VAR_9);
    table.addColumn("CODIGO", "Cuenta", new TextFormatter(owner.owner.config.getMovementLevel()));
    table.addSpacerAtEnd();
    table.addSpacerAtEnd();
    table.addColumn("NOMBRE", "Título");
    table.addSpacerAtEnd();
    table.addColumn("DEBE", "Debe", formatter);
    table.addColumn("HABER", "Haber", formatter);
    table.addColumn("SALDO", "Saldo", formatter);
    ArrayList columns = table.getColumnOrder();
    table.fitWidth();

    table.addColumn("TEXTO", FontStyles.FIX_9);
    table.fitWidth();
    Rectangle position = table.getColumnBounds("NOMBRE");
    // TITULO and TOTAL take NOMBRE's x and width, so account titles and total labels print in the
    // name column, with totals right-aligned next to the amounts.
    table.addColumn("TITULO", FontStyles.BOLD_VAR_9, position.x, position.width);
    position = table.getColumnBounds("NOMBRE");
    table.addColumn("TOTAL", FontStyles.VAR_9_SCALED_86, position.x, position.width, HAlign.RIGHT);

    // startDate may be null, and then the header shows only the end date.
    if(startDate != null)
      table.setColumnText("TEXTO", "Desde  " + startDate.getDMY() + "  ");
    table.setColumnValue("TEXTO", "Hasta  " + endDate.getDMY());
    table.updateHeights();
    table.updateHeights();
    table.underlineGroup(columns);
  }


  /** Paints the specified page.
  *
  *   @return Null if a page requested that doesn't exist.
  */
  @Override
  public PageFrame pageAt(int page)
  {
    PageFrame ret = createElement();
    boolean painted = false;
      SQLQuery query = owner.getDataQuery();
      ColumnTable render = new ColumnTable(table);
      ret.addChild(render);
      // On a later page whose next row is still a detail line, the account continues, so its sums
      // so far are repeated first.
      if(page > 1 && query.hasNext() && query.get("DEBE") != null)
      {
        render.setColumnValue("TOTAL", "Suma Anterior  '" + currentTitle + "':");
        render.setColumnValue("DEBE", accountDebit);
        render.setColumnValue("HABER", accountCredit);
        render.setColumnValue("SALDO", accountDebit.subtract(accountCredit));
        render.layoutAndUnderline("DEBE", "SALDO");
        render.updateHeights();
      }

      // The title becomes 'code : name', or just the name when the code is empty. The sums restart
      // and the cursor moves to the first detail line.
      if(query.hasNext() && query.get("DEBE") == null)
      {
        String account = query.getString("CODIGO");
        currentTitle = query.getString("NOMBRE");
        accountDebit = accountCredit = AppConstants.CERO;
        if(account != null && account.length() > 0)
          currentTitle = account + " : " + currentTitle;
        query.next();
        render.setColumnValue("TITULO", currentTitle);
        render.updateHeights();
        render.updateHeights();
      }

      // A header row also stops this loop, so a page never holds lines of two accounts. For
      // example, DEBE 150.00 and HABER 40.00 give SALDO 110.00, and both amounts are added to both
      // sum pairs.
      while(render.getMinX() > 2 && query.hasNext() && query.get("DEBE") != null)
      {
        painted = true;
        BigDecimal debit = (BigDecimal) query.get("DEBE");
        BigDecimal credit = (BigDecimal) query.get("HABER");
        accountDebit = accountDebit.add(debit);
        accountCredit = accountCredit.add(credit);
        grandDebit = grandDebit.add(debit);
        grandCredit = grandCredit.add(credit);

        render.setColumnValue("CODIGO", query.get("CODIGO"));
        render.setColumnValue("NOMBRE", query.get("NOMBRE"));
        render.setColumnValue("DEBE", debit);
        render.setColumnValue("HABER", credit);
        render.setColumnValue("SALDO", debit.subtract(credit));
        render.layoutAndUnderline("CODIGO", "SALDO");
        query.next();
      }

      render.updateHeights();
      // Post-page cleanups...
      if(accountDebit != null && currentTitle != null)
      {
        if(query.hasNext() && query.get("DEBE") != null)
          render.setColumnValue("TOTAL", "Suma y Sigue  '" + currentTitle + "':");
        else render.setColumnValue("TOTAL", "Total  '" + currentTitle + "':");
        render.setColumnValue("DEBE", accountDebit);
        render.setColumnValue("HABER", accountCredit);
        render.setColumnValue("SALDO", accountDebit.subtract(accountCredit));
        render.layoutAndUnderline("DEBE", "SALDO");
      }

      // The grand total needs getMinX above 2; otherwise the next call paints it alone. Nulling
      // grandDebit makes the call after that return null, which ends the report.
      if(!query.hasNext() && currentTitle != null)
      {
        accountDebit = null;
        if(grandDebit != null && render.getMinX() > 2)
        {
          render.updateHeights();
          render.setColumnValue("TOTAL", "Total General:");
          render.setColumnValue("DEBE", grandDebit);
          render.setColumnValue("HABER", grandCredit);
          render.setColumnValue("SALDO", grandDebit.subtract(grandCredit));
          render.layoutAndUnderline("DEBE", "SALDO");
          grandDebit = null;
          painted = true;
        }
      }
    return painted ? ret : null;
  }
}
