/*
 * Adapts the grid's refresh listener to ReviewLinesPanel.markReview, which runs once each time the
 * listener fires.
 */
package app.ui;

class ReviewRunner implements Runnable {

	final ReviewLinesPanel owner;

	ReviewRunner(ReviewLinesPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.markReview();
	}
}
