/*
 * Defines the shared CONTACTOS record form for one contact type. configureQuery binds every field
 * to its column, keys rows by TIPO and CODIGO, and adds required, default and account checks,
 * while the build methods lay the fields out. Subclasses supply the code field, optionally an
 * account field, and buildExtraFields. After each database operation the DNICIF_REPETIDO result is
 * kept; once an insert or update finishes it is shown as a duplicate tax id warning and cleared.
 */
package app.ui;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.Holder;
import lib.util.TodayHolder;
import lib.util.UnwrappingHolder;

public abstract class ContactBaseForm
        extends DataForm {

    /**
     * Never assigned in this class; a subclass must set it, as PartyAccountForm does in its
     * constructor, before the query or panels are built.
     */
    protected CodeTextField code;
    protected Holder contactType;
    /**
     * Optional: while it stays null, the CUENTA column, the CUENTASMOV warning, the Cuenta label
     * and the reparse after a clear are all skipped.
     */
    protected CodeTextField account; // Cuenta
    protected CodeTextField fiscalName = new CodeTextField(40);
    protected CodeTextField tradeName = new CodeTextField(40);
    protected CodeTextField address = new CodeTextField(40);
    protected CodeTextField address2 = new CodeTextField(40);
    protected CodeTextField postalCode = new CodeTextField(8, true);
    protected CodeTextField town = new CodeTextField(40);
    protected CodeTextField province = new CodeTextField(40);
    protected CodeTextField country = new CodeTextField(40);
    protected CodeTextField phone1 = new CodeTextField(15);
    protected CodeTextField phone2 = new CodeTextField(15);
    protected CodeTextField fax = new CodeTextField(15);
    protected CodeTextField email = new CodeTextField(40);
    protected CodeTextField web = new CodeTextField(40);
    protected CodeTextField contactPerson = new CodeTextField(40);
    protected CodeTextField startDate = new DateField();
    protected CodeTextField endDate = new DateField();
    protected ValidatedTextField taxId = new ValidatedTextField(15, false);
    protected CodeTextField countryCode = new CodeTextField(2, true);
    protected KeyboardComboBox taxIdType = ContactFormWindow.documentTypes();
    protected MultiLineTextPanel notes = new MultiLineTextPanel();
    protected TabbedPanel tabs = new TabbedPanel();
    /**
     * Holds the DNICIF_REPETIDO value of the last operation's result; null means there is no
     * duplicate to report.
     */
    private String duplicateTaxId;
    final ContactFormWindow owner;

    /**
     * The key record pairs the type code with a IntegerField built from the entity's summary level.
     */
    protected ContactBaseForm(ContactFormWindow owner, String type, String title) {
        super(owner, "CONTACTOS", title);
        this.owner = owner;
        setProcName("FRM_PERSONAL");
        contactType = ContactFormWindow.typeCodeOf(type);
        Row params = new Row();
        params.addColumn("TIPO", contactType);
        params.addColumn("CODIGO", new IntegerField(owner.entity.getSummaryLevel()));
        setCascade("CONTACTOS", params);
        setComponentEnabled(tabs, true);
    }

    /**
     * Registers the field objects themselves as columns, so code and any account field must
     * already be assigned when this runs.
     */
    protected void configureQuery() {
        Row tableDef = getRecord();
        tableDef.addColumn("TIPO", contactType);
        tableDef.addColumn("CODIGO", code);
        tableDef.addColumn("NOMBREF", fiscalName);
        tableDef.addColumn("NOMBREC", tradeName);
        tableDef.addColumn("DOMICILIO", address);
        tableDef.addColumn("DOMICILIO2", address2);
        tableDef.addColumn("CPOSTAL", postalCode);
        tableDef.addColumn("POBLACION", town);
        tableDef.addColumn("PROVINCIA", province);
        tableDef.addColumn("PAIS", country);
        tableDef.addColumn("CODPAIS", countryCode);
        tableDef.addColumn("TIPONIF", taxIdType);
        tableDef.addColumn("DNICIF", taxId);
        if (account != null) tableDef.addColumn("CUENTA", account);
        tableDef.addColumn("TELEFONO1", phone1);
        tableDef.addColumn("TELEFONO2", phone2);
        tableDef.addColumn("FAX", fax);
        tableDef.addColumn("EMAIL", email);
        tableDef.addColumn("WEB", web);
        tableDef.addColumn("CONTACTO", contactPerson);
        tableDef.addColumn("FALTA", startDate);
        tableDef.addColumn("FBAJA", endDate);
        tableDef.addColumn("OBSERV", notes);
        setKeyColumns("TIPO,CODIGO");
        addRequiredCheck(fiscalName, "Nombre Fiscal");
        // New records start with today's date in FALTA through a TodayHolder default.
        addDefaultValue(startDate, new TodayHolder());
        // The link to CUENTASMOV at the entity's movement level needs an account field and an
        // enabled AccountingParams.
        if (account != null && AccountingParams.isEnabled()) {
            Row relatedTable = new Row();
            relatedTable.addColumn("NIVEL", new UnwrappingHolder(Integer.valueOf(owner.entity.getMovementLevel()))
            );
            relatedTable.addColumn("CODIGO", account);
            showWarning("CODIGO", relatedTable, "CUENTASMOV");
        }
        // Replaces the window's params on each call, so only the latest form's code field feeds
        // them.
        owner.params = new Row();
        owner.params.addColumn("CODIGO", code);
        // Ties the tax id checks to the country code and document type fields.
        ContactFormWindow.bindValidators(this, taxId, countryCode, taxIdType);
    }

    /**
     * Enter moves from code to fiscalName, then from tradeName (with type lists) or from
     * fiscalName (without) on to taxId, so the tax id follows the last name field shown.
     */
    protected JComponent buildContactPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledRow("Código:", code);
        UiHelper.addEnterFocusHandler(code, new JComponent[]{fiscalName});
        if (account != null && AccountingParams.isEnabled()) {
            panel.addText("  Cuenta:");
            panel.addComponent(account);
        }
        if (owner.withTypeLists) {
            panel.addLabeledRow("Nombre Fiscal:", fiscalName);
            panel.addLabeledRow("''  Comercial:", tradeName);
            UiHelper.addEnterFocusHandler(tradeName, new JComponent[]{taxId});
        } else {
            panel.addLabeledRow("Nombre:", fiscalName);
            UiHelper.addEnterFocusHandler(fiscalName, new JComponent[]{taxId});
        }
        return panel;
    }

    protected JComponent buildAddressPanel() {
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addLabeledPair("NIF:",
                new AlignedPanel(taxIdType, taxId, false),
                new AlignedPanel(taxId, taxIdType, false)
        );
        panel.addLabeledRow("Domicilio:", address);
        panel.addLabeledRow("'' :", address2);
        panel.addLabeledRow("C. Postal:", postalCode);
        panel.addLabeledRow("Población:", town);
        panel.addLabeledRow("Provincia:", province);
        panel.addLabeledPair("País:", countryCode, country);
        panel.addLabeledPair("Teléfonos:", phone1, phone2);
        panel.addLabeledRow("Fax:", fax);
        panel.addLabeledRow("e-mail:", email);
        panel.addLabeledRow("web:", web);
        panel.addLabeledRow("Contacto:", contactPerson);
        // FALTA and FBAJA share one row, with endDate appended after the Baja text.
        panel.addLabeledText("Fecha Alta:", startDate, "  Baja:");
        panel.addComponent(endDate);
        return panel;
    }

    protected abstract void buildExtraFields();

    /**
     * Runs once per window: the assert requires owner.listPanel to still be null, and this call
     * fills it with the documents frame whose panel it returns.
     */
    protected JComponent buildDetailTab() {
        assert owner.listPanel == null;
        owner.listPanel = new DerivedInternalFrame(owner, this);
        // The documents tab is a second form of the window; it must not take over its view.
        setRedirectForm(null);
        return owner.listPanel.buildDocumentsPanel();
    }

    @Override
    public void afterInsert(boolean inserted) throws SQLException {
        // The duplicate warning comes only after the base insert or update has finished, once the
        // save task has ended.
        super.afterInsert(inserted);
        warnDuplicateTaxId();
    }

    /**
     * Maps the contact type letter to a plural noun for the message; type "C" with duplicate value
     * X reads "Existen los siguientes clientes con el mismo NIF: X". Any other letter throws
     * SQLException before the dialog, leaving duplicateTaxId set.
     */
    private void warnDuplicateTaxId() throws SQLException {
        if (duplicateTaxId == null) {
            return;
        }
        String type = (String) contactType.get();
        final String what;
        if (type.equals("A")) {
            what = "acreedores";
        } else if (type.equals("C")) {
            what = "clientes";
        } else if (type.equals("P")) {
            what = "proveedores";
        } else if (type.equals("R")) {
            what = "representantes";
        } else if (type.equals("B")) {
            what = "bancos";
        } else if (type.equals("O")) {
            what = "operarios";
        } else if (type.equals("X")) {
            what = "contactos";
        } else {
            throw new SQLException("Validación");
        }
        activate();
        Dialogs.showMessage(this.owner,
                "Atención",
                "Existen los siguientes " + what + " con el mismo NIF: " + duplicateTaxId,
                "Aceptar",
                Dialogs.WARNING
        );
        // Cleared so a later save without duplicates shows no warning.
        duplicateTaxId = null;
    }

    @Override
    public void clearTable() throws SQLException {
        super.clearTable();
        // Only an AccountSuffixField reparses its text after a clear, and only when an account field
        // exists.
        if (account != null && code instanceof AccountSuffixField) {
            ((AccountSuffixField) code).parseText();
        }
    }

    @Override
    protected void afterOperation(ResultSet results, String owner) throws SQLException {
        super.afterOperation(results, owner);
        // The result set must carry a DNICIF_REPETIDO column, or getString throws; its value,
        // possibly null, replaces any earlier one.
        duplicateTaxId = results.getString("DNICIF_REPETIDO");
    }
}
