/*
 * Runs a LookupField search when the bound action fires. Any Throwable is shown through
 * BaseFrame.printError against the grid's panel instead of propagating.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LookupActionListener implements ActionListener {

	LookupActionListener(LookupField field, GridPanel grid) {
		this.field = field;
		this.grid = grid;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			field.doSearch();
		}
		catch (Throwable t) {
			BaseFrame.printError(field.grid.gridPanel, t);
		}
	}

	final LookupField field;
	final GridPanel grid;

}
