/*
 * Undoes an asset disposal by clearing FECHABAJ and MOTIVOBAJ on the AMORTIZ row matching the
 * owner's type and code.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UndoDisposalAction extends BackgroundTask {
    final AmortFichaPanel form;

    UndoDisposalAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() throws SQLException {
        PreparedStatement stmt = form.getConnection().prepareStatement("UPDATE AMORTIZ SET FECHABAJ=NULL,MOTIVOBAJ=NULL WHERE TIPO=? AND CODIGO=?");
        try {
            stmt.setObject(1, form.owner.typeField.get());
            stmt.setObject(2, form.owner.codeField.get());
            // No matching row means no disposal was undone, and this is reported as an error.
            if (stmt.executeUpdate() == 0) {
                throw new SQLException("No se ha podido anular la baja.");
            }
        } finally {
            stmt.close();
        }
    }
}
