/*
 * Event-queue update that resets the owner's progress bar to the range 0 to maximum at zero,
 * showing the given text.
 */
package app.ui;

class ProgressRangeUpdate implements Runnable {

	ProgressRangeUpdate(DocumentForm owner, int maximum, String text) {
		this.owner = owner;
		this.maximum = maximum;
		this.text = text;
	}

	@Override
	public void run() {
		owner.progressBar.setMinimum(0);
		owner.progressBar.setMaximum(maximum);
		owner.progressBar.setValue(0);
		owner.progressBar.setString(text);
	}

	private DocumentForm owner;
	private int maximum;
	private String text;

}
