/*
 * Adds the NOT NULL TOTPAG text to FORIVAREP and fills existing rows with the label 'Total a
 * Pagar'.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class TotalPagarMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
st.executeUpdate("ALTER TABLE FORIVAREP (ADD 26 TOTPAG CHAR(30) NOT NULL)");
st.executeUpdate("UPDATE FORIVAREP SET TOTPAG='Total a Pagar'");
st.close();
}

}
