/*
 * Background task that moves the start date field to the first day of its month. When the end date
 * is empty or the start differs from the last one seen, it also sets the end date and stores the
 * new start in the shared holder.
 */
package app.ui;

import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.Holder;
import lib.util.ValueEquality;
import lib.util.XDate;

/**
 * Lleva la fecha inicial al primer día del mes y, si hace falta, recalcula la fecha final.
 */
final class PeriodUpdateTask extends BackgroundTask {
    final DateField startField;
    final DateField endField;
    final Holder lastStart;

    PeriodUpdateTask(MessageHandler handler, DateField startField, DateField endField, Holder lastStart) {
        super(handler);
        this.startField = startField;
        this.endField = endField;
        this.lastStart = lastStart;
    }

    @Override
    public void perform() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(this.startField.getDate());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        this.startField.setDate(new XDate(cal));
        if (this.endField.getDate() == null || !ValueEquality.equalValues(this.lastStart.get(), this.startField.get())) {
            // Sixteen months on, less one day, gives the end; for example, a start on the first of
            // month 1 ends on the last day of month 16, covering 16 months.
            cal.add(Calendar.MONTH, 16);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            this.endField.setDate(new XDate(cal));
            this.lastStart.set(this.startField.getDate());
        }

    }
}
