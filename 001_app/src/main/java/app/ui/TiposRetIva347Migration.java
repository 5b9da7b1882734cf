/*
 * Adds the NOT NULL IVA347 flag to TIPOSRET, clears it on all rows, then sets it only for the type
 * with CODIGO 2.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class TiposRetIva347Migration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
st.executeUpdate("ALTER TABLE TIPOSRET (ADD IVA347 BIT NOT NULL)");
st.executeUpdate("UPDATE TIPOSRET SET IVA347=FALSE");
st.executeUpdate("UPDATE TIPOSRET SET IVA347=TRUE WHERE CODIGO=2");
	st.close();
	}
}
