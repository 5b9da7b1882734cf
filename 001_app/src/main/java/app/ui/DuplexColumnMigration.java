/*
 * Adds a NOT NULL DUPLEX flag to four form tables, each at its own given position, and sets it
 * FALSE on existing rows.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class DuplexColumnMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
addDuplexColumn("FORIVAREP",44);
addDuplexColumn("FORCOBROSCARTA",21);
addDuplexColumn("FORRECIBOS",25);
addDuplexColumn("FORTALONCARTA",21);
	}

protected void addDuplexColumn(String table,int column) throws SQLException {
// Each call opens and closes its own statement.
Statement st=createStatement();
try {
st.executeUpdate("ALTER TABLE "+table+" (ADD "+column+" DUPLEX BIT NOT NULL)");
st.executeUpdate("UPDATE "+table+" SET DUPLEX=FALSE");
} finally {
	st.close();
}
	}

}
