/*
 * setupSplit stores the row code and amount, then shows the dialog centred. calculateTask passes
 * that code and the typed fraction to the stored procedure. init zeroes the panel's total and
 * reloads the collections grid, so the grid reflects the split. splitCode is the only per-use
 * state, so setupSplit must run before each calculation.
 */
package app.ui;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

/**
 * Splits one COBROS row through COBRO_FRACCIONAR. The original amount is shown read-only, and
 * PaymentSplitValidator validates the fraction against it.
 */
class PaymentSplitDialog extends DbDialog {
	/**
	 * Code of the COBROS row being split, as an Integer cast from the grid; null until setupSplit
	 * runs.
	 */
	private Integer splitCode;

	DecimalField amountField;
	DecimalField splitAmountField;

//------------------------------------------------
	final RemesaDialog owner;

	PaymentSplitDialog(RemesaDialog owner) {
		super(owner.getSession(),"Realización de Remesas - Fracción");
		this.owner = owner;
		amountField = new DecimalField(9, 2);
		splitAmountField = new DecimalField(9, 2);
		// Only the fraction is bound to the dialog values; the amount field is disabled and only
		// displays.
		getValues().addColumn("FRACCION",splitAmountField);
		FormPanel fp1 = new FormPanel();
		fp1.setBorder(new LabeledBorder());
		fp1.addLabeledRow("Importe:",amountField);
		fp1.addLabeledIcon("Fracción:",splitAmountField,Icons.acceptIcon);
		getContentPane().add(fp1);
		amountField.setEnabled(false);
		addEnterKeyListener((JComponent)splitAmountField);
		addRequiredCheck(splitAmountField,"Fracción");
		showResult(new PaymentSplitValidator(this,this,owner));
	}

	void setupSplit(Integer splitCode, BigDecimal b) {
		this.splitCode = splitCode;
		this.amountField.setDecimal(b);
		// Clears the previous fraction, so the required check on "Fracción" forces a new entry
		// each time.
		this.splitAmountField.setDecimal(null);
		UiHelper.requestFocusLater(splitAmountField);
		showCentered();
	}

	@Override
	public void init() throws SQLException {
		super.init();
//update totals
		owner.panel.totalField.setDecimal(AppConstants.CERO);
		// The grid is reloaded through owner.panel because the dialog is built from the
		// RemesaDialog, not from the panel.
		owner.panel.collectionsTable.reload();
	}

	@Override
	public void calculateTask() throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement("CALL COBRO_FRACCIONAR (?,?)");
		try {
			ps.setObject(1,splitCode);
			ps.setObject(2,splitAmountField.get());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
