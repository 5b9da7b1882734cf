package app.ui;

import javax.swing.JComponent;

/**
 * A Runnable that selects the first tab; the component must be a TabbedPanel or the cast throws.
 */
class ResetSelectionTask implements Runnable {
	ResetSelectionTask(DataForm form, JComponent component) {
		this.form = form;
		this.component = component;
	}

	@Override
	public void run() {
		((TabbedPanel) component).setSelectedIndex(0);
	}

	final JComponent component;
	final DataForm form;
}
