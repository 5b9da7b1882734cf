package app.ui;

/**
 * Same rule as ConceptRequiredCheck; for bank payments the counterpart is filled only from the
 * contact account.
 */
class CounterpartRequiredCheck extends ActionBase2 {
  final PaymentDialog parent;

  CounterpartRequiredCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    if ((parent.generateEntryCheck.isSelected()
        || parent.emitType.get() != null)
        && parent.counterpart.get() == null)
      throw new ValidationException("Contrapartida");
  }
}
