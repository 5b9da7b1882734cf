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
    // The same flag makes buildQuery select OBSERV, so the header and the value stay in step.
    showObservations = data.getBooleanByName("OBSERV");
    rows = report.buildQuery(conn, data);

    // Header order must match the addValue order in nextRow.
    addHeader("Tipo Sujeto");
    addHeader("C\u00f3digo Sujeto");
    addHeader("Nombre Sujeto");
    addHeader("Vencimiento");
    addHeader("Documento");
    addHeader("Fecha Documento");
    addHeader("Forma Pago");
    addHeader("Nombre Forma Pago");
    addHeader("Banco");
    addHeader("Gesti\u00f3n");
    addHeader("Importe");
    if (showObservations)
    {
      addHeader("Observaciones");
    }
    endRow();
  }


  final PendingPaymentsReport report;

  @Override
  public boolean nextRow()
    throws IOException
  {
    // Values are read from the current row and the cursor is advanced only after the row is
    // written.
    if (!rows.hasNext())
    {
      return false;
    }
    addValue(rows.get("CONTIP"));
    addValue(rows.get("CONCOD"));
    addValue(rows.get("C.NOMBREF"));
    addValue(rows.get("FECHAVEN"));
    addValue(rows.get("DOCUMENTO"));
    addValue(rows.get("FECHADOC"));
    addValue(rows.get("FORMAPAGO"));
    addValue(rows.get("F.NOMBRE"));
    addValue(rows.get("BANCO"));
    // The management label and amount come from shared helpers, so the export matches the printed
    // band.
    addValue(PaymentListReport.bankLabel(rows));
    addValue(CollectionListing.collectedAmount(rows));
    if (showObservations)
    {
      addValue(rows.get("OBSERV"));
    }
    endRow();
    rows.next();
    return true;
  }
}
