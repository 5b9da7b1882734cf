package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ClosingProcedure extends DbTaskDialog {
    private boolean reconstruct;
    final ClosingContent owner;

    ClosingProcedure(ClosingContent content,boolean reconstruct) {
        super(content.owner);
        owner= content;
        this.reconstruct = reconstruct;
    }

    @Override
    public void execute() throws SQLException {
        // The procedure name is concatenated into the statement. Parameters are the account and
        // the rebuild flag.
        final PreparedStatement st = getConnection().prepareStatement("CALL "+owner.owner.label+" (?,?)");
        try {
            st.setObject(1,owner.accountField.get());
            st.setObject(2,reconstruct);
            final ResultSet logger = st.executeQuery();
            // Each result row is a status line. Reading stops once isRunning returns false.
            while( isRunning() && logger.next() )
                setStatus(logger.getString(1));
        } finally {
            st.close();
        }
        // Reconnect only if isRunning still returns true after the procedure.
        if ( isRunning() )
            owner.getApp().reconnect();
    }

}
