package app.ui;

/**
 * Validation task: when an entry is to be generated or an emission type is chosen, an empty
 * concept raises MissingFieldException.
 */
class ConceptRequiredCheck extends BackgroundTask {
  final PaymentDialog parent;

  ConceptRequiredCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    if ((parent.generateEntryCheck.isSelected()
        || parent.emitType.get() != null)
        && parent.concept.get() == null)
      throw new MissingFieldException("Concepto");
  }
}
