/*
 * Writes the text for status "2", reading GRUPO when it runs: Agrupado for a grouped collection,
 * Pagado otherwise.
 */
package app.ui;

class StatusLabelUpdater implements Runnable {
	final StatusField statushandler;

	StatusLabelUpdater(StatusField handler) {
		statushandler = handler;
	}

	@Override
	public void run() {
		// Debemos distinguir entre pagado y cobro agrupado:
		boolean group = statushandler.parent.getRecord().getValueByName("GRUPO") != null;
		statushandler.parent.situationField.setText((group) ? "Agrupado" : "Pagado");
	}
}
