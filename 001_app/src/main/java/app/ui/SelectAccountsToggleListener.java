/*
 * Keeps the account range fields and the individual-accounts tab in step with the selectAccounts
 * checkbox.
 */
package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SelectAccountsToggleListener implements ChangeListener {	
	
	final EntrySelectionOptions outer;
	
	
	SelectAccountsToggleListener(EntrySelectionOptions parent) {
		outer = parent;
	}
	
	
	@Override
	public void stateChanged(ChangeEvent e) {
		boolean onoff = outer.selectAccounts.isSelected();

		// Acts only when the box and fromAccount's enabled state disagree. For example, ticking
		// the box (true while the range is still enabled) disables the range, then enables and
		// selects tab 1.
		if (onoff == outer.fromAccount.isEnabled()) {
			outer.fromAccount.setEnabled(!onoff);
			outer.toAccount.setEnabled(!onoff);
			
			outer.tabs.setEnabledAt(1, onoff);
			outer.tabs.setSelectedIndex(onoff ? 1 : 0);
		}
	}
}
