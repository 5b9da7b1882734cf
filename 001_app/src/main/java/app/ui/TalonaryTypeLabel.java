/*
 * Shows the talonary TIPO code as a word: C as Cheque, P as Pagaré, null as blank, anything else
 * as question marks.
 */
package app.ui;

class TalonaryTypeLabel extends CodeTextField {

	final CollectionEditor parent;

	TalonaryTypeLabel(CollectionEditor parent, int size) {
		super(size);
		this.parent = parent;
	}

	@Override
	public void set(Object object) {
		if (object == null)
			setText("");
		else if (object.equals("C"))
			setText("Cheque");
		else if (object.equals("P"))
			setText("Pagaré");
		else
			setText("??????");
	}
}
