/*
 * Produces a fixed-asset report one row per call. For each asset that passes the filters it
 * returns a header row, then each depreciation data row of the asset, and after each data row the
 * stored depreciation lines of that data row marked "Acumulada". After the last data row it
 * returns projected yearly lines marked "Pendiente" up to the planned end date. run reads the
 * accounting period from PARCONT, opens the main asset query and prepares the per-asset detail
 * statements, and next walks the nested cursors as a state machine. The selector supplies each
 * asset's accumulated amount and planned end, and the calculator computes each projected line from
 * the running total kept in accumuled.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_AMORTIZ_FICHAS extends SQLResultSetProcedure {
	private PreparedStatement mainStatement;
	private PreparedStatement dataStatement;
	private PreparedStatement linesStatement;
	private ResultSet mainResults;
	private ResultSet dataResults;
	private ResultSet linesResults;
	private AMORTIZ_SELECT selector;
	private AMORTIZ_CALCULAR calculator;
	/**
	 * Scratch calendar shared by all date arithmetic in run and next; each use starts with setTime
	 * before adding, so nothing carries over between uses.
	 */
	private GregorianCalendar calendar;
	/**
	 * Running depreciation total of the current asset: seeded from the selector's ACUMULADA when
	 * the asset header is read and increased by each projected amount, so every projection
	 * continues from the previous one.
	 */
	private BigDecimal accumuled;
	private XDate startDate, endDate;
	/**
	 * currentDate is the date of the last line emitted for the current asset, stored or projected,
	 * and is where the next projection starts; limitDate is the planned end date from the
	 * selector, and no projection is made once currentDate reaches it.
	 */
	private XDate currentDate, limitDate;
	/**
	 * Single reused output row covering header, data and line columns; next clears it on every
	 * call, so a caller must read it before calling again.
	 */
	private final SQLRow returnRow;

	public INF_AMORTIZ_FICHAS() {
		calendar = new GregorianCalendar();
		returnRow = newReturnRow(ROW_TYPE);
	}

	@Override
	public void run(XArray args) throws SQLException {
		// Arguments in order: asset type, asset code, lower bound on acquisition date, upper bound
		// on end date and an extra condition; any of them may be null.
		Iterator it = args.iterator();
		Integer type = (Integer)it.next();
		Integer number = (Integer)it.next();
		XDate dateFrom = (XDate)it.next();
		XDate dateTo = (XDate)it.next();
		String selectedIds = (String)it.next();
		assert !it.hasNext();
		// Releases statements left from a previous run before new ones are prepared.
		close();
		Statement s = createStatement();
		// The period bounds read here decide which projected step lands on the period start and
		// how far each step reaches.
		ResultSet rs = s.executeQuery("SELECT FECHA12,FECHA13 FROM PARCONT WHERE CODIGO=1");
		rs.next();
		startDate = (XDate)rs.getObject(1);
		endDate = (XDate)rs.getObject(2);
/* SI ENDDATE>=STARTDATE+1 AÑO, SE OPERA COMO SI ENDDATE=STARTDATE+1 AÑO-1 DÍA */
		calendar.setTime(startDate);
		calendar.add(Calendar.YEAR, 1);
		XDate nextStart = new XDate(calendar);
		if (endDate.compareTo(nextStart) >= 0) {
			calendar.add(Calendar.DATE, -1);
			endDate = new XDate(calendar);
		}
		s.close();
		// The main query is executed at once; the detail statements are only prepared here and are
		// executed from next for each asset.
		queryMain(type, number, dateFrom, dateTo, selectedIds);
		prepareDetailQueries();
	}

	/**
	 * Builds and executes the asset query. The retirement or selectedIds condition and the date
	 * filters apply only when no exact asset is requested, that is, unless both type and code are
	 * given. Type alone, or type with code, become INDEX key parameters after ORDER BY.
	 */
	private void queryMain(Integer type, Integer number, XDate dateFrom,
			XDate dateTo, String selectedIds) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT TIPO,T.NOMBRE,CODIGO,NOMBRE,NUEVO,FECHAADQ,");
		sql.append("FECHAFIN,FECHABAJ,MOTIVOBAJ,CUINMOV,CUAMACU,CUDOTAC,");
		sql.append("C.NOMBRE,OBSERV FROM AMORTIZ,AMORTIP T,CUENTAS C ");
		sql.append("WHERE TIPO=T.CODIGO AND CUDOTAC=C.CODIGO ");
		if (type == null || number == null) {
			if (selectedIds == null) {
				sql.append("AND FECHABAJ=NULL");
			} else {
				sql.append("AND " + selectedIds);
			}
			if (dateFrom != null) {
				sql.append(" AND FECHAADQ>=?");
			}
			if (dateTo != null) {
				sql.append(" AND FECHAFIN<=?");
			}
		}
		sql.append(" ORDER BY TIPO,CODIGO");
		if (type != null) {
			sql.append(" INDEX TIPO=?");
			if (number != null) {
				sql.append(",CODIGO=?");
			}
		} else if (number != null) {
			// A code given without a type is rejected before anything is prepared.
			throw new SQLException("No se puede indicar el código sin el tipo.");
		}
		mainStatement = prepareStatement(sql.toString());
		// Values are bound in the order their placeholders were appended: date bounds first, then
		// the INDEX keys. Example: a type, no code and both dates give FECHAADQ, FECHAFIN and TIPO
		// at indexes 1 to 3.
		int index = 1;
		if (type == null || number == null) {
			if (dateFrom != null) {
				mainStatement.setObject(index++, dateFrom);
			}
			if (dateTo != null) {
				mainStatement.setObject(index++, dateTo);
			}
		}
		if (type != null) {
			mainStatement.setObject(index++, type);
		}
		if (number != null) {
			mainStatement.setObject(index++, number);
		}
		mainResults = mainStatement.executeQuery();
	}

	/**
	 * Prepares the two per-asset detail queries: depreciation data rows keyed by asset, and stored
	 * lines keyed by asset and the start date of the data row. The selector and calculator are
	 * created and initialised once and reused by later runs.
	 */
	private void prepareDetailQueries() throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FECHAINI,METODO,M.NOMBRE,COSTEINI,RESIDUAL,");
		sql.append("COEF,PORCENT,ACUMIMP FROM AMORDAT,AMORMET M ");
		sql.append("WHERE METODO=M.CODIGO ");
		sql.append("ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
		dataStatement = prepareStatement(sql.toString());
		sql.setLength(0);
		sql.append("SELECT FECHA,BASE,FACTOR,DIAS,IMPORTE ");
		sql.append("FROM AMORLIN ORDER BY TIPO,CODIGO,FECHAINI ");
		sql.append("INDEX TIPO=?,CODIGO=?,FECHAINI=?");
		linesStatement = prepareStatement(sql.toString());
		if (selector == null) {
			selector = new AMORTIZ_SELECT();
			selector.init(this);
		}
		if (calculator == null) {
			calculator = new AMORTIZ_CALCULAR();
			calculator.init(this);
		}
	}
	
	@Override
	public SQLRow next() throws SQLException {
		// Clearing every column first means each returned row carries only the group of columns
		// set by the branch that produced it.
		returnRow.setNulls();
		// Branches are tried in priority order: remaining stored lines, then the next data row,
		// then a projection, then the next asset. Stored lines of a data row are therefore
		// exhausted before the next data row is read, and projections start only after all data
		// rows of the asset are read.
		if (linesResults != null && linesResults.next()) {
			currentDate = (XDate)linesResults.getObject("FECHA");
			BigDecimal base, factor;
			base = linesResults.getBigDecimal("BASE");
			factor = linesResults.getBigDecimal("FACTOR");
			// A line whose base and factor are both zero is reported with both blank rather than
			// as zeros.
			if (base.signum() == 0 && factor.signum() == 0) {
				base = factor = null;
			}
			returnRow.set("FECHA", currentDate);
			returnRow.set("BASE", base);
			returnRow.set("FACTOR", factor);
			returnRow.set("DIAS", linesResults);
			returnRow.set("IMPORTE", linesResults);
			returnRow.set("SITUACION", "Acumulada");
			return returnRow;
		} else if (dataResults != null && dataResults.next()) {
			BigDecimal amount = dataResults.getBigDecimal("COSTEINI");
			BigDecimal residual = dataResults.getBigDecimal("RESIDUAL");
			BigDecimal previous = dataResults.getBigDecimal("ACUMIMP");
			// Pending base is the initial cost minus the residual value minus the amount
			// previously charged. Example: cost 1000, residual 100 and previous 300 give a base of
			// 600.
			BigDecimal base = amount.subtract(residual).subtract(previous);
			BigDecimal factor = AMORTIZ_SELECT.ajustarCoef((Integer)dataResults.getObject("METODO"), dataResults.getBigDecimal("COEF"));
			returnRow.set("FECHAINI", dataResults);
			returnRow.set("METODO", dataResults.getString("M.NOMBRE"));
			returnRow.set("COSTEINI", amount);
			returnRow.set("RESIDUAL", residual);
			returnRow.set("COEF", factor);
			returnRow.set("PORCENT", dataResults);
			returnRow.set("ACUMIMP", previous);
			returnRow.set("BASE", base);
			// El método 5 no tiene líneas de amortización
			if (dataResults.getInt("METODO") == 5) {
				// Leaving linesResults null also stops projections for this asset, because the
				// projection branch needs a lines cursor that is not null.
				linesResults = null;
			} else {
				// Keys come from the current main row and this data row, so only the lines of this
				// data period are read.
				linesStatement.setObject(1, mainResults.getObject("TIPO"));
				linesStatement.setObject(2, mainResults.getObject("CODIGO"));
				linesStatement.setObject(3, dataResults.getObject("FECHAINI"));
				linesResults = linesStatement.executeQuery();
			}
			return returnRow;
		} else if (linesResults != null && currentDate != null && mainResults.getObject("FECHAFIN") == null
				&& currentDate.compareTo(limitDate) < 0) {
			// Projection branch, reached once the data rows are exhausted, only for assets without
			// FECHAFIN and while the last date is before the planned end; last holds the date the
			// projected period starts from.
			XDate last = currentDate;
			// Choosing the next date: a date inside the accounting period (after startDate, up to
			// endDate) jumps to startDate plus one year. Any other date moves one year ahead, but
			// is pulled back to startDate if that year would cross it. Example: a last date two
			// months before startDate steps to startDate, not to a date ten months into the
			// period.
			if (currentDate.compareTo(startDate) > 0 && currentDate.compareTo(endDate) <= 0) {
				calendar.setTime(startDate);
				calendar.add(Calendar.YEAR, 1);
				currentDate = new XDate(calendar);
			} else {
				calendar.setTime(currentDate);
				calendar.add(Calendar.YEAR, 1);
				currentDate = new XDate(calendar);
				if (last.compareTo(startDate) < 0 && currentDate.compareTo(startDate) > 0) {
					currentDate = startDate;
				}
			}
			// The calculator computes one line from last to currentDate using the running total;
			// its IMPORTE is added to accumuled so the following projection builds on it.
			calculator.run(false, currentDate, (Integer)mainResults.getObject("TIPO"),
					(Integer)mainResults.getObject("CODIGO"), last, accumuled);
			SQLRow tempRow = calculator.next();
			BigDecimal pending = tempRow.getBigDecimal("IMPORTE");
			accumuled = accumuled.add(pending);
			returnRow.set("FECHA", tempRow);
			returnRow.set("BASE", tempRow);
			returnRow.set("FACTOR", tempRow);
			returnRow.set("DIAS", tempRow);
			returnRow.set("IMPORTE", pending);
			returnRow.set("SITUACION", "Pendiente");
			return returnRow;
		} else if (mainResults.next()) {
			// New asset: copies the main columns, then asks the selector for the asset's
			// accumulated figures and planned end.
			returnRow.set("TIPO", mainResults);
			returnRow.set("T.NOMBRE", mainResults);
			returnRow.set("CODIGO", mainResults);
			returnRow.set("NOMBRE", mainResults);
			returnRow.set("CUINMOV", mainResults);
			returnRow.set("CUAMACU", mainResults);
			returnRow.set("CUDOTAC", mainResults);
			returnRow.set("C.NOMBRE", mainResults);
			returnRow.set("NUEVO", mainResults);
			returnRow.set("FECHAADQ", mainResults);
			returnRow.set("FECHAFIN", mainResults);
			returnRow.set("FECHABAJ", mainResults);
			returnRow.set("MOTIVOBAJ", mainResults);
			returnRow.set("OBSERV", mainResults);
			selector.run((Integer)mainResults.getObject("TIPO"), (Integer)mainResults.getObject("CODIGO"));
			SQLRow tempRow = selector.next();
			// currentDate starts the day before the selector's FECHAINI; each stored line read
			// later overwrites it with that line's date.
			calendar.setTime(tempRow.getDate("FECHAINI"));
			calendar.add(Calendar.DATE, -1);
			currentDate = new XDate(calendar);
			limitDate = tempRow.getDate("FECHAPFIN");
			accumuled = tempRow.getBigDecimal("ACUMULADA");
			returnRow.set("ACUMULADA", accumuled);
			returnRow.set("VIDAUTIL", tempRow);
			returnRow.set("PENDIENTE", tempRow);
			returnRow.set("FECHAPFIN", tempRow);
			dataStatement.setObject(1, mainResults.getObject("TIPO"));
			dataStatement.setObject(2, mainResults.getObject("CODIGO"));
			// Opening the data cursor here makes the next call return this asset's first data row.
			dataResults = dataStatement.executeQuery();
			return returnRow;
		} else {
			// Null marks the end of the report.
			return null;
		}
	}

	/**
	 * Closes the three statements and drops their cursors. The selector and calculator are closed
	 * but their fields are kept, so prepareDetailQueries does not create or initialise them again.
	 */
	@Override
	public void close() throws SQLException {
		close(mainStatement);
		mainStatement = null;
		mainResults = null;
		close(dataStatement);
		dataStatement = null;
		dataResults = null;
		close(linesStatement);
		linesStatement = null;
		linesResults = null;
		close(selector);
		close(calculator);
	}

	/**
	 * One flat column layout shared by header, data, stored and projected rows; each kind of row
	 * fills only its own subset.
	 */
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	
	static {
		ROW_TYPE.add("TIPO", Types.INTEGER);
		ROW_TYPE.add("T.NOMBRE", Types.CHAR);
		ROW_TYPE.add("CODIGO", Types.INTEGER);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("CUINMOV", Types.CHAR);
		ROW_TYPE.add("CUAMACU", Types.CHAR);
		ROW_TYPE.add("CUDOTAC", Types.CHAR);
		ROW_TYPE.add("C.NOMBRE", Types.CHAR);
		ROW_TYPE.add("NUEVO", Types.BIT);
		ROW_TYPE.add("FECHAADQ", Types.DATE);
		ROW_TYPE.add("VIDAUTIL", Types.DECIMAL);
		ROW_TYPE.add("ACUMULADA", Types.DECIMAL);
		ROW_TYPE.add("PENDIENTE", Types.DECIMAL);
		ROW_TYPE.add("FECHAPFIN", Types.DATE);
		ROW_TYPE.add("FECHAFIN", Types.DATE);
		ROW_TYPE.add("FECHABAJ", Types.DATE);
		ROW_TYPE.add("MOTIVOBAJ", Types.CHAR);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("FECHAINI", Types.DATE);
		ROW_TYPE.add("METODO", Types.CHAR);
		ROW_TYPE.add("COSTEINI", Types.DECIMAL);
		ROW_TYPE.add("RESIDUAL", Types.DECIMAL);
		ROW_TYPE.add("ACUMIMP", Types.DECIMAL);
		ROW_TYPE.add("COEF", Types.DECIMAL);
		ROW_TYPE.add("PORCENT", Types.DECIMAL);
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("BASE", Types.DECIMAL);
		ROW_TYPE.add("FACTOR", Types.DECIMAL);
		ROW_TYPE.add("DIAS", Types.INTEGER);
		ROW_TYPE.add("IMPORTE", Types.DECIMAL);
		ROW_TYPE.add("SITUACION", Types.CHAR);
	}
}
