/*
 * Derives the grid's status mark: empty when IMPAGADO is null, "G" if IMPAGASTO is true, otherwise
 * "X".
 */
package app.ui;

import lib.util.Converter;

class UnpaidStatusColumn implements Converter {
	final RemittancePanel owner;

	UnpaidStatusColumn(RemittancePanel owner) {
		this.owner = owner;
	}

	@Override
	public Object convert(Object o) {
		Row r = (Row)o;
		return r.isNullByName("IMPAGADO") ? ""
			: r.getBooleanByName("IMPAGASTO") ? "G" : "X";
	}
}
