/*
 * Lookup dialog that returns REPRESENTANTES as the key for any criteria row.
 */
package app.ui;

@SuppressWarnings("serial")
final class RepresentantesTable extends LookupDialog {

	RepresentantesTable(Application mainFrame, String title, String table, String orderBy, int keyColumns) {
		super (mainFrame, title, table, orderBy, keyColumns);
	}

	@Override
	public String getKeyForCriteria(Row criteria) {
		return "REPRESENTANTES";
	}

}
