/*
 * Read-only browse of the APUNTES lines of the account loaded in the ledger query form, linked to
 * that form as its child. The grid lists date, entry, line, concept, document, debit, credit and
 * imputation, and converters derive the document, debit and credit cells from columns loaded with
 * each row. Below the grid, disabled fields show the counterpart, imputation and notes of the
 * selected line. The menu opens that line's entry in the ASIENTOS form.
 */
package app.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class LedgerEntryLinesPanel extends TableLookupForm {

	final LedgerFrame ledger;

	/**
	 * Shown disabled; the names are filled from CUENTAS and IMPUTACIONES through the key pairs.
	 */
	private CodeTextField counterpart, counterpartName;
	private CodeTextField imputation, imputationName;
	private MultiLineTextPanel notes;

	LedgerEntryLinesPanel(LedgerFrame account) {
		super(account, "APUNTES", null);
		this.ledger = account;
		// The counterpart field takes the movement level from the accounting parameters.
		counterpart     = new ZeroPaddedField(ledger.params.getMovementLevel());
		counterpartName = new CodeTextField(40);
		imputation      = new CodeTextField(4);
		imputationName  = new CodeTextField(30);
		notes = new MultiLineTextPanel(2, 2);
		Row row = getRecord();
		row.addColumn("CUENTA");
		row.addColumn("FECHA");
		row.addColumn("ASIENTO");
		row.addColumn("LINEA");
		row.addColumn("CONTRAP", counterpart);
		row.addColumn("IMPUTACION", imputation);
		row.addColumn("OBSERV", notes);
		// The four columns together identify one line.
		setKeyColumns("CUENTA,FECHA,ASIENTO,LINEA");
		// Reads the query form from the frame, so the frame must build that form before this
		// panel.
		linkParent(account.queryForm);
		addKeyPair(counterpart, counterpartName, "CUENTAS");
		addKeyPair(imputation, imputationName, "IMPUTACIONES");
		buildColumns();
		// Search, insert, save and delete are off; only printing stays on.
		setSearchEnabled(false);
		setInsertAction(false);
		setSaveAction(false);
		setDeleteAction(false);
		setPrintEnabled(true);
		setComponentEnabled(counterpart, false);
		setComponentEnabled(imputation,  false);
		setComponentEnabled(notes, false);
	}

    private void buildColumns() {
        BrowsePanel lines = createTable(9);
        lines.addBooleanField("FECHA", "Fecha", "CUENTA,FECHA,ASIENTO,LINEA");
        lines.addField("ASIENTO",     "Asiento",  6);
        lines.addField("LINEA",       "Lín.",     4);
        lines.addField("CONCEP",      "",         3);
        lines.addFilter("CONCEP", "CODIGO", "CONCONT");
        lines.addWideField("CONCONT.NOMBRE", "Concepto",  12);
        // DOCUM, OBSERV, ESDEBE and VALOR are loaded for the converters below, which read them
        // from each row.
        lines.addColumn("DOCUM");
        lines.addColumn("OBSERV");
        lines.addLookupField("Documento",  22, new DocumentColumnValue(this));
        lines.addColumn("ESDEBE");
        lines.addColumn("VALOR");
        lines.addRangeLookupField("Debe",  8, 2, new LedgerDebitColumnValue(this));
        lines.addRangeLookupField("Haber", 8, 2, new LedgerCreditColumnValue(this));
        lines.addChoiceField("IMPUTACION",   "Impu.",   4);
        lines.addTextField("REPASO", "R");
        // The clause leaves out concept codes 2 and 3; ReviewFilterListener builds its clauses on
        // the same text.
        lines.setOrderClause("CONCEP<>2 AND CONCEP<>3");
    }

    final JComponent buildEditPanel() {
		final FormPanel entryForm = new FormPanel();
		entryForm.setBorder(new LabeledBorder());
		entryForm.addRow("Contrapartida:", counterpart, counterpartName);
		entryForm.addSpacer();
		entryForm.addRow("Imputación:", imputation, imputationName);
		JPanel editPanel = new JPanel(new BorderLayout());
		editPanel.add(entryForm, BorderLayout.NORTH);
		editPanel.add(notes,     BorderLayout.CENTER);
		SplitPane editSplitter = new SplitPane(true, getTable(), editPanel);
		editSplitter.setResizeWeight(1);
		return editSplitter;
    }

	@Override
	public void showMenu() {
		Object entryCode = getRecord().getValueByName("ASIENTO");
		// With no line selected ASIENTO is null and nothing opens.
		if (entryCode != null) {
			Row entryFilter = new Row();
			entryFilter.addColumn("CODIGO");
			entryFilter.setValueByName("CODIGO", entryCode);
			getApplication().runForm("ASIENTOS", entryFilter);
		}
	}
}
