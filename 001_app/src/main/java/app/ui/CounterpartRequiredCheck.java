package app.ui;

/**
 * Validation task: when an entry is to be generated or an emission type is chosen, an empty
 * counterpart raises MissingFieldException. Otherwise the counterpart may stay empty.
 */
class CounterpartRequiredCheck extends BackgroundTask {
  final PaymentDialog parent;

  CounterpartRequiredCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    if ((parent.generateEntryCheck.isSelected()
        || parent.emitType.get() != null)
        && parent.counterpart.get() == null)
      throw new MissingFieldException("Contrapartida");
  }
}
