/*
 * Moves the ISP setting from PROVEEDORES and ACREEDORES to the IVA tables. It adds six ISP account
 * columns to PARIVA, seeded from existing accounts, and adds INMUEBLE and REBU to IVASREP. It adds
 * ISP, INMUEBLE and DUA to IVASSOP, marking rows of type X as DUA, and drops ISP from both
 * supplier tables. All helpers share the one statement that execute opens and closes.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IspSchemaMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
addIspToParIva(st);
addRebuColumn(st);
addIspToIvasSop(st);
dropIspColumns(st);
} finally {
st.close();
}
}

//Cuentas de ISP en PARIVA, inicializadas con las cuentas del tipo de IVA 1
//y con las cuentas intracomunitarias y de importacion ya existentes.
private void addIspToParIva(Statement st) throws SQLException {
// The new columns are NOT NULL and reference CUENTAS, yet they are only given values by the update
// further down.
st.executeUpdate(
	"ALTER TABLE PARIVA "+
	"(ADD 10 ISPRNACION CHAR(10) NOT NULL,"+
	"ADD 11 ISPRIMPORT CHAR(10) NOT NULL,"+
	"ADD 12 ISPRINTRA  CHAR(10) NOT NULL,"+
	"ADD 13 ISPSNACION CHAR(10) NOT NULL,"+
	"ADD 14 ISPSIMPORT CHAR(10) NOT NULL,"+
	"ADD 15 ISPSINTRA  CHAR(10) NOT NULL,"+
	"ADD FOREIGN KEY (ISPRNACION) REFERENCES CUENTAS,"+
	"ADD FOREIGN KEY (ISPRIMPORT) REFERENCES CUENTAS,"+
	"ADD FOREIGN KEY (ISPRINTRA)  REFERENCES CUENTAS,"+
	"ADD FOREIGN KEY (ISPSNACION) REFERENCES CUENTAS,"+
	"ADD FOREIGN KEY (ISPSIMPORT) REFERENCES CUENTAS,"+
	"ADD FOREIGN KEY (ISPSINTRA)  REFERENCES CUENTAS)");
st.executeUpdate("COMMENT ON PARIVA.ISPRNACION IS 'ISP: IVA repercutido nacional'");
st.executeUpdate("COMMENT ON PARIVA.ISPRIMPORT IS 'ISP: IVA repercutido importaci\u00f3n'");
st.executeUpdate("COMMENT ON PARIVA.ISPRINTRA IS 'ISP: IVA repercutido intracomunitario'");
st.executeUpdate("COMMENT ON PARIVA.ISPSNACION IS 'ISP: IVA soportado nacional'");
st.executeUpdate("COMMENT ON PARIVA.ISPSIMPORT IS 'ISP: IVA soportado importaci\u00f3n'");
st.executeUpdate("COMMENT ON PARIVA.ISPSINTRA IS 'ISP: IVA soportado intracomunitario'");
// An IVATIPOS row with CODIGO 1 must exist, since the result of next is not checked before reading
// it.
ResultSet rs=st.executeQuery("SELECT CIVAR,CIVAS FROM IVATIPOS WHERE CODIGO=1");
rs.next();
String civar=rs.getString(1);
String civas=rs.getString(2);
// The update has no WHERE clause, so it changes every PARIVA row. Repercutido nacional and
// importación both get CIVAR, and soportado nacional gets CIVAS. The intracomunitario and
// soportado importación columns copy each row's own INTRAREP, INTRASOP and IVAIMPORT.
PreparedStatement pst=prepareStatement(
	"UPDATE PARIVA SET "+
	"ISPRNACION=?,"+
	"ISPRIMPORT=?,"+
	"ISPRINTRA=INTRAREP,"+
	"ISPSNACION=?,"+
	"ISPSIMPORT=IVAIMPORT,"+
	"ISPSINTRA=INTRASOP");
pst.setString(1,civar);
pst.setString(2,civar);
pst.setString(3,civas);
pst.executeUpdate();
pst.close();
}

//Las operaciones de tipo X se marcan como importaciones con DUA.
private void addIspToIvasSop(Statement st) throws SQLException {
st.executeUpdate(
	"ALTER TABLE IVASSOP "+
	"(ADD 6 ISP BIT NOT NULL,"+
	"ADD 7 INMUEBLE CHAR,"+
	"ADD 8 DUA BIT NOT NULL)");
st.executeUpdate("COMMENT ON IVASSOP.ISP IS 'Inversi\u00f3n del sujeto pasivo'");
st.executeUpdate("COMMENT ON IVASSOP.INMUEBLE IS 'A:alquiler, T:transmisi\u00f3n'");
st.executeUpdate("COMMENT ON IVASSOP.DUA IS 'Importaci\u00f3n con DUA'");
st.executeUpdate("UPDATE IVASSOP SET ISP=FALSE,DUA=FALSE");
PreparedStatement pst=prepareStatement("UPDATE IVASSOP SET DUA=TRUE WHERE CODIGO=?");
try {
// Each CODIGO comes from IVASSOP itself, so an update that touches no row aborts the step with an
// SQLException.
ResultSet rs=st.executeQuery("SELECT CODIGO FROM IVASSOP WHERE TIPOPER='X' ORDER BY CODIGO");
while (rs.next()) {
	pst.setObject(1,rs.getObject(1));
	if (pst.executeUpdate()==0)
		throw new SQLException();
	}
} finally {
pst.close();
}
}

private void addRebuColumn(Statement st) throws SQLException {
st.executeUpdate(
	"ALTER TABLE IVASREP "+
	"(ADD 6 INMUEBLE CHAR,"+
	"ADD 7 REBU BIT NOT NULL)");
st.executeUpdate("COMMENT ON IVASREP.INMUEBLE IS 'A:alquiler, T:transmisi\u00f3n'");
st.executeUpdate("COMMENT ON IVASREP.REBU IS 'R\u00e9gimen especial de bienes usados'");
// INMUEBLE stays null on existing rows; only REBU, being NOT NULL, needs a value.
st.executeUpdate("UPDATE IVASREP SET REBU=FALSE");
}

private void dropIspColumns(Statement st) throws SQLException {
st.executeUpdate("ALTER TABLE PROVEEDORES (DROP ISP)");
st.executeUpdate("ALTER TABLE ACREEDORES (DROP ISP)");
}

}
