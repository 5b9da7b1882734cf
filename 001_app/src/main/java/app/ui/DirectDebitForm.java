/*
 * Edits the header of a direct debit stored in DOMPAGOS. The user types a code to load it, and the
 * date, bank and total are shown read-only. The form fills the top of its DirectDebitList window,
 * and that window's promissory note table fills the centre. Deletion goes through a stored
 * procedure rather than a plain row delete.
 */
package app.ui;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.Holder;

class DirectDebitForm extends DataForm {
    // Record fields
    private CodeTextField code = new IntegerField(6);
    private CodeTextField date = new DateField();
    private CodeTextField bankCode;
    private CodeTextField bankDescription;
    private CodeTextField total;

    final DirectDebitList parent;

    DirectDebitForm(DirectDebitList window) {
        super(window, "DOMPAGOS", "Domiciliaciones de Pagos");
        parent = window;

        // Create bank code fields
        bankCode = new IntegerField(parent.model.getSummaryLevel());
        bankDescription = new CodeTextField(40);

        // Create total amount field
        total = new DecimalField(9, 2);

        // Both insert switches are off for this form.
        setInsertAction(false);
        setInsertIfMissing(false);
        setPrintEnabled(true);

        setupColumns();
    }

    /**
     * Binds the direct debit header columns to their fields.
     */
    private void setupColumns() {
        Row record = getRecord();
        record.addColumn("CODIGO", code);
        record.addColumn("FECHA", date);
        record.addColumn("BANCO", bankCode);
        record.addColumn("TOTAL", total);

        // CODIGO is the only key column, and it also serves as the lookup column.
        setKeyColumns("CODIGO");
        addTableLookup("CODIGO");

        // Pairs the bank code with its description from the BANCOS contacts.
        ContactFormWindow.addContacts(this, bankCode, bankDescription, "BANCOS");

        // Only the code stays editable; date, bank and total are display-only.
        bindField("FECHA");
        bindField("BANCO");
        bindField("TOTAL");

        // The window's key listeners are attached to the code field alone.
        parent.bindKeyListeners(new JComponent[] { code });
    }

    /**
     * Shows the field of a column bound to the record read-only.
     */
    private void bindField(String name) {
        // A holder that is not a JComponent is left unchanged, with no error.
        Holder holder = getRecord().holderOf(name);
        if (holder instanceof JComponent) {
            setComponentEnabled((JComponent)holder, false);
        }
    }

    /**
     * Builds the window layout.
     */
    final void layoutContent() {
        FormPanel panel = new FormPanel();
        panel.setBorder(new LabeledBorder());

        panel.addRow("Número:", code);
        panel.addSpacer();
        panel.addRow("Fecha:", date);
        panel.addSpacer();
        panel.addLabeledPair("Banco:", bankCode, bankDescription);
        panel.addSpacer();
        panel.addRow("Total:", total);

        parent.getContentPane().add(panel, BorderLayout.NORTH);
        // Needs parent.promissoryNoteForm to exist when the layout is built, because its table
        // fills the centre.
        parent.getContentPane().add(parent.promissoryNoteForm.getTable(), BorderLayout.CENTER);
    }

    @Override
    public void deleteRecord() throws SQLException {
        // Runs DOMPAGOS_DELETE with the code as its single argument instead of deleting the row
        // directly.
        PreparedStatement statement = getConnection()
                .prepareStatement("CALL DOMPAGOS_DELETE (?)");
        statement.setObject(1, code.get());
        statement.executeUpdate();
        statement.close();
    }

    @Override
    public void printRecord() {
        // With no code loaded there is no record, so nothing is printed.
        if (code.get() != null) {
            getApplication().runProcess("DomPagosDisco", getRecord());
        }
    }
}
