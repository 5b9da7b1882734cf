/*
 * Edits the summands of a balance epigraph: each row in BALEPISUM pairs a parent epigraph
 * (BALANCE, GRUPO, EPIGRAFE) with a summand epigraph (BALASUM, GRUPOSUM, EPISUM) and a sign. The
 * parent frame's summands page drives which rows are shown, and the parent's balance, name, group
 * and epigraph fields seed the defaults. A lookup into BALANCES fills the balance name and both
 * group codes. After each load, onAfterLoad copies one of those codes into a display-only field.
 */
package app.ui;

import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.SimpleHolder;

class BalanceSumWindow extends TableLookupForm {
    private CodeTextField balanceSum = new IntegerField(4);
    private CodeTextField balanceName = new CodeTextField(40);
    private CodeTextField groupSum = new CodeTextField(1);
    private CodeTextField epigraphCode = new CodeTextField(15);
    private CodeTextField epigraphSum = new CodeTextField(15);
    private SimpleHolder group1Lookup = new SimpleHolder();
    private SimpleHolder group2Lookup = new SimpleHolder();
    private ChoiceGroup signSelector = new ChoiceGroup("Signo:");
    
    /**
     * Supplies the linked summands page and the fields whose values become this form's defaults.
     */
    final EpigrafeSumandosFrame parent;
    
    BalanceSumWindow(EpigrafeSumandosFrame parent) {
        super(parent, "BALEPISUM", null);
        this.parent = parent;

        // The sign is stored in POSITIVO as a Boolean, so "+" saves TRUE and "-" saves FALSE;
        // SignRenderer turns it back into text for the grid.
        signSelector.addItem("+", Boolean.TRUE);
        signSelector.addItem("-", Boolean.FALSE);
        signSelector.finishInit();

        buildLayout();
        epigraphSum.setUppercase(false);
    }

    private void buildLayout() {
        Row record = getRecord();
        record.addColumn("BALANCE");
        record.addColumn("GRUPO");
        record.addColumn("EPIGRAFE");
        record.addColumn("BALASUM", balanceSum);
        record.addColumn("GRUPOSUM", groupSum);
        record.addColumn("EPISUM", epigraphSum);
        record.addColumn("POSITIVO", signSelector);

        // All six columns form the key, so one parent epigraph can hold many summands, each unique
        // by its own balance, group and epigraph.
        final String fieldOrder = "BALANCE,GRUPO,EPIGRAFE,BALASUM,GRUPOSUM,EPISUM";
        
        setKeyColumns(fieldOrder);
        linkParent(parent.sumandosPage, "BALANCE,GRUPO,EPIGRAFE");
        
        Row queryEpigraph = new Row();
        queryEpigraph.addColumn("BALANCE", balanceSum);
        queryEpigraph.addColumn("GRUPO", groupSum);
        queryEpigraph.addColumn("EPIGRAFE", epigraphSum);
        // Checks the summand's balance, group and epigraph against BALEPISUM and only warns, so
        // saving is not blocked.
        showWarning("EPIGRAFE", queryEpigraph, "BALEPISUM");

        Row lookup = new Row();
        lookup.addColumn("CODIGO", balanceSum);
        lookup.addColumn("NOMBRE", balanceName);
        lookup.addColumn("GRUPO1", group1Lookup);
        lookup.addColumn("GRUPO2", group2Lookup);
        // Besides filling the balance name, this lookup loads GRUPO1 and GRUPO2 into holders that
        // onAfterLoad later reads.
        showErrorWithOption("CODIGO", lookup, "BALANCES", "Balance");
    
        addDefaultValue(balanceSum, parent.balanceField);
        addDefaultValue(balanceName, parent.nombreField);
        addDefaultValue(groupSum, parent.tipoField);
        addDefaultValue(epigraphCode, parent.padreField);
        
        // Balance and group come from the parent's defaults, so they are locked; only the epigraph
        // and sign are edited here.
        setComponentEnabled(balanceSum, false);
        setComponentEnabled(groupSum, false);

        BrowsePanel rowgrid = createTable(7);
        rowgrid.addField("BALASUM", " Balance ", 4, fieldOrder);
        rowgrid.addLookupField("Signo", 5, new SignRenderer(this));
        rowgrid.addChoiceField("GRUPOSUM", " Grupo ", 1, fieldOrder);
        rowgrid.addWideField("EPISUM", "Epígrafe", 40, fieldOrder);
    }

    final JComponent buildContent() {
        // epigraphCode is never bound to a record column; it only shows the group code that
        // onAfterLoad picks.
        epigraphCode.setEnabled(false);
        
        GridFormPanel keyForm = new GridFormPanel();
        keyForm.setBorder(new LabeledBorder());
        keyForm.addLabeledPair("Balance:", balanceSum, balanceName);
        keyForm.addLabeledField("Grupo:", groupSum);
        keyForm.addComponent(epigraphCode);
        keyForm.addText("    Epígrafe:");
        keyForm.addComponent(epigraphSum);

        StackPanel formLayout = new StackPanel(false);
        formLayout.add(keyForm, 1);
        formLayout.add(signSelector, 1);
        
        StackPanel workspace = new StackPanel(true);
        workspace.add(getTable(), 1);
        workspace.add(formLayout);
        
        return workspace;
    }
    
    @Override
    public void onAfterLoad() throws SQLException {
        super.onAfterLoad();
        Row record = getRecord();
        // Skips the copy when either group is null; for example GRUPOSUM "2" shows the GRUPO2
        // value, and any other first character fails the load with a SQLException.
        if (!record.isNullByName("GRUPO") && !record.isNullByName("GRUPOSUM")) {
            // the summand's group picks which of the balance's group codes is shown
            switch (record.getStringByName("GRUPOSUM").charAt(0)) {
                case '1':
                    epigraphCode.set(group1Lookup.get());
                    break;
                case '2':
                    epigraphCode.set(group2Lookup.get());
                    break;
                default:
                    throw new SQLException("Validación");
            }
        }
    }
}
