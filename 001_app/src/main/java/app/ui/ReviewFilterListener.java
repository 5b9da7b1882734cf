/*
 * When the review choice changes, it rebuilds the clause of the lines grid from the chosen value
 * and reloads the review form; an SQL error cancels the form.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ReviewFilterListener implements ChangeListener {

	final ReviewFrame frame;
	final ReviewAccountForm form;

	ReviewFilterListener(ReviewAccountForm form, ReviewFrame frame) {
		this.form = form;
		this.frame = frame;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		Integer filter = (Integer)this.form.reviewFilter.get();
		String where = "CONCEP<>2 AND CONCEP<>3";
		// Example: value 2 gives "CONCEP<>2 AND CONCEP<>3 AND REPASO=FALSE", and value 1 keeps the
		// base clause.
		if (filter == 2) where += " AND REPASO=FALSE";
		else if (filter == 3) where += " AND REPASO=TRUE";
		else assert filter == 1;
		form.review.entryLines.getTable().setOrderClause(where);
		try {
			form.reloadFromDb();
		}
		catch (SQLException ex) {
			form.cancelWith(ex);
		}
	}
}
