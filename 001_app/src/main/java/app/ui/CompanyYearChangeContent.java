/*
 * Confirmation dialog for switching company or year. It shows a short "press accept" prompt, and
 * its load does nothing but ask the application to open a connection again.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class CompanyYearChangeContent extends DbActionDialog {
    final CompanyYearChangeDialog owner;

    CompanyYearChangeContent(CompanyYearChangeDialog dialog) {
        super(dialog);
        owner = dialog;
        final GridFormPanel panel = new GridFormPanel();
        panel.setBorder( new EmptyBorder(5,5,5,5) );
        panel.addTextNext("Pulse");
        panel.addIcon(Icons.acceptIcon);
        panel.addText("para cambiar de empresa / año.");
        getContentPane().add(panel);
    }

    @Override
    public void load() throws SQLException {
        getApp().openConnection();
    }
}
