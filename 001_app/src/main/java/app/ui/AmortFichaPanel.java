/*
 * Edits one amortization card, keyed by TIPO and CODIGO, on the AmortizationList form. The
 * constructor binds fields to AMORTIZ columns and to a type lookup on AMORTIP. It also binds a
 * method lookup on AMORMET, account checks against CUENTASMOV, and the AMORTIZ_SELECT procedure
 * that fills the computed values. It then registers validators and after-actions that react as
 * fields change. onAfterLoad derives the base and locks the core fields, while onLoad seeds a new
 * card from its type once per new key and unlocks them. Saving goes through the AMORTIZ_INSERT and
 * AMORTIZ_DELETE calls, or through the inherited update after account movements are imported, and
 * showMenu drives modify, undo and disposal actions on a stored card.
 */
package app.ui;

import apl.cont.call.AMORTIZ_SELECT;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultFallbackHolder;
import lib.util.FallbackHolder;
import lib.util.SimpleHolder;
import lib.util.UnwrappingHolder;

class AmortFichaPanel extends DataForm {

    private CodeTextField description;
    private BoundCheckBox material;
    /**
     * Filled from the type's METODO column by the AMORTIP lookup; onLoad copies it into the method
     * field when a new card is seeded.
     */
    private SimpleHolder methodCode;
    /**
     * These two holders carry the type's default CUINMOV and CUAMACU accounts, which onLoad passes
     * to the owner's setAccountCode for a new card.
     */
    private SimpleHolder accountCost;
    private SimpleHolder accountAccum;
    /**
     * Receives the type's CUDOTAC column; onLoad copies it straight into allowanceAccount for a
     * new card.
     */
    private SimpleHolder methodName;
    private CodeTextField name;
    DateField acquisitionDate;
    DateField endDate;
    DateField plannedEndDate;
    private DateField disposalDate;
    private ChoiceGroup acqType;
    private CodeTextField disposalReason;
    private CodeTextField allowanceAccount;
    private CodeTextField allowanceAccountDesc;
    /**
     * Shown but never typed: onAfterLoad sets it to initial cost minus residual value.
     */
    DecimalField base;
    DecimalField usefulLife;
    private DecimalField pending;
    /**
     * Locked by default; only ClosedAmortToggle unlocks it, and on a new card it otherwise
     * receives the pending value through applyPendingValue.
     */
    DecimalField accumulated;
    private MultiLineTextPanel observations;
    DateField startDate;
    /**
     * Holds FECHAINI from AMORTIZ_SELECT, or the start date just inserted; ModifyDateValidator
     * reads it as the date of the card's last modification.
     */
    SimpleHolder startDateValue;
    DecimalField initialCost;
    DecimalField residualValue;
    DecimalField coefficient;
    DecimalField percentage;
    /**
     * The menu and both dialogs are built on the first showMenu call that needs them and reused
     * afterwards.
     */
    private OptionDialog menuDialog;
    private DbDialog modifyTask;
    private DbDialog disposalTask;
    /** Key of the new card whose type defaults onLoad applied; null outside a new card. */
    private java.util.List<Object> newCardKey;
    final AmortizationList owner;

    AmortFichaPanel(AmortizationList form) {
        super(form, "AMORTIZ", "Fichas de Amortización");
        this.description = new CodeTextField(40);
        this.material = new BoundCheckBox("Material");
        this.methodCode = new SimpleHolder();
        this.accountCost = new SimpleHolder();
        this.accountAccum = new SimpleHolder();
        this.methodName = new SimpleHolder();
        this.name = new CodeTextField(40);
        this.acquisitionDate = new DateField();
        this.endDate = new DateField();
        this.plannedEndDate = new DateField();
        this.disposalDate = new DateField();
        this.acqType = new ChoiceGroup(false);
        this.disposalReason = new CodeTextField(40);
        this.owner = form;
        this.allowanceAccount = new TextFieldEnhancer(form.company);
        this.allowanceAccountDesc = new CodeTextField(38);
        this.base = new DecimalField(9, 2, false);
        this.usefulLife = new DecimalField(4, 2, false);
        this.pending = new DecimalField(9, 2, false);
        this.accumulated = new DecimalField(9, 2, false);
        this.observations = new MultiLineTextPanel();
        this.startDate = new DateField();
        this.startDateValue = new SimpleHolder();
        this.initialCost = new DecimalField(9, 2, false);
        this.residualValue = new DecimalField(9, 2, false);
        this.coefficient = new DecimalField(5, 2, false);
        this.percentage = new DecimalField(5, 2, false);
        // The toolbar menu button (showMenu) and navigation are always bound in DataForm; copy
        // (change key) follows the next action.
        this.setChangeKeyAction(true);
        this.setPrintEnabled(true);
        this.initMethodTypes();
        this.initColumns();
    }

