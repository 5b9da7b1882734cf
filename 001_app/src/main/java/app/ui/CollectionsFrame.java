/*
 * Hosts the collection editor in a resizable window and builds the COBROS lookup dialog. The
 * company parameters are kept so the editor can read code widths from them.
 */
package app.ui;

public class CollectionsFrame extends CurrencyFrame {

    AccountingParams           company;

    public CollectionsFrame(Application parent, AccountingParams company) {
        super(parent);
        setResizable(true);
        this.company = company;
        CollectionEditor form = new CollectionEditor(this);
        form.buildLayout();
    }

    public static LookupDialog buildCollectionsTable(Application parent, AccountingParams company) {
        LookupDialog tabla = new LookupDialog(parent, "Cobros", "COBROS", "CODIGO");

        tabla.addColumn("CLIENTE", "", company.getSummaryLevel(), "CLIENTE,FECHAVEN,CODIGO");
        // CLIENTES is aliased C and CONTACTOS X, so that later columns and the advanced search can
        // use C.TIPO and X.NOMBREF.
        tabla.addRelatedColumn("CLIENTE", "CODIGO", "CLIENTES C");
        tabla.addRelatedColumn("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
        tabla.addLookupNumericColumn("X.NOMBREF", "Cliente", 20);
        tabla.addColumnLabeled("FECHAVEN", "Vencimiento", "FECHAVEN,CLIENTE,CODIGO");
        tabla.addLookupNumericColumn("DOCUMENTO", "Documento", 12);
        // Loaded but not shown: SituationFormatter reads SITUACION, GRUPO, IMPAGADO and IMPAGASTO,
        // and AmountFormatter reads CAMBIO and IMPORTE.
        tabla.setKey("SITUACION");
        tabla.setKey("GRUPO");
        tabla.setKey("IMPAGADO");
        tabla.setKey("IMPAGASTO");
        tabla.addColumnWithFormat("Sit.", 3, new SituationFormatter());
        tabla.addNumericColumn("FORMAPAGO", "", 2);
        tabla.addRelatedColumn("FORMAPAGO", "CODIGO", "FORMASPAGO");
        tabla.addLookupNumericColumn("FORMASPAGO.NOMBRE", "Forma Pago", 12);
        tabla.setKey("CAMBIO");
        tabla.setKey("IMPORTE");
        tabla.addSizedColumnWithFormat("Importe", 8, 2, new AmountFormatter());
        tabla.setKey("C.TIPO");
        tabla.addAdvancedSearch("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", parent.getSearchDialog("ContactosPorTipo"), new Object[0]);
        // Rows with SITUACION 3, shown by the editor as Impagado Origen, are left out.
        tabla.setWhereClause("SITUACION<>'3'");

        return tabla;
    }
}
