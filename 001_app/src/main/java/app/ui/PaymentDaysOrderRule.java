/*
 * Normalizes the two payment-day fields so that day1 holds the smaller value and day2 is empty or
 * larger.
 */
package app.ui;

// Ordena los dos días de pago: el menor queda en el primero y se descartan repetidos.
class PaymentDaysOrderRule
        extends BackgroundTask {

    final PartyAccountForm form;

    PaymentDaysOrderRule(PartyAccountForm form, MessageHandler context) {
        super(context);
        this.form = form;
    }

    @Override
    public void perform() {
        Integer day1 = form.day1.getValue();
        Integer day2 = form.day2.getValue();
        // With day2 empty nothing changes. Day1 empty and day2 10 give 10 and empty; 15 and 5 swap
        // to 5 and 15; 7 and 7 leave 7 and empty.
        if (day2 != null) {
            if (day1 == null) {
                form.day1.setValue(day2);
                form.day2.setValue(null);
            } else {
                if (day1.intValue() == day2.intValue()) {
                    form.day2.setValue(null);
                } else if (day1.intValue() > day2.intValue()) {
                    form.day1.setValue(day2);
                    form.day2.setValue(day1);
                }
            }
        }
    }
}
