/*
 * Lists collection records joined with client, payment-method and manager contacts and their
 * remittance, one page at a time, with a subtotal per client and a grand total at the end. The
 * constructor builds and runs a single query from the selection row, and buildColumns fixes the
 * column layout. Each pageAt call then copies rows from the shared query cursor into a copy of
 * that layout. Because the cursor and both totals live in fields, pages must be requested in order
 * and each only once.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

class CollectionReport extends PageSource {
	final UnpaidHistoryListing owner;
	ColumnTable table;
	SQLQuery query;	
	/**
	 * Formats the Total lines, while the IMPORTE column itself uses a narrower formatter.
	 */
	DecimalFormatter amountFormat = new DecimalFormatter(12, 2);
	/**
	 * Running sums carried across pageAt calls: subtotal is reset whenever the client code
	 * changes, and grandTotal never is.
	 */
	BigDecimal subtotal = BigDecimal.valueOf(0), grandTotal=BigDecimal.valueOf(0);
	
	CollectionReport(UnpaidHistoryListing owner, Rectangle size, Connection connection, Row selection) {
		super(size);
		this.owner = owner;
		buildColumns();
		StringBuilder stmt = new StringBuilder();
		stmt.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,DOCUMENTO,");
		stmt.append("FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,GESCODIGO,");
		stmt.append("B.NOMBREF,R.REMESA,CAMBIO,IMPORTE ");
		stmt.append("FROM COBROS,CLIENTES L,CONTACTOS C,");
		stmt.append("FORMASPAGO F,CONTACTOS B,COBROSREM R ");
		stmt.append("WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
		stmt.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
		stmt.append("AND GESTIPO=B.TIPO AND GESCODIGO=B.CODIGO ");
		stmt.append("AND CODIGO=R.COBRO");
		Object value;
		// Each date bound is added only when it is present in the selection, so an empty selection
		// lists every row the joins match.
		if (null != (value = selection.getValueByName("FECHAINI")))
			stmt.append(" AND FECHAVEN>='" + value + "'");
        if (null != (value = selection.getValueByName("FECHAFIN")))
        		stmt.append(" AND FECHAVEN<='" + value + "'");
		stmt.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
		// The INDEX clause repeats the filters as key conditions for SQLQuery, and the client and
		// its date range are appended there only when a client is chosen.
		stmt.append(" INDEX SITUACION='3'");
		if (null != (value = selection.getValueByName("CLIENTE"))) {
			stmt.append(",CLIENTE=" + value);
			if (null != (value = selection.getValueByName("FECHAINI")))
				stmt.append(",FECHAVEN>'" + value + "'");
			if (null != (value = selection.getValueByName("FECHAFIN")))
				stmt.append(",FECHAVEN<'" + value + "'");
		}
		query = new SQLQuery(connection, stmt.toString());
		query.run();
	}
	void buildColumns() {
		TextFormatter lookup = new TextFormatter(owner.context.getSummaryLevel());
		DateFormatter dateFormat = new DateFormatter(false);
		table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);
		table.addColumn("CLIENTE", "", lookup);
		table.addSpacerAtEnd();
		table.addColumn("C.NOMBREF", "Cliente", -9);
		table.addSpacerAtEnd();
		table.addColumn("FECHAVEN", "Vencim.", dateFormat);
		table.addSpacerAtEnd();
		table.addColumn("DOCUMENTO", "Documento", -6);
		table.addSpacerAtEnd();
		table.addColumn("FECHADOC", "F.Doc.", dateFormat);
		table.addSpacerAtEnd();
		table.addColumn("FORMAPAGO", "", new TextFormatter(2));
		table.addSpacerAtEnd();
		table.addColumn("F.NOMBRE", "Forma Pago", -5);
		table.addSpacerAtEnd();
		table.addColumn("GESCODIGO", "", lookup);
		table.addSpacerAtEnd();
		table.addColumn("GESNOMBRE", "Banco", -4);
		table.addSpacerAtEnd();
		table.addColumn("REMESA", "Rem.", new TextFormatter(6));
		table.addSpacerAtEnd();
		table.addColumn("IMPORTE", "Importe", new DecimalFormatter(9, 2));
		// The group is captured before TOTAL and TEXTO are added, so the underline spans only the
		// data columns.
		ArrayList group = table.getColumnOrder();
		table.fitWidth();
		table.underlineGroup(group);
		table.addColumn("TOTAL", -1, HAlign.RIGHT);
		Rectangle b = table.getColumnBounds("IMPORTE");
		// Laying TOTAL out from 0 to the right edge of IMPORTE makes the right-aligned total text
		// end under the amounts.
		table.layoutColumns(0, b.x + b.width);
		table.addColumn("TEXTO", FontStyles.FIX_9, -1);
		table.fitWidth();
	}
	@Override
	public PageFrame pageAt(int index) {
		PageFrame page = createElement();
		boolean finished = false;
		ColumnTable row = new ColumnTable(table);
		page.addChild(row);
		while ((row.getMinX() > 3 && query.hasNext())
				|| (row.getMinX() > 2 && query.hasRowAfter())) {
			BigDecimal change = query.getBigDecimal("CAMBIO");
			// The amount is converted with CAMBIO and rounded half-up to cents before it is
			// summed, so the totals equal the sum of the printed values; for example, 10.25 × 1.5
			// = 15.375 becomes 15.38.
			BigDecimal amount = query.getBigDecimal("IMPORTE").multiply(change).setScale(2,RoundingMode.HALF_UP);
			grandTotal = grandTotal.add(amount);
			subtotal = subtotal.add(amount);
			row.setColumnValue("CLIENTE", query.get("CLIENTE"));
			row.setColumnValue("C.NOMBREF",query.get("C.NOMBREF"));
			row.setColumnValue("FECHAVEN",query.get("FECHAVEN"));
			row.setColumnValue("DOCUMENTO",query.get("DOCUMENTO"));
			row.setColumnValue("FECHADOC",query.get("FECHADOC"));
			row.setColumnValue("FORMAPAGO", query.get("FORMAPAGO"));
			row.setColumnValue("F.NOMBRE",query.get("F.NOMBRE"));
			row.setColumnValue("GESCODIGO",query.get("GESCODIGO"));
			// The query column is B.NOMBREF but buildColumns named this column GESNOMBRE, so the
			// value is mapped by hand; REMESA likewise reads R.REMESA.
			row.setColumnValue("GESNOMBRE",query.get("B.NOMBREF"));
			row.setColumnValue("REMESA",query.get("R.REMESA"));
			row.setColumnValue("IMPORTE",amount);
			// Marks the page as holding at least one record; without any record, pageAt returns
			// null instead of the page.
			finished = true;
			row.layoutAndUnderline("CLIENTE", "IMPORTE");
			// The client code is read before next(), since afterwards get returns the following
			// row's values.
			Object code = query.get("CLIENTE");
			query.next();
			// A change of client writes the subtotal line and resets it; the last client's
			// subtotal is written after the loop, because hasNext is false by then.
			if (query.hasNext() &&
					!(code.equals(query.get("CLIENTE")))) {
				row.setColumnValue("TOTAL", (Object) ("Total:    " + this.amountFormat.format(subtotal)));
				row.updateHeights();
				row.updateHeights();
				subtotal = BigDecimal.valueOf(0);
			} 
		}
		// Once the cursor is exhausted, the final client subtotal and the grand total are appended
		// to this page.
		if (!query.hasNext()) {
			row.setColumnValue("TOTAL", (Object) ("Total:    " + this.amountFormat.format(subtotal)));
			row.updateHeights();
			row.updateHeights();
			row.setColumnValue("TOTAL", (Object) ("Total General:    " + this.amountFormat.format(grandTotal)));
			row.updateHeights();
		}
		return finished ? page : null;
	}
}
