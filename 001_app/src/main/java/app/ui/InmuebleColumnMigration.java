/*
 * Adds a nullable INMUEBLE character column to IVAREP and IVASOP, with a column comment listing
 * its A and T codes.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class InmuebleColumnMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
addInmuebleColumn(st,"IVAREP",47);
addInmuebleColumn(st,"IVASOP",61);
}

private void addInmuebleColumn(Statement st,String table,int column) throws SQLException {
// The column allows null, so existing rows need no fill.
st.executeUpdate("ALTER TABLE "+table+" (ADD "+column+" INMUEBLE CHAR)");
st.executeUpdate("COMMENT ON "+table+".INMUEBLE IS 'Iva 347: A:alquiler, T:transmisi\u00f3n'");
	}

}
