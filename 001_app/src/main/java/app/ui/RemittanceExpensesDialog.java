/*
 * Collects the commissions, mail cost, interest reversal, entry date and client-charge flag for an
 * unpaid or claimed effect into a values row that ReclaimEffectAction reads by column name. Each
 * amount field gets a background validator for its sign, and the amounts start at zero with client
 * charges ticked. setStatus clears the dialog, sets title and date, enables the interest field
 * only for a claim, then shows the dialog centred.
 */
package app.ui;

import java.sql.SQLException;

import java.math.BigDecimal;

/** Window allowing to indicate the
 * costs of an unpaid or claimed effect, and its possible interest reversal
 */

class RemittanceExpensesDialog extends DbDialog {

	final RemittancesWindow owner;

	/*-------------------------------------------------*\
	| Constructors										  |
	\*-------------------------------------------------*/
	RemittanceExpensesDialog(RemittancesWindow remittancesWindow) {
		super(remittancesWindow.getOwnerWindow(), "Remesas");

		owner = remittancesWindow;
		interestField = new DecimalField(9,2);
		commissionsField = new DecimalField(9,2);
		mailField = new DecimalField(9,2);
		chargedExpenses = new BoundCheckBox("Gastos a Cargo del Cliente");
		dateField = new DateField();

		// These column names are the ones ReclaimEffectAction reads with getValueByName, so
		// renaming one side breaks the procedure call.
		Row values = getValues();
		values.addColumn("COMISIONES", commissionsField);
		values.addColumn("CORREO", mailField);
		values.addColumn("INTERESES", interestField);
		values.addColumn("GASTOSCLI", chargedExpenses);
		values.addColumn("FECHA", dateField);

		addRequiredCheck(commissionsField, "Gastos Comisiones");
		addRequiredCheck(mailField, "Gastos Correo");
		addRequiredCheck(interestField, "Retrocesión Intereses");
		addRequiredCheck(dateField, "Fecha Asiento");

		showResultFor(commissionsField,
			new CommissionsValidator(this, this, remittancesWindow));
		showResultFor(mailField,
			new MailCostValidator(this, this, remittancesWindow));
		showResultFor(interestField,
			new InterestValidator(this, this, remittancesWindow));

		// Initial values: all three amounts 0 and client charges true.
		setValue(interestField, BigDecimal.valueOf(0L));
		setValue(commissionsField, BigDecimal.valueOf(0L));
		setValue(mailField, BigDecimal.valueOf(0L));
		setValue(chargedExpenses, Boolean.TRUE);

		addPending(dateField);

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addLabeledRow("Gastos Comisiones:", commissionsField);
		panel.addLabeledRow("Gastos Correo:", mailField);
		panel.addLabeledRow("Retrocesión Intereses:", interestField);
		panel.addLabeledRow("Fecha Asiento:", dateField);
		panel.addLabeledRow("", chargedExpenses);

		getContentPane().add(panel);
	}

	/*-------------------------------------------------*\
	| Properties										  |
	\*-------------------------------------------------*/
	DecimalField interestField;
	/**
	 * The amount fields are package-visible because the three validators read them from the
	 * dialog.
	 */
	DecimalField commissionsField;
	DecimalField mailField;
	private BoundCheckBox chargedExpenses;
	private DateField dateField;

	/*-------------------------------------------------*\
	| Methods											  |
	\*-------------------------------------------------*/
	void setStatus(boolean unpaid, Object date) throws SQLException
	{
		String str = unpaid ? "Impagado" : "Reclamado";
		setTitle("Remesas - Efecto " + str);

		clearAll();

		// true ^ unpaid equals !unpaid: for an unpaid effect, unpaid=true gives false and the
		// interest field is disabled.
		interestField.setEnabled(true ^ unpaid);
		dateField.set(date);
		super.showCentered();
		UiHelper.requestFocus(commissionsField);
	}

}
