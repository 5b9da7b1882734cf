/*
 * Produces the printed pages of the account balance listing from the INF_SALDOS_CUENTAS procedure.
 * The constructor builds a template table once and runs the query. Each pageAt call copies the
 * template, prints carried totals, then fills rows until the space measure from getMinX reaches 2
 * or the data ends, and closes with a subtotal or final total line. Totals live in fields shared
 * across calls, so pages must be produced in order and once each. After the last row, the criteria
 * block can be printed once, and a page with nothing written yields null.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class AccountBalancePage extends PageSource {
	
	/**
	 * The same open query is advanced across pageAt calls; each call continues where the previous
	 * page stopped.
	 */
	private SQLQuery query;
	private ColumnTable table;
	private ArrayList headers;
	private Row params;
	
	/**
	 * Running sums of the four amount columns, kept between pages for the carry-over and closing
	 * lines.
	 */
	private BigDecimal totalDebe = AppConstants.CERO, 
					   totalSaldo = AppConstants.CERO,
					   totalHaber = AppConstants.CERO, 
				       totalActual = AppConstants.CERO;	
	
	final AccountBalanceReport outer;
	

	AccountBalancePage(AccountBalanceReport ctx, Rectangle rect, Connection con, Row prop) {
		super(rect);
		outer = ctx;
		this.params = prop;
		
		buildColumns();

		// Seven placeholders filled in this exact order. SELECCION and the *_NOM names are not
		// sent; they only affect the printed selection.
		this.query = new SQLQuery(con, "CALL INF_SALDOS_CUENTAS (?,?,?,?,?,?,?)");
		
		int i = 1;
		query.set(i++, prop.getValueByName("DESDE"));
		query.set(i++, prop.getValueByName("HASTA"));
		query.set(i++, prop.getValueByName("NIVEL"));
		query.set(i++, prop.getValueByName("SALDOINI"));
		query.set(i++, prop.getValueByName("SALDOFIN"));
		query.set(i++, prop.getValueByName("FECHAFIN"));
		query.set(i++, prop.getValueByName("SALDOCERO"));
		query.run();
	}
	
		
	private void buildColumns() {
				
		DecimalFormatter f12 = new DecimalFormatter(12,2);

		table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);

		table.addColumn("CODIGO", "Código", new TextFormatter(outer.settings.getMovementLevel()));
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		table.addColumn("NOMBRE", "Nombre", -1);
		table.addSpacerAtEnd();		
		table.addColumn("DEBE", "Debe", f12);
		table.addColumn("HABER", "Haber", f12);
		table.addColumn("SALDO", "Saldo", f12);
		table.addColumn("ACTUAL", "Saldo Actual", f12);

		// The header order is captured before TEXTO and TOTAL are added, so fillCells and the
		// underline touch only the nine data columns.
		headers = table.getColumnOrder();
		table.fitWidth();		

		table.addColumn("TEXTO", FontStyles.FIX_9, -1);
		table.fitWidth();
		
		Rectangle secLastRect = table.getColumnBounds("NOMBRE");
		// TOTAL takes NOMBRE's horizontal span, right-aligned, so its label ends just before the
		// amount columns.
		table.addColumn("TOTAL", secLastRect.x, secLastRect.width, HAlign.RIGHT);
		
		// Heading line naming the cutoff date taken from FECHAFIN.
		table.setColumnValue("TEXTO", "Hasta " + " " + params.getDate("FECHAFIN").getDMY());

		table.updateHeights ();
		table.updateHeights ();

		table.underlineGroup(headers);
	}	


	@Override
	public PageFrame pageAt(int pageNum) {
		
		boolean isData = false;
		PageFrame frame = createElement();

		ColumnTable t = new ColumnTable(table);
		frame.addChild(t);
		
		// carry the running totals over from the previous page
		if (pageNum > 1 && query.hasNext()) {
			// The carry-over is skipped when no rows remain, so a page holding only the selection
			// block shows no carried totals.
			t.setColumnValue("TOTAL", "Suma Anterior:");
			t.setColumnValue("DEBE", totalDebe);
			t.setColumnValue("HABER", totalHaber);
			t.setColumnValue("SALDO", totalSaldo);
			t.setColumnValue("ACTUAL", totalActual);
			t.updateHeights();
			t.updateHeights ();
		}
		
		// Each pass writes one query row through fillCells and adds its four amounts to the
		// running sums before advancing.
		while (t.getMinX() > 2 && query.hasNext()) {

			isData = true;
			
			outer.fillCells(query, headers, t);
			
			totalDebe = totalDebe.add(query.getBigDecimal("DEBE"));
			totalHaber = totalHaber.add(query.getBigDecimal("HABER"));
			totalSaldo = totalSaldo.add(query.getBigDecimal("SALDO"));
			totalActual = totalActual.add(query.getBigDecimal("ACTUAL"));

			query.next();
			
	    	// Exactly 2 means the page is full. The label is "Suma y Sigue:" when rows remain and
	    	// "TOTAL:" when this was the last row.
	    	if (t.getMinX() == 2 || !query.hasNext()) {
	    	
	    		t.updateHeights ();
	    		if (query.hasNext()) {	    	
	    			t.setColumnValue("TOTAL", "Suma y Sigue:");
	    		} else {
	    			t.setColumnValue("TOTAL", "TOTAL:");	    			
	    		}

	    		t.setColumnValue("DEBE", totalDebe);
	    		t.setColumnValue("HABER", totalHaber);
	    		t.setColumnValue("SALDO", totalSaldo);
	    		t.setColumnValue("ACTUAL", totalActual);
	    		t.updateHeights();
	    	}
		}
		
		// print the selection criteria once, after the last row
		if (!query.hasNext() && t.getMinX() >= 9 && params.getBooleanByName("SELECCION")) {

			// The page counts as having data even when it holds no rows, for example when the
			// criteria did not fit (getMinX below 9) on the last data page and are printed on a
			// new one.
			isData = true;
			// Cleared so the next call does not print the criteria again. That call writes nothing
			// and so returns null.
			params.setValueByName("SELECCION", false);

			t.updateHeights();
			t.setColumnValue("TEXTO", "SELECCION:");
			
			if (!params.isNullByName("DESDE")) {
				t.setColumnValue("TEXTO", "              Cuenta Inicio:  " + params.getValueByName("DESDE") + "  " + 
						params.getValueByName("DESDE_NOM"));
			}

			if (!params.isNullByName("HASTA")) {
				t.setColumnValue("TEXTO", "                 Cuenta Fin:  " + params.getValueByName("HASTA") + "  " + 
						params.getValueByName("HASTA_NOM"));
			}
			
			t.setColumnValue("TEXTO", "                      Nivel:  " + params.getValueByName("NIVEL"));
			
			t.clearColumn("TEXTO");

			if (!params.isNullByName("SALDOINI")) {
				t.setColumnValue("TEXTO", "               Saldo Inicio:  " + params.getValueByName("SALDOINI"));
			}

			if (!params.isNullByName("SALDOFIN")) {										
				t.setColumnValue("TEXTO", "                  Saldo Fin:  " + params.getValueByName("SALDOFIN"));
			}

			t.setColumnText("TEXTO", "Incluir cuentas con saldo 0:  ");

			if (params.getBooleanByName("SALDOCERO")) {
				t.setColumnValue("TEXTO", "Sí");
			} else {
				t.setColumnValue("TEXTO", "No");
			}

			t.updateHeights ();
		}
		
		// Null means this call wrote neither rows nor criteria.
		return isData ? frame 
				      : null;
	}
}
