package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SoportadoCountTask extends BackgroundTask {
	final SoportadoVatPanel panel;

	/**
	 * The panel supplies both the connection used for the query and the check whose enabled state
	 * is set.
	 */
	SoportadoCountTask(SoportadoVatPanel panel1, MessageHandler context) {
		super(context);
		panel = panel1;
	}

	// The equivalence surcharge option can only be changed while no input VAT records exist.
	@Override
	public void perform() throws SQLException {
		PreparedStatement st = panel.getConnection().prepareStatement("SELECT COUNT FROM IVASOP");
		ResultSet rs = st.executeQuery();
		rs.next();
		panel.recargoEquivalenciaCheck.setEnabled(rs.getInt("COUNT") == 0);
		st.close();
	}
}
