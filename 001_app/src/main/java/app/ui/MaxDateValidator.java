/*
 * Checks the proposed maximum date. It must be present and no earlier than year.getDate(12). Its
 * calendar year may be at most one past the exercise.
 */
package app.ui;

import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XDate;

class MaxDateValidator extends BackgroundTask {
    final MaxDateChangeDialog owner;
    final MaxDateChangeContent content;

    MaxDateValidator(MaxDateChangeContent content,MessageHandler page,MaxDateChangeDialog owner) {
        super(page);
        this.content = content;
        this.owner = owner;
    }

    @Override
    public void perform() throws SQLException {
        XDate newMax = content.newDate.getDate();
        if ( newMax == null )
            throw new MissingFieldException("nueva fecha máxima");
        XDate minDate = content.owner.year.getDate(12);
        // A date equal to getDate(12) passes, since only compareTo below zero fails.
        if ( newMax.compareTo(minDate)<0 )
            throw new SQLException("La fecha de máxima debe ser mayor que " + minDate);
        int year = content.owner.year.getExercise();
        GregorianCalendar dt = new GregorianCalendar();
        dt.setTime(newMax);
        // For exercise N, a date in year N+1 is accepted and one in year N+2 is rejected.
        if ( dt.get(GregorianCalendar.YEAR) > year+1)
            throw new SQLException("La fecha máxima no debe superar el año siguiente.");
    }

}
