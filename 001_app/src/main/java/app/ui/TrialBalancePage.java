/*
 * Lays out the trial balance as printed pages from the INF_BALANCE_SUMAS_Y_SALDOS procedure. The
 * constructor builds a template table once and runs the query. Each pageAt call copies the
 * template, writes result rows while space remains and advances the shared cursor. The four
 * running totals live in fields across calls, so pages must be requested in order, each carrying
 * the previous page's totals.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class TrialBalancePage extends PageSource {
	private SQLQuery query;
	private ColumnTable table;
	private Row params;
	/**
	 * Running sums of the debit and credit totals and of the two balance columns, over all rows
	 * written so far.
	 */
	private BigDecimal debeTotal = AppConstants.CERO;
	private BigDecimal haberTotal = AppConstants.CERO;
	private BigDecimal debeBalanceTotal = AppConstants.CERO;
	private BigDecimal haberBalanceTotal = AppConstants.CERO;
	final TrialBalanceReport context;

	TrialBalancePage(TrialBalanceReport report, Rectangle rectangle, Connection connection, Row record) {
		super(rectangle);
		context = report;
		params = new Row(record);
		buildColumns();
		int index = 1;
		query = new SQLQuery(connection, "CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?)");
		query.set(index++, record.getValueByName("DESDE"));
		query.set(index++, record.getValueByName("HASTA"));
		query.set(index++, record.getValueByName("NIVEL"));
		query.set(index++, record.getValueByName("FECHAFIN"));
		query.set(index++, record.getValueByName("CONSOLIDAR"));
		query.run();
	}

	private void buildColumns() {
		DecimalFormatter amountFormat = new DecimalFormatter(12, 2);
		table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);
		ColumnTable table = this.table;
		table.addColumn("CODIGO", "Cuenta", new TextFormatter(context.module.getMovementLevel()));
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		table.addColumn("NOMBRE", "Título");
		table.addSpacerAtEnd();
		table.addColumn("DEBE", "Sumas Debe", amountFormat);
		table.addColumn("HABER", "Sumas Haber", amountFormat);
		table.addColumn("SDEU", "Saldos Debe", amountFormat);
		table.addColumn("SACRE", "Saldos Haber", amountFormat);
		// Captured before TEXTO and TOTAL are added, so the underline covers only the account and
		// amount columns.
		ArrayList list = table.getColumnOrder();
		table.fitWidth();
		table.addColumn("TEXTO", FontStyles.FIX_9);
		table.fitWidth();
		// The totals label is aligned under the name column
		Rectangle rectangle = table.getColumnBounds("NOMBRE");
		table.addColumn("TOTAL", rectangle.x, rectangle.width, HAlign.RIGHT);
		// The header text shows FECHAFIN in DMY form, plus a consolidated note when CONSOLIDAR is
		// set.
		table.setColumnText("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
		if (params.getBooleanByName("CONSOLIDAR")) {
			table.setColumnText("TEXTO", "  -  consolidado");
		}
		table.updateHeights();
		table.updateHeights();
		table.underlineGroup(list);
	}

	@Override
	public PageFrame pageAt(int pageIndex) {
		PageFrame page = createElement();
		int rowsWritten = 0;
		ColumnTable pageTable = new ColumnTable(table);
		page.addChild(pageTable);
		// Pages after the first open with the totals carried from earlier pages, but only while
		// rows remain.
		if (pageIndex > 1 && query.hasNext()) {
			pageTable.setColumnValue("TOTAL", (Object) "Suma Anterior:");
			pageTable.setColumnValue("DEBE", debeTotal);
			pageTable.setColumnValue("HABER", haberTotal);
			pageTable.setColumnValue("SDEU", debeBalanceTotal);
			pageTable.setColumnValue("SACRE", haberBalanceTotal);
			pageTable.updateHeights();
			pageTable.updateHeights();
		}
		// Rows are written while the table's getMinX() stays above 2 and the cursor still has
		// rows.
		while (pageTable.getMinX() > 2 && query.hasNext()) {
			rowsWritten = 1;
			BigDecimal debit = (BigDecimal) query.get("DEBE");
			BigDecimal credit = (BigDecimal) query.get("HABER");
			BigDecimal creditBalance = AppConstants.CERO;
			BigDecimal debitBalance = AppConstants.CERO;
			// Each row's balance goes to one side only. For example, DEBE 150 and HABER 100 give
			// Saldos Debe 50 and Saldos Haber 0, and equal sums leave both at zero.
			int comparison = debit.compareTo(credit);
			if (comparison > 0) {
				debitBalance = debit.subtract(credit);
			} else if (comparison < 0) {
				creditBalance = credit.subtract(debit);
			}
			debeTotal = debeTotal.add(debit);
			haberTotal = haberTotal.add(credit);
			debeBalanceTotal = debeBalanceTotal.add(debitBalance);
			haberBalanceTotal = haberBalanceTotal.add(creditBalance);
			pageTable.setColumnValue("CODIGO", query.get("CODIGO"));
			pageTable.setColumnValue("NOMBRE", query.get("NOMBRE"));
			pageTable.setColumnValue("DEBE", debit);
			pageTable.setColumnValue("HABER", credit);
			pageTable.setColumnValue("SDEU", debitBalance);
			pageTable.setColumnValue("SACRE", creditBalance);
			pageTable.layoutAndUnderline("CODIGO", "SACRE");
			query.next();
		}
		pageTable.updateHeights();
		// The closing row reads "Suma y Sigue:" when more rows follow and "TOTAL:" on the last
		// page.
		if (query.hasNext()) {
			pageTable.setColumnValue("TOTAL", (Object) "Suma y Sigue:");
		} else {
			pageTable.setColumnValue("TOTAL", (Object) "TOTAL:");
		}
		pageTable.setColumnValue("DEBE", debeTotal);
		pageTable.setColumnValue("HABER", haberTotal);
		pageTable.setColumnValue("SDEU", debeBalanceTotal);
		pageTable.setColumnValue("SACRE", haberBalanceTotal);
		pageTable.updateHeights();
		// Returning null when no row was written marks the end of the report.
		return rowsWritten != 0 ? page : null;
	}
}
