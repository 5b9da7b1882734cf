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
     * Calls AMORTIZ_MODIFICAR with movementLevel first and dates second; the order must match the
     * procedure's parameters.
     */
    @Override
    public void perform() throws SQLException {
        PreparedStatement stmt = form.getConnection().prepareStatement("CALL AMORTIZ_MODIFICAR (?,?)");
        stmt.setObject(1, form.owner.movementLevel.get());
        stmt.setObject(2, form.owner.dates.get());
        stmt.executeUpdate();
        stmt.close();
    }
}