    /**
     * Nuevo maps to TRUE and Usado to FALSE; these are the values bound to the NUEVO column and
     * passed to AMORTIZ_INSERT.
     */
    private void initMethodTypes() {
        this.acqType.finishInit();
        this.acqType.addItem("Nuevo", Boolean.TRUE);
        this.acqType.addItem("Usado", Boolean.FALSE);
    }

    private void initColumns() {
        // Columns of the AMORTIZ record row. Type, code and the two movement accounts are fields
        // owned by AmortizationList, so they are shared with the rest of that form.
        Row row = this.getRecord();
        row.addColumn("TIPO", this.owner.typeField);
        row.addColumn("CODIGO", this.owner.codeField);
        row.addColumn("NOMBRE", this.name);
        row.addColumn("NUEVO", this.acqType);
        row.addColumn("FECHAADQ", this.acquisitionDate);
        row.addColumn("FECHAFIN", this.endDate);
        row.addColumn("FECHABAJ", this.disposalDate);
        row.addColumn("MOTIVOBAJ", this.disposalReason);
        row.addColumn("CUINMOV", this.owner.accountField);
        row.addColumn("CUAMACU", this.owner.accountNameField);
        row.addColumn("CUDOTAC", this.allowanceAccount);
        row.addColumn("ACUMULADA", this.accumulated);
        row.addColumn("OBSERV", this.observations);
        // The type lookup fills the default method and the three default accounts that
        // onLoad(true) copies into a new record.
        Row typeRow = new Row();
        typeRow.addColumn("CODIGO", this.owner.typeField);
        typeRow.addColumn("NOMBRE", this.description);
        typeRow.addColumn("MATERIAL", this.material);
        typeRow.addColumn("METODO", this.methodCode);
        typeRow.addColumn("CUINMOV", this.accountCost);
        typeRow.addColumn("CUAMACU", this.accountAccum);
        typeRow.addColumn("CUDOTAC", this.methodName);
        this.addLinkedField("CODIGO", typeRow, "AMORTIP", "TIPO", "Tipo de Amortización");
        // The card is identified by type plus code, the same pair AMORTIZ_SELECT, AMORTIZ_DELETE
        // and UndoLastAmortization receive.
        this.setKeyColumns("TIPO,CODIGO");
        this.addTableLookup("CODIGO,NOMBRE");
        // typeNameField holds the integer method code (bound to METODO below and cast to Integer
        // in applyMethodChange), and descriptionField holds its name from AMORMET.
        FallbackHolder methodHolder = new FallbackHolder(this.owner.typeNameField);
        Row methodRow = new Row();
        methodRow.addColumn("CODIGO", this.owner.typeField);
        methodRow.addColumn("METODO", new DefaultFallbackHolder(methodHolder));
        this.showError("CODIGO", methodRow, "AMORTIP");
        this.addKeyPair(methodHolder, new FallbackHolder(this.owner.descriptionField), "AMORMET");
        this.addCheckedKeyPair(this.owner.typeNameField, this.owner.descriptionField, "AMORMET", "Método");
        this.owner.bindKeyListeners(new JComponent[]{this.owner.typeNameField});
        // Both accounts are checked through the CUENTASMOV search (accounts at the company's
        // movement level); CUENTASMOV is a search, not a table.
        Row fixedAssetAccountRow = new Row();
        fixedAssetAccountRow.addColumn("NIVEL", new UnwrappingHolder(this.owner.company.getMovementLevel()));
        fixedAssetAccountRow.addColumn("CODIGO", this.owner.accountField);
        this.showWarning("CODIGO", fixedAssetAccountRow, "CUENTASMOV");
        Row accumulatedAccountRow = new Row();
        accumulatedAccountRow.addColumn("NIVEL", new UnwrappingHolder(this.owner.company.getMovementLevel()));
        accumulatedAccountRow.addColumn("CODIGO", this.owner.accountNameField);
        this.showWarning("CODIGO", accumulatedAccountRow, "CUENTASMOV");
        this.owner.bindKeyListeners(new JComponent[]{this.allowanceAccount});
        AccountSupport.replaceAccountInDataAccess(this, this.allowanceAccount, this.allowanceAccountDesc, "Cuenta de Dotación");
        // Values that are not in the AMORTIZ row come from AMORTIZ_SELECT, run by TIPO and CODIGO.
        // These are the method and its name, both start dates, cost, residual value, coefficient,
        // percent, life, pending value and planned end date.
        Row selectRow = new Row();
        selectRow.addColumn("TIPO", this.owner.typeField);
        selectRow.addColumn("CODIGO", this.owner.codeField);
        selectRow.addColumn("METODO", this.owner.typeNameField);
        selectRow.addColumn("M_NOMBRE", this.owner.descriptionField);
        selectRow.addColumn("FECHAORG", this.startDate);
        selectRow.addColumn("FECHAINI", this.startDateValue);
        selectRow.addColumn("COSTEINI", this.initialCost);
        selectRow.addColumn("RESIDUAL", this.residualValue);
        selectRow.addColumn("COEF", this.coefficient);
        selectRow.addColumn("PORCENT", this.percentage);
        selectRow.addColumn("VIDAUTIL", this.usefulLife);
        selectRow.addColumn("PENDIENTE", this.pending);
        selectRow.addColumn("FECHAPFIN", this.plannedEndDate);
        this.addProcedure("TIPO,CODIGO", selectRow, "AMORTIZ_SELECT");
        // These fields are never typed on the card. They come from AMORTIZ_SELECT, the record or
        // the computing actions, and accumulated is unlocked only by ClosedAmortToggle.
        this.setComponentEnabled(this.base, false);
        this.setComponentEnabled(this.endDate, false);
        this.setComponentEnabled(this.disposalDate, false);
        this.setComponentEnabled(this.disposalReason, false);
        this.setComponentEnabled(this.plannedEndDate, false);
        this.setComponentEnabled(this.accumulated, false);
        this.setComponentEnabled(this.pending, false);
        this.addRequiredCheck(this.name, "Nombre");
        this.addRequiredCheck(this.owner.accountField, "Cuenta de Inmovilizado");
        this.addRequiredCheck(this.owner.accountNameField, "Cuenta de Amortización Acumulada");
        this.addRequiredCheck(this.allowanceAccount, "Cuenta de Dotación");
        this.addRequiredCheck(this.acquisitionDate, "Fecha Adquisición");
        this.addRequiredCheck(this.owner.typeNameField, "Método");
        this.addRequiredCheck(this.startDate, "Fecha Puesta en Marcha");
        this.addRequiredDefault(this.initialCost, AppConstants.CERO, "Coste Inicial");
        this.addRequiredDefault(this.residualValue, AppConstants.CERO, "Valor Residual");
        this.addRequiredDefault(this.coefficient, AppConstants.CERO, "Coeficiente");
        this.addRequiredDefault(this.usefulLife, AppConstants.CERO, "Vida Útil");
        this.addRequiredDefault(this.accumulated, AppConstants.CERO, "Amortización Acumulada");
        this.setDefaultValue(this.pending, AppConstants.CERO);
        // ObservationsOnlyCheck runs for the whole record and refuses to save a finished card with
        // changes other than OBSERV.
        this.showResult(new ObservationsOnlyCheck(this, this));
        this.showResultFor(this.owner.typeNameField, new RefreshAction(this, this));
        this.showResultFor(this.initialCost, new InitialCostValidator(this, this));
        this.showResultFor(this.residualValue, new ResidualValueValidator(this, this));
        // One validator instance is shared, so the acquisition date and the start date are checked
        // by the same code.
        CommissioningDateValidator dateValidator = new CommissioningDateValidator(this, this);
        this.showResultFor(this.acquisitionDate, dateValidator);
        this.showResultFor(this.startDate, dateValidator);
        this.showResultFor(this.coefficient, new CoefficientValidator(this, this));
        this.showResultFor(this.percentage, new RecomputeAction(this, this));
        // One compute action is shared by the four inputs it listens to, while useful life gets
        // its own schedule action.
        ComputeValuesAction computeListener = new ComputeValuesAction(this, this);
        this.addAfterAction(this.startDate, computeListener);
        this.addAfterAction(this.initialCost, computeListener);
        this.addAfterAction(this.residualValue, computeListener);
        this.addAfterAction(this.coefficient, computeListener);
        this.addAfterAction(this.usefulLife, new UpdateScheduleAction(this, this));
        // Registered as a verifier rather than a result action; on each verification of the start
        // date it decides whether accumulated may be typed and where focus goes.
        this.startDate.addValidator(new ClosedAmortToggle(this));
        this.showResultFor(this.accumulated, new AccumulatedAmortValidator(this, this));
    }

