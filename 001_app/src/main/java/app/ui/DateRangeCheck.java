/*
 * A background check on two date fields. It passes silently when either field is empty. Otherwise
 * it throws SQLException unless the close date falls no later than the calendar year after the
 * open year and at least one full year after the open date.
 */
package app.ui;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

final class DateRangeCheck extends BackgroundTask {

  final DateField openDate, closeDate;

  DateRangeCheck(MessageHandler parent, DateField openDate, DateField closeDate) {
    super(parent);
    this.openDate  = openDate;
    this.closeDate = closeDate;
  }

  @Override
  public void perform() throws SQLException {
    if (openDate.getDate() == null || closeDate.getDate() == null)
      return;

    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(openDate.getDate());
    int oy = cal.get(Calendar.YEAR);
    cal.setTime(closeDate.getDate());
    int cy = cal.get(Calendar.YEAR);
    if (cy > oy + 1)
      throw new SQLException("La fecha máxima no debe superar el año siguiente.");

    cal.setTime(openDate.getDate());
    cal.add(Calendar.YEAR, 1);
    // Example: opening in March of one year and closing in February of the next passes the year
    // test but fails here, since the open date plus one year lands after the close date.
    if (new XDate(cal).compareTo(closeDate.getDate()) > 0)
      throw new SQLException("La fecha de máxima introducción debe ser " +
          "más de un año posterior a la de apertura.");
  }
}
