/*
 * Adds an ISP flag to IVASREP, set FALSE on existing rows. It then creates FILES and one DOC table
 * each for ASIENTOS, AMORTIZ, IVAREP, IVASOP and CONTACTOS, keyed by the parent's own key columns.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class DocumentTablesMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
st.executeUpdate("ALTER TABLE IVASREP (ADD 7 ISP BIT NOT NULL)");
st.executeUpdate("UPDATE IVASREP SET ISP=FALSE");
st.executeUpdate("COMMENT ON IVASREP.ISP IS 'Operaciones no sujetas o con inversi\u00f3n del sujeto pasivo'");
// FILES must be created first because every DOC table declares a foreign key to it.
createFilesTable(st);
createDocTable(st,"ASIENTOS","CODIGO INTEGER");
createDocTable(st,"AMORTIZ","TIPO   INTEGER","CODIGO INTEGER");
createDocTable(st,"IVAREP","ANYO   INTEGER","SERIE  CHAR(2)","NUMERO INTEGER");
createDocTable(st,"IVASOP","ANYO   INTEGER","SERIE  CHAR(2)","NUMERO INTEGER");
createDocTable(st,"CONTACTOS","TIPO   CHAR","CODIGO INTEGER");
} finally {
st.close();
}
}

public static void createFilesTable(Statement st) throws SQLException {
st.executeUpdate(
	"CREATE TABLE FILES ("+
	"CODE INTEGER NOT NULL,"+
	"NAME LONG CHAR,"+
	"PRIMARY KEY (CODE))");
}

//Crea la tabla DOC<tabla> que asocia ficheros a los registros de la tabla indicada.
//Cada clave es "COLUMNA TIPO"; el nombre de columna es lo que precede al primer espacio.
public static void createDocTable(Statement st,String table,String...keys) throws SQLException {
StringBuilder sb=new StringBuilder();
sb.append("CREATE TABLE DOC"+table+" (");
sb.append("FILE INTEGER NOT NULL,");
StringBuilder keycols=new StringBuilder();
for (String key : keys) {
	if (keycols.length()>0)
		keycols.append(',');
	// Each key must hold a space before its type. For example, "TIPO   INTEGER","CODIGO INTEGER"
	// gives keycols TIPO,CODIGO. Without a space, indexOf returns -1 and substring throws.
	keycols.append(key.substring(0,key.indexOf(' ')));
	sb.append(key+" NOT NULL,");
	}
sb.append("NOMBRE CHAR(40) NOT NULL,");
sb.append("FECHA  DATE NOT NULL,");
sb.append("OBSERV LONG CHAR,");
sb.append("PRIMARY KEY (FILE),");
sb.append("FOREIGN KEY (FILE) REFERENCES FILES,");
// With no column list, the foreign key targets the parent's primary key, so keys must match it in
// order and type.
sb.append("FOREIGN KEY ("+keycols+") REFERENCES "+table+",");
sb.append("UNIQUE ("+keycols+",FILE),");
sb.append("UNIQUE ("+keycols+",NOMBRE,FILE),");
sb.append("UNIQUE ("+keycols+",FECHA,FILE))");
st.executeUpdate(sb.toString());
}

}
