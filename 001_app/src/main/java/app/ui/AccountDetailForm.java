/*
 * Edits one account row of the CUENTAS table: its code, name, notes, fourteen per-period debit and
 * credit sums and two years of opening balances. bindFields binds the fields to record columns.
 * AccountTotalsUpdater, registered as an after action, then fills the totals, running balances and
 * opening differences, and sets NIVEL from the code length. A code as long as the movement level
 * marks a movement account; any other length marks a summary account. That choice changes what
 * onLoad clears, what update sends and what showMenu offers. Inserts and opening-balance changes
 * are sent to the CUENTAS_REGISTRAR procedure.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.Holder;
import lib.util.SimpleHolder;
import lib.util.XArray;

/**
 * Built by AccountsForm, which then calls buildMainPanel; the package-private fields are read and
 * written by AccountTotalsUpdater, MovementLabelUpdater, the two difference verifiers and the
 * aligned labels.
 */
class AccountDetailForm extends DataForm {
    private CodeTextField codeField;
    private CodeTextField nameField;
    private MultiLineTextPanel observField;

    /**
     * One field per period, 0 to 13, bound to columns DEBE0 to DEBE13; creditPeriodFields binds
     * HABER0 to HABER13 in the same way, and both stay read-only on screen.
     */
    DecimalField[] debitPeriodFields;
    DecimalField[] creditPeriodFields;

    DecimalField totalDebitField;
    DecimalField totalCreditField;

    /**
     * Bound to no column; AccountTotalsUpdater writes the running balance of period i here, on the
     * debit side when it is zero or positive and on the credit side when it is negative.
     */
    DecimalField[] balanceDebitFields;
    DecimalField[] balanceCreditFields;
    DecimalField balanceTotalField;

    /**
     * Opening sums for the year before (DEBEANT, HABERANT); the open2 fields hold the year before
     * that, and each difference field shows debit minus credit without being stored.
     */
    DecimalField openDebitField;
    DecimalField openCreditField;
    DecimalField openDifferenceField;

    DecimalField open2DebitField;
    DecimalField open2CreditField;
    DecimalField open2DifferenceField;

    /**
     * Hold RDEBE and RHABER with no visible component; createTotalField makes them so that a null
     * set becomes zero.
     */
    private Holder rowDebitField;
    private Holder rowCreditField;

    /**
     * Disabled date fields showing the date of each of the 14 periods, taken from
     * dataConfig.getDate(i).
     */
    DateField[] periodLabels;
    JLabel movementLabel;

    private OptionDialog accumulatedMenu;
    private SameNameAccountsDialog summaryDialog;

    final AccountsForm accountsForm;

    /**
     * Fields are created before initPeriodFields and bindFields, which fill the arrays and bind
     * them. The owner's dataConfig must already be set, because the code width and the period
     * dates are read from it. The layout is built later, by buildMainPanel.
     */
    AccountDetailForm(AccountsForm owner) {
        super(owner, "CUENTAS", "Cuentas");
        accountsForm = owner;

        // The code width equals the movement level, the same length that later decides between a
        // movement account and a summary account.
        codeField = new ZeroPaddedField(accountsForm.dataConfig.getMovementLevel());
        nameField = new CodeTextField(40);
        observField = new MultiLineTextPanel();
        debitPeriodFields = new DecimalField[14];
        creditPeriodFields = new DecimalField[14];
        totalDebitField = createDisabledAmountField();
        totalCreditField = createDisabledAmountField();
        balanceDebitFields = new DecimalField[14];
        balanceCreditFields = new DecimalField[14];
        balanceTotalField = createDisabledAmountField();

        openDebitField = createDisabledAmountField();
        openCreditField = createDisabledAmountField();
        openDifferenceField = createDisabledAmountField();

        open2DebitField = createDisabledAmountField();
        open2CreditField = createDisabledAmountField();
        open2DifferenceField = createDisabledAmountField();

        rowDebitField = createTotalField();
        rowCreditField = createTotalField();

        periodLabels = new DateField[14];
        movementLabel = new JLabel();
        initPeriodFields();
        bindFields();
        // Insert, update and delete are overridden below. insert sends the row to CUENTAS_REGISTRAR.
    }

