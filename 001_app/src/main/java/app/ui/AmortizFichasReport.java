/*
 * Prints asset amortization cards from INF_AMORTIZ_FICHAS, telling rows apart by their columns. A
 * row with TIPO opens a card and fills a block of label/value pairs, a row with FECHAINI opens a
 * method section, and rows with neither are detail lines under that section. The query cursor and
 * pendingNotes persist across pageAt calls; pendingNotes is the card's observation text split into
 * TEXTO cells. Because of this, a card's notes can continue on the next page before any new
 * content starts. Each pageAt returns null when it adds nothing.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class AmortizFichasReport extends PageSource {
	private ColumnTable table;
	private DecimalFormatter amountFormat=new DecimalFormatter(9,2);
	private ArrayList columns;
	private LinkedList pendingNotes;
	private SQLQuery query;
	final AssetCardReport owner;

	AmortizFichasReport(AssetCardReport report,Rectangle pageSize,
		Connection connection,Row params) {
		super(pageSize);
		owner=report;
		buildTable();
		// The five placeholders are filled in order: TIPO, CODIGO, then the three optional
		// filters.
		query=new SQLQuery(connection,"CALL INF_AMORTIZ_FICHAS (?,?,?,?,?)");
		int paramIndex=1;
		query.set(paramIndex++,params.getValueByName("TIPO"));
		query.set(paramIndex++,params.getValueByName("CODIGO"));
		// FECHAINI, FECHAFIN and SITUACION are taken from the parameter row only when it has more
		// than two columns; otherwise they are bound as null.
		if (params.getColumnCount()>2) {
			query.set(paramIndex++,params.getValueByName("FECHAINI"));
			query.set(paramIndex++,params.getValueByName("FECHAFIN"));
			query.set(paramIndex++,params.getValueByName("SITUACION"));
		} else {
			query.set(paramIndex++,(Object)null);
			query.set(paramIndex++,(Object)null);
			query.set(paramIndex++,(Object)null);
		}
		query.run();
	}

	private void buildTable() {
		ColumnTable columnTable;
		table=columnTable=new ColumnTable(getSize(),FontStyles.VAR_9);
		columnTable.addColumn("N",
			new TextFormatter("Cuenta Amortizaci\u00f3n Acumulada WWWWWW"),
			HAlign.RIGHT);
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("V",FontStyles.BOLD_VAR_9);
		columnTable.fitWidth();
		columnTable.addSpacer(columnTable.getColumnBounds("V").x);
		columnTable.addColumn("V1",FontStyles.BOLD_VAR_9,
			new TextFormatter("12345678901234567890"));
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("N2",
			new TextFormatter("Fecha Prevista Finalizaci\u00f3n:"),
			HAlign.RIGHT);
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("V2",FontStyles.BOLD_VAR_9);
		columnTable.fitWidth();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("TEXTO",FontStyles.FIX_9);
		columnTable.addSpacerAtEnd();
		columnTable.fitWidth();
		columnTable.addSpacer(-1);
		columnTable.addColumn("FECHA","Fecha",new DateFormatter());
		columnTable.addSpacerAtEnd();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("BASE","Base",new DecimalFormatter(9,2));
		columnTable.addSpacerAtEnd();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("FACTOR","Factor",new DecimalFormatter(5,2));
		columnTable.addSpacerAtEnd();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("DIAS","D\u00edas",new IntegerFormatter(5));
		columnTable.addSpacerAtEnd();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("IMPORTE","Importe",new DecimalFormatter(9,2));
		columnTable.addSpacerAtEnd();
		columnTable.addSpacerAtEnd();
		columnTable.addColumn("SITUACION","","Acumulada");
		columnTable.addSpacer(-1);
		// Taken once every column is in place; fillCells and underlineGroup use this list for the
		// detail lines.
		columns=columnTable.getColumnOrder();
		columnTable.fitWidth();
	}

	@Override
	public PageFrame pageAt(int pageNumber) {
		PageFrame page=createElement();
		ColumnTable columnTable=new ColumnTable(table);
		page.addChild(columnTable);
		// Baseline for the final check: if getMinX() is unchanged when the method returns, nothing
		// was added and null is returned.
		int startMinX=columnTable.getMinX();
		// Card header: a row with TIPO starts a new asset card
		if (query.hasNext() && query.get("TIPO")!=null &&
			(pendingNotes==null || pendingNotes.isEmpty())) {
			// Reached only when no notes are queued, so a card whose notes spilled onto the next
			// page does not repeat its header there.
			columnTable.addSeparator("N","V");
			columnTable.updateHeights();
			columnTable.setColumnValue("N",(Object)"Tipo:");
			columnTable.setColumnValue("V",
				(Object)(query.get("TIPO")+"  :  "+query.get("T.NOMBRE")));
			columnTable.setColumnValue("N",(Object)"C\u00f3digo:");
			columnTable.setColumnValue("V",
				(Object)(query.get("CODIGO")+"  :  "+query.get("NOMBRE")));
			columnTable.updateHeights();
			columnTable.updateHeights();
			columnTable.setColumnValue("N",(Object)"Cuenta Inmovilizado:");
			columnTable.setColumnValue("V",query.get("CUINMOV"));
			columnTable.setColumnValue("N",
				(Object)"Cuenta Amortizaci\u00f3n Acumulada:");
			columnTable.setColumnValue("V",query.get("CUAMACU"));
			columnTable.setColumnValue("N",(Object)"Cuenta Dotaci\u00f3n:");
			columnTable.setColumnValue("V",
				(Object)(query.get("CUDOTAC")+"  :  "+query.get("C.NOMBRE")));
			columnTable.updateHeights();
			columnTable.updateHeights();
			columnTable.setColumnValue("N",(Object)"Tipo Adquisici\u00f3n:");
			columnTable.setColumnValue("V",
				(Object)(query.getBoolean("NUEVO")?"Nuevo":"Usado"));
			columnTable.setColumnValue("N",(Object)"Fecha Adquisici\u00f3n:");
			columnTable.setColumnValue("V",query.get("FECHAADQ"));
			columnTable.setColumnValue("N",(Object)"Vida \u00datil:");
			columnTable.setColumnValue("V",
				(Object)amountFormat.format(query.get("VIDAUTIL")));
			columnTable.setColumnValue("N2",
				(Object)"Amortizaci\u00f3n Acumulada:");
			columnTable.setColumnValue("V2",
				(Object)amountFormat.format(query.get("ACUMULADA")));
			columnTable.setColumnValue("N2",
				(Object)"Amortizaci\u00f3n Pendiente:");
			columnTable.setColumnValue("V2",
				(Object)amountFormat.format(query.get("PENDIENTE")));
			columnTable.setColumnValue("N2",
				(Object)"Fecha Prevista Finalizaci\u00f3n:");
			columnTable.setColumnValue("V2",query.get("FECHAPFIN"));
			columnTable.setColumnValue("N2",(Object)"Fecha Finalizaci\u00f3n:");
			columnTable.setColumnValue("V2",query.get("FECHAFIN"));
			// The two drop lines are added only for an asset that has FECHABAJ.
			Object dropDate=query.get("FECHABAJ");
			if (dropDate!=null) {
				columnTable.updateHeights();
				columnTable.updateHeights();
				columnTable.setColumnValue("N",
					(Object)"Fecha de Baja en Activo:");
				columnTable.setColumnValue("V",dropDate);
				columnTable.setColumnValue("N",
					(Object)"Motivo de Baja en Activo:");
				columnTable.setColumnValue("V",query.get("MOTIVOBAJ"));
			}
			columnTable.updateHeights();
			columnTable.updateHeights();
			columnTable.addSeparator("N","V");
			// getCells splits OBSERV into TEXTO-sized cells. The new list replaces the previous
			// card's, which the guard above has already found empty.
			pendingNotes=columnTable.getCells("TEXTO",query.getString("OBSERV"));
			if (!pendingNotes.isEmpty()) columnTable.updateHeights();
			// Consumes the header row, so the loops below start from the row after it.
			query.next();
		}
		boolean notesPrinted=false;
		// Note lines go one per row while getMinX() stays above 1; the rest stay queued for the
		// next page.
		while (columnTable.getMinX()>1 && pendingNotes!=null &&
			!pendingNotes.isEmpty()) {
			notesPrinted=true;
			columnTable.setColumnValue("TEXTO",pendingNotes.removeFirst());
			columnTable.updateHeights();
		}
		// The loop above ends with room left only when the notes are all printed. So the header
		// block is closed with an underline only on the page where its notes finish.
		if (notesPrinted && columnTable.getMinX()>1)
			columnTable.layoutAndUnderline("N","V");
		// Method sections (rows with FECHAINI) alternate with their detail rows
		while (true) {
			// A section needs getMinX() above 7, so its block is not split at a page foot.
			// Otherwise control falls to the exit check below.
			if (query.hasNext() && query.get("FECHAINI")!=null &&
				columnTable.getMinX()>7) {
				columnTable.updateHeights();
				columnTable.setColumnValue("N",
					(Object)"M\u00e9todo Amortizaci\u00f3n:");
				columnTable.setColumnValue("V",query.get("METODO"));
				columnTable.updateHeights();
				columnTable.setColumnValue("N",
					(Object)"Fecha Puesta en Marcha:");
				columnTable.setColumnValue("V",query.get("FECHAINI"));
				// The COEF and ACUMIMP lines are left out when their value is zero, and PORCENT
				// when it is null.
				BigDecimal value=query.getBigDecimal("COEF");
				if (value.signum()!=0) {
					columnTable.setColumnValue("N",(Object)"Coeficiente:");
					columnTable.setColumnValue("V",
						(Object)amountFormat.format(value));
				}
				value=query.getBigDecimal("ACUMIMP");
				if (value.signum()!=0) {
					columnTable.setColumnValue("N",
						(Object)"Amortizaci\u00f3n Acumulada Anterior:");
					columnTable.setColumnValue("V",
						(Object)amountFormat.format(value));
				}
				Object percent=query.get("PORCENT");
				if (percent!=null) {
					columnTable.setColumnValue("N",(Object)"Porcentaje:");
					columnTable.setColumnValue("V",
						(Object)amountFormat.format(percent));
				}
				columnTable.setColumnValue("N2",(Object)"Coste Inicial:");
				columnTable.setColumnValue("V2",
					(Object)amountFormat.format(query.get("COSTEINI")));
				columnTable.setColumnValue("N2",(Object)"Valor Residual:");
				columnTable.setColumnValue("V2",
					(Object)amountFormat.format(query.get("RESIDUAL")));
				columnTable.setColumnValue("N2",(Object)"Base Amortizaci\u00f3n:");
				columnTable.setColumnValue("V2",
					(Object)amountFormat.format(query.get("BASE")));
				columnTable.updateHeights();
				columnTable.updateHeights();
				// Loops back, since another section or this section's detail lines may follow.
				query.next();
				continue;
			}
			// Stops when space is down to 3, rows are used up, a new card starts, or a section
			// arrived without room for it; the card header waits for the next pageAt. Example:
			// with startMinX 60 and getMinX() still 60, nothing was added and null is returned.
			if (columnTable.getMinX()<=3 || !query.hasNext() ||
				query.get("TIPO")!=null || query.get("FECHAINI")!=null)
				return startMinX!=columnTable.getMinX() ? page : null;
			// Column headings are underlined before each run of detail lines, including a run that
			// continues on a new page.
			columnTable.underlineGroup(columns);
			// Detail lines continue until space drops to 1 or the next row opens a card or a
			// section; the outer loop then decides again.
			while (columnTable.getMinX()>1 && query.hasNext() &&
				query.get("TIPO")==null && query.get("FECHAINI")==null) {
				owner.fillCells(query,columns,columnTable);
				query.next();
			}
		}
	}
}
