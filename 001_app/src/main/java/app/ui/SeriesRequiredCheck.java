package app.ui;

/**
 * A series is required for "C" and "P" only, the codes for which applyForeignKeys enables it.
 */
class SeriesRequiredCheck extends ActionBase2 {
  final PaymentDialog parent;

  SeriesRequiredCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null
        && ("D".equals(emitCode) == false)
        && parent.series.get() == null)
      throw new ValidationException(
          "Serie del Talonario de Cheques/Pagarés");
  }
}
