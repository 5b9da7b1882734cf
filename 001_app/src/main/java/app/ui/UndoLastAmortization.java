/*
 * Calls AMORTIZ_DESHACER with the owner's current type and code to remove the card's last
 * amortization line. AmortLinesPanel runs it only after confirmation and then requeries, and SQL
 * errors propagate out of perform.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UndoLastAmortization extends BackgroundTask {

    final AmortLinesPanel linesPanel;

    UndoLastAmortization(AmortLinesPanel panel, MessageHandler handler) {
        super(handler);
        this.linesPanel = panel;
    }

    @Override
    public void perform() throws SQLException {
        PreparedStatement statement = this.linesPanel.getConnection().prepareStatement("CALL AMORTIZ_DESHACER(?,?)");
        statement.setObject(1, this.linesPanel.owner.typeField.get());
        statement.setObject(2, this.linesPanel.owner.codeField.get());
        statement.executeUpdate();
        statement.close();
    }
}
