/*
 * Creates IVAREPLIN, which holds numbered description and amount lines per IVAREP invoice, and
 * PARKEYSTORE, which holds named binary keystores by code.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class IvaRepLineTablesMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
// The line key extends the invoice key with LINEA, and deleting an IVAREP row removes its lines
// through the cascade.
st.executeUpdate(
	"CREATE TABLE IVAREPLIN ("+
	"ANYO    INTEGER NOT NULL,"+
	"SERIE   CHAR(2) NOT NULL,"+
	"NUMERO  INTEGER NOT NULL,"+
	"LINEA   INTEGER NOT NULL,"+
	"DESCRIP LONG CHAR,"+
	"IMPORTE DECIMAL(2),"+
	"PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA),"+
	"FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES IVAREP ON DELETE CASCADE)");
st.executeUpdate(
	"CREATE TABLE PARKEYSTORE ("+
	"CODIGO   INTEGER NOT NULL,"+
	"NOMBRE   CHAR(40) NOT NULL,"+
	"KEYSTORE LONG BINARY NOT NULL,"+
	"PRIMARY KEY (CODIGO))");
} finally {
st.close();
}
	}

}
