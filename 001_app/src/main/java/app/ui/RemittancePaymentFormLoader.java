/*
 * Background task that reads the payment type codes flagged REMESAS, in code order. For each code
 * it ticks FPAGTn in the given selection row and appends the code to the given list.
 * applySelection then turns that list into F.TIPO conditions.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class RemittancePaymentFormLoader extends BackgroundTask {
	final Row selection;
	final ArrayList types;
	final RemittancePanel owner;

	RemittancePaymentFormLoader(RemittancePanel owner, MessageHandler ctx, Row sel, ArrayList types) {
		super(ctx);
		this.owner = owner;
		this.selection = sel;
		this.types = types;
	}

	@Override
	public void perform() throws SQLException {
		PreparedStatement ps = owner.getConnection().prepareStatement("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=TRUE ORDER BY CODIGO");
		ps.setFetchSize(5);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// The cast assumes CODIGO is returned as an Integer, and it forms the binding name, as
			// in FPAGT2.
			Integer key = (Integer)rs.getObject(1);
			selection.setValueByName("FPAGT"+key,Boolean.valueOf(true));
			types.add(key);
		}
		ps.close();
	}
}
