/*
 * Resizable window whose LogotiposPanel fills its content pane. buildTable returns a lookup dialog
 * over LOGOTIPOS.
 */
package app.ui;

public class LogotiposFrame extends FormWindow {
	public LogotiposFrame(Application mainFrame) {
		super(mainFrame);
		setResizable(true);
		new LogotiposPanel(this);
	}

	public static LookupDialog buildTable(Application mainFrame) {
		return new LookupDialog(mainFrame, "Logotipos", "LOGOTIPOS", 2, 40);
	}
}
