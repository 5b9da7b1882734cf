package app.ui;

/**
 * A due date is required for "C" and "P"; "D" and no emission need none.
 */
class DueDateCheck extends ActionBase2 {
  final PaymentDialog parent;

  DueDateCheck(PaymentDialog parent, AppContext base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void close3() throws ValidationException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null
        && ("D".equals(emitCode) == false)
        && parent.dueDate.get() == null)
      throw new ValidationException("Fecha de Vencimiento");
  }
}
