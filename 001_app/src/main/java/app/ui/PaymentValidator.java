package app.ui;

class PaymentValidator extends ActionBase2 {
	final CollectionEditor parent;

	PaymentValidator(CollectionEditor parent, AppContext outer) {
		super(outer);
		this.parent = parent;
	}

	/**
	 * A non-null management type requires a code. The exception text names the missing kind. The
	 * combo offers only null, B, R and A.
	 */
	@Override
	public void close3() throws ValidationException {
		if (parent.managementType.get() != null && parent.managementCode.get() == null) {
			String cadena;
			if (parent.managementType.get().equals("B"))
				cadena = "Banco";
			else if (parent.managementType.get().equals("R"))
				cadena = "Representante";
			else if (parent.managementType.get().equals("A"))
				cadena = "Acreedor";
			else throw new AssertionError();
			throw new ValidationException(cadena);
		}
	}
}
