/*
 * Feeds the collections query as a flat table of cells. The constructor writes one header row.
 * Each nextRow call then copies the current query record into one row and advances the query,
 * returning false once hasNext reports no record.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class ReceivablesRowSource extends RowSource {

  final CollectionsReport report;

  private boolean withObservations;
  private SQLQuery query;

  ReceivablesRowSource(final CollectionsReport report0,
                                                  final PrintContext ctx,
                                                  final Connection con,
                                                  final Row symTab)
  throws IOException, SQLException {
    super(ctx);
    report = report0;

    // Read once so that the header and every data row agree on whether the Observaciones column
    // exists. Otherwise rows would have one cell more or fewer than the header.
    withObservations = symTab.getBooleanByName("OBSERV");
    // Uses the same CollectionsReport.buildQuery as ReceivablesTotalsReport, so both outputs
    // select the same records for a given filter.
    query = report.buildQuery(con,symTab);
    addCell("Situación");
    addCell("Cliente");
    addCell("Nombre Cliente");
    addCell("Vencimiento");
    addCell("Documento");
    addCell("Fecha Documento");
    addCell("Fecha Pago");
    addCell("Fecha Registro IVA");
    addCell("Forma Pago");
    addCell("Nombre Forma Pago");
    addCell("Tipo Gestión");
    addCell("Código Gestión");
    addCell("Nombre Gestión");
    addCell("Remesa");
    addCell("Importe");
    if (withObservations) {
      addCell("Observaciones");
    }
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (! query.hasNext()) {
      return false;
    }
    // The cell order must follow the header labels added in the constructor, one cell per label.
    addCell(report.statusLabel(query, false));
    addCell(query.get("CLIENTE"));
    addCell(query.get("C.NOMBREF"));
    addCell(query.get("FECHAVEN"));
    addCell(query.get("DOCUMENTO"));
    addCell(query.get("FECHADOC"));
    addCell(query.get("FECHAPAG"));
    addCell(query.get("I.FECHAREG"));
    addCell(query.get("FORMAPAGO"));
    addCell(query.get("F.NOMBRE"));
    addCell(CollectionsReport.managementLabel(query, false));
    addCell(query.get("GESCODIGO"));
    addCell(query.get("TG.NOMBREF"));
    addCell(query.get("R.REMESA"));
    addCell(CollectionsReport.collectedAmount(query));
    if (withObservations) {
      addCell(query.getString("OBSERV"));
    }
    endRow();
    // The query is used as a cursor that already stands on a record: hasNext tests the current
    // one, and next moves on only after that record has been copied.
    query.next();
    return true;
  }

}

//end of ReceivablesRowSource.java
