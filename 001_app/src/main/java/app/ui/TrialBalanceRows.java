/*
 * Streams the same trial-balance procedure as TrialBalancePage into an export, one row per
 * account, after a six-cell header row written by the constructor. nextRow splits each account's
 * sums into a debit or credit balance the same way the printed page does, but keeps no totals.
 */
package app.ui;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TrialBalanceRows extends RowSource {
	private PreparedStatement statement;
	private ResultSet resultSet;
	final TrialBalanceReport context;

	TrialBalanceRows(TrialBalanceReport report, PrintContext printContext, Connection connection, Row record)
			throws IOException, SQLException {
		super(printContext);
		context = report;
		int index = 1;
		statement = connection.prepareStatement("CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?,?,?)");
		statement.setObject(index++, record.getValueByName("DESDE"));
		statement.setObject(index++, record.getValueByName("HASTA"));
		statement.setObject(index++, record.getValueByName("NIVEL"));
		statement.setObject(index++, record.getValueByName("FECHAFIN"));
		statement.setObject(index++, record.getValueByName("CONSOLIDAR"));
		resultSet = statement.executeQuery();
		addCell("Código");
		addCell("Nombre");
		addCell("Sumas Debe");
		addCell("Sumas Haber");
		addCell("Saldos Debe");
		addCell("Saldos Haber");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException, SQLException {
		// At the end of the results the statement is closed, which also closes its ResultSet, and
		// returning false ends the export.
		if (!resultSet.next()) {
			statement.close();
			return false;
		}
		BigDecimal debit = resultSet.getBigDecimal("DEBE");
		BigDecimal credit = resultSet.getBigDecimal("HABER");
		BigDecimal creditBalance = AppConstants.CERO;
		BigDecimal debitBalance = AppConstants.CERO;
		// Only the larger side gets a balance, equal to the difference between the two sums.
		int comparison = debit.compareTo(credit);
		if (comparison > 0) {
			debitBalance = debit.subtract(credit);
		} else if (comparison < 0) {
			creditBalance = credit.subtract(debit);
		}
		addCell(resultSet.getString("CODIGO"));
		addCell(resultSet.getString("NOMBRE"));
		addCell(debit);
		addCell(credit);
		addCell(debitBalance);
		addCell(creditBalance);
		endRow();
		return true;
	}
}
