package app.ui;

class AccountSheetFilterPanel extends FormDialog
{
    final AccountSheetListing owner;

    TextField fromDate;
    TextField fromAccount;
    TextField toDate;
    TextField toAccount;
    TextField level;

    AccountSheetFilterPanel (AccountSheetListing jobSheet)
    {
        super(jobSheet);

        owner = jobSheet;

        // The DESDE and HASTA values come from these account fields, and the page compares them
        // with CODIGO.
        fromDate = new AccountField(owner.session.getMovementLevel());
        fromAccount = new TextField(40);

        toDate = new AccountField(owner.session.getMovementLevel());
        toAccount = new TextField(40);

        // NIVEL is a two-digit number. Leaving it empty removes the level filter from the page
        // query.
        level = new NumberField(2);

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
        Record parmData = getBindings();

        parmData.addColumn("DESDE", fromDate);
        parmData.addColumn("HASTA", toDate);
        parmData.addColumn("NIVEL", level);

        addRange(fromDate, fromAccount, "CUENTAS");
        addRange(toDate, toAccount, "CUENTAS");
    }
}
