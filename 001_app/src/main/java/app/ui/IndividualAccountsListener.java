package app.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Switches between the account range and the individual-account tab. Tab 1 is the "Selección
 * Cuentas" tab added in buildLayout.
 */
class IndividualAccountsListener implements ChangeListener {

  final AccountLedgerOptions dialog;

  IndividualAccountsListener(AccountLedgerOptions options) {
    dialog = options;
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    boolean flag = dialog.selectIndividualAccounts.isSelected();
    // Only react when the account range fields are out of sync with the checkbox
    if (flag == dialog.startAccount.isEnabled()) {
      dialog.startAccount.setEnabled(!flag);
      dialog.endAccount.setEnabled(!flag);
      dialog.tabs.setEnabledAt(1, flag);
      dialog.tabs.setSelectedIndex(flag ? 1 : 0);
    }
  }
}