    /**
     * Applies the rules for the method in typeNameField. Method 0 clears the description and
     * throws before any field's enabled state changes. Method 5 zeroes residual value, coefficient
     * and useful life and locks them, and any other method, or none, leaves those three editable.
     * Whenever it does not throw, the percent field's state is updated last. onLoad calls it while
     * seeding a new card, so method 0 aborts the seeding.
     */
    final void applyMethodChange() throws SQLException {
        boolean editable = true;
        Integer method = (Integer) this.owner.typeNameField.get();
        if (method != null) {
            if (method == 0) {
                this.owner.descriptionField.set(null);
                throw new SQLException("El método de amortización 0 no es válido");
            }
            // method 5 does not use residual value, coefficient or useful life
            if (method == 5) {
                this.residualValue.set(AppConstants.CERO);
                this.coefficient.set(AppConstants.CERO);
                this.usefulLife.set(AppConstants.CERO);
                editable = false;
            }
        }

        this.setComponentEnabled(this.residualValue, editable);
        this.setComponentEnabled(this.coefficient, editable);
        this.setComponentEnabled(this.usefulLife, editable);
        this.updatePercentVisibility();
    }

    /**
     * Reached through RecalcAmountsAction with the modify dialog's fields. When the life is
     * nonzero and differs from computeUsefulLife of the current coefficient, the coefficient
     * becomes CIEN divided by the life, to 6 decimals with HALF_DOWN. The life is then recomputed
     * from that rounded coefficient, and the end date is derived from it and this panel's own
     * startDate, not from a passed field. A zero life, or one that already matches the
     * coefficient, changes nothing.
     */
    void recalcFromPercent(DecimalField lifeField, DecimalField coefficientField, DateField endDateField) {
        BigDecimal life = lifeField.getDecimal();
        if (life.signum() != 0 && life.compareTo(AmortizationList.computeUsefulLife(coefficientField.getDecimal())) != 0) {
            coefficientField.setDecimal(AppConstants.CIEN.divide(life, 6, RoundingMode.HALF_DOWN));
            lifeField.setDecimal(AmortizationList.computeUsefulLife(coefficientField.getDecimal()));
            endDateField.setDate(AMORTIZ_SELECT.calcularFechaFin(this.startDate.getDate(), coefficientField.getDecimal()));
        }

    }

