/*
 * Dialog for changing the maximum entry date kept as FECHA13 in PARCONT. The current value comes
 * from year.getDate(13) and is shown read-only, and MaxDateValidator is attached to the new date
 * field. An unchanged date just closes the dialog. Otherwise, once the user confirms, super.load
 * proceeds. onLoad locks ASIENTOS, rejects a date earlier than the latest entry, updates PARCONT,
 * commits and reconnects.
 */
package app.ui;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.border.EmptyBorder;

class MaxDateChangeContent extends DbActionDialog {
    private DateField currentDate = new DateField();
    DateField newDate = new DateField();

    final MaxDateChangeDialog owner;

    MaxDateChangeContent(MaxDateChangeDialog dialog) {
        super(dialog);
        owner = dialog;
        setFrameIcon(Icons.configureIcon);
        currentDate.setEnabled(false);
        currentDate.set((Object)dialog.year.getDate(13));
        showResultFor(newDate,new MaxDateValidator(this,this,dialog));

        final GridFormPanel panel = new GridFormPanel();
        panel.setBorder( new EmptyBorder(4,4,4,4) );
        panel.addLabeledField("Fecha máxima actual:",currentDate);
        panel.addText(" Nueva:");
        panel.addComponent(newDate);
        panel.nextRow();
        panel.addVerticalSpace(2);
        panel.addTextSpanned("Pulse",2);
        panel.addIcon(Icons.acceptIcon);
        panel.addText("para cambiar la fecha de máxima introducción.");
        getContentPane().add(panel);
    }

    @Override
    public void load() throws SQLException {
        // An unchanged date just closes the dialog without touching the database. Otherwise the user must
        // confirm discarding before the update runs.
        if ( currentDate.get().equals(newDate.get()) )
            requestClose();
        else if ( ConfigForm.confirmDiscard((Component)this) ) {
            super.load();
        }
    }

    @Override
    public void onLoad() throws SQLException {
        final Statement st = getConnection().createStatement();
        boolean error = false;
        try {
            // The shared lock keeps other sessions from writing entries between the date check and
            // the PARCONT update.
            st.executeUpdate("LOCK TABLE ASIENTOS IN SHARED MODE");
            st.setFetchSize(1);

            // Only the first row is read: the latest date, ties broken by highest code. An empty
            // table leaves error false, so any new date passes this check.
            ResultSet rs = st.executeQuery("SELECT FECHA FROM ASIENTOS ORDER BY FECHA DESC,CODIGO DESC");
            if ( rs.next() )
                error = rs.getDate(1).compareTo(newDate.getDate())>0;
        } finally {
            st.close();
        }
        if ( ! error ) {
            PreparedStatement ps = getConnection().prepareStatement("UPDATE PARCONT SET FECHA13=? WHERE CODIGO=1");
            try {
                ps.setObject(1,newDate.getDate());
                // Zero rows means PARCONT has no CODIGO=1 row.
                if ( ps.executeUpdate() == 0 )
                    throw new SQLException("No se ha podido cambiar la fecha máxima");
            } finally {
                ps.close();
            }
            getConnection().commit();
            getApp().reconnect();
        }
        // This runs after the statement is closed. For example, a latest entry dated the 20th with
        // a new maximum of the 15th ends here, and nothing is updated.
        if ( error ) {
            throw new SQLException("No se ha podido cambiar la fecha máxima porque hay asientos después de la fecha " +
                                    newDate.getDate() + ".");
        }
    }
}
