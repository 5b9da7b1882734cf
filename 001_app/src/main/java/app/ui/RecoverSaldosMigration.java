package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RecoverSaldosMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
//Recalculamos los saldos y mostramos los mensajes del procedimiento.
ResultSet rs=st.executeQuery("CALL RECOVER_CONT ('UPDATE','SALDOSANT')");
// Each row returned by the procedure has a MESSAGE column, which is printed to standard output.
while (rs.next())
	System.out.println(rs.getObject("MESSAGE"));
} finally {
st.close();
}
}

}