    /**
     * Reached through ValidatePercentAction. Only method 2 needs a percent, and it must be present
     * and above zero, so null, 0 and negative values throw. Any other method, or a null method,
     * accepts any percent.
     */
    void validatePercent(IntegerField methodField, DecimalField percentField) throws SQLException {
        Integer method = (Integer) methodField.get();
        BigDecimal percent = percentField.getDecimal();
        if (method != null && method == 2 && (percent == null || percent.signum() <= 0))
            throw new SQLException("Es necesario introducir un porcentaje positivo.");
    }

    /**
     * The percent field is open only for method 2. For any other method, or none, it is locked and
     * set to null, so AMORTIZ_INSERT then receives a null percent.
     */
    private void updatePercentVisibility() {
        Integer method = (Integer) this.owner.typeNameField.get();
        boolean usesPercent = method != null && method == 2;
        this.setComponentEnabled(this.percentage, usesPercent);
        if (!usesPercent)
            this.percentage.set(null);

    }

    /**
     * Builds the header with type, code and method, and fills the owner's tab pane with data,
     * observations, accumulated amortization lines and documents. The header and the tabs are
     * placed into the owner's content pane.
     */
    final void buildLayout() {
        GridFormPanel header = new GridFormPanel();
        header.setBorder(new LabeledBorder());
        header.addLabeledPair("Tipo:", this.owner.typeField, this.description);
        header.addText("  ");
        header.addComponent(this.material);
        header.addLabeledText("Código:", this.owner.codeField, " Nombre:");
        header.addComponent(this.name);
        header.addLabeledPair("Método:", this.owner.typeNameField, this.owner.descriptionField);
        // Pressing Enter in the method field moves focus on to the fixed-asset account field.
        UiHelper.addEnterFocusHandler(this.owner.typeNameField, new JComponent[]{this.owner.accountField});
        GridFormPanel accounts = new GridFormPanel();
        accounts.setBorder(new LabeledBorder());
        accounts.addLabeledRow("C. Inmovilizado:", this.owner.accountField);
        accounts.addText("  Amortización Acumulada:");
        accounts.addComponent(this.owner.accountNameField);
        accounts.addLabeledPair("Cuenta Dotación:", this.allowanceAccount, this.allowanceAccountDesc);
        GridFormPanel values = new GridFormPanel();
        values.setBorder(new LabeledBorder());
        values.addLabeledRow("Coste Inicial:", this.initialCost);
        values.addLabeledRow("Valor Residual:", this.residualValue);
        values.addLabeledRow("Base:", this.base);
        values.addLabeledRow("Coeficiente:", this.coefficient);
        values.addLabeledText("Vida Útil:", this.usefulLife, "años");
        values.addLabeledRow("Porcentaje:", this.percentage);
        GridFormPanel dates = new GridFormPanel();
        dates.setBorder(new LabeledBorder());
        dates.addLabeledRow("Tipo Adquisición:", this.acqType);
        dates.addLabeledRow("Fecha Adquisición:", this.acquisitionDate);
        dates.addLabeledRow("F. Puesta en Marcha:", this.startDate);
        dates.addLabeledRow("F. Prevista Finalización:", this.plannedEndDate);
        dates.addLabeledRow("Fecha Finalización:", this.endDate);
        dates.addLabeledRow("Amortización Acumulada:", this.accumulated);
        dates.addLabeledRow("Pendiente:", this.pending);
        GridFormPanel disposal = new GridFormPanel();
        disposal.setBorder(new LabeledBorder("Baja en Activo"));
        disposal.addLabeledField("Fecha:", this.disposalDate);
        disposal.addLabeledField(" Motivo:", this.disposalReason);
        StackPanel valuesAndDates = new StackPanel(false);
        valuesAndDates.add(values);
        valuesAndDates.add(dates, 1);
        StackPanel dataPanel = new StackPanel(true);
        dataPanel.add(accounts);
        dataPanel.add(valuesAndDates);
        dataPanel.add(disposal, 1);
        this.owner.filterState.addTab("Datos", dataPanel);
        this.owner.filterState.addTab("Observaciones", this.observations);
        this.owner.filterState.addTab("Amortización Acumulada", this.owner.lineTable.buildPanel());
        this.owner.filterState.addTab("Documentos", this.owner.tableScroll.buildDocumentsPanel());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(header, "North");
        panel.add(this.owner.filterState, "Center");
        this.owner.getContentPane().add(panel);
    }

