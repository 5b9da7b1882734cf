/*
 * Read-only field for the management type: set shows the name for a GESTIPO code, with null shown
 * as Caja to match the combo's "#" filter, and unknown codes as question marks.
 */
package app.ui;

class CollectionPanelManagementTypeLabel extends CodeTextField {

	final CollectionPanel owner;

	CollectionPanelManagementTypeLabel(CollectionPanel owner,  int numColumns) {
		super(numColumns);

		this.owner = owner;
	}

	@Override public void set(Object value) {

		if (value == null)
			owner.managementTypeLabel.setText("Caja");
		else if (value.equals("B"))
			owner.managementTypeLabel.setText("Banco");
		else if (value.equals("R"))
			owner.managementTypeLabel.setText("Cobrador");
		else if (value.equals("A"))
			owner.managementTypeLabel.setText("Reembolso");
		else
			owner.managementTypeLabel.setText("?????????");
	}
}
