package app.ui;

import java.sql.SQLException;

import lib.util.Holder;

/**
 * An {@link ActionBase2} that validates a single date against the fiscal year
 * range.
 *
 * <p>Created by {@link AccountingParams#bindDateCheck(MessageHandler, Holder)};
 * {@link #perform()} calls {@link AccountingParams#validateDate(Holder)}.
 *
 * @see AccountingParams#bindDateCheck(MessageHandler, Holder)
 * @see DateRangeCheckAction
 *//**
 * An {@link BackgroundTask} that validates a single date against the fiscal year
 * range.
 *
 * <p>Created by {@link AccountingParams#bindDateCheck(MessageHandler, Holder)};
 * {@link #perform()} calls {@link AccountingParams#validateDate(Holder)}.
 *
 * @see AccountingParams#bindDateCheck(MessageHandler, Holder)
 * @see DateRangeCheckAction
 */
class DateCheckAction extends BackgroundTask {

  /**
   * The date holder whose value is validated.
   */
  final Holder dateHolder;

  /**
   * The accounting parameters for fiscal year range checking.
   */
  final AccountingParams accountingParams;

  /**
   * Creates a new date-check action.
   *
   * @param accountingParams  the shared accounting parameters
   * @param ctx               the application context
   * @param dateHolder        the date holder to validate
   * @see AccountingParams#bindDateCheck(MessageHandler, Holder)
   */
  DateCheckAction(AccountingParams accountingParams, MessageHandler ctx,
    Holder dateHolder)
  { super(ctx);
    // The holder is kept by reference, so the value checked is whatever it holds when perform runs,
    // not what it held at construction.
    this.accountingParams = accountingParams;
    this.dateHolder = dateHolder;
  }

  /**
   * Validates the date.
   *
   * <p>Delegates to {@link AccountingParams#validateDate(Holder)} which throws
   * {@link SQLException} if the date is outside the fiscal year.
   *
   * @throws SQLException if the date is out of range
   * @see AccountingParams#validateDate(Holder)
   */
  @Override
  public void perform() throws SQLException {
    // An empty holder passes without error; an out-of-range date surfaces as the SQLException
    // thrown by validateDate, with its message unchanged.
    accountingParams.validateDate(dateHolder);
  }
}
