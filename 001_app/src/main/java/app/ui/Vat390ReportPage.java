/*
 * Prints the Modelo 390 settlement from the rows INF_IVA_390 returns for the chosen dates. A
 * template ColumnTable is built once and copied for each page. Rows form a hierarchy: TITULO
 * headings, GRUPO subheadings, TIPO detail lines and TOTAL lines, each indented by a different
 * number of spacer columns. pageAt reads from a cursor that carries over between calls, stops when
 * the rows run out or getMinX is no longer positive, and returns null if nothing was placed.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class Vat390ReportPage extends PageSource {
	final Vat390Report owner;
	private SQLQuery query;
	private ColumnTable table;

	Vat390ReportPage(Vat390Report owner, Rectangle size, Connection conn,
	Row params) {
		super(size);
		this.owner = owner;
		
		buildLayout(params);

		query = new SQLQuery(conn, "CALL INF_IVA_390 (?,?)");
		query.set(1, params.getValueByName("FECHAINI"));
		query.set(2, params.getValueByName("FECHAFIN"));
		query.run();
	}
	private void buildLayout(Row params) {
		ColumnTable table = this.table = new ColumnTable(getSize(), FontStyles.VAR_9);

		table.addColumn("TITULO", FontStyles.BOLD_VAR_9, "Concepto");
		
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		
		table.addColumn("BASE", "Base Imponible", new DecimalFormatter(12, 2));

		table.addSpacerAtEnd();
		table.addSpacerAtEnd();

		table.addColumn("PORCENT", "Tipo %", new DecimalFormatter(4, 2));
		
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();

		table.addColumn("IMPORTE", "Cuota", new DecimalFormatter(12, 2));
		
		// The order of the four header columns is read before the other columns are added, and
		// passed to underlineGroup.
		ArrayList	permanente = table.getColumnOrder();
		table.fitWidth();
		
		table.addColumn("TEXTO", FontStyles.FIX_9);
		table.fitWidth();

		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		
		// GRUPO and TIPO are fitted to these bounds, and TOTAL takes them as its exact x and
		// width, right-aligned.
		Rectangle	titulo = table.getColumnBounds("TITULO");
		
		table.addColumn("GRUPO", FontStyles.VAR_9);
		table.fitWidth(titulo);

		for (int i = 0; i < 8; ++i)
			table.addSpacerAtEnd();
		
		// TIPO comes after eight more spacers than GRUPO, so detail lines are indented further
		// than group lines.
		table.addColumn("TIPO", FontStyles.VAR_9);
		table.fitWidth(titulo);

		table.addColumn("TOTAL", titulo.x, titulo.width, HAlign.RIGHT);
		
		table.setColumnText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
		
		table.setColumnText("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());

		table.updateHeights();
		
		table.updateHeights();
		
		table.underlineGroup(permanente);
		
		table.updateHeights();
	}
	@Override
	public PageFrame pageAt(int pageNum) {
		PageFrame page = createElement();
		
		ColumnTable table = new ColumnTable(this.table);
		// The starting getMinX is kept so the end of pageAt can tell whether anything was laid
		// out.
		int minX = table.getMinX();
		page.addChild(table);
		
		while (query.hasNext() && table.getMinX() > 0) {
			String	titulo = query.getString("TITULO");
			String	grupo = query.getString("GRUPO");
			String	tipo = query.getString("TIPO");
			String	concepto = query.getString("TOTAL");
			BigDecimal	base = query.getBigDecimal("BASE");
			BigDecimal	porcent = query.getBigDecimal("PORCENT");
			BigDecimal	importe = query.getBigDecimal("IMPORTE");
			
			// Advancing first lets the total branch peek at the row that follows.
			query.next();
				
			// The first non-null label decides a row's kind, checked in the order title, group,
			// total, detail. Example: a row with both TITULO and GRUPO prints only the title.
			if (titulo != null) {
				table.setColumnValue("TITULO", titulo);
				table.updateHeights();
				continue;
			}
			
			if (grupo != null) {
				table.setColumnValue("GRUPO", grupo);
				table.updateHeights();
				continue;
			}
				
			// A "Total:" line with zero or null base and quota is skipped, while other labels
			// always print.
			if (concepto != null) {
				if (!concepto.equals("Total:")
				||  base != null && base.signum() != 0
				||  importe != null && importe.signum() != 0) {
					table.setColumnValue("TOTAL", concepto);
					table.setColumnValue("BASE", base);
					table.setColumnValue("IMPORTE", importe);
					table.layoutAndUnderline("BASE", "IMPORTE");
				}
				// Peeks at the row after the total, which query.next already made current.
				if (table.getMinX() > 0 && query.hasNext()) {
					BigDecimal	valueb = query.getBigDecimal("BASE");
					BigDecimal	valuet = query.getBigDecimal("IMPORTE");
					
					// No blank line when the next row is an empty one without a title.
					if (query.get("TITULO") != null
					||  valueb != null && valueb.signum() != 0
					||  valuet != null && valuet.signum() != 0) {
						table.updateHeights();
					}
				}
				continue;
			}
			
			// Amounts are filled only if base or quota is nonzero, so a zero detail line prints
			// its type alone.
			table.setColumnValue("TIPO", tipo);
			if (base != null && base.signum() != 0
			||  importe != null && importe.signum() != 0) {
				table.setColumnValue("BASE", base);
				table.setColumnValue("PORCENT", porcent);
				table.setColumnValue("IMPORTE", importe);
			}
			
			// A detail row without TIPO lays out only the base to quota columns.
			if (tipo == null) {
				table.layoutAndUnderline("BASE", "IMPORTE");
			} else {
				table.layoutAndUnderline("TIPO", "IMPORTE");
			}
		}

		// The page is returned only if getMinX fell below its starting value; otherwise the result
		// is null.
		if (table.getMinX() < minX)
		return page;
		return null;
	}
}
