/*
 * Validation task: once an emission type is chosen, a missing payment date raises
 * MissingFieldException; with no emission type the date may stay empty.
 */
package app.ui;

class PaymentDateCheck extends BackgroundTask {
  final PaymentDialog parent;

  PaymentDateCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    if (parent.emitType.get() != null && parent.paymentDate.get() == null)
      throw new MissingFieldException("Fecha de Realización");
  }
}
