/*
 * Run by SerieIvaForm.canSave, it looks up the current series code in the table named IVA plus the
 * catalog name from its fifth character, so IVASREP gives IVAREP. It sets the shared holder to
 * TRUE when a row is found.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SimpleHolder;

class SerieIvaExistenciaCheck extends BackgroundTask {
	final SimpleHolder result;
	final SerieIvaForm owner;

	SerieIvaExistenciaCheck(SerieIvaForm frame, MessageHandler errorHandler, SimpleHolder existencia) {
		super(errorHandler);
		owner = frame;
		result = existencia;
	}

	@Override
	public void perform() throws SQLException {
		// The VAT table name is derived from the catalog table name (IVASREP / IVASSOP)
		PreparedStatement pstmt = owner.getConnection().prepareStatement("SELECT SERIE FROM IVA" + owner.catalog.codeField.substring(4) + " ORDER BY SERIE INDEX SERIE=?");
		try {
			pstmt.setObject(1, owner.codigo.get());
			pstmt.setFetchSize(1);
			ResultSet rs = pstmt.executeQuery();
			// With no match the holder is left untouched, so the caller sees null.
			if (rs.next())
				result.set(Boolean.TRUE);
		} finally {
			pstmt.close();
		}
	}
}
