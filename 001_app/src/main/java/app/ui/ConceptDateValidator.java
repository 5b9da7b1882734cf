/*
 * Limits concept codes by entry date. Concept 1 is allowed only when the entry date equals
 * context.getDate(0), and concepts 2 and 3 only when it equals context.getDate(12). An empty
 * concept and any other code pass.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class ConceptDateValidator extends BackgroundTask {
    final EntryLinesPanel panel;

    ConceptDateValidator(EntryLinesPanel panel, MessageHandler context) {
        super(context);
        this.panel = panel;
    }

    @Override
    public void perform() throws SQLException {
        if (panel.conceptField.get() == null) {
            return;
        }
        int concept = ((Integer) panel.conceptField.get()).intValue();
        // FECHA in the line row is bound to the header's entry date, so this is the date of the
        // whole entry.
        XDate entryDate = panel.getRecord().getDate("FECHA");
        if (concept == 1 && !panel.frame.context.getDate(0).equals(entryDate)) {
            throw new SQLException("El concepto contable '1' s\u00f3lo est\u00e1 permitido cuando la fecha del asiento es " + panel.frame.context.getDate(0).getDMY());
        }
        if ((concept == 2 || concept == 3) && !panel.frame.context.getDate(12).equals(entryDate)) {
            throw new SQLException("Los conceptos contables '2' y '3' s\u00f3lo est\u00e1n permitidos cuando la fecha del asiento es " + panel.frame.context.getDate(12).getDMY());
        }
    }
}
