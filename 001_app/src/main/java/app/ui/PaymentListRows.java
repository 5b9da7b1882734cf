/*
 * Exports the payments listing as rows of cells. The constructor runs the report query and writes
 * one header row. Each nextRow call writes one data row and advances the cursor, and returns false
 * once no row is left.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class PaymentListRows extends RowSource {

  private SQLQuery rows;
  private boolean withNotes;
  final PaymentsReport report;

  PaymentListRows(PaymentsReport report, PrintContext context, Connection conn,
      Row param) throws IOException, SQLException {
    super(context);
    this.report = report;
    // Read once so that the header and every data row agree on whether the Observaciones column
    // exists; buildQuery selects OBSERV under the same parameter.
    this.withNotes = param.getBooleanByName("OBSERV");
    rows = report.buildQuery(conn, param);
    // Agrega encabezados.
    addCell("Situación");
    addCell("Tipo Sujeto");
    addCell("Código Sujeto");
    addCell("Nombre Sujeto");
    addCell("Vencimiento");
    addCell("Documento");
    addCell("Fecha Documento");
    addCell("Fecha Pago");
    addCell("Forma Pago");
    addCell("Nombre Forma Pago");
    addCell("Banco");
    addCell("Gestión");
    addCell("Cheque/Pagaré");
    addCell("Importe");
    if (withNotes)
      addCell("Observaciones");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    // The current row is read before next is called below, so hasNext here tells whether a current
    // row is available.
    if (!rows.hasNext())
      return false;
    addCell(report.situationLabel(rows, false));
    addCell(rows.get("CONTIP"));
    addCell(rows.get("CONCOD"));
    addCell(rows.get("C.NOMBREF"));
    addCell(rows.get("FECHAVEN"));
    addCell(rows.get("DOCUMENTO"));
    addCell(rows.get("FECHADOC"));
    addCell(rows.get("FECHAPAG"));
    addCell(rows.get("FORMAPAGO"));
    addCell(rows.get("F.NOMBRE"));
    addCell(rows.get("BANCO"));
    addCell(PaymentsReport.bankLabel(rows));
    addCell(report.instrumentLabel(rows));
    addCell(CollectionsReport.collectedAmount(rows));
    if (withNotes)
      addCell(rows.getString("OBSERV"));
    endRow();
    rows.next();
    return true;
  }
}
