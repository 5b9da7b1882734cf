package app.ui;

import lib.util.Holder;
import lib.util.XDate;

/**
 * The column names registered here are the ones TrialBalanceExport and SumsAndBalancesPage read
 * back: DESDE, HASTA, NIVEL, FECHAINI, FECHAFIN and EJERCICIO.
 */
class TrialBalanceParamsPanel extends FormDialog {

    private TextField titleField = new TextField(40);
    private DateField printDate = new DateField();
    private NumberField startPageField = new NumberField(5);
    private NumberField leftMarginField = new NumberField(3);
    private TextField fromAccount;
    private TextField fromAccountEnd;
    private TextField toAccount;
    private TextField toAccountEnd;
    private NumberField levelField;
    private DateField startDate;
    private DateField endDate;
    private CheckBox fiscalYearCheck;
    final CheckBalanceReport report;

    TrialBalanceParamsPanel(CheckBalanceReport report) {
        super(report);
        this.report = report;

        // Built in the constructor because they need report.module, which is reachable only after
        // this.report is set.
        fromAccount = new AccountField(this.report.module.getMovementLevel());
        fromAccountEnd = new TextField(40);
        toAccount = new AccountField(this.report.module.getMovementLevel());
        toAccountEnd = new TextField(40);
        levelField = new NumberField(2);
        startDate = new DateField();
        endDate = new DateField();
        fiscalYearCheck = new CheckBox("Comparar periodo con ejercicio.");

        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        Record params = getParams();
        params.addColumn("DESDE", fromAccount);
        params.addColumn("HASTA", toAccount);
        params.addColumn("NIVEL", levelField);
        params.addColumn("FECHAINI", startDate);
        params.addColumn("FECHAFIN", endDate);
        params.addColumn("EJERCICIO", fiscalYearCheck);
        params.addColumn("TITULO", titleField);
        params.addColumn("FECHAINF", printDate);
        params.addColumn("PAGINI", startPageField);
        params.addColumn("MARGENIZQ", leftMarginField);
        // The paired description fields are display only and are not registered as parameter
        // columns.
        addRange(fromAccount, fromAccountEnd, "CUENTAS");
        addRange(toAccount, toAccountEnd, "CUENTAS");
        // Only the end date gets a default. FECHAINI may stay empty, in which case
        // SumsAndBalancesPage omits its "Desde" text.
        setDefault(endDate, report.module.getDefaultDateHolder());
        report.module.bindDateCheck(this, startDate);
        report.module.bindDateCheck(this, endDate);
        setInitialValue(fiscalYearCheck, Boolean.TRUE);
        // Defaults to the same movement level the AccountField controls are sized for.
        setDefault(levelField, report.module.getMovementLevel());
        // The casts select the Holder/Object overload of setDefault.
        setDefault((Holder) titleField, (Object) report.getTitle());
        setDefault(printDate, new XDate());
        setDefault(startPageField, 1);
        setDefault(leftMarginField, report.module.getSelectedPeriod());
    }

    private void applyLinks() {
        FormPanel accounts = new FormPanel();
        accounts.setBorder(new LineBorder());
        accounts.addLabeledPair("Cuenta Inicio:", fromAccount, fromAccountEnd);
        accounts.addLabeledPair("Fin:", toAccount, toAccountEnd);
        accounts.addLabeledRow("Nivel:", levelField);
        accounts.addLabeledText("Fecha Inicio:", startDate, "  Fin:");
        accounts.addComponent(endDate);
        accounts.addLabeledRow("", fiscalYearCheck);
        FormPanel page = new FormPanel();
        page.setBorder(new LineBorder("Opciones Página"));
        page.addLabeledRow("Título:", titleField);
        page.addLabeledText("Fecha:", printDate, "  Página Inicio:");
        page.addComponent(startPageField);
        page.addLabeledText("Margen:", leftMarginField, "milímetros a la izquierda");
        SplitPanel layout = new SplitPanel(true);
        layout.add(accounts);
        layout.add(page);
        layout.add(report.createDestinationPanel(true), 1);
        getContentPane().add(layout);
    }
}
