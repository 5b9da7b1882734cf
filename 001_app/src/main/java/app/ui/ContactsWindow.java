/*
 * Contacts window: builds a ContactsDataPanel and runs its query setup and its layout. Also
 * provides a contacts lookup listing type, code, both names, account and tax id, limited by an
 * FBAJA condition.
 */
package app.ui;

public class ContactsWindow extends ContactFormWindow {
    public ContactsWindow(Application mainFrame, AccountingParams paramDataConfig) {
        super(mainFrame, paramDataConfig);

        ContactsDataPanel panel = new ContactsDataPanel(this);
        // Query setup runs before the layout is built.
        panel.configureQuery();
        panel.buildExtraFields();
    }

    public static LookupDialog createContactsList(Application mainFrame, AccountingParams paramDataConfig) {
        LookupDialog lookupDialog = new LookupDialog(
                mainFrame, "Contactos", "CONTACTOS", "TIPO,CODIGO"
        );

        lookupDialog.addKeyColumn("TIPO", "T", 1, "TIPO,CODIGO");
        lookupDialog.addColumn("CODIGO", "Código", paramDataConfig.getSummaryLevel(), "TIPO,CODIGO");
        lookupDialog.addLookupColumn("NOMBREF", "Nombre Fiscal", 25, "NOMBREF,TIPO,CODIGO");
        lookupDialog.addLookupColumn("NOMBREC", "Nombre Comercial", 25, "NOMBREC,TIPO,CODIGO");
        lookupDialog.addKeyColumn("CUENTA", "Cuenta", paramDataConfig.getMovementLevel(), "CUENTA,TIPO,CODIGO");
        lookupDialog.addLookupColumn("DNICIF", "NIF", 9, "DNICIF,TIPO,CODIGO");

        lookupDialog.setWhereClause("FBAJA=NULL");
        return lookupDialog;
    }
}
