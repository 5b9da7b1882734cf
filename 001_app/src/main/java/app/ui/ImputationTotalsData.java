/*
 * Runner for the imputation totals report. It creates the stored-procedure query that both outputs
 * share through setDataQuery, and hands it to AccountSumsPage for printed pages or
 * ImputationTotalsRows for row export.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

class ImputationTotalsData extends ReportThread
{
  public ImputationTotalsData(ImputationTotalsReport owner, Row args)
  {
    super(owner, args);
    this.owner = owner;
  }
  final ImputationTotalsReport owner;

  @Override
  public SQLQuery createQuery(Connection connection, Row args)
  {
    // Make the search arguments.
    XArray data = new XArray();
    data.add(args.getValueByName("IMPUTACION"));
    data.add(args.getValueByName("CUENTAINI"));
    data.add(args.getValueByName("CUENTAFIN"));
    data.add(args.getValueByName("NIVEL"));
    data.add(args.getValueByName("FECHAINI"));
    data.add(args.getValueByName("FECHAFIN"));

    SQLQuery query = new SQLQuery(connection, "CALL INF_IMPUTACIONES (?)");
    setDataQuery(query);
    query.set(1, data);
    return query;
  }

  @Override
  public PageSource createLayout(Rectangle bounds, Connection connection, Row args)
  {
    return new AccountSumsPage(this, bounds, args);
  }

  @Override
  public RowSource createExcelReader(PrintContext context, Connection connection, Row args) throws IOException
  {
    return new ImputationTotalsRows(this, context);
  }
}
