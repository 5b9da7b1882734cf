package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

/**
 * Refuses a collection whose initial due date (FECHAINI) is after its due date (FECHAVEN). An
 * empty date passes; the required checks report it.
 */
class DueDateOrderCheck extends BackgroundTask {
  final CodeTextField initialDueDate, dueDate;

  DueDateOrderCheck(MessageHandler context, CodeTextField initialDueDate, CodeTextField dueDate) {
    super(context);
    this.initialDueDate = initialDueDate;
    this.dueDate = dueDate;
  }

  @Override
  public void perform() throws SQLException {
    XDate first = (XDate) initialDueDate.get();
    XDate last = (XDate) dueDate.get();
    if (first != null && last != null && first.compareTo(last) > 0)
      throw new SQLException("La fecha de vencimiento inicial no puede ser posterior a la de vencimiento.");
  }
}
