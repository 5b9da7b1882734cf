/*
 * Adds an ISP flag to ACREEDORES and PROVEEDORES and comments it. It then locks each table
 * exclusively and sets the flag FALSE on every existing row, since the column is NOT NULL.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class IspColumnMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
addIspColumn(st,"ACREEDORES");
addIspColumn(st,"PROVEEDORES");
st.close();
	}

private void addIspColumn(Statement st,String table) throws SQLException {
st.executeUpdate("ALTER TABLE "+table+" (ADD 3 ISP BIT NOT NULL)");
st.executeUpdate("COMMENT ON "+table+".ISP IS 'Inversi\u00f3n del Sujeto Pasivo'");
st.executeUpdate("LOCK TABLE "+table+" IN EXCLUSIVE MODE");
st.executeUpdate("UPDATE "+table+" SET ISP=FALSE");
}

}
