/*
 * Maximum-date action that holds the accounting parameters its content dialog and validator read.
 */
package app.ui;

public class MaxDateChangeDialog extends DbAction {
    AccountingParams year;

    public MaxDateChangeDialog(Application application,AccountingParams year) {
        super(application,"Cambio Fecha Máxima");
        this.year = year;
        new MaxDateChangeContent(this);
    }

}
