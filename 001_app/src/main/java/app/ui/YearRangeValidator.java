/*
 * Checks a date range as a background task: perform rejects a start after the end, and a range
 * spanning two calendar years, by throwing SQLException with a user message.
 */
package app.ui;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

final class YearRangeValidator extends BackgroundTask {
	final DateField startDate, endDate;
	
	YearRangeValidator(MessageHandler context, DateField startDate, DateField endDate) {
		super(context);
		this.startDate = startDate;
		this.endDate = endDate;
	}
	@Override
	public void perform() throws SQLException {
		XDate start = startDate.getDate();
		XDate end = endDate.getDate();
		if (start.compareTo(end) > 0)
			throw new SQLException("La fecha de inicio no debe ser posterior a la de fin.");
		// Only the year is compared, so a range from the last day of one year to the first day of
		// the next fails even though its order is valid.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(start);
		int startYear = gc.get(Calendar.YEAR);
		gc.setTime(end);
		if (startYear != gc.get(Calendar.YEAR))
			throw new SQLException("Las dos fechas deben pertenecer al mismo año.");
	}

}
