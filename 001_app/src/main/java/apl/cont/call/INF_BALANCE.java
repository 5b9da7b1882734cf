/*
 * Returns the lines of a balance sheet one row per call. Each group starts with a heading row of
 * TIPO "G" and continues with epigraph rows carrying three amounts. When a level is given, an
 * epigraph of type "C" is followed by one "X" row for each account with a nonzero amount. run
 * evaluates every epigraph through UTBALANCES with the shared amounts map, and keeps in rows only
 * the visible epigraphs that have some nonzero amount. next first drains any open account cursors,
 * then takes the pending epigraph. A change of group emits a heading without using up the
 * epigraph, and otherwise the epigraph row is emitted and its accounts are opened for the
 * following calls.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Procedimiento "INF_BALANCE" - Procedimiento para lectura por línea (next) devolviendo un ResultSet con resultados.
 * <p>Devuelve las líneas ordenadas según corresponde al balance indicado,
 * tanto líneas de grupo y de epígrafe como líneas de saldos de cuentas.</p>
 * @see SQLResultSetProcedure
 */
public class INF_BALANCE extends SQLResultSetProcedure {
	/**
	 * Length of account codes for the account rows; when null no account rows are produced.
	 */
	private Integer balanceId;
	private Integer levelDigits;
	private XDate startDate, endDate;
	private StringBuilder codeBuilder = new StringBuilder();
	/**
	 * Visible epigraphs with some nonzero amount, collected by run in balance order and walked
	 * through rowIterator with pending as lookahead.
	 */
	private ArrayList rows = new ArrayList();
	private HashMap amounts = new HashMap();
	private UTBALANCES balanceCalc;
	private PreparedStatement lineAccountsStatement;
	private PreparedStatement epigraphStatement;	// Query para leer los epígrafes del balance
	private PreparedStatement epigraphNameStatement;
	private PreparedStatement accountStatement;
	private ResultSet lineAccountsResults;
	private ResultSet accountResults;
	/**
	 * Epigraph not yet emitted; null means the next one has to be fetched from rowIterator.
	 */
	private SQLRow pending;
	private Iterator rowIterator;
	/**
	 * Group of the last heading emitted; reset to empty in run so that an epigraph with a
	 * non-empty group gets a heading first.
	 */
	private String lastGroup = "";
	/**
	 * prefix and the two limits describe the current account line of a "C" epigraph and are
	 * applied to every account read under it.
	 */
	private String prefix;
	private Boolean limitPositive, limitActive;
	/**
	 * Reused output row that is never cleared, so each branch of next sets all six columns itself.
	 */
	private SQLRow outRow;

	public INF_BALANCE() {
		outRow = newReturnRow(ROW_TYPE);
	}
	
