/*
 * Builds MonedasPanel before CambiosPanel, which links to frame.monedas. buildPanel is called last
 * because it embeds the rate panel through owner.cambios.
 */
package app.ui;

public class MonedasFrame extends FormWindow {
	MonedasPanel monedas;
	CambiosPanel cambios;

	public MonedasFrame(Application mainFrame) {
		super(mainFrame);
		monedas = new MonedasPanel(this);
		cambios = new CambiosPanel(this);
		setResizable(true);
		monedas.buildPanel();
	}

	public static LookupDialog buildTable(Application mainFrame) {
		return new LookupDialog(mainFrame, "Monedas", "MONEDAS", 2, 30);
	}
}
