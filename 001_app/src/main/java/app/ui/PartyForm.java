package app.ui;

import javax.swing.JComponent;

// Formulario común para cuentas de acreedores,
// clientes y proveedores.
public class PartyForm extends ContactFormWindow {

    PartyAccountForm partyAccount;
    ClassificationPanel classification;

    public PartyForm(Application application, AccountingParams aMainTable) {
        super(application, aMainTable);
    }

    /**
     * classification must already be set. A PartyAccountForm constructor sets it by creating the
     * ClassificationPanel.
     */
    protected JComponent buildSidePanel() {
        return classification.buildTypePanel();
    }
}
