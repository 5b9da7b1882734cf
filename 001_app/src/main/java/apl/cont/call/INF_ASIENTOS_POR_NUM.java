/*
 * Lists journal entries by number. Each entry that passes the filters is returned as a header row
 * with date, number, optional journal name and totals. One row per posting line follows, with the
 * line's amount under DEBE or HABER. run builds and executes the entries query and prepares the
 * per-entry lines query. next alternates between the two through linesResults, which is null
 * whenever no entry's lines are open.
 */
package apl.cont.call;

import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class INF_ASIENTOS_POR_NUM extends SQLResultSetProcedure {
	/**
	 * Per-run flags: one adds the OBSERV column to line rows, the other adds the journal join and
	 * the DIARIO column to header rows.
	 */
	private boolean withObservations;
	private boolean withDiario;
	private PreparedStatement entriesStatement;	// 1 consulta para leer los asientos
	private PreparedStatement linesStatement;	// 1 consulta para leer todas las líneas
	private ResultSet entriesResults;
	private ResultSet linesResults;
	private final SQLRow returnRow;

	public INF_ASIENTOS_POR_NUM() {
		returnRow = newReturnRow(ROW_TYPE);
	}

	@Override
	public void run(XArray args) throws SQLException {
		// Arguments in order: lower and upper entry number, date range, journal code and the two
		// flags; all except the flags may be null.
		Iterator it = args.iterator();
		Integer fromId = (Integer)it.next();
		Integer toId = (Integer)it.next();
		XDate dateMin = (XDate)it.next();
		XDate dateMax = (XDate)it.next();
		Integer diario = (Integer)it.next();
		withObservations = ((Boolean)it.next()).booleanValue();
		withDiario = ((Boolean)it.next()).booleanValue();
		assert !it.hasNext();
		close();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT CODIGO,FECHA,DEBE,HABER");
		if (withDiario) {
			sql.append(",D.NOMBRE");
		}
		sql.append(" FROM ASIENTOS");
		// Conditions and their values are collected side by side, so that actuals ends up in
		// placeholder order.
		ArrayList tempConds = new ArrayList();
		XArray actuals = new XArray();
		if (withDiario) {
			sql.append(",TDIARIOS D");
			tempConds.add("DIARIO=D.CODIGO");
		}
		if (diario != null) {
			tempConds.add("DIARIO=?");
			actuals.add(diario);
		}
		if (dateMin != null) {
			tempConds.add("FECHA>=?");
			actuals.add(dateMin);
		}
		if (dateMax != null) {
			tempConds.add("FECHA<=?");
			actuals.add(dateMax);
		}
		// Conditions are joined with AND; with none, no WHERE clause is written at all.
		if (tempConds.size() > 0) {
			sql.append(" WHERE ");
			Iterator it2 = tempConds.iterator();
			sql.append(it2.next());
			while (it2.hasNext()) {
				sql.append(" AND ");
				sql.append(it2.next());
			}
		}
		sql.append(" ORDER BY CODIGO");
		// Number bounds go into the INDEX clause after ORDER BY, so their values are added after
		// every filter value. Example: a journal and only fromId give the parameters journal, then
		// fromId.
		if (fromId != null && toId != null) {
			sql.append(" INDEX CODIGO>?,CODIGO<?");
			actuals.add(fromId);
			actuals.add(toId);
		} else if (fromId != null) {
			sql.append(" INDEX CODIGO>?");
			actuals.add(fromId);
		} else if (toId != null) {
			sql.append(" INDEX CODIGO<?");
			actuals.add(toId);
		}
		entriesStatement = prepareStatement(sql.toString());
		for (int n = 0; n < actuals.size(); n++) {
			entriesStatement.setObject(n + 1, actuals.get(n));
		}
		entriesResults = entriesStatement.executeQuery();
		sql.setLength(0);
		sql.append("SELECT LINEA,CUENTA,CU.NOMBRE,");
		sql.append("CO.NOMBRE,DOCUM,ESDEBE,VALOR");
		if (withObservations) {
			sql.append(",OBSERV");
		}
		sql.append(" FROM APUNTES,CUENTAS CU,CONCONT CO ");
		sql.append("WHERE CUENTA=CU.CODIGO AND CONCEP=CO.CODIGO ");
		// Lines of one entry, with debit lines before credit lines and then in account order.
		sql.append("ORDER BY ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=?");
		linesStatement = prepareStatement(sql.toString());
	}

	@Override
	public SQLRow next() throws SQLException {
		// Clearing first means a header row leaves the line columns null and a line row leaves
		// header columns such as ASIENTO null.
		returnRow.setNulls();
		while (true) {
			// No open lines: read the next entry, open its lines cursor and return the header; the
			// lines come back on the following calls.
			if (linesResults == null) {
				if (entriesResults.next()) {
					Integer code = (Integer)entriesResults.getObject("CODIGO");
					XDate date = (XDate)entriesResults.getDate("FECHA");
					BigDecimal debe, haber;
					debe = entriesResults.getBigDecimal("DEBE");
					haber = entriesResults.getBigDecimal("HABER");
					String title = null;
					if (withDiario) {
						title = entriesResults.getString("D.NOMBRE");
					}
					linesStatement.setObject(1, code);
					linesResults = linesStatement.executeQuery();
					returnRow.set("FECHA", date);
					returnRow.set("ASIENTO", code);
					if (withDiario) {
						returnRow.set("DIARIO", title);
					}
					returnRow.set("DEBE", debe);
					returnRow.set("HABER", haber);
					return returnRow;
				} else {
					return null;
				}
			} else if (linesResults.next()) {
				returnRow.set("LINEA", linesResults);
				returnRow.set("CUENTA", linesResults);
				returnRow.set("NOMBRE", linesResults, "CU.NOMBRE");
				returnRow.set("CONCEP", linesResults, "CO.NOMBRE");
				returnRow.set("DOCUM", linesResults);
				if (withObservations) {
					returnRow.set("OBSERV", linesResults);
				}
				BigDecimal value = linesResults.getBigDecimal("VALOR");
				boolean debe = linesResults.getBoolean("ESDEBE");
				// Each line shows its value in one column only, chosen by ESDEBE.
				if (debe) {
					returnRow.set("DEBE", value);
				} else {
					returnRow.set("HABER", value);
				}
				return returnRow;
			} else {
				// Lines exhausted: drop the cursor and loop to read the next entry within the same
				// call.
				linesResults = null;
			}
		}
	}

	@Override
	public void close() throws SQLException {
		close(entriesStatement);
		entriesStatement = null;
		entriesResults = null;
		close(linesStatement);
		linesStatement = null;
		linesResults = null;
	}

	private static final SQLRowType ROW_TYPE = new SQLRowType();
	
	static {
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("ASIENTO", Types.INTEGER);
		ROW_TYPE.add("DIARIO", Types.CHAR);
		ROW_TYPE.add("LINEA", Types.INTEGER);
		ROW_TYPE.add("CUENTA", Types.CHAR);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("CONCEP", Types.CHAR);
		ROW_TYPE.add("DOCUM", Types.CHAR);
		ROW_TYPE.add("DEBE", Types.DECIMAL);
		ROW_TYPE.add("HABER", Types.DECIMAL);
	}
}
