/*
 * Writes the pending-collections listing as plain rows. The constructor writes one header row, and
 * each nextRow call writes one record from the owner's query and then advances it. The TELEFONO
 * and OBSERV flags from the selection gate both the header cells and every data row, so the two
 * optional columns stay aligned with their headings.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class CollectionsRowSource
        extends RowSource
{
    private SQLQuery rowQuery;
    private boolean includePhone;
    private boolean includeNotes;
    final PendingCollectionsListing owner;

    CollectionsRowSource(PendingCollectionsListing owner_,
                         PrintContext context, Connection con, Row selection)
            throws IOException, SQLException
    {
        super(context);
        owner=owner_;
        includePhone=selection.getBooleanByName("TELEFONO");
        includeNotes=selection.getBooleanByName("OBSERV");
        // The query comes from the same owner.buildQuery that PendingCollectionsPage uses, so both
        // outputs start from the same selection row and query builder.
        rowQuery=owner.buildQuery(con,selection);
        addCell("Cliente");
        addCell("Nombre Cliente");
        if (includePhone) {
            addCell("Teléfono");
        }
        addCell("Vencimiento");
        addCell("Documento");
        addCell("Fecha Documento");
        addCell("Forma Pago");
        addCell("Nombre Forma Pago");
        addCell("Tipo Gestión");
        addCell("Código Gestión");
        addCell("Nombre Gestión");
        addCell("Importe");
        addCell("Impagado");
        addCell("Recibido");
        if (includeNotes) {
            addCell("Observaciones");
        }
        endRow();
    }

    @Override
    public boolean nextRow()
            throws IOException
    {
        // Returns false once the query is exhausted, with no row written.
        if (!rowQuery.hasNext()) {
            return false;
        }
        addCell(rowQuery.get("CLIENTE"));
        addCell(rowQuery.get("C.NOMBREF"));
        if (includePhone) {
            addCell(rowQuery.get("C.TELEFONO1"));
        }
        addCell(rowQuery.get("FECHAVEN"));
        addCell(rowQuery.get("DOCUMENTO"));
        addCell(rowQuery.get("FECHADOC"));
        addCell(rowQuery.get("FORMAPAGO"));
        addCell(rowQuery.get("F.NOMBRE"));
        // Amount and situation come from the same CollectionsReport and owner helpers that
        // PendingCollectionsPage uses, so exported and printed values are computed alike.
        addCell(CollectionsReport.managementLabel(rowQuery,false));
        addCell(rowQuery.get("GESCODIGO"));
        addCell(rowQuery.get("TG.NOMBREF"));
        addCell(CollectionsReport.collectedAmount(rowQuery));
        addCell(owner.getSituation(rowQuery));
        addCell(rowQuery.getBoolean("RECIBIDO") ? "X" : null);
        if (includeNotes) {
            addCell(rowQuery.getString("OBSERV"));
        }
        endRow();
        // Advancing only after endRow keeps the current record readable while its cells are
        // written.
        rowQuery.next();
        return true;
    }
}
