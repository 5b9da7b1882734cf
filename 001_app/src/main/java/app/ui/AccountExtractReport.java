/*
 * Wires the account-extract report into the report framework. Construction stores the accounting
 * parameters and opens an AccountLedgerOptions dialog on this report. The three factory methods
 * hand the bound options row to a page generator, a text page and an export generator. buildQuery
 * builds and runs the INF_EXTRACTO_CUENTAS call, whose argument list depends on whether single
 * accounts or an account range were chosen.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class AccountExtractReport extends ReportBase{

  AccountingParams owner;

  public AccountExtractReport(Application parent, AccountingParams owner){
    super(parent, "Extracto de Cuentas");
    this.owner = owner;
    new AccountLedgerOptions(this);
  }

  @Override
  public PageSource createPage(Rectangle pageFormat, Connection con, Row d){
    return new LedgerReport(this, pageFormat, con, d);
  }

  @Override
  public PageSource createTextPage(Rectangle pageFormat, Connection con, Row d){
    return new ReportPage(this, pageFormat, d.getStringByName("TITULO"),
                          d.getDate("FECHAINF"), d.getIntByName("PAGINI"),
                          d.getIntByName("MARGENIZQ"));
  }

  @Override
  public RowSource createExport(PrintContext ctx, Connection con, Row d)
                                                  throws IOException{
    return new LedgerRows(this, ctx, con, d);
  }

  /**
   * Returns the query already run. There are seven fixed arguments, then one per non-null column
   * from CUENTA0 through the last column, or else the CUENTAINI and CUENTAFIN pair. Example: three
   * account columns with one empty give 7 + 2 = 9 placeholders.
   */
  final SQLQuery buildQuery(Connection con, Row d) {

    // The value is unboxed by the if below, so SELCUENTAS must hold a non-null Boolean.
    Boolean selectAccounts = (Boolean)d.getValueByName("SELCUENTAS");
    StringBuilder query = new StringBuilder();
    query.append("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?");

    if (selectAccounts) {
      int i = d.requireColumnIndex("CUENTA0");
      int count = d.getColumnCount();
      for (; i <= count; i++) {
        if (!d.isNull(i))
          query.append(",?");
      }
    }else
      query.append(",?,?");

    query.append(")");
    SQLQuery q = new SQLQuery(con, query.toString());

    int col = 1;
    q.set(col++, d.getValueByName("FECHAINI"));
    q.set(col++, d.getValueByName("FECHAFIN"));
    q.set(col++, d.getValueByName("OBSERV"));
    q.set(col++, d.getValueByName("SALDOCERO"));
    q.set(col++, d.getValueByName("IMPUTACION"));
    q.set(col++, d.getValueByName("CONSOLIDAR"));
    q.set(col++, selectAccounts);

    // Binds in the same column order as the placeholder loop and skips the same empty columns, so
    // the number of bound values matches the placeholders.
    if (selectAccounts) {
      int i = d.requireColumnIndex("CUENTA0");
      int count = d.getColumnCount();
      for (; i <= count; i++) {
        String acc = d.getString(i);
        if (acc != null)
          q.set(col++, acc);
      }
    }else{
      q.set(col++, d.getValueByName("CUENTAINI"));
      q.set(col++, d.getValueByName("CUENTAFIN"));
    }
    q.run();

    return q;
  }

}
