package app.ui;

/**
 * The first cheque or note number is required for "C" and "P"; "D" and no emission skip it.
 */
class FirstNumberCheck extends ActionBase2 {
  final PaymentDialog parent;

  FirstNumberCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null && (("D".equals(emitCode) == false))
        && parent.checkNumber.get() == null)
      throw new ValidationException("Número del Primer Cheque/Pagaré");
  }
}
