package app.ui;

/**
 * Validation task for the gestión code: once a non-null gestión type (bank) is chosen, an empty
 * code raises MissingFieldException.
 */
class BankRequiredCheck extends BackgroundTask {
  final PaymentDialog parent;

  BankRequiredCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    if (parent.gestionType.get() != null && parent.gestionCode.get() == null)
      throw new MissingFieldException("Banco");
  }
}
