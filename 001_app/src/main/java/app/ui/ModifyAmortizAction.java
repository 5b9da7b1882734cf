package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class ModifyAmortizAction extends BackgroundTask {
    final AmortFichaPanel form;

    ModifyAmortizAction(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    /**
     * Calls AMORTIZ_MODIFICAR with the type first and the code second; the order must match the
     * procedure's parameters.
     */
    @Override
    public void perform() throws SQLException {
        PreparedStatement stmt = form.getConnection().prepareStatement("CALL AMORTIZ_MODIFICAR (?,?)");
        try {
            stmt.setObject(1, form.owner.typeField.get());
            stmt.setObject(2, form.owner.codeField.get());
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }
}
