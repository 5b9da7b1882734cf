/*
 * Adds layout columns to FORTALONCARTA: a TALONARIO flag, ALTURA and MARGEN, and X, Y and W
 * integers for SUJETO, IMPORTE and TEXTO. It also adds X, Y, W, M and A integers for FECHAE and
 * FECHAV, plus a nullable LOCALIDAD. Existing rows get FALSE and zeros.
 */
package app.ui;

import java.sql.SQLException;
import java.sql.Statement;

public class TalonCartaColumnsMigration extends DbUpdateStep {

@Override
public void execute() throws SQLException {
Statement st=createStatement();
try {
st.executeUpdate(
	"ALTER TABLE FORTALONCARTA "+
	"(ADD 12 TALONARIO BIT NOT NULL,"+
	"ADD 13 ALTURA    INTEGER NOT NULL,"+
	"ADD 14 MARGEN    INTEGER NOT NULL,"+
	"ADD 15 SUJETOX   INTEGER NOT NULL,"+
	"ADD 16 SUJETOY   INTEGER NOT NULL,"+
	"ADD 17 SUJETOW   INTEGER NOT NULL,"+
	"ADD 18 IMPORTEX  INTEGER NOT NULL,"+
	"ADD 19 IMPORTEY  INTEGER NOT NULL,"+
	"ADD 20 IMPORTEW  INTEGER NOT NULL,"+
	"ADD 21 TEXTOX    INTEGER NOT NULL,"+
	"ADD 22 TEXTOY    INTEGER NOT NULL,"+
	"ADD 23 TEXTOW    INTEGER NOT NULL,"+
	"ADD 24 FECHAEX   INTEGER NOT NULL,"+
	"ADD 25 FECHAEY   INTEGER NOT NULL,"+
	"ADD 26 FECHAEW   INTEGER NOT NULL,"+
	"ADD 27 FECHAEM   INTEGER NOT NULL,"+
	"ADD 28 FECHAEA   INTEGER NOT NULL,"+
	"ADD 29 FECHAVX   INTEGER NOT NULL,"+
	"ADD 30 FECHAVY   INTEGER NOT NULL,"+
	"ADD 31 FECHAVW   INTEGER NOT NULL,"+
	"ADD 32 FECHAVM   INTEGER NOT NULL,"+
	"ADD 33 FECHAVA   INTEGER NOT NULL,"+
	"ADD 34 LOCALIDAD CHAR(40))");
// Every NOT NULL column added above gets a value here: all are 0 except TALONARIO. LOCALIDAD is
// nullable and left out. A new NOT NULL column in the ALTER needs an entry here too.
st.executeUpdate(
	"UPDATE FORTALONCARTA SET "+
	"TALONARIO=FALSE,"+
	"ALTURA  =0, "+
	"MARGEN  =0,"+
	"SUJETOX =0, "+
	"SUJETOY =0, "+
	"SUJETOW =0,"+
	"IMPORTEX=0, "+
	"IMPORTEY=0, "+
	"IMPORTEW=0,"+
	"TEXTOX  =0, "+
	"TEXTOY  =0, "+
	"TEXTOW  =0,"+
	"FECHAEX =0, "+
	"FECHAEY =0, "+
	"FECHAEW =0,"+
	"FECHAEM =0, "+
	"FECHAEA =0, "+
	"FECHAVX =0,"+
	"FECHAVY =0, "+
	"FECHAVW =0, "+
	"FECHAVM =0, "+
	"FECHAVA=0");
} finally {
st.close();
}
	}

}