    private void initPeriodFields() {
        for (int i = 0; i < 14; i++) {
            debitPeriodFields[i] = createDisabledAmountField();
            creditPeriodFields[i] = createDisabledAmountField();
            balanceDebitFields[i] = createDisabledAmountField();
            balanceCreditFields[i] = createDisabledAmountField();

            periodLabels[i] = createDisabledPeriodField();
            periodLabels[i].setDate(accountsForm.dataConfig.getDate(i));
        }
    }

    private void bindFields() {
        Row row = getRecord();
        row.addColumn("CODIGO", codeField);
        row.addColumn("NOMBRE", nameField);
        row.addColumn("OBSERV", observField);
        // NIVEL and CACUM have no component: updateMovementType writes NIVEL, clearTable empties
        // CACUM, and showMenu filters sub-accounts on CACUM.
        row.addColumn("NIVEL");
        row.addColumn("CACUM");

        row.addColumn("DEBEANT", openDebitField);
        row.addColumn("HABERANT", openCreditField);

        row.addColumn("DEBEANT2", open2DebitField);
        row.addColumn("HABERANT2", open2CreditField);

        row.addColumn("RDEBE", rowDebitField);
        row.addColumn("RHABER", rowCreditField);

        for (int i = 0; i < 14; i++) {
            row.addColumn("DEBE" + i, debitPeriodFields[i]);
            row.addColumn("HABER" + i, creditPeriodFields[i]);

            setComponentEnabled(debitPeriodFields[i], false);
            setComponentEnabled(creditPeriodFields[i], false);
        }

        // CODIGO is the key that loads and saves the row; both the code and the name open a table
        // lookup.
        setKeyColumns("CODIGO");
        addTableLookup("CODIGO");
        addTableLookup("NOMBRE");

        // The after action recomputes every derived figure; onLoad also triggers it directly
        // through runAfterActions.
        addAfterAction(new AccountTotalsUpdater(this, this));
    }

    /**
     * Adds the code and name header and the two tabs to the owning AccountsForm's content pane;
     * AccountsForm calls it once, right after construction.
     */
    final void buildMainPanel() {
        GridFormPanel topPanel = new GridFormPanel();
        topPanel.setBorder(new LabeledBorder());
        topPanel.addLabeledField("Cód:", codeField);
        topPanel.addLabeledField("Nombre:", nameField);
        topPanel.addNext(movementLabel);

        JPanel fillerPanel = new JPanel(new BorderLayout());
        fillerPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
        fillerPanel.add(new JLabel(" Observaciones:"), "North");
        fillerPanel.add(observField, "Center");

        JPanel summaryPanel = new JPanel(new BorderLayout());
        summaryPanel.add(buildSummaryTab(), "North");
        summaryPanel.add(fillerPanel, "Center");

        TabbedPanel mainTabs = new TabbedPanel();
        mainTabs.addTab("Acumulados", buildAccumulatedTab());
        mainTabs.addTab("+Datos", summaryPanel);

        Container mainContainer = accountsForm.getContentPane();
        mainContainer.add(topPanel, "North");
        mainContainer.add(mainTabs, "Center");
    }

    /**
     * The code length becomes NIVEL, so a code of 4 characters stores 4. The label text and the
     * enabling of fields are queued onto the Swing event thread with EventQueue.invokeLater.
     */
    final void updateMovementType() {
        int textLength = codeField.getText().length();
        getRecord().setValueByName("NIVEL", Integer.valueOf(textLength));
        EventQueue.invokeLater(new MovementLabelUpdater(this, textLength));
    }