	@Override
	public void run(XArray args) throws SQLException {
		// Arguments in order: balance code, date range, account level, then the trial,
		// consolidation and previous-period flags.
		Iterator it = args.iterator();
		balanceId = (Integer)it.next();
		startDate = (XDate)it.next();
		endDate = (XDate)it.next();
		levelDigits = (Integer)it.next();
		boolean forTrial = ((Boolean)it.next()).booleanValue();
		boolean consolidar = ((Boolean)it.next()).booleanValue();
		boolean anteriores = ((Boolean)it.next()).booleanValue();
		
		assert !it.hasNext();
		// State from a previous run is discarded; balanceCalc is created once and reconfigured on
		// every run.
		close();
		rows.clear();
		pending = null;
		amounts.clear();
		lastGroup = "";
		if (balanceCalc == null) {
			balanceCalc = new UTBALANCES();
			balanceCalc.init(this);
		}
		balanceCalc.setConsolidar(consolidar);
		balanceCalc.setAnteriores(anteriores);
		balanceCalc.setAmortizacion(forTrial, levelDigits);
		lineAccountsStatement = prepareStatement(
			"SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU "
			+ "ORDER BY BALANCE,GRUPO,EPIGRAFE "
			+ "INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?");
		epigraphNameStatement = prepareStatement(
			"SELECT TIPO,NOMBRE FROM BALANEPI "
			+ "WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?");
		epigraphNameStatement.setObject(1, balanceId); // El grupo se asigna después
		accountStatement = prepareStatement(
			"SELECT CODIGO,NOMBRE FROM CUENTAS "
			+ "ORDER BY NIVEL,CODIGO "
			+ "INDEX NIVEL=?,CODIGO>?,CODIGO<?");
		accountStatement.setObject(1, levelDigits); // El código se asigna después
		
		// Leer los epígrafes del balance en orden de línea
		epigraphStatement = prepareStatement(
			"SELECT EPIGRAFE,TIPO,SOLOPOS,SOLOACT,GRUPO,INVISIBLE "
			+ "FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA INDEX BALANCE=?");
		epigraphStatement.setObject(1, balanceId);
		// All epigraphs, invisible ones included, are evaluated in group and line order before any
		// row is returned.
		ResultSet rs = epigraphStatement.executeQuery();
		while (rs.next()) {
			String epigraph = rs.getString("EPIGRAFE");
			String epigraphType = rs.getString("TIPO");
			Boolean onlyPositive = (Boolean)rs.getObject("SOLOPOS");
			Boolean onlyActive = (Boolean)rs.getObject("SOLOACT");
			String grupo = rs.getString("GRUPO");
			boolean invisible = rs.getBoolean("INVISIBLE");
			BigDecimal[] buffer = balanceCalc.run(amounts, balanceId, grupo,
				epigraph, epigraphType, onlyPositive.booleanValue(),
				onlyActive.booleanValue(), startDate, endDate);
			// Si es visible y tiene valores a informar, añadirla a la lista
			if (!invisible && (buffer[0].signum() != 0
					|| buffer[1].signum() != 0 || buffer[2].signum() != 0)) {
				// Only the identifying columns are kept; the amounts are fetched again in next
				// when the epigraph is emitted.
				SQLRow tempRow = new SQLRow(GROUP_ROW_TYPE);
				tempRow.set("EPIGRAFE", epigraph);
				tempRow.set("TIPO", epigraphType);
				tempRow.set("SOLOPOS", onlyPositive);
				tempRow.set("SOLOACT", onlyActive);
				tempRow.set("GRUPO", grupo);
				rows.add(tempRow);
			}
		}
		rowIterator = rows.iterator();
	}
	
	/**
	 * Moves the lookahead to the next kept epigraph, or to null at the end of the list.
	 */
	private void advance() {
		pending = rowIterator.hasNext() ? (SQLRow)rowIterator.next() : null;
	}

	/**
	 * hasCurrent and current fetch lazily without consuming, which lets the group-heading branch
	 * look at an epigraph and leave it for the next call.
	 */
	private boolean hasCurrent() {
		if (pending == null) {
			advance();
		}
		return pending != null;
	}	

	private SQLRow current() {
		if (pending == null) {
			advance();
		}
		return pending;
	}

