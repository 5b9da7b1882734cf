/*
 * Prints the amortization forecast as a paged table. The constructor builds a template ColumnTable
 * and runs AMORTIZ_CALCULAR for the chosen FECHA. Each pageAt call copies the template and fills
 * rows from the shared query cursor. The cursor and runningTotal persist across calls, so pages
 * must be requested in order, and the grand total appears only on the page where the rows run out.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class AmortizCalcPage extends PageSource {
	private ColumnTable table;
	private ArrayList columns;
	private BigDecimal runningTotal=AppConstants.CERO;
	private DecimalFormatter amountFormat=new DecimalFormatter(10,2);
	private SQLQuery query;
	final AmortizForecastReport owner;

	AmortizCalcPage(AmortizForecastReport report,Rectangle pageSize,
		Connection connection,Row params) {
		super(pageSize);
		// owner must be set before buildTable, which reads owner.params for the CODIGO width.
		owner=report;
		buildTable(params);
		query=new SQLQuery(connection,"CALL AMORTIZ_CALCULAR (FALSE,?)");
		query.set(1,params.getValueByName("FECHA"));
		query.run();
	}

	private void buildTable(Row params) {
		table=new ColumnTable(getSize(),FontStyles.VAR_9_SCALED_86);
		table.addColumn("TIPO","",new IntegerFormatter(2));
		table.addSpacerAtEnd();
		table.addColumn("T_NOMBRE","Tipo",-2);
		table.addSpacerAtEnd();
		table.addColumn("CODIGO","C\u00f3digo",new IntegerFormatter(
			owner.params.getSummaryLevel()));
		table.addSpacerAtEnd();
		table.addColumn("NOMBRE","Nombre",-3);
		table.addSpacerAtEnd();
		table.addColumn("FECHA","Fecha",new DateFormatter());
		table.addSpacerAtEnd();
		table.addColumn("BASE","Base",new DecimalFormatter(9,2));
		table.addSpacerAtEnd();
		table.addColumn("FACTOR","Factor",new DecimalFormatter(9,2));
		table.addSpacerAtEnd();
		table.addColumn("DIAS","D\u00edas",new IntegerFormatter(5));
		table.addSpacerAtEnd();
		table.addColumn("IMPORTE","Importe",new DecimalFormatter(9,2));
		// Captured before TEXTO and TOTAL are added, so fillCells and underlineGroup touch only
		// the data columns.
		columns=table.getColumnOrder();
		table.fitWidth();
		table.addColumn("TEXTO",FontStyles.FIX_9);
		table.fitWidth();
		table.addColumn("TOTAL",-1,HAlign.RIGHT);
		Rectangle columnBounds=table.getColumnBounds("IMPORTE");
		// Lays the columns out from the left edge to IMPORTE's right edge, so the right-aligned
		// TOTAL ends where the amounts end.
		table.layoutColumns(0,columnBounds.x+columnBounds.width);
		// Set on the template, so every page copied from it repeats the "Hasta" date line.
		table.setColumnValue("TEXTO",
			(Object)("Hasta  "+
			params.getDate("FECHA").getDMY()));
		table.updateHeights();
		table.updateHeights();
		table.underlineGroup(columns);
	}

	@Override
	public PageFrame pageAt(int pageNumber) {
		boolean rowPrinted=false;
		PageFrame page=createElement();
		ColumnTable columnTable=new ColumnTable(table);
		page.addChild(columnTable);
		// Rows continue while getMinX() is above 3, or above 1 while hasRowAfter() holds.
		while (columnTable.getMinX()>3 && query.hasNext() ||
			columnTable.getMinX()>1 && query.hasRowAfter()) {
			rowPrinted=true;
			// runningTotal is a field, so it sums IMPORTE over every row of every page, not just
			// this one.
			runningTotal=runningTotal.add(query.getBigDecimal("IMPORTE"));
			owner.fillCells(query,columns,columnTable);
			query.next();
		}
		// Only the page that uses up the cursor after printing a row gets the total. A page that
		// printed nothing returns null instead.
		if (rowPrinted && !query.hasNext()) {
			columnTable.updateHeights();
			columnTable.setColumnValue("TOTAL",
				(Object)("Total:    "+amountFormat.format(runningTotal)));
			columnTable.updateHeights();
		}
		return rowPrinted ? page : null;
	}
}
