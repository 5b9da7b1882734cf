/*
 * Validation task: for any emission code other than D (C or P in PaymentDialog), a missing
 * chequebook series raises MissingFieldException.
 */
package app.ui;

class SeriesRequiredCheck extends BackgroundTask {
  final PaymentDialog parent;

  SeriesRequiredCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null
        && ("D".equals(emitCode) == false)
        && parent.series.get() == null)
      throw new MissingFieldException(
          "Serie del Talonario de Cheques/Pagarés");
  }
}
