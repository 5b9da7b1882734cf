/*
 * Filter dialog for the account sheet listing. It lays out a start row and an end row, each with a
 * zero-padded code field beside a wider account field, plus a level field. It binds DESDE, HASTA
 * and NIVEL into the parameter row that AccountSheetPage reads to restrict and order CUENTAS.
 */
package app.ui;

class AccountSheetFilterPanel extends ReportFrame
{
    final AccountSheetListing owner;

    CodeTextField fromDate;
    CodeTextField fromAccount;
    CodeTextField toDate;
    CodeTextField toAccount;
    CodeTextField level;

    AccountSheetFilterPanel (AccountSheetListing jobSheet)
    {
        super(jobSheet);

        owner = jobSheet;

        // The width of the code field comes from the session's movement level, and the end field
        // below uses the same width.
        fromDate = new ZeroPaddedField(owner.session.getMovementLevel());
        fromAccount = new CodeTextField(40);

        toDate = new ZeroPaddedField(owner.session.getMovementLevel());
        toAccount = new CodeTextField(40);

        level = new IntegerField(2);

        buildInputs();
        bindFields();
    }

    void buildInputs ()
    {
        FormPanel form = new FormPanel();

        form.addLabeledPair("Inicio:", fromDate, fromAccount);
        form.addLabeledPair("Fin:", toDate, toAccount);
        form.addLabeledRow("Nivel:", level);

        getContentPane().add(form);
    }

    void bindFields ()
    {
        Row parmData = getBindings();

        // Only the two code fields and the level are bound as parameters; AccountSheetPage
        // compares DESDE and HASTA with the account CODIGO. fromAccount and toAccount are only
        // tied to them below through addUniqueKey against CUENTAS.
        parmData.addColumn("DESDE", fromDate);
        parmData.addColumn("HASTA", toDate);
        parmData.addColumn("NIVEL", level);

        addUniqueKey(fromDate, fromAccount, "CUENTAS");
        addUniqueKey(toDate, toAccount, "CUENTAS");

    }
}
