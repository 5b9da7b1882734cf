/*
 * Calls the two-argument APUNTES_REPASAR procedure with the current account and the given flag. It
 * then puts the REPASO value of the first result row into the header's creditTotal, the field that
 * shows the review balance.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class MarkReviewTask extends BackgroundTask {

    final Boolean marked;
    final ReviewLinesPanel owner;

    MarkReviewTask(ReviewLinesPanel owner, MessageHandler errorHandler, Boolean marked) {
        super(errorHandler);
        this.owner = owner;
        this.marked = marked;
    }

    @Override
    public void perform() throws SQLException {
    	// The statement is closed in the finally block even when the query fails.
    	PreparedStatement task = owner.getConnection().prepareStatement("CALL APUNTES_REPASAR(?,?)");
    	try {
    		task.setObject(1, owner.getRecord().getValueByName("CUENTA"));
    		task.setObject(2, marked);
    		ResultSet results = task.executeQuery();
    		// Only the first result row is read.
    		results.next();
    		owner.review.reviewForm.creditTotal.set(results.getBigDecimal("REPASO"));
    	} finally {
    		task.close();
    	}
    }
}
