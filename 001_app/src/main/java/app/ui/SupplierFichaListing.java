/*
 * Extends the card report for classified contact tables, PROVEEDORES by default, with a "Datos
 * Económicos" section gated on the ECONOMICOS option. The section adds a check box through
 * putBindings, four columns through defineRowColumns and defineLayout, and joined currency,
 * payment, bank and withholding-account data through appendSelectColumns. Its rows come from
 * fillRecordRows. Each override calls the base first, so the economic columns, SQL and rows follow
 * the general ones.
 */
package app.ui;

import db.jdbc.SQLQuery;

import lib.util.TextUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

public class SupplierFichaListing extends FichaListing
{
    /**
     * Bound as ECONOMICOS, so it shows in the dialog right after the GENERALES check box.
     */
    private BoundCheckBox datosEconomicos = new BoundCheckBox("Datos Económicos");

    //--------------------------------------------------

    public SupplierFichaListing(Application main, AccountingParams context,
				       String type)
    { 
	super(main, context, type);

	// The classifier is set before the dialog opens, so the dialog adds the Clasificación tab and
	// the CLASIFICACION check box.
	classifier = new TypeFilterPanel(main);
	classifier.removeRow(7);
	// For example, "PROVEEDORES" gives "TIPOSPRO". addClassificationRows turns that into the
	// "PROTIPOS" table.
	classifier.setValue("TIPOS" + type.substring(0, 3));
    }

    public SupplierFichaListing(Application main, AccountingParams context,
				boolean autoshow)
    {
	this(main, context, "PROVEEDORES");
	// With autoshow false, defineRowColumns does not run here, so defaults has no columns yet.
	if (autoshow)
	    openFilterDialog();
    }

    public SupplierFichaListing(Application main, AccountingParams context)
    {
	this(main, context, true);
    }

    //==================================================
    // RecordReport
    //==================================================

    @Override
    protected void defineRowColumns(Row options)
    { 
	super.defineRowColumns(options);

	for (int idx = 1; idx <= 4; ++idx)
	    options.addColumn("Eco" + idx);

	// Eco2 is underlined when Eco1 has a label, and Eco4 when Eco3 has one.
	addAlias("Eco1", "Eco2");
	addAlias("Eco3", "Eco4");
    }

    @Override
    protected void putBindings(Row options)
    { 
	super.putBindings(options);
	options.addColumn("ECONOMICOS", datosEconomicos);
    }

    //--------------------------------------------------

    @Override
    protected void defineLayout(ColumnTable table)
    { 
	super.defineLayout(table);

	TextFormatter diaPago = new TextFormatter("Días Fijos Pago:X");
	TextFormatter retencion = new TextFormatter("Cuenta Ret. Fiscal:X");

	table.addColumn("Eco1", FontStyles.VAR_9_SCALED_75, 
			diaPago, HAlign.RIGHT);
	table.addSpacerAtEnd();

	table.addColumn("Eco2", -3);
	table.addSpacerAtEnd();

	table.addColumn("Eco3", FontStyles.VAR_9_SCALED_75, 
			retencion, HAlign.RIGHT);
	table.addSpacerAtEnd();

	table.addColumn("Eco4", -4);

	table.fitWidth();
    }

    //--------------------------------------------------

    @Override
    protected void appendSelectColumns(Row options, StringBuilder select,
				       ArrayList tables,
				       ArrayList conditions)
    { 
	super.appendSelectColumns(options, select, tables, conditions);

	if (options.getBooleanByName("ECONOMICOS")) {
	    select.append(",IVA,MONEDA,M.NOMBRE,FORMAPAGO");
	    select.append(",F.NOMBRE,DFPAGO1,DFPAGO2");

	    // Each entry names two tables separated by a comma. FichaPageSource appends it whole after
	    // the FROM list.
	    tables.add("MONEDAS M,FORMASPAGO F");
	    conditions.add("MONEDA=M.CODIGO AND FORMAPAGO=F.CODIGO");

	    select.append(",BANCO,BX.NOMBREF,RETCUENTA,RC.NOMBRE,RETENCION");

	    tables.add("BANCOS B,CONTACTOS BX,CUENTAS RC");

	    conditions.add("BANCO=B.CODIGO AND RETCUENTA=RC.CODIGO");
	    conditions.add("B.TIPO=BX.TIPO AND B.CODIGO=BX.CODIGO");
	}
    }

    //--------------------------------------------------

    @Override
    protected void fillRecordRows(Connection conn, Row options,
				  SQLQuery query, LinkedList rows)
    {
	super.fillRecordRows(conn, options, query, rows);

	// Appended after the header and general rows, so it prints before classification and
	// observations.
	if (options.getBooleanByName("ECONOMICOS")) {
	    Row row;

	    // With DFPAGO1 5 and DFPAGO2 20 this gives "5, 20". With only DFPAGO2 it gives "20". With
	    // neither it gives an empty string.
	    StringBuilder fijos = new StringBuilder();
	    if (query.get("DFPAGO1") != null) {
		fijos.append(query.get("DFPAGO1"));
		if (query.get("DFPAGO2") != null)
		    fijos.append(", ");
	    }
	    if (query.get("DFPAGO2") != null)
		fijos.append(query.get("DFPAGO2"));

	    row = newRow(rows);
	    row.setValueByName("SECCION", "Datos Económicos");

	    row = newRow(rows);
	    row.setValueByName("Eco1", "IVA:");
	    // The Eco1/Eco2 and Eco3/Eco4 pairs put two label-value fields on each row, and rows with
	    // only Eco1 and Eco2 leave the right half empty.
	    row.setValueByName("Eco2", query.getBoolean("IVA") ? "Sí" : "No");
	    row.setValueByName("Eco3","Banco:");
	    row.setValueByName("Eco4", joinPair(query, "BANCO", "BX.NOMBREF"));

	    row = newRow(rows);
	    row.setValueByName("Eco1", "Moneda:");
	    row.setValueByName("Eco2", joinPair(query, "MONEDA", "M.NOMBRE"));

	    row = newRow(rows);
	    row.setValueByName("Eco1", "Forma de Pago:");
	    row.setValueByName("Eco2", joinPair(query, "FORMAPAGO", "F.NOMBRE"));
	    row.setValueByName("Eco3", "Cuenta Ret. Fiscal:");
	    row.setValueByName("Eco4", joinPair(query, "RETCUENTA", "RC.NOMBRE"));

	    row = newRow(rows);
	    row.setValueByName("Eco1", "Días Fijos Pago:");
	    row.setValueByName("Eco2", fijos.toString());
	    row.setValueByName("Eco3", "Retención:");
	    row.setValueByName("Eco4", TextUtil.toDisplayStringWithUnit(query.get("RETENCION"), "%"));
	}
    }

    //==================================================
}
