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
    boolean individual = dialog.selectIndividualAccounts.isSelected();
    // Only react when the account range fields are out of sync with the checkbox
    if (individual == dialog.startAccount.isEnabled()) {
      dialog.startAccount.setEnabled(!individual);
      dialog.endAccount.setEnabled(!individual);
      dialog.tabs.setEnabledAt(1, individual);
      dialog.tabs.setSelectedIndex(individual ? 1 : 0);
    }
  }
}
