/*
 * Builds the form that picks which balance to print. A four-digit balance number is bound as
 * CODIGO, the parameter BalanceDefinitionPage passes to its stored procedure. The number is
 * checked against BALANCES together with its name field, and it is required.
 */
package app.ui;

/**
 *  Provides a form to choose the balance chosen
 */
class BalanceDefinitionForm extends ReportFrame {
    private CodeTextField balance, balanceNombre;

    final BalanceDefinitionListReport balanceDefinitionReport;

    BalanceDefinitionForm(BalanceDefinitionListReport report) {
        super(report);
        balanceDefinitionReport = report;

        balance = new IntegerField(4);
        balanceNombre = new CodeTextField(40);

        GridFormPanel box = new GridFormPanel();
        getContentPane().add(box);
        box.addLabeledRow("Balance:", balance);
        box.addLabeledRow("Nombre:", balanceNombre);

        getBindings().addColumn("CODIGO", balance);

        // The CODIGO and NOMBRE pair is matched against the BALANCES table, using Balance as the
        // label.
        Row oldRecord = new Row();
        oldRecord.addColumn("CODIGO", balance);
        oldRecord.addColumn("NOMBRE", balanceNombre);
        addForeignKeyWithCheck("CODIGO", oldRecord, "BALANCES", "Balance");
        addRequiredByName("CODIGO", "Balance");

    }
}
