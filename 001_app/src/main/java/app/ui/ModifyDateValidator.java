/*
 * Checks the modification date typed in AmortRecordModifyDialog, only when the dialog's
 * amortizable flag is set. The date must lie between the company dates at indexes 0 and 13
 * inclusive and must not precede a stored last modification that falls after index 0. It must also
 * be strictly before the dialog's end date. Each failure throws SQLException with its message.
 */
package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class ModifyDateValidator extends BackgroundTask {

    final AmortRecordModifyDialog task;

    ModifyDateValidator(AmortRecordModifyDialog dialog, MessageHandler handler) {
        super(handler);
        this.task = dialog;
    }

    @Override
    public void perform() throws SQLException {
        if (!task.amortizable)
            return;

        XDate modifyDate = this.task.startDateField.getDate();
        XDate lastModified = (XDate) this.task.owner.table.startDateValue.get();

        if (modifyDate.compareTo(this.task.owner.company.getDate(0)) < 0 || modifyDate.compareTo(this.task.owner.company.getDate(13)) > 0)
            throw new SQLException("La fecha de modificación debe estar entre " + this.task.owner.company.getDate(0).getDMY() + " y " + this.task.owner.company.getDate(13).getDMY());

        // A last modification equal to the new date passes; only a strictly later one fails.
        if (lastModified.compareTo(this.task.owner.company.getDate(0)) > 0 && lastModified.compareTo(modifyDate) > 0)
            throw new SQLException("La ficha de amortización ya se modificó en la fecha " + lastModified.getDMY());

        // A date equal to the planned end date also fails.
        if (modifyDate.compareTo(this.task.endDateField.getDate()) >= 0)
            throw new SQLException("La fecha de modificación debe ser anterior a la fecha prevista de finalización");
    }
}
