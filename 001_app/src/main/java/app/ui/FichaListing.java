/*
 * Base report that prints a card for each contact of one table (CLIENTES, PROVEEDORES, ACREEDORES,
 * REPRESENTANTES or BANCOS), with hooks that subclasses extend. openFilterDialog first fills the
 * shared row template through defineRowColumns, then shows the filter dialog, which binds its
 * controls through putBindings. When the report runs, FichaPageSource gets its page columns from
 * defineLayout and extra SQL from appendSelectColumns. For each record it then calls
 * fillRecordRows, addClassificationRows and addObservationRows, which queue layout rows made by
 * newRow. The aliases map is filled alongside the template and tells the page source which value
 * columns to underline.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class FichaListing extends ReportBase
{
    /**
     * Its summary level sizes the IntegerField start and end code fields.
     */
    protected AccountingParams context;

    /**
     * Used as-is as the table name in the FROM clause. It also picks the title, the singular name
     * and, in FichaPageSource, the classification tables.
     */
    String tableType;

    CodeTextField inicioCode;
    CodeTextField inicioName;
    CodeTextField finCode;
    CodeTextField finName;

    /**
     * FichaFilterDialog sets this check box to true when it opens.
     */
    BoundCheckBox generalesSection = new BoundCheckBox("Datos Generales");
    BoundCheckBox observacionesSection = new BoundCheckBox("Observaciones");
    BoundCheckBox clasificacionSection = new BoundCheckBox("Clasificación");

    //--------------------------------------------------

    protected TypeFilterPanel classifier;

    /**
     * Template for every layout row built by newRow. Its columns come from defineRowColumns, so that
     * must run before any row is built.
     */
    private final Row defaults = new Row();

    //--------------------------------------------------

    public FichaListing(Application main, AccountingParams context, String type)
    {
	// titleFor checks the type here: any value outside the five handled ones throws
	// AssertionError.
	super(main, titleFor(type));
	this.context = context;
	tableType = type;

	inicioCode = new IntegerField(this.context.getSummaryLevel());
	inicioName = new CodeTextField(40);
	finCode = new IntegerField(this.context.getSummaryLevel());
	finName = new CodeTextField(40);
    }

    //==================================================

    protected final void openFilterDialog()
    {
	// Fills the template before the dialog can start a run, so rows built later by newRow have
	// every column.
	defineRowColumns(defaults);
	new FichaFilterDialog(this);
    }

    private static String titleFor(String type)
    {
	String title;
	// For example, "PROVEEDORES" gives "Listado de Fichas de Proveedores".
	if ("CLIENTES".equals(type))
	    title = "Clientes";
	else if ("PROVEEDORES".equals(type))
	    title = "Proveedores";
	else if ("ACREEDORES".equals(type))
	    title = "Acreedores";
	else if ("REPRESENTANTES".equals(type))
	    title = "Representantes";
	else if ("BANCOS".equals(type))
	    title = "Bancos";
	else
	    throw new AssertionError();
	return "Listado de Fichas de " + title;
    }

    String singularNameFor(String type)
    {
	// Labels the dialog's contact pickers, and addClassificationRows upper-cases the result into a
	// column name, e.g. "PROVEEDORES" gives "Proveedor" and then "PROVEEDOR".
	if ("CLIENTES".equals(type))
	    return "Cliente";
	if ("PROVEEDORES".equals(type))
	    return "Proveedor";
	if ("ACREEDORES".equals(type))
	    return "Acreedor";
	if ("REPRESENTANTES".equals(type))
	    return "Representante";
	if ("BANCOS".equals(type))
	    return "Banco";
	throw new AssertionError();
    }

    //--------------------------------------------------

    protected void addAlias(String name)
    { 
	// Maps a column to itself, so pageAt underlines that column whenever it has a value.
	addAlias(name, name);
    }

    protected void addAlias(String name, String alias)
    { 
	// The key is the value column and the value is its label column. For example, addAlias("Cab1",
	// "Cab2") stores Cab2 → Cab1, and pageAt underlines Cab2 when Cab1 is non-null.
	aliases.put(alias, name);
    }

    /**
     * Filled on every defineRowColumns; the same pairs are put again and overwrite, so the map does
     * not grow.
     */
    final HashMap aliases = new HashMap();

    //--------------------------------------------------
    // Report
    //--------------------------------------------------

    @Override
    public PageSource createPage(Rectangle pageSize, Connection conn,
				 Row options)
    {
	// Each call builds a new page source, and its constructor already runs the query.
	return new FichaPageSource(this, pageSize, conn, options);
    }

    //==================================================
    // RecordReport
    //==================================================

    @Override
    public void execute(Row options) throws SQLException
    {
	RecordFrame frame = getFrame();
	frame.clearForm();
	// Both bounds get the same code, so FichaPageSource writes INDEX CODIGO=<code> and the report
	// holds just that record.
	frame.getBindings().setValueByName("INICIO", options.getValueByName("CODIGO"));
	frame.getBindings().setValueByName("FIN", options.getValueByName("CODIGO"));
	super.refreshOrRun();
    }

    //==================================================
    // Internal
    //==================================================

    protected Row newRow(LinkedList rows)
    {
	// A copy of the template, so setValueByName works for every layout column. The row is also
	// appended to the caller's queue in call order.
	Row row = new Row(defaults);
	rows.add(row);
	return row;
    }

    protected String joinPair(SQLQuery query, String nameColumn,
			      String valColumn)
    { 
	Object name = query.get(nameColumn);
	// Returns null when the code column is null. Otherwise, with MONEDA "EUR" and M.NOMBRE "Euro",
	// the result is "EUR  :  Euro".
	return name == null ? null
	    : name + "  :  " + query.get(valColumn);
    }

    //--------------------------------------------------

    // Subclases añaden columnas. (Not ReportBase.startExecution, which runs the report.)
    protected void defineRowColumns(Row options)
    { 
	options.addColumn("SECCION");
	options.addColumn("OBSERV");

	// The columns are added interleaved as Cab1, Dir1, Cab2, Dir2 and so on. Rows and layout refer
	// to them by name, so the order does not matter to them.
	for (int idx = 1; idx <= 4; ++idx) {
	    options.addColumn("Cab" + idx);
	    options.addColumn("Dir" + idx);
	}

	// Columna de valor -> etiqueta: se subraya el valor
	// cuando la etiqueta tiene contenido.
	addAlias("Cab1", "Cab2");
	addAlias("Cab3", "Cab4");
	addAlias("Dir1", "Dir2");
	addAlias("Dir3", "Dir4");

	// Columnas para clasificación: dos tipos por fila,
	// cada uno con código, ':' y nombre.
	if (classifier != null) {
	    // Clf0 to Clf5 hold two types per row, with code, separator and name for each.
	    for (int idx = 0; idx <= 5; ++idx)
		options.addColumn("Clf" + idx);

	    // The code and name columns are mapped to themselves, so each one is underlined whenever
	    // it is filled.
	    addAlias("Clf0");
	    addAlias("Clf2");
	    addAlias("Clf3");
	    addAlias("Clf5");
	}
    }

    // Subclases añaden columnas.
    protected void putBindings(Row options)
    { 
	options.addColumn("INICIO", inicioCode);
	options.addColumn("FIN", finCode);
	// Secciones que aparecen.
	options.addColumn("GENERALES", generalesSection);
    }

    // Subclases añaden columnas.
    protected void defineLayout(ColumnTable table)
    { 
	// Column names must match those in defineRowColumns, since rows set values by name.
	table.addColumn("SECCION", FontStyles.VAR_9);
	table.fitWidth();
	table.addSpacerAtEnd();
	table.addColumn("OBSERV", FontStyles.FIX_9);
	table.fitWidth();

	// Cab1 and Dir1 share the etiqueta formatter, and both label columns are right-aligned, so
	// header and address labels are formatted alike.
	TextFormatter codigo = new TextFormatter("123456_XXXX");
	TextFormatter nombreC = new TextFormatter("Nombre Comercial:XXXX");
	TextFormatter etiqueta = new TextFormatter("Nombre Comercial:X");
	TextFormatter telefono = new TextFormatter("Teléfono 1:X");

	table.addColumn("Cab1", FontStyles.VAR_9_SCALED_75,
			etiqueta,
			HAlign.RIGHT);
	table.addSpacerAtEnd();
	table.addColumn("Cab2", FontStyles.BOLD_VAR_9, codigo);
	table.addSpacerAtEnd();
	table.addColumn("Cab3", FontStyles.VAR_9_SCALED_75, nombreC,HAlign.RIGHT);
	table.addSpacerAtEnd();
	table.addColumn("Cab4", FontStyles.BOLD_VAR_9);
	table.fitWidth();

	table.addColumn("Dir1", FontStyles.VAR_9_SCALED_75,
			      etiqueta,
			      HAlign.RIGHT);
	table.addSpacerAtEnd();
	table.addColumn("Dir2");
	table.addSpacerAtEnd();
	table.addColumn("Dir3",FontStyles.VAR_9_SCALED_75,
			telefono,
			HAlign.RIGHT);
	table.addSpacerAtEnd();
	table.addColumn("Dir4");

	table.fitWidth();

	// Clasificación: dos tipos por fila.
	if (classifier != null) {
	    table.addSpacerAtEnd();
	    table.addColumn("Clf0", FontStyles.FIX_9_SCALED_86, new TextFormatter(10));
	    table.addColumn("Clf1", new TextFormatter("  :  "), HAlign.CENTER);
	    table.addColumn("Clf2", FontStyles.VAR_9);

	    table.addSpacerAtEnd();
	    table.addSpacerAtEnd();

	    table.addColumn("Clf3", FontStyles.FIX_9_SCALED_86, new TextFormatter(10));
	    table.addColumn("Clf4", new TextFormatter("  :  "), HAlign.CENTER);
	    table.addColumn("Clf5", FontStyles.VAR_9);

	    table.fitWidth();
	}
    }

    // Subclases añaden columnas.
    protected void appendSelectColumns(Row options, StringBuilder select,
				       ArrayList tables,
				       ArrayList conditions)
    { 
	// Selected whether or not GENERALES is ticked, but addGeneralRows reads them only when it is.
	select.append(",X.DOMICILIO,X.DOMICILIO2,X.CPOSTAL");
	select.append(",X.POBLACION,X.PROVINCIA,X.PAIS");
	select.append(",X.DNICIF,X.TELEFONO1,X.TELEFONO2");
	select.append(",X.FAX,X.EMAIL,X.WEB,X.CONTACTO");

	// X.OBSERV is selected only with OBSERV ticked. addObservationRows checks the same option
	// before reading it, so the two must stay in step.
	if (options.getBooleanByName("OBSERV"))
	    select.append(",X.OBSERV");
    }

    // Subclases añaden filas.
    protected void fillRecordRows(Connection conn, Row options,
				  SQLQuery query, LinkedList rows)
    {
	// Classification and observation rows are added afterwards by FichaPageSource, so any section
	// that an override appends after this call prints before them.
	addHeaderRows(query, rows);
	addGeneralRows(options, query, rows);
    }

    protected void addHeaderRows(SQLQuery query, LinkedList rows)
    { 
	Row row;

	// These two header rows are added for every record, whatever options are ticked.
	row = newRow(rows);
	row.setValueByName("Cab1", "Código:");
	row.setValueByName("Cab2", query.get("CODIGO"));
	row.setValueByName("Cab3", "Nombre Fiscal:");
	row.setValueByName("Cab4", query.get("X.NOMBREF"));

	row = newRow(rows);
	row.setValueByName("Cab3", "Nombre Comercial:");
	row.setValueByName("Cab4", query.get("X.NOMBREC"));
    }

    private void addGeneralRows(Row options, SQLQuery query,
			 	LinkedList rows)
    {
	if (!options.getBooleanByName("GENERALES"))
	    return;

	Row row;

	row = newRow(rows);
	row.setValueByName("SECCION", "Datos Generales");

	// The base version fills only Dir1 and Dir2 of this row and leaves Dir3 and Dir4 empty.
	addDniRow(query, newRow(rows));

	row = newRow(rows);
	row.setValueByName("Dir1", "Domicilio:");
	row.setValueByName("Dir2", query.get("X.DOMICILIO"));
	row.setValueByName("Dir3", "Teléfono 1:");
	row.setValueByName("Dir4", query.get("X.TELEFONO1"));

	row = newRow(rows);
	row.setValueByName("Dir1","''  :");
	row.setValueByName("Dir2", query.get("X.DOMICILIO2"));
	row.setValueByName("Dir3", "Teléfono 2:");
	row.setValueByName("Dir4", query.get("X.TELEFONO2"));

	row = newRow(rows);
	row.setValueByName("Dir1", "C. Postal:");
	row.setValueByName("Dir2", query.get("X.CPOSTAL"));
	row.setValueByName("Dir3", "Fax:");
	row.setValueByName("Dir4", query.get("X.FAX"));

	row = newRow(rows);
	row.setValueByName("Dir1", "Población:");
	row.setValueByName("Dir2", query.get("X.POBLACION"));
	row.setValueByName("Dir3", "e-mail:");
	row.setValueByName("Dir4", query.get("X.EMAIL"));

	row = newRow(rows);
	row.setValueByName("Dir1", "Provincia:");
	row.setValueByName("Dir2", query.get("X.PROVINCIA"));
	row.setValueByName("Dir3", "Web:");
	row.setValueByName("Dir4", query.get("X.WEB"));

	row = newRow(rows);
	row.setValueByName("Dir1", "País:");
	row.setValueByName("Dir2", query.get("X.PAIS"));
	row.setValueByName("Dir3", "Contacto:");
	row.setValueByName("Dir4", query.get("X.CONTACTO"));
    }

    void addClassificationRows(Connection conn, Row options,
			       SQLQuery query, LinkedList rows)
    {
	// Returns without adding rows when there is no classifier or CLASIFICACION is unticked.
	if (classifier == null || !options.getBooleanByName("CLASIFICACION"))
	    return;

	String tablaEnlace = classifier.getValue();
	int length = tablaEnlace.length();
	// Takes the last three characters of the panel value. For example, "TIPOSPRO" (the value
	// SupplierFichaListing sets for PROVEEDORES) gives "PROTIPOS". A value shorter than three
	// characters throws StringIndexOutOfBoundsException.
	String tablaTipos = tablaEnlace.substring(length - 3, length) + "TIPOS";

	String codigoContacto = singularNameFor(tableType).toUpperCase();

	StringBuilder sql = new StringBuilder();
	sql.append("SELECT TIPO,T.NOMBRE");
	sql.append(" FROM " + tablaTipos + "," + tablaEnlace + " T");
	sql.append(" WHERE TIPO=T.CODIGO");
	// The INDEX clause filters the link table by the singular column, for example PROVEEDOR, which
	// is bound to the current record's CODIGO.
	sql.append(" ORDER BY " + codigoContacto);
	sql.append(" INDEX " + codigoContacto + "=?");

	PreparedStatement stat = null;
	ResultSet data;

	try {
	    stat = conn.prepareStatement(sql.toString());
	    stat.setObject(1, query.get("CODIGO"));

	    data = stat.executeQuery();

	    // Códigos y nombres de los tipos.
	    ArrayList tipos = new ArrayList();
	    ArrayList nombres = new ArrayList();
	    while (data.next()) {
		tipos.add(data.getString("TIPO"));
		nombres.add(data.getString("T.NOMBRE"));
	    }
	    // The statement is closed before any rows are built. The catch block closes it on failure
	    // too.
	    stat.close();

	    // Saltarse todo si no hay ninguna clasificación.
	    if (tipos.isEmpty())
		return;

	    // The section heading is added only once at least one type was read, so a record with no
	    // classification gets no empty section.
	    Row row = newRow(rows);
	    row.setValueByName("SECCION", "Clasificación");

	    // Dos tipos por fila: código, ':' y nombre.
	    for (int idx = 0; idx < tipos.size(); ++idx) {
		// Even indexes open a new row at Clf0, and odd ones continue it at Clf3. For example,
		// three types give two rows, the second filling only Clf0 to Clf2.
		int base = (idx % 2) * 3;
		if (idx % 2 == 0)
		    row = newRow(rows);

		row.setValueByName("Clf" + base++, tipos.get(idx));
		row.setValueByName("Clf" + base++, ":");
		row.setValueByName("Clf" + base++, nombres.get(idx));
	    }
	} catch (SQLException ex) {
	    // A failure while closing is ignored so that the original SQLException is the one
	    // rethrown.
	    if (stat != null) {
		try {
		    stat.close();
		} catch (SQLException ignored) {
		}
	    }
	    throw sneakyThrow(ex);
	}
    }

    void addObservationRows(Row options, SQLQuery query,
			    LinkedList rows)
    {
	// Skipped when the option is off or the record has no observation text. The column is selected
	// only with the option on.
	if (!options.getBooleanByName("OBSERV")
	    || query.get("X.OBSERV") == null)
	    return;

	Row row;

	row = newRow(rows);
	row.setValueByName("SECCION", "Observaciones");

	row = newRow(rows);
	// The whole text goes into one row; pageAt splits it into cells and spreads them over pages.
	row.setValueByName("OBSERV", query.get("X.OBSERV"));
    }

    //--------------------------------------------------

    // Subclases pueden modificar.
    protected void addDniRow(SQLQuery query, Row row)
    { 
	row.setValueByName("Dir1", "DNI o CIF:");
	row.setValueByName("Dir2", query.get("X.DNICIF"));
    }

    // Relanza la excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
	// T is inferred as RuntimeException at the call site, so the checked exception escapes
	// undeclared. The method never returns; the return type only lets callers write throw.
	throw (T) thrown;
    }

}
