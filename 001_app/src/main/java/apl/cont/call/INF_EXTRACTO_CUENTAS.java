/*
 * Produces an account statement: for each selected account, a header row with FECHA null holding
 * its opening debit and credit, then one row per journal line in date, entry and line order,
 * optionally limited to a date range. Accounts come either from an explicit code list or from a
 * code range at the PARCONT movement level, and accounts with a zero balance can be skipped. In
 * consolidated mode run opens one instance of this class per company connection from GEMPRESAS.
 * next then merges their streams by account and date, summing header balances across companies and
 * tagging entry rows with the company key.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

public class INF_EXTRACTO_CUENTAS extends SQLResultSetProcedure {

	private PreparedStatement accountsStatement;

	private PreparedStatement entriesStatement;

	private PreparedStatement nameStatement;

	private ResultSet accountsResult;

	private ResultSet entriesResult;

	/**
	 * Set only when explicit codes were passed; nextAccountCode and getAccountName use it, or
	 * otherwise accountsResult, to tell which source is active.
	 */
	private Iterator accountCodes;

	private PARCONT parcont;

	private SUMAS_CUENTA sumas;

	private Integer level;

	private XDate dayBefore;

	private XDate dateFrom;

	private XDate dateTo;

	private XDate balanceDate;

	private boolean withObservations;

	private boolean showZero;

	private boolean withImputation;

	private boolean consolidated;

	private GEMPRESAS companies;

	/**
	 * The three maps are keyed by company key and filled only in consolidated mode; currentRows
	 * holds each company's next pending row, null once that company has no more.
	 */
	private TreeMap subQueries;

	private TreeMap sumasByCompany;

	private TreeMap currentRows;

	/**
	 * Reused for every non-consolidated row; in consolidated mode it is replaced by a copy and
	 * also holds the best candidate while merging.
	 */
	private SQLRow returnRow = newReturnRow(rowType);


	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("EMPRESA", Types.INTEGER);
		rowType.add("FECHA", Types.DATE);
		rowType.add("ASIENTO", Types.INTEGER);
		rowType.add("LINEA", Types.INTEGER);
		rowType.add("CONCEP", Types.CHAR);
		rowType.add("DOCUM", Types.CHAR);
		rowType.add("CUENTA", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("DEBE", Types.DECIMAL);
		rowType.add("HABER", Types.DECIMAL);
		rowType.add("REPASO", Types.CHAR);
		rowType.add("CONTRAP", Types.CHAR);
		rowType.add("IMPUTACION", Types.CHAR);
		rowType.add("OBSERV", Types.CHAR);
	}

	@Override
	public void run(XArray args) throws SQLException {		
		// Numero de cuenta inicial, final e iterator
		Iterator i = args.iterator();
		dateFrom = XDate.get(i.next());
		dateTo = XDate.get(i.next());
		withObservations = (Boolean) i.next();
		showZero = (Boolean) i.next();
		withImputation = (Boolean) i.next();
		consolidated = (Boolean) i.next();
		boolean find = (Boolean) i.next();
		XArray idCuentas = new XArray();
		while (i.hasNext()) {
			idCuentas.add(i.next());
		}
		if (consolidated)
			executeConsolidated(find, idCuentas);
		else
			execute(find, idCuentas);
	}

	/**
	 * Used only on per-company instances, which run the non-consolidated setup with the parent's
	 * settings on their own connection.
	 */
	private void configure(XDate dateFrom, XDate dateTo, boolean withObservations, boolean showZero,
			boolean withImputation, boolean find, XArray idCuentas) throws SQLException {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.withObservations = withObservations;
		this.showZero = showZero;
		this.withImputation = withImputation;
		execute(find, idCuentas);
	}

	/**
	 * Order matters: close drops previous cursors, level must be loaded before openAccounts binds
	 * it, and initDates creates sumas, which nextRow needs.
	 */
	private void execute(boolean find, XArray idCuentas) throws SQLException {
		close();
		loadLevel();
		computeDayBefore();
		openAccounts(find, idCuentas.iterator());
		initDates();
		openEntries();
	}

	private void executeConsolidated(boolean find, XArray idCuentas) throws SQLException {
		computeDayBefore();
		// GEMPRESAS is created once and kept across runs; conectar supplies the company
		// connections keyed by company.
		if (companies == null) {
			companies = new GEMPRESAS();
			companies.init(this);
		}
		TreeMap empresas = companies.conectar();
		subQueries = new TreeMap();
		sumasByCompany = new TreeMap();
		currentRows = new TreeMap();
		Iterator i = empresas.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			INF_EXTRACTO_CUENTAS iec = new INF_EXTRACTO_CUENTAS();
			iec.init((Connection) e.getValue());
			subQueries.put(e.getKey(), iec);
			SUMAS_CUENTA sc = new SUMAS_CUENTA();
			sc.init((Connection) e.getValue());
			sumasByCompany.put(e.getKey(), sc);
			iec.configure(dateFrom, dateTo, withObservations, showZero, withImputation, find, idCuentas);
			// Each company's first row is primed here so nextConsolidated can compare all heads; a
			// null head means that company yields nothing.
			SQLRow nextRow = iec.nextRow();
			currentRows.put(e.getKey(), nextRow);
		}
	}

	/**
	 * dayBefore is the last day before the range and is used for opening balances;
	 * GregorianCalendar carries the subtraction across month and year starts. With no dateFrom it
	 * stays null and the headers show zero.
	 */
	private void computeDayBefore() {
		dayBefore = null;
		if (dateFrom != null) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dateFrom);
			gc.add(Calendar.DATE, -1);
			dayBefore = new XDate(gc);
		}
	}

	private void loadLevel() throws SQLException {
		// NIVMOV is read only while level is null, then cached for later runs on this instance.
		if (level == null) {
			Statement st = createStatement();
			ResultSet rs = st.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
			rs.next();
			level = (Integer) rs.getObject(1);
			st.close();
		}
	}

	private void openAccounts(boolean find, Iterator i) throws SQLException {
		if (find) {
			accountsStatement = null;
			accountsResult = null;
			accountCodes = i;
			nameStatement = prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
		} else {
			// Range mode consumes exactly two codes, and either may be null to leave that side
			// open; the bounds use > and <, and only accounts at the NIVMOV level are listed.
			accountCodes = null;
			String idInf = (String) i.next();
			String idSup = (String) i.next();
			assert !i.hasNext();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT CODIGO,NOMBRE FROM CUENTAS");
			sb.append(" ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
			if (idInf != null)
				sb.append(",CODIGO>?");
			if (idSup != null)
				sb.append(",CODIGO<?");
			accountsStatement = prepareStatement(sb.toString());
			int index = 1;
			accountsStatement.setObject(index++, level);
			if (idInf != null)
				accountsStatement.setObject(index++, idInf);
			if (idSup != null)
				accountsStatement.setObject(index++, idSup);
			accountsResult = accountsStatement.executeQuery();
		}
	}

	private void initDates() throws SQLException {
		balanceDate = dateTo;
		if (dateTo == null) {
			if (parcont == null) {
				parcont = new PARCONT();
				parcont.init(this);
			}
			// Without dateTo, the zero-balance test uses the date PARCONT returns for 13.
			balanceDate = parcont.getFecha(13);
		}
		if (sumas == null) {
			sumas = new SUMAS_CUENTA();
			sumas.init(this);
		}
	}

	private void openEntries() throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ASIENTO,LINEA,FECHA,CUENTA,CO.NOMBRE,");
		sb.append("DOCUM,CONTRAP,CU.NOMBRE,ESDEBE,VALOR,REPASO");
		if (withImputation)
			sb.append(",IMPUTACION");
		if (withObservations)
			sb.append(",OBSERV");
		sb.append(" FROM APUNTES,CONCONT CO,CUENTAS CU ");
		sb.append("WHERE CONCEP=CO.CODIGO AND CONTRAP=CU.CODIGO ");
		sb.append("ORDER BY CUENTA,FECHA,ASIENTO,LINEA ");
		sb.append("INDEX CUENTA=?");
		if (dateFrom != null)
			sb.append(",FECHA>?");
		if (dateTo != null)
			sb.append(",FECHA<?");
		entriesStatement = prepareStatement(sb.toString());
		// Parameter 1 is the account code, bound per account in nextRow, so the optional date
		// bounds start at index 2.
		int index = 2;
		if (dateFrom != null)
			entriesStatement.setObject(index++, dateFrom);
		if (dateTo != null)
			entriesStatement.setObject(index++, dateTo);
	}

	private String nextAccountCode() throws SQLException {
		if (accountCodes != null)
			return accountCodes.hasNext() ? (String) accountCodes.next() : null;
		if (accountsResult != null)
			return accountsResult.next() ? accountsResult.getString(1) : null;
		else
			// TODO: control de errores
			throw new SQLException();
	}

	private String getAccountName(String code) throws SQLException {
		if (accountCodes != null) {
			nameStatement.setObject(1, code);
			ResultSet rs = nameStatement.executeQuery();
			if (rs.next())
				return rs.getString(1);
			else
				throw new SQLException();
		}
		if (accountsResult != null) {
			return accountsResult.getString(2);
		} else
			// TODO: control de errores
			throw new SQLException();
	}

	private SQLRow nextRow() throws SQLException {
		// Clearing all columns first leaves a header row with FECHA, ASIENTO and the other entry
		// fields null, which isBefore and nextConsolidated use to tell headers from entries.
		returnRow.setNulls();
		while (entriesResult == null) {
			String code = nextAccountCode();
			if (code == null)
				return null;
			// With showZero off, accounts whose SALDO at balanceDate is zero are skipped before
			// their entries are queried.
			if (!showZero) {
				sumas.run(code, balanceDate);
				SQLRow ss = sumas.next();
				BigDecimal tot = ss.getBigDecimal("SALDO");
				if (tot.signum() == 0)
					continue;
			}
			entriesStatement.setObject(1, code);
			entriesResult = entriesStatement.executeQuery();
			// An account with no entries in the range emits nothing; otherwise the cursor stays on
			// the first entry, which the next call reads after this header is returned.
			if (!entriesResult.next())
				entriesResult = null;
			else {
				returnRow.set("CUENTA", code);
				returnRow.set("NOMBRE", getAccountName(code));
				if (dayBefore == null) {
					returnRow.set("DEBE", CTES.CERO);
					returnRow.set("HABER", CTES.CERO);
				} else {
					sumas.run(code, dayBefore);
					SQLRow ss = sumas.next();
					returnRow.set("DEBE", ss);
					returnRow.set("HABER", ss);
				}
				return returnRow;
			}
		}
		// Reached with entriesResult on a current row; after copying, the cursor advances, and
		// once it runs out entriesResult is cleared so the next call moves to the next account.
		returnRow.set("CUENTA", entriesResult);
		returnRow.set("FECHA", entriesResult);
		returnRow.set("ASIENTO", entriesResult);
		returnRow.set("LINEA", entriesResult);
		returnRow.set("CONCEP", entriesResult, "CO.NOMBRE");
		returnRow.set("DOCUM", entriesResult);
		returnRow.set("CONTRAP", entriesResult);
		returnRow.set("NOMBRE", entriesResult, "CU.NOMBRE");
		returnRow.set("REPASO", entriesResult.getBoolean("REPASO") ? "X" : "");
		// Each entry fills only DEBE or HABER according to ESDEBE, and the other stays null from
		// setNulls.
		boolean debit = entriesResult.getBoolean("ESDEBE");
		BigDecimal value = entriesResult.getBigDecimal("VALOR");
		if (debit)
			returnRow.set("DEBE", value);
		else
			returnRow.set("HABER", value);
		if (withImputation)
			returnRow.set("IMPUTACION", entriesResult);
		if (withObservations)
			returnRow.set("OBSERV", entriesResult);
		if (!entriesResult.next())
			entriesResult = null;
		return returnRow;
	}

	/**
	 * Tells whether row should replace the best candidate held in returnRow: a lower CUENTA wins,
	 * and within the same account only a dated row with a strictly earlier FECHA wins. Ties keep
	 * the earlier candidate, so with TreeMap's ascending keys the lowest company key comes first.
	 */
	private boolean isBefore(SQLRow row) {
		if (row == null)
			return false;
		if (returnRow == null)
			return true;
		SQLRow r1 = row;
		SQLRow r2 = returnRow;
		if (r1.getString("CUENTA").compareTo(r2.getString("CUENTA")) < 0)
			return true;
		if (r1.getString("CUENTA").compareTo(r2.getString("CUENTA")) > 0)
			return false;
		if (!(!r1.isNull("FECHA")))
			return false;
		if (!(!r1.isNull("FECHA") || !r2.isNull("FECHA"))) {
		} else {
			assert (!r1.isNull("FECHA") && !r2.isNull("FECHA"));
			Date row2date = r2.getDate("FECHA");
			Date row1date = r1.getDate("FECHA");
			if (row1date.compareTo(row2date) < 0)
				return true;
		}
		return false;
	}

	private SQLRow nextConsolidated() throws SQLException {
		Integer nextKey = null;
		// returnRow serves as the running minimum for isBefore, so it is reset before the scan;
		// the winner is copied because the sub-instance refills its own returnRow on its next
		// call.
		returnRow = null;
		Iterator i = currentRows.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			SQLRow row = (SQLRow) e.getValue();
			if (isBefore(row)) {
				nextKey = (Integer) e.getKey();
				returnRow = new SQLRow(row);
			}
		}
		if (returnRow == null)
			return null;
		// Entry row: only the company it came from is advanced, and the row is tagged with that
		// company's key.
		if (!returnRow.isNull("FECHA")) {
			INF_EXTRACTO_CUENTAS iec = (INF_EXTRACTO_CUENTAS) subQueries.get(nextKey);
			SQLRow row = iec.nextRow();
			currentRows.put(nextKey, row);
			returnRow.set("EMPRESA", nextKey);
			return returnRow;
		} else {
			// Header row: each company whose head is a header for this account adds its balance
			// and is advanced, and each other company adds its dayBefore balance when a start date
			// exists. For example, headers of 100/0 and 40/10 plus a third company at 5/0 give
			// DEBE 145 and HABER 10; EMPRESA stays null on this combined row.
			String cuenta = returnRow.getString("CUENTA");
			BigDecimal debe = CTES.CERO;
			BigDecimal haber = CTES.CERO;
			SQLRow row;
			for (i = currentRows.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				Integer key = (Integer) e.getKey();
				row = (SQLRow) e.getValue();
				if (row != null && cuenta.equals(row.getString("CUENTA"))) {
					assert row.isNull("FECHA");
					debe = debe.add(row.getBigDecimal("DEBE"));
					haber = haber.add(row.getBigDecimal("HABER"));
					INF_EXTRACTO_CUENTAS iec = (INF_EXTRACTO_CUENTAS) subQueries.get(key);
					row = iec.nextRow();
					currentRows.put(key, row);
				} else {
					if (dayBefore != null) {
						row = getSummary(key, cuenta);
						debe = debe.add(row.getBigDecimal("DEBE"));
						haber = haber.add(row.getBigDecimal("HABER"));
					}
				}
			}
			returnRow.set("DEBE", debe);
			returnRow.set("HABER", haber);
			return returnRow;
		}
	}

	/**
	 * Returns the balance of cuenta at dayBefore through the given company's own SUMAS_CUENTA and
	 * connection.
	 */
	private SQLRow getSummary(Integer emp, String cuenta) throws SQLException {
		SUMAS_CUENTA sc = (SUMAS_CUENTA) sumasByCompany.get(emp);
		sc.run(cuenta, dayBefore);
		return sc.next();
	}

	@Override
	public SQLRow next() throws SQLException {
		if (consolidated)
			return nextConsolidated();
		else
			return nextRow();
	}

	@Override
	public void close() throws SQLException {
		close(accountsStatement);
		accountsStatement = null;
		accountsResult = null;
		close(entriesStatement);
		entriesStatement = null;
		entriesResult = null;
		close(nameStatement);
		nameStatement = null;
		close(parcont);
		parcont = null;
		close(sumas);
		sumas = null;
		// Sub-instances and their SUMAS_CUENTA exist only in consolidated mode, which is detected
		// by currentRows being set.
		if (currentRows != null) {
			Iterator i = subQueries.values().iterator();
			while (i.hasNext()) {
				INF_EXTRACTO_CUENTAS aux_extract = (INF_EXTRACTO_CUENTAS) i.next();
				aux_extract.close();
			}
			i = sumasByCompany.values().iterator();
			while (i.hasNext()) {
				SUMAS_CUENTA sums = (SUMAS_CUENTA) i.next();
				sums.close();
			}
			subQueries.clear();
			subQueries = null;
			sumasByCompany.clear();
			sumasByCompany = null;
			currentRows.clear();
			currentRows = null;
		}
		close(companies);
		companies = null;
	}
}
