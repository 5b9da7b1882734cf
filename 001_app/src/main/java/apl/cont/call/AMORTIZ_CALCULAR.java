/*
 * Computes, up to a target date, the next amortization line for each open record, or for one
 * record when its type and code are given. run loads the company's fiscal-year dates, prepares the
 * list of open records and the last-line-date query, and opens the list. next walks that list,
 * loads each record with AMORTIZ_SELECT, finds the date calculation resumes from, and fills the
 * shared return row through computeLine. Records already calculated up to the target date are
 * skipped, and next returns null at the end of the list.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Calcular las amortizaciones de las fichas de amortización hasta una fecha.
 */
public class AMORTIZ_CALCULAR extends SQLResultSetProcedure {

	private PreparedStatement listStmt;
	private PreparedStatement dateStmt;
	private ResultSet resultSet;
	private GregorianCalendar calendar = new GregorianCalendar();
	private SQLResultSetProcedure selectProc;
	private XArray args = new XArray();
	private XDate startDate, endDate;
	private XDate date, fromDate;
	private BigDecimal amount;
	private Integer typeKey, codeKey;

	// Registro.

	private final SQLRow row = newReturnRow(rowType);
	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("TIPO", Types.INTEGER);
		rowType.add("T_NOMBRE", Types.CHAR);
		rowType.add("CODIGO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("FECHAINI", Types.DATE);
		rowType.add("FECHA", Types.DATE);
		rowType.add("BASE", Types.DECIMAL);
		rowType.add("FACTOR", Types.DECIMAL);
		rowType.add("CUAMACU", Types.CHAR);
		rowType.add("CUDOTAC", Types.CHAR);
		rowType.add("DIAS", Types.INTEGER);
		rowType.add("IMPORTE", Types.DECIMAL);
		rowType.add("PENDIENTE", Types.DECIMAL);
	}

	// Execution.

	@Override
	public void run(XArray args) throws SQLException {
		// Inicializar.
		Iterator<Object> it = args.iterator();
		boolean bLock = (Boolean)it.next();
		XDate date = XDate.get(it.next());
		Integer typeKey = null, codeKey = null;
		XDate fromDate = null;
		BigDecimal amount = null;
		if (it.hasNext()) {
			typeKey = (Integer)it.next();
			codeKey = (Integer)it.next();
			if (it.hasNext()) {
				fromDate = (XDate)it.next();
				amount = (BigDecimal)it.next();
				assert !it.hasNext();
			}
		}
		run(bLock, date, typeKey, codeKey, fromDate, amount);
	}

	public void run(boolean bLock, XDate date, Integer typeKey, Integer codeKey, XDate fromDate, BigDecimal amount) throws SQLException {
		this.date = date;
		this.typeKey = typeKey;
		this.codeKey = codeKey;
		this.fromDate = fromDate;
		this.amount = amount;
		// Type and code must both be given or both be null.
		if ((typeKey != null) ^ (codeKey != null))
			throw new SQLException("No se puede especificar una clave incompleta de una ficha de amortización.");
		// Statements are prepared again on every run, so those of an earlier run are closed first.
		close();

		// Cargar días.
		loadCompanyDates();
		
		// Preparar buscar fichas.
		prepareQuery(bLock);

		// Preparar buscar fecha.
		prepareDateQuery();

		// Buscar fichas de amortización.
		resultSet = listStmt.executeQuery();
	}

	private void loadCompanyDates() throws SQLException {
		// Inicializar.
		PreparedStatement pstmt = prepareStatement("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1");
		ResultSet rs = pstmt.executeQuery();

		// Cargar días.
		rs.next();
		startDate = (XDate)rs.getObject(1);
		endDate = (XDate)rs.getObject(2);

		// Cerrar.
		pstmt.close();
	}

	private void prepareQuery(boolean bLock) throws SQLException {
		// Inicializar.
		StringBuilder strb = new StringBuilder();
		strb.append("SELECT ");
		if (bLock)
			strb.append("EXCLUSIVE ");
		strb.append("TIPO,CODIGO FROM AMORTIZ ");

		// Orden.
		strb.append("WHERE FECHAFIN=NULL ORDER BY TIPO,CODIGO");

		// Preparar.
		if (typeKey != null)
			strb.append(" INDEX TIPO=?,CODIGO=?");
		listStmt = prepareStatement(strb.toString());
		if (typeKey != null) {
			listStmt.setObject(1, typeKey);
			listStmt.setObject(2, codeKey);
		}
		if (selectProc == null) {
			selectProc = new AMORTIZ_SELECT();
			selectProc.init(this);
		}
	}

	private void prepareDateQuery() throws SQLException {
		// Inicializar.
		dateStmt = prepareStatement(
		  "SELECT FECHA FROM AMORLIN " +
		  "ORDER BY TIPO DESC,CODIGO DESC " +
		  "INDEX TIPO=?,CODIGO=?"
		);
		dateStmt.setFetchSize(1);
	}

