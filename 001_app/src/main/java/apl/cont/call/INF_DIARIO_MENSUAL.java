/*
 * Streams a monthly journal summary: for each period from 0 to 12 it sums the per-account debit
 * and credit columns of CUENTAS, and for periods 13 and 14 it sums APUNTES lines of concepts 2 and
 * 3 on the date read from PARCONT. run must be called first, since it reads the level and the
 * maximum level, opens the first query and prepares the name lookup. Each call to next groups
 * consecutive codes that share their first level characters into one row. nextQuery moves through
 * the debit pass and then the credit pass of each period until none remain.
 */
package apl.cont.call;

import db.jdbc.SQLQuery;
import db.jdbc.SQLResultSetProcedure;
import db.jdbc.SQLRow;
import db.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

public class INF_DIARIO_MENSUAL extends SQLResultSetProcedure {

	private SQLQuery query;

	private PreparedStatement nameStatement;

	private int level;

	private int maxLevel;

	private int period;

	private boolean debit;

	private XDate date;

	private final SQLRow returnRow = newReturnRow(rowType);

	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("PERIODO", Types.INTEGER);
		rowType.add("CUENTA", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("DEBE", Types.DECIMAL);
		rowType.add("HABER", Types.DECIMAL);
	}

	@Override
	public void run(XArray args) throws SQLException {
		assert args.size() == 1;
		// The single argument is the code prefix length, used both as the NIVEL index key and to
		// cut account codes into groups.
		level = (Integer) args.get(0);
		debit = false;
		period = -1;
		PreparedStatement st = prepareStatement("SELECT NIVMOV,FECHA12 FROM PARCONT WHERE CODIGO=1");
		ResultSet rs = st.executeQuery();
		rs.next();

		maxLevel = rs.getInt("NIVMOV");
		date = (XDate) rs.getDate("FECHA12");
		st.close();
		// Here close only clears query and nameStatement, which are still unset; nameStatement has
		// to be prepared after it or close would discard it.
		close();
		nextQuery();
		nameStatement = prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
	}

	/**
	 * Advances the (debit, period) pair: debit flips on each call and period rises only when debit
	 * turns true, so from (-1, false) the order is 0 debit, 0 credit, 1 debit, and so on up to 14
	 * credit; past 14 query stays null, which next reads as the end.
	 */
	private void nextQuery() throws SQLException {
		close(query);
		query = null;
		debit = !debit;
		if (debit)
			period++;
		if (period > 14)
			return;

		// Periods 13 and 14 have no CUENTAS column, so they sum journal lines of concept 2 or 3 at
		// the PARCONT date; these rows carry no name, so next looks it up.
		if (period > 12) {
			int concept;
			if (period == 13)
				concept = 2;
			else if (period == 14)
				concept = 3;
			else
				throw new SQLException();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT CUENTA,VALOR FROM APUNTES ");
			sb.append("WHERE ESDEBE=? AND CONCEP=? ");
			sb.append("ORDER BY CUENTA,FECHA INDEX FECHA=?");
			query = newQuery(sb.toString());
			query.set(1, debit);
			query.set(2, concept);
			query.set(3, date);
		} else {
			// For example, period 5 on the credit pass reads column HABER5 and keeps only the
			// accounts where it is non-zero.
			String column = (debit ? "DEBE" : "HABER") + period;
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT CODIGO,");
			sb.append(column);
			sb.append(",NOMBRE FROM CUENTAS WHERE ");
			sb.append(column);
			sb.append("<>0");
			sb.append(" ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
			query = newQuery(sb.toString());
			query.set(1, level);
		}
		query.run();
	}

	@Override
	public SQLRow next() throws SQLException {
		// A level above the PARCONT maximum yields no rows at all.
		while (query != null && level <= maxLevel) {
			while (!query.hasNext()) {
				nextQuery();
				if (query == null)
					return null;
			}
			// With level 3, codes 4300001 (50) and 4300002 (30) followed by 4310001 (20) give row
			// 430 = 80 and then row 431 = 20, because the loop below adds rows for as long as the
			// next code keeps the prefix.
			String id = query.getString(1).substring(0, level);
			String name = period > 12 ? null : query.getString(3);
			BigDecimal currentSum = query.getBigDecimal(2);
			for (;;) {
				query.next();
				if (query.hasNext() && query.getString(1).startsWith(id)) {
					currentSum = currentSum.add(query.getBigDecimal(2));
				} else
					break;
			}
			// Groups summing to zero are skipped and the outer loop starts the next group; credit
			// rows get their name prefixed with "  a  " and their amount in HABER.
			if (currentSum.signum() != 0) {
				if (name == null) {
					nameStatement.setObject(1, id);
					ResultSet rs = nameStatement.executeQuery();
					rs.next();
					name = rs.getString(1);
				}
				if (!debit)
					name = "  a  " + name;
				returnRow.set("PERIODO", period);
				returnRow.set("CUENTA", id);
				returnRow.set("NOMBRE", name);
				if (debit) {
					returnRow.set("DEBE", currentSum);
					returnRow.setNull("HABER");
				} else {
					returnRow.setNull("DEBE");
					returnRow.set("HABER", currentSum);

				}
				// The same returnRow object is refilled on every call, so callers must read it
				// before calling next again.
				return returnRow;
			}
		}

		return null;
	}

	@Override
	public void close() throws SQLException {
		close(query);
		query = null;
		close(nameStatement);
		nameStatement = null;
	}
}
