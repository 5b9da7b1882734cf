/*
 * Opens the accounting concepts form in its own window, and builds a lookup dialog over the
 * CONCONT table.
 */
package app.ui;

public class AccountConceptsFrame extends FormWindow {

    public AccountConceptsFrame(Application parent) {
        super(parent);
        new AccountingConceptsForm(this);
    }

    public static LookupDialog buildAccountConceptsTable(Application parent) {
        return new LookupDialog(parent, "Conceptos Contables", "CONCONT", 5, 20);
    }
}
