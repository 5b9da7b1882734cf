/*
 * Sets up a VAT listing report: the constructor stores the company, type and period, derives the
 * name of the series table and builds the options dialog. The row that dialog binds later feeds
 * createPage and createTextPage.
 */
package app.ui;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

public class VatBookReport extends ReportBase {
	String sumTable, type, period;
	AccountingParams company;
	TypeFilterPanel classFilter;
	
	public VatBookReport(Application context, AccountingParams company, String type, String description) {
		super(context, "Listado de IVA " + description);
		setLandscape(false);
		this.company = company;
		this.type = type;
		// Inserts S after the first three characters, so type IVAREP gives IVASREP; the type must
		// have at least three characters.
		this.sumTable = type.substring(0, 3) + "S" + type.substring(3);
		this.period = description;
		classFilter = new TypeFilterPanel(context);
		new VatReportDialog(this);
	}
	@Override
	public PageSource createPage(Rectangle size, Connection connection,           		
			Row options) {
		return new VatLedgerReport(this, size, connection, options);
	}
	@Override
	public PageSource createTextPage(Rectangle size, Connection connection, Row selection) {
        // TITULO, FECHAINF, PAGINI and MARGENIZQ are the names bound by
        // VatReportDialog.applyLinks.
        ReportPage report = new ReportPage(this, size, selection.getStringByName("TITULO"),
            selection.getDate("FECHAINF"), selection.getIntByName("PAGINI"),
            	selection.getIntByName("MARGENIZQ"));
        return report;
    }
	/**
	 * Defaults the two fields to the first and last day of the current year and attaches
	 * YearRangeValidator to the end field.
	 */
	public static void setYearRange(RecordFrame dialog, DateField startField,
			DateField endField) {
		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(Calendar.YEAR);
		gc.set(year, Calendar.JANUARY, 1);
		dialog.addDefault(startField, new XDate(gc));
		gc.set(year, Calendar.DECEMBER, 31);
		dialog.addDefault(endField, new XDate(gc));
		dialog.showResultFor(endField, new YearRangeValidator(dialog, startField, endField));
	}

}
