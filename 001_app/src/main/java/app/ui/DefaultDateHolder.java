package app.ui;

import lib.util.Holder;
import lib.util.XDate;

/**
 * A {@link Holder} that returns today's date clamped to the active fiscal year.
 *
 * <p>Obtained via {@link AccountingParams#getDefaultDateHolder()}.  The
 * {@code get()} call computes the clamped date at read time.
 *
 * <p>{@code set()} is a no-op.
 *
 * @see AccountingParams#getDefaultDateHolder()
 */
class DefaultDateHolder implements Holder
{
  /**
   * The accounting parameters; used to look up {@code dates[0]} and
   * {@code dates[13]} for the clamping calculation.
   */
  final AccountingParams accountingParams;

  /**
   * Creates a holder bound to the given accounting parameters.
   *
   * @param accountingParams the accounting parameters
   * @see AccountingParams#getDefaultDateHolder()
   */
  DefaultDateHolder(AccountingParams accountingParams)
  { this.accountingParams = accountingParams; }

  /**
   * Returns the current system date, clamped to the fiscal year boundaries.
   *
   * <p>If today is before {@code dates[0]} (fiscal year start), returns
   * {@code dates[0]}.  If today is after {@code dates[13]} (fiscal year
   * end), returns {@code dates[13]}.  Otherwise returns today unchanged.
   *
   * @return the clamped current date as an {@link XDate}
   */
  @Override
  public Object get()
  { XDate date = new XDate();
    // The bounds are read from the dates array on every call. A current date equal to either bound
    // compares as 0 and is returned unchanged.
    if (date.compareTo(accountingParams.dates[0]) < 0)
      date = accountingParams.dates[0];
    else if (date.compareTo(accountingParams.dates[13]) > 0)
      date = accountingParams.dates[13];
    // When clamped, the returned object is the same XDate instance held in the dates array.
    return date;
  }

  /**
   * No-op.
   *
   * @param o ignored
   */
  @Override
  public void set(Object o)
  { }
}
