/*
 * Window and static helpers for contacts stored in one CONTACTOS table, where a one-letter TIPO
 * tells customers, suppliers, creditors, banks, representatives, operators and generic contacts
 * apart. typeCodeOf maps a table name to that letter, and addContactsSection uses it to wire code
 * lookups on another form: a check against the named table when the context is a DataForm, a
 * fiscal-name lookup in CONTACTOS, and optionally a warning against a per-type view. documentTypes
 * and bindValidators set up the document-type combo and its two checks.
 */
package app.ui;

import lib.util.Holder;
import lib.util.UnwrappingHolder;

public class ContactFormWindow extends FormWindow {

    protected Row params;
    DerivedInternalFrame listPanel;
    
    protected AccountingParams entity;
    
    /**
     * Set by the constructors; the two-argument constructor passes true.
     */
    boolean withTypeLists;
    
    public ContactFormWindow(Application application, AccountingParams entity) {
        this(application, entity, true);
    }

    public ContactFormWindow(
        final Application application,
        AccountingParams entity,
        boolean withTypeLists
    ) {
        super(application);
        this.entity = entity;
        setResizable(true);
        this.withTypeLists = withTypeLists;
    }

    public static LookupDialog createContactSearch(Application app, AccountingParams entity) {
        return new ContactSearchWindow(app, entity);
    }

    /**
     * Value 1 ("DNI o CIF") is the case TaxIdLengthValidator and CountryCodeValidator test for, so
     * the numbering must stay in step with them.
     */
    public static KeyboardComboBox documentTypes() {
        KeyboardComboBox combo = new KeyboardComboBox();
        combo.addValueItem("DNI o CIF", Integer.valueOf(1));
        combo.addValueItem("Operador Intracom.", Integer.valueOf(2));
        combo.addValueItem("Pasaporte", Integer.valueOf(3));
        combo.addValueItem("Id. País Residencia", Integer.valueOf(4));
        combo.addValueItem("Residencia Fiscal", Integer.valueOf(5));
        combo.addValueItem("Otro Documento", Integer.valueOf(6));
        return combo;
    }
    
    /**
     * The ID is limited to 9 characters only for type 1, while every other type requires a country
     * code.
     */
    public static void bindValidators(DataForm form, ValidatedTextField DNICIF, CodeTextField country, KeyboardComboBox documentType) {
        form.showResultFor(DNICIF, new TaxIdLengthValidator(form, DNICIF, documentType));
        form.showResultFor(country, new CountryCodeValidator(form, documentType, country));
    }
    
    private static void addContactsSection(MessageHandler context, Holder code, Holder name, String tableName, String title, boolean byType) {
        UnwrappingHolder tipo = typeCodeOf(tableName);
        // Only a DataForm gets the extra check that the code exists in the named table itself.
        if (context instanceof DataForm) {
            Row rec = new Row();
            rec.addColumn("CODIGO", code);
            rec.addColumn("TIPO", tipo);
            context.showError("CODIGO", rec, tableName);
        }
        
        Row rec = new Row();
        rec.addColumn("TIPO", tipo);
        rec.addColumn("CODIGO", code);
        rec.addColumn("NOMBREF", name);
        // Fills the name from CONTACTOS NOMBREF, keyed by type letter and code, with title as the
        // option caption.
        context.showErrorWithOption("TIPO,CODIGO", rec, "CONTACTOS", title);
        
        if (byType) {
            String view = "ContactosPorTipo";
            // Representatives and operators are checked against their own table; every other type
            // uses the ContactosPorTipo view.
            if (tableName.equals("REPRESENTANTES") || tableName.equals("OPERARIOS"))
                view = tableName;
            context.showWarning("CODIGO", rec, view);
        }
    }
    
    public static void addContacts(MessageHandler context, Holder code, Holder name, String tableName) {
        addContactsWithTitle(context, code, name, tableName, (String) null);
    }

    public static void addContactsWithTitle(MessageHandler context, Holder code, Holder name, String tableName, String title) {
        addContactsSection(context, code, name, tableName, title, false);
    }

    public static void addContactsByType(MessageHandler context, Holder code, Holder name, String tableName, String title) {
        addContactsSection(context, code, name, tableName, title, true);
    }

    /**
     * Unknown table names throw AssertionError whether or not assertions are enabled; for example
     * "BANCOS" gives "B". The letters must match the switches in ContactSearchWindow.
     */
    static UnwrappingHolder typeCodeOf(String tableName) {
        final String value;
        if ("CLIENTES".equals(tableName)) {
            value = "C";
        } else if ("PROVEEDORES".equals(tableName)) {
            value = "P";
        } else if ("ACREEDORES".equals(tableName)) {
            value = "A";
        } else if ("BANCOS".equals(tableName)) {
            value = "B";
        } else if ("REPRESENTANTES".equals(tableName)) {
            value = "R";
        } else if ("OPERARIOS".equals(tableName)) {
            value = "O";
        } else if ("CONTACTOS".equals(tableName)) {
            value = "X";
        } else {
            throw new AssertionError();
        }
        
        return new UnwrappingHolder(value);
    }
}
