package app.ui;

class ManagementTypeField2 extends CodeTextField {
	final RemittancePanel owner;

	ManagementTypeField2(RemittancePanel owner, int n) {
		super(n);
		this.owner = owner;
	}

	/**
	 * Displays the type name for a GESTIPO code. Null shows "Caja", and any unknown code shows
	 * question marks.
	 */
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
