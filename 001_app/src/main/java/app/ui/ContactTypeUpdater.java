/*
 * Shows the name of a contact's one-letter type beside the type code; it runs as an after action
 * on the type field.
 */
package app.ui;

import java.sql.SQLException;

class ContactTypeUpdater extends BackgroundTask {
    final ContactsDataPanel owner;

    ContactTypeUpdater(ContactsDataPanel owner, MessageHandler messageHandler) {
        super(messageHandler);
        this.owner = owner;
    }

    @Override
    public void perform() throws SQLException {
        // A null code clears the name. C, P, A, B, R, O and X map to fixed names, so P shows
        // Proveedores. Any other value throws an SQLException whose message includes the code.
        Object typeCode = owner.contactType.get();
        if (typeCode == null) {
            owner.typeField.set((Object) null);
        } else if (typeCode.equals("C")) {
            owner.typeField.set("Clientes");
        } else if (typeCode.equals("P")) {
            owner.typeField.set("Proveedores");
        } else if (typeCode.equals("A")) {
            owner.typeField.set("Acreedores");
        } else if (typeCode.equals("B")) {
            owner.typeField.set("Bancos");
        } else if (typeCode.equals("R")) {
            owner.typeField.set("Representantes");
        } else if (typeCode.equals("O")) {
            owner.typeField.set("Operarios");
        } else if (typeCode.equals("X")) {
            owner.typeField.set("Otros");
        } else {
            throw new SQLException("Tipo '" + typeCode + "' erróneo.");
        }
    }
}
