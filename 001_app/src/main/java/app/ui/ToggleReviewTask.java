/*
 * Toggles the review mark of the current line through the six-argument APUNTES_REPASAR procedure.
 * It then puts the REPASO value of the first result row into the header's creditTotal, which
 * refreshes the review balance shown. Statement and result set are both closed by
 * try-with-resources.
 */
package app.ui;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ToggleReviewTask extends BackgroundTask {

    final ReviewLinesPanel owner;

    ToggleReviewTask(ReviewLinesPanel owner, MessageHandler errorHandler) {
        super(errorHandler);
        this.owner = owner;
    }

    @Override
    public void perform() throws SQLException {
    	try (PreparedStatement task = owner.getConnection().prepareStatement("CALL APUNTES_REPASAR(?,?,?,?,?,?)")) {
    		// The parameters are positional: the index runs from 1 to 6 in the order entry, line,
    		// account, side, amount and current mark, so reordering these calls changes what the
    		// procedure receives.
    		int paramIdx = 1;
    		Row line = owner.getRecord();
    		task.setObject(paramIdx++, line.getValueByName("ASIENTO"));
    		task.setObject(paramIdx++, line.getValueByName("LINEA"));
    		task.setObject(paramIdx++, line.getValueByName("CUENTA"));
    		task.setObject(paramIdx++, line.getValueByName("ESDEBE"));
    		task.setObject(paramIdx++, line.getValueByName("VALOR"));
    		task.setObject(paramIdx++, line.getValueByName("REPASO"));
    		try (ResultSet results = task.executeQuery()) {
    			// Only the first result row is read.
    			results.next();
    			owner.review.reviewForm.creditTotal.set(results.getBigDecimal("REPASO"));
    		}
    	}
    }
}
