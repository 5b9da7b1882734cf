/*
 * Finds out whether the next exercise already has a database, before a year-end close. It parses
 * company and exercise from the current connection URL and opens a second connection to the base
 * URL. On that connection it queries BDDATOS. The result goes into the caller's one-element
 * boolean array, which is how it reaches ClosingContent after the task runs.
 */
package app.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ClosingConnectionCheck extends BackgroundTask {
    final boolean[] closedFlag;
    final ClosingContent content;

    ClosingConnectionCheck(ClosingContent dialog,MessageHandler page,boolean[] closed) {
        super(page);
        content = dialog;
        closedFlag = closed;
    }

    @Override
    public void perform() throws SQLException {
        final Application app = content.getApp();
        final Connection c = app.getConnection();
        final ConnectionSettings params = app.getCredentials();
        final String url = c.getMetaData().getURL();
        // The URL is read as base_exercise_company. For example, base_7_5 gives company 5, url2
        // "base_7" and next exercise 8. A non-numeric suffix makes Integer.valueOf throw
        // NumberFormatException.
        final int i = url.lastIndexOf('_');
        final Integer company = Integer.valueOf(url.substring(i+1));
        final String url2 = url.substring(0,i);
        final int j = url2.lastIndexOf('_');
        final Integer nextExercise = 1 + Integer.valueOf(url2.substring(j+1));
        // This separate connection uses the stored user and password, and the outer finally closes
        // it even when preparing or running the query fails.
        final Connection c2 = db.jdbc.ConnectionFactory.connect(url2.substring(0,j),params.getUser(),params.getPassword());
        try {
            final PreparedStatement st = c2.prepareStatement("SELECT EXCLUSIVE EMPRESA FROM BDDATOS WHERE EMPRESA=? AND ANYO=?");
            try {
                st.setObject(1,company);
                st.setObject(2,nextExercise);
                final ResultSet rs = st.executeQuery();
                // True when BDDATOS has any row for this company and the next exercise. With no
                // row the flag is set to false.
                closedFlag[0] = rs.next();
            } finally {
                st.close();
            }
        } finally {
            c2.close();
        }
    }

}
