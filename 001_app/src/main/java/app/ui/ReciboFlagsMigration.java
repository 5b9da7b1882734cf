/*
 * Adds the XCUENTA and XCLAUSULAS flags to FORRECIBOS and sets both TRUE on every existing row.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class ReciboFlagsMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
st.executeUpdate(
	"ALTER TABLE FORRECIBOS "+
	"(ADD 15 XCUENTA    BIT NOT NULL,"+
	"ADD 16 XCLAUSULAS BIT NOT NULL)");
st.executeUpdate(
	"UPDATE FORRECIBOS SET "+
	"XCUENTA=TRUE,"+
	"XCLAUSULAS=TRUE");
} finally {
st.close();
}
}

}
