/*
 * Validation task: for any emission code other than D (C or P in PaymentDialog), a missing first
 * cheque or promissory note number raises MissingFieldException.
 */
package app.ui;

class FirstNumberCheck extends BackgroundTask {
  final PaymentDialog parent;

  FirstNumberCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null && (("D".equals(emitCode) == false))
        && parent.checkNumber.get() == null)
      throw new MissingFieldException("Número del Primer Cheque/Pagaré");
  }
}
