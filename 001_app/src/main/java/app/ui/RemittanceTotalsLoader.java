/*
 * Computes the all-rows remittance figures from the condition string that showMenu stored in
 * owner.owner.result. The procedure's first row gives owner.owner.total, and the first row of the
 * filtered COBROS query gives owner.owner.date. An empty result in either step raises an
 * SQLException.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

class RemittanceTotalsLoader extends BackgroundTask {
	final RemittancePanel owner;

	RemittanceTotalsLoader(RemittancePanel owner, MessageHandler ctx) {
		super(ctx);
		this.owner = owner;
	}

	@Override
	public void perform() throws SQLException {
//total
		PreparedStatement ps = owner.getConnection().prepareStatement("CALL REMESAS_REALIZAR (?)");
		ps.setObject(1,owner.owner.result);
		ResultSet rs;
		try {
			rs = ps.executeQuery();
			if (rs.next()) {
				// The total is read as text and parsed into BigDecimal.
				owner.owner.total = new BigDecimal(rs.getString(1));
			} else {
				throw new SQLException("No se ha podido calcular el total de la remesa.");
			}
		} finally {
			ps.close();
		}
//now get min. date
		ps = owner.getConnection().prepareStatement("SELECT FECHAVEN FROM COBROS,CLIENTES,FORMASPAGO F WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND "+owner.owner.result);
		// The stored condition, including its ORDER BY, is appended after the joins, and the first
		// row read supplies the date. Fetch size 1 is set because only that row is used.
		try {
			ps.setFetchSize(1);
			rs = ps.executeQuery();
			if (rs.next()) {
				owner.owner.date = new XDate(rs.getDate("FECHAVEN"));
			} else {
				throw new SQLException("No se ha podido leer la fecha de vencimiento mínima.");
			}
		} finally {
			ps.close();
		}
	}
}
