/*
 * Background task used when no payment type is ticked: it reads each FORMASPAGOT code with REMESAS
 * false in ascending order, sets FPAGT<code> true in the given row and appends the code to the
 * shared id list, which applySelection then turns into F.TIPO tests.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class ClientPaymentFormLoader extends BackgroundTask {

	final Row record;
	final ArrayList ids;

	final CollectionPanel owner;

	ClientPaymentFormLoader(CollectionPanel owner, MessageHandler outputStream, Row record, ArrayList ids) {
		super(outputStream);

		this.owner = owner;

		this.record = record;
		this.ids = ids;
	}

	@Override
	public void perform() throws SQLException {
		PreparedStatement stmt = owner.getConnection().prepareStatement(
			"SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO");
		{
			stmt.setFetchSize(5);
		}
		ResultSet rows = stmt.executeQuery();
		while (rows.next()) {
			Integer id = (Integer)rows.getObject(1);
			record.setValueByName("FPAGT" + id, true);
			ids.add(id);
		}
		stmt.close();
	}
}
