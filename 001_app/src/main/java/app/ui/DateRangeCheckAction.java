package app.ui;

import java.sql.SQLException;

import lib.util.Holder;

/**
 * An {@link ActionBase2} that validates a date-range pair against the fiscal
 * year and start ≤ end ordering rule.
 *
 * <p>Created by {@link AccountingParams#bindDateRangeCheck(MessageHandler, Holder, Holder)}.
 * {@link #perform()} calls
 * {@link AccountingParams#validateDateRange(Holder, Holder)}, which checks
 * that both dates lie within the fiscal year and that start ≤ end.
 *
 * @see AccountingParams#bindDateRangeCheck(MessageHandler, Holder, Holder)
 * @see AccountingParams#validateDateRange(Holder, Holder)
 * @see DateCheckAction
 *//**
 * An {@link BackgroundTask} that validates a date-range pair against the fiscal
 * year and start ≤ end ordering rule.
 *
 * <p>Created by {@link AccountingParams#bindDateRangeCheck(MessageHandler, Holder, Holder)}.
 * {@link #perform()} calls
 * {@link AccountingParams#validateDateRange(Holder, Holder)}, which checks
 * that both dates lie within the fiscal year and that start ≤ end.
 *
 * @see AccountingParams#bindDateRangeCheck(MessageHandler, Holder, Holder)
 * @see AccountingParams#validateDateRange(Holder, Holder)
 * @see DateCheckAction
 */
class DateRangeCheckAction extends BackgroundTask {

  /** Holder for the range start date. */
  final Holder hoInicial;

  /** Holder for the range end date. */
  final Holder hoFinal;

  /** Accounting parameters used for range validation. */
  final AccountingParams accountingParams;

  /**
   * Creates a new date-range-check action.
   *
   * @param accountingParams  the shared accounting parameters
   * @param ctx            the application context
   * @param ho1            start-date holder
   * @param ho2            end-date holder
   */
  DateRangeCheckAction(AccountingParams accountingParams, MessageHandler ctx,
    Holder ho1, Holder ho2)
  { super(ctx);
    this.accountingParams = accountingParams;
    // ho1 is the start and ho2 the end. Swapping them would reject every range whose start comes
    // before its end, because of the start-after-end test in validateDateRange.
    hoInicial = ho1;
    hoFinal = ho2;
  }

  /**
   * Validates the date range.
   *
   * <p>Delegates to
   * {@link AccountingParams#validateDateRange(Holder, Holder)} which throws
   * {@link SQLException} if either date is outside the fiscal year or if
   * the start date is after the end date.
   *
   * @throws SQLException if the range is invalid
   * @see AccountingParams#validateDateRange(Holder, Holder)
   */
  @Override
  public void perform() throws SQLException {
    // Both holders are read only when perform runs. Either may be empty, in which case only the
    // other date is checked against the fiscal year, and no ordering check is made.
    accountingParams.validateDateRange(hoInicial, hoFinal);
  }
}
