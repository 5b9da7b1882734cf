/*
 * Sets the header label to Movimiento or Acumuladora by comparing the code length with the
 * movement level. It enables the four opening-balance fields only for movement accounts.
 */
package app.ui;

class MovementLabelUpdater implements Runnable {
    final int length;
    final AccountDetailForm owner;

    MovementLabelUpdater(AccountDetailForm owner, int length) {
        this.owner = owner;
        this.length = length;
    }

    @Override
    public void run() {
        boolean isMovement = (this.length == owner.accountsForm.dataConfig.getMovementLevel());
        owner.movementLabel.setText(isMovement ?
                "  Movimiento" : "  Acumuladora");

        // openDebitField's state stands for all four fields, so enabling changes only when it
        // differs.
        if (owner.openDebitField.isEnabled() != isMovement) {
            owner.openDebitField.setEnabled(isMovement);
            owner.openCreditField.setEnabled(isMovement);
            owner.open2DebitField.setEnabled(isMovement);
            owner.open2CreditField.setEnabled(isMovement);
        }
    }
}
