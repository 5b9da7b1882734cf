/*
 * Read-only summary field whose set shows a label instead of the code. Null shows Caja, B, R and A
 * show their names, and any other value shows question marks. It writes into
 * owner.managementTypeSummary, which is this same field.
 */
package app.ui;

class RemittanceManagementTypeField extends CodeTextField {
	final RemittancePanel owner;

	RemittanceManagementTypeField(RemittancePanel owner, int n) {
		super(n);
		this.owner = owner;
	}

	@Override
	public void set(Object o) {
		if (o == null) {
			owner.managementTypeSummary.setText("Caja");
		} else if (o.equals("B")) {
			owner.managementTypeSummary.setText("Banco");
		} else if (o.equals("R")) {
			owner.managementTypeSummary.setText("Cobrador");
		} else if (o.equals("A")) {
			owner.managementTypeSummary.setText("Reembolso");
		} else {
			owner.managementTypeSummary.setText("?????????");
		}
	}
}
