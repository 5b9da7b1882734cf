package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exports one row per pending collection after a header row. The header and the data rows must
 * list the same optional columns in the same order.
 */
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
        rowQuery=owner.buildQuery(con,selection);
        addField("Cliente");
        addField("Nombre Cliente");
        // The phone and notes columns appear only when chosen, both here and in nextRow. The two
        // places must stay in step.
        if (includePhone) {
            addField("Teléfono");
        }
        addField("Vencimiento");
        addField("Documento");
        addField("Fecha Documento");
        addField("Forma Pago");
        addField("Nombre Forma Pago");
        addField("Tipo Gestión");
        addField("Código Gestión");
        addField("Nombre Gestión");
        addField("Importe");
        addField("Impagado");
        addField("Recibido");
        if (includeNotes) {
            addField("Observaciones");
        }
        endRow();
    }

    @Override
    public boolean nextRow()
            throws IOException
    {
        if (!rowQuery.hasNext()) {
            return false;
        }
        addField(rowQuery.get("CLIENTE"));
        addField(rowQuery.get("C.NOMBREF"));
        if (includePhone) {
            addField(rowQuery.get("C.TELEFONO1"));
        }
        addField(rowQuery.get("FECHAVEN"));
        addField(rowQuery.get("DOCUMENTO"));
        addField(rowQuery.get("FECHADOC"));
        addField(rowQuery.get("FORMAPAGO"));
        addField(rowQuery.get("F.NOMBRE"));
        // This passes false, while CollectionsReport passes true for the same column.
        addField(CollectionListing.managementLabel(rowQuery,false));
        addField(rowQuery.get("GESCODIGO"));
        addField(rowQuery.get("TG.NOMBREF"));
        addField(CollectionListing.collectedAmount(rowQuery));
        addField(owner.getSituation(rowQuery));
        // Received is written as "X" or left blank.
        addField(rowQuery.getBoolean("RECIBIDO") ? "X" : null);
        if (includeNotes) {
            addField(rowQuery.getString("OBSERV"));
        }
        endRow();
        // Advances only after the row is written. An empty query yields just the header row.
        rowQuery.next();
        return true;
    }
}
