/*
 * Replaces the OCULTO flag of CONTACTOS with dates. It adds FALTA and FBAJA, sets FALTA on every
 * row, and gives each OCULTO row an FBAJA before dropping OCULTO, which has to survive until the
 * loop has read it.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ContactosStatusMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
st.executeUpdate(
	"ALTER TABLE CONTACTOS "+
	"(ADD 20 FALTA DATE NOT NULL,"+
	"ADD 21 FBAJA DATE)");
st.executeUpdate("LOCK TABLE CONTACTOS IN EXCLUSIVE MODE");
st.executeUpdate("UPDATE CONTACTOS SET FALTA='01-01-2000'");
//Los contactos marcados como OCULTO pasan a tener fecha de baja.
PreparedStatement pst=prepareStatement(
	"UPDATE CONTACTOS SET FBAJA='01-01-2000' WHERE TIPO=? AND CODIGO=?");
try {
ResultSet rs=st.executeQuery("SELECT TIPO,CODIGO FROM CONTACTOS WHERE OCULTO ORDER BY TIPO,CODIGO");
try {
while (rs.next()) {
	pst.setObject(1,rs.getObject(1));
	pst.setObject(2,rs.getObject(2));
	// Each TIPO/CODIGO pair is read from CONTACTOS itself, so an update that touches no row aborts
	// the step.
	if (pst.executeUpdate()==0)
		throw new SQLException();
	}
} finally {
rs.close();
}
st.executeUpdate("ALTER TABLE CONTACTOS (DROP OCULTO)");
} finally {
pst.close();
}
} finally {
st.close();
}
	}

}
