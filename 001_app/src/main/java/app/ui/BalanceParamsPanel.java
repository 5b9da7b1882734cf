/*
 * Builds the parameter dialog of the official balance report. It binds each input to a named
 * parameter, sets required fields, defaults and date checks, and then lays the inputs out in
 * bordered panels. The constructor must create balanceList before syncBorder, because addUniqueKey
 * pairs it with the balance code, and it binds before laying out. The level and title fields stay
 * package-visible because LevelValidator and TitleForwardingField reach them through the panel.
 */
package app.ui;

import lib.util.XDate;

/**
 * Parameter dialog for OfficialBalancesReport. Each control is registered under a column name that the
 * report classes read back, so renaming a key such as "DESGLOSE", "CONSOLIDAR" or "ANTERIORES"
 * breaks them.
 */
class BalanceParamsPanel extends ReportFrame {

    private CodeTextField balanceField = new IntegerField(4);
    private CodeTextField balanceList;
    private DateField startDate = new DateField();
    private DateField endDate = new DateField();
    /**
     * Read by LevelValidator. An empty value is allowed, and the report classes then show no
     * account breakdown column and add no extra code width.
     */
    CodeTextField levelField = new IntegerField(2, false);
    private BoundCheckBox depreciationCheck = new BoundCheckBox("Calcular Amortización");
    private BoundCheckBox consolidateCheck = new BoundCheckBox("Consolidar Empresas del Grupo");
    private BoundCheckBox previousYearsCheck = new BoundCheckBox("Ejercicios Anteriores");
    /**
     * Overwritten by TitleForwardingField each time the balance description is set, which replaces
     * anything typed here before.
     */
    CodeTextField titleField = new CodeTextField(40);
    private DateField printDate = new DateField();
    private IntegerField startPageField = new IntegerField(5);
    private IntegerField leftMarginField = new IntegerField(3);
    final OfficialBalancesReport module;

    BalanceParamsPanel(OfficialBalancesReport owner) {
        super(owner);
        module = owner;
        // Every value this field receives is forwarded into titleField, so the title follows the
        // chosen balance's description.
        balanceList = new TitleForwardingField(this, 40, owner);
        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        Row params = getBindings();
        params.addColumn("BALANCE", balanceField);
        params.addColumn("FECHAINI", startDate);
        params.addColumn("FECHAFIN", endDate);
        params.addColumn("DESGLOSE", levelField);
        params.addColumn("AMORTIZ", depreciationCheck);
        params.addColumn("CONSOLIDAR", consolidateCheck);
        params.addColumn("ANTERIORES", previousYearsCheck);
        params.addColumn("TITULO", titleField);
        params.addColumn("FECHAINF", printDate);
        params.addColumn("PAGINI", startPageField);
        params.addColumn("MARGENIZQ", leftMarginField);
        // Links the balance code to the BALANCES lookup, with balanceList showing its description,
        // and then makes the code mandatory.
        addUniqueKey(balanceField, balanceList, "BALANCES", "Balance");
        addRequired(balanceField, "Balance");
        addDefault(startDate, module.params.getDate(0));
        addDefault(endDate, module.params.getDate(12));
        addDefault(previousYearsCheck, Boolean.TRUE);
        // Each date goes through the module's date check on its own, and then both go through it
        // as a pair.
        module.params.bindDateCheck(this, startDate);
        module.params.bindDateCheck(this, endDate);
        module.params.bindDateRangeCheck(this, startDate, endDate);
        addRequired(titleField, "Título");
        addDefault(printDate, new XDate());
        addDefault(startPageField, 1);
        addDefault(leftMarginField, module.params.getSelectedPeriod());
        // LevelValidator runs on the level field and reports an error when the level exceeds the
        // module's movement level.
        showResultFor(levelField, new LevelValidator(this, this));

    }

    private void applyLinks() {
        FormPanel balance = new FormPanel();
        balance.setBorder(new LabeledBorder());
        balance.addLabeledPair("Balance:", balanceField, balanceList);
        FormPanel dates = new FormPanel();
        dates.setBorder(new LabeledBorder());
        dates.addLabeledRow("Fecha Inicio:", startDate);
        dates.addLabeledRow("Fin:", endDate);
        FormPanel options = new FormPanel();
        options.setBorder(new LabeledBorder());
        options.addLabeledRow("Nivel de Desglose:", levelField);
        options.addVerticalSpace(2);
        options.addSpanned(depreciationCheck, 2);
        options.nextRow();
        options.addSpanned(consolidateCheck, 2);
        options.nextRow();
        options.addSpanned(previousYearsCheck, 2);
        FormPanel page = new FormPanel();
        page.setBorder(new LabeledBorder("Opciones Página"));
        page.addLabeledRow("Título:", titleField);
        page.addLabeledText("Fecha:", printDate, "  Página Inicio:");
        page.addComponent(startPageField);
        page.addLabeledText("Margen:", leftMarginField, "milímetros a la izquierda");
        StackPanel filters = new StackPanel(false);
        filters.add(dates, 1);
        filters.add(options, 1);
        StackPanel layout = new StackPanel(true);
        layout.add(balance);
        layout.add(filters);
        layout.add(page);
        // The module's destination panel goes last, under the page options.
        layout.add(module.createDestinationPanel(true));
        getContentPane().add(layout);
    }
}
