/*
 * Turns a VAT register query into printed page frames. The constructor reads the date range and
 * register type, builds one template ColumnTable in buildColumns and runs the register query. Each
 * pageAt call copies that template, writes the headings, then consumes query rows while room
 * remains. The query cursor and the five running totals are fields shared across calls, so pages
 * come out in sequence and each later page starts from the previous pages' sums. Rows with NOMBRE
 * set but no NUMERO stop the detail loop and are printed as the closing summary by rate.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class VatBookPage extends PageSource {

	/**
	 * Source of the register data.
	 */
	private SQLQuery query;

	/**
	 * Column layout of the page.
	 */
	private ColumnTable table;

	/**
	 * Initial date of the report.
	 */
	private XDate fromDate;

	/**
	 * Final date of the report.
	 */
	private XDate toDate;

	/**
	 * Type of the register, for example IVASOP.
	 */
	private String taxType;

	/**
	 * Names of the columns filled from each register row.
	 */
	private ArrayList columnNames;

	/**
	 * True if the register shows non-deductible VAT.
	 */
	private boolean nonDeductible;

	/**
	 * Sum of the column: IVA y Base.
	 */
	private BigDecimal totalBase = AppConstants.CERO;

	/**
	 * Sum of the column: Recargo y Base.
	 */
	private BigDecimal totalSurchargeBase = AppConstants.CERO;

	/**
	 * Sum of the column: IVA y Importe.
	 */
	private BigDecimal totalTax = AppConstants.CERO;

	/**
	 * Sum of the column: Recargo y Importe.
	 */
	private BigDecimal totalSurchargeTax = AppConstants.CERO;

	/**
	 * Sum of the column: Total.
	 */
	private BigDecimal totalAmount = AppConstants.CERO;

	/**
	 * Report that owns the page.
	 */
	final VatRegisterReport owner;

	// Constructor -----------------------------------------------------------

	/**
	 * Creates a Page for the report.
	 *
	 * @param owner
	 *            Report.
	 * @param rect
	 *            Page size.
	 * @param connect
	 *            Database connection.
	 * @param report
	 *            Values of the report.
	 */
	VatBookPage(VatRegisterReport owner, Rectangle rect, Connection connect, Row report) {
		super(rect);
		this.owner = owner;
		fromDate = report.getDate("FECHAINI");
		toDate = report.getDate("FECHAFIN");

		taxType = owner.getRegisterType(report);
		// Only the IVASOP register without the equivalence surcharge counts as non-deductible;
		// pageAt uses this flag to choose the heading over the RECARGO columns.
		nonDeductible = taxType.equals("IVASOP") && !owner.config.getVatParams().isEquivalenceSurcharge();

		buildColumns();
		// The query is opened once here, and pageAt advances its cursor across all pages, so it is
		// never restarted per page.
		query = owner.runRegisterQuery(connect, report, true);
	}

	/**
	 * Creates the columns of the page.
	 */
	private void buildColumns() {

		DateFormatter dateFormat = new DateFormatter(false);
		DecimalFormatter wideFormat = new DecimalFormatter(12, 2);
		DecimalFormatter amountFormat = new DecimalFormatter(9, 2);
		DecimalFormatter taxFormat = new DecimalFormatter(8, 2);
		DecimalFormatter percentFormat = new DecimalFormatter(4, 2);

		// This table is a template: pageAt copies it for every page and writes values only into
		// the copy.
		table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);
		ColumnTable table = this.table;

		table.addColumn("NUMERO", new IntegerFormatter(6));
		table.addSpacerAtEnd();
		table.addColumn("FECHA", dateFormat);
		table.addSpacerAtEnd();
		table.addColumn("FECHAOPE", "Operación", dateFormat);
		table.addSpacerAtEnd();
		table.addColumn("NOMBRE", -1);
		table.addSpacerAtEnd();
		table.addColumn("DNICIF", FontStyles.FIX_9_SCALED_86,
				new TextFormatter(17));
		table.addSpacerAtEnd();
		table.addColumn("CODIGO", new TextFormatter("WW.123456"));
		table.addSpacerAtEnd();
		table.addColumn("IVABIM", amountFormat);
		table.addSpacerAtEnd();
		table.addColumn("IVAPOR", percentFormat);
		table.addSpacerAtEnd();
		table.addColumn("IVAIMP", taxFormat);
		table.addSpacerAtEnd();
		table.addColumn("RECBIM", amountFormat);
		table.addSpacerAtEnd();
		table.addColumn("RECPOR", percentFormat);
		table.addSpacerAtEnd();
		table.addColumn("RECIMP", taxFormat);
		table.addSpacerAtEnd();
		table.addColumn("TOTAL", amountFormat);

		// The data-column names are captured before the heading and summary columns are added, so
		// fillCells only targets row columns. DOCUMENTO is added and DNICIF removed below because
		// DNICIF is filled separately through getTaxId.
		columnNames = table.getColumnOrder();
		table.fitWidth();
		table.addSpacer(table.getColumnBounds("NOMBRE").x);

		table.addColumn("TNOMBRE", new TextFormatter("Sujeto Pasivo"));
		table.addSpacerAtEnd();
		table.addSpacerAtEnd();
		table.addColumn("DOCUMENTO");
		Rectangle bounds = table.getColumnBounds("CODIGO");
		// TNOMBRE and DOCUMENTO are laid out between 0 and the right edge of CODIGO, so they share
		// the width taken by the columns up to CODIGO.
		table.layoutColumns(0, bounds.x + bounds.width);
		columnNames.add("DOCUMENTO");
		columnNames.remove("DNICIF");

		table.addColumn("TEXTO", FontStyles.FIX_9, -1);
		table.fitWidth();

		table.addColumn("TITULO", FontStyles.BOLD_VAR_9, -1, HAlign.RIGHT);
		table.fitWidth();

		// Heading columns take the bounds of the data columns they span: TTOTAL over TOTAL, IVA
		// over IVABIM to IVAIMP, and RECARGO over RECBIM to RECIMP.
		Rectangle totalBounds = table.getColumnBounds("TOTAL");
		table.addColumn("TTOTAL", totalBounds.x, totalBounds.width, HAlign.CENTER);
		Rectangle ivaBounds = table.getSpanBounds("IVABIM", "IVAIMP");
		table.addColumn("IVA", ivaBounds.x, ivaBounds.width, HAlign.CENTER);
		Rectangle recargoBounds = table.getSpanBounds("RECBIM", "RECIMP");
		table.addColumn("RECARGO", recargoBounds.x, recargoBounds.width, HAlign.CENTER);
		// SUMA runs from 0 to the left edge of IVABIM and is right aligned, so subtotal labels end
		// where the amounts begin.
		table.addColumn("SUMA", 0, table.getColumnBounds("IVABIM").x,
				HAlign.RIGHT);
		table.addSpacer(-1);
		table.addColumn("RESUMEN_BIM", wideFormat);
		table.addSpacerAtEnd();
		table.addColumn("RESUMEN_AL", new TextFormatter("al"));
		table.addSpacerAtEnd();
		table.addColumn("RESUMEN_POR", percentFormat);
		table.addSpacerAtEnd();
		table.addColumn("RESUMEN_NOM", new TextFormatter(" % de Recargo de equivalencia "));
		table.addSpacerAtEnd();
		table.addColumn("RESUMEN_IMP", wideFormat);
		table.addSpacer(-1);
		table.fitWidth();
	}

	/**
	 * Reads a decimal column and treats null as zero, so the running totals never get a null
	 * operand in add.
	 */
	private BigDecimal readDecimal(String column) {
		BigDecimal result = query.getBigDecimal(column);
		return result == null ? AppConstants.CERO : result;
	}

	/**
	 * Writes the five running totals under a label. It serves for the carried-in sum, the
	 * carried-forward sum and the final total.
	 */
	private void addSubtotal(ColumnTable table, String name) {
		table.setColumnValue("SUMA", name + ":  ");
		table.setColumnValue("IVABIM", totalBase);
		table.setColumnValue("IVAIMP", totalTax);
		table.setColumnValue("RECBIM", totalSurchargeBase);
		table.setColumnValue("RECIMP", totalSurchargeTax);
		table.setColumnValue("TOTAL", totalAmount);
		table.layoutAndUnderline("IVABIM", "TOTAL");
	}

	// PageSource Interface --------------------------------------------------

	@Override
	public PageFrame pageAt(int pageno) {
		// Once the cursor is exhausted there are no more pages, and returning null ends paging.
		if (!query.hasNext()) {
			return null;
		}

		PageFrame result = createElement();
		ColumnTable table = new ColumnTable(this.table);
		// getMinX serves as the room left on the page. The loops below stop when it falls under a
		// row's RESTO plus a margin, and this starting value is kept so the end of the method can
		// check whether anything was added.
		int y = table.getMinX();
		result.addChild(table);

		// Both calls write to TEXTO, which puts the report date range in the heading.
		table.setColumnText("TEXTO", "Desde  " + fromDate.getDMY() + "  ");
		table.setColumnText("TEXTO", "Hasta  " + toDate.getDMY());
		table.addSeparator("NUMERO", "TOTAL");
		table.setColumnValue("IVA", "IVA");

		if (nonDeductible) {
			table.setColumnValue("RECARGO", "IVA No Deducible");
		} else {
			table.setColumnValue("RECARGO", "Recargo de Equivalencia");
		}
		table.addUnderline("IVA", "IVA");
		table.addUnderline("RECARGO", "RECARGO");

		table.setColumnText("NUMERO", "\nNº");
		table.setColumnText("CODIGO", "\nArchivo");
		table.setColumnText("FECHA", "\nFecha");
		table.setColumnText("FECHAOPE", "\nOperación");
		table.setColumnText("TNOMBRE", "\nSujeto Pasivo");
		table.setColumnText("DOCUMENTO", "\nDocumento");
		table.setColumnText("DNICIF", "\nNIF");
		table.setColumnText("IVABIM", "\nB.Imponible");
		table.setColumnText("IVAPOR", "\n%");
		table.setColumnText("IVAIMP", "\nImporte");
		table.setColumnText("RECBIM", "\nB.Imponible");
		table.setColumnText("RECPOR", "\n%");
		table.setColumnText("RECIMP", "\nImporte");
		table.setColumnText("TTOTAL", "Total\nFactura");
		table.addSeparator("NUMERO", "TOTAL");

		// The totals fields still hold the sums of all earlier pages, so every page after the
		// first opens with them as Suma Anterior.
		if (pageno > 1) {
			addSubtotal(table, "Suma Anterior");
			table.updateHeights();
		}

		// A detail row is printed only if getMinX is at least its RESTO plus 2 and it is not a
		// summary row, meaning NOMBRE is set while NUMERO is null. For example, with RESTO 10 the
		// row needs a getMinX of 12 or more.
		while (query.hasNext() && (table.getMinX() >= query.getInt("RESTO") + 2
				&& !(query.get("NOMBRE") != null && query.get("NUMERO") == null))) {

			// Amounts are added to the totals before the row is filled, so any row printed here is
			// included in the next subtotal.
			totalBase = totalBase.add(readDecimal("IVABIM"));
			totalTax = totalTax.add(readDecimal("IVAIMP"));
			totalSurchargeBase = totalSurchargeBase.add(readDecimal("RECBIM"));
			totalSurchargeTax = totalSurchargeTax.add(readDecimal("RECIMP"));
			totalAmount = totalAmount.add(readDecimal("TOTAL"));
			// DNICIF is not in columnNames, so it is set here through the owner, and fillCells
			// fills the rest.
			table.setColumnValue("DNICIF", owner.getTaxId(query));
			owner.fillCells(query, columnNames, table);
			query.next();
		}

		// Rows left at this point are either summary rows or detail rows that did not fit.
		if (query.hasNext()) {
			// Remaining rows are the summary by rate: print totals and summary if they fit.
			if (table.getMinX() > query.getInt("RESTO") + 4) {
				table.updateHeights();
				if (table.getMinX() < y) {
					table.addSeparator("NUMERO", "TOTAL");
				}
				table.updateHeights();
				addSubtotal(table, "Total");
				table.updateHeights();
				// Every remaining row is printed as a rate summary line, which drains the cursor,
				// so the next pageAt call returns null.
				while (query.hasNext()) {
					table.setColumnValue("RESUMEN_BIM", query.get("IVABIM"));
					table.setColumnValue("RESUMEN_AL", "al");
					table.setColumnValue("RESUMEN_POR", query.get("IVAPOR"));
					table.setColumnValue("RESUMEN_NOM", query.get("NOMBRE"));
					table.setColumnValue("RESUMEN_IMP", query.get("IVAIMP"));
					table.addUnderline("RESUMEN_BIM", "RESUMEN_IMP");
					table.updateHeights();
					query.next();
				}
			} else { // carry the subtotal to the next page
				// With at least 2 units of room, the current sums are written as Suma y Sigue, and
				// the next page repeats them as Suma Anterior.
				if (table.getMinX() >= 2) {
					table.updateHeights();
					addSubtotal(table, "Suma y Sigue");
				}
			}
		}

		// The frame is returned only if getMinX fell below its starting value; otherwise the
		// result is null.
		return table.getMinX() < y ? result : null;
	}

	// @end PageSource.
}
