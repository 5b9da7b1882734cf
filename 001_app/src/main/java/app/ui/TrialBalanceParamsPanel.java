/*
 * Builds the parameter dialog of the trial balance report. It binds each input to the named key
 * that SumsAndBalancesPage, TrialBalanceExport and the text page read, adds account lookups,
 * defaults and date checks, and arranges the account, date and page options into panels. The
 * constructor creates the account and date controls before syncBorder because binding refers to
 * them, and it binds before applyLinks lays them out.
 */
package app.ui;

import lib.util.Holder;
import lib.util.XDate;

class TrialBalanceParamsPanel extends ReportFrame {

    private CodeTextField titleField = new CodeTextField(40);
    private DateField printDate = new DateField();
    private IntegerField startPageField = new IntegerField(5);
    private IntegerField leftMarginField = new IntegerField(3);
    private CodeTextField fromAccount;
    private CodeTextField fromAccountEnd;
    private CodeTextField toAccount;
    private CodeTextField toAccountEnd;
    private IntegerField levelField;
    private DateField startDate;
    private DateField endDate;
    private BoundCheckBox fiscalYearCheck;
    final CheckBalanceReport report;

    TrialBalanceParamsPanel(CheckBalanceReport report) {
        super(report);
        this.report = report;

        // Account codes use a zero-padded field sized to the module's movement level, and each is
        // paired with a 40-wide description field in the CUENTAS lookup.
        fromAccount = new ZeroPaddedField(this.report.module.getMovementLevel());
        fromAccountEnd = new CodeTextField(40);
        toAccount = new ZeroPaddedField(this.report.module.getMovementLevel());
        toAccountEnd = new CodeTextField(40);
        levelField = new IntegerField(2);
        startDate = new DateField();
        endDate = new DateField();
        fiscalYearCheck = new BoundCheckBox("Comparar periodo con ejercicio.");

        syncBorder();
        applyLinks();
    }

    private void syncBorder() {
        Row params = getBindings();
        params.addColumn("DESDE", fromAccount);
        params.addColumn("HASTA", toAccount);
        params.addColumn("NIVEL", levelField);
        params.addColumn("FECHAINI", startDate);
        params.addColumn("FECHAFIN", endDate);
        // EJERCICIO decides whether the fiscal-year columns appear, in both the printed and the
        // exported output.
        params.addColumn("EJERCICIO", fiscalYearCheck);
        params.addColumn("TITULO", titleField);
        params.addColumn("FECHAINF", printDate);
        params.addColumn("PAGINI", startPageField);
        params.addColumn("MARGENIZQ", leftMarginField);
        // Both ends of the account range use the CUENTAS lookup, and each shows its description
        // beside the code.
        addUniqueKey(fromAccount, fromAccountEnd, "CUENTAS");
        addUniqueKey(toAccount, toAccountEnd, "CUENTAS");
        // Only the end date gets a default. The start date may stay empty, and the printed heading
        // then leaves out the Desde part.
        addDefault(endDate, report.module.getDefaultDateHolder());
        report.module.bindDateCheck(this, startDate);
        report.module.bindDateCheck(this, endDate);
        // The fiscal-year comparison starts checked, so the extra columns appear unless it is
        // cleared.
        addDefault(fiscalYearCheck, Boolean.TRUE);
        // Defaults to the same movement level the ZeroPaddedField controls are sized for.
        addDefault(levelField, report.module.getMovementLevel());
        // The casts select the Holder/Object overload of addDefault.
        addDefault((Holder) titleField, (Object) report.getTitle());
        addDefault(printDate, new XDate());
        addDefault(startPageField, 1);
        addDefault(leftMarginField, report.module.getSelectedPeriod());

    }

    private void applyLinks() {
        FormPanel accounts = new FormPanel();
        accounts.setBorder(new LabeledBorder());
        accounts.addLabeledPair("Cuenta Inicio:", fromAccount, fromAccountEnd);
        accounts.addLabeledPair("Fin:", toAccount, toAccountEnd);
        accounts.addLabeledRow("Nivel:", levelField);
        accounts.addLabeledText("Fecha Inicio:", startDate, "  Fin:");
        accounts.addComponent(endDate);
        accounts.addLabeledRow("", fiscalYearCheck);
        FormPanel page = new FormPanel();
        page.setBorder(new LabeledBorder("Opciones Página"));
        page.addLabeledRow("Título:", titleField);
        page.addLabeledText("Fecha:", printDate, "  Página Inicio:");
        page.addComponent(startPageField);
        page.addLabeledText("Margen:", leftMarginField, "milímetros a la izquierda");
        StackPanel layout = new StackPanel(true);
        layout.add(accounts);
        layout.add(page);
        layout.add(report.createDestinationPanel(true), 1);
        getContentPane().add(layout);
    }
}
