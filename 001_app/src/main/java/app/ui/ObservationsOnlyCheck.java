/*
 * Whole-record check for the card. Once the card has an end date, saving is refused unless no
 * column changed or OBSERV is the only changed column.
 */
package app.ui;

import java.sql.SQLException;
import java.util.ArrayList;

class ObservationsOnlyCheck extends BackgroundTask {

    final AmortFichaPanel fichaPanel;

    ObservationsOnlyCheck(AmortFichaPanel panel, MessageHandler handler) {
        super(handler);
        this.fichaPanel = panel;
    }

    @Override
    public void perform() throws SQLException {
        if (this.fichaPanel.endDate.get() != null) {
            ArrayList changed = this.fichaPanel.getRecord().diffColumns(this.fichaPanel.getOriginalRecord());
            // For example, OBSERV plus NOMBRE changed gives two entries and fails, while no
            // changes pass.
            if (changed.size() > 0 && (changed.size() != 1 || !changed.get(0).equals("OBSERV")))
                throw new SQLException("En las amortizaciones finalizadas sólo se permite modificar las observaciones.");
        }
    }
}
