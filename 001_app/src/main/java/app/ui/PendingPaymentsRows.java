/*
 * Writes the pending payments as an export: the constructor runs the same query as the printed
 * report and writes a header row. Each nextRow call writes one record as a row and moves the
 * cursor, returning false once no record is left. The observation column is present only when
 * OBSERV was chosen, which is also when the query selects it.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exports pending payments.
 *
 */
class PendingPaymentsRows extends RowSource
{
  private SQLQuery rows;
  private boolean showObservations;


  /**
   * Creates an export.
   */
  PendingPaymentsRows(PendingPaymentsReport report, PrintContext cx,
    Connection conn, Row data)
    throws IOException, SQLException
  {
    super(cx);
    this.report = report;
    showObservations = data.getBooleanByName("OBSERV");
    rows = report.buildQuery(conn, data);

    addCell("Tipo Sujeto");
    addCell("C\u00f3digo Sujeto");
    addCell("Nombre Sujeto");
    addCell("Vencimiento");
    addCell("Documento");
    addCell("Fecha Documento");
    addCell("Forma Pago");
    addCell("Nombre Forma Pago");
    addCell("Banco");
    addCell("Gesti\u00f3n");
    addCell("Importe");
    if (showObservations)
    {
      addCell("Observaciones");
    }
    endRow();
  }


  final PendingPaymentsReport report;

  @Override
  public boolean nextRow()
    throws IOException
  {
    if (!rows.hasNext())
    {
      return false;
    }
    addCell(rows.get("CONTIP"));
    addCell(rows.get("CONCOD"));
    addCell(rows.get("C.NOMBREF"));
    addCell(rows.get("FECHAVEN"));
    addCell(rows.get("DOCUMENTO"));
    addCell(rows.get("FECHADOC"));
    addCell(rows.get("FORMAPAGO"));
    addCell(rows.get("F.NOMBRE"));
    addCell(rows.get("BANCO"));
    // The management label and amount use the same helpers as the printed band, so export and
    // print agree.
    addCell(PaymentsReport.bankLabel(rows));
    addCell(CollectionsReport.collectedAmount(rows));
    if (showObservations)
    {
      addCell(rows.get("OBSERV"));
    }
    endRow();
    rows.next();
    return true;
  }
}
