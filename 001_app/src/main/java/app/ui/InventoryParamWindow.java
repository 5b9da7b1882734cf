/*
 * Edits the single PARINVEN configuration record: the balance, group and profit-and-loss epigraph
 * used for inventory. The balance lookup fills the balance name and both group codes into holders,
 * and an epigraph lookup in BALANEPI fills the account name. After each group change,
 * InventoryRefreshAction calls refreshAmountField, which shows the code of the chosen group.
 */
package app.ui;

import lib.util.SimpleHolder;

public class InventoryParamWindow extends FormWindow {
    
    private CodeTextField balanceField = new IntegerField(4);
    private CodeTextField nameField = new CodeTextField(40);
    private CodeTextField groupField = new CodeTextField(1);
    private CodeTextField amountField = new CodeTextField(15);
    private CodeTextField epigraphField = new CodeTextField(15);
    private CodeTextField accountField = new CodeTextField(45);
    private SimpleHolder group1Lookup = new SimpleHolder();
    private SimpleHolder group2Lookup = new SimpleHolder();
    
    public InventoryParamWindow(Application app) {
        super(app);
        initialize();
        buildLayout();
    }
    
    private void initialize() {
        // CODIGO is the key but is bound to no widget, so the user never edits it.
        ConfigForm query = new ConfigForm(this, "PARINVEN", "Configuración Inventario Contable");
        
        Row parameters = query.getRecord();
        parameters.addColumn("CODIGO");
        parameters.addColumn("BALANCE", balanceField);
        parameters.addColumn("GRUPO", groupField);
        parameters.addColumn("EPIGRAFE", epigraphField);
        query.setKeyColumns("CODIGO");
        
        Row lookup = new Row();
        // The balance lookup brings both group codes. refreshAmountField() picks the one matching
        // the chosen group.
        lookup.addColumn("CODIGO", balanceField);
        lookup.addColumn("NOMBRE", nameField);
        lookup.addColumn("GRUPO1", group1Lookup);
        lookup.addColumn("GRUPO2", group2Lookup);
        query.showErrorWithOption("CODIGO", lookup, "BALANCES", "Balance");
        
        Row record = new Row();
        record.addColumn("BALANCE", balanceField);
        record.addColumn("GRUPO", groupField);
        record.addColumn("EPIGRAFE", epigraphField);
        record.addColumn("NOMBRE", accountField);
        // Checks the balance, group and epigraph triple against BALANEPI and fills accountField
        // from its NOMBRE.
        query.showErrorWithOption("BALANCE,GRUPO,EPIGRAFE", record, "BALANEPI", "Epígrafe");
        
        // Display only; refreshAmountField sets its value.
        amountField.setEnabled(false);
        query.addAfterAction(groupField, new InventoryRefreshAction(this, this));

    }
    
    private void buildLayout() {
        GridFormPanel content = new GridFormPanel();
        content.addLabeledPair("Balance:", balanceField, nameField);
        content.addLabeledPair("Grupo:", groupField, amountField);
        content.addLabeledText("Epígrafe:", epigraphField, " (pérdidas y ganancias)");
        content.addLabeledRow("Nombre:", accountField);
        
        getContentPane().add(content);
    }
    
    final void refreshAmountField() {
        Object initialGroupValue = groupField.get();
        // For example group "2" shows the GRUPO2 code; any other value clears the field.
        if ("1".equals(initialGroupValue)) {
            amountField.set(group1Lookup.get());
        } else if ("2".equals(initialGroupValue)) {
            amountField.set(group2Lookup.get());
        } else {
            amountField.set(null);
        }
    }

}