	private void computeLine(XDate fromDate, BigDecimal base, int method, XDate startDate, XDate endDate,
	  BigDecimal amortizBase, BigDecimal coefX, BigDecimal porcent) throws SQLException {
		// Inicializar.
		BigDecimal pending = amortizBase.subtract(base);
		XDate date1 = null, date2;
		calendar.setTime(fromDate);
		calendar.add(Calendar.DATE, 1);
		// Days in the year of the day after fromDate, 365 or 366, divide the annual rate; ndays
		// counts days from fromDate to the target date.
		int nedas = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		int ndays = XDate.getElapsedDays(fromDate, date);
		BigDecimal factor, amount;

		// Calcular.
		if (method == 1) {
			factor = coefX;
			// Linear method: BASE times coefX percent a year, prorated by days; BASE 10000, coefX
			// 10 and 365 of 365 days give 1000.00.
			amount = amortizBase.multiply(coefX).multiply(BigDecimal.valueOf(ndays)).divide(BigDecimal.valueOf(100 * nedas), 2, RoundingMode.HALF_UP);
		}
		else if (method == 2) {
			factor = porcent;
			amortizBase = pending;
			// Declining method: the percentage applies to the pending amount, which also becomes
			// the reported base.
			amount = pending.multiply(porcent).multiply(BigDecimal.valueOf(ndays)).divide(BigDecimal.valueOf(100 * nedas), 2, RoundingMode.HALF_UP);
		}
		else if (method == 3 || method == 4) {
			// Methods 3 and 4 spread BASE over periods weighted 1 to periods: coefX 20 gives 5
			// periods, a sum of 15 and a factor of BASE/15 per unit of weight.
			int periods = getPeriodsPerYear(coefX);
			int sum = periods * (periods + 1) / 2;
			int year = yearsBetween(startDate);
			factor = amortizBase.divide(BigDecimal.valueOf(sum), 2, RoundingMode.HALF_UP);
			XDate date0 = previousAnniversary();
			XDate date0b = computeStartDate(startDate);
			XDate date1b = nextAnniversary();
			// In the record's first calendar year fromDate must be the record's own anniversary
			// inside the fiscal year; in later years it must be the last fiscal year-end, so these
			// methods only advance from one year-end onward.
			if (year == 0) {
				if (!fromDate.equals(date0b))
					throw new SQLException();
			}
			else if (!fromDate.equals(date0))
				throw new SQLException("No se ha amortizado hasta " + date0.getDMY());
			int days1b = XDate.getElapsedDays(date0, date1b);
			int days1, days2;
			// Days up to the record's anniversary take this year's weight and days after it the
			// next year's; days1b, the fiscal year's length, divides the weighted sum.
			if (date.compareTo(date0b) <= 0) {
				days1 = XDate.getElapsedDays(date0, date);
				days2 = 0;
			}
			else {
				days1 = XDate.getElapsedDays(date0, date0b);
				days2 = XDate.getElapsedDays(date0b, date);
			}
			BigDecimal decrement1 = CTES.CERO, decrement2 = CTES.CERO;
			int nanual1 = year, nanual2 = year + 1;
			// Method 3 counts down and method 4 up: with 5 periods, year 0 gives weights 6 and 5
			// under method 3, so days before the anniversary count zero, and 0 and 1 under method
			// 4; a weight outside 1 to periods adds nothing.
			if (method == 3) {
				nanual1 = periods - nanual1 + 1;
				nanual2 = periods - nanual2 + 1;
			}
			if (nanual1 >= 1 && nanual1 <= periods)
				decrement1 = factor.multiply(BigDecimal.valueOf(days1)).multiply(BigDecimal.valueOf(nanual1));
			if (nanual2 >= 1 && nanual2 <= periods)
				decrement2 = factor.multiply(BigDecimal.valueOf(days2)).multiply(BigDecimal.valueOf(nanual2));
			amount = decrement1.add(decrement2).divide(BigDecimal.valueOf(days1b), 2, RoundingMode.HALF_UP);
		}
		else
			throw new SQLException();

		// No superar el fin.
		date2 = date;
		// At or past the record's planned end, or when the amount would exceed pending, the line
		// takes all that is pending; past the end, the line date and day count stop at the end
		// date.
		if (date.compareTo(endDate) >= 0 || amount.compareTo(pending) > 0) {
			amount = pending;
			if (date.compareTo(endDate) > 0) {
				date2 = endDate;
				ndays = XDate.getElapsedDays(fromDate, date2);
			}
		}

		// Registro.
		row.set("FECHA", date2);
		row.set("BASE", amortizBase);
		row.set("FACTOR", factor);
		row.set("DIAS", ndays);
		row.set("IMPORTE", amount);
		row.set("PENDIENTE", pending.subtract(amount));
	}

