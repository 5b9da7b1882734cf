/*
 * Validation task: for any emission code other than D, a missing due date raises
 * MissingFieldException. With no emission code or with D, nothing is required.
 */
package app.ui;

class DueDateCheck extends BackgroundTask {
  final PaymentDialog parent;

  DueDateCheck(PaymentDialog parent, MessageHandler base) {
    super(base);
    this.parent = parent;
  }

  @Override
  public void perform() throws MissingFieldException {
    Object emitCode = parent.emitType.get();
    if (emitCode != null
        && ("D".equals(emitCode) == false)
        && parent.dueDate.get() == null)
      throw new MissingFieldException("Fecha de Vencimiento");
  }
}
