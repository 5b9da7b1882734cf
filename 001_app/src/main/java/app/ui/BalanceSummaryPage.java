/*
 * Prints the payment balance summary for PaymentBalanceReport. The name column header depends on
 * the contact type in CONTIP, and rows come from outer.runQuery. Each pageAt call copies the
 * template table, fills rows while getMinX stays at 2 or more, and underlines each row.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class BalanceSummaryPage extends PageSource {
	
	private SQLQuery query;
	private ColumnTable table;
	
	/**
	 * Maps each table column to a query column. PENDIENTES, EMITIDOS and TOTAL each receive two
	 * values in a row, first the C. one and then the S. one.
	 */
	private final String[][] columnMap = new String[][] {
		{ "CODIGO", "CODIGO" },
		{ "NOMBRE", "NOMBRE" },
		{ "PENDIENTES", "C.PENDIENTES" },
		{ "PENDIENTES", "S.PENDIENTES" },
		{ "EMITIDOS", "C.EMITIDOS" },
		{ "EMITIDOS", "S.EMITIDOS" },
		{ "TOTAL", "C.TOTAL" },
		{ "TOTAL", "S.TOTAL" } 
	};
	
	final PaymentBalanceReport outer;


	BalanceSummaryPage(PaymentBalanceReport ctx, Rectangle rect, Connection con, Row prop) {
		super(rect);
		outer = ctx;

		populateColumns(prop);
		this.query = outer.runQuery(con, prop);
	}
	
		
	private void populateColumns(Row prop) {
			
		String tip = prop.getStringByName("CONTIP");
		String contip;
		if ("P".equals(tip)) {
			contip = "Proveedor";
		} else if ("A".equals(tip)) {
			contip = "Acreedor";
		} else {
			// Only "P" and "A" are handled; ContactSearchPanel offers only those two values.
			throw new AssertionError();
		}
		
		DecimalFormatter f12 = new DecimalFormatter(12,2);
		
		table = new ColumnTable(getSize(), FontStyles.VAR_9);
		
		// The code width follows the company summary level, matching the code field in
		// ContactSearchPanel.
		table.addColumn("CODIGO", "", new IntegerFormatter(outer.company.getSummaryLevel()));
		table.addSpacerAtEnd();
		table.addColumn("NOMBRE", contip);
		table.addSpacerAtEnd();
		table.addColumn("PENDIENTES", "Pendientes", f12);
		table.addSpacerAtEnd();
		table.addColumn("EMITIDOS", "Emitidos", f12);
		table.addSpacerAtEnd();
		table.addColumn("TOTAL", "Total", f12);
		
		ArrayList hdr = table.getColumnOrder();
		table.fitWidth();
		table.underlineGroup(hdr);		
	}


	/**
	 * Taken once from PaymentBalanceReport's assertion status. When assertions are on, the loop
	 * checks that each columnMap entry has two elements.
	 */
	private static final boolean assertionsDisabled = !PaymentBalanceReport.class.desiredAssertionStatus();
	
	@Override
	public PageFrame pageAt(int pageNum) {

		PageFrame frame = createElement();
		
		ColumnTable t = new ColumnTable(table);
		// The starting value of getMinX, compared at the end to tell whether any row was written.
		int y0 = t.getMinX();
		
		frame.addChild(t);

		while (query.hasNext() && t.getMinX() >= 2) {						
			
			for (String[] map : columnMap) {
				if (!assertionsDisabled && map.length != 2) throw new AssertionError();
				t.setColumnValue(map[0], query.get(map[1]));
			}
			
			t.underlineAllColumns();
			query.next();
		}
		
		// Returns null when getMinX never fell below its starting value, that is, when no row fit
		// or none remained.
		return (t.getMinX() < y0) ? frame 
								  : null;
	}
}
