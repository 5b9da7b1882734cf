/*
 * Filters the lookup dialog's grid by the text typed into the current column, or reloads with the
 * dialog's base filter when that cell was not modified.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchActionListener implements ActionListener {

    final LookupDialog owner;

    SearchActionListener(LookupDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        String s = owner.grid.getCurrentFieldName();
        Row row = owner.grid.copyCurrentRow();
        String s1 = owner.grid.isCurrentModified() ? row.getStringByName(s) : null;
        if (s1 == null) {
            owner.loadData(owner.whereClause);
            owner.statusField.setText("");
        } else {
            // Plain text without wildcards matches anywhere, spaces included
            if (!s1.contains("_") && !s1.contains("%")) {
                // For example, "juan perez" becomes "%juan%perez%".
                s1 = '%' + s1.replace(" ", "%") + '%';
            }
            StringBuilder stringbuilder = new StringBuilder();
            // The base filter is put in parentheses before AND so that its own OR terms stay
            // grouped.
            if (owner.whereClause != null) {
                stringbuilder.append('(');
                stringbuilder.append(owner.whereClause);
                stringbuilder.append(") AND ");
            }
            stringbuilder.append(s);
            stringbuilder.append(" LIKE '");
            // Single quotes are doubled for the SQL literal, while the column name is appended as
            // it stands.
            stringbuilder.append(s1.replace("'", "''"));
            stringbuilder.append("'");
            owner.loadData(stringbuilder.toString());
            owner.statusField.setText("   Buscando:   " + s1);
        }
        // Repositions the grid on a copy of its current row, taken after the reload.
        owner.grid.reloadAtKey(owner.grid.copyCurrentRow(), true);
    }
}
