package app.ui;

/**
 * Concept is required whenever an entry is generated or a document is emitted, the same cases in
 * which commitTask enables it.
 */
class ConceptRequiredCheck extends ActionBase2 {
  final PaymentDialog parent;

  ConceptRequiredCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    if ((parent.generateEntryCheck.isSelected()
        || parent.emitType.get() != null)
        && parent.concept.get() == null)
      throw new ValidationException("Concepto");
  }
}