    @Override
    public void insert() throws SQLException {
        // Movements for both accounts are imported before the insert call, using the card name
        // typed in the form.
        this.updateAccount("CUINMOV");
        this.updateAccount("CUAMACU");
        // AMORTIZ_INSERT takes 18 positional parameters, so the order of the setObject calls below
        // must match the procedure's parameter list. The final parameter is always true.
        PreparedStatement statement = this.getConnection().prepareStatement("CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
            int index = 1;
            statement.setObject(index++, this.owner.typeField.get());
            statement.setObject(index++, this.owner.codeField.get());
            statement.setObject(index++, this.name.get());
            statement.setObject(index++, this.acqType.get());
            statement.setObject(index++, this.acquisitionDate.get());
            statement.setObject(index++, this.owner.accountField.get());
            statement.setObject(index++, this.owner.accountNameField.get());
            statement.setObject(index++, this.allowanceAccount.get());
            statement.setObject(index++, this.accumulated.get());
            statement.setObject(index++, this.observations.get());
            statement.setObject(index++, this.startDate.get());
            statement.setObject(index++, this.owner.typeNameField.get());
            statement.setObject(index++, this.initialCost.get());
            statement.setObject(index++, this.residualValue.get());
            statement.setObject(index++, this.coefficient.get());
            statement.setObject(index++, this.percentage.get());
            statement.setObject(index++, this.plannedEndDate.get());
            statement.setObject(index++, Boolean.valueOf(true));
            ResultSet result = statement.executeQuery();
            // The code reads CODIGO from the first result row and writes it back into the code
            // field, so the procedure must return that row.
            result.next();
            this.owner.codeField.set(result.getObject("CODIGO"));
        } finally {
            statement.close();
        }
        // The fetched number is now a stored key, as afterOperation marks it for a plain insert:
        // the reload after the save queries the card instead of keeping it as a new one.
        this.autoNumberValue = null;
        // Seeds the last-modification date with the start date just saved, which
        // ModifyDateValidator compares against later.
        this.startDateValue.set(this.startDate.get());
    }

