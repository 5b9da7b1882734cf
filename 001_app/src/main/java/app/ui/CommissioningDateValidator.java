package app.ui;

import java.sql.SQLException;

import lib.util.XDate;

class CommissioningDateValidator extends BackgroundTask {
    final AmortFichaPanel form;

    CommissioningDateValidator(AmortFichaPanel form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    /**
     * A null start date skips both checks. Start may equal acquisition but not precede it. When a
     * record is new (AMORTIZ_INSERT makes the same check), start also must not pass company.getDate(13).
     */
    @Override
    public void perform() throws SQLException {
        XDate startDate = form.startDate.getDate();
        XDate acquisitionDate = form.acquisitionDate.getDate();
        if (startDate != null && acquisitionDate != null && startDate.compareTo(acquisitionDate) < 0) {
            throw new SQLException("La fecha de puesta en marcha debe ser igual o posterior a la de adquisici\u00f3n.");
        }
        if (form.isNewRecord() && startDate != null && startDate.compareTo(form.owner.company.getDate(13)) > 0) {
            throw new SQLException("La fecha de puesta en marcha debe ser menor o igual que '" + form.owner.company.getDate(13).getDMY() + "'.");
        }
    }
}
