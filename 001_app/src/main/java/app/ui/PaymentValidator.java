/*
 * Fails validation when a management type is chosen but no management code is entered, and names
 * the missing contact kind.
 */
package app.ui;

class PaymentValidator extends BackgroundTask {
	final CollectionEditor parent;

	PaymentValidator(CollectionEditor parent, MessageHandler outer) {
		super(outer);
		this.parent = parent;
	}

	@Override
	public void perform() throws MissingFieldException {
		if (parent.managementType.get() != null && parent.managementCode.get() == null) {
			String cadena;
			if (parent.managementType.get().equals("B"))
				cadena = "Banco";
			else if (parent.managementType.get().equals("R"))
				cadena = "Representante";
			else if (parent.managementType.get().equals("A"))
				cadena = "Acreedor";
			else throw new AssertionError();
			// Reached only for B, R or A, since any other non-null type raises AssertionError
			// first.
			throw new MissingFieldException(cadena);
		}
	}
}
