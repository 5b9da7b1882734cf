/*
 * Emits the same query as rows of cells rather than laid-out pages: the constructor writes a
 * header row and each nextRow call writes one data row. Group and contact values are held in
 * fields between calls, so every invoice row repeats its group and contact data. The header and
 * the data rows test withRetention and withInvoices in the same way, so both have up to 21 cells
 * in the same order.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class InvoiceRowSource extends RowSource {

    final WithholdingReport owner;

    private SQLQuery query;
    private boolean withRetention;
    private boolean withInvoices;
    /**
     * Values of the current group and contact, kept until the next header or contact row replaces
     * them.
     */
    private Object retentionTypeValue;
    private Object retentionNameValue;
    private Object subjectTypeValue;
    private Object subjectCodeValue;
    private String subjectNameValue;
    private String tradeName;
    private String taxId;
    private String address;
    private String postalCode;
    private String city;
    private String province;
    private String country;

    public InvoiceRowSource(WithholdingReport owner, PrintContext context, Connection connection, Row params) throws IOException {
        super(context);
        this.owner = owner;
        withRetention = "IVASOP".equals(params.getStringByName("TIPOIVA"));
        withInvoices = params.getBooleanByName("FACTURAS");
        query = owner.runQuery(connection, params);
        if (withRetention) {
            addCell("Tipo Retención");
            addCell("Nombre Tipo Retención");
            addCell("Tipo Sujeto");
        }
        addCell("Código");
        addCell("Nombre Fiscal");
        addCell("Nombre Comercial");
        addCell("DNI o CIF");
        addCell("Domicilio");
        addCell("Código Postal");
        addCell("Población");
        addCell("Provincia");
        addCell("País");
        if (withInvoices) {
            addCell("Año");
            addCell("Serie");
            addCell("Número");
            addCell("Fecha Registro");
            addCell("Documento");
            addCell("Fecha Documento");
        }
        addCell("Base");
        addCell("Porcentaje");
        addCell("Importe");
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!query.hasNext()) {
            return false;
        }
        // A group header is stored and skipped, so the same call goes on to the row after it; a
        // header with no name gets the unassigned label.
        if (query.get("TIPORET") != null) {
            retentionTypeValue = query.get("TIPORET");
            retentionNameValue = query.get("NOMBRE");
            if (retentionNameValue == null) {
                retentionNameValue = "TIPO DE RETENCIÓN NO ASIGNADO";
            }
            query.next();
        }

        // A non-null CONTIP marks a contact row; without invoice detail this same row also
        // supplies the amounts below.
        if (query.get("CONTIP") != null) {
            subjectTypeValue = query.get("CONTIP");
            subjectCodeValue = query.get("CONCOD");
            subjectNameValue = query.getString("NOMBREF");

            tradeName = query.getString("NOMBREC");
            taxId = query.getString("DNICIF");

            address = query.getString("DOMICILIO");
            // The two street parts are joined with one space; for example, Calle Mayor 1 and Local
            // 2 give Calle Mayor 1 Local 2, and DOMICILIO2 alone is used as it is.
            if (address != null && query.get("DOMICILIO2") != null) {
                address = address + " ";
            }
            if (query.get("DOMICILIO2") != null) {
                address = (address == null ? "" : address) + query.get("DOMICILIO2");
            }

            postalCode = query.getString("CPOSTAL");
            city = query.getString("POBLACION");
            province = query.getString("PROVINCIA");
            country = query.getString("PAIS");

            // With invoice detail the contact row is followed by its invoice rows
            if (withInvoices) {
                query.next();
            }
        }

        if (withRetention) {
            addCell(retentionTypeValue);
            addCell(retentionNameValue);
            addCell(subjectTypeValue);
        }
        addCell(subjectCodeValue);
        addCell(subjectNameValue);
        addCell(tradeName);
        addCell(taxId);
        addCell(address);
        addCell(postalCode);
        addCell(city);
        addCell(province);
        addCell(country);

        // With invoice detail these come from the invoice row the cursor moved to.
        if (withInvoices) {
            addCell(query.get("ANYO"));
            addCell(query.get("SERIE"));
            addCell(query.get("NUMERO"));
            addCell(query.get("FECHAREG"));
            addCell(query.get("DOCUMENTO"));
            addCell(query.get("FECHADOC"));
        }

        addCell(query.get("BASE"));
        addCell(query.get("PORCENT"));
        addCell(query.get("IMPORTE"));

        endRow();
        // Advances past the row just written, ready for the next call.
        query.next();
        return true;
    }
}
