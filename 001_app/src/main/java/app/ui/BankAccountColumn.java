/*
 * Marks a grid row "X" when CLIENTES.CUEBAN is non-null, otherwise shows an empty string.
 */
package app.ui;

import lib.util.Converter;

class BankAccountColumn implements Converter {
	final RemittancePanel owner;

	BankAccountColumn(RemittancePanel owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object value) {
		return ((Row)value).isNullByName("CLIENTES.CUEBAN") ? "" : "X";
	}
}
