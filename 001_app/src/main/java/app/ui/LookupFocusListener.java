/*
 * Binds the field's search listener to the grid context's fifth action while the field has focus,
 * and unbinds it on focus loss, so that action searches whichever lookup field is focused.
 */
package app.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class LookupFocusListener implements FocusListener {
	LookupFocusListener(LookupField field, GridPanel grid) {
		this.field = field;
		this.grid = grid;
	}

	@Override
	public void focusGained(FocusEvent e) {
		field.grid.getContext().fifthAction.setActionListener(field.listener);
	}

	@Override
	public void focusLost(FocusEvent e) {
		field.grid.getContext().fifthAction.clearActionListener(field.listener);
	}

	final LookupField field;
	final GridPanel grid;

}
