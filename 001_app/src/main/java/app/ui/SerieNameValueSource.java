/*
 * Read-only holder bound to SERIE_NOM. It returns the repercutido name for C, the soportado name
 * for P or A, and null with no type; set ignores its value.
 */
package app.ui;

import lib.util.Holder;

class SerieNameValueSource implements Holder {
	final ConsumptionParamsDialog owner;
	SerieNameValueSource(ConsumptionParamsDialog owner) {
		this.owner = owner;
	}
	@Override
	public Object get() {
		Object contType = owner.contactType.get();
		if (contType == null)
			return null;
		if (contType.equals("C"))
			return owner.serieRepName.get();
		if (contType.equals("P")
		||  contType.equals("A"))
			return owner.serieSopName.get();
		throw new AssertionError();
	}
	@Override
	public void set(Object value) {
	}
}
