package app.ui;

/**
 * The payment date is required only when a document is emitted.
 */
class PaymentDateCheck extends ActionBase2 {
  final PaymentDialog parent;

  PaymentDateCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    if (parent.emitType.get() != null && parent.paymentDate.get() == null)
      throw new ValidationException("Fecha de Realización");
  }
}