	/**
	 * Periods are 100 divided by coefX, rounded to a whole number: coefX 20 gives 5 and coefX 30
	 * gives 3.
	 */
	private int getPeriodsPerYear(BigDecimal coefX) throws SQLException {
		// Validar.
		if (coefX.signum() <= 0)
			throw new SQLException();

		// Calcular.
		return CTES.CIEN.divide(coefX, 0, RoundingMode.HALF_UP).intValue();
	}

	private XDate previousAnniversary() {
		// Last fiscal year-end strictly before the target date: the day before FECHA0, placed in
		// the target date's year and moved back a year when not earlier; FECHA0 on the first of
		// January and a mid-year target give the previous year's last day.
		calendar.setTime(startDate);
		calendar.add(Calendar.DATE, -1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		calendar.setTime(date);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month);
		XDate date0b = new XDate(calendar);
		if (date0b.compareTo(date) >= 0) {
			calendar.add(Calendar.YEAR, -1);
			date0b = new XDate(calendar);
		}
		return date0b;
	}

	private XDate nextAnniversary() {
		// Next fiscal year-end on or after the target date: FECHA12's day and month in the target
		// year, moved forward a year when earlier than the target.
		calendar.setTime(endDate);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		calendar.setTime(date);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month);
		XDate date1b = new XDate(calendar);
		if (date1b.compareTo(date) < 0) {
			calendar.add(Calendar.YEAR, 1);
			date1b = new XDate(calendar);
		}
		return date1b;
	}

	private XDate computeStartDate(XDate startDate) throws SQLException {
		// The record's anniversary in the current fiscal year: the day before its start date
		// placed in date0's year, moved forward a year when before date0; it must fall between
		// date0 and the next year-end.
		XDate date0 = previousAnniversary();
		XDate date1 = nextAnniversary();
		calendar.setTime(startDate);
		calendar.add(Calendar.DATE, -1);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		calendar.setTime(date0);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month);
		XDate date0b = new XDate(calendar);
		if (date0b.compareTo(date0) < 0) {
			calendar.add(Calendar.YEAR, 1);
			date0b = new XDate(calendar);
		}
		if (date0b.compareTo(date0) < 0 || date0b.compareTo(date1) > 0)
			throw new SQLException();
		return date0b;
	}

	private int yearsBetween(XDate startDate) {
		calendar.setTime(date);
		int year1 = calendar.get(Calendar.YEAR);
		calendar.setTime(startDate);
		int year2 = calendar.get(Calendar.YEAR);
		return year1 - year2;
	}

	@Override
	public SQLRow next() throws SQLException {
		while (resultSet.next()) {
			Integer typeKey = (Integer)resultSet.getObject("TIPO");
			Integer codeKey = (Integer)resultSet.getObject("CODIGO");

			// Cargar amortización.
			args.clear();
			args.add(typeKey);
			args.add(codeKey);
			selectProc.run(args);
			SQLRow amortiz = selectProc.next();

			// Obtener última fecha calculada.
			XDate fromDate = this.fromDate;
			if (fromDate == null) {
				dateStmt.setObject(1, typeKey);
				dateStmt.setObject(2, codeKey);
				ResultSet rs = dateStmt.executeQuery();
				if (rs.next())
					fromDate = (XDate)rs.getObject(1);
				else {
					calendar.setTime(amortiz.getDate("FECHAINI"));
					calendar.add(Calendar.DATE, -1);
					fromDate = new XDate(calendar);
				}
			}

			// Registro.
			if (fromDate.compareTo(date) >= 0)
				continue; // Evitar superar la fecha.
			BigDecimal amortizBase = amount;
			// The amount already amortized is ACUMULADA unless run received one, in either case
			// less ACUMIMP.
			if (amortizBase == null)
				amortizBase = amortiz.getBigDecimal("ACUMULADA");
			amortizBase = amortizBase.subtract(amortiz.getBigDecimal("ACUMIMP"));
			XDate startDate = amortiz.getDate("FECHAINI");
			int method = amortiz.getInt("METODO");
			XDate endDate = amortiz.getDate("FECHAPFIN");
			BigDecimal base = amortiz.getBigDecimal("BASE");
			BigDecimal coefX = amortiz.getBigDecimal("COEFX");
			BigDecimal porcent = amortiz.getBigDecimal("PORCENT");
			computeLine(fromDate, amortizBase, method, startDate, endDate, base, coefX, porcent);
			row.set("FECHAINI", startDate);
			row.set("TIPO", typeKey);
			row.set("T_NOMBRE", amortiz);
			row.set("CODIGO", codeKey);
			row.set("NOMBRE", amortiz);
			row.set("CUAMACU", amortiz);
			row.set("CUDOTAC", amortiz);
			return row;
		}
		return null;
	}

	@Override
	public void close() throws SQLException {
		close(listStmt);
		listStmt = null;
		close(dateStmt);
		dateStmt = null;
		close(selectProc);
	}

}
