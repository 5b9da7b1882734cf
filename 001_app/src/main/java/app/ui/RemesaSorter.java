/*
 * Orders the exporter's collection arrays by the document in slot 2, in natural string order. Rows
 * with no document go last, and two missing documents compare equal.
 */
package app.ui;

/**
 * Comparador de cobros por el documento.
 */
class RemesaSorter implements java.util.Comparator {
	final RemesaExporter outer;

	RemesaSorter(RemesaExporter outer) {
		super();
		this.outer = outer;
	}

	public int compareByDocument(String[] o1, String[] o2) {
		String nd1 = o1[2];
		String nd2 = o2[2];
		int res = nd1 == null && nd2 == null ? 0 : nd1 == null ? 1
				: nd2 == null ? -1 : nd1.compareTo(nd2);
		return res;
	}

	// Implementacion del comparador.
	@Override
	public int compare(Object o1, Object o2) {
		return compareByDocument((String[]) o1, (String[]) o2);
	}
}
