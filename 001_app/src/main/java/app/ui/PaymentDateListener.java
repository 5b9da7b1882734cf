package app.ui;

/**
 * A payment date typed in the dialog is copied into the due date, as the emit type change does.
 */
class PaymentDateListener extends BackgroundTask {
  final PaymentDialog parent;

  PaymentDateListener(PaymentDialog parent) {
    super(parent);
    this.parent = parent;
  }

  @Override
  public void perform() {
    parent.applyForeignKeys();
  }
}