    @Override
    public void update() throws SQLException {
        // Movements are imported only for accounts that changed since the card was loaded, before
        // DataForm's own update runs.
        this.checkAccountChanged("CUINMOV");
        this.checkAccountChanged("CUAMACU");
        super.update();
    }

    @Override
    public void deleteRow() throws SQLException {
        // Deletes the card through AMORTIZ_DELETE by type and code; no field is cleared here.
        PreparedStatement statement = this.getConnection().prepareStatement("CALL AMORTIZ_DELETE (?,?)");
        try {
            int index = 1;
            statement.setObject(index++, this.owner.typeField.get());
            statement.setObject(index++, this.owner.codeField.get());
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    @Override
    public void onAfterLoad() {
        // For example, a cost of 1200.00 and a residual value of 200.00 give a base of 1000.00;
        // both amounts must be non-null here.
        this.base.setDecimal(this.initialCost.getDecimal().subtract(this.residualValue.getDecimal()));
        // Locks the method, amounts, dates, coefficient, life, percent and accumulated fields; for
        // a new card onLoad re-enables seven of them, and percent and accumulated follow their own
        // rules.
        this.setComponentEnabled(this.owner.typeNameField, false);
        this.setComponentEnabled(this.initialCost, false);
        this.setComponentEnabled(this.residualValue, false);
        this.setComponentEnabled(this.acquisitionDate, false);
        this.setComponentEnabled(this.startDate, false);
        this.setComponentEnabled(this.coefficient, false);
        this.setComponentEnabled(this.usefulLife, false);
        this.setComponentEnabled(this.percentage, false);
        this.setComponentEnabled(this.accumulated, false);
    }

    @Override
    public void onLoad(boolean newRecord) throws SQLException {
        // For a new record, the method and the three accounts default from the type. The method
        // rules run next and throw for method 0. The core fields are then unlocked and the dates
        // cleared. This happens once per new key: leaving a key field of the same new card again
        // (the focus comes back to Tipo after the start date) reloads it and keeps what was typed.
        java.util.List<Object> key = newRecord ? java.util.Arrays.asList(this.owner.typeField.get(), this.owner.codeField.get()) : null;
        boolean sameNewCard = newRecord && key.equals(this.newCardKey);
        // newCardKey starts null and is reset to null by every stored card, so the first load of a
        // new key, or a new key reached after a stored card, always seeds the defaults.
        if (newRecord && !sameNewCard) {
            this.owner.typeNameField.set(this.methodCode.get());
            this.applyMethodChange();
            // The two movement accounts go through the owner's setAccountCode, while the allowance
            // account takes the type's CUDOTAC value directly.
            this.owner.setAccountCode(this.owner.accountField, (String) this.accountCost.get());
            this.owner.setAccountCode(this.owner.accountNameField, (String) this.accountAccum.get());
            this.allowanceAccount.set(this.methodName.get());

            this.setComponentEnabled(this.owner.typeNameField, true);
            this.setComponentEnabled(this.initialCost, true);
            this.setComponentEnabled(this.residualValue, true);
            this.setComponentEnabled(this.acquisitionDate, true);
            this.setComponentEnabled(this.startDate, true);
            this.setComponentEnabled(this.coefficient, true);
            this.setComponentEnabled(this.usefulLife, true);
            // Percent starts at CERO, and updatePercentVisibility below clears it to null again
            // unless the method is 2.
            this.percentage.set(AppConstants.CERO);
            this.startDate.set(null);
            this.endDate.set(null);
            this.plannedEndDate.set(null);
            this.updatePercentVisibility();
        }
        this.newCardKey = key;
    }

    private void updateAccount(String column) throws SQLException {
        // Reads the account from the current record row. When it is present, its movements are
        // imported under the card's name, and a null account skips the import.
        String account = this.getRecord().getStringByName(column);
        if (account != null)
            AccountSupport.importMovements(this.getConnection(), account, this.name.getText());
    }

    private void checkAccountChanged(String column) throws SQLException {
        String account = this.getRecord().getStringByName(column);
        String savedAccount = this.getOriginalRecord().getStringByName(column);
        // Imports only when the account is non-null and differs from the originally loaded value;
        // a cleared or unchanged account does nothing.
        if (account != null && !account.equals(savedAccount)) {
            AccountSupport.importMovements(this.getConnection(), account, this.name.getText());
        } else
            return;
    }

    @Override
    public void showMenu() throws SQLException {
        // No menu for a new card, or when type and code are both empty. Because && binds tighter
        // than ||, a single empty key part alone does not stop the menu.
        if (this.isNewRecord() || this.owner.typeField.get() == null && this.owner.codeField.get() == null)
            return;

        String modifyOption = "Modificar la Ficha de Amortización";
        String undoOption = "Anular la Última Modificación";
        String disposalOption = "Baja de Ficha en Activo";
        if (this.menuDialog == null) {
            this.menuDialog = new OptionDialog(this.getApplication(), this.owner.getTitle());
            this.menuDialog.addStringOption(modifyOption);
            this.menuDialog.addStringOption(undoOption);
            this.menuDialog.addStringOption(disposalOption);
        }

        Object selection = this.menuDialog.showAndGetSelection();
        if (modifyOption.equals(selection)) {
            // A finished card, one with an end date, cannot be modified unless its method is 5.
            if (this.owner.typeNameField.getValue() != 5 && this.endDate.getDate() != null)
                throw new SQLException("No se puede modificar la ficha de amortización porque está finalizada.");

            if (this.modifyTask == null)
                this.modifyTask = new AmortRecordModifyDialog(this.owner);

            (this.modifyTask).showCentered();
        } else if (undoOption.equals(selection)) {
            if (Dialogs.confirm(this.getApplication(), "Fichas de Amortización - Anulación", "¿ Desea anular la última modificación en los datos de la ficha de amortización actual ?", "Sí", "No", Dialogs.QUESTION))
                this.rollbackLastModification();
        } else if (disposalOption.equals(selection)) {
            // Without a disposal date the option opens the disposal dialog; with one, it offers to
            // undo the disposal instead.
            if (this.disposalDate.get() == null) {
                if (this.disposalTask == null)
                    this.disposalTask = new DisposalDialog(this.owner);

                (this.disposalTask).showCentered();
            } else if (Dialogs.confirm(this.owner, "Fichas de Amortización", "¿ Desea anular la baja en activo ?", "Sí", "No", Dialogs.QUESTION))
                this.cancelDisposal();
        }

        // The card is reloaded after every outcome, including a dismissed menu, but an exception
        // thrown above skips the reload.
        this.requery();
    }

    @Override
    public void printRecord() {
        // The AmortizFichas report receives the card's key record.
        this.getApplication().runReport("AmortizFichas", this.getKeyRecord());
    }

    private void rollbackLastModification() throws SQLException {
        (new ModifyAmortizAction(this, this)).execute();
    }

    private void cancelDisposal() throws SQLException {
        (new UndoDisposalAction(this, this)).execute();
    }
}