    /**
     * After the base clear, the unbound balance and difference fields are reset to zero, CACUM is
     * emptied and the movement label is blanked.
     */
    @Override
    public void clearTable() throws SQLException {
        super.clearTable();

        movementLabel.setText("");
        getRecord().setValueByName("CACUM", (Object) null);
        for (int index = 0; index < 14; index++) {
            balanceDebitFields[index].setDecimal(BigDecimal.valueOf(0L));
            balanceCreditFields[index].setDecimal(BigDecimal.valueOf(0L));
        }
        balanceTotalField.setDecimal(AppConstants.CERO);
        openDifferenceField.setDecimal(AppConstants.CERO);
    }

    /**
     * A new code typed over a shown account keeps what was shown (name, observations, a movement
     * account's opening balances), but the sums made by lines start at zero, as
     * CUENTAS_REGISTRAR.insertar creates them; so do a summary account's opening sums, which its
     * sub-accounts make.
     */
    @Override
    public void onLoad(boolean newRecord) throws SQLException {
        if (!newRecord) {
            return;
        }
        // set(null) on these fields stores zero, through ZeroDefaultAmountField and
        // ZeroDefaultValueField.
        for (int index = 0; index < 14; index++) {
            debitPeriodFields[index].set(null);
            creditPeriodFields[index].set(null);
        }
        rowDebitField.set(null);
        rowCreditField.set(null);
        // Only a code whose length differs from the movement level clears its opening sums.
        if (codeField.getText().length() != accountsForm.dataConfig.getMovementLevel()) {
            openDebitField.set(null);
            openCreditField.set(null);
            open2DebitField.set(null);
            open2CreditField.set(null);
        }
        // Recomputes the totals and balances from the zeroed values so that the screen matches the
        // new row.
        runAfterActions();
    }

