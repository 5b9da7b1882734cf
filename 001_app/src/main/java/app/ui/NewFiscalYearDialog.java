/*
 * Action that stores an editable flag and a title, then opens a CompanyDialog built on itself as
 * soon as it is constructed. Its static helpers prepare the fiscal-year form on a RecordFrame.
 * configureDates marks the opening and limit dates as required, fills in defaults and attaches
 * follow-up tasks. confirmFirstDayOfYear asks the user before accepting an opening date other than
 * 1 January, and bindCloseAction attaches a validator to a fiscal-year reference field.
 */
package app.ui;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComponent;

import lib.util.Holder;
import lib.util.XDate;

public class NewFiscalYearDialog extends DbAction {

    boolean editable;
    String title;

    /**
     * The fields are assigned before CompanyDialog receives this action.
     */
    public NewFiscalYearDialog(Application app, boolean editable, String title) {
        super(app, "Crear Ejercicio");
        this.editable = editable;
        this.title = title;
        new CompanyDialog(this);
    }

    public static void configureDates(
            final RecordFrame frame,
            final DateField open,
            DateField close,
            Holder periodGetter) {

        frame.addRequired(open, "Fecha de Apertura");
        frame.addRequired(close, "Fecha Máxima");

        // opening defaults to 1 January of this year, the limit to 16 months later minus one day
        GregorianCalendar date = new GregorianCalendar();
        date.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1);
        frame.setValue(open, new XDate(date));
        // From 1 January of year Y, adding 16 months gives 1 May of Y+1, and stepping back a day
        // gives 30 April of Y+1.
        date.add(Calendar.MONTH, 16);
        date.add(Calendar.DATE, -1);
        frame.setValue(close, new XDate(date));

        // Attaches PeriodUpdateTask, with periodGetter, to the opening field, and DateRangeCheck
        // over both dates to the limit field.
        frame.showResultFor(open, new PeriodUpdateTask(frame, open, close, periodGetter));
        frame.showResultFor(close, new DateRangeCheck(frame, open, close));
    }

    /**
     * A null date, or one on day 1 of its year, returns true at once; any other date returns the
     * user's answer to a Yes/No question.
     */
    public static boolean confirmFirstDayOfYear(JComponent parent, XDate date) {
        boolean ok = true;
        if (date != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);
            if (cal.get(Calendar.DAY_OF_YEAR) != 1) {
                String title1 = "Fecha de Apertura";
                String msg = "La fecha de apertura no es el 1 de Enero.\n\n"
                        + "Tenga en cuenta que si la fecha de cierre del ejercicio "
                        + "debe ser 31 de Diciembre, la fecha de apertura debe ser 1 de Enero, "
                        + "independientemente de la fecha de constitución o inicio de la actividad "
                        + "de la empresa.\n\n"
                        + "¿Desea continuar de todas formas?";
                ok = Dialogs.confirm(
                        parent, title1, msg, "Sí", "No", Dialogs.QUESTION) == true;
            }
        }
        return ok;
    }

    /**
     * Attaches a MovementLevelFieldValidator to the fiscal-year reference field.
     */
    public static void bindCloseAction(RecordFrame frame, IntegerField fiscalYearRef) {
        frame.showResultFor(fiscalYearRef, new MovementLevelFieldValidator(frame, fiscalYearRef));
    }
}
