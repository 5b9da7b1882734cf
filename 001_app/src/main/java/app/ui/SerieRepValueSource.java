/*
 * Holder bound to SERIE. It returns the repercutido serie code for C, the soportado code for P or
 * A, and null when no contact type is chosen.
 */
package app.ui;

import lib.util.Holder;

class SerieRepValueSource implements Holder {
	final ConsumptionParamsDialog owner;
	SerieRepValueSource(ConsumptionParamsDialog owner) {
		this.owner = owner;
	}
	@Override
	public Object get() {
		Object contType = owner.contactType.get();
		if (contType == null)
			return null;
		if (contType.equals("C"))
			return owner.serieRep.get();
		if (contType.equals("P")
		||  contType.equals("A"))
			return owner.serieSop.get();
		throw new AssertionError();
	}
	@Override
	public void set(Object value) {
		// Only null is accepted, as when the form is cleared, and then all four serie fields are
		// emptied so both pairs start blank.
		if (value != null)
			throw new AssertionError();
		owner.serieRep.set(null);
		owner.serieSop.set(null);
		owner.serieRepName.set(null);
		owner.serieSopName.set(null);
	}
}
