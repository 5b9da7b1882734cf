/*
 * Header of the review window. It loads an account from CUENTAS by code, with its fourteen period
 * debit and credit pairs and the RDEBE and RHABER review totals, which ReviewTotalsTask turns into
 * the current and review balances. A three-way choice filters the lines grid by mark and reloads
 * the form whenever it changes.
 */
package app.ui;

import java.sql.SQLException;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;

import lib.util.UnwrappingHolder;

class ReviewAccountForm extends BaseTableForm {

	final ReviewFrame review;

	private CodeTextField accountName = new CodeTextField(40);
	/**
	 * debitTotal receives the current balance and creditTotal the review balance; ReviewTotalsTask
	 * sets both, and the two marking tasks refresh creditTotal.
	 */
	DecimalField debitTotal = new DecimalField(10, 2);
	DecimalField creditTotal = new DecimalField(10, 2);
	ChoiceGroup reviewFilter = new ChoiceGroup(false);

	ReviewAccountForm(ReviewFrame review) {
		super(review, "CUENTAS", "Repaso de Apuntes por Cuenta");
		this.review = review;
		Row row = getRecord();
		row.addColumn("CODIGO", review.accountField);
		row.addColumn("NOMBRE", accountName);
		// NIVEL is bound to the movement level taken from the parameters.
		row.addColumn("NIVEL",  new UnwrappingHolder(review.params.getMovementLevel()));
		row.addColumn("RDEBE");
		row.addColumn("RHABER");
		for (int i = 0; i < 14; i++) {
			row.addColumn("DEBE" + i);
			row.addColumn("HABER" + i);
		}
		setKeyColumns("CODIGO");
		// The account code is looked up through CUENTASMOV.
		addLookupField("CODIGO", "CUENTASMOV");
		addAfterAction(new ReviewTotalsTask(this, this, review));

		setComponentEnabled(accountName, false);
		setComponentEnabled(debitTotal, false);
		setComponentEnabled(creditTotal, false);
		setComponentEnabled(reviewFilter, true);
		reviewFilter.finishInit();
		// Values 1, 2 and 3 are read by ReviewFilterListener as all lines, unmarked lines and
		// marked lines.
		reviewFilter.addItem("Todos",      1);
		reviewFilter.addItem("No Marcados", 2);
		reviewFilter.addItem("Marcados",    3);
		reviewFilter.addChangeListener(new ReviewFilterListener(this, review));
	}

	final void buildPanel() {
		final GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addLabeledField("Repaso:", reviewFilter);
		// The two label texts head the two balance fields placed after the account name on the
		// next row.
		form.addTextNext("Saldo Actual:");
		form.addTextNext("Saldo Repaso:");
		form.addVerticalSpace(2);
		form.addLabeledField("Cuenta:", review.accountField);
		form.addComponent(accountName);
		form.addText(" ");
		form.addNext(debitTotal);
		form.addText(" ");
		form.addNext(creditTotal);
		form.addIcon(Icons.saveIcon);
		// Key listeners are bound to the shared account field.
		review.bindKeyListeners(new JComponent[]{review.accountField});
		final Container content = review.getContentPane();
		content.add(form, BorderLayout.NORTH);
		content.add(review.entryLines.buildEditPanel(), BorderLayout.CENTER);
	}

	/**
	 * A loaded account hands the view to its lines, where they are marked, as a numbered header
	 * does after its key is left; only after the grid reload the load queued, as the ledger enquiry.
	 */
	@Override
	public void loadRecord() throws SQLException {
		super.loadRecord();
		if (isLoaded())
			refreshViewLater();
	}
}
