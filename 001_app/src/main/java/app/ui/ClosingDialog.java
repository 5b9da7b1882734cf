/*
 * Year-end close action that stores the accounting parameters and the stored procedure name
 * (label) that ClosingProcedure calls, then builds its content dialog.
 */
package app.ui;

public class ClosingDialog extends DbAction {
    AccountingParams year;
    String label;

    public ClosingDialog(Application application,AccountingParams year,String label) {
        super(application,"Cierre Ejercicio");
        this.year = year;
        this.label = label;
        new ClosingContent(this);
    }

}
