/*
 * Reorders the current entry's lines by calling APUNTES_ORDENAR with its ASIENTO. It then reloads
 * the lines grid from the frame and commits the connection.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class SortEntriesAction extends BackgroundTask {
    final EntryLinesPanel panel;

    SortEntriesAction(EntryLinesPanel panel, MessageHandler context) {
        super(context);
        this.panel = panel;
    }

    @Override
    public void perform() throws SQLException {
        System.out.println("Ordenando apuntes...");
        Row row = panel.getRecord();
        PreparedStatement stmt = panel.getConnection().prepareStatement("CALL APUNTES_ORDENAR(?)");
        stmt.setObject(1, row.getValueByName("ASIENTO"));
        stmt.executeUpdate();
        stmt.close();
        // The grid is reloaded over the same connection before the commit, so it shows the new
        // order.
        panel.frame.linesPanel.getTable().reload();
        panel.getConnection().commit();
    }
}
