/*
 * Paginates an account ledger. The constructor builds a column template from the parameter row,
 * and each pageAt call fills a fresh copy of that template from one shared query cursor until the
 * available space runs out. A query row without FECHA starts an account with its previous sums,
 * and a dated row is a movement that adds to the debit, the credit and the running balance. The
 * current account, its sums, the grand totals and any note lines still waiting to print all carry
 * over between calls, so pages must be requested in order. pageAt returns null when it places
 * nothing.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class LedgerReport extends PageSource {

  /**
   * One cursor shared by every page. Rows advance only when they are printed, so a row that does
   * not fit is kept for the next page.
   */
  private SQLQuery query;
  private ColumnTable reportTable;
  /**
   * Lists the movement columns copied straight from each query row. SALDO and the counterpart
   * columns are removed after underlining because they are set separately.
   */
  private ArrayList columnNames;
  private Row parameters;
  private String currentAccount;
  /**
   * The current values belong to the account in progress, and the total values accumulate over the
   * closed accounts. totalDebit becomes null once "Total General" is printed, which stops it from
   * printing again.
   */
  private BigDecimal currentDebit;
  private BigDecimal totalDebit;
  private BigDecimal currentCredit;
  private BigDecimal totalCredit;
  private BigDecimal currentBalance;
  private BigDecimal totalBalance;
  /**
   * Wrapped note lines from the last movement, printed before the next query row.
   */
  private LinkedList pendingNotes;
  final AccountExtractReport owner;

  LedgerReport(AccountExtractReport statement, Rectangle rectangle,
               Connection connection, Row record) {
    super(rectangle);
    currentDebit = AppConstants.CERO;
    totalDebit = AppConstants.CERO;
    currentCredit = AppConstants.CERO;
    totalCredit = AppConstants.CERO;
    currentBalance = AppConstants.CERO;
    totalBalance = AppConstants.CERO;
    pendingNotes = new LinkedList();
    owner = statement;
    parameters = new Row(record);
    // buildColumns runs before the query is built and reads only the parameter row.
    buildColumns();
    query = statement.buildQuery(connection, record);
  }

  private void buildColumns() {
    boolean withCounterpart = parameters.getBooleanByName("CONTRAP");
    // With counterpart columns, 80% scaled fonts and a DateFormatter(false) give room for the
    // extra columns.
    FontStyles txstyle = withCounterpart ? FontStyles.VAR_9_SCALED_80 : FontStyles.VAR_9;
    FontStyles fxstyle = withCounterpart ? FontStyles.FIX_9_SCALED_80 : FontStyles.FIX_9;
    DecimalFormatter amountFormat = new DecimalFormatter(10, 2);
    ColumnTable ctab = reportTable = new ColumnTable(getSize(), txstyle);
    ctab.addColumn("FECHA", "Fecha", new DateFormatter(!withCounterpart));
    ctab.addSpacer(4);
    if (parameters.getBooleanByName("CONSOLIDAR")) {
      ctab.addColumn("EMPRESA", "E.G.", new IntegerFormatter(4));
      ctab.addSpacer(4);
    }
    ctab.addColumn("ASIENTO", "Asto.", new IntegerFormatter(6));
    ctab.addSpacer(4);
    ctab.addColumn("LINEA", "Ap.", new IntegerFormatter(4));
    ctab.addSpacerAtEnd();
    ctab.addColumn("CONCEP", "Concepto", -2);
    ctab.addSpacer(4);
    ctab.addColumn("DOCUM", "Documento", -3);
    ctab.addSpacer(4);
    ctab.addColumn("DEBE", "Debe", amountFormat);
    ctab.addSpacer(4);
    ctab.addColumn("HABER", "Haber", amountFormat);
    ctab.addSpacer(4);
    ctab.addColumn("SALDO", "Saldo", amountFormat);
    ctab.addSpacerAtEnd();
    if (parameters.getBooleanByName("IMPUTACION")) {
      ctab.addColumn("IMPUTACION", fxstyle, "Impu.", "1234");
      ctab.addSpacer(4);
    }
    ctab.addColumn("REPASO", "R", "X");
    ctab.addSpacer(4);
    if (withCounterpart) {
      ctab.addColumn("CONTRAP", "Contrap.", new TextFormatter(owner.owner.getMovementLevel()));
      ctab.addSpacer(4);
      ctab.addColumn("CONTRNOM", "", -3);
    }
    // This snapshot is taken before TEXTO, CUENTA, TOTAL and OBSERV are added, so only the table
    // columns are underlined and copied from the query.
    columnNames = ctab.getColumnOrder();
    ctab.fitWidth();
    ctab.addColumn("TEXTO", FontStyles.FIX_9, -1);
    ctab.fitWidth();
    Rectangle columnBounds = ctab.getColumnBounds("FECHA");
    // The spacer ends at FECHA's right edge, so the account heading starts after the date column.
    ctab.addSpacer(columnBounds.x + columnBounds.width);
    ctab.addColumn("CUENTA", FontStyles.BOLD_VAR_9, -1);
    ctab.fitWidth();
    columnBounds = ctab.getColumnBounds("DOCUM");
    // TOTAL is right-aligned to end where DOCUM ends, which puts the total labels just left of the
    // amounts.
    ctab.addColumn("TOTAL", FontStyles.VAR_9_SCALED_86, 0,
                   columnBounds.x + columnBounds.width, HAlign.RIGHT);
    Rectangle buttonBounds = ctab.getColumnBounds("CONCEP");
    columnBounds = ctab.getColumnBounds("SALDO");
    // OBSERV spans from CONCEP's left edge to SALDO's right edge, so its width is SALDO.x +
    // SALDO.width − CONCEP.x.
    ctab.addColumn("OBSERV", FontStyles.FIX_9, buttonBounds.x,
                   columnBounds.width + columnBounds.x - buttonBounds.x);
    // A date range line is printed only when at least one of the dates is set. With both set it
    // reads "Desde d  Hasta d".
    if (!parameters.isNullByName("FECHAINI") || !parameters.isNullByName("FECHAFIN")) {
      if (!parameters.isNullByName("FECHAINI"))
        ctab.setColumnText("TEXTO", "Desde  " +
                           parameters.getDate("FECHAINI").getDMY() + "  ");
      if (!parameters.isNullByName("FECHAFIN"))
        ctab.setColumnText("TEXTO", "Hasta  " + parameters.getDate("FECHAFIN").getDMY());
      ctab.clearColumn("TEXTO");
      ctab.updateHeights();
      ctab.updateHeights();
    }
    ctab.underlineGroup(columnNames);
    // SALDO is underlined but is filled from the running balance rather than from the query.
    columnNames.remove("SALDO");
    if (withCounterpart) {
      columnNames.remove("CONTRAP");
      columnNames.remove("CONTRNOM");
    }
  }

  @Override
  public PageFrame pageAt(int pageIndex) {
    PageFrame component = createElement();
    // Each page works on its own copy of the template, while the query and the running sums stay
    // shared.
    ColumnTable ctab = new ColumnTable(reportTable);
    component.addChild(ctab);
    // pageUsed records that something was placed on this page. totalOwed records that the last
    // output was a movement rather than an account total, so a closing line is still owed.
    boolean pageUsed = false;
    boolean totalOwed = true;
    // getMinX is checked against 1 here, against 4 before an account header and against 2 before a
    // movement, so larger blocks need more room to start.
    while (ctab.getMinX() > 1 &&
           (query.hasNext() || !pendingNotes.isEmpty())) {
      // Note lines left over from the previous entry are printed first
      if (!pendingNotes.isEmpty()) {
        // Blank note lines are dropped at the top of a page so the page does not open with empty
        // space.
        if (!pageUsed)
          while (!pendingNotes.isEmpty() &&
                 ((String) pendingNotes.getFirst()).length() == 0)
            pendingNotes.removeFirst();
        if (!pendingNotes.isEmpty()) {
          pageUsed = true;
          ctab.setColumnValue("OBSERV", pendingNotes.removeFirst());
          ctab.updateHeights();
          continue;
        }
        // If every remaining note line was blank, the loop runs again to test the query.
        continue;
      }
      // A row without date opens a new account with its previous sums
      if (query.get("FECHA") == null) {
        // Closes the previous account, adds its sums to the totals and prints its total. With
        // SPAGCUE set, the page ends so the next account starts on a new page.
        if (currentAccount != null) {
          totalDebit = totalDebit.add(currentDebit);
          totalCredit = totalCredit.add(currentCredit);
          totalBalance = totalBalance.add(currentBalance);
          ctab.setColumnValue("TOTAL", (Object) ("Total  " + currentAccount + ":"));
          ctab.setColumnValue("DEBE", currentDebit);
          ctab.setColumnValue("HABER", currentCredit);
          ctab.setColumnValue("SALDO", currentBalance);
          ctab.layoutAndUnderline("DEBE", "SALDO");
          totalOwed = false;
          pageUsed = true;
          currentAccount = null;
          if (parameters.getBooleanByName("SPAGCUE"))
            break;
        }
        // Without enough room for the account block, the header row stays unread for the next
        // page.
        if (ctab.getMinX() < 4)
          break;
        currentAccount = (String) query.get("CUENTA");
        currentDebit = (BigDecimal) query.get("DEBE");
        currentCredit = (BigDecimal) query.get("HABER");
        // The opening balance is debit minus credit, for example 500.00 − 200.00 = 300.00.
        currentBalance = currentDebit.subtract(currentCredit);
        ctab.updateHeights();
        ctab.setColumnValue("CUENTA", (Object) ("Cuenta:   " + currentAccount + "   " +
                                      query.get("NOMBRE")));
        ctab.updateHeights();
        ctab.setColumnValue("TOTAL", (Object) "Sumas Anteriores:");
        ctab.setColumnValue("DEBE", currentDebit);
        ctab.setColumnValue("HABER", currentCredit);
        ctab.setColumnValue("SALDO", currentBalance);
        ctab.layoutAndUnderline("DEBE", "SALDO");
        query.next();
      }
      else {
        if (ctab.getMinX() < 2)
          break;
        // When a movement is the first thing on a page, the carried-forward sums of the current
        // account are printed again.
        if (!pageUsed) {
          ctab.updateHeights();
          ctab.setColumnValue("TOTAL", (Object) ("Sumas Anteriores  " + currentAccount + ":"));
          ctab.setColumnValue("DEBE", currentDebit);
          ctab.setColumnValue("HABER", currentCredit);
          ctab.setColumnValue("SALDO", currentBalance);
          ctab.layoutAndUnderline("DEBE", "SALDO");
        }
        BigDecimal debit = (BigDecimal) query.get("DEBE");
        // Each movement must carry exactly one of DEBE or HABER. Having both or neither throws an
        // AssertionError.
        if (debit != null) {
          if (query.get("HABER") != null)
            throw new AssertionError();
          currentDebit = currentDebit.add(debit);
        }
        else {
          debit = (BigDecimal) query.get("HABER");
          if (debit != null)
            currentCredit = currentCredit.add(debit);
          else
            throw new AssertionError();
        }
        // The running balance follows each movement, for example 300.00 plus a debit of 50.00
        // gives 350.00.
        currentBalance = currentDebit.subtract(currentCredit);
        for (String columnName : (ArrayList<String>) columnNames)
          ctab.setColumnValue(columnName, query.get(columnName));
        ctab.setColumnValue("SALDO", currentBalance);
        if (parameters.getBooleanByName("CONTRAP")) {
          ctab.setColumnValue("CONTRAP", query.get("CONTRAP"));
          ctab.setColumnValue("CONTRNOM", query.get("NOMBRE"));
        }
        ctab.underlineAllColumns();
        totalOwed = true;
        if (parameters.getBooleanByName("OBSERV")) {
          String notes = (String) query.get("OBSERV");
          if (notes != null)
            pendingNotes = ctab.getCells("OBSERV", notes);
        }
        query.next();
      }
      pageUsed = true;
    }
    // After a movement, if the next row is also dated the account continues as "Suma y Sigue".
    // Otherwise the account ends and its sums are added to the totals.
    if (totalOwed && currentAccount != null) {
      if (query.hasNext() && query.get("FECHA") != null)
        ctab.setColumnValue("TOTAL", (Object) ("Suma y Sigue  " + currentAccount + ":"));
      else {
        totalDebit = totalDebit.add(currentDebit);
        totalCredit = totalCredit.add(currentCredit);
        totalBalance = totalBalance.add(currentBalance);
        ctab.setColumnValue("TOTAL", (Object) ("Total  " + currentAccount + ":"));
        currentAccount = null;
      }
      ctab.setColumnValue("DEBE", currentDebit);
      ctab.setColumnValue("HABER", currentCredit);
      ctab.setColumnValue("SALDO", currentBalance);
      ctab.layoutAndUnderline("DEBE", "SALDO");
    }
    // The grand total is printed once the query is exhausted and there is room, and only once
    // because totalDebit is then null.
    if (!query.hasNext() && ctab.getMinX() > 1 && totalDebit != null) {
      ctab.updateHeights();
      ctab.setColumnValue("TOTAL", (Object) "Total General:");
      ctab.setColumnValue("DEBE", totalDebit);
      ctab.setColumnValue("HABER", totalCredit);
      ctab.setColumnValue("SALDO", totalBalance);
      ctab.layoutAndUnderline("DEBE", "SALDO");
      pageUsed = true;
      totalDebit = null;
    }
    // Returning null tells the caller that there are no more pages.
    return pageUsed ? component : null;
  }
}
