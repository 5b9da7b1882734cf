/*
 * Adds a NOT NULL FONTOBSERV character column to FORIVAREP and fills existing rows with '1'. The
 * static helper works on the caller's statement and leaves closing it to the caller.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class FontObservMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
addFontObservColumn(st,"FORIVAREP",41);
} finally {
st.close();
}
}

public static void addFontObservColumn(Statement st,String table,int col) throws SQLException {
st.executeUpdate("ALTER TABLE "+table+"("+"ADD "+col+
	" FONTOBSERV CHAR NOT NULL)");
st.executeUpdate("UPDATE "+table+" SET FONTOBSERV='1'");
}

}
