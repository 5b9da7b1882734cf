package app.ui;

import java.sql.SQLException;

import lib.util.Holder;
import lib.util.XDate;

/**
 * An {@link ActionBase2} that checks that the fiscal year of a date matches
 * an expected year.
 *
 * <p>Created by
 * {@link AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)}.
 *
 * <p>In {@link #perform()}, if {@code hoEnabled} is {@code null} or holds
 * {@code true}:
 * <ul>
 *   <li>Date null, no message → ignored
 *   <li>Date null, message non-null → {@link ValidationException} thrown
 *   <li>Expected year set and different from the date's fiscal year →
 *       {@link SQLException} thrown
 * </ul>
 *
 * @see AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)
 *//**
 * An {@link BackgroundTask} that checks that the fiscal year of a date matches
 * an expected year.
 *
 * <p>Created by
 * {@link AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)}.
 *
 * <p>In {@link #perform()}, if {@code hoEnabled} is {@code null} or holds
 * {@code true}:
 * <ul>
 *   <li>Date null, no message → ignored
 *   <li>Date null, message non-null → {@link ValidationException} thrown
 *   <li>Expected year set and different from the date's fiscal year →
 *       {@link SQLException} thrown
 * </ul>
 *
 * @see AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)
 *//**
 * An {@link BackgroundTask} that checks that the fiscal year of a date matches
 * an expected year.
 *
 * <p>Created by
 * {@link AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)}.
 *
 * <p>In {@link #perform()}, if {@code hoEnabled} is {@code null} or holds
 * {@code true}:
 * <ul>
 *   <li>Date null, no message → ignored
 *   <li>Date null, message non-null → {@link MissingFieldException} thrown
 *   <li>Expected year set and different from the date's fiscal year →
 *       {@link SQLException} thrown
 * </ul>
 *
 * @see AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)
 */
class YearCheckAction extends BackgroundTask {

  /**
   * Holder controlling whether this check is active; {@code null} means
   * always active.
   */
  final Holder hoEnabled;

  /**
   * Holder containing the date to check.
   */
  final Holder dateHolder;

  /**
   * Message used when {@code dateHolder} is empty; {@code null} means
   * the empty date is ignored.
   */
  final String message;

  /**
   * Holder containing the expected year number ({@link Integer}).
   */
  final Holder hoYr;

  /**
   * The accounting parameters used to look up the fiscal year of a date.
   */
  final AccountingParams accountingParams;

  /**
   * Creates a new year-check action.
   *
   * @param accountingParams   the shared accounting parameters
   * @param ctx             the application context
   * @param ho              optional holder controlling whether the check is active
   * @param th              the date holder
   * @param msg             message for empty date; {@code null} to ignore it
   * @param hoYr            holder containing the expected {@link Integer} year
   * @see AccountingParams#bindYearCheckWithMessage(MessageHandler, Holder, Holder, Holder, String)
   */
  YearCheckAction(AccountingParams accountingParams, MessageHandler ctx, Holder ho,
    Holder th, String msg, Holder hoYr)
  { super(ctx);
    this.accountingParams = accountingParams;
    // The parameter order differs from the field order: ho is the on/off switch and th is the date
    // holder. Swapping them at the call site would cast a date to Boolean.
    hoEnabled = ho;
    dateHolder = th;
    message = msg;
    this.hoYr = hoYr;
  }

  /**
   * Checks that the fiscal year of the date matches the expected year.
   *
   * <p>If {@code hoEnabled} is non-null and holds {@code false} this check
   * is skipped entirely.
   *
   * @throws MissingFieldException if the date is {@code null} and a message was
   *      provided
   * @throws SQLException if the computed year does not match the expected year
   * @see AccountingParams#getExerciseFor(XDate)
   */
  @Override
  public void perform() throws SQLException {
    // When hoEnabled is given, it must hold a non-null Boolean; a null value fails the unboxing
    // with NullPointerException.
    if (hoEnabled == null || ((Boolean) hoEnabled.get()).booleanValue()) {
      XDate date = (XDate) dateHolder.get();
      if (date == null) {
        // An empty date is reported as MissingFieldException, separate from the SQLException used
        // for a year mismatch.
        if (message != null) throw new MissingFieldException(message);
      } else {
        // An empty expected year accepts any date. The comparison uses equals, so the holder has
        // to contain an Integer like the one getExerciseFor returns.
        Integer yr = (Integer) hoYr.get();
        Integer yrAux = accountingParams.getExerciseFor(date);
        if (yr == null || yr.equals(yrAux))
          ;
        else throw new SQLException
          ("La fecha no está de acuerdo con el año");
      }
    }
  }
}
