/*
 * Edits CONTACTOS rows, adding a type field with its name and letting only type X contacts be
 * changed or deleted. The constructor creates the type, code and account fields, sized from the
 * entity's summary and movement levels. ContactsWindow then calls configureQuery and
 * buildExtraFields, in that order.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ContactsDataPanel extends ContactBaseForm {
    CodeTextField typeField = new CodeTextField(15);

    final ContactsWindow contactsWindow;

    ContactsDataPanel(ContactsWindow owner) {
        super(owner, "CONTACTOS", "Contactos");
        contactsWindow = owner;

        contactType = new CodeTextField(1);
        typeField = new CodeTextField(15);
        code = new IntegerField(owner.entity.getSummaryLevel());
        account = new ZeroPaddedField(owner.entity.getMovementLevel());
    }

    /**
     * New rows default to type X; the type name field is read-only, and ContactTypeUpdater
     * refreshes it after the type changes.
     */
    @Override
    protected void configureQuery() {
        super.configureQuery();
        addTableLookup("TIPO,CODIGO,NOMBREF,NOMBREC,DNICIF");

        setComponentEnabled(typeField, false);
        setDefaultValue(contactType, (Object) "X");
        addAfterAction(contactType, new ContactTypeUpdater(this, this));
    }

    @Override
    protected void buildExtraFields() {
        UiHelper.addEnterFocusHandler(tradeName, new JComponent[] { taxId });

        tabs.addTab("Datos", buildAddressPanel());
        tabs.addTab("Observaciones", notes);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buildContactPanel(), "North");
        mainPanel.add(tabs, "Center");

        contactsWindow.getContentPane().add(mainPanel);
    }

    /**
     * Lays out the type code and name, the contact code, and the fiscal and trade names; Enter on
     * the code moves focus to the fiscal name, and Enter on the trade name moves it to the tax id.
     */
    @Override
    protected JComponent buildContactPanel() {
        GridFormPanel typePanel = new GridFormPanel();
        typePanel.setBorder(new LabeledBorder());

        GridFormPanel mainPanel = typePanel;
        mainPanel.addLabeledPair("Tipo:",
                (JComponent) contactType, typeField);
        mainPanel.addText(" Código:");
        mainPanel.addComponent(code);
        mainPanel.addLabeledRow("Nombre Fiscal:", fiscalName);
        mainPanel.addLabeledRow("''  Comercial:", tradeName);

        UiHelper.addEnterFocusHandler(code, new JComponent[] { fiscalName });
        UiHelper.addEnterFocusHandler(tradeName, new JComponent[] { taxId });
        return typePanel;
    }

    /**
     * For a contact not of type X, the edit passes only when no column changed or the single
     * changed column is OCULTO. Changing OCULTO alone is accepted; changing NOMBREF, or OCULTO
     * together with NOMBREF, is rejected.
     */
    @Override
    public boolean validateForm() throws SQLException {
        if (!contactType.get().equals("X")) {
            // Only the hidden flag may be changed on contacts of other types
            ArrayList diffColumns = getRecord().diffColumns(getOriginalRecord());
            int diffCount = diffColumns.size();
            if (diffCount > 1 || (diffCount == 1 && !diffColumns.get(0).equals("OCULTO"))) {
                throw new SQLException("En este formulario sólo se permite modificar contactos de tipo 'X:Otros'");
            }
        }
        return super.validateForm();
    }

    /**
     * Deletion is refused for every type other than X, with the same message.
     */
    @Override
    public void deleteRow() throws SQLException {
        if (!contactType.get().equals("X")) {
            throw new SQLException("En este formulario sólo se permite modificar contactos de tipo 'X:Otros'");
        }
        super.deleteRow();
    }
}
