/*
 * Window whose form is a JournalTypeForm built on it, plus a lookup dialog over TDIARIOS.
 */
package app.ui;

@SuppressWarnings("serial")
public class TiposDiariosWindow extends FormWindow {

	public TiposDiariosWindow(Application mainFrame) {
		super (mainFrame);
		// The form is not stored. Its constructor receives this window.
		new JournalTypeForm(this);
	}

	public static LookupDialog buildQuery(Application mainFrame) {
		return new LookupDialog(mainFrame, "Tipos de Diarios", "TDIARIOS", 2, 30);
	}

}
