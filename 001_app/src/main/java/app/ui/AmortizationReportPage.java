/*
 * Produces the pages of the amortization listing. The constructor decides from the situation
 * whether disposals are shown, then builds a template table with two lines per asset: a summary
 * line with the amounts, and a detail line with rate, life and dates. It then runs the INF_AMORTIZ
 * procedure. Each pageAt call fills rows from the shared query cursor and adds each row's amounts
 * to running totals. Because cursor and totals carry over from call to call, pages must be
 * produced in order. The totals line reads "Suma y Sigue" while rows remain and "Total" after the
 * last one.
 */
package app.ui;

import db.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class AmortizationReportPage extends PageSource {
	private boolean showDisposals;
	private ColumnTable table;
	private SQLQuery query;
	private ArrayList typeColumns = new ArrayList();
	private ArrayList detailColumns = new ArrayList();
	private BigDecimal totalCost = AppConstants.CERO;
	private BigDecimal totalBase = AppConstants.CERO;
	private BigDecimal totalAccumulated = AppConstants.CERO;
	private BigDecimal totalPending = AppConstants.CERO;
	final AmortizationReport owner;

	AmortizationReportPage(AmortizationReport parent, Rectangle area, Connection connection, Row options) {
		super(area);
		this.owner = parent;
		String situation = options.getStringByName("SITUACION");
		// Disposal mode is detected by comparing the situation's condition string literally; a
		// null situation counts as not disposals.
		this.showDisposals = (situation != null && situation.equals("FECHABAJ<>NULL"));
		// Must come after showDisposals is set, because the last two detail columns depend on it.
		buildColumns();
		this.query = new SQLQuery(connection, "CALL INF_AMORTIZ (?,?,?,?,?)");
		// The five values are set in the order of the procedure's placeholders: type, method,
		// start date, end date, situation.
		int parameterIndex = 1;
		this.query.set(parameterIndex++, options.getValueByName("TIPO"));
		this.query.set(parameterIndex++, options.getValueByName("METODO"));
		this.query.set(parameterIndex++, options.getValueByName("FECHAINI"));
		this.query.set(parameterIndex++, options.getValueByName("FECHAFIN"));
		this.query.set(parameterIndex++, situation);
		this.query.run();
	}

	private void buildColumns() {
		DecimalFormatter amountFormat = new DecimalFormatter(10, 2);
		DateFormatter dateFormat = new DateFormatter();
		this.table = new ColumnTable(getSize(), FontStyles.VAR_9_SCALED_86);
		this.table.addColumn("TIPO", "T", new IntegerFormatter(2));
		this.table.addSpacerAtEnd();
		this.table.addColumn("CODIGO", "Código", new IntegerFormatter(6));
		this.table.addSpacerAtEnd();
		this.table.addColumn("NOMBRE", FontStyles.BOLD_VAR_9_SCALED_86, "Nombre");
		this.table.addSpacerAtEnd();
		this.table.addColumn("COSTEINI", "Coste Ini.", amountFormat);
		this.table.addSpacerAtEnd();
		this.table.addColumn("BASE", "Base", amountFormat);
		this.table.addSpacerAtEnd();
		this.table.addColumn("ACUMULADA", "A.Acumulada", amountFormat);
		this.table.addSpacerAtEnd();
		this.table.addColumn("PENDIENTE", "A.Pendiente", amountFormat);
		// Taken once the summary line's columns are in place; pageAt uses this group to fill and
		// underline that line.
		this.typeColumns = this.table.getColumnOrder();
		this.table.fitWidth();
		// The detail line starts with a spacer reaching NOMBRE's x position, so its columns begin
		// under the name column rather than under TIPO and CODIGO.
		this.table.addSpacer(this.table.getColumnBounds("NOMBRE").x);
		this.table.addColumn("COEF", "Coef.", new DecimalFormatter(5, 2));
		this.table.addSpacerAtEnd();
		this.table.addColumn("VIDAUTIL", "Vida", new DecimalFormatter(4, 2));
		this.table.addSpacerAtEnd();
		this.table.addColumn("FECHAADQ", "Adquisición", dateFormat);
		this.table.addSpacerAtEnd();
		this.table.addColumn("FECHAFIN", "Finalización", dateFormat);
		this.table.addSpacerAtEnd();
		// In disposal mode the detail line ends with the disposal date and reason; otherwise it
		// ends with FIN and METODO.
		if (this.showDisposals) {
			this.table.addColumn("FECHABAJ", "F.Baja", dateFormat);
		} else {
			this.table.addColumn("FIN", "Fin", 0, HAlign.CENTER);
		}
		this.table.addSpacerAtEnd();
		if (this.showDisposals) {
			this.table.addColumn("MOTIVOBAJ");
		} else {
			this.table.addColumn("METODO");
		}
		this.detailColumns = this.table.getColumnOrder();
		this.table.fitWidth();
		Rectangle r = this.table.getColumnBounds("NOMBRE");
		// TOTAL takes NOMBRE's horizontal bounds, right aligned, so the totals label sits just
		// left of the amount columns.
		this.table.addColumn("TOTAL", r.x, r.width, HAlign.RIGHT);
	}

	@Override
	public PageFrame pageAt(int pageIndex) {
		boolean printed = false;
		PageFrame frame = createElement();
		// Each page gets its own table built from the template, so rows from earlier pages are not
		// drawn again.
		ColumnTable detail = new ColumnTable(this.table);
		frame.addChild(detail);
		// Header block: a separator, the summary headers underlined, the detail headers
		// underlined, and a closing separator.
		detail.addSeparator("TIPO", "PENDIENTE");
		detail.underlineGroup(this.typeColumns, false);
		if (this.showDisposals) {
			// The last detail column was added without a title, so its header text is set here to
			// suit the mode.
			detail.setColumnValue("MOTIVOBAJ", (Object) "Motivo de Baja");
		} else {
			detail.setColumnValue("METODO", (Object) "Método");
		}
		detail.underlineGroup(this.detailColumns, false);
		detail.addSeparator("TIPO", "PENDIENTE");
		detail.updateHeights();
		// Amounts are summed before the row's cells are filled, so the totals always include every
		// row drawn on this or earlier pages.
		while ((detail.getMinX() > 4) && (this.query.hasNext())) {
			printed = true;
			this.totalCost = this.totalCost.add(this.query.getBigDecimal("COSTEINI"));
			this.totalBase = this.totalBase.add(this.query.getBigDecimal("BASE"));
			this.totalAccumulated = this.totalAccumulated.add(this.query.getBigDecimal("ACUMULADA"));
			this.totalPending = this.totalPending.add(this.query.getBigDecimal("PENDIENTE"));
			this.owner.fillCells(this.query, this.typeColumns, detail);
			// The summary line is filled first and the detail line second, each from the same
			// cursor row, before the cursor advances.
			this.owner.fillCells(this.query, this.detailColumns, detail);
			detail.updateHeights();
			this.query.next();
		}
		// Checked after the loop: remaining rows give a carried-forward subtotal, otherwise the
		// page shows the grand total.
		if (this.query.hasNext()) {
			detail.setColumnValue("TOTAL", (Object) "Suma y Sigue:");
		} else {
			detail.setColumnValue("TOTAL", (Object) "Total:");
		}
		// Totals are cumulative: page one with costs 100 and 50 shows 150, and a page two with 25
		// shows 175.
		detail.setColumnValue("COSTEINI", this.totalCost);
		detail.setColumnValue("BASE", this.totalBase);
		detail.setColumnValue("ACUMULADA", this.totalAccumulated);
		detail.setColumnValue("PENDIENTE", this.totalPending);
		detail.updateHeights();
		// No page when no rows were left to print
		return printed ? frame : null;
	}
}
