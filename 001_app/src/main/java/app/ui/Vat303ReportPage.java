/*
 * Prints the Modelo 303 settlement from the rows INF_IVA_303 returns for the chosen date range.
 * The constructor builds a template ColumnTable once, with header columns for concept, base, rate
 * and quota, followed by concept, total and date-range text columns. pageAt copies the template
 * and consumes query rows until the rows run out or getMinX is no longer positive. The query
 * cursor carries over between calls, so each page continues where the previous one stopped.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class Vat303ReportPage extends PageSource {
	final Vat303Report owner;
	private SQLQuery query;
	private ColumnTable table;

	Vat303ReportPage(Vat303Report owner, Rectangle size, Connection conn,
	Row params) {
		super(size);
		this.owner = owner;
		
		buildLayout(params);

		query = new SQLQuery(conn, "CALL INF_IVA_303 (?,?)");
		query.set(1, params.getValueByName("FECHAINI"));
		query.set(2, params.getValueByName("FECHAFIN"));
		query.run();
	}
	
	private void buildLayout(Row params) {
		ColumnTable table = this.table = new ColumnTable(getSize(),
			FontStyles.VAR_9);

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
		
		// The column order is read here, before the later columns are added, and passed to
		// underlineGroup.
		ArrayList	permanente = table.getColumnOrder();
		table.fitWidth();
		
		// Four spacers set how far the concept column sits from the start of the table.
		for (int i = 0; i < 4; ++i)
			table.addSpacerAtEnd();

		table.addColumn("CONCEPTO", FontStyles.VAR_9);
		table.fitWidth(table.getColumnBounds("TITULO"));
		
		Rectangle	concepto = table.getColumnBounds("CONCEPTO");
		// TOTAL uses CONCEPTO's x and width but is right-aligned, so total labels end where the
		// concept column ends.
		table.addColumn("TOTAL", concepto.x, concepto.width, HAlign.RIGHT);
		
		table.addColumn("TEXTO", FontStyles.FIX_9);
		
		table.fitWidth();
		
		// Two texts go into TEXTO, "Desde" and then "Hasta", each date as day-month-year.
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
		int minX = table.getMinX();
		page.addChild(table);
		
		// The loop runs while getMinX stays positive. The page is returned only if getMinX fell
		// below its starting value.
		while (query.hasNext() && table.getMinX() > 0) {
			String	titulo = query.getString("TIPO");
			String	concepto = query.getString("TOTAL");
			BigDecimal	base = query.getBigDecimal("BASE");
			BigDecimal	porcent = query.getBigDecimal("PORCENT");
			BigDecimal	importe = query.getBigDecimal("IMPORTE");
			
			// The cursor moves before the row is laid out, so the look-ahead below reads the
			// following row.
			query.next();
				
		 	// A row with neither base nor quota is a section title and goes in TITULO.
		 	if (base == null && importe == null) {
				table.setColumnValue("TITULO", titulo);
				table.updateHeights();
				continue;
			}
				
			// A "Total:" line whose base and quota are zero or null is skipped; any other label
			// always prints. Example: "Total:" with base 0 and quota 0 gives no line.
			if (concepto != null) {
				if (!concepto.equals("Total:")
				||  base != null && base.signum() != 0
				||  importe != null && importe.signum() != 0) {
					table.setColumnValue("TOTAL", concepto);
					table.setColumnValue("BASE", base);
					table.setColumnValue("IMPORTE", importe);
					table.layoutAndUnderline("BASE", "IMPORTE");
				}
				// A spacing line is added after the total when the next row is a title (both
				// amounts null) or has a nonzero amount.
				if (table.getMinX() > 0 && query.hasNext()) {
					BigDecimal	valueb = query.getBigDecimal("BASE");
					BigDecimal	valuet = query.getBigDecimal("IMPORTE");
					
					if (valueb == null && valuet == null
					||  valueb != null && valueb.signum() != 0
					||  valuet != null && valuet.signum() != 0) {
						table.updateHeights();
					}
				}
				continue;
			}
			
			// Rate, base and quota are filled only if base or quota is nonzero, so a zero line
			// keeps its concept with blank amounts.
			table.setColumnValue("CONCEPTO", titulo);
			if (base != null && base.signum() != 0
			||  importe != null && importe.signum() != 0) {
				table.setColumnValue("BASE", base);
				table.setColumnValue("PORCENT", porcent);
				table.setColumnValue("IMPORTE", importe);
			}
			
			if (titulo != null) {
				table.layoutAndUnderline("CONCEPTO", "IMPORTE");
			} else {
				table.layoutAndUnderline("BASE", "IMPORTE");
			}
		}

		if (table.getMinX() < minX)
			return page;
		else
			return null;
	}
}