    /**
     * Packs every column value, in column order 1 to getColumnCount, into one XArray and calls the
     * procedure with action INSERT, so the column order set in bindFields is the order the
     * procedure receives.
     */
    @Override
    public void insert() throws SQLException {
        Row row = getRecord();

        XArray variables = new XArray();
        for (int index = 1; index <= row.getColumnCount(); index++) {
            variables.add(row.getValue(index));
        }

        // The finally block closes the statement whether or not executeUpdate throws.
        PreparedStatement statement = getConnection().prepareStatement(
                "CALL CUENTAS_REGISTRAR (?,?)");
        try {
            statement.setObject(1, "INSERT");
            statement.setObject(2, variables);
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Each difference is the edited value minus the loaded one: DEBEANT loaded as 100 and changed
     * to 150 gives 50. The code and the four differences are sent with action ACUMULAR before
     * super.update saves the row, so if that call throws, the row is not saved.
     */
    @Override
    public void update() throws SQLException {
        String accCode = codeField.getText();

        BigDecimal difference0 = computeDifference("DEBEANT");
        BigDecimal difference1 = computeDifference("HABERANT");
        BigDecimal difference2 = computeDifference("DEBEANT2");
        BigDecimal difference3 = computeDifference("HABERANT2");

        // Only movement accounts carry opening balances that must be accumulated upwards
        if (accCode.length() == accountsForm.dataConfig.getMovementLevel() &&
                (difference0.signum() != 0 || difference1.signum() != 0 || difference2.signum() != 0 ||
                        difference3.signum() != 0)
        ) {
            XArray params = new XArray();
            params.add(accCode);
            params.add(difference0);
            params.add(difference1);
            params.add(difference2);
            params.add(difference3);

            PreparedStatement statement = getConnection().prepareStatement(
                    "CALL CUENTAS_REGISTRAR (?,?)");
            try {
                statement.setObject(1, "ACUMULAR");
                statement.setObject(2, params);
                statement.executeUpdate();
            } finally {
                statement.close();
            }
        }
        super.update();
    }

    /**
     * Reads the named decimal column from both the current and the original record and returns
     * current minus original.
     */
    private BigDecimal computeDifference(String paramString) {
        return getRecord().getDecimal(paramString)
                .subtract(getOriginalRecord().getDecimal(paramString));
    }

    /**
     * Deletion is handed to AccountSupport.registerAccount with the connection and the shown code;
     * the base deleteRow is not called.
     */
    @Override
    public void deleteRow() throws SQLException {
        String accCode = codeField.getStringValue();
        AccountSupport.registerAccount(getConnection(), accCode);
    }

    /**
     * Builds two header rows, then one row per period with its date, its sums and its running
     * balance, then a final row with the total sums and the overall balance. The fourteenth period
     * row passes 2 as its last layout argument instead of 1, as the total row does.
     */
    private GridFormPanel buildAccumulatedTab() {
        GridFormPanel panel = new GridFormPanel();
        panel.applyPanelBorder();

        panel.addDecoratedTextSpanned("Hasta", 2, 0);
        panel.addDecoratedText("Sumas", 2, 2, 2);
        panel.addDecoratedText("Saldos", 2, 2, 2);
        panel.nextRow();
        panel.addDecoratedTextSpanned("Fecha", 2, 2);
        panel.addDecoratedTextSpanned("Debe", 2, 2);
        panel.addDecoratedTextSpanned("Haber", 2, 2);
        panel.addDecoratedTextSpanned("Debe", 2, 2);
        panel.addDecoratedTextSpanned("Haber", 2, 2);
        panel.nextRow();

        for (int index = 0; index < 14; index++) {
            int endColumn = index < 13 ? 1 : 2;
            panel.decorateBorderSpanned(periodLabels[index], 2, endColumn);
            panel.decorateBorderSpanned(debitPeriodFields[index], 1, endColumn);
            panel.decorateBorderSpanned(creditPeriodFields[index], 2, endColumn);
            panel.decorateBorderSpanned(balanceDebitFields[index], 1, endColumn);
            panel.decorateBorderSpanned(balanceCreditFields[index], 2, endColumn);
            panel.nextRow();
        }
        panel.addDecoratedTextSpanned("Total:", 2, 2);
        panel.decorateBorderSpanned(totalDebitField, 1, 2);
        panel.decorateBorderSpanned(totalCreditField, 2, 2);
        panel.addDecoratedTextSpanned("Saldo:", 2, 2);
        panel.decorateBorderSpanned(balanceTotalField, 2, 2);
        panel.nextRow();
        return panel;
    }

    /**
     * Two rows show the opening sums, labelled with the exercise minus one and minus two; exercise
     * 10 gives 9 and 8. Validators on the four editable amounts refresh the matching difference
     * field.
     */
    private GridFormPanel buildSummaryTab() {
        GridFormPanel panel = new GridFormPanel();
        panel.applyPanelBorder();

        // These labels copy the sizes of the first period date field and the first balance field,
        // so this tab's columns line up with the Acumulados tab.
        ColumnAlignedLabel ejercicioLabel = new ColumnAlignedLabel(this, "Ejercicio", 0);
        SaldoAlignedLabel saldoLabel = new SaldoAlignedLabel(this, "Saldo:", 0);

        panel.decorateBorderSpanned(ejercicioLabel, 2, 2);
        panel.addDecoratedTextSpanned("Debe", 2, 2);
        panel.addDecoratedTextSpanned("Haber", 2, 2);
        panel.addDecoratedText("", 2, 2, 2);
        panel.nextRow();

        panel.addDecoratedTextSpanned(
                Integer.toString(accountsForm.dataConfig.getExercise().intValue() - 1), 2, 2);
        panel.decorateBorderSpanned(openDebitField, 1, 2);
        panel.decorateBorderSpanned(openCreditField, 2, 2);
        panel.decorateBorderSpanned(saldoLabel, 2, 2);
        panel.decorateBorderSpanned(openDifferenceField, 2, 2);
        panel.nextRow();

        panel.addDecoratedTextSpanned(
                Integer.toString(accountsForm.dataConfig.getExercise().intValue() - 2), 2, 2);
        panel.decorateBorderSpanned(open2DebitField, 1, 2);
        panel.decorateBorderSpanned(open2CreditField, 2, 2);
        panel.decorateBorderSpanned(new JLabel("''", JLabel.CENTER), 2, 2);
        panel.decorateBorderSpanned(open2DifferenceField, 2, 2);
        panel.nextRow();

        // One verifier instance is shared by each debit and credit pair, since it reads both
        // fields on every check.
        DebitCreditDifferenceAction debitCreditAction = new DebitCreditDifferenceAction(this);
        openDebitField.addValidator(debitCreditAction);
        openCreditField.addValidator(debitCreditAction);

        PreviousDifferenceAction previousAction = new PreviousDifferenceAction(this);
        open2DebitField.addValidator(previousAction);
        open2CreditField.addValidator(previousAction);
        return panel;
    }

    private DateField createDisabledPeriodField() {
        DateField periodField = new DateField();
        periodField.setEnabled(false);
        return periodField;
    }

    /**
     * Amount fields start disabled and at zero; MovementLabelUpdater later enables only the four
     * opening fields, and only for movement accounts.
     */
    private DecimalField createDisabledAmountField() {
        DecimalField amountField = new ZeroDefaultAmountField(this, 12, 2);
        amountField.setEnabled(false);
        amountField.setDecimal(AppConstants.CERO);
        return amountField;
    }

    /**
     * Holds a value that has no component; it starts at zero and turns a null set into zero.
     */
    private Holder createTotalField() {
        SimpleHolder holder = new ZeroDefaultValueField(this);
        holder.set(AppConstants.CERO);
        return holder;
    }

    /**
     * Does nothing when no code is loaded. Movement accounts get a two-option menu. Summary
     * accounts open a lookup of the accounts whose CACUM equals this code, and a chosen code is
     * loaded with reloadRecord.
     */
    @Override
    public void showMenu() throws SQLException {
        String accCode = getRecord().getStringByName("CODIGO");
        if (accCode == null) {
            return;
        }

        if (accCode.length() == accountsForm.dataConfig.getMovementLevel()) {
            String apuntesOption = "Consultar apuntes por cuenta";
            String cuentasOption = "Consultar cuentas con mismo nombre";
            // The menu is created once and reused, so its options are added only on the first
            // call; the selection is matched by string equality.
            if (accumulatedMenu == null) {
                accumulatedMenu = new OptionDialog(getApplication(), "Cuentas - Menu");
                accumulatedMenu.addStringOption(apuntesOption);
                accumulatedMenu.addStringOption(cuentasOption);
            }

            Object selectedOption = accumulatedMenu.showAndGetSelection();
            if (apuntesOption.equals(selectedOption)) {
                // Passes a one-column row holding the code to the ApuntesCuentas form.
                Row row = new Row();
                row.addColumn("CODIGO");
                row.setValueByName("CODIGO", accCode);
                getApplication().runForm("ApuntesCuentas", row);
            } else if (cuentasOption.equals(selectedOption)) {
                if (summaryDialog == null) {
                    summaryDialog = new SameNameAccountsDialog(getApplication(), getConnection(), accountsForm.dataConfig);
                }

                // The dialog is loaded with the current name on each call; when init returns true,
                // the selected account's code replaces the shown one and the row is reloaded.
                summaryDialog.loadForName(nameField.getText());
                if (summaryDialog.init()) {
                    codeField.set(summaryDialog.getSelectedAccount().getValueByName("CODIGO"));
                    reloadRecord();
                }
            }
        } else {
            // Summary account: browse the accounts that accumulate into it
            Row row = new Row();
            row.addColumn("CODIGO");
            row.addColumn("CACUM");
            row.setValueByName("CACUM", accCode);

            // AccountsForm builds this lookup on first use and reuses it; search filters on the
            // CACUM value in the criteria row.
            LookupDialog lookupDialog = accountsForm.getInnerAccountsTable();
            lookupDialog.setTitle("Cuentas Inferiores : " + accCode);
            lookupDialog.search("CODIGO", row, true);
            if (lookupDialog.isAccepted()) {
                codeField.set(lookupDialog.getCriteria().getValueByName("CODIGO"));
                reloadRecord();
            }
        }
    }
}
