/*
 * Turns a FichaListing's options into one SQL query over the contact table and serves report pages
 * from it, one record at a time. The constructor builds and runs the query, filtered by code range
 * and optional classification. Between calls, pageAt keeps two queues: the layout rows of the
 * current record and the leftover cells of its observation text. It fills each page from them
 * until room runs out. A new record is read only when both queues are empty, and a page that
 * continues a record starts with ". . ." in OBSERV.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class FichaPageSource extends PageSource
{
    final FichaListing owner;

    private Connection connection;
    private Row row;
    private SQLQuery query;

    private ColumnTable table;

    private LinkedList rows = new LinkedList(); // Row
    /**
     * Stays null until the first observation row. After that it holds the cells still to print.
     */
    private LinkedList observations;

    //--------------------------------------------------
    
    FichaPageSource(FichaListing main, Rectangle pageSize, Connection conn,
			    Row options)
    {
	super(pageSize);
	owner = main;

	connection = conn;
	row = options;

	// A template: pageAt copies it for each page, so this one is never filled.
	table = new ColumnTable(getSize(), FontStyles.VAR_9);
	// Las columnas las define el listado.
	owner.defineLayout(table);

	Integer inicio = (Integer)row.getValueByName("INICIO");
	Integer fin = (Integer)row.getValueByName("FIN");

	String tableTypes = null;
	String codeName = null;
	Boolean exclusive = null;
	ArrayList types = null;

	// The classification filter is only supported for CLIENTES, PROVEEDORES and ACREEDORES. A
	// classifier on any other table throws AssertionError.
	if (owner.classifier != null) {
	    if (owner.tableType.equals("CLIENTES")) {
		tableTypes = "CLITIPOS";
		codeName = "CLIENTE";
	    } else if (owner.tableType.equals("PROVEEDORES")) {
		tableTypes = "PROTIPOS";
		codeName = "PROVEEDOR";
	    } else if (owner.tableType.equals("ACREEDORES")) {
		tableTypes = "ACRTIPOS";
		codeName = "ACREEDOR";
	    } else
		throw new AssertionError();

	    exclusive = owner.classifier.getSelection();
	    types = owner.classifier.getItems();
	}

	StringBuilder sql = new StringBuilder();
	ArrayList tables = new ArrayList();
	ArrayList conditions = new ArrayList();
	sql.append("SELECT CODIGO,X.NOMBREF,X.NOMBREC");
	owner.appendSelectColumns(row, sql, tables, conditions);

	// Tables added by the listing follow CONTACTOS X, and their conditions are joined with AND
	// after the base WHERE.
	sql.append(" FROM " + owner.tableType + ",CONTACTOS X");
	for (int idx = 0; idx < tables.size(); ++idx)
	    sql.append("," + (String)tables.get(idx));

	// Sólo si se filtra por clasificación.
	if (types != null)
	    sql.append(",TIPOS_COMPROBAR (?,?,CODIGO,?,?)");

	sql.append(" WHERE TIPO=X.TIPO AND CODIGO=X.CODIGO");
	for (int idx = 0; idx < conditions.size(); ++idx)
	    sql.append(" AND " + (String)conditions.get(idx));

	// Excluir bajas.
	sql.append(" AND X.FBAJA=NULL");

	// Sólo si se filtra por clasificación.
	if (types != null)
	    sql.append(" AND TIPOS_COMPROBAR");

	sql.append(" ORDER BY CODIGO");
	// With inicio 10 and fin 20 this appends INDEX CODIGO>10,CODIGO<20. With both 15 it appends
	// CODIGO=15. With only fin 20 it appends CODIGO<20.
	if (inicio != null || fin != null) {
	    sql.append(" INDEX ");

	    if (inicio != null && fin != null
		&& inicio.intValue() == fin.intValue())
		sql.append("CODIGO=" + inicio);
	    else {
		if (!row.isNullByName("INICIO")) {
		    sql.append("CODIGO>" + inicio);
		    if (!row.isNullByName("FIN"))
			sql.append(',');
		}
		if (!row.isNullByName("FIN"))
		    sql.append("CODIGO<" + fin);
	    }
	}

	query = new SQLQuery(conn, sql.toString());

	// The four placeholders all sit in TIPOS_COMPROBAR, so they exist only when filtering and are
	// numbered from 1 in that order.
	int idx = 1;
	if (types != null) {
	    query.set(idx++, tableTypes);
	    query.set(idx++, codeName);
	    query.set(idx++, exclusive);
	    query.set(idx++, types);
	}
	query.run();
    }

    //==================================================
    // PageSource
    //==================================================

    @Override
    public PageFrame pageAt(int at)
    { 
	PageFrame frame = createElement();
	ColumnTable page = new ColumnTable(table);
	frame.addChild(page);

	// A new record is started only when nothing is pending. When the query has no next record,
	// null is returned to end the pages.
	if (rows.isEmpty() && (observations == null || observations.isEmpty())) {
	    if (!query.hasNext())
		return null;

	    // Se necesitan las filas para las secciones y los campos.
	    owner.fillRecordRows(connection, row, query, rows);
	    owner.addClassificationRows(connection, row, query, rows);
	    owner.addObservationRows(row, query, rows);

	    // The rows are built from the current record before next() moves on.
	    query.next();

	    page.addSeparator("SECCION", "SECCION");
	} else
	    page.setColumnValue("OBSERV", (Object) ". . .");

	page.updateHeights();
	// getMinX serves as the room left: the loop stops at zero, and a section heading needs at
	// least 3.
	while (page.getMinX() > 0
		&& (!rows.isEmpty()
		    || (observations != null && !observations.isEmpty()))) {
	    // Pending observation cells are placed first, one per pass. continue keeps the current row
	    // queued.
	    if (observations != null && !observations.isEmpty()) {
		page.setColumnValue("OBSERV", observations.removeFirst());
		page.updateHeights();
		continue;
	    }

	    Row options = (Row)rows.getFirst();

	    // Section headings are checked before observation and field rows, and a heading that does
	    // not fit is left in the queue, so it starts the next page.
	    if (!options.isNullByName("SECCION")) {
		// Poco espacio: la sección pasa a la página siguiente.
		if (page.getMinX() < 3)
		    return frame;
		page.updateHeights();
		page.setColumnValue("SECCION", options.getValueByName("SECCION"));
		page.addSeparator("SECCION", "SECCION");

	    } else if (!options.isNullByName("OBSERV"))
		observations = page.getCells("OBSERV",
					     options.getStringByName("OBSERV"));
	    else  { // Fila de campos.
		// Copies every template column, null ones included, so empty fields clear the page
		// columns.
		for (int col = 1; col <= options.getColumnCount(); ++col) {
		    String field = options.getColumnName(col);
		    page.setColumnValue(field, options.getValue(col));

		    // Subrayar el valor cuando su etiqueta tiene contenido.
		    String alias = (String)owner.aliases.get(field);
		    if (alias != null && !options.isNullByName(alias)) {
			page.addUnderline(field, field);
		    }
		}

		page.updateHeights();
	    }

	    // A row is dropped only once it has been placed. An observation row is dropped here too,
	    // since its text now sits in observations.
	    rows.removeFirst();
	}

	return frame;
    }
}