	@Override
	public SQLRow next() throws SQLException {
		// Account rows of the last "C" epigraph are returned before the next epigraph. An account
		// whose three amounts are all zero is skipped by looping.
		while (lineAccountsResults != null) {
			if (accountResults != null && accountResults.next()) {
				String account = accountResults.getString(1);
				// An account outside the line's prefix stops the report with an error.
				if (!account.startsWith(prefix)) {
					throw new SQLException("Error leyendo cuentas epígrafe.");
				}
				BigDecimal[] buffer = balanceCalc.run(account, limitPositive, limitActive, startDate, endDate);
				if (buffer[0].signum() != 0 || buffer[1].signum() != 0
						|| buffer[2].signum() != 0) {
					outRow.set("TIPO", "X");
					outRow.set("CODIGO", account);
					outRow.set("NOMBRE", accountResults.getString(2));
					outRow.set("SALDO", buffer[0]);
					outRow.set("SALDO1", buffer[1]);
					outRow.set("SALDO2", buffer[2]);
					return outRow;
				}
			} else if (lineAccountsResults.next()) {
				// Nueva línea de cuentas por saldo
				prefix = lineAccountsResults.getString(1);
				limitPositive = (Boolean)lineAccountsResults.getObject(2);
				limitActive = (Boolean)lineAccountsResults.getObject(3);
				// The upper bound is the prefix padded with '9' up to levelDigits. Example: prefix
				// "57" and 4 digits give the range "57" to "5799" at level 4.
				codeBuilder.setLength(0);
				codeBuilder.append(prefix);
				while (codeBuilder.length() < levelDigits.intValue()) {
					codeBuilder.append('9');
				}
				accountStatement.setObject(2, prefix);
				accountStatement.setObject(3, codeBuilder.toString());
				accountResults = accountStatement.executeQuery();
			} else {
				// No more account lines: clear both cursors and go on to the next epigraph.
				lineAccountsResults = null;
				accountResults = null;
				break;
			}
		}
		if (!hasCurrent()) {
			return null;
		}
		SQLRow tempRow = current();
		String grupo = tempRow.getString("GRUPO");
		String epigraph = tempRow.getString("EPIGRAFE");
		String epigraphType;
		// A new group emits a heading and leaves pending as it is, so the same epigraph is
		// returned on the next call under that heading.
		if (!lastGroup.equals(grupo)) {
			lastGroup = grupo;
			// Buscar en BALANCES el campo GRUPO que corresponde al código de grupo
			epigraphNameStatement.setObject(2, lastGroup);
			Statement stm = createStatement();
			// The heading name is read from the BALANCES column named GRUPO followed by the group
			// code; for example, group "A" reads column GRUPOA.
			ResultSet rs = stm.executeQuery("SELECT GRUPO" + lastGroup + " FROM BALANCES WHERE CODIGO=" + balanceId);
			rs.next();
			outRow.set("TIPO", "G");
			outRow.set("NOMBRE", rs.getString(1));
			outRow.setNull("CODIGO");
			outRow.setNull("SALDO");
			outRow.setNull("SALDO1");
			outRow.setNull("SALDO2");
			stm.close();
		} else {
			if (!lastGroup.equals(grupo)) {
				throw new SQLException();
			}
			// Ir leyendo líneas de epígrafes del balance
			BigDecimal[] buffer = balanceCalc.run(amounts, balanceId, grupo,
				epigraph);
			// Buscar su nombre
			epigraphNameStatement.setObject(3, epigraph);
			// Parameter 2 was set when this group's heading was emitted, which always comes before
			// the group's first epigraph.
			ResultSet rs = epigraphNameStatement.executeQuery();
			rs.next();
			epigraphType = rs.getString(1);
			outRow.set("TIPO", epigraphType); // La misma letra que el cursor epigraphStatement
			outRow.set("CODIGO", epigraph);
			outRow.set("NOMBRE", rs.getString(2));
			outRow.set("SALDO", buffer[0]);
			outRow.set("SALDO1", buffer[1]);
			outRow.set("SALDO2", buffer[2]);
			// Advancing before the accounts are opened means the next epigraph is only taken once
			// these accounts are drained.
			advance();
			// Accounts are listed only for type "C" epigraphs and only when a level was given,
			// which also keeps levelDigits non-null where the padding loop uses it.
			if (levelDigits != null && epigraphType.equals("C")) {
				lineAccountsStatement.setObject(1, balanceId);
				lineAccountsStatement.setObject(2, lastGroup);
				lineAccountsStatement.setObject(3, epigraph);
				lineAccountsResults = lineAccountsStatement.executeQuery();
			}
		}
		return outRow;
	}

	/**
	 * balanceCalc is closed but its field is kept, so later runs reuse it without calling init
	 * again.
	 */
	@Override
	public void close() throws SQLException {
		close(lineAccountsStatement);
		lineAccountsStatement = null;
		lineAccountsResults = null;
		close(epigraphNameStatement);
		epigraphNameStatement = null;
		close(epigraphStatement);
		epigraphStatement = null;
		close(accountStatement);
		accountStatement = null;
		accountResults = null;
		close(balanceCalc);
	}
	
	/** Estructura de las filas devueltas y de las filas de epígrafe pendientes. */
	private static final SQLRowType ROW_TYPE;
	private static final SQLRowType GROUP_ROW_TYPE;
	
	static {
		ROW_TYPE = new SQLRowType();
		ROW_TYPE.add("TIPO", Types.CHAR);
		ROW_TYPE.add("CODIGO", Types.CHAR);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("SALDO", Types.DECIMAL);
		ROW_TYPE.add("SALDO1", Types.DECIMAL);
		ROW_TYPE.add("SALDO2", Types.DECIMAL);
		GROUP_ROW_TYPE = new SQLRowType();
		GROUP_ROW_TYPE.add("EPIGRAFE", Types.CHAR);
		GROUP_ROW_TYPE.add("TIPO", Types.CHAR);
		GROUP_ROW_TYPE.add("SOLOPOS", Types.BIT);
		GROUP_ROW_TYPE.add("SOLOACT", Types.BIT);
		GROUP_ROW_TYPE.add("GRUPO", Types.CHAR);
	}
}
