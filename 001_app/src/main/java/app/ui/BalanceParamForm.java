/*
 * Builds the parameter window for the collections balance report: a client code with its name and
 * three check boxes, bound by column name into the row that InvoiceBalanceReport.runQuery reads,
 * then laid out in a grid.
 */
package app.ui;

import javax.swing.border.EmptyBorder;

class BalanceParamForm extends ReportFrame {

    final InvoiceBalanceReport owner;
    private CodeTextField clientCode;
    private CodeTextField clientName;
    private BoundCheckBox pendingCheck;
    private BoundCheckBox unpaidCheck;
    private BoundCheckBox remittanceCheck;

    BalanceParamForm(InvoiceBalanceReport report) {
        super(report);
        owner = report;
        // Sized by the company summary level, like the CODIGO formatter in InvoiceBalancePage.
        clientCode = new IntegerField(owner.company.getSummaryLevel());
        clientName = new CodeTextField(40);
        pendingCheck = new BoundCheckBox("Pendientes");
        unpaidCheck = new BoundCheckBox("Impagado");
        remittanceCheck = new BoundCheckBox("Remesas");
        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        // These column names must match the ones runQuery passes to the stored procedure;
        // clientName is not bound, so only the code reaches the query.
        Row params = getBindings();
        params.addColumn("CLIENTE", clientCode);
        params.addColumn("PENDIENTES", pendingCheck);
        params.addColumn("IMPAGADOS", unpaidCheck);
        params.addColumn("REMESAS", remittanceCheck);
        ContactFormWindow.addContactsByType(this, clientCode, clientName, "CLIENTES", "Cliente");
    }

    private void applyLinks() {

        // The check boxes are placed after the Comprobar label, and the four pixel empty border
        // pads the grid on every side.
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        panel.addLabeledPair("Cliente:", clientCode, clientName);
        panel.addVerticalSpace(4);
        panel.addLabeledRow("Comprobar:", pendingCheck);
        panel.addComponent(unpaidCheck);
        panel.addComponent(remittanceCheck);
        getContentPane().add(panel);
    }

}
