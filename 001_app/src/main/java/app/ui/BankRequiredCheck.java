package app.ui;

/**
 * A bank gestion type needs a gestion code; cash needs none.
 */
class BankRequiredCheck extends ActionBase2 {
  final PaymentDialog parent;

  BankRequiredCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    if (parent.gestionType.get() != null && parent.gestionCode.get() == null)
      throw new ValidationException("Banco");
  }
}
