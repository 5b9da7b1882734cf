/*
 * Extends the client record listing with two optional sections chosen by check boxes. Economic
 * data comes from joins added to the main query, and the client's bank accounts come from a
 * separate query per client. The flags are bound into the parameter row, and appendSelectColumns,
 * addGeneralRows and addBankAccountRows each test them, so the selected columns and the rows that
 * read them stay in step. Eco1 to Eco4 hold two label/value blocks per row.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

//
// Listado Fichas de Clientes
//

public class ClientEconomicsForm extends FichaListing
{
    private BoundCheckBox economicsPanel    = new BoundCheckBox("Datos Econ\u00f3micos");
    private BoundCheckBox bankAccountsPanel = new BoundCheckBox("Cuentas Bancarias");

    public ClientEconomicsForm(Application app, AccountingParams model)
    {
        // This form opens the filter dialog at once. The three-argument form with init false
        // builds the listing without opening it.
        this(app, model, true);
    }

    public ClientEconomicsForm(Application app, AccountingParams model, boolean init)
    {
        super(app, model, "CLIENTES");

        classifier = new TypeFilterPanel(app);
        classifier.removeRow(8);

        classifier.setValue("TIPOSCLI");

        if (init)
            openFilterDialog();
    }

    @Override
    protected void defineRowColumns (Row parms)
    {
        super.defineRowColumns(parms);

        for (int i = 1; i <= 4; i++)
            parms.addColumn("Eco" + i);

        addAlias("Eco1", "Eco2");
        addAlias("Eco3", "Eco4");
    }

    @Override
    protected void putBindings (Row parms)
    {
        super.putBindings(parms);

        // These names are the flags read back by appendSelectColumns, addGeneralRows and
        // addBankAccountRows.
        parms.addColumn("ECONOMICOS", economicsPanel);
        parms.addColumn("CUENTAS", bankAccountsPanel);
    }

    @Override
    protected void defineLayout (ColumnTable table)
    {
        super.defineLayout(table);

        TextFormatter taxAccount    = new TextFormatter("Nombre Comercial:X");
        TextFormatter bankAccount   = new TextFormatter("Cuenta Bancaria por Defecto:X");

        // Eco1 and Eco3 hold right-aligned labels in the scaled font, and each is followed by its
        // value column, Eco2 or Eco4.
        table.addColumn("Eco1", FontStyles.VAR_9_SCALED_75, taxAccount, HAlign.RIGHT);
        table.addSpacerAtEnd();
        table.addColumn("Eco2", -1);
        table.addSpacerAtEnd();
        table.addColumn("Eco3", FontStyles.VAR_9_SCALED_75, bankAccount, HAlign.RIGHT);
        table.addSpacerAtEnd();
        table.addColumn("Eco4", -1);

        table.fitWidth();
    }

    @Override
    protected void appendSelectColumns
    (
        Row parms, StringBuilder sb, 
        ArrayList tables, ArrayList conditions
    )
    {
        super.appendSelectColumns(parms, sb, tables, conditions);

        // These column names must match the query.get names used in addGeneralRows. That method
        // returns early under the same ECONOMICOS flag, so it never reads columns that were not
        // selected.
        if (parms.getBooleanByName("ECONOMICOS"))
        {
            sb.append(",IVA,REQUIV,MONEDA,M.NOMBRE,FORMAPAGO");
            sb.append(",F.NOMBRE,DFPAGO1,DFPAGO2");
            sb.append(",VACINID1,VACINIM1,VACFIND1,VACFINM1");
            sb.append(",VACINID2,VACINIM2,VACFIND2,VACFINM2");
            sb.append(",B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA");

            // The joins fetch currency and payment method names, and, through the *= conditions on
            // CODIGO and CUEBAN, the client's default account from CLICUBAN. addGeneralRows tests
            // B.IBAN and B.ENTIDAD for null before using them.
            tables.add("MONEDAS M");
            tables.add("FORMASPAGO F");
            tables.add("CLICUBAN B");
            conditions.add("MONEDA=M.CODIGO");
            conditions.add("FORMAPAGO=F.CODIGO");
            conditions.add("CODIGO*=B.CLIENTE AND CUEBAN*=B.CODIGO");            
        }
    }

    @Override
    protected void fillRecordRows
    (
        Connection conn, Row parms, SQLQuery query, LinkedList rows
    )
    {
        // Rows are appended after the base record's rows: the economic section first, then the
        // bank accounts.
        super.fillRecordRows(conn, parms, query, rows);

        addGeneralRows(parms, query, rows);
        addBankAccountRows(conn, parms, query, rows);
    }

    /**
     * Builds a heading row plus five rows of two label/value pairs, all from the current row of
     * the main query.
     */
    private void addGeneralRows (Row parms, SQLQuery query, LinkedList rows)
    {
        if (!parms.getBooleanByName("ECONOMICOS"))
            return;

        Row row = newRow(rows);
        row.setValueByName("SECCION", "Datos Econ\u00f3micos");

        row = newRow(rows);
        row.setValueByName("Eco1", "IVA:");
        // Boolean flags print as Sí or No.
        row.setValueByName("Eco2", query.getBoolean("IVA") ? "S\u00ed" : "No");
        row.setValueByName("Eco3", "Recargo de Equivalencia:");
        row.setValueByName
        (
            "Eco4", query.getBoolean("REQUIV") ? "S\u00ed" : "No"
        );

        row = newRow(rows);
        row.setValueByName("Eco1", "Moneda:");
        row.setValueByName
        (
            "Eco2", query.get("MONEDA") + "  :  " + query.get("M.NOMBRE")
        );
        row.setValueByName("Eco3", "Periodo Vacacional 1:");
        // The vacation range is printed only when its start day is present; otherwise Eco4 stays
        // unset on that row.
        if (query.get("VACINID1") != null)
            row.setValueByName
            (
                "Eco4",
                "Desde " + query.get("VACINID1") + "-" + query.get("VACINIM1") +
                " Hasta " + query.get("VACFIND1") + "-" + query.get("VACFINM1")
            );

        row = newRow(rows);
        row.setValueByName("Eco1", "Forma de Pago:");
        row.setValueByName
        (
            "Eco2", query.get("FORMAPAGO") + "  :  " + query.get("F.NOMBRE")
        );
        row.setValueByName("Eco3", "Periodo Vacacional 2:");
        if (query.get("VACINID2") != null)
            row.setValueByName
            (
                "Eco4",
                "Desde " + query.get("VACINID2") + "-" + query.get("VACINIM2") +
                " Hasta " + query.get("VACFIND2") + "-" + query.get("VACFINM2")
            );

        row = newRow(rows);
        row.setValueByName("Eco1", "D\u00edas Fijos Pago:");

        // The fixed payment days are joined with a comma only when both exist. For example, 5 and
        // 20 give "5, 20", only 20 gives "20", and neither gives an empty string.
        StringBuilder sb = new StringBuilder();

        if (query.get("DFPAGO1") != null)
        {
            sb.append(query.get("DFPAGO1"));
            if (query.get("DFPAGO2") != null)
                sb.append(", ");
        }

        if (query.get("DFPAGO2") != null)
            sb.append(query.get("DFPAGO2"));

        row.setValueByName("Eco2", sb.toString());
        row.setValueByName("Eco3", "Cuenta Bancaria por Defecto:");

        sb.setLength(0);

        // The default account is built as the IBAN followed by a dash, then entity, branch,
        // control digits and account joined by dashes. With neither IBAN nor entity the value is
        // empty.
        if (query.get("B.IBAN") != null)
            sb.append(query.get("B.IBAN") + "-");

        if (query.get("B.ENTIDAD") != null)
            sb.append
            (
                query.get("B.ENTIDAD") + "-" + 
                query.get("B.SUCURSAL") + "-" +
                query.get("B.DCONTROL") + "-" +
                query.get("B.CUENTA")
            );

        row.setValueByName("Eco4", sb.toString());
    }

    /**
     * Runs its own query on CLICUBAN keyed by the client code of the current main row, which adds
     * one query per listed client when CUENTAS is set.
     */
    private void addBankAccountRows 
    (
        Connection conn, Row parms, SQLQuery query, LinkedList rows
    )
    {
        if (!parms.getBooleanByName("CUENTAS"))
            return;

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT IBAN,ENTIDAD,SUCURSAL,DCONTROL,CUENTA,");
        sb.append("NOMBRE,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,");
        sb.append("PROVINCIA,PAIS,CLAVE FROM CLICUBAN ");
        sb.append("ORDER BY CLIENTE,CODIGO INDEX CLIENTE=?");

        SQLQuery cQuery = new SQLQuery(conn, sb.toString());
        cQuery.set(1, query.get("CODIGO"));
        cQuery.run();

        boolean first = true;

        // The section heading is added only when the client has at least one account.
        if (cQuery.hasNext())
        {
            Row row = newRow(rows);
            row.setValueByName("SECCION", "Cuentas Bancarias");
        }

        while (cQuery.hasNext())
        {
            // blank row between consecutive accounts
            if (first)
                first = false;
            else
                newRow(rows);

            sb.setLength(0);

            if (cQuery.get("IBAN") != null)
                sb.append(cQuery.get("IBAN") + "-");

            // These four parts are joined without null checks, and Java string concatenation
            // writes a null value as the text null.
            sb.append
            (
                cQuery.get("ENTIDAD") + "-" + 
                cQuery.get("SUCURSAL") + "-" +
                cQuery.get("DCONTROL") + "-" +
                cQuery.get("CUENTA")
            );

            // Each account takes five rows, with a label and a value on each side across Dir1 to
            // Dir4.
            Row row = newRow(rows);
            row.setValueByName("Dir1", "Cuenta:");
            row.setValueByName("Dir2", sb.toString());

            row = newRow(rows);
            row.setValueByName("Dir1", "Banco:");
            row.setValueByName("Dir2", cQuery.get("NOMBRE"));
            row.setValueByName("Dir3", "C. Postal:");
            row.setValueByName("Dir4", cQuery.get("CPOSTAL"));

            row = newRow(rows);
            row.setValueByName("Dir1", "Clave:");
            row.setValueByName("Dir2", cQuery.get("CLAVE"));
            row.setValueByName("Dir3", "Poblaci\u00f3n:");
            row.setValueByName("Dir4", cQuery.get("POBLACION"));

            row = newRow(rows);
            row.setValueByName("Dir1", "Domicilio:");
            row.setValueByName("Dir2", cQuery.get("DOMICILIO"));
            row.setValueByName("Dir3", "Provincia:");
            row.setValueByName("Dir4", cQuery.get("PROVINCIA"));

            row = newRow(rows);
            row.setValueByName("Dir1", "''  :");
            row.setValueByName("Dir2", cQuery.get("DOMICILIO2"));
            row.setValueByName("Dir3", "Pa\u00eds:");
            row.setValueByName("Dir4", cQuery.get("PAIS"));

            // Advancing here is what lets hasNext turn false and end the loop, and the per-client
            // query is closed once the last account is written.
            cQuery.next();
        }

        cQuery.close();
    }
}
