/*
 * Event-queue update of the progress bar value; zero also clears the text, as updateProgress(0)
 * does when a transfer ends.
 */
package app.ui;

class ProgressValueUpdate implements Runnable {

	ProgressValueUpdate(DocumentForm owner, int value) {
		this.owner = owner;
		this.value = value;
	}

	@Override
	public void run() {
		owner.progressBar.setValue(value);
		if (value == 0)
			owner.progressBar.setString("");
	}

	private DocumentForm owner;
	private int value;

}
