/*
 * Flattens the imputation totals rows for row export. A header line of seven titles comes first,
 * then one row per detail line, with its account header's code and name repeated in front.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;

import lib.util.XArray;

class ImputationTotalsRows extends RowSource
{
  private String lastCode, lastName;

  final ImputationTotalsData owner;
  ImputationTotalsRows(ImputationTotalsData owner, PrintContext context) throws IOException
  {
    super(context);
    this.owner = owner;
    SQLQuery query = owner.getDataQuery();
    // The query is run here, before the first nextRow call reads it.
    query.set(1, new XArray());
    query.run();
    addCell("Código");
    addCell("Nombre");
    addCell("Cuenta");
    addCell("Título");
    addCell("Debe");
    addCell("Haber");
    addCell("Saldo");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    SQLQuery query = owner.getDataQuery();
    if(!query.hasNext()) return false;

    String code = query.getString("CODIGO");
    String name = query.getString("NOMBRE");
    BigDecimal debit = query.getBigDecimal("DEBE");
    // A null DEBE marks an account header. Its code and name are kept for the following rows, and
    // the cursor moves to the first detail line, so each call still writes exactly one detail row.
    // SALDO is debit minus credit.
    if(debit == null)
    {
      lastCode = code;
      lastName = name;
      query.next();
      code = query.getString("CODIGO");
      name = query.getString("NOMBRE");
      debit = query.getBigDecimal("DEBE");
    }
    BigDecimal credit = query.getBigDecimal("HABER");

    addCell(lastCode);
    addCell(lastName);
    addCell(code);
    addCell(name);
    addCell(debit);
    addCell(credit);
    addCell(debit.subtract(credit));
    endRow();
    query.next();
    return true;
  }
}
