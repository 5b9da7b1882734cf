package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class IspDefaultMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
//La columna ISP de ACREEDORES y PROVEEDORES pasa a tener valor por defecto FALSE.
Statement st=createStatement();
// The column stays NOT NULL. The default only covers inserts that leave out ISP.
st.executeUpdate("ALTER TABLE ACREEDORES (ALTER ISP BIT NOT NULL DEFAULT FALSE)");
st.executeUpdate("ALTER TABLE PROVEEDORES (ALTER ISP BIT NOT NULL DEFAULT FALSE)");
st.close();
}
}
