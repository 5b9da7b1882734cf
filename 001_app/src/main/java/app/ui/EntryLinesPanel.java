/*
 * Edits the lines (APUNTES) of a journal entry, keyed by ASIENTO and LINEA and linked to the
 * frame's header form. Each line stores one VALOR and an ESDEBE flag; debitFlag and amountField
 * split them across separate debit and credit fields. The Enter handler and validators then use
 * updateAmountSuggestion to propose the amount that balances the entry. After each database
 * operation, afterOperation copies the entry totals into the header. requery then adjusts the
 * shown account balance by the signed change of the line. The context menu opens the account query
 * form or sorts the lines through SortEntriesAction.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;

class EntryLinesPanel extends TableLookupForm {
    /**
     * At most one of debit and credit is enabled at a time, chosen by debitFlag through
     * DebitCreditField.
     */
    CodeTextField debitField = new DecimalField(10, 2);
    CodeTextField creditField = new DecimalField(10, 2);
    private CodeTextField accountField;
    private CodeTextField descriptionField;
    CodeTextField conceptField;
    private CodeTextField conceptNameField;
    private CodeTextField documentField;
    private CodeTextField counterAccountField;
    private CodeTextField counterDescriptionField;
    private CodeTextField imputationField;
    private CodeTextField imputationNameField;
    private BoundCheckBox autoCounterCheck;
    private BoundCheckBox reviewCheck;
    private MultiLineTextPanel notesField;
    SafeLabel balanceLabel;
    private OptionDialog menu;
    /**
     * Filled by SUMAS_CUENTA for the current account; setting it also updates balanceLabel.
     */
    private SimpleHolder balanceField;
    /**
     * Holds ESDEBE: TRUE for debit, FALSE for credit, null when no line is active.
     */
    SimpleHolder debitFlag;
    /**
     * Holds VALOR; reads and writes go to the debit or credit field chosen by debitFlag.
     */
    SimpleHolder amountField;
    final EntryFrame frame;

    EntryLinesPanel(EntryFrame frame) {
        super(frame, "APUNTES", "Apuntes");
        this.frame = frame;
        this.accountField = new TextFieldEnhancer(frame.context);
        this.descriptionField = new CodeTextField(40);
        this.conceptField = new IntegerField(3);
        this.conceptNameField = new CodeTextField(15);
        this.documentField = new CodeTextField(20);
        this.counterAccountField = new TextFieldEnhancer(frame.context);
        this.counterDescriptionField = new CodeTextField(40);
        this.imputationField = new CodeTextField(4);
        this.imputationNameField = new CodeTextField(30);
        this.autoCounterCheck = new BoundCheckBox("Apunte Contrario Autom\u00e1tico");
        this.reviewCheck = new BoundCheckBox("Marca de Repaso");
        this.notesField = new MultiLineTextPanel();
        this.balanceLabel = new SafeLabel(" ");
        // The three holders reference this panel and must exist before configureFields binds them
        // to row columns.
        this.balanceField = new BalanceField(this);
        this.debitFlag = new LinkedAmountField(this);
        this.amountField = new DebitCreditField(this);
        setInsertIfMissing(true);
        setProcName("FRM_APUNTES");
        setDeleteAction(true);
        installKeyListeners();
        configureFields();
        configureColumns();
    }

    private void installKeyListeners() {
        AmountEnterKeyHandler handler = new AmountEnterKeyHandler(this);
        this.debitField.onToggle(false);
        this.debitField.addKeyListener(handler);
        // Credit starts disabled because an activated line defaults to the debit side.
        this.creditField.setEnabled(false);
        this.creditField.onToggle(false);
        this.creditField.addKeyListener(handler);
    }

    private void configureFields() {
        Row row = getRecord();
        row.addColumn("ASIENTO");
        row.addColumn("LINEA");
        row.addColumn("CUENTA", this.accountField);
        // FECHA has no field of its own and always reads the header's entry date.
        row.addColumn("FECHA", new UnwrappingHolder(this.frame.headerPanel.entryDate));
        row.addColumn("CONCEP", this.conceptField);
        row.addColumn("DOCUM", this.documentField);
        row.addColumn("ESDEBE", this.debitFlag);
        row.addColumn("VALOR", this.amountField);
        row.addColumn("CONTRAP", this.counterAccountField);
        row.addColumn("REPASO", this.reviewCheck);
        row.addColumn("IMPUTACION", this.imputationField);
        row.addColumn("OBSERV", this.notesField);
        setKeyColumns("ASIENTO,LINEA");
        linkParent(this.frame.headerPanel);
        // Concept and imputation codes are checked against CONCONT and IMPUTACIONES, and the
        // matching names are filled in.
        addCheckedKeyPair(this.conceptField, this.conceptNameField, "CONCONT", "Concepto");
        addCheckedKeyPair(this.imputationField, this.imputationNameField, "IMPUTACIONES", "Imputación");
        AccountSupport.replaceAccountInDataAccess(this, this.accountField, this.descriptionField, "Cuenta");
        AccountSupport.replaceAccountInDataAccess(this, this.counterAccountField, this.counterDescriptionField, "Contrapartida");

        // SUMAS_CUENTA is run with the account as CODIGO and writes SALDO into balanceField, which
        // refreshes the balance label.
        Row sumasRow = new Row();
        sumasRow.addColumn("CODIGO", this.accountField);
        sumasRow.addColumn("SALDO", this.balanceField);
        addProcedure("CODIGO", sumasRow, "SUMAS_CUENTA");
        addDefaultValue(this.debitField, null);
        addDefaultValue(this.creditField, null);
        addDefaultValue(this.autoCounterCheck, Boolean.valueOf(false));
        addRequiredCheck("CUENTA", "Cuenta");
        markPending("ESDEBE");
        markPending("CONCEP");
        markPending("DOCUM");
        markPending(this.autoCounterCheck);
        setComponentEnabled(this.debitField, true);
        setComponentEnabled(this.creditField, true);
        setComponentEnabled(this.autoCounterCheck, false);
        // The amount check runs on the record, while the concept-date check is tied to the concept
        // field.
        showResult(new AmountRequiredValidator(this, this));
        showResultFor(this.conceptField, new ConceptDateValidator(this, this));
    }

    private void configureColumns() {
        BrowsePanel grid = createTable(7);
        grid.setMinVisibleRows(5);
        grid.addField("LINEA", "N\u00ba", 4, "ASIENTO,LINEA");
        // The account column width follows the context's movement level.
        grid.addChoiceField("CUENTA", "Cuenta", this.frame.context.getMovementLevel());
        grid.addField("CONCEP", "", 3);
        grid.addWideField(columnNameOf(this.conceptNameField), "Concepto", 11);
        // DOCUM, OBSERV, ESDEBE and VALOR are added so that the document, Debe and Haber
        // converters can read them by name from each row.
        grid.addColumn("DOCUM");
        grid.addColumn("OBSERV");
        grid.addLookupField("Documento", 22, new DocumentRenderer(this));
        grid.addColumn("ESDEBE");
        grid.addColumn("VALOR");
        grid.addRangeLookupField("Debe", 8, 2, new DebitColumnValue(this));
        grid.addRangeLookupField("Haber", 8, 2, new CreditColumnValue(this));
        grid.addChoiceField("CONTRAP", "Contrap.", this.frame.context.getMovementLevel());
        grid.addChoiceField("IMPUTACION", "Impu.", 4);
        grid.addTextField("REPASO", "R");
        grid.addColumn(columnNameOf(this.balanceField));
    }

    final JComponent buildContent() {
        GridFormPanel inner = new GridFormPanel();
        inner.setBorder(new LabeledBorder());
        inner.addEmpty();
        inner.addNext(this.balanceLabel);
        inner.addTextNext("Debe:");
        inner.addTextNext("Haber:");
        inner.nextRow();
        inner.addLabeledField("Cuenta:", this.accountField);
        inner.addComponent(this.descriptionField);
        inner.addText(" ");
        inner.addNext(this.debitField);
        inner.addNext(this.creditField);
        inner.addVerticalSpace(2);
        inner.addLabeledField("Contrapartida:", this.counterAccountField);
        inner.addComponent(this.counterDescriptionField);
        inner.addSpace(2);
        inner.addText("Concepto:");
        inner.addComponent(this.conceptField);
        inner.addComponent(this.conceptNameField);
        inner.addVerticalSpace(2);
        inner.addTextAt("Documento:", GridFormPanel.alignRight);
        inner.addSpanned(this.documentField, 3);
        inner.addText("  Imputaci\u00f3n:");
        inner.addComponent(this.imputationField);
        inner.addComponent(this.imputationNameField);
        inner.addVerticalSpace(2);
        inner.addEmpty();
        inner.addSpanned(this.autoCounterCheck, 3);
        inner.addText("  ");
        inner.addComponent(this.reviewCheck);
        inner.addText("  ");
        inner.addIcon(Icons.saveIcon);
        inner.addText("  ");
        inner.addComponent(this.frame.headerPanel.balanceLabel);
        this.frame.bindKeyListeners(new JComponent[] { this.reviewCheck });
        TabbedPanel tabs = new TabbedPanel();
        tabs.addTab("Datos", inner);
        tabs.addTab("Observaciones", this.notesField);
        setComponentEnabled(tabs, true);
        // A resize weight of 1.0 gives all extra space to the grid, keeping the tabs at their
        // preferred size.
        SplitPane split = new SplitPane(true, getTable(), tabs);
        split.setResizeWeight(1.0d);
        return split;
    }

    @Override
    public void requery() throws SQLException {
        // Reload on save is requested only when a counterpart account is filled and automatic
        // counterpart is checked, the same condition that disables search.
        setReloadOnSave(Boolean.valueOf(this.counterAccountField.getStringValue() != null && this.autoCounterCheck.isSelected()));
        super.requery();
        Row row = getRecord();
        Row oldRow = getOriginalRecord();
        BigDecimal balance = (BigDecimal) this.balanceField.get();
        BigDecimal newValue = row.getDecimal("VALOR");
        BigDecimal oldValue = oldRow.getDecimal("VALOR");
        // Credit amounts count negative, so each line adds its debit minus credit to the balance.
        if (!row.getBooleanByName("ESDEBE")) {
            newValue = newValue.negate();
        }
        // A new line has no saved VALOR and removes nothing. Example: balance 500, saved debit 100
        // now changed to credit 30 gives 500 - 30 - 100 = 370.
        if (oldValue == null) {
            oldValue = AppConstants.CERO;
        } else if (!oldRow.getBooleanByName("ESDEBE")) {
            oldValue = oldValue.negate();
        }
        this.balanceField.set(balance.add(newValue).subtract(oldValue));
    }

    @Override
    protected boolean isSearchDisabled() {
        return this.autoCounterCheck.isSelected() && this.counterAccountField.getStringValue() != null;
    }

    @Override
    public void setEditable(boolean editable) {
        // Only the automatic counterpart check follows the editable state; the superclass is not
        // called.
        this.autoCounterCheck.setEnabled(editable);
    }

    /**
     * Activating selects debit as the side, or gives a saved line back its own side and amount.
     * Deactivating clears the side, and DebitCreditField then empties and disables both amount
     * fields.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        Row saved = getOriginalRecord();
        if (active && !isNewRecord() && saved.getValueByName("ESDEBE") != null && saved.getValueByName("VALOR") != null) {
            this.debitFlag.set(saved.getValueByName("ESDEBE"));
            this.amountField.set(saved.getValueByName("VALOR"));
        } else
            this.debitFlag.set(active ? Boolean.TRUE : null);
        if (!active) {
            this.autoCounterCheck.setEnabled(false);
        }
    }

    // Suggests the amount that balances the entry, taking out the line being edited
    final void updateAmountSuggestion() {
        Row oldRow = getOriginalRecord();
        BigDecimal oldValue = oldRow.getDecimal("VALOR");
        // Takes out the saved line's contribution: minus its value if it was debit, plus it if
        // credit, and zero for a new or sideless line.
        BigDecimal value = (oldValue == null || oldRow.isNullByName("ESDEBE")) ? BigDecimal.valueOf(0L) : oldRow.getBooleanByName("ESDEBE") ? oldValue.negate() : oldValue;
        // Example: totals debit 300 and credit 200 with a new line give 100, so a credit of 100 is
        // proposed; editing a saved debit of 100 on the same totals gives 0.
        BigDecimal difference = this.frame.headerPanel.debit.getDecimal().subtract(this.frame.headerPanel.credit.getDecimal()).add(value);
        if (difference.signum() == 0) {
            // With the entry already balanced, the amount is cleared instead of set to zero.
            this.amountField.set(null);
            return;
        }
        boolean isNegative = difference.signum() < 0;
        // The side is set before the amount because DebitCreditField routes the value by the
        // current flag; a negative difference means credits exceed debits, so a debit is proposed.
        this.debitFlag.set(Boolean.valueOf(isNegative));
        this.amountField.set(isNegative ? difference.negate() : difference);
    }

    @Override
    protected void afterOperation(ResultSet rs, String keyField) throws SQLException {
        super.afterOperation(rs, keyField);
        // The operation's result row carries the entry's new DEBETOT and HABERTOT, which the
        // header then uses to update its balance.
        this.frame.headerPanel.debit.set(rs.getBigDecimal("DEBETOT"));
        this.frame.headerPanel.credit.set(rs.getBigDecimal("HABERTOT"));
        this.frame.headerPanel.updateBalance();
    }

    @Override
    public void showMenu() throws SQLException {
        String consultarApuntes = "Consultar Apuntes por Cuenta";
        String ordenarApuntes = "Ordenar apuntes por debe y haber";
        // The menu is built once on first use and reused afterwards; selections are matched by
        // their label text.
        if (this.menu == null) {
            this.menu = new OptionDialog(getApplication(), "Asientos - Apuntes - Menu");
            this.menu.addStringOption(consultarApuntes);
            this.menu.addStringOption(ordenarApuntes);
        }
        Object selected = this.menu.showAndGetSelection();
        if (consultarApuntes.equals(selected)) {
            Row param = new Row();
            param.addColumn("CODIGO", this.accountField);
            // Opens the ApuntesCuentas form with the current account passed as CODIGO.
            getApplication().runForm("ApuntesCuentas", param);

        } else if (ordenarApuntes.equals(selected)) {
            new SortEntriesAction(this, this).execute();
        }
    }
}
