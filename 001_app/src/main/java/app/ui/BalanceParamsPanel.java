package app.ui;

import lib.util.XDate;

/**
 * Parameter dialog for BalanceReport. Each control is registered under a column name that the
 * report classes read back, so renaming a key such as "DESGLOSE", "CONSOLIDAR" or "ANTERIORES"
 * breaks them.
 */
class BalanceParamsPanel extends FormDialog {

    private TextField balanceField = new NumberField(4);
    private TextField balanceList;
    private DateField startDate = new DateField();
    private DateField endDate = new DateField();
    /**
     * Left package-visible because LevelValidator reads levelField and TitleForwardingField writes
     * titleField.
     */
    TextField levelField = new NumberField(2, false);
    private CheckBox depreciationCheck = new CheckBox("Calcular Amortización");
    private CheckBox consolidateCheck = new CheckBox("Consolidar Empresas del Grupo");
    private CheckBox previousYearsCheck = new CheckBox("Ejercicios Anteriores");
    TextField titleField = new TextField(40);
    private DateField printDate = new DateField();
    private NumberField startPageField = new NumberField(5);
    private NumberField leftMarginField = new NumberField(3);
    final BalanceReport module;

    BalanceParamsPanel(BalanceReport owner) {
        super(owner);
        module = owner;
        // Built here rather than at the declaration because it needs the owner argument.
        balanceList = new TitleForwardingField(this, 40, owner);
        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        Record params = getParams();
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
        addLookup(balanceField, balanceList, "BALANCES", "Balance");
        setLabel(balanceField, "Balance");
        // BalanceReportPage compares FECHAINI with the same getDate(12) value, and a later start
        // date moves its column year up by one.
        setDefault(startDate, module.params.getDate(0));
        setDefault(endDate, module.params.getDate(12));
        setInitialValue(previousYearsCheck, Boolean.TRUE);
        module.params.bindDateCheck(this, startDate);
        module.params.bindDateCheck(this, endDate);
        // The range check is bound after both single-date checks on the same fields.
        module.params.bindDateRangeCheck(this, startDate, endDate);
        setLabel(titleField, "Título");
        setDefault(printDate, new XDate());
        setDefault(startPageField, 1);
        setDefault(leftMarginField, module.params.getSelectedPeriod());
        // The panel is passed both as owner and as the context. An empty level passes the check.
        addCheck(levelField, new LevelValidator(this, this));
    }

    private void applyLinks() {
        FormPanel balance = new FormPanel();
        balance.setBorder(new LineBorder());
        balance.addLabeledPair("Balance:", balanceField, balanceList);
        FormPanel dates = new FormPanel();
        dates.setBorder(new LineBorder());
        dates.addLabeledRow("Fecha Inicio:", startDate);
        dates.addLabeledRow("Fin:", endDate);
        FormPanel options = new FormPanel();
        options.setBorder(new LineBorder());
        options.addLabeledRow("Nivel de Desglose:", levelField);
        options.addVerticalSpace(2);
        options.addSpanned(depreciationCheck, 2);
        options.nextRow();
        options.addSpanned(consolidateCheck, 2);
        options.nextRow();
        options.addSpanned(previousYearsCheck, 2);
        FormPanel page = new FormPanel();
        page.setBorder(new LineBorder("Opciones Página"));
        page.addLabeledRow("Título:", titleField);
        page.addLabeledText("Fecha:", printDate, "  Página Inicio:");
        page.addComponent(startPageField);
        page.addLabeledText("Margen:", leftMarginField, "milímetros a la izquierda");
        SplitPanel filters = new SplitPanel(false);
        filters.add(dates, 1);
        filters.add(options, 1);
        SplitPanel layout = new SplitPanel(true);
        layout.add(balance);
        layout.add(filters);
        layout.add(page);
        layout.add(module.createDestinationPanel(true));
        getContentPane().add(layout);
    }
}
