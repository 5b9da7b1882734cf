/*
 * Extends the contact form with the accounting side of creditors, clients and suppliers. The
 * constructor picks the account group from the contact type, builds the account and code fields
 * and creates the ClassificationPanel; setupFields then adds the currency, payment, day and rate
 * rules and finally builds the classification grid.
 */
package app.ui;

import java.sql.SQLException;

public abstract class PartyAccountForm
        extends ContactBaseForm {

    protected BoundCheckBox ivaLabel = new BoundCheckBox(" I V A");
    protected CodeTextField currencyCode = new IntegerField(2);
    protected CodeTextField currencyName = new CodeTextField(30);
    protected CodeTextField paymentCode = new IntegerField(2);
    protected CodeTextField paymentName = new CodeTextField(30);
    protected IntegerField day1 = new IntegerField(2);
    protected IntegerField day2 = new IntegerField(2);
    protected DecimalField rate = new DecimalField(9, 2);

    final PartyForm parent;

    /**
     * Only types A, C and P are accepted; any other first letter fails with AssertionError.
     */
    protected PartyAccountForm(PartyForm owner,
            String type,
            String classType,
            String title) {
        super(owner, type, title);
        parent = owner;
        // Registered before the ClassificationPanel is made, so its buildTypeGrid can later link
        // to this form.
        owner.partyAccount = this;
        String accountGroup;
        switch (contactType.get().toString().charAt(0)) {
            case 'A':
                accountGroup = owner.entity.getCreditorAccountGroup();
                break;
            case 'C':
                accountGroup = owner.entity.getClientAccountGroup();
                break;
            case 'P':
                accountGroup = owner.entity.getSupplierAccountGroup();
                break;
            default:
                throw new AssertionError();
        }
        // account must exist before code, because the AccountSuffixField is built on it.
        account = new TextFieldEnhancer(owner.entity);
        code = new AccountSuffixField(account, accountGroup);
        // The panel stores itself in owner.classification; the reference returned here is not
        // kept.
        new ClassificationPanel(owner, classType);
    }

    /**
     * Relies on the constructor having run, since its last steps use parent.classification.
     */
    protected void setupFields() {
        addRequiredCheck(account, "Cuenta");
        setDefaultValue(ivaLabel, Boolean.TRUE);
        addRequiredCheck(currencyCode, "Moneda");
        addRequiredCheck(paymentCode, "Forma de Pago");
        addCheckedKeyPair(currencyCode, currencyName, "MONEDAS", "Moneda");
        initPaymentFormList();
        // Each day is range-checked on its own, then the pair is reordered.
        showResultFor(day1, new DayOneValidator(this, this));
        showResultFor(day2, new DayTwoValidator(this, this));
        showResult(new PaymentDaysOrderRule(this, this));
        // The rate is shown but not editable, and starts at zero.
        setComponentEnabled(rate, false);
        setDefaultValue(rate, AppConstants.CERO);
        setDefaultValue(currencyCode, Integer.valueOf(1));
        setDefaultValue(paymentCode, Integer.valueOf(1));
        parent.classification.buildTypeGrid();
        setRedirectForm((DataForm) null);
    }

    protected void initPaymentFormList() {
        addCheckedKeyPair(paymentCode, paymentName, "FORMASPAGO", "Forma de Pago");
    }

    /**
     * A new code typed over a shown one keeps what was shown, but not its pending payments, which
     * the documents make (PAGOSPDT_ACTUALIZAR): the save stores their default, zero.
     */
    @Override
    public void onLoad(boolean newRecord) throws SQLException {
        // Only new records lose the rate; a loaded one keeps it.
        if (newRecord)
            rate.set(null);
    }

    @Override
    public void setNewRecord(boolean insertion) {
        super.setNewRecord(insertion);
        // The currency can be changed only while inserting; on an existing record it is locked.
        setComponentEnabled(currencyCode, insertion);
    }
}
