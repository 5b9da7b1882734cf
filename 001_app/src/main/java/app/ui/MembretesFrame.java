/*
 * Resizable window whose MembretesPanel fills its content pane. buildTable returns a lookup dialog
 * over MEMBRETES.
 */
package app.ui;

public class MembretesFrame extends FormWindow {
	public MembretesFrame(Application mainFrame) {
		super(mainFrame);
		setResizable(true);
		new MembretesPanel(this);
	}

	public static LookupDialog buildTable(Application mainFrame) {
		return new LookupDialog(mainFrame, "Membretes", "MEMBRETES", 2, 40);
	}
}
