/*
 * Edits a journal entry header in ASIENTOS: its code, date and journal, and the debit and credit
 * totals, which are shown but disabled. Its lines and documents appear in tabs that the frame
 * builds. After each action a red label shows any imbalance. Saving warns on an unbalanced
 * existing entry and first deletes an existing entry whose debit plus credit is zero. Clearing an
 * existing entry whose date has changed asks for confirmation.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.TextUtil;
import lib.util.XDate;

class JournalEntryForm extends DataForm {

	final EntryFrame app;

	IntegerField entryCode = new IntegerField(6);
	DateField entryDate = new DateField();
	private CodeTextField
		journal = new IntegerField(2), journalName = new CodeTextField(30);
	DecimalField debit = new DecimalField(12, 2), credit = new DecimalField(12, 2);
	/**
	 * Shown in red and left empty while debit equals credit.
	 */
	SafeLabel balanceLabel = new SafeLabel();

	JournalEntryForm(EntryFrame app) {
		super(app, "ASIENTOS", "Asientos");
		this.app = app;
		setEditable(true);
		setProcName("FRM_ASIENTOS");
		balanceLabel.setForeground(Color.red);
		Row row = getRecord();
		row.addColumn("CODIGO", entryCode);
		row.addColumn("FECHA", entryDate);
		row.addColumn("DIARIO", journal);
		row.addColumn("DEBE", debit);
		row.addColumn("HABER", credit);
		setKeyColumns("CODIGO");
		getOriginalRecord().setHolderOf("DEBE", debit);
		getOriginalRecord().setHolderOf("HABER", credit);
		addTableLookup("CODIGO");
		addTableLookup("FECHA");
		// The journal code is checked against TDIARIOS, and its name is shown beside it.
		addCheckedKeyPair(journal, journalName, "TDIARIOS", "Diario");
		addRequiredCheck(entryCode, "Asiento");
		// The date defaults to the shared date holder of the context, and the journal defaults to
		// 1.
		setDefaultValue(entryDate, app.context.getDefaultDateHolder());
		setDefaultValue(journal, 1);
		addRequiredCheck(journal, "Diario");
		app.context.bindDateCheck(this, entryDate);
		addAfterAction(new JournalBalanceTask(this, this, app));
		setComponentEnabled(debit, false);
		setComponentEnabled(credit, false);
		// Both totals start at zero, so updateBalance and save always have decimals to work on.
		addDefaultValue(debit, AppConstants.CERO);
		addDefaultValue(credit, AppConstants.CERO);
	}

	final void buildPanel() {
		final FormPanel form = new FormPanel();
		form.setBorder(new LabeledBorder());
		form.addRow("Asiento:", entryCode);
		form.addSpacer();
		form.addRow("Fecha:", entryDate);
		form.addSpacer();
		form.addRow("Diario:", journal, journalName);
		form.addRow(" ", new JLabel(Icons.saveIcon));
		form.addSpacer();
		form.addRow("Debe:",  debit);
		form.addRow("Haber:", credit);
		app.bindKeyListeners(new JComponent[]{journal});
		final TabbedPanel tabs = new TabbedPanel();
		tabs.addTab("Apuntes", app.linesPanel.buildContent());
		tabs.addTab("Documentos", app.gridController.buildDocumentsPanel());
		final Container content = app.getContentPane();
		content.add(form, BorderLayout.NORTH);
		content.add(tabs, BorderLayout.CENTER);
	}

	final void updateBalance() {
		String text = "";
		// Example: debit 150.00 and credit 120.00 set the text to "Descuadre:   " followed by
		// 30.00; equal totals leave the text empty.
		BigDecimal netBalance = debit.getDecimal().subtract(credit.getDecimal());
		if (netBalance.signum() != 0)
			text = "Descuadre:   " + TextUtil.toDisplayString(netBalance);
		balanceLabel.setText(text);
	}

	@Override
	public boolean canClear() {
		if (isNewRecord()) { //the next new entry defaults to this date
			addDefaultValue(entryDate, entryDate.get());
			return super.canClear();
		}
		else {
			// An existing entry is cleared without a question while FECHA still equals the loaded
			// value; otherwise the user must confirm the date change, and "No" makes canClear
			// return false.
			return (((XDate)getRecord().getValueByName("FECHA")).equals(
					(XDate)getOriginalRecord().getValueByName("FECHA")))
				|| Dialogs.confirm(app, getTitle(),
						"¿ Desea cambiar la fecha del asiento ?",
						"Sí", "No", Dialogs.QUESTION);
		}
	}

	/**
	 * An imbalance of an existing entry only produces a warning, shown before the save task runs;
	 * the save goes on. A new entry has no lines yet.
	 */
	@Override
	public boolean canSave() {
		if (!isNewRecord()) {
			BigDecimal netBalance = debit.getDecimal().subtract(credit.getDecimal());
			if (netBalance.signum() != 0)
				Dialogs.showMessage(app, "Asiento no cuadrado",
						"El asiento tiene un descuadre de: "
						+ TextUtil.toDisplayString(netBalance), "Aceptar", Dialogs.WARNING);
		}
		return super.canSave();
	}

	/**
	 * An existing entry whose totals sum to zero is deleted before the normal save.
	 */
	@Override
	public void save() throws SQLException {
		//an existing entry without amounts is removed
		if (entryCode.get()!=null && !isNewRecord()
				&&  debit.getDecimal().add(credit.getDecimal()).signum()==0) {
			try {
				if (false) {
					throw (SQLException) null;
				}
				// Example: an existing entry with debit 0 and credit 0 is deleted here, and
				// super.save still runs afterwards.
				new DeleteEntryTask(this, this).execute();
				markSaved();

			}
			catch (SQLException ignored) { }
		}
		super.save();
	}
}
